/*
 * Runs keyword searches and shows their results, along with a search history, a hot-word list,
 * typed-ahead suggestions and a sort menu. Each network request runs on its own small Thread and
 * posts a Message to downDataHandler, which updates the views on the thread that created the
 * activity. A new search clears globalXml2Search, resets offset and curPage, and starts
 * downSearchThread(false). The "more" footer advances the page and starts downSearchThread(true),
 * and that result is appended to the existing one. Many callbacks read and write the same fields:
 * isSearch, isSearchContent, searchKw, sortType and the paging counters. The history is kept
 * newest-first in historyList and is also persisted through IxvilorApp and SharedPreferences.
 */
package com.ixvilor.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvilor.group.mine.adapter.ArrayListAdapter;
import com.ixvilor.group.mine.adapter.SearchListAdapter;
import com.ixvilor.group.mine.adapter.SortAdapter;
import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.domain.SimpleProduct;
import com.ixvilor.group.mine.domain.SortInfo;
import com.ixvilor.group.mine.parser.XML2Product;
import com.ixvilor.group.mine.parser.XML2Search;
import com.ixvilor.group.mine.utils.Logger;
import com.ixvilor.group.mine.widget.BuyProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AutoActivity {
    
    /**
     * The what codes handled by downDataHandler. downSearchThread posts DOWNSEARCHLIST for a first
     * page and MOREDATA for a following page, depending on isMoreDown.
     */
    private static final int DOWNSEARCHLIST = 101;      // 搜索结果从Xml中解析
    protected static final int MOREDATA = 102;
    protected static final int SHOWPRODUCT      = 103;  // 显示Product

    protected static final int INNOMAL = 104;
    
    /**
     * These values equal the SortInfo positions built in onCreate (index + 1), and popDown
     * receives them. popDown maps each one to the server's sort code: 1 to -1, 2 to 3, 3 to 2 and
     * 4 to 4.
     */
    public static final int SORTPERSON = 1;    // 显示最热
    public static final int SORTTIME = 2;             // 显示最新
    public static final int SORTPRICE = 3;             // 显示最低价格
    public static final int SORTDISCOUNT = 4;          // 显示最低折扣
    
    /**
     * The what codes for results from downHotwordThread and downMindwordThread.
     */
    public static final int HOTWORD = 105;
    
    public static final int MindWORD = 106;
    
    
    
    private LinearLayout ll_searchContent;
    private LinearLayout ll_searchHistory;
    private RelativeLayout near_title;
    private InputMethodManager inputMethodManager;
    private Button btn_searchContent;
    private RelativeLayout rl_loading;
    private LinearLayout loadLinearLayout;
    private ImageView loadImageView;
    private AnimationDrawable animationDrawable;
    private ImageView searchNoDataListBack;
    private TextView iv_history;
    private TextView iv_hot_word;
    private LinearLayout ll_sch;
    
    
    /**
     * Holds the accumulated result of the current search. A DOWNSEARCHLIST message replaces it, a
     * MOREDATA message appends to it, and each new search clears its list and sets it to null.
     * initSearchListView and needMore read its list.
     */
    private XML2Search globalXml2Search;
    private AutoCompleteTextView et_searchContent;
    private ListView contentListView;
    private ListView historyListView;
    private SearchListAdapter listAdapter;
    private HistoryListAdapter historyListAdapter;
    private ArrayAdapter<String> arrayAdapter;
    /**
     * Holds the query as typed until the request starts. After that it is shortened for the
     * header, so "abcdefghij" is sent as searchKw but shown as "abcd...".
     */
    private String edit_content;
    private ImageView near_back;
    
    private LayoutInflater mInflater;
    /**
     * Holds search history with the newest entry first. getSearchContent fills it from the
     * persisted string, and history or suggestion taps move the tapped entry to index 0.
     */
    private List<String> historyList;
    private List<String> HotWordList;
    /**
     * A single empty list, created lazily and reused, that the result adapter shows when the
     * server reports no match.
     */
    private List<SimpleProduct> emptyList;
    
    /**
     * While this flag is false, result messages are still received, but initSearchListView leaves
     * the result views unchanged. The back key clears the flag.
     */
    private boolean isSearchContent;         // 标志当前浏览的是否是搜索结果
    private boolean isSearchPage = false;    // 标志当前搜索标签下的子页面
    private LinearLayout view;           // 搜索结果页面
    
    private Button d_btn_more;                              // 更多按钮
    /**
     * The downSearchThread constructor sets this field, so the value at run time comes from the
     * most recently constructed thread. run() uses it to pick the message code, and
     * initSearchListView uses it to keep the scroll position on appended pages.
     */
    private boolean isMoreDown;                             // 是否点击更多下载
    private View footView;                                  // 更多Foot
    
    
    /**
     * Paging is kept so that offset == (curPage - 1) * count. For example, page 3 with count 15
     * gives offset 30. The more button, the MOREDATA failure path, onResume and the reset paths
     * each update both values together.
     */
    private int offset = 0;                   
    private int curPage = 1;
    private final int count = 15;
    /**
     * The total count arrives as text from the server. needMore parses it and replaces any
     * non-numeric value with "0".
     */
    private String total = "0";            // 总数
    private TextView headTextView;
    
    private ImageView blackImageView;
    ImageView iv_clearHistory;
    /**
     * This flag is true from the moment a search is started until its DOWNSEARCHLIST or
     * SHOWPRODUCT message arrives. While it is true, onTextChanged starts no suggestion request
     * and the MindWORD handler discards suggestions. This lets the search paths call setText
     * without opening the dropdown.
     */
    private boolean isSearch = false;
    private String searchKw = ""; // 发给服务器的完整关键词（edit_content 会被截短用于标题）
    /**
     * Records which list the shared historyListView shows: true means hot words, false means
     * history. It starts true because hot words are shown first.
     */
    private boolean isHotWordChannel;
    
    /**
     * This Handler is built without an explicit Looper, so it runs on the thread that creates the
     * activity. The worker threads change the UI only through it.
     */
    Handler downDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The response is applied only while the user is still in result mode. isSearch is
                // cleared either way, so suggestions can resume.
                case DOWNSEARCHLIST: {
                    isSearch = false;
                    if (isSearchContent) {
                        rl_loading.setVisibility(View.GONE);
                        near_title.setVisibility(View.VISIBLE);
                        sort_commit.setVisibility(View.VISIBLE);
                        ll_searchContent.setVisibility(View.VISIBLE);
                        globalXml2Search = (XML2Search) msg.obj;
                        
                        // A null result means the download failed. A placeholder result with
                        // result "1" is built so that initSearchListView draws the empty "0
                        // results" state, and the search button is enabled again.
                        if (globalXml2Search == null) {
                            String mess = getResources().getString(R.string.downdata_timeout);
                            showToast(mess);
                            globalXml2Search = new XML2Search();
                            globalXml2Search.result = "1";// 没有找到
                            et_searchContent.setCursorVisible(false);
                            if (isSearchContent) {
                                initSearchListView();
                            }
                            btn_searchContent.setClickable(true);
                            break;
                        }
                        
                        et_searchContent.setCursorVisible(false);
                        // total is set before initSearchListView because both the header text and
                        // needMore read it.
                        total = globalXml2Search.total;
                        if (isSearchContent) {
                            initSearchListView();
                        }
                        
                        btn_searchContent.setClickable(true);
                    }
                }
                    break;
                // For a failed page, this undoes the advance the more button made before the
                // request, so the next tap asks for the same page again. For example, offset 15
                // and page 2 go back to offset 0 and page 1. The progress dialog is dismissed in
                // both cases.
                case MOREDATA: {
                    XML2Search xml2MoreSearch = (XML2Search) msg.obj;
                    if (xml2MoreSearch == null) {
                        String mess = getResources().getString(R.string.downdata_timeout);
                        showToast(mess);
                        curPage--;
                        offset = offset - count;
                    } else {
                        // The new page is merged into the accumulated result, and the result list
                        // is then redrawn from the combined list.
                        globalXml2Search.add(xml2MoreSearch);
                        if (isSearchContent) {
                            initSearchListView();
                        }
                    }
                    
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                    break;
                
                // A single product is wrapped in an XML2Product and stored under the "search" key
                // of the app-wide map. The back key and onDestroy remove that entry. The product
                // page opens only if isSearchPage is still set.
                case SHOWPRODUCT:
                    isSearch = false;
                    Product pro = (Product) msg.obj;
                    if (pro == null) {
                        String mesg = getResources().getString(R.string.getmorepro_wrong);
                        showToast(mesg);
                        hideView();
                        isSearchPage = false;
                        break;
                    }
                    List<Product> pros = new ArrayList<Product>();
                    pros.add(pro);
                    XML2Product xml2Product = new XML2Product();
                    xml2Product.setProducts(pros);
                    IxvilorApp.app.xml2ProductMap.put("search", xml2Product);
                    if (isSearchPage) {
                        showProduct(pro);
                    }
                    break;
                    
                    
                // If the response or its list is null, the previous HotWordList (possibly still
                // empty) is kept. initSearchHistoryList then builds the list view on its first
                // call and only refreshes it on later calls.
                case HOTWORD:
                    XML2Search xml2HotWord = (XML2Search)msg.obj;
                    if (xml2HotWord != null) {
                        List<String> hotlist = xml2HotWord.getHotlist();
                        if (hotlist != null) {
                            HotWordList = hotlist;
                        }
                    }
                    
                    initSearchHistoryList();
                    break;
                    
                // Each suggestion response gets a fresh ArrayAdapter over the returned list, with
                // a click handler on every row.
                case MindWORD:
                    XML2Search xml2MindWord = (XML2Search)msg.obj;
                    if (xml2MindWord != null) {
                        List<String> strings = xml2MindWord.getWlist();
                        // mindWordList refers to the same list as the adapter, so the back key can
                        // empty the visible suggestions.
                        mindWordList = strings;
                        if (strings == null) {
                            break;
                        }
                        if (arrayAdapter!=null) {
                            arrayAdapter = null;
                        }
                        arrayAdapter = new ArrayAdapter<String>(
                                SearchActivity.this,  
                                R.layout.search_mind_item ,
                                strings) {
                            
                            // Each row is reused when Android supplies one. Tapping a row runs the
                            // same search sequence as a history tap, using the suggestion at that
                            // row.
                            public View getView(final int position, View convertView, ViewGroup parent) {
                                TextView textView;
                                if(convertView == null) {
                                    textView = (TextView) LayoutInflater.from(SearchActivity.this).inflate(R.layout.search_mind_item , null);
                                } else {
                                    textView = (TextView) convertView;
                                }
                                
                                textView.setOnClickListener(new OnClickListener() {
                                    
                                    @Override
                                    public void onClick(View v) {
                                        
                                        if (!IxvilorApp.app.isNetWorkAvailable()) {
                                            String mesg = getResources().getString(R.string.no_network);
                                            showToast(mesg);
                                        } else {
                                            isSearch = true;
                                            et_searchContent.dismissDropDown();
                                            // The suggestion list can be emptied by the back key
                                            // or an earlier search before a row is tapped. In that
                                            // case the query falls back to an empty string instead
                                            // of reading past the end.
                                            if (strings != null && strings.size()>=position+1) {
                                                edit_content = strings.get(position);
                                            } else {
                                                edit_content = "";
                                            }
                                            
                                            // Removing the entry and then inserting it at index 0
                                            // moves an existing entry to the top without
                                            // duplicating it. For example, tapping c in [a, b, c]
                                            // gives [c, a, b].
                                            historyList.remove(edit_content);
                                            if (historyListAdapter != null) {
                                                historyListAdapter.notifyDataSetChanged();
                                            }
                                            
                                            historyList.add(0, edit_content);
                                            if (historyListAdapter != null) {
                                                historyListAdapter.notifyDataSetChanged();
                                            }
                                            
                                            isSearchContent = true;
                                            if (d_btn_more != null) {
                                                d_btn_more.setVisibility(View.GONE);
                                            }
                                            
                                            near_title.setVisibility(View.GONE);
                                            ll_searchHistory.setVisibility(View.GONE);
                                            ll_sch.setVisibility(View.GONE);
                                            
                                            // The previous results are dropped so that the coming
                                            // DOWNSEARCHLIST message replaces them instead of
                                            // being mixed with them.
                                            if (globalXml2Search != null) {
                                                if (globalXml2Search.getList().size() > 0) {
                                                    globalXml2Search.getList().clear();
                                                }
                                                globalXml2Search = null;
                                            }
                                            
                                            
                                            inputMethodManager.hideSoftInputFromWindow(btn_searchContent.getWindowToken(), 0);
                                            ll_searchContent.setVisibility(View.GONE);
                                            rl_loading.setVisibility(View.VISIBLE);
                                            offset = 0;
                                            curPage = 1;
                                            btn_searchContent.setClickable(false);
                                            searchKw = edit_content;
                                            new downSearchThread(false).start();
                                            
                                            // The query is shortened only after searchKw has taken
                                            // the full text, so the request and the stored history
                                            // keep the complete keyword. setText runs while
                                            // isSearch is true, so it starts no new suggestion
                                            // request.
                                            if (edit_content.length() > 4) {
                                                edit_content = edit_content.subSequence(0, 4) + "...";
                                            }
                                            sortHistorySearchContent();
                                            et_searchContent.setText(edit_content);
                                            // The suggestions just used are emptied, so the
                                            // dropdown shows nothing stale.
                                            strings.clear();
                                        }
                                    }
                                });
                                
                                
                                // The prepared TextView is passed to ArrayAdapter as the
                                // convertView, so the base adapter reuses it and writes the
                                // suggestion text into it.
                                return super.getView(position, textView, parent);
                            }
                        };
                        
                        // The dropdown is shown only if no search has started and the field is not
                        // blank. A response can arrive after the user pressed search or cleared
                        // the text, and in that case the suggestions are dropped.
                        if (!isSearch && !et_searchContent.getText().toString().trim().equals("")) {
                            et_searchContent.setAdapter(arrayAdapter);
                            et_searchContent.showDropDown();
                        } else {
                            strings.clear();
                        }
                    }
                    break;
                    
                    
                    
                default:
                    break;
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_enter);
        // The order of these titles fixes the sort positions 1 to 4 that match the SORT constants.
        sortTitles = new String[] {
            getString(R.string.str_the_most_popular),
            getString(R.string.str_the_latest_release),
            getString(R.string.str_the_lowest_price),
            getString(R.string.str_the_lowest_discount),
        };
        // The keyboard stays hidden when the screen opens. When it does appear, the window pans
        // instead of resizing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
        mInflater = LayoutInflater.from(this);
        historyList = new ArrayList<String>();
        HotWordList = new ArrayList<String>();
        mSortInfos = new ArrayList<SortInfo>();
        // One SortInfo is built per title, and only the first one (most popular) starts marked as
        // selected. Position is index + 1, so index 2 becomes position 3, which is SORTPRICE.
        for (int i = 0; i < sortTitles.length;i++) {
            SortInfo info = new SortInfo();
            if (i == 0) {
                info.setShow(true);
            } else {
                info.setShow(false);
            }
            info.setInfo(sortTitles[i]);
            info.setPosition(i+1);
            mSortInfos.add(info);
        }
        // The sort menu view is inflated once here and reused by every popup built in
        // showPopWindow.
        sortView = LayoutInflater.from(this).inflate(R.layout.search_sort, null);
        
        
        sortListView = (ListView) sortView.findViewById(R.id.sort_lv);
        sort_commit = (Button) findViewById(R.id.sort_commit);
        sort_commit.setVisibility(View.GONE);
        ll_searchContent = (LinearLayout) findViewById(R.id.ll_searchContent);
        ll_searchHistory = (LinearLayout) findViewById(R.id.ll_searchHistory);
        near_title = (RelativeLayout) findViewById(R.id.near_title);
        et_searchContent = (AutoCompleteTextView) findViewById(R.id.et_searchContent);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        btn_searchContent = (Button) findViewById(R.id.btn_searchContent);
        rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);
        loadLinearLayout = (LinearLayout) findViewById(R.id.loadLinearLayout);
        ll_sch = (LinearLayout) findViewById(R.id.ll_sch);
        loadImageView = (ImageView) findViewById(R.id.loadimageview);
        loadImageView.setBackgroundResource(R.drawable.loading);
        animationDrawable = (AnimationDrawable) loadImageView.getBackground();
        searchNoDataListBack = (ImageView) findViewById(R.id.noDataListBack);
        iv_history = (TextView)findViewById(R.id.iv_history);
        iv_hot_word = (TextView)findViewById(R.id.iv_hot_word);
        
        
        // Tapping the field enters result mode and hides the title bar, so the back key then
        // returns to the history screen.
        et_searchContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                et_searchContent.setCursorVisible(true);
                near_title.setVisibility(View.GONE);
                isSearchContent = true;
            }
        });
        
        // Every non-blank change made outside a search starts its own suggestion thread. Several
        // of these threads can be in flight at once, and whichever message is handled last sets
        // the dropdown.
        et_searchContent.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && !s.toString().trim().equals("") && !isSearch) {
                    new downMindwordThread(s).start();
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void afterTextChanged(Editable s) {}
        });
        
        // The search button requires a network connection and non-blank text. It then hides the
        // input views, clears old results and starts page 1 with the typed keyword.
        btn_searchContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!IxvilorApp.app.isNetWorkAvailable()) {
                    String mesg = getResources().getString(R.string.no_network);
                    showToast(mesg);
                } else {
                    edit_content = et_searchContent.getText().toString().trim();
                    if (edit_content == null || edit_content.equals("")) {
                        String inputEdit = getResources().getString(R.string.search_inedit);
                        showToast(inputEdit);
                        return;
                    }
                    isSearch = true;
                    inputMethodManager.hideSoftInputFromWindow(btn_searchContent.getWindowToken(), 0);
                    rl_loading.setVisibility(View.VISIBLE);
                    ll_searchHistory.setVisibility(View.GONE);
                    ll_sch.setVisibility(View.GONE);
                    
                    if (d_btn_more != null) {
                        d_btn_more.setVisibility(View.GONE);
                    }
                    
                    btn_searchContent.setClickable(false);
                    searchNoDataListBack.setVisibility(View.GONE);
                    ll_searchContent.setVisibility(View.GONE);
                    if (globalXml2Search != null) {
                        if (globalXml2Search.getList().size() > 0) {
                            globalXml2Search.getList().clear();
                        }
                        globalXml2Search = null;
                    }
                    
                    // The entry is added to the front of the history only if the persisted list
                    // does not already contain it. Unlike history and suggestion taps, an existing
                    // entry is not moved to the top here.
                    if (!isExitString()) {
                        IxvilorApp.app.saveSearchContent(edit_content);
                        historyList.add(0, edit_content);
                        if (historyListAdapter != null) {
                            historyListAdapter.notifyDataSetChanged();
                        }
                    }
                    offset = 0;
                    curPage = 1;
                    // The history is saved before this cut, so it keeps the full text, while the
                    // server receives at most 20 characters. For example, a 25-character query
                    // sends only its first 20.
                    if (edit_content.length() > 20) {
                        edit_content = edit_content.substring(0, 20);
                    }
                    searchKw = edit_content;
                    new downSearchThread(false).start();
                    if (edit_content.length() > 4) {
                        edit_content = edit_content.substring(0, 4) + "...";
                    }
                }
            }
        });
        
        near_back = (ImageView) findViewById(R.id.near_back);
        near_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back arrow sends a synthetic back-key event with repeat count 0,
                // so it follows exactly the same state handling as the hardware key.
                onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        });
        // The persisted history is loaded into historyList before anything can read it.
        getSearchContent();
        
        // Hot words load in the background. The HOTWORD handler then builds the shared list, which
        // starts on the hot-word tab, so that tab is disabled as already selected.
        new downHotwordThread().start();
        isHotWordChannel = true;
        iv_hot_word.setEnabled(false);
        // This handler acts only after initSearchHistoryList has created the clear button, which
        // happens once the HOTWORD message arrives. An empty history shows the placeholder image
        // instead of the clear button.
        iv_history.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iv_clearHistory != null) {
                    searchNoDataListBack.setVisibility(View.GONE);
                    iv_clearHistory.setVisibility(View.VISIBLE);
                    iv_hot_word.setEnabled(true);
                    iv_history.setEnabled(false);
                    isHotWordChannel = false;
                    
                    if (historyListAdapter != null) {
                        historyListAdapter.setList(historyList);
                    }
                    
                    if (historyList.size() == 0) {
                        iv_clearHistory.setVisibility(View.GONE);
                        searchNoDataListBack.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        
        // Switches the shared list back to hot words and hides the clear button, because hot words
        // cannot be cleared.
        iv_hot_word.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchNoDataListBack.setVisibility(View.GONE);
                iv_clearHistory.setVisibility(View.GONE);
                iv_hot_word.setEnabled(false);
                iv_history.setEnabled(true);
                isHotWordChannel = true;
                if (historyListAdapter != null) {
                    historyListAdapter.setList(HotWordList);
                }
                
                if (HotWordList.size() == 0) {
                    searchNoDataListBack.setVisibility(View.VISIBLE);
                }
            }
        });
        sort_commit.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showPopWindow(sort_commit);
            }
        });
    }
    
    @Override
    public void onResume() {
        // Returning from a product page resumes result mode if a product lookup was pending.
        super.onResume();
        if(isSearchPage) {
            isSearchContent = true;
        }
        
        // IxvilorApp.app.simPros is the result list handed to ProductActivity2 when an item was
        // opened. If it still contains every current result, it is treated as the same search,
        // possibly extended by further pages, and is adopted here together with its page number.
        if (IxvilorApp.app.simPros != null) {
            // 当从搜索的下载更多进去内页面操作后，回退时同步更多数据
            if (globalXml2Search != null) {
                List<SimpleProduct> spros = IxvilorApp.app.simPros;
                if (spros.containsAll(globalXml2Search.getList())) {
                    
                    // 当从搜索的下载更多进去内页面操作后，回退时同步页数
                    if (curPage < IxvilorApp.app.curPage) {
                        // For example, local page 1 with the app-wide page at 3 gives curPage 3
                        // and offset 30. The app-wide page is then reset to 0, so the sync does
                        // not repeat on the next resume.
                        curPage = IxvilorApp.app.curPage;
                        offset = (curPage - 1) * count;
                        Logger.s("---offset----"+ offset);
                        IxvilorApp.app.curPage = 0;
                    }
                    
                    if (listAdapter != null) {
                        listAdapter.setList(spros);
                    }
                    needMore();
                }
            }
        }
        
        // showPro is set by showProduct, so the loading view is hidden after coming back from that
        // product page.
        isSearchPage = false;
        if (showPro) {
            hideView();
        }
    }
    
    boolean showPro = false;    // 判断是否从ProductActivity进入View
    
    private void showProduct(Product product) {
        if (product != null) {
            showPro = true;
            IxvilorApp.app.curProduct = product;
            Intent intent = new Intent(SearchActivity.this, ProductActivity.class);
            startActivity(intent);
        }
    }
    
    /**
     * Builds the result area lazily. The first call inflates the list, adds the header and footer
     * and attaches them to ll_searchContent. Later calls only update the header text and the
     * adapter's list. The method returns early if there is no result yet or the user has left
     * result mode.
     */
    private void initSearchListView() {
        if (globalXml2Search == null) {
            return;
        }
        
        if (!isSearchContent) {
            return;
        }
        
        if (contentListView == null) {
            view = (LinearLayout) mInflater.inflate(R.layout.product_list_normal, null);
            contentListView = (ListView) view.findViewById(R.id.product_list_normal_list);
            // A plain product opens ProductActivity2 with the page, the count, the sort code and
            // the full keyword, so that screen can continue the same search. An item that has
            // sub-items opens ProductListActivity2 with that item's url and name instead.
            contentListView.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                    Logger.d("startActivity", position);
                    SimpleProduct pro = (SimpleProduct) parent.getAdapter().getItem(position);
                    
                    if (!pro.isHassub()) {
                        IxvilorApp.app.simPros = null;
                        // The list, the tapped position and the page are shared through the app
                        // singleton, and onResume reads them back.
                        IxvilorApp.app.simPros = globalXml2Search.getList();
                        IxvilorApp.app.curSelected = position;
                        IxvilorApp.app.curPage = curPage;
                        Bundle mBundle = new Bundle();
                        mBundle.putInt("curPage", curPage);
                        mBundle.putInt("curTotal", globalXml2Search.getCuttotal());
                        mBundle.putInt("type", sortType);
                        mBundle.putString("kw", searchKw);
                        Intent mIntent = new Intent(SearchActivity.this, ProductActivity2.class);
                        mIntent.putExtra("switch", mBundle);
                        startActivity(mIntent);
                        
                    } else {
                        String dUrl = pro.getDurl();
                        Bundle mBundle = new Bundle();
                        mBundle.putString("url", dUrl);
                        mBundle.putString("name", pro.getName());
                        Intent mIntent = new Intent(SearchActivity.this, ProductListActivity2.class);
                        mIntent.putExtra("url", mBundle);
                        startActivity(mIntent);
                    }
                };
            });
            blackImageView = (ImageView) view.findViewById(R.id.noDataListBack);
        }
        
        // A result code of "1" is the no-match case. The empty-state image is shown, and the
        // header reports a count of 0.
        if (globalXml2Search.result.equals("1")) {
            // 没有搜索到相关内容
            if (!isSearchContent) {
                return;
            }
            
            searchNoDataListBack.setVisibility(View.VISIBLE);
            blackImageView.setVisibility(View.GONE);
            total = "0";
            // On the first no-match search, the header and list are still built and attached with
            // the empty list, so later searches can reuse them. The more button is hidden.
            if (listAdapter == null) {
               headTextView = new TextView(this);
               configTextView(headTextView);
               headTextView.setTextSize(15);
               headTextView.setPadding(15, 11, 10, 5);
               headTextView.setText(String.format(getResources().getString(R.string.search_describe), "0", edit_content));
                
               
               if (emptyList == null) {
                    emptyList = new ArrayList<SimpleProduct>();
                }
               
               listAdapter = new SearchListAdapter(this, emptyList);
               // 初始化更多按钮
               initMoreButton();
               if (d_btn_more != null) {
                   d_btn_more.setVisibility(View.GONE);
               }
               
               contentListView.setAdapter(listAdapter);
               blackImageView.setVisibility(View.GONE);
               ll_searchContent.addView(headTextView);
               ll_searchContent.addView(view);
            } else {
                if (!isSearchContent) {
                    return;
                }
                if (emptyList == null) {
                    emptyList = new ArrayList<SimpleProduct>();
                }
                listAdapter.setList(emptyList);
                headTextView.setText(String.format(getResources().getString(R.string.search_describe), "0", edit_content));
            }
        } else {
            // 有搜索结果
            if (!isSearchContent) {
                return;
            }
            
            searchNoDataListBack.setVisibility(View.GONE);
            blackImageView.setVisibility(View.GONE);
            
            // On the first successful search, the adapter is built directly on the accumulated
            // result list, the more footer is added, and the header and list are attached.
            if (listAdapter == null) {
                headTextView = new TextView(this);
                configTextView(headTextView);
                headTextView.setTextSize(15);
                headTextView.setPadding(15, 11, 10, 5);
                headTextView.setText(String.format(getResources().getString(R.string.search_describe), total, edit_content));
                listAdapter = new SearchListAdapter(this, globalXml2Search.getList());
                // 初始化更多按钮
                initMoreButton();
                contentListView.setAdapter(listAdapter);
                ll_searchContent.addView(headTextView);
                ll_searchContent.addView(view);
            } else {
                if (!isSearchContent) {
                    return;
                }
                headTextView.setText(String.format(getResources().getString(R.string.search_describe), total, edit_content));
                listAdapter.setList(globalXml2Search.getList());
                // A new search scrolls back to the top. An appended page keeps the current scroll
                // position.
                if (!isMoreDown) {
                    contentListView.setSelection(0);
                }
            }
            needMore();
        }
    }
    
    /**
     * Styles the result header as a single line with a trailing ellipsis. The height is 36dp,
     * converted to pixels by the app's ui helper.
     */
    private void configTextView(TextView textView) {
        textView.setSingleLine();
        textView.setEllipsize(TruncateAt.END);
        textView.setTextColor(0xff333333);
        textView.setBackgroundColor(0xffb2e0fe);
        textView.setHeight(IxvilorApp.app.ui.DipToPixels(36));
    }
    
    /**
     * 初始化"更多"按钮
     */
    private void initMoreButton() {
        // Both callers run this before setAdapter, which older Android versions require before a
        // footer view can be added.
        footView = mInflater.inflate(R.layout.product_comm_more, null);
        d_btn_more = (Button) footView.findViewById(R.id.d_btn_more);
        contentListView.addFooterView(footView);
        d_btn_more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!IxvilorApp.app.isNetWorkAvailable()) {
                    String mesg = getResources().getString(R.string.no_network);
                    showToast(mesg);
                } else {
                    showProgressDialogDialog();
                    // The paging counters advance before the thread starts, because the thread
                    // reads them only when it runs. For example, offset 0 and page 1 become offset
                    // 15 and page 2. MOREDATA rolls them back if the request fails.
                    offset = offset + count;
                    curPage++;
                    new downSearchThread(true).start();
                }
            }
        });
    }
    
    /**
     * Shows the more button only while fewer items are loaded than the total. A non-numeric total
     * counts as 0, which hides the button. For example, 30 loaded with total "42" shows it, and 45
     * loaded with total "42" hides it.
     */
    private void needMore() {
        if (globalXml2Search!=null && d_btn_more != null) {
            try {
                Integer.parseInt(total);
            } catch (Exception e) {
                total = "0";
            }
            if (globalXml2Search.getList().size() < Integer.parseInt(total)) {
                d_btn_more.setVisibility(View.VISIBLE);
            } else {
                d_btn_more.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * On its first call this sets up the list in the activity layout with a clear-history footer
     * and an adapter over HotWordList. Later calls only refresh that list.
     */
    private void initSearchHistoryList() {
            if (historyListView == null) {
                historyListView = (ListView) findViewById(R.id.product_list_normal_list);
                historyListView.setDivider(null);
                View hisFootView = mInflater.inflate(R.layout.clear_history_search, null);
                iv_clearHistory = (ImageView) hisFootView.findViewById(R.id.iv_clearHistory);
                
                // Clears both the in-memory history and the persisted copy, then shows the empty
                // placeholder.
                iv_clearHistory.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 清空－－清除搜索历史
                        historyList.clear();
                        if (historyListAdapter != null) {
                            historyListAdapter.notifyDataSetChanged();
                        }
                        iv_clearHistory.setVisibility(View.GONE);
                        IxvilorApp.app.clearSearchContent();
                        searchNoDataListBack.setVisibility(View.VISIBLE);
                    }
                });
                historyListView.addFooterView(hisFootView);
                historyListAdapter = new HistoryListAdapter(SearchActivity.this, HotWordList);
                historyListView.setAdapter(historyListAdapter);
                
                
                iv_clearHistory.setVisibility(View.GONE);
                
                // The keyboard is hidden whenever the list's scroll state changes, so it does not
                // cover the entries.
                historyListView.setOnScrollListener(new OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // 隐藏输入法
                        inputMethodManager.hideSoftInputFromWindow(historyListView.getWindowToken(), 0);
                    }
                    
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
                });
                historyListView.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (!IxvilorApp.app.isNetWorkAvailable()) {
                            String mesg = getResources().getString(R.string.no_network);
                            showToast(mesg);
                        } else {
                            // On the history tab, taps past the last entry are ignored. With 3
                            // entries, the footer sits at position 3, and 3 + 1 > 3 returns early.
                            if (isHotWordChannel) {
                                
                            } else {
                                if (position+1 > historyList.size()) {
                                    return;
                                }
                            }
                            
                            isSearch = true;
                            
                            // The text is read from the adapter, so it works on either tab. A
                            // tapped hot word is also moved into the history.
                            edit_content = (String) parent.getAdapter().getItem(position);
                            et_searchContent.setText(edit_content);
                            
                            historyList.remove(edit_content);
                            if (historyListAdapter != null) {
                                historyListAdapter.notifyDataSetChanged();
                            }
                            
                            historyList.add(0, edit_content);
                            if (historyListAdapter != null) {
                                historyListAdapter.notifyDataSetChanged();
                            }
                            
                            isSearchContent = true;
                            if (d_btn_more != null) {
                                d_btn_more.setVisibility(View.GONE);
                            }
                            
                            near_title.setVisibility(View.GONE);
                            ll_searchHistory.setVisibility(View.GONE);
                            ll_sch.setVisibility(View.GONE);
                            
                            if (globalXml2Search != null) {
                                if (globalXml2Search.getList().size() > 0) {
                                    globalXml2Search.getList().clear();
                                }
                                globalXml2Search = null;
                            }
                            
                            
                            inputMethodManager.hideSoftInputFromWindow(btn_searchContent.getWindowToken(), 0);
                            ll_searchContent.setVisibility(View.GONE);
                            rl_loading.setVisibility(View.VISIBLE);
                            offset = 0;
                            curPage = 1;
                            btn_searchContent.setClickable(false);
                            searchKw = edit_content;
                            new downSearchThread(false).start();
                            
                            if (edit_content.length() > 4) {
                                edit_content = edit_content.subSequence(0, 4) + "...";
                            }
                            // The reordered history is persisted with the new entry first.
                            sortHistorySearchContent();
                        }
                    }
                });
            } else {
                historyListAdapter.notifyDataSetChanged();
            }
    }
    
    /**
     * If the last character of the name equals the first character of the R.string.city text, that
     * last character is dropped. For example, a 3-character name ending in it becomes its first 2
     * characters. Null names and names shorter than 2 characters are returned unchanged.
     */
    public String getSimpleCityName(String fullName) {
        String simpleName = fullName;
        if (fullName == null || fullName.length() < 2) {
        } else {
            String strCity = getResources().getString(R.string.city);
            if (fullName.charAt(fullName.length() - 1) == strCity.charAt(0)) {
                simpleName = fullName.substring(0, fullName.length() - 1);
            }
        }
        return simpleName;
    }
    
    private Toast toast;
    
    /**
     * Any toast still showing is cancelled first, so quick repeated messages replace each other
     * instead of queueing.
     */
    private void showToast(String msg) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(SearchActivity.this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }
    
    /**
     * Splits the persisted history on IxvilorApp.app.spitePoint, which String.split treats as a
     * regular expression. Returns true if any trimmed entry equals edit_content. An empty saved
     * string gives false.
     */
    private boolean isExitString() {
        boolean result = false;
        String savedContent = IxvilorApp.app.loadSearchContent();
        if (!savedContent.equals("")) {
            String[] split = savedContent.split(IxvilorApp.app.spitePoint);
            for (int i = 0; i < split.length; i++) {
                if (split[i].trim().equals(edit_content)) {
                    result = true;
                }
            }
        }
        return result;
    }
    
    /**
     * 加载历史搜索内容
     */
    private void getSearchContent() {
        // Adds the stored entries in their saved order and skips empty pieces, such as the one a
        // trailing separator can produce.
        String savedContent = IxvilorApp.app.loadSearchContent();
        if (!savedContent.equals("")) {
            String[] split = savedContent.split(IxvilorApp.app.spitePoint);
            for (int i = 0; i < split.length; i++) {
                if (!split[i].equals("")) {
                    historyList.add(split[i]);
                }
            }
        }
    }
    
    /**
     * The dialog is created only when none exists. The MOREDATA handler dismisses it and sets it
     * back to null.
     */
    private void showProgressDialogDialog() {
        if (progressDialog == null) {
            String msg = getResources().getString(R.string.search_more);
            progressDialog = IxvilorApp.showBuyProgressDialog(this, msg, downDataHandler);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key has three levels. A pending product lookup just hides the loading view.
        // Result mode returns to the history and hot-word screen and clears suggestions and
        // paging. Otherwise the default behaviour runs. The first two return false without calling
        // super, so the activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {// 用户按下后退
            if (isSearchPage) {
                hideView();
                isSearchPage = false;
                return false;
            } else if (isSearchContent) {
                
                if (mindWordList != null) {
                    mindWordList.clear();
                }
                
                IxvilorApp.app.xml2ProductMap.remove("search");
                rl_loading.setVisibility(View.GONE);
                near_title.setVisibility(View.VISIBLE);
                sort_commit.setVisibility(View.GONE);
                ll_searchContent.setVisibility(View.GONE);
                btn_searchContent.setClickable(true);
                et_searchContent.setCursorVisible(false);
                et_searchContent.setText("");
                ll_sch.setVisibility(View.VISIBLE);
                ll_searchHistory.setVisibility(View.VISIBLE);
                
                
                // Restores the clear button and the placeholder image to match whichever tab is
                // showing.
                if (!isHotWordChannel) {
                    if (historyList.size() == 0) {
                        iv_clearHistory.setVisibility(View.GONE);
                        searchNoDataListBack.setVisibility(View.VISIBLE);
                    } else {
                        searchNoDataListBack.setVisibility(View.GONE);
                        iv_clearHistory.setVisibility(View.VISIBLE);
                        if (historyListAdapter!=null) {
                            historyListAdapter.notifyDataSetChanged();
                        } else {
                            initSearchHistoryList();
                        }
                    }
                } else {
                    if (HotWordList.size() != 0) {
                        searchNoDataListBack.setVisibility(View.GONE);
                    }
                }
                
                
                isSearchContent = false;
                offset = 0;
                curPage = 1;
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * 显示进度条
     */
    private void showView() {
        animationDrawable.start();
        loadLinearLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * 隐藏进度条
     */
    private void hideView() {
        // Stops the loading animation and hides its container. It is used on product-lookup
        // failure, on the back key and when returning to this screen.
        animationDrawable.stop();
        loadLinearLayout.setVisibility(View.GONE);
    }
    
    /**
     * 搜索历史集合重新保存到SharedPreferences中
     */
    public void sortHistorySearchContent() {
        // Rewrites the whole history as one string, with each entry followed by the separator. For
        // example, [a, b] is written as a, separator, b, separator. It is stored under
        // "search_content" after the app's copy is cleared.
        SharedPreferences mySharedPreferences = getSharedPreferences("manzuosearch", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        StringBuilder builder = new StringBuilder();
        for (String content : historyList) {
            builder.append(content + IxvilorApp.app.spitePoint);
        }
        IxvilorApp.app.clearSearchContent();
        editor.putString("search_content", builder.toString());
        editor.commit();
    }
    
    
    private Button sort_commit;
    private List<SortInfo> mSortInfos;
    private SortAdapter sortAdapter;
    View sortView;
    ListView sortListView;
    private PopupWindow mPopupWindow;
    int popupX;
    int popupY;
    /**
     * The first call builds the popup and places it 48dp below the anchor's window position.
     * dismissPopUpwindow sets it to null after each choice, so the next open rebuilds it. The
     * saved position is reused only when the popup still exists, for example after an outside
     * touch closed it.
     */
    public void showPopWindow(View view){
        
        if(mPopupWindow != null) {
            mPopupWindow.showAtLocation(view,Gravity.LEFT | Gravity.TOP, popupX, popupY);
            return;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        
       if (sortAdapter == null) {
           sortAdapter = new SortAdapter(this, mSortInfos);
           sortListView.setAdapter(sortAdapter);
        } else {
            sortAdapter.setList(mSortInfos);
        }
        
        sortListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's position (1 to 4) starts the re-sorted search. Then only that
                // row is marked as selected, which works because the rows are in the same order as
                // mSortInfos.
                SortInfo sorinfo = (SortInfo) parent.getAdapter().getItem(position);
                popDown(sorinfo.getPosition());
                
                for (SortInfo info : mSortInfos) {
                    info.setShow(false);
                }
                
                mSortInfos.get(position).setShow(true);
                sortAdapter.setList(mSortInfos);
                dismissPopUpwindow();
            }
        });
        mPopupWindow = new PopupWindow(sortView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.white));
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.update();
        popupX = location[0];
        popupY = location[1] + IxvilorApp.app.ui.DipToPixels(48);
        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.dropdown_bg));
         
        mPopupWindow.showAtLocation(view,Gravity.LEFT | Gravity.TOP, popupX, popupY);
    }
    
    
    /**
     * A view-holder adapter over a list of strings. It serves both the history and the hot words,
     * switched through setList. mList and mContext come from ArrayListAdapter.
     */
    public class HistoryListAdapter extends ArrayListAdapter<String> {
        public HistoryListAdapter(Context context, List<String> list) {
            super(context, list);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if(convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.search_textview, null);
                holder = new Holder();
                holder.textView = (TextView)convertView.findViewById(R.id.tv_search_his);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            
            holder.textView.setText(mList.get(position));
            
            return convertView;
            
        }
    }
    /**
     * Caches the row's TextView so it is looked up only once per inflated row.
     */
    static class Holder {
        TextView textView;
    }
    
    private List<String> mindWordList;
    /**
     * Re-runs the last keyword (searchKw is unchanged) from page 1 with the chosen sort. The old
     * results are cleared first, so the DOWNSEARCHLIST message replaces them.
     */
    public void popDown(int position) {
        if (!IxvilorApp.app.isNetWorkAvailable()) {  
            String mesg = getResources().getString(R.string.no_network);
            showToast(mesg);       
        } else {
            isSearch = true;
            inputMethodManager.hideSoftInputFromWindow(btn_searchContent.getWindowToken(), 0);
            rl_loading.setVisibility(View.VISIBLE);
            
            if (d_btn_more != null) {
                d_btn_more.setVisibility(View.GONE);
            }
            
            btn_searchContent.setClickable(false);
            searchNoDataListBack.setVisibility(View.GONE);
            ll_searchContent.setVisibility(View.GONE);
            if (globalXml2Search != null) {
                if (globalXml2Search.getList().size() > 0) {
                    globalXml2Search.getList().clear();
                }
                globalXml2Search = null;
            }
            
            // Each menu position sets its server sort code and resets paging. For example,
            // SORTPRICE (3) sends sortType 2 with offset 0.
            switch (position) {
                case SORTPERSON:
                    sortType = -1;
                    curPage = 1;
                    offset = 0;
                    new downSearchThread(false).start();
                    break;
                case SORTTIME:
                    sortType = 3;
                    curPage = 1;
                    offset = 0;
                    new downSearchThread(false).start();
                    break;
                case SORTPRICE:
                    sortType = 2;
                    curPage = 1;
                    offset = 0;
                    new downSearchThread(false).start();
                    break;
                case SORTDISCOUNT:
                    sortType = 4;
                    curPage = 1;
                    offset = 0;
                    new downSearchThread(false).start();
                    break;
                default:
                    break;
            }
        }
    }
    private void dismissPopUpwindow() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }
    String[] sortTitles;
    
    /**
     * The sort code is sent with every search request and passed on to ProductActivity2. -1 is the
     * most-popular order.
     */
    private int sortType = -1;// 接口参数排序方式
    private BuyProgressDialog progressDialog = null;
    
    /**
     * Each instance makes one search request and posts the result, null on failure, to
     * downDataHandler. The city name is shortened through getSimpleCityName before it is sent.
     */
    class downSearchThread extends Thread {
        public downSearchThread(boolean isMore) {
            isMoreDown = isMore;
        }
        
        private double latitude = 0.0;
        private double longitude = 0.0;
        
        public void run() {
            XML2Search downSearchList = null;
            if (sortType != 0) {
                // offset, count, searchKw and sortType are read when the thread runs, not when
                // it is created.
                downSearchList = IxvilorApp.app.downSearchList(getSimpleCityName(IxvilorApp.app.userInfo.getCity().getName()), offset, count, searchKw, sortType, "0.0", "0.0");
            } else {
                downSearchList = IxvilorApp.app.downSearchList(getSimpleCityName(IxvilorApp.app.userInfo.getCity().getName()), offset, count, searchKw, sortType, String.valueOf(latitude),
                        String.valueOf(longitude));
            }
            Message message = downDataHandler.obtainMessage();
            message.obj = downSearchList;
            // The code is chosen from isMoreDown as it stands when the thread runs.
            if (!isMoreDown) {
                message.what = DOWNSEARCHLIST;
            } else {
                message.what = MOREDATA;
            }
            downDataHandler.sendMessage(message);
        };
    }
    
    
    @Override
    protected void onDestroy() {
        // Releases the shared result list and the "search" product entry, which are held in the
        // app-wide singleton beyond this activity.
        IxvilorApp.app.simPros = null;
        IxvilorApp.app.xml2ProductMap.remove("search");
        super.onDestroy();
    }
    
    
    /**
     * Fetches the hot-word list once and posts it with the HOTWORD code.
     */
    class downHotwordThread extends Thread {
        public void run() {
            XML2Search downSearchList = IxvilorApp.app.downSearchHotList();
            Message message = downDataHandler.obtainMessage();
            message.obj = downSearchList;
            message.what = HOTWORD;
            downDataHandler.sendMessage(message);
        }
    }
    
    /**
     * The text is copied to a String when the thread is created, because the CharSequence from the
     * TextWatcher can change before run() executes.
     */
    class downMindwordThread extends Thread {
    	String mindString = null;
        public downMindwordThread(CharSequence s) {
        	mindString = s.toString();
        }

        public void run() {
        	synchronized(this) { 
	            XML2Search downSearchList = IxvilorApp.app.downSearchMindList(mindString);
	            Message message = downDataHandler.obtainMessage();
	            message.obj = downSearchList;
	            message.what = MindWORD;
	            downDataHandler.sendMessage(message);
        	}
        }
     }
    
}

/*
 * Drives the home screen: a banner gallery of topics, a pinned-header product list that loads 15
 * items per request, pop-up category and sort pickers with a floating copy of their buttons, city
 * detection and switching, shake-to-search, and an in-app update download with progress
 * notifications. Worker threads fetch topics, categories and product pages through HttpAgent. They
 * read InfoLoader caches first unless IxvilorApp.app.isRefreshData is set, and results come back
 * through IndexRequestListener to mSuHandler or mFailHandler on the main thread. The fields
 * threadId, curPage and offst tie requests to replies, and mSuHandler applies a product reply to
 * the adapter only when it carries the latest threadId. State is also shared with other screens
 * through the static IxvilorApp.app object (simPros, curPage, curSelected, selectCity), and
 * onResume either reloads everything or reads that state back, depending on isNeedResume.
 */
package com.ixvilor.group;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvilor.group.mine.adapter.AdvAdapter;
import com.ixvilor.group.mine.adapter.IndexAdapter;
import com.ixvilor.group.mine.adapter.ParentCategorieAdapter;
import com.ixvilor.group.mine.adapter.SortAdapter;
import com.ixvilor.group.mine.adapter.SubCategorieAdapter;
import com.ixvilor.group.mine.domain.ApsLocation;
import com.ixvilor.group.mine.domain.Categorie;
import com.ixvilor.group.mine.domain.City;
import com.ixvilor.group.mine.domain.ShakeResuteInfo;
import com.ixvilor.group.mine.domain.SimpleProduct;
import com.ixvilor.group.mine.domain.SortInfo;
import com.ixvilor.group.mine.domain.Topics;
import com.ixvilor.group.mine.listener.HttpThreadFileDownAgentListener;
import com.ixvilor.group.mine.listener.SelectCityHandler;
import com.ixvilor.group.mine.model.Constants;
import com.ixvilor.group.mine.model.LoginParam;
import com.ixvilor.group.mine.model.UpdateMsg;
import com.ixvilor.group.mine.parser.XML2Categorie;
import com.ixvilor.group.mine.parser.XML2Index;
import com.ixvilor.group.mine.parser.XML2Product;
import com.ixvilor.group.mine.parser.XML2ShakeMobile;
import com.ixvilor.group.mine.parser.XML2Topics;
import com.ixvilor.group.mine.thread.ApsGetLocation;
import com.ixvilor.group.mine.thread.ShakeThread;
import com.ixvilor.group.mine.utils.InfoLoader;
import com.ixvilor.group.mine.utils.Logger;
import com.ixvilor.group.mine.utils.PhotoUtils;
import com.ixvilor.group.mine.utils.UIUtil;
import com.ixvilor.group.mine.utils.http.HttpAgent;
import com.ixvilor.group.mine.utils.http.HttpThreadFileDownAgent;
import com.ixvilor.group.mine.widget.AutoSlideGallery;
import com.ixvilor.group.mine.widget.BuyProgressDialog;
import com.ixvilor.group.mine.widget.DontPressWithParentCheckBox;
import com.ixvilor.group.mine.widget.FlowIndicator;
import com.ixvilor.group.mine.widget.PinnedHeaderListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Registered as the click listener for the toolbar image buttons and the city label, as the banner
 * gallery's item click and item selection listener, and as the accelerometer listener;
 * onCityChanged is the SelectCityHandler callback that applies a newly chosen city.
 */
public class IndexActivity extends AutoActivity implements View.OnClickListener, SelectCityHandler, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, SensorEventListener {
    /**
     * Inflated once in onCreate and handed to showPopWindow as popup content whenever either sort
     * button is checked; it hosts sortLv.
     */
    View sortView;
    private View categorieView;
    /**
     * The single popup used for both the category and the sort picker; showPopWindow and
     * dismissPopUpwindow set it back to null when they close it, so a non-null popup that is
     * showing means a picker is open.
     */
    private PopupWindow mPopupWindow;
    protected static final int GETINDEXLIST = 16;
    private ImageView btnSetting;
    private ImageView btnMymanzuo;
    private ImageView btn_search;
    private ImageView btn_near;
    private WindowManager.LayoutParams wml;
    private WindowManager wm;
    AudioManager audioManager;
    AlertDialog dialog;
    private Vibrator vibrator;
    long threadStartTime = 0;
    long threadEndTime = 0;
    /**
     * Loop flag read by UpdateThread; cleared in onStop, when MSG_UPDATE is handled, and by the
     * thread itself once it decides no prompt is due, which ends the loop.
     */
    boolean checkForUpdate = true;
    private SensorManager mSensorManager;
    private LinearLayout viewPagerContent = null;
    /**
     * 排序信息
     */
    private List<SortInfo> mSortInfos;
    private LayoutInflater mInflater;
    private TextView mShakeTextView;
    private NotificationManager notiManager = null;
    private RemoteViews viewUpdate = null;
    private Notification notification = null;
    private PendingIntent pIntent = null;
    private String newVersionName = null;
    public static final int MSG_INDEXLIST = 8;
    public static final int MSG_INDEXMORELIST = 9;

    public static final int MSG_GET_Topics = 14;
    public static final int MSG_GET_MOBILE = 15;

    public static final int GETCATEGORIE = 21;
    public static final int GETINDEXFROMINTERNET = 22;

    /**
     * True on the first onResume and again after onCityChanged switches city; while true, onResume
     * does a full reload of banner, categories and first product page, otherwise it only restores
     * the list from IxvilorApp.app.simPros.
     */
    private boolean isNeedResume = true;

    private FrameLayout frame;
    private FlowIndicator mAdvNavPointFlowIndicator;
    private AutoSlideGallery mAutoSlideGallery;
    private AdvAdapter mAdvAdapter;
    private String[] mAdvRes;
    /**
     * Banner entries from the current city's XML2Topics; the gallery reports positions beyond its
     * size, so lookups use position modulo mAdvRes.length.
     */
    List<Topics> topicsList;
    public ParentCategorieAdapter pca;
    public SubCategorieAdapter sca;
    ListView sortLv;
    private CheckedChangeListener mChangeListener;
    private ViewGroup btn_false;
    private DontPressWithParentCheckBox alpBtnCategories;
    private DontPressWithParentCheckBox alpBtnSort;
    private TextView wm_right_tv;
    private TextView wm_left_tv;
    private ImageView wm_left_iv;

    private View headView;
    private View hideViewGroup;
    private ImageView hide_left_iv;
    private TextView hide_left_tv;
    private TextView hide_right_tv;
    private ImageView backlist = null;
    /**
     * Set from the launching intent; when true, updateVersionFromNotif holds the version code
     * string read from preferences under ActiveMsg, and UpdateThread compares it with the
     * installed version code.
     */
    private boolean isUpdateFromService = false;
    private String updateVersionFromNotif;
    /**
     * Wall-clock time of the last progress notification, used by showNotificationProcess to
     * refresh at most once every two seconds.
     */
    private long notifyProcessTime = 0;
    private DontPressWithParentCheckBox btnCategories;// 分类
    private DontPressWithParentCheckBox btnSort; // 排序

    private View mFirstVisibleView;// 第一个可见的条目
    /**
     * Taken from getCuttotal of each non-empty first-page reply and passed to the product screens
     * as curTotal.
     */
    int allPage; // 总页数

    private IndexAdapter indexAdapter; // 首页的条目适配器
    /**
     * Read only by the GETINDEXLIST case of myHandler, where true means request the list again and
     * false means show the cached topic list.
     */
    private boolean refreshTime;

    private PopDismissListener mPopDismissListener; // 父分类列表
    private PinnedHeaderListView mListView; // 首页的列表
    private ImageView index_tomap; // 切换到地图模式
    private TextView index_first_left_tv;// 当前分类的id 名称
    private TextView index_first_right_tv;// 当前排序的名称
    private ImageView index_first_left_iv;// 当前分类id的背景图片
    private LinearLayout pb_wait;
    private TextView btnCity;

    /**
     * True from the moment a first-page request starts until MSG_INDEXLIST succeeds or fails;
     * while true, CheckedChangeListener ignores all four picker buttons, so the list cannot be
     * re-sorted mid-load.
     */
    private boolean runingNow = false;

    /**
     * Banner topics keyed by city code, so onResume can reuse topics already fetched for the
     * selected city without a download.
     */
    public HashMap<String, XML2Topics> xml2TopicsMap = null;
    public HashMap<String, XML2Index> xml2ProductMap = null;
    /**
     * Holds the products shown in the list; a first-page reply replaces it, and each more-page
     * reply is merged into it with copyFromXML2Product.
     */
    private XML2Index totalProduct;
    private String leftButtontext;

    public List<Categorie> categories = null;
    private DownCategorieThread mCategorieThread;
    /**
     * 当前的排序
     */
    private SortInfo lastSortInfo;
    /**
     * 当前的分类
     */
    private Categorie lastCategore;
    /**
     * 当前的子分类
     */
    private Categorie.SubCategore lastSubCategore;

    public static final int INDEX = 58;

    /**
     * Sort type sent with list paging from the product screens and with the fail-handler cache
     * lookup; starts at -1 and changes only when a sort entry is picked or a type 33 banner opens
     * a single product.
     */
    private int curType = -1;

    private boolean downRefresh;

    /**
     * Icon applied to the three category buttons by resetCateButton(int, String) once a product
     * list arrives; category taps set it from the adapters' getDrawbleId whenever that returns
     * anything but -1.
     */
    private int leftButtonDrawId = R.drawable.all;

    private ListView parLv;
    private ListView subLv;
    private SortAdapter sortAdapter;

    private Button btn_more;
    /**
     * Chooses the popup size in showPopWindow: true wraps the sort list, false fixes the height to
     * the space below the anchor; PopDismissListener resets it.
     */
    private boolean isSort;

    /**
     * Id of the thread that most recently started a product list request; mSuHandler applies a
     * reply to the adapter only when its arg1 matches, so replies from superseded requests do not
     * overwrite a newer list.
     */
    private int threadId;
    private IndexRequestListener indexListener;

    /**
     * Category id sent with every product request; all means no category filter and is restored on
     * each full reload in onResume.
     */
    private String selectedId = "all";
    /**
     * Gate for shake detection: cleared when a shake is detected and set again when the shake
     * result arrives, when there is no network, or when the login prompt is answered, so one shake
     * triggers one request.
     */
    private boolean shakeEnd = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, or the platform rejects the window feature request.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.index);
        mInflater = getLayoutInflater();
        mSortInfos = new ArrayList<SortInfo>();
        indexListener = new IndexRequestListener();
        // HttpAgent holds one listener at a time; registering indexListener routes request results
        // to mSuHandler and mFailHandler, and later code re-registers it whenever another listener
        // has taken its place.
        HttpAgent.setLisener(indexListener);

        sortTitles = getResources().getStringArray(R.array.sort_array);
        frame = (FrameLayout) mInflater.inflate(R.layout.index_viewpager, null);
        if (mAutoSlideGallery == null) {
            mAutoSlideGallery = (AutoSlideGallery) frame.findViewById(R.id.adv_asg);
        }
        if (mAdvNavPointFlowIndicator == null) {
            mAdvNavPointFlowIndicator = (FlowIndicator) frame.findViewById(R.id.adv_nav_point_fi);
        }
        // Builds the sort entries: only the first is marked shown, and types map index 0 to -1,
        // indexes 1 and 3 to their negatives, and every other index to itself; with five titles
        // the types are -1, -1, 2, -3, 4.
        for (int i = 0; i < sortTitles.length; i++) {
            SortInfo info = new SortInfo();
            if (i == 0) {
                info.setShow(true);
            } else {
                info.setShow(false);
            }
            info.setInfo(sortTitles[i]);
            if (i == 1 || i == 3) {
                info.setType(-i);
            } else {
                if (i == 0) {
                    info.setType(-1);
                } else {
                    info.setType(i);
                }

            }

            mSortInfos.add(info);
        }
        // The first entry is the default sort, so a request made before any choice uses type -1.
        lastSortInfo = mSortInfos.get(0);

        mShakeTextView = (TextView) findViewById(R.id.tv_move_move);
        xml2ProductMap = new HashMap<String, XML2Index>();

        sortView = mInflater.inflate(R.layout.index_sort, null);
        sortLv = (ListView) sortView.findViewById(R.id.sort_lv);
        // The sort list is half the screen wide and fills the popup's height.
        sortLv.setLayoutParams(new LinearLayout.LayoutParams(IxvilorApp.app.ui.getmScreenWidth() / 2, LinearLayout.LayoutParams.FILL_PARENT));
        /********************************************************分类*****************************************************/
        categorieView = mInflater.inflate(R.layout.index_categorie, null);
        parLv = (ListView) categorieView.findViewById(R.id.par_categorie);
        subLv = (ListView) categorieView.findViewById(R.id.sub_categorie);
        mPopDismissListener = new PopDismissListener();
        mChangeListener = new CheckedChangeListener();
        // Parent category tap: a parent with sub-categories only reveals subLv, while one without
        // them closes the popup and loads the first product page for its id with the current sort.
        parLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!IxvilorApp.app.isNetWorkAvailable()) {
                    UIUtil.showToast(R.string.no_network);

                } else {
                    Categorie ca = (Categorie) parent.getAdapter().getItem(position);
                    CheckBox cb = (CheckBox) view.findViewById(R.id.par_id);
                    // Clears the old selection's flag only when a different parent is tapped, so
                    // tapping the same one again keeps it checked.
                    if (null != lastCategore) {
                        if (!lastCategore.getId().equals(ca.getId())) {
                            Logger.d("lastCategore", "lastCategore---------");
                            lastCategore.setChecked(false);
                        }
                    }
                    // Tapping an already checked row does nothing; only a newly checked row
                    // updates the state and may start a load.
                    if (!cb.isChecked()) {
                        cb.setChecked(true);
                        ca.setChecked(true);
                        if (ca.isChecked()) {
                            ((ParentCategorieAdapter) parent.getAdapter()).notifyDataSetChanged();

                            lastCategore = ca;
                        }

                        /*** 有子栏目 ***/
                        if (ca.hasSub()) {// 有子分类
                            // sca is created on first use and afterwards only given a new list.
                            if (null == sca) {
                                sca = new SubCategorieAdapter(getApplicationContext());
                                sca.setList(ca.getSubCategores());
                                subLv.setAdapter(sca);
                            } else {
                                sca.setList(ca.getSubCategores());
                            }
                            subLv.setVisibility(View.VISIBLE);
                        }
                        /*** 当前分类没有子栏目，需要去加载数据 ***/
                        else {
                            subLv.setVisibility(View.INVISIBLE);
                            // An id that is not a number fails to parse and sets curCategorieIndex
                            // to 0.
                            try {
                                IxvilorApp.app.curCategorieIndex = Integer.parseInt(ca.getId());
                            } catch (Exception e) {
                                IxvilorApp.app.curCategorieIndex = 0;
                            }

                            // An empty id keeps the previous icon; otherwise an id that is not a
                            // number is looked up as 0, and a -1 result from getDrawbleId also
                            // keeps the previous icon.
                            if (!ca.getId().equals("")) {// 为各种点击设置drawbleid
                                int dId = 0;
                                try {
                                    dId = Integer.parseInt(ca.getId());
                                } catch (Exception e) {
                                }
                                dId = ((ParentCategorieAdapter) parent.getAdapter()).getDrawbleId(dId);
                                if (-1 != dId) {
                                    leftButtonDrawId = dId;
                                }
                            }
                            leftButtontext = ca.getName();// 左边的文本
                            // A parent without sub-categories replaces any sub-category choice, so
                            // that choice's check flag is cleared.
                            if (null != lastSubCategore) {
                                lastSubCategore.isChecked = false;
                            }
                            dismissPopUpwindow();
                            selectedId = ca.getId();// 需要下载的分类id
                            // The current sort is kept across category changes.
                            int type = lastSortInfo.getType();

                            // Set before the request so the picker buttons stay inert until the
                            // reply arrives.
                            runingNow = true;
                            showProgressBar();

                            doGetProduct(selectedId, type); // 分类下载
                        }
                    }
                }
            }
        });

        // Sub-category tap: loads products for the tapped entry, using its type for the icon and
        // its id as the new selectedId; both type and id are parsed with Integer.parseInt.
        subLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!IxvilorApp.app.isNetWorkAvailable()) {
                    UIUtil.showToast(R.string.no_network);
                } else {
                    Categorie.SubCategore subCategore = (Categorie.SubCategore) parent.getAdapter().getItem(position);
                    // Compares by reference, so only a different entry object is unchecked.
                    if ((null != lastSubCategore) && (lastSubCategore != subCategore)) {
                        Logger.d("lastSubcCategore", "lastSubcCategore---------");
                        lastSubCategore.isChecked = false;
                    }
                    CheckBox cb = (CheckBox) view.findViewById(R.id.sub_id);
                    cb.setOnCheckedChangeListener(mChangeListener);
                    if (!cb.isChecked()) {
                        cb.setChecked(true);
                        subCategore.isChecked = true;
                        if (subCategore.isChecked) {
                            ((SubCategorieAdapter) parent.getAdapter()).notifyDataSetChanged();
                            lastSubCategore = subCategore;
                        }

                        // A null or empty type keeps the current icon, as does a -1 result from
                        // getDrawbleId.
                        if ((null != subCategore.type) && (!"".equals(subCategore.type))) {
                            int dId = Integer.parseInt(subCategore.type);
                            dId = ((SubCategorieAdapter) parent.getAdapter()).getDrawbleId(dId);
                            if (-1 != dId) {
                                leftButtonDrawId = dId;
                            }
                        }

                        IxvilorApp.app.curCategorieIndex = Integer.parseInt(subCategore.id);
                        leftButtontext = subCategore.name;// 左边的文本
                        dismissPopUpwindow();
                        selectedId = subCategore.id;
                        int type = lastSortInfo.getType();
                        runingNow = true;
                        showProgressBar();
                        doGetProduct(selectedId, type);
                    }
                }

            }
        });
        /******************************* end *******************************/

        /******************************** 排序 ********************************/
        if (null == sortAdapter) {
            // sortAdapter is null on a first onCreate, so this builds it around mSortInfos and
            // binds sortLv.
            sortAdapter = new SortAdapter(this, mSortInfos);
            sortLv.setAdapter(sortAdapter);
        } else {
            sortAdapter.setList(mSortInfos);
        }
        // Sort pick: choosing the entry already shown just closes the popup; another entry becomes
        // the only shown one, its title is copied to all three sort labels, and the first page is
        // reloaded for the current category.
        sortLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!IxvilorApp.app.isNetWorkAvailable()) {
                    UIUtil.showToast(R.string.no_network);

                } else {
                    SortInfo sorinfo = (SortInfo) parent.getAdapter().getItem(position);
                    lastSortInfo = sorinfo;
                    // curType is updated even when the same entry is picked again, which leaves it
                    // at the type it already had.
                    curType = lastSortInfo.getType();
                    if (sorinfo.isShow()) {
                        dismissPopUpwindow();
                    } else {

                        for (SortInfo info : mSortInfos) {
                            info.setShow(false);
                        }
                        mSortInfos.get(position).setShow(true);
                        sortAdapter.setList(mSortInfos);
                        wm_right_tv.setText(sorinfo.getInfo());
                        index_first_right_tv.setText(sorinfo.getInfo());
                        hide_right_tv.setText(sorinfo.getInfo());
                        showProgressBar();
                        runingNow = true;
                        doGetProduct(selectedId, curType);
                        dismissPopUpwindow();
                    }
                }
            }
        });
        /******************************* 排序 end *******************************/

        /***************************** pinnedlistview 头部滚动 *****************************/

        mFirstVisibleView = mInflater.inflate(R.layout.index_item_first, null);
        headView = mInflater.inflate(R.layout.index_item_head, null);
        hideViewGroup = getViewByID(R.id.index_hidegroup);
        hide_left_iv = (ImageView) hideViewGroup.findViewById(R.id.index_first_left_iv);
        hide_left_tv = (TextView) hideViewGroup.findViewById(R.id.index_first_left_tv);
        hide_right_tv = (TextView) hideViewGroup.findViewById(R.id.index_first_right_tv);

        indexAdapter = new IndexAdapter(this);
        indexAdapter.setmFirstVisibleView(mFirstVisibleView);
        indexAdapter.setHideViewGroup(hideViewGroup);
        mListView = (PinnedHeaderListView) getViewByID(R.id.index_listview_content);
        // Headers must be added before setAdapter; this header hosts the banner container
        // viewPagerContent.
        mListView.addHeaderView(headView);

        View view = LayoutInflater.from(this).inflate(R.layout.loadmore, null);
        btn_more = (Button) view.findViewById(R.id.btn_more);
        // Footer holding the load-more button, hidden until needMore finds further pages.
        mListView.addFooterView(view);// 设置列表底部视图
        btn_more.setVisibility(View.GONE);
        btn_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (!IxvilorApp.app.isNetWorkAvailable()) {
                    UIUtil.showToast(R.string.no_network);
                } else {

                    // Loads the next page for the current category and sort; doGetMoreProduct
                    // advances curPage and offst.
                    doGetMoreProduct(selectedId, lastSortInfo.getType());
                }
            }
        });

        mListView.setAdapter(indexAdapter);
        // The adapter doubles as the scroll listener, which lets it call the DrawListener's add
        // and remove as the list scrolls.
        mListView.setOnScrollListener(indexAdapter);
        mListView.setPinnedHeaderView(hideViewGroup);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.d("position---", position + "-------");
                HeaderViewListAdapter adapter = (HeaderViewListAdapter) parent.getAdapter();

                // Positions 0 and 1 are not products. curSelected subtracts the header count plus
                // one, so with the single header added here position 2 maps to product index 0 and
                // position 5 to index 3.
                if (position > 1) {

                	if(parent.getAdapter().getItem(position) != null)
                	{
	                    try {
	                        // Records the category for the product screens, falling back to 0 when
	                        // selectedId is all or otherwise not a number.
	                        IxvilorApp.app.curCategorieIndex = Integer.parseInt(selectedId);
	                    } catch (Exception e) {
	                        IxvilorApp.app.curCategorieIndex = 0;
	                    }
	                    final SimpleProduct pro = (SimpleProduct) parent.getAdapter().getItem(position);
	                    IxvilorApp.app.curChannelIndex = 0;
	                    // Publishes the whole loaded list and the current page through
	                    // IxvilorApp.app so the product screen can page through it and onResume
	                    // can read back any pages loaded there.
	                    IxvilorApp.app.simPros = totalProduct.getProducts();
	                    IxvilorApp.app.curSelected = position - adapter.getHeadersCount() - 1;
	                    Logger.d("curSelected", IxvilorApp.app.curSelected + "...");
	                    IxvilorApp.app.curPage = curPage;
	
	                    // Fires a background GET of the product's surl without waiting for or
	                    // using its result.
	                    new Thread() {
	                        public void run() {
	                            HttpAgent.get(pro.getSurl(), false);
	                        }
	                    }.start();
	
	                    // A plain product opens the detail pager; one with sub-products opens a
	                    // list screen for its durl.
	                    if (!pro.isHassub()) {
	                        Bundle mBundle = new Bundle();
	                        mBundle.putInt("curPage", curPage);
	                        mBundle.putInt("curTotal", allPage);
	                        mBundle.putInt("type", curType);
	                        Intent mIntent = new Intent(IndexActivity.this, ProductActivity2.class);
	                        mIntent.putExtra("switch", mBundle);
	                        // Opens the detail screen only when curSelected indexes inside
	                        // simPros.
	                        if (IxvilorApp.app.simPros.size() >= IxvilorApp.app.curSelected + 1) {
	                            startActivity(mIntent);
	                        }
	                    } else {
	                        String dUrl = pro.getDurl();
	                        Bundle mBundle = new Bundle();
	                        mBundle.putString("url", dUrl);
	                        mBundle.putString("name", pro.getName());
	                        mBundle.putInt("curPage", curPage);
	                        mBundle.putInt("curTotal", allPage);
	                        mBundle.putInt("type", curType);
	                        Intent mIntent = new Intent(IndexActivity.this, ProductListActivity2.class);
	                        mIntent.putExtra("url", mBundle);
	                        startActivity(mIntent);
	                    }
                	}
                }

            }
        });
        /******************************* 悬浮 start *****************************************/
        btn_false = (ViewGroup) mInflater.inflate(R.layout.index_wm, null);
        alpBtnCategories = (DontPressWithParentCheckBox) btn_false.findViewById(R.id.btn_today_recommend);
        alpBtnSort = (DontPressWithParentCheckBox) btn_false.findViewById(R.id.btn_shopping);
        wm_left_iv = (ImageView) btn_false.findViewById(R.id.wm_left_iv);
        wm_left_tv = (TextView) btn_false.findViewById(R.id.wm_left_tv);
        wm_right_tv = (TextView) btn_false.findViewById(R.id.wm_right_tv);
        alpBtnCategories.setOnCheckedChangeListener(mChangeListener);
        alpBtnSort.setOnCheckedChangeListener(mChangeListener);
        indexAdapter.setDrawListener(new IndexAdapter.DrawListener() {
            @Override
            public void remove() {
                // isShown keeps remove from running for a bar that is not on screen.
                if (btn_false.isShown()) {
                    wm.removeView(btn_false);
                    btn_false.setVisibility(View.GONE);
                }
            }

            @Override
            public void add() {
                // Skipped after destruction so no window is attached to a finished activity.
                if (!btn_false.isShown() && !isDestroyed()) {
                    int width = IxvilorApp.app.ui.getmScreenWidth();
                    // The bar is 46 dp tall, each half is half the screen wide, and it sits 48 dp
                    // below the top; at density 2 on a 720 px wide screen that is two 360 by 92 px
                    // buttons at y 96.
                    int height = (int) (46 * IxvilorApp.app.ui.getDensity());
                    alpBtnCategories.setLayoutParams(new RelativeLayout.LayoutParams(width / 2, height));
                    alpBtnSort.setLayoutParams(new RelativeLayout.LayoutParams(width / 2, height));

                    wm = (WindowManager) mInflater.getContext().getSystemService(Context.WINDOW_SERVICE);
                    wml = new WindowManager.LayoutParams();
                    wml.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                    wml.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    wml.height = height;
                    wml.width = width;
                    wml.alpha = 1.0f;
                    btn_false.setVisibility(View.VISIBLE);
                    wml.gravity = Gravity.TOP;
                    wml.y = (int) (48 * IxvilorApp.app.ui.getDensity());
                    // A failure to attach the window is swallowed, leaving the bar off screen
                    // although btn_false was set VISIBLE.
                    try {
                        wm.addView(btn_false, wml);
                    } catch (Exception e) {
                    }
                }
            }
        });
        /******************************* 悬浮 end *****************************************/
        mListView = (PinnedHeaderListView) getViewByID(R.id.index_listview_content);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // 从推送过来的
        Bundle extras = getIntent().getExtras();
        // Launched from a notification: keeps the advertised version so UpdateThread can skip the
        // prompt when the installed version code is already at least that value.
        if (extras != null) {
            isUpdateFromService = extras.getBoolean("isUpdateFromService", false);
            if (isUpdateFromService) {
                SharedPreferences sharedPreferences = getSharedPreferences("ixvilor", MODE_PRIVATE);
                updateVersionFromNotif = sharedPreferences.getString("ActiveMsg", "");
            }
        }

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        pb_wait = (LinearLayout) findViewById(R.id.pb_waiting);

        // Location lookup starts only when a network is available; its result arrives in
        // apsHandler.
        if (IxvilorApp.app.isNetWorkAvailable()) {
            enableMyLocation();
        } else {
            String message = getResources().getString(R.string.no_network);
            showToast(message);
        }

        // Tapping the shake label runs the same request as a physical shake, with strength 0.
        mShakeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                PhotoUtils.playShakeSound(IndexActivity.this, R.raw.shake_sound_male);
                moveAndMove(0.0f);
            }
        });

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        backlist = (ImageView) findViewById(R.id.home_list_back);

        // These controls live in mFirstVisibleView, not in the activity layout.
        btnCategories = (DontPressWithParentCheckBox) mFirstVisibleView.findViewById(R.id.btn_today_categorie);
        btnCategories.setOnCheckedChangeListener(mChangeListener);
        btnSort = (DontPressWithParentCheckBox) mFirstVisibleView.findViewById(R.id.btn_sort);
        btnSort.setOnCheckedChangeListener(mChangeListener);
        index_first_left_iv = (ImageView) mFirstVisibleView.findViewById(R.id.index_first_left_iv);
        index_first_left_tv = (TextView) mFirstVisibleView.findViewById(R.id.index_first_left_tv);
        index_first_right_tv = (TextView) mFirstVisibleView.findViewById(R.id.index_first_right_tv);

        btnMymanzuo = (ImageView) findViewById(R.id.btn_mymanzuo);
        btnMymanzuo.setOnClickListener(this);

        btnSetting = (ImageView) findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(this);

        index_tomap = (ImageView) findViewById(R.id.index_tomap);
        index_tomap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                Intent intent = new Intent(IndexActivity.this, IndexMapActivity.class);
                // Map mode needs a loaded list; without totalProduct the tap does nothing.
                if (totalProduct != null) {
                    IxvilorApp.app.simPros = totalProduct.getList();
                    intent.putExtra("titleName", leftButtontext);
                    startActivity(intent);
                }
            }
        });
        btn_near = (ImageView) findViewById(R.id.btn_photo);
        btn_near.setOnClickListener(this);

        btn_search = (ImageView) findViewById(R.id.btn_search);
        btn_search.setOnClickListener(this);

        btnCity = (TextView) findViewById(R.id.btn_city);
        btnCity.setOnClickListener(this);

        viewPagerContent = (LinearLayout) headView.findViewById(R.id.viewPagerContent);
        // selectCity starts as the saved user city, which onResume uses as the key into
        // xml2TopicsMap.
        IxvilorApp.app.selectCity = IxvilorApp.app.userInfo.getCity();
        // Starts the update-check loop; onStop clears checkForUpdate, which ends it.
        new UpdateThread().start();
        // Default left-button label until a category is chosen.
        leftButtontext = getResources().getString(R.string.all);

        Logger.s("----------------");

    }

    /**
     * Resets the icon and label state to the all category and puts the same values on the three
     * copies of the category button: the floating bar, the first row and the pinned header.
     */
    private void resetCateButton() {
        leftButtonDrawId = R.drawable.all;
        leftButtontext = getResources().getString(R.string.all);

        wm_left_iv.setBackgroundResource(R.drawable.all);
        index_first_left_iv.setBackgroundResource(R.drawable.all);
        hide_left_iv.setBackgroundResource(R.drawable.all);

        wm_left_tv.setText(R.string.index_cate);
        hide_left_tv.setText(R.string.index_cate);
        index_first_left_tv.setText(R.string.index_cate);
    }

    /**
     * Puts the given icon and label on all three category buttons; mSuHandler calls it once a
     * non-empty product list arrives, so the buttons change only after a successful load.
     */
    private void resetCateButton(int id, String name) {

        wm_left_iv.setBackgroundResource(id);
        index_first_left_iv.setBackgroundResource(id);
        hide_left_iv.setBackgroundResource(id);

        wm_left_tv.setText(name);
        hide_left_tv.setText(name);
        index_first_left_tv.setText(name);
    }


    /**
     * Registers the accelerometer and mutes the system stream while the screen is visible; onPause
     * reverses both. If the app's main flow has not run, the screen closes. Otherwise the first
     * resume after creation or a city change reloads everything, and later resumes restore the
     * list from IxvilorApp.app.simPros.
     */
    public void onResume() {
        // 需要动态注册
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        isPause = false;
        if (null != audioManager) {
            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
        }
        super.onResume();
        if (mAutoSlideGallery != null) {
            // Cancelling first means auto-slide always restarts from a stopped state.
            mAutoSlideGallery.cancelAutoSlide();
            mAutoSlideGallery.startAutoSlide();
        }

        if (!IxvilorApp.app.isRanMain) {
            finish();

        } else {
            if (isNeedResume) {
                resetCateButton();
                isNeedResume = false; // 可以进行刷新

                showProgressBar();

                // Another screen may have replaced the HttpAgent listener while this one was
                // hidden.
                if (HttpAgent.getListener() != indexListener) {
                    HttpAgent.setLisener(indexListener);
                }

                // Uses topics already fetched for the selected city when there are any, otherwise
                // loads them from cache and, if needed, from the network.
                if (null == xml2TopicsMap) {
                    loadInfo();
                } else {
                    XML2Topics xml2Topics = xml2TopicsMap.get(IxvilorApp.app.selectCity.getCode());
                    if (xml2Topics != null && xml2Topics.getSize() > 0) {
                        resetTopicsList();
                    } else {
                        loadInfo();
                    }
                }

                // 获取分类
                categories = null;
                // Discarding categories makes the category buttons start or wait for the new
                // download instead of opening a stale list.
                mCategorieThread = new DownCategorieThread();
                mCategorieThread.start();
                selectedId = "all";// 没有选择分类的时候默认为all
                // Empties the shown list and its page total before the new first page arrives.
                if (totalProduct != null && indexAdapter != null) {
                    totalProduct.getProducts().clear();// 当有数据的时候需要清空数据
                    totalProduct.setCuttotal(0); // 因为是全新分类的数据
                    // 所以需要总页数
                    indexAdapter.setList(totalProduct.getList());
                    btn_more.setVisibility(View.GONE);
                }

                // lastSortInfo is set in onCreate, so the current sort type is normally used.
                if (lastSortInfo == null) { // 没有排序
                    doGetProduct(selectedId, 1);
                } else {
                    doGetProduct(selectedId, lastSortInfo.getType());
                }
            } else {
                // Returning from a product screen: simPros holds the list that screen was given,
                // possibly with more pages appended there.
                if (IxvilorApp.app.simPros != null) {
                    List<SimpleProduct> spros = IxvilorApp.app.simPros;
                    // The list is adopted only if it still contains every product shown here;
                    // curPage then moves forward to the furthest page loaded there, for example
                    // from 2 to 4, and IxvilorApp.app.curPage is reset to 0.
                    if (totalProduct != null && spros.containsAll(totalProduct.getProducts())) {// 没有改变..可能除了第一次
                        if (curPage < IxvilorApp.app.curPage) {
                            curPage = IxvilorApp.app.curPage;
                            IxvilorApp.app.curPage = 0;
                        }
                        if (indexAdapter != null) {
                            indexAdapter.setList(spros);
                        }

                        needMore();
                    }
                    // Cleared in every case so a list is read back at most once.
                    IxvilorApp.app.simPros = null;
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Ends UpdateThread's loop; nothing in this activity starts the thread again.
        checkForUpdate = false;
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    /**
     * Shows the cached banner topics and mobile list for the user's city at once, then calls
     * reloadData(false) to fetch topics and mobile list from the network when the cache was empty
     * or the refresh time for the topics URL says it is due. Products and categories are not
     * touched here.
     */
    private void loadInfo() {
    	boolean refresh = false;

    	XML2Topics xml2Topics = InfoLoader.loadTopicsList(IxvilorApp.app.userInfo.getCity().getCode());

        if (xml2Topics != null && xml2Topics.getSize() != 0) {
			if (null == xml2TopicsMap) {
			    xml2TopicsMap = new HashMap<String, XML2Topics>();
			}
			xml2TopicsMap.put(IxvilorApp.app.userInfo.getCity().getCode(), xml2Topics);
        }

        XML2Product xml2Mobile = IxvilorApp.app.loadMobileList(IxvilorApp.app.userInfo.getCity().getCode());
        if (xml2Mobile != null && xml2Mobile.getSize() > 0) {
            IxvilorApp.app.xml2Mobile = xml2Mobile;
        }

        // An empty or missing topics cache forces a network refresh.
        if (xml2Topics == null || xml2Topics.getSize() <= 0) {
        	refresh = true;
        }

        resetTopicsList();

        // 检查刷新时间
        String urlTopics = String.format("http://mp.groupbuy.example/china/%s/home_1.xml", IxvilorApp.app.getCityCode());
        if (IxvilorApp.app.refreshCompareTime(urlTopics)) {
        	refresh = true;
        }

        if (refresh) {
        	Logger.d("refresh", "-------------");
        	reloadData(false);
        }
    }



    @Override
    protected void onDestroy() {
        // Tears down app-wide state when the home screen ends: stops the image service, logs off
        // an online session, saves user data if the main flow ran, clears caches and the shared
        // product list, empties two stored access tokens, and drops the HttpAgent listener.
        IxvilorApp.app.stopImageService();
        IxvilorApp.app.netAgent.setFlag(false);
        IxvilorApp.app.thread = null;
        if (IxvilorApp.app.netAgent.isSessionOnline()) {
            IxvilorApp.app.netAgent.doLogoff(true);
        }

        // 要释放之前保存用户数据
        if (IxvilorApp.app.isRanMain) {
            IxvilorApp.app.saveUserInfo();
        }

        // 释放所有application数据成员
        IxvilorApp.app.reset();
        IxvilorApp.app.clearCacheFile();
        IxvilorApp.app.clearSinaData();
        IxvilorApp.app.clearMovieDb();

        // 物品缓存
        if (totalProduct != null) {
            totalProduct.getList().clear();
            totalProduct = null;
        }

        // 分享需要的物品
        if (IxvilorApp.app.simPros != null) {
            IxvilorApp.app.simPros.clear();
            IxvilorApp.app.simPros = null;
        }

        Constants.sina_access_token = "";
        Constants.renren_access_token = "";
        // 释放所有http数据请求
        HttpAgent.removeListener();
        // The floating window must be removed before the activity goes away.
        if (btn_false.isShown()) {
            wm.removeView(btn_false);
            btn_false.setVisibility(View.GONE);
        }
        super.onDestroy();

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // A first Back press opens the exit confirmation and is consumed; other keys and repeated
        // Back events go to the default handling.
        if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            setDialog();

        } else {
            result = super.onKeyDown(keyCode, event);

        }
        return result;

    }

    public void showUpdateDialog(final long curTime) {
        // Shown only while the app still tracks an IndexActivity instance. Accepting clears
        // lastUpdateTime, prepares the progress notification and downloads the package into
        // IxvilorVersionRoot under a fixed file name, with listener receiving progress;
        // postponing, or Back, stores curTime so UpdateThread stays quiet for a day.
        if (IxvilorApp.app.getActivity(IndexActivity.class) != null) {
            Spanned changeLogSpan = Html.fromHtml(IxvilorApp.app.changeLog);
            // Fills the update_content format with the new version name and the change log
            // rendered from HTML.
            String message = String.format(getString(R.string.update_content), IxvilorApp.app.newAppVerName, changeLogSpan);
            final AlertDialog alert = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(String.format(getString(R.string.update_title), IxvilorApp.app.newAppVerName))
                    .setMessage(message).setPositiveButton(getString(R.string.update_now), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences sharedPreferences = getSharedPreferences("ixvilor", MODE_PRIVATE);
                            sharedPreferences.edit().remove("lastUpdateTime").commit();
                            beforeUpdate();
                            myHandler.sendEmptyMessage(UpdateMsg.UPDATE_START);
                            newVersionName = "groupbuy_update.apk";
                            HttpThreadFileDownAgent httpThreadAgent = new HttpThreadFileDownAgent(listener, 0, null, IxvilorApp.app.newAppUrl, IxvilorApp.app.IxvilorVersionRoot, newVersionName);
                            httpThreadAgent.start();
                        }
                    }).setNegativeButton(getString(R.string.update_later), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    cancelOperate((AlertDialog) dialog, curTime);
                }
            }).show();

            alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {

                        cancelOperate((AlertDialog) dialog, curTime);
                    }
                    // Returning false lets the dialog's normal Back handling run after the
                    // postpone time is saved.
                    return false;
                }
            });

        }
    }

    /**
     * Stores the postpone time read by UpdateThread's one-day check, then cancels the dialog.
     */
    private void cancelOperate(AlertDialog dialog, long curTime) {

        SharedPreferences sharedPreferences = getSharedPreferences("ixvilor", MODE_PRIVATE);
        sharedPreferences.edit().putLong("lastUpdateTime", curTime).commit();
        dialog.cancel();
    }

    /**
     * Swaps the progress view for the finished view with a zero-padded HH:MM time, so hour 9 and
     * minute 5 give 09:05, and makes the notification open the downloaded file as an Android
     * package. Requires beforeUpdate to have run, since it uses notification and notiManager.
     */
    private void showNotificationFinished(int id) {
        RemoteViews viewFinished = new RemoteViews(getPackageName(), R.layout.update_version_notification_finish);
        long time = IxvilorApp.app.getCurTime();
        Date date = new Date(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        String hourString;
        if (hour < 10) {
            hourString = "0" + hour;
        } else {
            hourString = "" + hour;
        }
        viewFinished.setTextViewText(R.id.time, hourString + ":" + (minute < 10 ? "0" + minute : "" + minute));
        notification.contentView = viewFinished;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(IxvilorApp.app.IxvilorVersionRoot + File.separator + newVersionName)), "application/vnd.android.package-archive");
        // FLAG_UPDATE_CURRENT replaces the contents of the pending intent with request code 0 that
        // beforeUpdate created.
        pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Clearing the flags drops the ongoing flag set by beforeUpdate, so the finished
        // notification can be dismissed.
        notification.flags = 0;
        notification.contentIntent = pIntent;
        notiManager.notify(id, notification);
    }

    private void beforeUpdate() {
        // Must run before any progress callback: showNotificationProcess and
        // showNotificationFinished use the manager, view and notification created here. The empty
        // intent gives the ongoing notification a content intent that names no target.
        notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        viewUpdate = new RemoteViews(this.getPackageName(), R.layout.update_version_notification_process);
        Intent intent = new Intent();
        pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        notification = new Notification();
        notification.icon = R.drawable.icon;
        notification.contentView = viewUpdate;
        notification.contentIntent = pIntent;
        notification.flags = Notification.FLAG_ONGOING_EVENT;

    }

    /**
     * Called both directly from the download callback and through updateHandler. Updates are
     * throttled to one every two seconds, except when hasDownSize reaches totalSize. The
     * percentage uses integer division: 512000 of 2048000 bytes gives 25.
     */
    private void showNotificationProcess(int totalSize, int hasDownSize, int id) {
        long curTime = System.currentTimeMillis();
        if (totalSize <= hasDownSize || curTime - notifyProcessTime >= 2000L) {
            notifyProcessTime = curTime;
            if (viewUpdate != null) {
                viewUpdate.setProgressBar(R.id.pb, totalSize, hasDownSize, false);
                viewUpdate.setTextViewText(R.id.progress, getString(R.string.down_progress, hasDownSize * 100 / totalSize));
            }
            if (notiManager != null && notification != null) {
                notiManager.notify(id, notification);
            }
        }
    }

    private void setDialog() {
        // Exit confirmation; confirming closes every activity the app tracks, while the neutral
        // button only dismisses.
        new AlertDialog.Builder(getDialogContext()).setTitle(R.string.prompt).setMessage(R.string.isExit)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        IxvilorApp.app.closeAllActivity();
                    }
                }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();

    }

    private void resetTopicsList() {
        // Shows the city name on the city button and, when topics for selectCity exist, rebuilds
        // the banner: a fresh AdvAdapter over the image URLs, frame reattached to
        // viewPagerContent, auto-slide started and the indicator sized to the image count. With no
        // topics the banner is left as it is.
        if (null != IxvilorApp.app.getCityName() && IxvilorApp.app.getCityName().length() > 0) {
            setTitle(IxvilorApp.app.getCityName());
        }

        XML2Topics xml2Topics = null;

        if (null != xml2TopicsMap && null != IxvilorApp.app.selectCity) {
            xml2Topics = xml2TopicsMap.get(IxvilorApp.app.selectCity.getCode());
        }
        if (xml2Topics != null && xml2Topics.getSize() > 0) {
            mAdvAdapter = new AdvAdapter(this);
            // removeAllViews before addView keeps frame attached only once, since a view cannot
            // have two parents.
            viewPagerContent.removeAllViews();
            viewPagerContent.addView(frame);
            initViewPagerViews(xml2Topics);
            mAdvAdapter.setList(mAdvRes);
            mAutoSlideGallery.setAdapter(mAdvAdapter);
            mAutoSlideGallery.startAutoSlide();
            mAutoSlideGallery.setOnItemClickListener(this);
            mAutoSlideGallery.setOnItemSelectedListener(this);
            mAdvNavPointFlowIndicator.setCount(mAdvRes.length);
        }
    }

    public void onPause() {

        // Mirrors onResume: stops sensor updates, releases the shake sound player, stops location
        // lookup, unmutes the system stream and halts auto-slide. isPause keeps apsHandler from
        // opening the city dialog while the screen is hidden.
        mSensorManager.unregisterListener(this);
        PhotoUtils.releaseMediaPlay();
        isPause = true;
        disableMyLocation();
        if (null != audioManager) {
            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
        }
        if (mAutoSlideGallery != null) {
            mAutoSlideGallery.cancelAutoSlide();
        }
        super.onPause();
    }

    /**
     * The title is shown on the city button, not in a title bar.
     */
    public void setTitle(String title) {
        btnCity.setText(title);
    }

    public void reloadData(boolean showDialog) {
        Logger.s("......\u02e2\ufffd\ufffd\ufffd\ufffd\ufffd.....");
        // Always fetches banner topics and the mobile list when online. With showDialog true it
        // also clears the list and refetches categories and the first product page with
        // IxvilorApp.app.isRefreshData set, which makes the download threads skip their caches.
        // Offline, it shows a toast and hides the progress bar.
        if (showDialog && !downRefresh) {
            showProgressBar();
        }

        // downRefresh suppresses the progress bar for one call and is then reset.
        downRefresh = false;
        if (!IxvilorApp.app.isNetWorkAvailable()) {
            String msg = getResources().getString(R.string.no_network);
            showToast(msg);
            hideProgressBar();

        } else {

            new GetTopicsListThread().start();
            new GetMobileListThread().start();

            if (showDialog) {
                if ((totalProduct != null) && indexAdapter != null) {
                    totalProduct.getProducts().clear();// 当有数据的时候需要清空数据
                    totalProduct.setCuttotal(0); // 因为是全新分类的数据
                    // 所以需要总页数
                    indexAdapter.setList(totalProduct.getList());
                    btn_more.setVisibility(View.GONE);
                }

                if (categories != null) {
                    categories = null;
                }

                mCategorieThread = new DownCategorieThread();
                mCategorieThread.start();
                if (lastSortInfo == null) {// 没有排序
                    IxvilorApp.app.isRefreshData = true;
                    runingNow = true;
                    doGetProduct(selectedId, 1);
                } else {
                    IxvilorApp.app.isRefreshData = true;
                    runingNow = true;
                    doGetProduct(selectedId, lastSortInfo.getType());
                }
            }
        }
    }

    /**
     * Copies each topic's image into mAdvRes in order, so gallery position i shows topicsList
     * entry i.
     */
    private void initViewPagerViews(XML2Topics xml2Topics) {
        topicsList = xml2Topics.getTopicsList();
        int length = topicsList.size();
        mAdvRes = new String[length];
        for (int i = 0; i < length; i++) {
            Topics topics = topicsList.get(i);
            mAdvRes[i] = topics.getImg();
            backlist.setVisibility(View.GONE);
        }
    }

    /**
     * The list and the waiting view swap visibility; the reply handlers call hideProgressBar when
     * the first page arrives or fails.
     */
    private void showProgressBar() {
        mListView.setVisibility(View.GONE);
        pb_wait.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mListView.setVisibility(View.VISIBLE);
        pb_wait.setVisibility(View.GONE);
    }

    private boolean isPause = false;

    public void onClick(View v) {

        // The account button opens login when not signed in, which needs a network, or the account
        // screen when signed in. The city button shows a progress dialog only while the city list
        // is still loading, then starts city selection. Nearby and search set curChannelIndex to 4
        // and 5 before opening their screens.
        if (v == btnMymanzuo) {
            if (!IxvilorApp.app.isAccountLogon()) {
                if (!IxvilorApp.app.isNetWorkAvailable()) {
                    Toast toast = Toast.makeText(IndexActivity.this, getResources().getString(R.string.try_connect), Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    LoginParam buyLoginParam = new LoginParam();
                    buyLoginParam.setType(LoginParam.TYPE_TICKET);
                    IxvilorApp.showLogin(this, buyLoginParam);
                }
            } else {
                Intent intent = new Intent(this, MyIxvilorActivity.class);
                startActivity(intent);

            }

        } else if (v == btnSetting) {
            Intent intent = new Intent(this, MoreActivity.class);
            startActivity(intent);
        } else if (v == btnCity) {
            // Any earlier progress dialog is dismissed first so two never stack.
            if (loadCityDialog != null) {
                loadCityDialog.dismiss();
                loadCityDialog = null;
            }
            if (!IxvilorApp.app.loadCityFlag) {
                String msg = getResources().getString(R.string.load_city);
                loadCityDialog = IxvilorApp.showBuyProgressDialog(IndexActivity.this, msg, myHandler);
                loadCityDialog.show();
            }
            IxvilorApp.app.doSelectCity(this);

        } else if (v == btn_near) {
            IxvilorApp.app.curChannelIndex = 4;
            Intent intent = new Intent(this, NearSortActivity.class);
            startActivity(intent);
        } else if (v == btn_search) {
            IxvilorApp.app.curChannelIndex = 5;
            Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
        }
    }

    private BuyProgressDialog loadCityDialog = null;

    public void onCityChanged() {
        // Called with IxvilorApp.app.selectCity already set. Nothing more happens when it matches
        // the current city code. Otherwise selection flags, categories and the banner are cleared,
        // the user's city and recent city are swapped, the server and saved city are updated on a
        // background thread, and isNeedResume is set so the next onResume reloads everything for
        // the new city.
        if (IxvilorApp.app.selectCity != null) {
            // Reset even when the city is unchanged.
            IxvilorApp.app.isLoadedSpecialChannelProducts = false;
            if (!IxvilorApp.app.selectCity.getCode().equals(IxvilorApp.app.getCityCode())) {

                if (null != lastCategore) {
                    lastCategore.setChecked(false);
                }

                if (null != lastSubCategore) {
                    lastSubCategore.isChecked = false;
                }

                categories = null;
                subLv.setVisibility(View.INVISIBLE);
                btn_more.setVisibility(View.GONE);
                IxvilorApp.app.xml2Categorie = null;
                City oldCity = IxvilorApp.app.userInfo.getCity();
                IxvilorApp.app.userInfo.setCity(IxvilorApp.app.selectCity);
                IxvilorApp.app.userInfo.setRecentCity(oldCity);
                new Thread() {
                    public void run() {
                        IxvilorApp.app.netAgent.changeCity();
                        IxvilorApp.app.saveUserCity();
                    }
                }.start();

                if (null != IxvilorApp.app.getCityName() && IxvilorApp.app.getCityName().length() > 0) {
                    setTitle(IxvilorApp.app.getCityName());
                }
                backlist.setVisibility(View.VISIBLE);
                LinearLayout layout = (LinearLayout) findViewById(R.id.viewPagerContent);
                layout.removeAllViews();
                isNeedResume = true; // 可以进行刷新
                IxvilorApp.app.curChannelIndex = 0;
                IxvilorApp.app.curPromotionTypeIndex = 0;

                if (null == xml2ProductMap) {
                    xml2ProductMap = new HashMap<String, XML2Index>();
                }
                IxvilorApp.app.sharePrefix = null;
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the city picker started by onCitySelected; an OK result carries the
        // chosen City under the key city.
        switch (requestCode) {
        case 0:
            switch (resultCode) {
            case RESULT_OK:
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        IxvilorApp.app.selectCity = (City) bundle.getSerializable("city");
                        onCityChanged();

                    }
                }
                break;
            }
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Item ids match those added in onCreateOptionsMenu: 0 refreshes with the progress bar, 1
        // dials the service number, 2 opens the city picker.
        switch (item.getItemId()) {
        case 0:
            reloadData(true);
            break;
        case 1:
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + IxvilorApp.app.SERVICE_PHONE_NUMBER));
            startActivity(callIntent);
            break;
        case 2:
            onCitySelected();
            break;
        }
        return true;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, R.string.refresh).setIcon(R.drawable.refresh);
        menu.add(0, 1, 0, R.string.service).setIcon(R.drawable.service);
        menu.add(0, 2, 0, R.string.change_city).setIcon(R.drawable.cityswitch);
        return true;
    }

    public void onCitySelected() {
        // Dismisses any city-loading dialog before opening the picker for a result with request
        // code 0.
        if (loadCityDialog != null) {
            loadCityDialog.dismiss();
            loadCityDialog = null;
        }

        Intent intent = new Intent(this, SelectCityActivity.class);
        startActivityForResult(intent, 0);
    }

    class GetMobileListThread extends Thread {
        public GetMobileListThread() {
        }

        public void run() {
            // Downloads the mobile list for the user's city on this thread and posts it to
            // myHandler after 100 ms; a null result leaves the stored list unchanged there.
            XML2Product xml2Mobile = IxvilorApp.app.downMobileList(IxvilorApp.app.userInfo.getCity().getCode());
            Message msg = new Message();
            msg.what = MSG_GET_MOBILE;
            msg.obj = xml2Mobile;
            myHandler.sendMessageDelayed(msg, 100);
        }
    }

    class GetTopicsListThread extends Thread {
        public GetTopicsListThread() {
        }

        public void run() {
            // Issues the topics request through HttpAgent; the parsed XML2Topics comes back as
            // MSG_GET_Topics on mSuHandler, or on mFailHandler, which has no case for it.
            String url = String.format("http://mp.groupbuy.example/china/%s/home_1.xml", IxvilorApp.app.userInfo.getCity().getCode());
            Message msg = new Message();
            msg.what = MSG_GET_Topics;
            XML2Topics xml2topics = new XML2Topics();

            if (HttpAgent.getListener() != indexListener) {
                HttpAgent.setLisener(indexListener);// 向HttpAgent中注册监听函数
            }
            HttpAgent.get(url, true, msg, xml2topics, indexListener);
        }
    }

    /**
     * 定时检查新版本，需要时提示更新
     */
    public class UpdateThread extends Thread {
        @Override
        public void run() {
            // Each pass is skipped while newAppVerCode is nonzero or fewer than 10 seconds have
            // passed since threadStart; otherwise threadStart is reset and the server is asked for
            // the latest version.
            while (checkForUpdate) {
                if (IxvilorApp.app.newAppVerCode != 0 || SystemClock.elapsedRealtime() - threadStart <= 10000L) {
                    continue;
                }
                threadStart = SystemClock.elapsedRealtime();
                long lastUpdateTime = getSharedPreferences("ixvilor", MODE_PRIVATE).getLong("lastUpdateTime", -1L);
                long curTime = IxvilorApp.app.getCurTime();
                // A failed version check is retried on a later pass.
                if (!IxvilorApp.app.netAgent.checkUpdateVersion()) {
                    continue;
                }
                // The loop stops without prompting when the installed version is current, when a
                // notification's advertised version is already installed, or when the user
                // postponed within the last day.
                if (IxvilorApp.app.appVerCode >= IxvilorApp.app.newAppVerCode) {
                    checkForUpdate = false;
                    continue;
                }
                if (isUpdateFromService && IxvilorApp.app.appVerCode >= Integer.parseInt(updateVersionFromNotif)) {
                    checkForUpdate = false;
                    continue;
                }
                // 一天之内已选择稍后更新
                if (lastUpdateTime != -1L && 86400000L + lastUpdateTime >= curTime) {
                    checkForUpdate = false;
                    continue;
                }
                // Reached only when a newer version exists and no postponement is active: after a
                // postponement at time T, prompts resume once curTime passes T plus 86,400,000 ms,
                // one day. The prompt is posted to myHandler 500 ms later and the loop ends.
                Message msg = new Message();
                msg.obj = curTime;
                msg.what = UpdateMsg.MSG_UPDATE;
                myHandler.sendMessageDelayed(msg, 500L);
                break;
            }
        }
    }

    private boolean needDownloadData() {
        // Reports whether the recommendation list is due for refresh, and false whenever
        // checkUserCity fails.
        boolean needed = false;
        if (!IxvilorApp.app.checkUserCity()) {
            needed = false;
        } else {
            String url = IxvilorApp.app.getUrlRecommondList();
            needed = IxvilorApp.app.refreshCompareTime(url);
        }
        return needed;
    }

    private City GPSCity;
    private ApsGetLocation apsGetLocation;
    private String GPScityName = null;
    private boolean isNeutral = false; // 避免选择否则重复弹窗

    public void compareCity() {
        String userCity = IxvilorApp.app.getCityName();
        // Asks once per activity whether to switch to the located city when its name differs from
        // the current one. isNeutral is set before the dialog, so neither button nor a later
        // location result shows it again. Accepting switches city only if the name matched a known
        // City, then reloads with the progress bar.
        if ((GPScityName != null) && (!GPScityName.equals(userCity)) && !isNeutral) {
            isNeutral = true;
            String message = getResources().getString(R.string.city_wrong);
            message = String.format(message, GPScityName, userCity);
            new AlertDialog.Builder(this).setTitle(R.string.prompt).setMessage(message).setPositiveButton(R.string.update_cityname, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (GPSCity != null) {
                        IxvilorApp.app.selectCity = GPSCity;
                        onCityChanged();
                    }
                    reloadData(true);
                }
            }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    isNeutral = true;

                }

            }).show();
        }
    }

    public String getSimpleCityName(String fullName) {
        // Drops a trailing character equal to the first character of the city string resource;
        // null and names shorter than two characters are returned unchanged, and a two-character
        // name ending in that character becomes one character.
        String simpleName = fullName;
        if (null == fullName || fullName.length() < 2) {
            return simpleName;
        }
        String strCity = this.getResources().getString(R.string.city);
        if (fullName.charAt(fullName.length() - 1) == strCity.charAt(0)) {
            simpleName = fullName.substring(0, fullName.length() - 1);
        }
        return simpleName;
    }

    private void showToast(String msg) {
        // Cancels the previous toast so a new message replaces it instead of queuing behind it.
        if (null != toast) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(IndexActivity.this, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    Toast toast;

    /**
     * 开启GPS定位
     */
    public boolean enableMyLocation() {
        boolean result = true;
        // apsHandler and disableMyLocation reset apsGetLocation to null, so each later call builds
        // a new lookup before starting it; the method always returns true.
        if (apsGetLocation == null) {
            apsGetLocation = new ApsGetLocation(apsHandler, apsHandler.obtainMessage(), 1, this);
        }

        apsGetLocation.start();
        return result;
    }

    /**
     * 停止GPS定位
     */
    public void disableMyLocation() {
        // Stops the lookup and drops it so a late result cannot reuse this object.
        if (null != apsGetLocation) {
            apsGetLocation.stopGps();
            apsGetLocation = null;
        }
    }

    private Handler apsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Handles a location result: the city name is simplified and matched against the known
            // city list; only a match records the GPS city, and the mismatch dialog is offered
            // only while the screen is resumed and not destroyed.
            switch (msg.what) {

            case ApsGetLocation.MSG_LOCATION:
                apsGetLocation = null;
                ApsLocation apsLocation = (ApsLocation) msg.obj;

                if (null != apsLocation) {
                    String cityName = ApsLocation.getSimpleCityName(apsLocation.getCityName(), IndexActivity.this);
                    GPSCity = IxvilorApp.app.xml2City.getCityFromName(cityName);
                    if (GPSCity != null) {
                        IxvilorApp.app.userInfo.setGSPCityName(cityName);
                        GPScityName = cityName;

                        if (!isPause && !isDestroyed()) {
                            compareCity();
                        }
                    }
                }
                break;
            }
        }
    };

    private HttpThreadFileDownAgentListener listener = new HttpThreadFileDownAgentListener() {
        @Override
        public void doHttpProcess(int totalSize, int hasDownSize, int requestId, Object requestObject) {
            // Download callbacks for the update package. Progress is shown directly and also
            // relayed through updateHandler; success posts the finished notification, while
            // failure, cancel and missing storage are reported through myHandler after 500 ms.
            showNotificationProcess(totalSize, hasDownSize, UpdateMsg.UPDATE_NOTIFICATION_ID);
            UpdateProcessInfo upi = new UpdateProcessInfo();
            upi.totalSize = totalSize;
            upi.hasDownSize = hasDownSize;
            upi.id = UpdateMsg.UPDATE_NOTIFICATION_ID;
            Message msg = new Message();
            msg.what = 0;
            msg.obj = upi;
            updateHandler.sendMessage(msg);

        }

        @Override
        public void doHttpFinished(int result, int requestId, Object requestObject) {
            switch (result) {
            case HttpThreadFileDownAgentListener.HTTP_RESULT_SUCCESS:
                showNotificationFinished(UpdateMsg.UPDATE_NOTIFICATION_ID);
                break;
            case HttpThreadFileDownAgentListener.HTTP_RESULT_FAILED:
                myHandler.sendEmptyMessageDelayed(UpdateMsg.UPDATE_FAILURE, 500);
                break;
            case HttpThreadFileDownAgentListener.HTTP_RESULT_CANCEL:
                myHandler.sendEmptyMessageDelayed(UpdateMsg.UPDATE_CANCEL, 500);
                break;
            case HttpThreadFileDownAgentListener.HTTP_RESULT_NOSDCARD:
                myHandler.sendEmptyMessageDelayed(UpdateMsg.UPDATE_FAILURE_NOSDCARD, 500);
                break;
            }
        }

        @Override
        public void doDeleteAllOriginalFile(File dir) {
            // Deletes the files directly inside dir; File.delete fails for a subdirectory that is
            // not empty, leaving it in place.
            if (dir.exists()) {
                File[] files = dir.listFiles();
                for (File f : files) {
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        }
    };

    public void downXmlOfCategorieFromCache(String url) {
    }

    class IndexRequestListener implements HttpAgent.RequestListener {
        @Override
        public void doSucceed(Message msg) {
            // Bridges HttpAgent callbacks to the two handlers. If sending the original message
            // throws, for example because the platform still marks it as in use, a copy carrying
            // what, arg1 and obj is sent instead; arg2 is not copied.
            try {
                mSuHandler.sendMessage(msg);
            } catch (Exception e) {

                Message message = new Message();
                message.what = msg.what;
                message.arg1 = msg.arg1;
                message.obj = msg.obj;
                mSuHandler.sendMessage(message);
            }
        }

        @Override
        public void doFailed(Message msg) {
            try {
                mFailHandler.sendMessage(msg);
            } catch (Exception e) {

                Message message = new Message();
                message.what = msg.what;
                message.arg1 = msg.arg1;
                message.obj = msg.obj;
                mFailHandler.sendMessage(message);
            }
        }

    }

    public Handler mSuHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread for each successful request and does nothing once the
            // activity is destroyed.
            if (!isDestroyed()) {
                switch (msg.what) {
                // First page: re-enables the more button, clears runingNow and hides the progress
                // bar even when the reply is empty. A non-empty reply updates the category buttons
                // and replaces totalProduct; the adapter is updated, and needMore run, only for
                // the latest thread, while allPage is taken from every non-empty reply.
                case MSG_INDEXLIST: {
                    btn_more.setText(R.string.more_photo);
                    btn_more.setEnabled(true);
                    runingNow = false;
                    XML2Index xml2Pro = (XML2Index) msg.obj;
                    Logger.s("------\ufffd\ufffd\u04bb\ufffd\u03bc\ufffd\ufffd\u0635\ufffd\ufffd\ufffd\u022b\ufffd\ufffd\ufffd\ufffd\u0775\u0133\ufffd\ufffd\ufffd---------" + xml2Pro.getList().size());
                    hideProgressBar();

                    if ((xml2Pro != null) && ((xml2Pro.getSize() != 0))) {
                        resetCateButton(leftButtonDrawId, leftButtontext);
                        if (totalProduct != null) {
                            totalProduct.getList().clear();
                            totalProduct = null;
                        }
                        totalProduct = new XML2Index();
                        totalProduct.copyFromXML2Product(xml2Pro);
                        if (threadId == msg.arg1) {
                            if (indexAdapter == null) {
                                indexAdapter = new IndexAdapter(IndexActivity.this);
                                indexAdapter.setList(totalProduct.getProducts());
                                mListView.setAdapter(indexAdapter);
                                // With a category chosen, the list scrolls so position 2 is at the
                                // top.
                                if (!selectedId.equals("all")) {// 避免这样的做法左边折叠出现失败
                                    mListView.setSelection(2);
                                }
                            } else {
                                indexAdapter.setList(totalProduct.getProducts());

                                // The scroll is delayed about 100 ms and posted back to this
                                // handler, so setSelection runs after the list has taken the new
                                // data.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            sleep(100);
                                        } catch (InterruptedException e) {

                                            e.printStackTrace();
                                        }
                                        mSuHandler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (!selectedId.equals("all")) {// 避免这样的做法左边折叠出现失败
                                                    mListView.setSelection(2);
                                                }
                                            }
                                        });
                                    }
                                }.start();

                            }
                            needMore();
                        }
                        allPage = xml2Pro.getCuttotal();
                    }
                    break;
                }

                case MSG_INDEXMORELIST: {
                    btn_more.setText(R.string.more_photo);
                    btn_more.setEnabled(true);
                    XML2Index xml2ProMore = (XML2Index) msg.obj;

                    // More page: merges into totalProduct, creating it if needed; the adapter
                    // changes only for the latest thread, while needMore runs for every non-empty
                    // page. An empty page leaves curPage advanced.
                    if ((xml2ProMore != null) && ((xml2ProMore.getSize()) != 0)) {

                        if (totalProduct == null) {
                            totalProduct = new XML2Index();
                        }

                        totalProduct.copyFromXML2Product(xml2ProMore);
                        if (threadId == msg.arg1) {

                            if (indexAdapter == null) {
                                indexAdapter = new IndexAdapter(IndexActivity.this);
                                indexAdapter.setList(totalProduct.getProducts());

                                mListView.setAdapter(indexAdapter);

                            } else {

                                indexAdapter.setList(totalProduct.getProducts());
                            }
                        }
                        needMore();
                    }

                    break;
                }

                case MSG_GET_Topics: {
                    XML2Topics xml2Topics = (XML2Topics) msg.obj;
                    String url = String.format("http://mp.groupbuy.example/china/%s/home_1.xml", IxvilorApp.app.userInfo.getCity().getCode());
                    // Stores fresh topics per city and saves their XML and the refresh time for
                    // the topics URL; the banner is redrawn afterwards whether or not the reply
                    // held topics.
                    if ((xml2Topics != null) && (xml2Topics.getSize() != 0)) {
                        if (xml2TopicsMap == null) {
                            xml2TopicsMap = new HashMap<String, XML2Topics>();
                        }
                        xml2TopicsMap.put(IxvilorApp.app.userInfo.getCity().getCode(), xml2Topics);
                        IxvilorApp.app.saveTopicsList(IxvilorApp.app.getCityCode(), xml2Topics.getXml());
                        IxvilorApp.app.saveRefreshTimeBy(url);
                    }
                    Logger.d("MSG_GET_Topics", xml2Topics + ".....");
                    resetTopicsList();
                    break;
                }

                case GETCATEGORIE: {

                    Logger.d("XML2Categorie", "XML2Categorie-----------");
                    XML2Categorie xml2Categorie = (XML2Categorie) msg.obj;
                    // The result replaces IxvilorApp.app.xml2Categorie even when null or empty,
                    // but categories and the adapters change only for a non-empty list.
                    IxvilorApp.app.xml2Categorie = xml2Categorie;

                    if ((xml2Categorie != null) && (null != xml2Categorie.getCategories()) && (xml2Categorie.getCategories().size() > 0)) {

                        List<Categorie> mList = xml2Categorie.getCategories();

                        for (Categorie categorie : mList) {
                            if ((null != categorie.getSubCategores()) && (categorie.getSubCategores().size() > 0)) {
                                // Each parent with sub-categories gets an extra first entry
                                // copying its own id, code, name and number, with type set to the
                                // parent id, so choosing it loads the whole parent through the
                                // sub-category path.
                                Categorie.SubCategore subC = new Categorie.SubCategore();
                                subC.id = categorie.getId();
                                subC.code = categorie.getCode();
                                subC.name = categorie.getName();
                                subC.isChecked = false;
                                subC.number = categorie.getNumber();
                                subC.type = categorie.getId();
                                categorie.getSubCategores().add(0, subC);

                                // Selections survive a reload by id: the matching new sub-entry
                                // takes the old check flag and becomes lastSubCategore, and the
                                // matching parent takes the old flag, becomes lastCategore and has
                                // its sub list put into sca.
                                if (null != lastSubCategore) {

                                    for (Categorie.SubCategore sub : categorie.getSubCategores()) {

                                        if (lastSubCategore.id.equals(sub.id)) {
                                            sub.isChecked = lastSubCategore.isChecked;
                                            lastSubCategore = sub;
                                        }
                                    }
                                }
                            }
                            if ((null != lastCategore) && lastCategore.getId().equals(categorie.getId())) {
                                categorie.setChecked(lastCategore.isChecked());
                                lastCategore = categorie;
                                if (null == sca) {
                                    sca = new SubCategorieAdapter(getApplicationContext());
                                    sca.setList(categorie.getSubCategores());
                                    subLv.setAdapter(sca);
                                } else {
                                    sca.setList(categorie.getSubCategores());
                                }

                            }
                        }
                        categories = mList;
                    }

                    if ((null != categories) && (categories.size() > 0)) {

                        if (null == pca) {
                            pca = new ParentCategorieAdapter(getApplicationContext());
                            pca.setList(categories);
                            parLv.setAdapter(pca);
                        } else {
                            pca.setList(categories);
                        }
                    }

                    break;
                }

                }
            }
        }
    };

    /**
     * 视图的折叠操作
     */
    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Every change is ignored while a first-page load is running. Checking a category
            // button with no categories unchecks both copies and either reports that the download
            // is running or starts a new one; with categories it opens the category popup.
            // Checking a sort button opens the sort popup, and unchecking any of them closes it.
            switch (buttonView.getId()) {
            case R.id.btn_today_categorie:

                if (!runingNow) {
                    mListView.setSelection(2);
                    if (isChecked) {
                        if ((null == categories) || categories.size() == 0) {
                            btnCategories.setChecked(false);
                            alpBtnCategories.setChecked(false);// 同步

                            if (mCategorieThread.isAlive()) {
                                Toast.makeText(getApplicationContext(), getString(R.string.str_get_sort_info), Toast.LENGTH_LONG).show();
                            } else {
                                if (IxvilorApp.app.isNetWorkAvailable()) {
                                    mCategorieThread = new DownCategorieThread();
                                    mCategorieThread.start();

                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.str_get_sort_info_fail_please_inspect_network), Toast.LENGTH_LONG).show();
                                }

                            }
                        } else {
                            final View view = getWindow().findViewById(Window.ID_ANDROID_CONTENT);
                            view.getHeight();
                            ListAdapter adapter = mListView.getAdapter();
                            int count;
                            // count is the adapter's count less its footer counts; if the content
                            // area minus 96 dp is taller than count rows of 92 dp, the banner is
                            // hidden. At density 2 a 1200 px content area leaves 1008 px, which
                            // exceeds 5 rows of 184 px, so with 5 rows the banner is hidden.
                            if (adapter instanceof HeaderViewListAdapter) {

                                count = ((HeaderViewListAdapter) adapter).getCount() - ((HeaderViewListAdapter) adapter).getFootersCount() - ((HeaderViewListAdapter) adapter).getFootersCount();

                            } else {
                                count = adapter.getCount();
                            }
                            if (view.getHeight() - IxvilorApp.app.ui.DipToPixels(96) > IxvilorApp.app.ui.DipToPixels(count * 92)) {
                                viewPagerContent.setVisibility(View.GONE);
                            }

                            // The popup goes 10 px right of mShakeTextView and 90 dp below its
                            // top, and parLv is sized to the screen height below that point less
                            // 48 dp; on a 1280 px screen at density 2 with the label at y 100, the
                            // top is 280 and parLv is 1280 - 280 - 96 = 904 px tall.
                            int[] location = new int[2];
                            mShakeTextView.getLocationOnScreen(location);
                            location[0] += 10;
                            location[1] += IxvilorApp.app.ui.DipToPixels(90);
                            parLv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, IxvilorApp.app.ui.getmScreenHeight() - location[1] - IxvilorApp.app.ui.DipToPixels(48), 1));
                            showPopWindow(categorieView, mShakeTextView, location);
                        }
                    } else {
                        dismissPopUpwindow();
                    }
                }

                break;

            case R.id.btn_sort:
                if (!runingNow) {
                    if (isChecked) {// 排序
                        isSort = true;
                        int[] location = new int[2];
                        btnSort.getLocationOnScreen(location);
                        location[1] += IxvilorApp.app.ui.DipToPixels(40);
                        showPopWindow(sortView, btnSort, location);
                    } else {
                        dismissPopUpwindow();
                    }
                }
                break;

            case R.id.btn_today_recommend:// 当前悬浮分类的折叠
                // The floating category button works like the one in the first row but places the
                // popup 94 dp below the label and uses its own toast texts.
                if (!runingNow) {
                    if (isChecked) {
                        if ((null == categories) || categories.size() == 0) {
                            btnCategories.setChecked(false);
                            alpBtnCategories.setChecked(false);// 同步

                            if (mCategorieThread.isAlive()) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.getnearcates), Toast.LENGTH_LONG).show();
                            } else {
                                if (IxvilorApp.app.isNetWorkAvailable()) {
                                    mCategorieThread = new DownCategorieThread();
                                    mCategorieThread.start();

                                } else {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.getCateFail), Toast.LENGTH_LONG).show();
                                }

                            }
                        } else {
                            int[] location = new int[2];
                            mShakeTextView.getLocationOnScreen(location);
                            location[0] += 10;
                            location[1] += IxvilorApp.app.ui.DipToPixels(94);
                            parLv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, IxvilorApp.app.ui.getmScreenHeight() - location[1] - IxvilorApp.app.ui.DipToPixels(48), 1));
                            showPopWindow(categorieView, mShakeTextView, location);
                        }
                    } else {
                        dismissPopUpwindow();
                    }
                }
                break;

            case R.id.btn_shopping:// 当前悬浮排序的折叠
                // The floating sort button anchors the popup to index_tomap, 10 px right and 94 dp
                // down.
                if (!runingNow) {
                    if (isChecked) {
                        isSort = true;
                        int[] location = new int[2];
                        index_tomap.getLocationOnScreen(location);
                        location[0] += 10;
                        location[1] += IxvilorApp.app.ui.DipToPixels(94);
                        showPopWindow(sortView, index_tomap, location);
                    } else {
                        dismissPopUpwindow();
                    }
                }
                break;
            }
        }
    }

    public void showPopWindow(View contentView, View view, int[] location) {
        // Acts as a toggle: if the popup is showing it is dismissed and nothing new opens;
        // otherwise a new focusable popup, closed by touching outside, is shown at the given
        // screen location, either wrapping the sort list or as tall as the space below location[1]
        // less 48 dp.
        if ((null != mPopupWindow) && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        } else {
            if (isSort) {
                mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, IxvilorApp.app.ui.getmScreenHeight() - location[1] - IxvilorApp.app.ui.DipToPixels(48));

            }

            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.update();
            mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.index_dropdown_bg));

            // Every way of closing the popup runs PopDismissListener.
            mPopupWindow.setOnDismissListener(mPopDismissListener);
            mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, location[0], location[1]);

        }
    }

    private void dismissPopUpwindow() {
        // Dismissing runs PopDismissListener, which unchecks all four buttons.
        if ((null != mPopupWindow) && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    /**
     * PopupWindow初始化中的监听器 当PopupWindow消失的时候，重置控件的选中状态
     */
    class PopDismissListener implements PopupWindow.OnDismissListener {

        public void onDismiss() {
            // Restores the banner that the category button may have hidden and unchecks both
            // copies of both buttons, so the buttons match a closed popup however it was closed.
            viewPagerContent.setVisibility(View.VISIBLE);
            btnSort.setChecked(false);
            btnCategories.setChecked(false);
            isSort = false;
            alpBtnCategories.setChecked(false);
            alpBtnSort.setChecked(false);

        }
    }

    public String getUrl(String id, int type, int offst) {

        // Builds the product list request from the session id, replaced by the fixed value 123
        // when null or empty, the user id (0 when not logged in), city code, category id, offset
        // and sort type, asking for 15 items per request.
        String cityCode = IxvilorApp.app.getCityCode();
        int sid = 0;
        if (IxvilorApp.app.isAccountLogon()) {

            sid = IxvilorApp.app.userInfo.getAccount().getUserId();
        }

        String sessionId = IxvilorApp.app.netAgent.getSessionId();
        if (null == sessionId || sessionId.equals("")) {
            sessionId = "123";
        }
        return String.format("http://mps.groupbuy.example/mps/cate?sid=%s&id=%s&cc=%s&pt=%s&ffst=%d&mnt=15&st=%d&hp=1&hs=1", sessionId, sid, cityCode, id, offst, type);
    }

    public void doGetProduct(String id, int type) {
        // Starts a first-page request: resets curPage to 1 and offst to 0, then hands the URL and
        // an MSG_INDEXLIST message to a new download thread.
        curPage = 1; // 页面重置
        offst = 0;
        Logger.s("--------------");
        Logger.s("--------------" + id);
        String url = getUrl(id, type, 0);
        Logger.s("--------\ufffd\ufffd\u04bb\ufffd\u03bc\ufffd\ufffd\ufffd\u0133\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdurl-------");
        Message msgMessage = new Message();
        msgMessage.what = MSG_INDEXLIST;
        new downRecommendListThread(url, msgMessage).start();
    }

    int curPage = 1;
    private int offst = 0;

    public synchronized void doGetMoreProduct(String id, int type) {
        // The offset comes from the pages already shown, then the page advances: from curPage 1
        // the offset is 15 and curPage becomes 2, from 2 it is 30 and curPage becomes 3.
        // mFailHandler undoes both steps on failure, and the button stays disabled until a reply
        // arrives.
        offst = curPage * 15;
        curPage++;
        String url = getUrl(id, type, offst);
        Logger.s("--------\ufffd\ufffd\ufffd\u0638\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdurl-------");
        btn_more.setText(R.string.wait_please);
        btn_more.setEnabled(false);
        Message msgMessage = new Message();
        msgMessage.what = MSG_INDEXMORELIST;
        new downRecommendListThread(url, msgMessage).start();
    }

    private void needMore() {
        // Shows the more button only while the server's page total exceeds curPage: with a total
        // of 3 it shows on pages 1 and 2 and hides on page 3.
        btn_more.setVisibility(View.GONE); // 保证肯定不会加在本页
        if (totalProduct != null) {
            Logger.s("-------\ufffd\ufffd\ufffd\u0635\ufffd\ufffd\u0132\ufffd\u01b7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd---------" + totalProduct.getCuttotal());
            if (totalProduct.getCuttotal() > curPage) {
                Logger.s("-------btnmore-----VISIBLE----");
                btn_more.setVisibility(View.VISIBLE);
            } else {
                Logger.s("-------btnmore-----GONE----");
                btn_more.setVisibility(View.GONE);
            }
        } else {
            btn_more.setVisibility(View.GONE);
        }
    }

    /**
     * Handler 监听 http请求经常会发生错误
     */
    public Handler mFailHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Failure path on the main thread, ignored once the activity is destroyed.
            if (!isDestroyed()) {
                switch (msg.what) {
                // First page failed: hide the progress bar, then try the cached copy on a worker
                // thread with a forced cache read. That thread claims threadId, so a cached result
                // is accepted by mSuHandler. runingNow is cleared right away.
                case MSG_INDEXLIST:
                    hideProgressBar();
                    UIUtil.showToast(R.string.downdata_timeout);
                    new Thread() {
                        public void run() {
                            XML2Index xml2Index = new XML2Index();
                            if (InfoLoader.loadCachString(getUrl(selectedId, curType, offst), xml2Index, true, INDEX) != null) {
                                threadId = (int) this.getId();
                                Message cacheMsg = new Message();
                                cacheMsg.arg1 = threadId;
                                cacheMsg.what = MSG_INDEXLIST;
                                cacheMsg.obj = xml2Index;
                                mSuHandler.sendMessage(cacheMsg);
                            }
                        }
                    }.start();

                    runingNow = false;
                    btn_more.setVisibility(View.GONE);
                    break;
                // More page failed: roll back the offset and page advanced by doGetMoreProduct, so
                // page 2 at offset 15 returns to page 1 at offset 0 and the next tap asks for the
                // same page.
                case MSG_INDEXMORELIST:
                    UIUtil.showToast(R.string.downdata_timeout);
                    btn_more.setText(R.string.more_photo);
                    btn_more.setEnabled(true);
                    offst -= 15;
                    curPage--;
                    break;
                // Categories failed: a cached copy, if any, is delivered as a normal GETCATEGORIE
                // success.
                case GETCATEGORIE:
                    Logger.d("get categories failed", "//////////");
                    new Thread() {
                        public void run() {
                            XML2Categorie xml2Categorie = new XML2Categorie();
                            if (InfoLoader.loadCachString(String.format("http://mp.groupbuy.example/china/%s/categories.xml", IxvilorApp.app.getCityCode()), xml2Categorie, true, INDEX) != null) {
                                Message cacheMsg = new Message();
                                cacheMsg.what = GETCATEGORIE;
                                cacheMsg.obj = xml2Categorie;
                                mSuHandler.sendMessage(cacheMsg);
                            }
                        }
                    }.start();
                    UIUtil.showToast(R.string.getCateFail);
                    break;
                }
            }
        }
    };

    class downRecommendListThread extends Thread {
        private String url;
        private Message msg;

        public downRecommendListThread(String url, Message msg) {
            this.url = url;
            this.msg = msg;
        }

        public void run() {
            // Claims threadId first, so the most recently started thread's reply is the one
            // applied, and stamps its id into arg1. Unless a forced refresh is on, a non-empty
            // cached list is delivered directly; otherwise the request goes through HttpAgent,
            // which replies through indexListener.
            threadId = (int) this.getId();
            msg.arg1 = (int) this.getId();
            XML2Index xml2Index = new XML2Index(); // 本地网络都可以
            if (!IxvilorApp.app.isRefreshData && InfoLoader.loadCachString(url, xml2Index, false, INDEX) != null) {
                List<SimpleProduct> products = xml2Index.getList();
                if (products != null && products.size() != 0) {
                    msg.obj = xml2Index;
                    mSuHandler.sendMessage(msg);
                    return;
                }
            }

            if (HttpAgent.getListener() != indexListener) {
                HttpAgent.setLisener(indexListener);// 向HttpAgent中注册监听函数
                boolean listened = (HttpAgent.getListener() == indexListener ? true : false);
                Logger.s("" + listened);
            }

            msg.arg2 = INDEX;
            HttpAgent.get(url, true, msg, xml2Index, indexListener);

        }
    }

    class DownCategorieThread extends Thread {
        @Override
        public void run() {
            // Reads categories from cache unless a forced refresh is on, otherwise requests them;
            // a cached or downloaded result reaches mSuHandler as GETCATEGORIE, and a failed
            // request reaches mFailHandler.
            String url = String.format("http://mp.groupbuy.example/china/%s/categories.xml", IxvilorApp.app.getCityCode());
            Logger.d("url", url);
            XML2Categorie xml2Categorie = new XML2Categorie();
            Message msg = new Message();
            msg.what = GETCATEGORIE;
            // 非强制刷新时优先读取缓存
            if (!IxvilorApp.app.isRefreshData && InfoLoader.loadCachString(url, xml2Categorie, false, INDEX) != null) {
                msg.obj = xml2Categorie;
                mSuHandler.sendMessage(msg);
            } else {
                msg.arg2 = INDEX;
                HttpAgent.get(url, true, msg, xml2Categorie, indexListener);
            }
        }
    }

    class UpdateProcessInfo {
        /**
         * Progress snapshot carried from the download callback to updateHandler.
         */
        public int totalSize;
        public int hasDownSize;
        public int id;
    }

    public Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Shows progress again from this handler; the two-second throttle in
            // showNotificationProcess spaces it out together with the direct call.
            UpdateProcessInfo upi = (UpdateProcessInfo) msg.obj;
            showNotificationProcess(upi.totalSize, upi.hasDownSize, upi.id);
        }
    };

    public Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Main-thread handler for shake results, topics and mobile lists from worker threads,
            // cached index lists and the update flow; ignored once the activity is destroyed.
            if (!isDestroyed()) {

                switch (msg.what) {
                case ShakeThread.MSG_SHAKE: { // 摇一摇结果
                    // A shake result re-enables detection and closes the progress dialog. A null
                    // result is a timeout; result 0 with ssult 2 opens the nearby screen, result 0
                    // otherwise opens ShakeActivity, and any other result shows the server's
                    // message.
                    shakeEnd = true;
                    hideMoveProgressDialog();
                    XML2ShakeMobile xml2ShakeMobile = (XML2ShakeMobile) msg.obj;
                    if (xml2ShakeMobile == null) {
                        UIUtil.showToast(R.string.downdata_timeout);
                    } else if ("0".equals(xml2ShakeMobile.result)) {
                        if ("2".equals(xml2ShakeMobile.getShakeResuteInfo().getSsult())) {
                            IxvilorApp.app.curChannelIndex = 4;
                            Intent intent = new Intent(IndexActivity.this, NearSortActivity.class);
                            startActivity(intent);
                        } else {
                            shakeServerSuccess(xml2ShakeMobile.getShakeResuteInfo());
                        }

                    } else {
                        UIUtil.showToast(xml2ShakeMobile.resultContent);
                    }

                    break;
                }

                case MSG_GET_Topics: {
                    XML2Topics xml2Topics = (XML2Topics) msg.obj;
                    if (xml2Topics != null) {
                        resetTopicsList();
                    }

                    break;
                }

                case MSG_GET_MOBILE: {
                    XML2Product xml2Mobile = (XML2Product) msg.obj;
                    if (xml2Mobile != null) {
                        IxvilorApp.app.xml2Mobile = xml2Mobile;
                    }
                    break;
                }

                case GETINDEXLIST: {
                    // With refreshTime set and a network, the first page is requested again;
                    // without a network only the waiting view is hidden. With refreshTime clear, a
                    // worker thread loads the cached topic list and posts back to show it, but
                    // only while the city button still shows the current city name.
                    if (refreshTime) {
                        if (!IxvilorApp.app.isNetWorkAvailable()) {
                            String message = getResources().getString(R.string.no_network);
                            showToast(message);
                            XML2Index xml2Product = getIndexListFromCache();
                            if (xml2Product == null) {
                                pb_wait.setVisibility(View.GONE);
                            } else {
                                pb_wait.setVisibility(View.GONE);
                            }
                        } else {
                            if (lastSortInfo == null) {// 没有排序
                                doGetProduct(selectedId, 1);
                            } else {
                                doGetProduct(selectedId, lastSortInfo.getType());
                            }
                        }

                    } else {
                        new Thread() {
                            @Override
                            public void run() {
                                threadId = (int) this.getId();
                                final XML2Index xml2Product = getIndexListFromCache();
                                myHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (xml2Product != null) {
                                            pb_wait.setVisibility(View.GONE);
                                            if (btnCity.getText().equals(IxvilorApp.app.getCityName())) {
                                                if (null == indexAdapter) {
                                                    indexAdapter = new IndexAdapter(IndexActivity.this);
                                                    indexAdapter.setList(xml2Product.getProducts());
                                                    mListView.setAdapter(indexAdapter);
                                                } else {
                                                    indexAdapter.setList(xml2Product.getProducts());

                                                }
                                            }
                                        }
                                    }
                                });

                            }
                        }.start();
                    }
                    break;
                }

                /**
                 * 提示更新新版本
                 */
                case UpdateMsg.MSG_UPDATE: {
                    // MSG_UPDATE carries the time the check ran, which a postponement stores.
                    long curTime = (Long) msg.obj;
                    checkForUpdate = false;
                    showUpdateDialog(curTime);
                    break;
                }
                case UpdateMsg.UPDATE_START: {
                    Toast.makeText(getBaseContext(), getString(R.string.start_down), Toast.LENGTH_LONG).show();
                    break;
                }
                // notiManager is created by beforeUpdate, which runs just before the download that
                // leads to these failure cases.
                case UpdateMsg.UPDATE_FAILURE:
                    notiManager.cancel(UpdateMsg.UPDATE_NOTIFICATION_ID);
                    Toast.makeText(getBaseContext(), getString(R.string.failure_down), Toast.LENGTH_LONG).show();
                    break;
                case UpdateMsg.UPDATE_CANCEL:
                    notiManager.cancel(UpdateMsg.UPDATE_NOTIFICATION_ID);
                    Toast.makeText(getBaseContext(), getString(R.string.cancel_down), Toast.LENGTH_LONG).show();
                    break;
                case UpdateMsg.UPDATE_FAILURE_NOSDCARD:
                    notiManager.cancel(UpdateMsg.UPDATE_NOTIFICATION_ID);
                    Toast.makeText(getBaseContext(), getString(R.string.failure_down_nosdcard), Toast.LENGTH_LONG).show();
                    break;
                default: {
                    break;
                }
                }
            }
        }
    };

    public static XML2Index getIndexListFromCache() {
        // Reads a cached list under a fixed key and an id made of the city code plus a suffix, so
        // each city has its own entry; static and dependent only on IxvilorApp.app.
        XML2Index products = new XML2Index();

        String keyS = "manzuotopiclist";

        String id = IxvilorApp.app.getCityCode() + "__topic_list_xml";
        return InfoLoader.getListFromCache(keyS, id, products);
    }

    /**
     * elapsedRealtime of UpdateThread's last check; starting at 0 lets the first pass run once the
     * device has been up more than 10 seconds.
     */
    public long threadStart = 0;

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {
    }

    // 传感器获取值
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Reacts only while shakeEnd is true. An accelerometer reading above 17 m/s² on any axis,
        // well beyond the roughly 9.8 of gravity at rest, counts as a shake; the strongest axis
        // divided by 10 becomes the strength, so a peak of 19.6 gives 1.96. Detection then stays
        // off until the result arrives.
        if (shakeEnd) {
            int sensorType = event.sensor.getType();
            float[] values = event.values;
            // 检测摇晃
            if (sensorType == Sensor.TYPE_ACCELEROMETER && (Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17 || Math.abs(values[2]) > 17)) {

                shakeEnd = false;
                float maxValue = Math.max(Math.abs(values[0]), Math.abs(values[1]));
                maxValue = Math.max(maxValue, Math.abs(values[2]));
                Logger.s("-------index \u04a1\ufffd\ufffd\ufffd\ufffd\u0421---------" + maxValue);
                maxValue /= 10.0f;
                // 调用振动器
                vibrator.vibrate(500);
                PhotoUtils.playShakeSound(IndexActivity.this, R.raw.shake_sound_male);
                moveAndMove(maxValue);

            }
        }

    }

    private void moveAndMove(float maxValue) {
        // Sends the shake request only when online and signed in; offline re-enables detection at
        // once, and signed out shows the login prompt, whose buttons re-enable it.
        if (!IxvilorApp.app.isNetWorkAvailable()) {
            UIUtil.showToast(R.string.no_network);
            shakeEnd = true;
        } else {
            if (IxvilorApp.app.isAccountLogon()) {
                showMoveProgressDialog();
                new ShakeThread(myHandler, maxValue).start();
            } else {
                remindloging();
            }
        }
    }

    Dialog progressDialog;

    private void showMoveProgressDialog() {
        // Reuses the dialog when it exists and is hidden; otherwise, including when one is already
        // showing, a new dialog is created and shown.
        if ((null != progressDialog) && !progressDialog.isShowing()) {
            progressDialog.show();
        } else {
            progressDialog = new Dialog(IndexActivity.this, R.style.myDialogTheme);
            View view = getLayoutInflater().inflate(R.layout.move_loading, null);
            progressDialog.setContentView(view);
            progressDialog.show();
        }
    }

    private void hideMoveProgressDialog() {
        if (null != progressDialog)
            progressDialog.dismiss();
    }

    // 摇一摇成功，跳转到摇一摇界面
    private void shakeServerSuccess(ShakeResuteInfo shakeResuteInfo) {
        Intent intent = new Intent(IndexActivity.this, ShakeActivity.class);
        // The shake result travels in the extra xmlShake.
        intent.putExtra("xmlShake", shakeResuteInfo);
        startActivity(intent);
    }

    // 提示用户登陆
    private void remindloging() {
        // Reuses a prompt already built and hidden. Confirming opens login for the shake flow;
        // confirm, cancel and a Back cancel all re-enable shake detection.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(IndexActivity.this).setTitle(R.string.prompt).setMessage(R.string.login_remind)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoginParam buyLoginParam = new LoginParam();
                            buyLoginParam.setType(LoginParam.TYPE_SHAKE);
                            IxvilorApp.showLogin(IndexActivity.this, buyLoginParam);
                            shakeEnd = true;
                        }
                    }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            shakeEnd = true;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            shakeEnd = true;
                        }
                    });
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * 点击侧边滑动
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Banner tap: the gallery position wraps modulo the image count, so with 4 images position
        // 9 opens topic 1. A background GET hits the topic's surl, then the topic type chooses the
        // target: 30 with targets 1 to 3 opens movie tickets, apps or feedback, 31 loads that
        // category into the list, 32 opens nearby with the target id and name, and 33 opens a
        // single product.
        final Topics topics = topicsList.get(position % mAdvRes.length);// 当前侧边点击对象
        Logger.s("----\u05e8\ufffd\ufffd-----" + topics);
        new Thread() {
            public void run() {
                HttpAgent.get(topics.getSurl(), false);
            }
        }.start();

        // Only the first character is tested here, so any type beginning with 1 or 2 lands in
        // these two branches before the exact checks below.
        if (topics.getType().substring(0, 1).equals("1")) {// 普通专题
            Intent intent = new Intent(this, TopicsListActivity.class);
            intent.putExtra("topics", topics);
            startActivity(intent);
        } else if (topics.getType().substring(0, 1).equals("2")) {// 网站
            Intent intent = new Intent(this, TopicsWebActivity.class);
            intent.putExtra("topics", topics);
            startActivity(intent);
        } else if (topics.getType().equals("30") && topics.getTarget().equals("1")) {// 电影票
            IxvilorApp.app.curMovieTicketIndex = 1;
            Intent intent = new Intent(this, MovieTicketActivity.class);
            intent.putExtra("movie_ticket_index", IxvilorApp.app.curMovieTicketIndex);
            startActivity(intent);
        } else if (topics.getType().equals("30") && topics.getTarget().equals("2")) {// 应用
            Intent intent = new Intent(this, AppActivity.class);
            startActivity(intent);
        } else if (topics.getType().equals("30") && topics.getTarget().equals("3")) {// 意见反馈
            Intent intent = new Intent(this, FeedBackActivity.class);
            startActivity(intent);

        } else if (topics.getType().equals("30") && topics.getTarget().equals("4")) {

            System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05b5\ufffd");

        } else if (topics.getType().equals("31")) { // 类型31加载指定分类的列表
            // Type 31 reloads the list with the hot icon and the topic's name, using sort type 1.
            String tid = topics.getTarget();
            String tName = topics.getName();
            leftButtonDrawId = R.drawable.hot;
            leftButtontext = tName;
            showProgressBar();
            doGetProduct(tid, 1);

        } else if (topics.getType().equals("32")) { // 类型32为附近

            String tid = topics.getTarget();
            String tName = topics.getName();
            Intent mIntent = new Intent(this, NearSortActivity.class);
            mIntent.putExtra("tid", tid);
            mIntent.putExtra("tName", tName);
            startActivity(mIntent);
        } else if (topics.getType().equals("33")) {
            IxvilorApp.app.curChannelIndex = 0;

            IxvilorApp.app.simPros = new ArrayList<SimpleProduct>();
            IxvilorApp.app.curSelected = 0;
            SimpleProduct pro = new SimpleProduct();

            // Type 33 takes its product from the target URL: pid is the text between the last
            // slash and the last dot, so a target ending in /123.html gives 123. simPros holds
            // only this product with one page, so the detail screen shows it alone.
            String url = topics.getTarget();
            pro.setDurl(url);
            int index = url.lastIndexOf("/") + 1;
            int dotIndex = url.lastIndexOf(".");
            String pid = url.substring(index, dotIndex);
            Logger.d("-----------", url.substring(index, dotIndex));
            pro.setPid(pid);

            IxvilorApp.app.simPros.add(pro);
            allPage = 1;
            curPage = 1;
            curType = 0;

            IxvilorApp.app.curPage = curPage;

            Bundle mBundle = new Bundle();
            mBundle.putInt("curPage", curPage);
            mBundle.putInt("curTotal", allPage);
            mBundle.putInt("type", curType);
            Intent mIntent = new Intent(this, ProductActivity2.class);
            mIntent.putExtra("switch", mBundle);
            if (IxvilorApp.app.simPros.size() >= IxvilorApp.app.curSelected + 1) {
                startActivity(mIntent);
            }
        }
    }

    String[] sortTitles;

    /**
     * 自动滚动设置
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Keeps the indicator dot in step with the wrapped gallery position; position 7 with 3
        // images selects dot 1.
        mAdvNavPointFlowIndicator.setSeletion(position % mAdvRes.length);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}

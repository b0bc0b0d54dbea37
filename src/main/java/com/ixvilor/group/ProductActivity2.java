/*
 * Shows a swipeable series of deal detail pages for the products in the shared list
 * `IxvilorApp.app.simPros`, with countdowns, buy and share actions, and paging in further results.
 * The pager's count comes from `mData`, which holds a placeholder `Product` for each summary
 * (keyed by pid) until the full detail replaces it. Detail arrives from `GetProductRunnable` on
 * the thread pool, via cache or `HttpAgent`. `GetProductListener` forwards results and failures to
 * `mSuHandler` and `mFailHandler`, which run on the main thread and redraw the page only if it is
 * still the selected one. A `Timer` ticks once a second into `timeHandler` to refresh the
 * countdown on the visible page. The "more" button fetches the next page of 15 summaries through
 * `DataThread`, appends or merges them, and rebuilds the pager with `resetInit`.
 */
package com.ixvilor.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvilor.group.mine.domain.ApsLocation;
import com.ixvilor.group.mine.domain.BindInfo;
import com.ixvilor.group.mine.domain.NearBranch;
import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.domain.SimpleProduct;
import com.ixvilor.group.mine.model.Constants;
import com.ixvilor.group.mine.model.LoginParam;
import com.ixvilor.group.mine.parser.XML2Index;
import com.ixvilor.group.mine.parser.XML2NearBranch;
import com.ixvilor.group.mine.parser.XML2Obj;
import com.ixvilor.group.mine.parser.XML2Product;
import com.ixvilor.group.mine.parser.XML2Search;
import com.ixvilor.group.mine.utils.ComparatorInfoByDistance;
import com.ixvilor.group.mine.utils.InfoLoader;
import com.ixvilor.group.mine.utils.Logger;
import com.ixvilor.group.mine.utils.UIUtil;
import com.ixvilor.group.mine.utils.http.HttpAgent;
import com.ixvilor.group.mine.utils.http.HttpAgent.RequestListener;
import com.ixvilor.group.mine.widget.BuyImageView;
import com.ixvilor.group.mine.widget.BuyProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ProductActivity2 extends AutoActivity implements OnClickListener{
	/**
	 * Message `what` for a finished product-detail fetch. Successes go to `mSuHandler` and
	 * failures to `mFailHandler`.
	 */
	public final static int GETPRODUCT = 1000;
	
	public final static int PRODUCTDES = 59; //产品图文介绍
	
	/**
	 * Message `what` for a finished "load more summaries" request, handled in both the success and
	 * the failure handler.
	 */
	public final static int MSG_MORE = 100000;

	private LayoutInflater mInflater = null;
	
	/**
	 * Listener that `HttpAgent` calls with the prepared `Message` when a request succeeds or
	 * fails. It is registered globally in `onCreate` and also passed to each `get` call.
	 */
	private GetProductListener mLstener;
	
	private ImageView backLayout = null;
	private RelativeLayout productDetailButton = null;
	private RelativeLayout retailerDetailButton = null;
    private Button shareButton = null;
	private Button moreButton = null;

	/**
	 * The same list object as `IxvilorApp.app.simPros`, because `getData` returns the field
	 * itself. `addAll` here therefore changes the app-wide list.
	 */
	private List<SimpleProduct> mList;
	private int initPosition = 0;
	
	private TextView pageNumTextView;
	private TextView titleTextView;
	
	/**
	 * Created lazily by `sortNear` and reused; it gets fresh user coordinates before every sort.
	 */
	private ComparatorInfoByDistance<SimpleProduct> cibd;
	
	/**
	 * Maps pid to `Product`. It starts with placeholders built from summaries in list order, and
	 * entries are replaced by full detail as fetches complete. Its size is the pager's page count.
	 */
	private LinkedHashMap<String,Product> mData = null;

	/**
	 * Index into both `mList` and the pager for the page on screen. Background runnables read it
	 * when they run, not when they are queued.
	 */
	private int curSelectedPosition = 0;
	private ViewPager mViewPager = null;
	private ViewPagerAdapter mPagerAdapter = null;
	/**
	 * Pool of four inflated page layouts keyed 0 to 3. `instantiateItem` picks one with `position
	 * % 4`, so adjacent positions never share a view.
	 */
	private HashMap<Integer, View> pagerViewContentMap = null;
	
	private LinearLayout viewPagerParent = null;
	
	/**
	 * Only one timer is kept. `beginTimer` cancels the old one before starting another, and
	 * `onDestroy` cancels the last.
	 */
	private Timer timer = null;
	private TimerTask timerTask = null;
	
	/**
	 * Filled by `initData` from a binding whose source is "sina", and passed on to `ShareActivity`
	 * with the share intent.
	 */
	private String token = "";
	private String tokenSecret = "";
	
	// 产品主要图片
	private Bitmap sendWeiboBitmap;
	/**
	 * A single scratch JPEG path. `saveMyBitmap` overwrites it on every share or buy, and the
	 * share intent hands the same path on.
	 */
	private String photoFile = IxvilorApp.app.IxvilorRoot + "/temp.jpg";
	public CheckBox sinaCheckBox;
    
	private BuyProgressDialog progressDialog = null;
	/**
	 * `elapsedRealtime` when the current progress dialog was shown. The 60-second cancel rule
	 * measures from here.
	 */
	private long progressStartTick = 0L;

	/**
	 * Search keyword and location fields copied from the launching bundle, used only when building
	 * the query in `getUrl`.
	 */
	private String kw;
	private String lat;
	private String lon;
	private String code;

    private Handler mSuHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		// A cancel request from the progress dialog is honoured only after 60 seconds. For
    		// example, a cancel 30 000 ms after the dialog appeared is ignored, while one at 61
    		// 000 ms dismisses it.
    		if (msg.what == BuyProgressDialog.MSG_CANCEL){
    			long elapsedRealtime = SystemClock.elapsedRealtime();
    			if (elapsedRealtime - progressStartTick > 60*1000){
    				if (progressDialog != null){
    					progressDialog.dismiss();
    					progressDialog = null;
    				}
    			}
    		}else{
    			// Background threads may deliver results after the activity is gone. Dropping them
    			// here avoids touching views and maps that `onDestroy` has cleared.
    			if (isDestroyed()){
	    			return;
	    		}
	    		switch(msg.what){
	    		case 2:
	    			onSynTimeFinished();
	    			break;
	    		case GETPRODUCT:
	    			XML2Product xml2Product = (XML2Product) msg.obj;
	    			// `arg1` carries the numeric pid parsed in `GetProductRunnable`. It is turned
	    			// back into text both to look up the parsed product and to compare with the
	    			// current page.
	    			int productId = msg.arg1;
	    			String productIdText = String.valueOf(productId);
	    			
	    			final Product product = xml2Product.getProduct(productIdText);			
	    			// Replaces the placeholder (or older detail) for this id, so later page builds
	    			// and the countdown use the full data even if the user has already swiped
	    			// away.
	    			mData.put(product.getId(), product);
	    			Logger.d("excute - - over", "excute - - over" + product);
	    			
	    			// Pages are tagged with their position as an `Integer` in `instantiateItem`,
	    			// so this finds the selected page only if the pager has it attached.
	    			View view = mViewPager.findViewWithTag(curSelectedPosition);
	    			// The user may have swiped while the request was in flight. Only a result for
	    			// the pid now on screen is drawn; others just stay cached in `mData`.
	    			if (mList.get(curSelectedPosition).getPid().equals(productIdText)) {
	    				Logger.d("View", view + "-------" + productId);
	    				if (view != null) {
	    					createProductView(product, view);
	    				}
	    			}
	    			break;
	    		case MSG_MORE:
	    			if (progressDialog != null){
	        			if (progressDialog.isShowing()){
	        				progressDialog.dismiss();
	        				progressDialog = null;
	        			}
	        		}

	    			// Re-read the shared list, because the near-channel branch below replaces
	    			// `IxvilorApp.app.simPros` with a new list object.
	    			mList = getData();
	    			List<SimpleProduct> pros = new ArrayList<SimpleProduct>(); 
	    			XML2Obj<SimpleProduct> objs = (XML2Obj<SimpleProduct>) msg.obj;
	    			pros = objs.getList();
	    			
	    			Logger.d("List<SimpleProduct> pros", pros.size() + "////////////");
	    			Logger.d("mList", mList.size() + "////////////");
	    			// 近期频道 额外处理
	    			if (IxvilorApp.app.curChannelIndex == 4) {
	    				saveFile(objs);	    
	    				IxvilorApp.app.simPros = IxvilorApp.app.xml2NearBranch.getList();
	    				mList = IxvilorApp.app.simPros;
	    				sortNear(mList);
	    			}else {
	    				mList.addAll(pros);
					}
	    				    				    			
	    			// Both the activity's page counter and the app-wide one advance, so the next
	    			// `doGetMoreProduct` offset is one page further.
	    			curPage++;					
	    			IxvilorApp.app.curPage++; 
					
	    			// Adds placeholders for the new summaries, updates the page counter and "more"
	    			// button, and refreshes the pager so its count grows.
	    			resetInit();
	    			break;
	    		}    		
    		}
    	}
    };
    
    private Handler timeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Timer ticks may still be queued after destruction, because the 500 ms delayed posts
			// outlive `timer.cancel()`.
			if (isDestroyed()){
				return;
			}
			switch(msg.what){
			case 0:
				onTimerStarting();
				break;
			}
		}
	};
	
	private Handler mFailHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (isDestroyed()){
				return;
			}
			Logger.d("doFail", "fail----------------------------");
			switch(msg.what){
			case GETPRODUCT:
				// On a failed detail fetch, a URL containing "/phs/" is retried with that segment
				// replaced by "/prm/". The retry URL is derived again from the current page's
				// `getDurl()`.
				String durl = mList.get(curSelectedPosition).getDurl();
				if(durl.contains("/phs/")){
					durl = durl.replace("/phs/", "/prm/");				
					IxvilorApp.threadPool.execute(new GetProductRunnable(durl));	
				}	
				break;
			case MSG_MORE:
				if (progressDialog != null){
        			if (progressDialog.isShowing()){
        				progressDialog.dismiss();
        				progressDialog = null;
        			}
        		}
        		// A failed "more" request only closes the dialog and shows a timeout toast.
        		// `curPage` is unchanged, so pressing "more" again asks for the same offset.
        		UIUtil.showToast(R.string.downdata_timeout);
        		break;
			}
		}
	};
	
	private boolean isFromService = false;
	
	private int curPage=0;
	private int curTotal=0;
	private int type=0;
	private int nearOffset = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The launching intent must carry a bundle under "switch". Paging state (`curPage`,
		// `curTotal`), search or location parameters and the sort type are all read from it.
		Bundle mBundle = getIntent().getBundleExtra("switch");
		curPage = mBundle.getInt("curPage");
		curTotal = mBundle.getInt("curTotal");
		Logger.d("curTotal", curTotal + "-------");
		Logger.d("curPage", curPage + "-------");
		code = mBundle.getString("code");
		lat = mBundle.getString("lat");
		lon = mBundle.getString("lon");
		kw = mBundle.getString("kw");
		type = mBundle.getInt("type");
		
		viewPagerParent = (LinearLayout) findViewById(R.id.viewPagerParent);
		
		mInflater = getLayoutInflater();
		pageNumTextView = (TextView)findViewById(R.id.product_text_page);
		titleTextView = (TextView)findViewById(R.id.title); 
		mData = new LinkedHashMap<String,Product>();

		mLstener = new GetProductListener();

		backLayout = (ImageView) findViewById(R.id.back);
		backLayout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// When `isFromService` is set, leaving goes to `IndexActivity` instead of
				// returning `RESULT_OK` to the caller.
				if(isFromService){
					Intent buyIntent = new Intent(ProductActivity2.this, IndexActivity.class);
					startActivity(buyIntent);
					finish();
				}else
				{
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		
		// Registers this activity's listener with `HttpAgent` as a whole before any request is
		// started below.
		HttpAgent.setLisener(mLstener);
		
		shareButton = (Button) this.findViewById(R.id.product_item_share);
		shareButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!IxvilorApp.app.isNetWorkAvailable()) {
					Toast.makeText(ProductActivity2.this,getResources().getString(R.string.try_connect),Toast.LENGTH_LONG).show();
				} else {
					// Shares the product under the current page. `shareProduct` refuses with a
					// toast until detail with a promotion URL is present.
					shareProduct(mList.get(curSelectedPosition).getPid());
				}
			}
		});
		

		moreButton = (Button) findViewById(R.id.more);
		moreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onViewMore();
			}
		});

		
		initPosition = 0;
		mList = getData();	
		
		String titleName = null;
		if (IxvilorApp.app.xml2Categorie != null) {
			// The title is chosen only when category data exists: fixed strings for channels 4 and
			// 5, and the current category name for channel 0. Any other channel sets a null title.
			if(IxvilorApp.app.curChannelIndex == 4){
				titleName = getResources().getString(R.string.circum);
			}else if(IxvilorApp.app.curChannelIndex == 5){
				titleName = getResources().getString(R.string.search_title);
			}else if(IxvilorApp.app.curChannelIndex == 0){
				titleName = IxvilorApp.app.xml2Categorie.getCategorieName(IxvilorApp.app.curCategorieIndex);
			}
				
			Logger.d("curCategorieIndex", IxvilorApp.app.curCategorieIndex + ";;;;;;;;;;;;;;;;");
			titleTextView.setText(titleName);
		}
	
        // The page the user tapped in the previous list. It must be set before the first detail
        // fetch and `resetInit`, since both read it.
        curSelectedPosition = IxvilorApp.app.curSelected;
        
		// Starts loading full detail for the selected product, while `resetInit` shows the
		// placeholder data straight away.
		IxvilorApp.threadPool.execute(new GetProductRunnable());
		resetInit();
		
		// A seckill product needs the app clock synced with the server before its countdown is
		// trusted, so a sync runs behind a progress dialog.
		if(IxvilorApp.app.curProduct!=null&&IxvilorApp.app.curProduct.getIsSk()){
			synTime();
		}
		
		// `instantiateItem` takes its views from this pool, so it has to be filled before the
		// pager first lays out and builds its pages.
		initScrollViews();		
	}	
	
	
	/**
	 * Adds a placeholder `Product` only for pids not yet in `mData`, so detail already fetched is
	 * never overwritten. A pid repeated in `mList` yields one entry, which makes `mData.size()`
	 * smaller than `mList.size()`.
	 */
	public void initList() {
		for (SimpleProduct spro : mList) {
			if (!mData.containsKey(spro.getPid())) {
				Product pro = new Product();
				pro.setPrice(spro.getPrice());
				pro.setPriceOff(spro.getPriceOff());
				pro.setCurrentDealCount(spro.getCurrentDealCount());
				pro.setFlag(spro.getFlag());
				pro.setDistrict(spro.getDistrict());
				pro.setStartTime(spro.getStarttime());// 团购开始时间
				pro.setMultipagetitle(spro.getTitle());
				pro.setEndTime(spro.getEndTime());
				pro.setSevenrefundallowed(spro.getSevenrefundallowed());  //七天包退赋值
				pro.setExpirerefundallowed(spro.getExpirerefundallowed());  //过期退款
				Logger.s(spro.getEndTime()+"-----------"+spro.getTitle());
				mData.put(spro.getPid(), pro);	
			}
		}
		
		Logger.d("size", mList.size());
		Logger.d("size", mData.size() + "---------------");
	}
	
	
	/**
	 * Must run after every change to `mList`. Placeholders come first because the page counter,
	 * the "more" check and the pager count all read `mData.size()`.
	 */
	private void resetInit() {
		initList();
		changePageNumTextViewAndCurrentProduct();
		isShowMore();
		// 初始化
		initViewPager();
	}
	
	
	private void isShowMore() {
		// The "more" button appears only on the last page and only while pages remain. For
		// example, with 30 entries, position 29, `curPage` 2 and `curTotal` 3, it is shown; at any
		// other position it is hidden.
		if (curSelectedPosition == mData.size() - 1) {
			if (needMore()) {
				moreButton.setVisibility(View.VISIBLE);
			} else {
				moreButton.setVisibility(View.GONE);
			}
		} else {
			moreButton.setVisibility(View.GONE);
		}
	}
	
	
	private boolean needMore() {
		// `curPage` counts pages already loaded and `curTotal` is the total page count from the
		// launching bundle.
		return curPage<curTotal;		
	}
	
	
	private void beginTimer(){
		if(timer!=null){
	    	timer.cancel();
	    	timer = null;
	    }
		
		// `TimerTask` runs on the timer's own thread, so it only posts to `timeHandler`, which
		// updates views on the main thread. The first tick is immediate and then every 1000 ms,
		// each delivered 500 ms after posting.
		timer = new Timer();
		timerTask = null;
		
		timerTask = new TimerTask(){
			@Override
			public void run() {
				timeHandler.sendEmptyMessageDelayed(0, 500);
			}
			
		};
		
		timer.schedule(timerTask, 0, 1000);
	}
	
	
	private void changePageNumTextViewAndCurrentProduct() {
		Logger.s(mData+"----------"+mData.size());
		
		Logger.d("curSelectedPosition", curSelectedPosition); 
		// Updates the "current/total" label, for example "3/10" at position 2 with ten entries. It
		// is skipped when the position lies beyond the entries known so far.
		if (mData != null && mData.size() >= curSelectedPosition + 1) {
			String text = String.format("%d/%d", curSelectedPosition + 1, mData.size());
			Logger.d("text", text); 
			pageNumTextView.setText(text);
		}
	}
	
	private void initViewPager() {
		// The pager is created and added to its parent once. Later calls only notify the existing
		// adapter that the page count may have changed.
		if (mViewPager == null) {
			mViewPager = new ViewPager(this);
			viewPagerParent.addView(mViewPager);
		}
		if (mPagerAdapter == null) {
			mPagerAdapter = new ViewPagerAdapter();
			mViewPager.setAdapter(mPagerAdapter);
		} else {
			mPagerAdapter.notifyDataSetChanged();
		}
		
		//回显selected position
		mViewPager.setCurrentItem(curSelectedPosition);

		// Re-registered on each call; the new listener replaces the previous one. Selecting a page
		// starts a detail fetch for it and refreshes the counter and "more" button.
		mViewPager.setOnPageChangeListener(new OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageSelected(int position) {
				curSelectedPosition = position;
				
				IxvilorApp.threadPool.execute(new GetProductRunnable());
				changePageNumTextViewAndCurrentProduct();
				isShowMore();										
			}
		});
		
		// Restarts the countdown ticks so the page now shown is refreshed from the next tick.
		beginTimer();		
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * The buttons live inside a pooled page view, but the handlers always read the current page
	 * from `curSelectedPosition`, not from the view they were attached to.
	 */
	private void initButton(View view) {
		

		productDetailButton = (RelativeLayout) view.findViewById(R.id.product_detail);
		productDetailButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ProductActivity2.this,ProductDetailActivity.class);
				// If the current product is missing, the lookup throws and is swallowed, so the
				// detail screen still opens but without a "url" extra.
				try {
					Bundle bundle = new Bundle();
					bundle.putString("url",mData.get(mList.get(curSelectedPosition).getPid()).getDescUrl());
					intent.putExtras(bundle);
				} catch (Exception e) {
					
				}
				startActivity(intent);
			}
		});
		

		
		retailerDetailButton = (RelativeLayout) view.findViewById(R.id.retailer_detail);
		retailerDetailButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ProductActivity2.this,RetailerDetailActivity.class);
				try {
					Bundle bundle = new Bundle();
					// Passes the whole current `Product` as a serializable extra. A lookup failure
					// is swallowed, and the screen opens without it.
					bundle.putSerializable("product",mData.get(mList.get(curSelectedPosition).getPid()));
					intent.putExtras(bundle);
				} catch (Exception e) {
					
				}
				startActivity(intent);
			}
		});
	}
	
	public <T extends XML2Obj<SimpleProduct>> void doGetMoreProduct(int id, int type, T t) {
		// Offset counts summaries already loaded at 15 per page, matching `mnt=15` in the query.
		// For example, `curPage` 2 gives offset 30.
		int offst = curPage * 15;
		
		nearOffset = offst;
		String url = getUrl(id, type, offst);
		Logger.s("--------\ufffd\ufffd\ufffd\u0638\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdurl-------"+url);

		// The message is prepared with `mSuHandler` as its target and `MSG_MORE` as its code.
		// `DataThread` either sends it directly on a cache hit or hands it to `HttpAgent`, which
		// returns it through the listener.
		Message msg = mSuHandler.obtainMessage();
		msg.what = MSG_MORE;
		(new DataThread<T>(url, msg, t)).start();
	}

	public String getUrl(int id, int type, int offset) {
		String url = "";
		// Builds the list query for the current channel with `offset` as the first result to
		// return. Channels other than 0, 4 and 5 get an empty URL.
		switch (IxvilorApp.app.curChannelIndex) {
			case 0:
				String cityCode = IxvilorApp.app.getCityCode();				
				// Anonymous users are sent as id 0 here but as an empty id in channels 4 and 5.
				int userId = 0;
				if(IxvilorApp.app.isAccountLogon())
					userId = IxvilorApp.app.userInfo.getAccount().getUserId();
	
				// An id of 0 asks for every type ("all"); otherwise the numeric id becomes the
				// type filter.
				String ids = "all"; //首页推荐的type标识
				if (id != 0) {
					ids = String.valueOf(id);
				}
				final String sessionId = IxvilorApp.app.netAgent.getSessionId();
				// A missing or empty session id is replaced by a fixed default value.
				String sid = (sessionId == null || sessionId.equals("")) ? "123" : sessionId;
				url = String.format(
				        "http://mps.deals.example/mps/cate?sid=%s&id=%s&cc=%s&pt=%s&ffst=%d&mnt=15&st=%d&hp=1&hs=1",
				        sid, userId, cityCode, ids, offset, type);
				
				break;
			case 4:
				String uid="";
				if(IxvilorApp.app.isAccountLogon())
					uid = String.valueOf(IxvilorApp.app.userInfo.getAccount().getUserId());
				// Without an id, the nearby query asks for a fixed set of type codes. `code`,
				// `lat` and `lon` come from the launching bundle.
				String types="1,2,3,4,6";
				if(id != 0){
					types = String.valueOf(id);
				}
				url = String.format("http://mps.deals.example/mps/nearby?id=%s&cc=%s&pt=%s&ffst=%d&mnt=%d&lati=%s&longi=%s&cv=1&hs=1",
						uid,code,types, offset,15,lat,lon);
				break;
			case 5:
				String searchUid = "";
				if(IxvilorApp.app.isAccountLogon())
					searchUid = String.valueOf(IxvilorApp.app.userInfo.getAccount().getUserId());
				// The city name is simplified and URL-encoded, as is the keyword. The one-argument
				// `URLEncoder.encode` uses the platform default charset.
				url = String.format("http://mps.deals.example/mps/search?id=%s&cc=%s&ffst=%d&mnt=%d&kw=%s&st=%d&lati=%s&longi=%s",
						searchUid,java.net.URLEncoder.encode(ApsLocation.getSimpleCityName(IxvilorApp.app.userInfo.getCity().getName(),this)),offset,15,
						java.net.URLEncoder.encode(kw),
						type,lat,lon);
				break;
		}
		
		return url;
	}
	
	public void onViewMore() {
		// The dialog is shown before the channel is checked. Only channels 0, 4 and 5 start a
		// load, each with the parser matching that channel's response.
		showProgressDialog();
		switch (IxvilorApp.app.curChannelIndex) {
		    case 0:
		    	XML2Index xml2Index = new XML2Index();
		    	doGetMoreProduct(IxvilorApp.app.curCategorieIndex, type, xml2Index);
		    	break;
		    case 4:
		    	XML2NearBranch mXML2NearBranch = new XML2NearBranch();
				// The nearby query always passes type 0; in `getUrl` that value is not used for
				// channel 4.
				doGetMoreProduct(IxvilorApp.app.curCategorieIndex, 0, mXML2NearBranch);
		    	break;
		    case 5:
		    	XML2Search xml2Search = new XML2Search();
		    	doGetMoreProduct(IxvilorApp.app.curCategorieIndex, type, xml2Search);
		    	break;
		}
		
	}
	
	private void showProgressDialog() {
		// Any earlier dialog is closed first so only one is tracked. Giving `mSuHandler` to the
		// dialog is what lets it send `MSG_CANCEL`.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}		
		
		String msg = this.getResources().getString(R.string.get_more_product);
		progressStartTick = SystemClock.elapsedRealtime();
		progressDialog = IxvilorApp.showBuyProgressDialog(this, msg, mSuHandler);
	}
	
	/**
	 * Maps pager position to the page view currently attached. It is filled by `instantiateItem`
	 * and emptied by `destroyItem`, and the countdown finds its views through it.
	 */
	Map<Integer, View> contentMap = new HashMap<Integer, View>(); 
	private void onTimerStarting(){
		int position = curSelectedPosition;
		
		View layout = null;
		// Nothing to update when the selected page has not been instantiated yet.
		if (contentMap != null && contentMap.get(position) != null) {
			layout = contentMap.get(position);
		} else {
			return;
		}
		
		LinearLayout linearTimer = (LinearLayout) layout.findViewById(R.id.product_text_timer);
		TextView time = (TextView) layout.findViewById(R.id.product_text_timer_value); 
		StringBuffer text = new StringBuffer(30);
		Product product = null;
		// Both bounds are checked because duplicate pids can make `mData` shorter than `mList`.
		if(position<mData.size()&&position<mList.size()){
			product = mData.get(mList.get(position).getPid());
		}
		if(product==null)
		{
			linearTimer.setVisibility(View.INVISIBLE);
		}
		else if (linearTimer != null) {
			// A sold-out product without the "0" sub-product flag shows the closed text and close
			// time and stops. With the flag, the closed text appears only if every sub-product is
			// also sold out (an empty list counts as all sold out); otherwise the countdown below
			// runs.
			if (product.isSellOut()) {
				boolean isShowTimer=false;
				if (!product.getHassub().equals("0")) {
					time.setText(text.append(this.getResources().getString(R.string.over_time)).append(product.getCloseTime()));
					linearTimer.setVisibility(View.VISIBLE);
					return;
				} else {
					List<Product> subPromotionList = product.getSubProductList();
					int length = subPromotionList.size();
					for (int i = 0; i < length; i++) {
						if(!subPromotionList.get(i).isSellOut()){
						    isShowTimer = true;
						    break;
						}else {
							isShowTimer = false;
					    }
					}
					
					if(!isShowTimer){
						time.setText(text.append(this.getResources().getString(R.string.over_time)).append(product.getCloseTime()));
						linearTimer.setVisibility(View.VISIBLE);
						return;
					}
					
				}
			}

			if (!product.getIsSk()) {
				long endTime = IxvilorApp.stringToTime(product.getEndTime());
				long curTime = IxvilorApp.app.getCurTime();

				// Ordinary deals count down to the end time. Once it has passed, the timer row is
				// hidden instead.
				if (endTime <= curTime) {
					if (linearTimer.getVisibility() == View.VISIBLE) {
						linearTimer.setVisibility(View.INVISIBLE);
					}
				} else {
					// Splits the remaining time into fields. For 90 061 000 ms: `totalSecond` is
					// 90061, `remainTime` is 1501 minutes, hours 25, minutes 1, seconds 1; then
					// days 1 and hours 1, giving "01", "01", "01", "01" with unit suffixes.
					long totalSecond = (endTime - curTime) / 1000;
					long remainTime = (endTime - curTime) / (60 * 1000);
					int remainHour = (int) (remainTime / 60);
					int remainMinite = (int) (remainTime % 60);
					int remainSecond = (int) (totalSecond % 60);

					int remainDay = remainHour / 24;
					remainHour = remainHour % 24;

					String hour = String.format("%02d", remainHour);
					String minute = String.format("%02d", remainMinite);
					String second = String.format("%02d", remainSecond);
					String day = String.format("%02d", remainDay);

					text.append(String.format("%s", day)).append(this.getResources().getString(R.string.day));

					text.append(String.format("%s", hour)).append(this.getResources().getString(R.string.hour));

					text.append(String.format("%s", minute)).append (this.getResources().getString(R.string.minute));

					text.append(String.format("%s", second)).append(this.getResources().getString(R.string.second));

					time.setText(text.toString());
					if (linearTimer.getVisibility() != View.VISIBLE) {
						linearTimer.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// Seckill products count down to the sale start time instead, using the same field
				// split.
				long skTime = IxvilorApp.stringToTime(product.getSkTime());
				long curTime = IxvilorApp.app.getCurTime();
				long totalSecond = (skTime - curTime) / 1000;
				long remainTime = (skTime - curTime) / (60 * 1000);
				int remainHour = (int) (remainTime / 60);
				int remainMinite = (int) (remainTime % 60);
				int remainSecond = (int) (totalSecond % 60);

				int remainDay = remainHour / 24;
				remainHour = remainHour % 24;

				// The difference is cast to `int` before taking the remainder. Any leftover
				// milliseconds round the seconds field up; for example, 2 500 ms left gives 2
				// seconds plus 500 ms, shown as 03.
				int mSecond = (int) (skTime - curTime) % 1000;
				if (mSecond > 0) {
					remainSecond = ++remainSecond;
				}

				// When the rounded seconds field is zero or less, a fixed message replaces the
				// countdown and the buy button is shown in place of the sold-out and not-started
				// buttons.
				if (remainSecond <= 0) {
					text.append("\ufffd\ufffd\u0271\ufffd\u047e\ufffd\ufffd\ufffd\u02bc");
					time.setText(text.toString());
					Button btnBuy = (Button) layout.findViewById(R.id.buy_button);
					Button btnBuyout = (Button) layout.findViewById(R.id.nobuy_button);
					Button btnBuyNoStart = (Button) layout.findViewById(R.id.button_nostart);
					btnBuy.setVisibility(View.VISIBLE);
					btnBuyout.setVisibility(View.INVISIBLE);
					btnBuyNoStart.setVisibility(View.INVISIBLE);
					if (linearTimer.getVisibility() != View.VISIBLE) {
						linearTimer.setVisibility(View.VISIBLE);
					}
				} else {
					String hour = String.format("%02d", remainHour);
					String minute = String.format("%02d", remainMinite);
					String second = String.format("%02d", remainSecond);
					String day = String.format("%02d", remainDay);

					text.append(String.format("%s", day)).append(this.getResources().getString(R.string.day));

					text.append(String.format("%s", hour)).append(this.getResources().getString(R.string.hour));

					text.append(String.format("%s", minute)).append(this.getResources().getString(R.string.minute));

					text.append(String.format("%s", second)).append(this.getResources().getString(R.string.second));

					time.setText(text.toString());

					if (linearTimer.getVisibility() != View.VISIBLE) {
						linearTimer.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
	static class ViewHolder {
		ScrollView oneProductView;
	}
	
	private void initScrollViews() {
		// Rebuilds the pool of four page layouts, clearing any earlier ones. These views are
		// reused by `instantiateItem` rather than inflated per page.
		if (pagerViewContentMap == null) {
			pagerViewContentMap = new HashMap<Integer, View>();
		}
		
		if (pagerViewContentMap != null && pagerViewContentMap.size() != 0) {
			pagerViewContentMap.clear();
		}
		
		for (int i = 0; i < 4; i++) {
			LinearLayout mView = (LinearLayout) mInflater.inflate(R.layout.product_content, null );
			
			pagerViewContentMap.put(i, mView);
		}
	}
	
	/**
	 * Fills a pooled page view from `product`; a null product leaves the view untouched. Every
	 * call also sets `IxvilorApp.app.curProduct`, so it ends up as the last page drawn.
	 */
	private View createProductView(Product product, View mView) {
		Logger.d("createProductView", product); 
		if (product != null) {
			dealProductHeader(mView, product);
			initButton(mView);
			
			IxvilorApp.app.curProduct = product;
			
			dealBuyButton(mView, product);
			dealMoreProduct(product, mView);
			
			LinearLayout ll = (LinearLayout)mView.findViewById(R.id.product_contentid);
			RelativeLayout rl = (RelativeLayout)mView.findViewById(R.id.product_loading);
			// An empty description URL shows the loading panel in place of the content. Highlights
			// and fine print are rendered as HTML and hidden when empty.
			if(!product.getDescUrl().equals("")){
				ll.setVisibility(View.VISIBLE);
				rl.setVisibility(View.GONE);
				if (product.getHighlights() != null && product.getHighlights().length() > 0) {
					TextView textView = (TextView) mView.findViewById(R.id.product_item_intro_tip);
					textView.setVisibility(View.VISIBLE);
					
					TextView textView1 = (TextView) mView.findViewById(R.id.product_item_intro);
					textView1.setText(Html.fromHtml(product.getHighlights()));
					textView1.setVisibility(View.VISIBLE);
				} else {
					TextView textView = (TextView) mView.findViewById(R.id.product_item_intro_tip);
					textView.setVisibility(View.GONE);
					
					TextView textView1 = (TextView) mView.findViewById(R.id.product_item_intro);
					textView1.setVisibility(View.GONE);
				}
				
				if (product.getFinePrint() != null && product.getFinePrint().length() > 0) {
					TextView textView = (TextView) mView.findViewById(R.id.product_item_wb_tip);
					textView.setVisibility(View.VISIBLE);
					
					TextView textView1 = (TextView) mView.findViewById(R.id.product_item_wb);
					textView1.setText(Html.fromHtml(product.getFinePrint()));
					textView1.setVisibility(View.VISIBLE);
				} else {
					TextView textView = (TextView) mView.findViewById(R.id.product_item_wb_tip);
					textView.setVisibility(View.GONE);
					
					TextView textView1 = (TextView) mView.findViewById(R.id.product_item_wb);
					textView1.setVisibility(View.GONE);
				}
			}else{
				ll.setVisibility(View.GONE);
				rl.setVisibility(View.VISIBLE);
				
			}
		}
	
		return mView;
	}
	
	private void dealProductHeader(View layout, Product product) {
		TextView textView = (TextView) layout.findViewById(R.id.product_item_text_intro);
		textView.setText(product.getMultipagetitle());
		
        BuyImageView buyImageView = (BuyImageView) layout.findViewById(R.id.product_item_img);
        Button reloadButton = (Button) layout.findViewById(R.id.product_item_img_btn);
		ProgressBar reloadProgressBar = (ProgressBar) layout.findViewById(R.id.product_item_img_prg);
		// The image view gets the spinner and reload button so it can show loading and retry
		// states. The main image is stretched to fit.
		buyImageView.setReloadView(reloadProgressBar, reloadButton);
		buyImageView.setUrl(product.getWcmimg(), IxvilorApp.app.productDefault, ScaleType.FIT_XY, ScaleType.FIT_XY);
		
		// for sina weibo share
		BuyImageView temp = (BuyImageView) layout.findViewById(R.id.temp_img);
		// This second image uses the same `getWmnimg()` URL that `setSinaweibo` hashes with MD5 to
		// find cached bytes for the share picture.
		temp.setUrl(product.getWmnimg(), IxvilorApp.app.productDefault, ScaleType.CENTER_INSIDE,
				ScaleType.CENTER_INSIDE); 
		
		TextView textView1 = (TextView) layout.findViewById(R.id.product_item_price_off);
		String priceOff = product.getPriceOff();
		textView1.setText(priceOff);

		TextView textView2 = (TextView) layout.findViewById(R.id.product_text_deal_count);
		String param = String.format("%s", product.getCurrentDealCount());
		String text = this.getResources().getString(R.string.already_buy_account_extra);
		// The count comes first, then the suffix. The count is bold and the suffix is 12dp; for
		// "128" plus a suffix, bold covers characters 0 to 3.
		text =param + text;
		SpannableStringBuilder ss = new SpannableStringBuilder(text);

		ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, param.length(),   
		                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new AbsoluteSizeSpan(12, true), param.length(),text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView2.setText(ss);
        
		
		
		//七天包退	
		String allowRefund = product.getSevenrefundallowed();
		ImageView allowRefundImageView = (ImageView) layout.findViewById(R.id.product_allowrefund);
		TextView protectDescribleViewOne = (TextView)layout.findViewById(R.id.protect_describle_one);
		// Only "1" and "0" change the seven-day refund badge and text; any other non-empty value
		// leaves the layout defaults.
		if(allowRefund!=null&&!allowRefund.equals("")){
			if(allowRefund.equals("1")){			
			    allowRefundImageView.setImageResource(R.drawable.sevenday);
			    protectDescribleViewOne.setText(getString(R.string.sevenday));
			}
			if(allowRefund.equals("0")){		
				allowRefundImageView.setImageResource(R.drawable.no_sevenday);
				protectDescribleViewOne.setText(getString(R.string.no_seven_returns));
			}
		}
		
				
		//过期退款
		String expirerefundallowed =product.getExpirerefundallowed();
		ImageView dueRefundImageView = (ImageView) layout.findViewById(R.id.product_due_allowrefund);
		TextView protectDescribleViewTwo = (TextView)layout.findViewById(R.id.protect_describle_two);
		if(expirerefundallowed!=null&&!expirerefundallowed.equals("")){
			// Only the "1" case forces this row visible. The "0" case swaps image and text but
			// keeps whatever visibility the pooled view already had.
			if(expirerefundallowed.equals("1")){
				dueRefundImageView.setVisibility(View.VISIBLE);
				protectDescribleViewTwo.setVisibility(View.VISIBLE);
				dueRefundImageView.setImageResource(R.drawable.returns);
				protectDescribleViewTwo.setText(getString(R.string.returns));
				
			}
			if(expirerefundallowed.equals("0")){
				dueRefundImageView.setImageResource(R.drawable.no_returns);
				protectDescribleViewTwo.setText(getString(R.string.no_due_returns));
			}
		}

		text = this.getResources().getString(R.string.money_tag)+product.getPrice();
		TextView textView3 = (TextView) layout.findViewById(R.id.product_item_price_raw);
		SpannableStringBuilder ss1 = new SpannableStringBuilder(text);
		// The original price is greyed in full, and the strikethrough starts at index 1 so the
		// first character stays unstruck.
		ss1.setSpan(new ForegroundColorSpan(0xff999999), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss1.setSpan(new StrikethroughSpan(), 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView3.setText(ss1);
		
		TextView textView4 = (TextView) layout.findViewById(R.id.product_item_price_discount);
		textView4.setText(product.getDiscount() + this.getString(R.string.dis));

		TextView textView5 = (TextView) layout.findViewById(R.id.product_item_price_cut);
		textView5.setText(this.getResources().getString(R.string.money_tag) + product.getCut());
	
	}
	
	
	private AlertDialog alertDialog = null;
	/**
	 * Shows a chooser only when sub-products exist. Row 0 is the main product and row i+1 is
	 * sub-product i. Each row records its `Product` and whether it is buyable (flag "0"); other
	 * rows get an extra label.
	 */
	private void showAlertDialog(final Product product) {
		if (product.getSubProductList() != null && product.getSubProductList().size() != 0) {
			final HashMap<Integer, HashMap<String, Object>> productsHashMap = new HashMap<Integer, HashMap<String, Object>>();
			HashMap<String, Object> oneProductMap = new HashMap<String, Object>();
			oneProductMap.put("data", product);
			productsHashMap.put(0, oneProductMap);

			List<Product> subPromotionList = product.getSubProductList();
			final String[] items = new String[subPromotionList.size() + 1];
			StringBuilder sb = new StringBuilder(30);
			String text = this.getResources().getString(R.string.yuan);
			
			sb.append(product.getDisplayshortname()).append(" ").append(product.getPriceOff()).append(text);
			if (product.getFlag() != null && product.getFlag().equals("0")) {
				oneProductMap.put("buy", true);
			} else {
				sb.append("(").append(this.getResources().getString(R.string.get_ticket)).append(")");
				oneProductMap.put("buy", false);
			}
			items[0] = sb.toString();
			sb.setLength(0);
			

			for (int i = 0; i < subPromotionList.size(); i++) {
				HashMap<String, Object> oneSubProductMap = new HashMap<String, Object>();
				productsHashMap.put(i + 1, oneSubProductMap);

				Product subPromotion = subPromotionList.get(i);
				oneSubProductMap.put("data", subPromotion);

				
				sb.append(subPromotion.getDisplayshortname()).append(" ").append(subPromotion.getPriceOff()).append(text);
				if (subPromotion.getFlag() != null && subPromotion.getFlag().equals("0")) {
					oneSubProductMap.put("buy", true);
				} else {
					sb.append("(").append(this.getResources().getString(R.string.get_ticket)).append(")");
					oneSubProductMap.put("buy", false);
				}
				
				items[i + 1] = sb.toString();
				sb.setLength(0);
			}

			if (alertDialog != null) {
				alertDialog.dismiss();
				alertDialog = null;
			}
			
			alertDialog = new AlertDialog.Builder(this).
			setTitle(this.getResources().getString(R.string.please_select)).setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						if (productsHashMap.get(which) != null) {
							HashMap<String, Object> oneSubProductMap = productsHashMap.get(which);
							boolean buy = (Boolean) oneSubProductMap.get("buy");
							if (buy) {
								IxvilorApp.app.curProduct = (Product) oneSubProductMap.get("data");
								Intent intent = new Intent(ProductActivity2.this, DealActivity.class);
								startActivity(intent);
							}
						}
					}
			}).
			show();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// A chooser left open when the user went on to `DealActivity` is closed on return.
		if (alertDialog != null && alertDialog.isShowing() && !isFinishing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	@Override
	public void onResume() {
		// Keeps the app-wide `isIndexPage` flag true only while this screen is in the foreground;
		// `onPause` clears it.
		IxvilorApp.app.isIndexPage = true;
		super.onResume();
	}
	
	/**
	 * Same preparation as `setSinaweibo`, but from the given product. It fills the share fields
	 * and writes the product image into `photoFile`.
	 */
	private void buyShareProduct(Product shareProduct) {
		if (shareProduct != null) {
			
			shareString = shareProduct.getMultipagetitle();
			promotionUrl =  shareProduct.getPromotionUrl();
			url = shareProduct.getWmnimg();
			Constants.weixinShareImgUrl = shareProduct.getWsdImg();
		
			String md5 = IxvilorApp.md5( url.getBytes());
			byte[] bytes = IxvilorApp.getBytesFromFile(md5);
			sendWeiboBitmap = getPicFromBytes(bytes);
			saveMyBitmap("temp", sendWeiboBitmap);
		}
	}
	
	// 购买按钮点击
	private void onBuy(Product product) {
		// The app's current product is taken from the page on screen; the product passed in only
		// drives the share data and the branch chosen below.
		IxvilorApp.app.curProduct = mData.get(mList.get(curSelectedPosition).getPid());
		
		buyShareProduct(product);
		// The "0" flag marks a product with sub-products, which opens the chooser. Others go
		// straight to `DealActivity`. Logged-out users are sent to login with a buy type that
		// differs between the two cases.
		if (product.getHassub().equals("0")) {
			if (IxvilorApp.app.isAccountLogon()) {
				showAlertDialog(product);

			} else {
				LoginParam buyLoginParam = new LoginParam();
				buyLoginParam.setType(LoginParam.TYPE_BUY_PRODUCT2);
				IxvilorApp.showLogin(ProductActivity2.this, buyLoginParam);
			}

		} else {
			if (IxvilorApp.app.isAccountLogon()) {							
				Intent intent = new Intent(this, DealActivity.class);
				startActivity(intent);

			} else {
				LoginParam buyLoginParam = new LoginParam();
				buyLoginParam.setType(LoginParam.TYPE_BUY);
				IxvilorApp.showLogin(ProductActivity2.this, buyLoginParam);
			}
		}
	}
	
	private void dealBuyButton(View layout, Product product) {
		
		Button btnBuy = (Button)layout.findViewById(R.id.buy_button);
		// Seckill products get a different button background. The product is stored as the
		// button's tag so the click buys exactly the product this page was drawn with.
		if(product.getIsSk()){
			btnBuy.setBackgroundResource(R.drawable.button_kill);
		}else{
		    btnBuy.setBackgroundResource(R.drawable.d_btn_buy);
		}
		btnBuy.setTag(product);
		btnBuy.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				onBuy((Product)v.getTag());
			}
		});
		
		Button btnBuyout = (Button)layout.findViewById(R.id.nobuy_button);
		Button btnBuyNoStart = (Button)layout.findViewById(R.id.button_nostart);
		
		long skTime = IxvilorApp.stringToTime(product.getSkTime());
		long curTime = IxvilorApp.app.getCurTime();
		
		// Exactly one of the buy, sold-out and not-started buttons ends visible. An unsold seckill
		// before its start time shows not-started; any other unsold product shows buy.
		if (!product.isSellOut()) {
			if(curTime<skTime&&product.getIsSk()){
				btnBuyNoStart.setVisibility(View.VISIBLE);
				btnBuyout.setVisibility(View.INVISIBLE);
				btnBuy.setVisibility(View.INVISIBLE);
			}else{
				btnBuy.setVisibility(View.VISIBLE);
				btnBuyout.setVisibility(View.INVISIBLE);
				btnBuyNoStart.setVisibility(View.INVISIBLE);
			}
		} else {
			btnBuy.setVisibility(View.INVISIBLE);
			btnBuyout.setVisibility(View.VISIBLE);
			btnBuyNoStart.setVisibility(View.INVISIBLE);
			// A sold-out parent with sub-products takes its state from the first unsold
			// sub-product. Note that it is compared against the parent's seckill time. If all are
			// sold out, the sold-out button stays.
			if(product.getHassub().equals("0"))
			{
				List<Product> subPromotionList =product.getSubProductList();
				int length=subPromotionList.size();
				for(int i=0;i<length;i++)
				{
					Product subPromotion =subPromotionList.get(i);
					if(!subPromotion.isSellOut())
					{
						if(curTime<skTime&&subPromotion.getIsSk()){
							btnBuyNoStart.setVisibility(View.VISIBLE);
							btnBuyout.setVisibility(View.INVISIBLE);
							btnBuy.setVisibility(View.INVISIBLE);
							return;
						}else{
							btnBuy.setVisibility(View.VISIBLE);
							btnBuyout.setVisibility(View.INVISIBLE);
							btnBuyNoStart.setVisibility(View.INVISIBLE);
							return;
						}					
					}
				}
			}
		}
	}
	
	private void dealMoreProduct(Product product,View layout) {
		
		FrameLayout morePorductLayout = (FrameLayout) layout.findViewById(R.id.more_prdocut_layout);
		// The list is built from the main product followed by each sub-product. With the "0" flag
		// but no sub-products, the panel's visibility is left as the pooled view had it.
		if (product.getHassub().equals("0")) {
			if (product.getSubProductList() != null && product.getSubProductList().size() != 0) {
				ArrayList<ProductShortInfo> displayProductList = new ArrayList<ProductShortInfo>();
				displayProductList.add(new ProductShortInfo(product.getDisplayshortname(), product.getPriceOff(), product.getDescUrl()));
				
				List<Product> subPromotionList = product.getSubProductList();
				int length = subPromotionList.size();
				for (int i = 0; i < length; i++) {
					Product subPromotion = subPromotionList.get(i);
					displayProductList.add(new ProductShortInfo(subPromotion.getDisplayshortname(), subPromotion.getPriceOff(), subPromotion.getDescUrl()));
				}

				morePorductLayout.setVisibility(View.VISIBLE);
				drawMoreProduct(layout, displayProductList);
			}
		} else {
			morePorductLayout.setVisibility(View.GONE);
		}
	}

	private void drawMoreProduct(View layout,ArrayList<ProductShortInfo> displayProductList) {
		LinearLayout morePorductLinear = (LinearLayout) layout.findViewById(R.id.more_prdocut_linear);
		morePorductLinear.removeAllViews();
		int length = displayProductList.size();
		// Two entries per row, so the row count rounds up. For example, 5 entries give 3 rows; in
		// the last row `dataPosition` is 4, and 4 + 2 <= 5 fails, so its second slot stays empty.
		int displayCount = length / 2;
		if (length % 2 != 0) {
			displayCount = displayCount + 1;
		}
		for (int i = 0; i < displayCount; i++) {
			int dataPosition = i * 2;
			LinearLayout oneLayout = (LinearLayout) mInflater.inflate( R.layout.more_product_item, null);

			ProductShortInfo firstDisplayProduct = displayProductList.get(dataPosition);
			LinearLayout shortLl1 = (LinearLayout) oneLayout.findViewById(R.id.product_short_ll1);
			shortLl1.setTag(firstDisplayProduct);
			// Row clicks go to the activity's own `onClick`, which reads the `ProductShortInfo`
			// from the tag.
			shortLl1.setOnClickListener(this);
			TextView shortNameTextView = (TextView) oneLayout.findViewById(R.id.product_short_name1);
			shortNameTextView.setText(firstDisplayProduct.displayShortName);
			TextView priceOffTextView = (TextView) oneLayout.findViewById(R.id.product_price_off1);
			String text = this.getResources().getString(R.string.yuan);

			priceOffTextView.setText(firstDisplayProduct.priceOff + text);

			if (dataPosition + 2 <= length) {
				ProductShortInfo secondDisplayProduct = displayProductList.get(dataPosition + 1);
				LinearLayout shortLl2 = (LinearLayout) oneLayout.findViewById(R.id.product_short_ll2);
				shortLl2.setTag(secondDisplayProduct);
				shortLl2.setOnClickListener(this);
				TextView shortNameTextView2 = (TextView) oneLayout.findViewById(R.id.product_short_name2);
				shortNameTextView2.setText(secondDisplayProduct.displayShortName);
				TextView priceOffTextView2 = (TextView) oneLayout.findViewById(R.id.product_price_off2);

				priceOffTextView2.setText(secondDisplayProduct.priceOff  + text);
			}
			morePorductLinear.addView(oneLayout);

			// A divider goes between rows, never after the last one.
			if (i < displayCount - 1) {
				ImageView imageView = new ImageView(this);
				imageView.setBackgroundResource(R.drawable.divideback);
				LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(lp);
				morePorductLinear.addView(imageView);
			}
		}

	}
	
	/**
	 * What one sub-product row shows: name and price, plus the description URL that a tap opens in
	 * `ProductDetailActivity`.
	 */
	public class ProductShortInfo {
		String displayShortName;
		String priceOff;
		String subUrl;

		public ProductShortInfo(String displayShortName, String priceOff,String subUrl) {
			this.displayShortName = displayShortName;
			this.priceOff = priceOff;
			this.subUrl = subUrl;
		}
	}
	
	@Override
	protected void onDestroy() {
		// The timer is stopped first so no more ticks are posted. The handlers also check
		// `isDestroyed()` for ticks already queued.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Nulling `mData` makes a pending `GetProductRunnable` skip the cached-detail path. The
		// handlers rely on `isDestroyed()` instead.
		mData.clear();
		mData = null;
		pagerViewContentMap.clear();
		pagerViewContentMap = null;
		mViewPager.destroyDrawingCache();
		super.onDestroy();
	}

	private AlertDialog builder;
	@Override
	public void onPause() {
		IxvilorApp.app.isIndexPage = false;
		super.onPause();
		if (builder != null) {
			builder = null;
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids match `onCreateOptionsMenu`: 0 closes child activities, 1 opens the dialer with
		// the service number, and 2 opens `MoreActivity`.
		switch (item.getItemId()) {
		case 0:
			IxvilorApp.app.closeChildActivity();
			break;
		case 1:			
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + IxvilorApp.app.SERVICE_PHONE_NUMBER));
			startActivity(callIntent);
			break;
		case 2:
			Intent intent = new Intent(this, MoreActivity.class);
			startActivity(intent);
			break;
		}
		return true;
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0,R.string.back_main).setIcon(R.drawable.main);
		menu.add(0, 1, 0,R.string.service).setIcon(R.drawable.service);
		menu.add(0, 2, 0,R.string.setting).setIcon(R.drawable.setting_img);
		return true;
	}
	
	private List<SimpleProduct> getData() {
		// Returns the app-wide list itself, not a copy.
		return IxvilorApp.app.simPros;
	}

	//新浪微博图片的链接
	String shareString="";
	String promotionUrl="";
	String url="";


	public void shareProduct(String pid) {
		
		// Stops with a "loading" toast when the pid has no entry, or when its entry has no
		// promotion URL yet after `setSinaweibo` runs.
		if (!mData.containsKey(pid)) {
			UIUtil.showToast(R.string.get_recommend_load);
			return;
		}
		    
		setSinaweibo(pid);
		
		if(promotionUrl.equals("")){
			UIUtil.showToast(R.string.get_recommend_load);
			return;
		}

		// `photoFile` holds the image just written by `setSinaweibo`; the share screen also
		// receives the image URL and the stored tokens.
		Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("photoFile", photoFile);
        intent.putExtra("shareString", shareString);
        intent.putExtra("promotionUrl", promotionUrl);
        intent.putExtra("token", token);
        intent.putExtra("isFromBuy", false); 
        intent.putExtra("tokenSecret", tokenSecret);
        intent.putExtra("photoUrl",url);
        startActivity(intent);	
	}

	private void setSinaweibo(String pid) {
		Logger.s("-----mData.size()------"+mData.size());
		// Copies the product's title, promotion URL and image URL into the share fields and sets
		// the global share image URL. It then decodes bytes read for the MD5 of the image URL and
		// writes them into `photoFile`. The `url` must be non-null for `getBytes()`.
		if (!mData.containsKey(pid)) {
			return;
		}
		Product shareProduct = mData.get(pid);
		if (shareProduct != null) {
			
			shareString = shareProduct.getMultipagetitle();
			promotionUrl =  shareProduct.getPromotionUrl();
			url = shareProduct.getWmnimg();
			Constants.weixinShareImgUrl = shareProduct.getWsdImg();

			String md5 = IxvilorApp.md5( url.getBytes());
			byte[] bytes = IxvilorApp.getBytesFromFile(md5);
			sendWeiboBitmap = getPicFromBytes(bytes);
			saveMyBitmap("temp", sendWeiboBitmap);
	        
		}
	}
	
	/**
	 * Always writes to `photoFile` as JPEG at quality 50. With a null bitmap the file is still
	 * opened, which truncates it, and then closed. All exceptions are swallowed.
	 */
	public void saveMyBitmap(String bitName, Bitmap mBitmap) {
		FileOutputStream fos = null;
		try {
			File file = new File(photoFile);
			fos = new FileOutputStream(file);
			if (mBitmap != null) {
				if (mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos)) {
					fos.flush();
					fos.close();
					fos = null;
				}
			}
		} catch (Exception e) {
		}
		// Closes the stream when compression failed or threw before the close inside the try.
		if (fos != null) {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}
	
	public Bitmap getPicFromBytes(byte[] bytes) {
		Bitmap bitmap = null;
		if (bytes != null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Decodes at full size. An `Error` such as running out of memory is caught, a garbage
			// collection is requested, and null is returned, just as for null input.
			opts.inSampleSize = 1;
			try {
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,opts);
			} catch (Error e) {
				System.gc();
			} catch (Exception e) {
			}
		}
		return bitmap;
	}
	
	public void initData(){
		List<BindInfo> bindList = IxvilorApp.app.bindList;
		if (bindList!=null&&bindList.size() > 0) {
			// When several bindings come from "sina", the last one's tokens win.
			for (BindInfo bindInfo : bindList) {
				String usersrc = bindInfo.getUsersrc();
				if (usersrc!=null&&usersrc.equals("sina")) {
					token = bindInfo.getAuthToken();
					tokenSecret = bindInfo.getAuthTokenSecret();
				}
			}
		}
		
		

	}

    public void synTime(){
    	// The dialog appears first, with `mSuHandler` as its handler, so the 60-second cancel rule
    	// also covers the clock sync.
    	showSynTimeProgressDialog();
    	new SynTimeThread().start();
    }
    
    private void showSynTimeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		String msg = this.getResources().getString(R.string.syn_time);
		progressStartTick = SystemClock.elapsedRealtime();
		progressDialog = IxvilorApp.showBuyProgressDialog(this, msg, mSuHandler);
	}
    
    public void onSynTimeFinished(){
    	
    }
    
    class SynTimeThread extends Thread {
    	
    	public SynTimeThread(){}
    	
    	@Override
		public void run() {
			// Runs the network clock sync off the main thread. `getCurTime()` in the countdowns is
			// then read on the app side.
			IxvilorApp.app.netAgent.doSynTime(false);	    			
		}    	
    }
    
	/**
	 * Loads full detail for the product selected when the runnable runs. A URL given to the
	 * constructor overrides that product's own detail URL, which is how the "/prm/" retry is made.
	 */
	class GetProductRunnable implements Runnable {
		private String url;
		
		private SimpleProduct pro;
		public GetProductRunnable(){}
		public GetProductRunnable(String url)
		{
			this.url=url;
		}
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = GETPRODUCT;
			
			// Reads `curSelectedPosition` on the pool thread at run time, so a swipe before it
			// runs makes it fetch the newer page.
			pro = mList.get(curSelectedPosition);
			if (null == url || url.equals("")) {
				url = mList.get(curSelectedPosition).getDurl();
			}

			//近期频道 数字为null 转为 int 报 java.lang.NumberFormatException
			int productId;
			try {
				// A pid that is not a number, such as a null one from the near channel, ends the
				// task silently.
				productId = Integer.parseInt(pro.getPid());
			} catch (Exception e) {
				return;
			}
			msg.arg1 = productId;
			
			if (mData == null || pro == null) {
			} else {
				Product product = mData.get(pro.getPid());
				// An entry with an empty deal end time is treated as needing a fetch. Otherwise
				// the entry already holds detail, so the page is redrawn on the main thread
				// without any request.
				if (product == null || product.getDealEndTime().equals("")) {
					//需要重新获取产品数据	
				} else {
					//已有详细产品数据 设置即可
					final Product pdt = product;
					mSuHandler.post(new Runnable() {				
						@Override
						public void run() {
							if (isDestroyed()) {
								return;
							}
							mData.put(pdt.getId(), pdt);
							Logger.d("excute - - over", "excute - - over" + String.valueOf(pdt));
							View view = mViewPager.findViewWithTag(curSelectedPosition);
							// As in `mSuHandler`, the page is redrawn only if it still shows this
							// pid. The timer restarts so the countdown picks up the detailed
							// times.
							if (mList.get(curSelectedPosition).getPid().equals(pdt.getId())) {							
								if (view != null) {
									createProductView(pdt, view);
								}

								beginTimer();
							}
						}
					});	
					return;
				}
				
			}
			
			XML2Product xml2Product = new XML2Product();		
			//如果内存中有url对应的product数据 设置后直接退出
			if(IxvilorApp.app.isRefreshData==false && InfoLoader.loadCachString(url, xml2Product, false, PRODUCTDES)!=null) {
				msg.obj = xml2Product;
				mSuHandler.sendMessage(msg);					
			} else {
				// `arg2` tags the request type for `HttpAgent`.
				msg.arg2 = PRODUCTDES;
				Logger.d("pro.getDurl()", url);
				HttpAgent.get(url, true, msg, xml2Product, mLstener);								
			}									
		}
	}
	
	/**
	 * Loads one further page of summaries into parser `t`, then returns them in the prepared
	 * `MSG_MORE` message.
	 */
	class DataThread<T extends XML2Obj<SimpleProduct>> extends Thread {
		private Message msg;
		private String url;
		private T t;
		public DataThread(String url, Message msg, T t) {
			this.url = url;
			this.msg = msg;
			this.t = t;
		}
		@Override
		public void run() {
			// Treats a page count below 1 as one page already loaded.
			if (curPage < 1) {
				curPage = 1;
			}
			// Fetches only while another page exists. For example, `curPage` 2 with `curTotal` 3
			// passes, but `curPage` 3 does nothing.
			if (curPage + 1 <= curTotal) {
				if(IxvilorApp.app.curChannelIndex == 0){
					// Only channel 0 tries the cache before the network.
					if (InfoLoader.loadCachString(url, t, false, IndexActivity.INDEX) != null) {
						msg.obj = t;
						mSuHandler.sendMessage(msg);
						return;
					}
					msg.arg2 = IndexActivity.INDEX;
				}
				HttpAgent.get(url, true, msg, t, mLstener);
			}
		}
	}
	
	class GetProductListener implements RequestListener{
		@Override
		public void doSucceed(final Message msg) {
			try{
				// The message built by the requester is forwarded as is. If sending throws, a new
				// `Message` with the same `what`, `arg1` and `obj` is sent instead; `arg2` is not
				// copied.
				mSuHandler.sendMessage(msg);
			}catch (Exception e) {
				Message message = new Message();
				message.what = msg.what;
				message.arg1 = msg.arg1;
				message.obj = msg.obj;
				mSuHandler.sendMessage(message);	
			}					
		}
		@Override
		public void doFailed(final Message msg) {			
			try{
				// Failures follow the same path but go to `mFailHandler`.
				mFailHandler.sendMessage(msg);
			}catch(Exception e){
				Message message = new Message();
				message.what = msg.what;
				message.arg1 = msg.arg1;
				message.obj = msg.obj;
				mFailHandler.sendMessage(message);
			}	
		}
		
	}
	
	//指向保存近期频道的品牌信息 一定要是 IxvilorApp.app.xml2NearBranch
	public void saveFile(XML2Obj obj) {
		// Only channel 4 is handled. It copies branch coordinates onto the products, then either
		// adopts `obj` as the app's near-branch store or merges it into the existing one. A
		// non-null `obj` must be an `XML2NearBranch`.
		switch ( IxvilorApp.app.curChannelIndex ) {
            case 4:
    	        if( obj != null ) {
    		        initXml2Near((XML2NearBranch)obj);
    		        if( IxvilorApp.app.xml2NearBranch == null ) {
    			        IxvilorApp.app.xml2NearBranch = (XML2NearBranch)obj;
    		        } else {
    			        IxvilorApp.app.xml2NearBranch.add((XML2NearBranch)obj);
    		        }
    		    
    	        }
    	        break;
            default:
    	        break;
		}

	}
	
	//若 近期 频道  则 给products添加 上 nearbranch的坐标.
	private void initXml2Near(XML2NearBranch near) {
		// Branches with an empty latitude or longitude, or without products, are skipped.
		// Otherwise each product gets the branch's coordinates and a combined geo string; for
		// example, "31.2" and "121.5" give "31.2,121.5".
		if (near.getSize() > 0 ) {
			List<NearBranch> list = near.getNearBranchs();
			if (list != null ) {
				for (int i = 0; i < list.size(); i++ ) {
					NearBranch nb = list.get(i);
					if (nb.getLat().equals("") || nb.getLon().equals("") || nb.getList() == null) {
						
					} else {
						List<SimpleProduct> sps = nb.getList();
						for ( SimpleProduct sp : sps) {
							sp.setLat(nb.getLat());
							sp.setLon(nb.getLon());
							sp.setGeo(nb.getLat() +"," + nb.getLon());
						}
					}
				}
			}
			
		}
		
	}
	
	private void sortNear(List<SimpleProduct> simpleProducts){
		if (simpleProducts != null) {
			if (cibd == null) {
				cibd = new ComparatorInfoByDistance<SimpleProduct>();
			}

			// Sorts the list in place by distance from the user's current location, so the pager
			// order follows distance.
			cibd.setParams(IxvilorApp.app.userInfo.getLocation().getLatitude(), IxvilorApp.app.userInfo.getLocation().getLongitude());
			Collections.sort(simpleProducts, cibd);
			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, not a key repeat, while `isFromService` is set is redirected
		// to `IndexActivity`. Everything else uses the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0&&isFromService)
		{
			Intent buyIntent = new Intent(ProductActivity2.this, IndexActivity.class);
			startActivity(buyIntent);
			finish();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	public class ViewPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			// Detaches the page and forgets it in `contentMap`, so the countdown stops looking for
			// it. The pooled view itself stays in `pagerViewContentMap`.
			View layout = contentMap.get(position);
			((ViewPager)container).removeView(layout);
			contentMap.remove(position);
		}

		@Override
		public void finishUpdate(View container) {
			
		}

		@Override
		public int getCount() {
			// The page count follows `mData`, which is why every `mList` change must go through
			// `initList` before the adapter is notified.
			return mData != null && mData.size() != 0 ? mData.size() : 0;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Indexes `mList` by position but reads the product from `mData`. A product still
			// missing gives an untouched pooled view.
			String id = mList.get(position).getPid();
			final Product product = mData.get(id);
			
			//获取初始化生成的视图
			View mView = pagerViewContentMap.get(position%pagerViewContentMap.size());			
			//创建产品界面
			mView = createProductView(product, mView);
			// The tag is what `findViewWithTag(curSelectedPosition)` matches when detail arrives.
			mView.setTag(position);
			TextView time = (TextView) mView.findViewById(R.id.product_text_timer_value); 
			// Clears any countdown left by the pooled view's previous page until the next tick
			// fills it.
			time.setText("");
			contentMap.put(position, mView);
			mViewPager.addView(mView, 0);			
			return mView;
		}
		
		
		@Override
		public boolean isViewFromObject(View view, Object object) {		
			return view==object;
		}
		
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}
						
		@Override
		public Parcelable saveState() {		
			// Returning null means the pager keeps no adapter state across recreation.
			return null;
		}
		
		@Override
		public void startUpdate(View container) {
		
		}		
	}

		@Override
		public void onClick(View v) {
			// The tag is the `ProductShortInfo` set in `drawMoreProduct`. Its detail URL opens in
			// `ProductDetailActivity`; if building the extras throws, the screen opens without
			// them.
			ProductShortInfo info = (ProductShortInfo) v.getTag();
			Intent intent = new Intent(ProductActivity2.this,ProductDetailActivity.class);
			try {
				Bundle bundle = new Bundle();
				bundle.putString("url",info.subUrl);
				intent.putExtras(bundle);
			} catch (Exception e) {
				
			}
			startActivity(intent);
		}
}

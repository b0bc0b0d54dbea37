/*
 * Shows a swipeable pager of product pages for IxvilorApp.app.curProduct, together with the list
 * that contains it for channels 4 to 7. ViewPagerAdapter inflates each page and fills it through
 * createProductView, keeping live views in contentMap by position. A page whose product has no
 * dealEndTime fetches details through GetProductRunnable; the result returns to mHandler, replaces
 * the list entry and redraws the page if it is still attached. A Timer posts message 0 every
 * second so onTimerStarting updates the countdown of the selected page. Buying goes through onBuy,
 * and sharing first writes the cached small image to photoFile.
 */
package com.ixvilor.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.model.Constants;
import com.ixvilor.group.mine.model.LoginParam;
import com.ixvilor.group.mine.parser.XML2Product;
import com.ixvilor.group.mine.utils.InfoLoader;
import com.ixvilor.group.mine.utils.UIUtil;
import com.ixvilor.group.mine.utils.http.HttpAgent;
import com.ixvilor.group.mine.utils.http.HttpAgent.RequestListener;
import com.ixvilor.group.mine.widget.BuyImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 单个商品的详情（界面同 ProductActivity2）。商品是 IxvilorApp.app.curProduct，从提醒通知来时是 "product"。
 * 调用者把同一列表放在 xml2ProductMap 里（附近 "near"、搜索 "search"、子商品 "sub"、专题 "topics"），
 * 可以左右翻看列表里的其他商品
 */
public class ProductActivity extends AutoActivity implements OnClickListener {
	/**
	 * what of a detail-fetch message; the timer tick uses what 0 instead.
	 */
	public final static int GETPRODUCT = 1000;

	private LayoutInflater mInflater = null;
	private List<Product> mList;
	/**
	 * Index into mList of the page shown; kept in step with the pager and with curProduct by
	 * onPageSelected.
	 */
	private int curSelectedPosition = 0;
	/**
	 * True when opened with "isProFromService"; then getData ignores the shared lists and goBack
	 * opens IndexActivity.
	 */
	private boolean isFromService = false;

	private TextView pageNumTextView;
	private ViewPager mViewPager = null;
	/**
	 * Only pages the pager has instantiated are present, since destroyItem removes them. Ticks and
	 * fetch results for pages swiped far away find no view and skip the redraw.
	 */
	private Map<Integer, View> contentMap = new HashMap<Integer, View>();
	private GetProductListener mListener;

	private Timer timer = null;
	private AlertDialog alertDialog = null;

	/**
	 * Fixed path under the app root that saveShareImage overwrites and ShareActivity receives.
	 */
	private String photoFile = IxvilorApp.app.IxvilorRoot + "/temp.jpg";

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isDestroyed()) {
				return;
			}
			switch (msg.what) {
			// Timer tick, sent every second by beginTimer's TimerTask.
			case 0:
				onTimerStarting();
				break;
			case GETPRODUCT:
				int position = msg.arg1;
				XML2Product xml2Product = (XML2Product) msg.obj;
				// The new product is matched by the id of the entry still at this position. If the
				// parsed result has no product with that id, the list and page stay unchanged.
				Product product = xml2Product.getProduct(mList.get(position).getId());
				if (product != null) {
					mList.set(position, product);
					View view = contentMap.get(position);
					// If the page is no longer attached only mList is updated, and instantiateItem
					// draws the new data the next time it is built.
					if (view != null) {
						createProductView(product, view);
					}
				}
				break;
			}
		}
	};

	/**
	 * Any failed request shows the timeout toast; the message content is not read.
	 */
	private Handler mFailHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isDestroyed()) {
				UIUtil.showToast(R.string.downdata_timeout);
			}
		}
	};

	/**
	 * The "product" extra replaces curProduct only when "isProFromService" is set. The title comes
	 * from "name", then "topics_name", then channel 4 or 5; otherwise the layout's default title
	 * stays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mInflater = getLayoutInflater();
		mListener = new GetProductListener();

		Bundle extras = getIntent().getExtras();
		String titleName = null;
		if (extras != null) {
			isFromService = extras.getBoolean("isProFromService", false);
			if (isFromService && extras.getSerializable("product") != null) {
				IxvilorApp.app.curProduct = (Product) extras.getSerializable("product");
			}
			if (extras.getString("name") != null) {
				titleName = extras.getString("name");
			} else if (extras.getString("topics_name") != null) {
				titleName = extras.getString("topics_name");
			}
		}
		if (titleName == null) {
			if (IxvilorApp.app.curChannelIndex == 4) {
				titleName = getString(R.string.circum);
			} else if (IxvilorApp.app.curChannelIndex == 5) {
				titleName = getString(R.string.search_title);
			}
		}
		TextView titleTextView = (TextView) findViewById(R.id.title);
		if (titleName != null) {
			titleTextView.setText(titleName);
		}

		ImageView backLayout = (ImageView) findViewById(R.id.back);
		backLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
		Button shareButton = (Button) findViewById(R.id.product_item_share);
		shareButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!IxvilorApp.app.isNetWorkAvailable()) {
					Toast.makeText(ProductActivity.this, R.string.try_connect, Toast.LENGTH_LONG).show();
				} else {
					// Shares the product on the page being shown, not necessarily the one the
					// screen was opened with.
					shareProduct(mList.get(curSelectedPosition));
				}
			}
		});
		// 单个商品没有“更多”
		findViewById(R.id.more).setVisibility(View.GONE);
		pageNumTextView = (TextView) findViewById(R.id.product_text_page);

		// getData returns a list containing curProduct, so indexOf normally finds it; Math.max
		// turns a -1 into the first page.
		mList = getData();
		curSelectedPosition = Math.max(0, mList.indexOf(IxvilorApp.app.curProduct));

		mViewPager = new ViewPager(this);
		LinearLayout viewPagerParent = (LinearLayout) findViewById(R.id.viewPagerParent);
		viewPagerParent.addView(mViewPager);
		mViewPager.setAdapter(new ViewPagerAdapter());
		mViewPager.setCurrentItem(curSelectedPosition);
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			public void onPageScrollStateChanged(int arg0) {
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			// Swiping makes the new page's product the app-wide curProduct, so buy and share act
			// on it.
			public void onPageSelected(int position) {
				curSelectedPosition = position;
				IxvilorApp.app.curProduct = mList.get(position);
				changePageNumTextView();
			}
		});
		changePageNumTextView();

		// Only for flash-sale products, netAgent.doSynTime runs on a separate thread, because
		// their buy button and countdown compare against getCurTime().
		if (IxvilorApp.app.curProduct.getIsSk()) {
			new Thread() {
				public void run() {
					IxvilorApp.app.netAgent.doSynTime(false);
				}
			}.start();
		}
		// The first tick is posted at once (delay 0), then once per second until onDestroy cancels
		// the timer.
		beginTimer();
	}

	/**
	 * 调用者放在 xml2ProductMap 里的列表（要包含当前商品），否则只有当前商品
	 */
	private List<Product> getData() {
		// Channels 4, 5, 6 and 7 use the lists saved under "near", "search", "sub" and "topics". A
		// saved list is taken only when not opened from a notification and only if it contains the
		// current product. For example, a 30-item search list that holds it gives 30 pages, while
		// channel 3 gives a single page.
		List<Product> list = new ArrayList<Product>();
		Product cur = IxvilorApp.app.curProduct;
		String key = null;
		switch (IxvilorApp.app.curChannelIndex) {
		case 4:
			key = "near";
			break;
		case 5:
			key = "search";
			break;
		case 6:
			key = "sub";
			break;
		case 7:
			key = "topics";
			break;
		}
		if (!isFromService && key != null && IxvilorApp.app.xml2ProductMap != null) {
			XML2Product xml2Product = IxvilorApp.app.xml2ProductMap.get(key);
			if (xml2Product != null && xml2Product.getList() != null && xml2Product.getList().contains(cur)) {
				list.addAll(xml2Product.getList());
			}
		}
		if (list.size() == 0) {
			list.add(cur);
		}
		return list;
	}

	private void changePageNumTextView() {
		// One-based position, for example "3/30" on the third of thirty pages.
		pageNumTextView.setText(String.format("%d/%d", curSelectedPosition + 1, mList.size()));
	}

	/**
	 * Both the back button and the back key end here. From a notification it starts IndexActivity
	 * before finishing; otherwise it reports RESULT_OK to the caller.
	 */
	private void goBack() {
		if (isFromService) {
			Intent intent = new Intent(this, IndexActivity.class);
			startActivity(intent);
		} else {
			setResult(RESULT_OK);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checking repeatCount == 0 means a held-down back key calls goBack only once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void beginTimer() {
		// TimerTask runs on the timer's own thread, so it only posts to mHandler and all view work
		// happens on the UI thread.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
			}
		}, 0, 1000);
	}

	/**
	 * 列表里的商品没有详情时（dealendtime 为空）按 durl 取详情
	 */
	class GetProductRunnable implements Runnable {
		private int position;
		private String url;

		GetProductRunnable(int position, String url) {
			this.position = position;
			this.url = url;
		}

		/**
		 * If isRefreshData is false and InfoLoader returns a cached copy, the message is sent
		 * straight to mHandler. Otherwise HttpAgent fetches the url with the message tagged
		 * PRODUCTDES in arg2, and the reply comes back through mListener.
		 */
		public void run() {
			XML2Product t = new XML2Product();
			Message msg = mHandler.obtainMessage(GETPRODUCT);
			msg.arg1 = position;
			if (!IxvilorApp.app.isRefreshData && InfoLoader.loadCachString(url, t, false, ProductActivity2.PRODUCTDES) != null) {
				msg.obj = t;
				mHandler.sendMessage(msg);
			} else {
				msg.arg2 = ProductActivity2.PRODUCTDES;
				HttpAgent.get(url, true, msg, t, mListener);
			}
		}
	}

	/**
	 * Routes the outcome of HttpAgent requests: success goes to mHandler as GETPRODUCT, failure to
	 * mFailHandler.
	 */
	class GetProductListener implements RequestListener {
		public void doSucceed(Message msg) {
			mHandler.sendMessage(msg);
		}

		public void doFailed(Message msg) {
			mFailHandler.sendMessage(msg);
		}
	}

	/**
	 * Fills a page view in place and returns it; a detail-fetch result calls it again on the same
	 * view. Click listeners read the Product from the view tags, so that second call also rebinds
	 * them to the new product.
	 */
	private View createProductView(Product product, View mView) {
		dealProductHeader(mView, product);
		dealBuyButton(mView, product);
		dealMoreProduct(product, mView);

		RelativeLayout productDetailButton = (RelativeLayout) mView.findViewById(R.id.product_detail);
		productDetailButton.setTag(product);
		productDetailButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ProductActivity.this, ProductDetailActivity.class);
				intent.putExtra("url", ((Product) v.getTag()).getDescUrl());
				startActivity(intent);
			}
		});
		RelativeLayout retailerDetailButton = (RelativeLayout) mView.findViewById(R.id.retailer_detail);
		retailerDetailButton.setTag(product);
		retailerDetailButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ProductActivity.this, RetailerDetailActivity.class);
				intent.putExtra("product", (Product) v.getTag());
				startActivity(intent);
			}
		});

		LinearLayout ll = (LinearLayout) mView.findViewById(R.id.product_contentid);
		RelativeLayout rl = (RelativeLayout) mView.findViewById(R.id.product_loading);
		// A non-empty description url is taken to mean details are present, so the content is
		// shown; an empty one shows the loading placeholder. getDescUrl must not be null here.
		if (!product.getDescUrl().equals("")) {
			ll.setVisibility(View.VISIBLE);
			rl.setVisibility(View.GONE);
			showHtml(mView, R.id.product_item_intro_tip, R.id.product_item_intro, product.getHighlights());
			showHtml(mView, R.id.product_item_wb_tip, R.id.product_item_wb, product.getFinePrint());
		} else {
			ll.setVisibility(View.GONE);
			rl.setVisibility(View.VISIBLE);
		}
		return mView;
	}

	/**
	 * Both the heading and the text are hidden when the HTML is null or empty, so empty sections
	 * leave no stray title.
	 */
	private void showHtml(View layout, int tipId, int textId, String html) {
		TextView tip = (TextView) layout.findViewById(tipId);
		TextView text = (TextView) layout.findViewById(textId);
		if (html != null && html.length() > 0) {
			tip.setVisibility(View.VISIBLE);
			text.setText(Html.fromHtml(html));
			text.setVisibility(View.VISIBLE);
		} else {
			tip.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
		}
	}

	private void dealProductHeader(View layout, Product product) {
		TextView titleView = (TextView) layout.findViewById(R.id.product_item_text_intro);
		titleView.setText(product.getMultipagetitle());

		BuyImageView buyImageView = (BuyImageView) layout.findViewById(R.id.product_item_img);
		Button reloadButton = (Button) layout.findViewById(R.id.product_item_img_btn);
		ProgressBar reloadProgressBar = (ProgressBar) layout.findViewById(R.id.product_item_img_prg);
		buyImageView.setReloadView(reloadProgressBar, reloadButton);
		buyImageView.setUrl(product.getWcmimg(), IxvilorApp.app.productDefault, ScaleType.FIT_XY, ScaleType.FIT_XY);
		addImageView(buyImageView);

		// 分享到微博用的小图
		BuyImageView temp = (BuyImageView) layout.findViewById(R.id.temp_img);
		temp.setUrl(product.getWmnimg(), IxvilorApp.app.productDefault, ScaleType.CENTER_INSIDE, ScaleType.CENTER_INSIDE);
		addImageView(temp);

		TextView priceOffView = (TextView) layout.findViewById(R.id.product_item_price_off);
		priceOffView.setText(product.getPriceOff());

		TextView dealCountView = (TextView) layout.findViewById(R.id.product_text_deal_count);
		// The sold count is bold and the suffix is 12 dp. For a count of 135 the text is "135"
		// plus the suffix, with bold over the first 3 characters.
		String param = String.format("%s", product.getCurrentDealCount());
		String text = param + getString(R.string.already_buy_account_extra);
		SpannableStringBuilder ss = new SpannableStringBuilder(text);
		ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, param.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new AbsoluteSizeSpan(12, true), param.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		dealCountView.setText(ss);

		// 七天包退
		String allowRefund = product.getSevenrefundallowed();
		ImageView allowRefundImageView = (ImageView) layout.findViewById(R.id.product_allowrefund);
		TextView protectOne = (TextView) layout.findViewById(R.id.protect_describle_one);
		// Only "1" and "0" are handled; any other value, or null, leaves the layout's own image
		// and text.
		if (allowRefund.equals("1")) {
			allowRefundImageView.setImageResource(R.drawable.sevenday);
			protectOne.setText(R.string.sevenday);
		} else if (allowRefund.equals("0")) {
			allowRefundImageView.setImageResource(R.drawable.no_sevenday);
			protectOne.setText(R.string.no_seven_returns);
		}

		// 过期退款
		String expireRefund = product.getExpirerefundallowed();
		ImageView dueRefundImageView = (ImageView) layout.findViewById(R.id.product_due_allowrefund);
		TextView protectTwo = (TextView) layout.findViewById(R.id.protect_describle_two);
		// Only the "1" branch makes these views visible; the "0" branch changes image and text but
		// keeps the layout's visibility.
		if (expireRefund.equals("1")) {
			dueRefundImageView.setVisibility(View.VISIBLE);
			protectTwo.setVisibility(View.VISIBLE);
			dueRefundImageView.setImageResource(R.drawable.returns);
			protectTwo.setText(R.string.returns);
		} else if (expireRefund.equals("0")) {
			dueRefundImageView.setImageResource(R.drawable.no_returns);
			protectTwo.setText(R.string.no_due_returns);
		}

		// The original price is all grey, while the strikethrough starts at index 1, leaving the
		// first character of the money tag unstruck.
		text = getString(R.string.money_tag) + product.getPrice();
		TextView priceRawView = (TextView) layout.findViewById(R.id.product_item_price_raw);
		SpannableStringBuilder ss1 = new SpannableStringBuilder(text);
		ss1.setSpan(new ForegroundColorSpan(0xff999999), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss1.setSpan(new StrikethroughSpan(), 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		priceRawView.setText(ss1);

		TextView discountView = (TextView) layout.findViewById(R.id.product_item_price_discount);
		discountView.setText(product.getDiscount() + getString(R.string.dis));
		TextView cutView = (TextView) layout.findViewById(R.id.product_item_price_cut);
		cutView.setText(getString(R.string.money_tag) + product.getCut());
	}

	/**
	 * 可以买：购买按钮；卖完（含全部子商品卖完）：已售完；秒杀未开始：未开始
	 */
	private void dealBuyButton(View layout, Product product) {
		// The button background depends only on whether the product is a flash sale; the tag
		// carries the product to onBuy.
		Button btnBuy = (Button) layout.findViewById(R.id.buy_button);
		btnBuy.setBackgroundResource(product.getIsSk() ? R.drawable.button_kill : R.drawable.d_btn_buy);
		btnBuy.setTag(product);
		btnBuy.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBuy((Product) v.getTag());
			}
		});
		Button btnBuyout = (Button) layout.findViewById(R.id.nobuy_button);
		Button btnBuyNoStart = (Button) layout.findViewById(R.id.button_nostart);

		// The start time comes from the shown product, even when the buyable entry turns out to be
		// a sub-product.
		long skTime = IxvilorApp.stringToTime(product.getSkTime());
		long curTime = IxvilorApp.app.getCurTime();
		Product buyable = null;
		// A sold-out product with getHassub() equal to "0" falls back to its first sub-product not
		// sold out. If the product is sold out, its subs are [sold out, available] and its hassub
		// is "0", then buyable is the second sub.
		if (!product.isSellOut()) {
			buyable = product;
		} else if (product.getHassub().equals("0")) {
			for (Product sub : product.getSubProductList()) {
				if (!sub.isSellOut()) {
					buyable = sub;
					break;
				}
			}
		}
		// All three are hidden first and then exactly one is shown, so calling this again from the
		// timer cleanly swaps "not started" for "buy".
		btnBuy.setVisibility(View.INVISIBLE);
		btnBuyout.setVisibility(View.INVISIBLE);
		btnBuyNoStart.setVisibility(View.INVISIBLE);
		if (buyable == null) {
			btnBuyout.setVisibility(View.VISIBLE);
		} else if (curTime < skTime && buyable.getIsSk()) {
			btnBuyNoStart.setVisibility(View.VISIBLE);
		} else {
			btnBuy.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 有子商品时，列出本商品和子商品的简称与价格，点击看详情
	 */
	private void dealMoreProduct(Product product, View layout) {
		// The block shows only when getHassub() is "0" and at least one sub-product exists.
		FrameLayout moreProductLayout = (FrameLayout) layout.findViewById(R.id.more_prdocut_layout);
		if (!product.getHassub().equals("0") || product.getSubProductList().size() == 0) {
			moreProductLayout.setVisibility(View.GONE);
			return;
		}
		List<Product> shortList = new ArrayList<Product>();
		shortList.add(product);
		shortList.addAll(product.getSubProductList());
		LinearLayout moreProductLinear = (LinearLayout) layout.findViewById(R.id.more_prdocut_linear);
		moreProductLinear.removeAllViews();
		String yuan = getString(R.string.yuan);
		// Two entries per row. Five entries (the product and four subs) give rows (0,1), (2,3) and
		// (4). Dividers follow only the first two rows, since i + 2 < 5 holds for i = 0 and 2 but
		// not 4, and the single last row keeps the layout's default second cell.
		for (int i = 0; i < shortList.size(); i += 2) {
			LinearLayout oneLayout = (LinearLayout) mInflater.inflate(R.layout.more_product_item, null);
			Product first = shortList.get(i);
			View ll1 = oneLayout.findViewById(R.id.product_short_ll1);
			ll1.setTag(first);
			ll1.setOnClickListener(this);
			((TextView) oneLayout.findViewById(R.id.product_short_name1)).setText(first.getDisplayshortname());
			((TextView) oneLayout.findViewById(R.id.product_price_off1)).setText(first.getPriceOff() + yuan);
			if (i + 1 < shortList.size()) {
				Product second = shortList.get(i + 1);
				View ll2 = oneLayout.findViewById(R.id.product_short_ll2);
				ll2.setTag(second);
				ll2.setOnClickListener(this);
				((TextView) oneLayout.findViewById(R.id.product_short_name2)).setText(second.getDisplayshortname());
				((TextView) oneLayout.findViewById(R.id.product_price_off2)).setText(second.getPriceOff() + yuan);
			}
			moreProductLinear.addView(oneLayout);
			if (i + 2 < shortList.size()) {
				ImageView divide = new ImageView(this);
				divide.setBackgroundResource(R.drawable.divideback);
				divide.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				moreProductLinear.addView(divide);
			}
		}
	}

	/**
	 * Registered only on the short-item cells from dealMoreProduct, whose tags always hold a
	 * Product.
	 */
	public void onClick(View v) {
		Product product = (Product) v.getTag();
		Intent intent = new Intent(this, ProductDetailActivity.class);
		intent.putExtra("url", product.getDescUrl());
		startActivity(intent);
	}

	/**
	 * Setting curProduct first lets the login flow or DealActivity read the chosen product. Login
	 * type 13 is used when getHassub() is "0", otherwise 1. A signed-in user with sub-products
	 * gets the chooser, and anyone else goes straight to DealActivity.
	 */
	private void onBuy(Product product) {
		IxvilorApp.app.curProduct = product;
		saveShareImage(product);
		if (!IxvilorApp.app.isAccountLogon()) {
			LoginParam buyLoginParam = new LoginParam();
			buyLoginParam.setType(product.getHassub().equals("0") ? 13 : 1);
			IxvilorApp.showLogin(this, buyLoginParam);
		} else if (product.getHassub().equals("0")) {
			showSubProductDialog(product);
		} else {
			startActivity(new Intent(this, DealActivity.class));
		}
	}

	/**
	 * 有子商品时先选择要买哪一个；卖完的标出“已售完”，不能选
	 */
	private void showSubProductDialog(Product product) {
		// Choices are the product and then its subs, in the order dealMoreProduct shows them.
		// Entries whose flag is not "0" get the get_ticket label.
		final List<Product> choices = new ArrayList<Product>();
		choices.add(product);
		choices.addAll(product.getSubProductList());
		String[] items = new String[choices.size()];
		for (int i = 0; i < choices.size(); i++) {
			Product p = choices.get(i);
			StringBuilder sb = new StringBuilder();
			sb.append(p.getDisplayshortname()).append(" ").append(p.getPriceOff()).append(getString(R.string.yuan));
			if (!"0".equals(p.getFlag())) {
				sb.append("(").append(getString(R.string.get_ticket)).append(")");
			}
			items[i] = sb.toString();
		}
		// Any earlier dialog is dismissed first, so repeated taps never stack dialogs.
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		alertDialog = new AlertDialog.Builder(this).setTitle(R.string.please_select)
				.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
					// Picking an entry whose flag is not "0" does nothing and the dialog stays
					// open; only flag "0" entries become curProduct and open DealActivity.
					public void onClick(DialogInterface dialog, int which) {
						Product p = choices.get(which);
						if ("0".equals(p.getFlag())) {
							IxvilorApp.app.curProduct = p;
							startActivity(new Intent(ProductActivity.this, DealActivity.class));
						}
					}
				}).show();
	}

	/**
	 * Coming back to this screen closes a chooser still left open, so it is not shown again over
	 * the product page.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	/**
	 * Stops with a toast when there is no promotion url. Otherwise the image is written first, so
	 * ShareActivity finds photoFile ready.
	 */
	private void shareProduct(Product product) {
		if (product.getPromotionUrl().equals("")) {
			UIUtil.showToast(R.string.get_recommend_load);
			return;
		}
		saveShareImage(product);
		Intent intent = new Intent(this, ShareActivity.class);
		intent.putExtra("photoFile", photoFile);
		intent.putExtra("shareString", product.getMultipagetitle());
		intent.putExtra("promotionUrl", product.getPromotionUrl());
		intent.putExtra("isFromBuy", false);
		intent.putExtra("photoUrl", product.getWmnimg());
		startActivity(intent);
	}

	/**
	 * 把已下载的商品小图存成 photoFile，分享时上传
	 */
	private void saveShareImage(Product product) {
		// Records the share image url even if no image file gets written below.
		Constants.weixinShareImgUrl = product.getWsdImg();
		// The bytes come from the file named by the MD5 of the small image's url. If it is missing
		// or cannot be decoded the method returns quietly, and photoFile keeps whatever it held
		// before.
		byte[] b = IxvilorApp.getBytesFromFile(IxvilorApp.md5(product.getWmnimg().getBytes()));
		if (b == null) {
			return;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
		if (bitmap == null) {
			return;
		}
		FileOutputStream fos = null;
		try {
			// Written as JPEG at quality 50. Write errors are swallowed, and the stream is closed
			// in finally.
			fos = new FileOutputStream(new File(photoFile));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
			fos.flush();
		} catch (Exception e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 每秒刷新当前商品的倒计时：普通团购到结束时间，秒杀到开始时间
	 */
	private void onTimerStarting() {
		// Only the selected page is updated, and only while its view is attached.
		View layout = contentMap.get(curSelectedPosition);
		if (layout == null) {
			return;
		}
		Product product = mList.get(curSelectedPosition);
		LinearLayout linearTimer = (LinearLayout) layout.findViewById(R.id.product_text_timer);
		TextView time = (TextView) layout.findViewById(R.id.product_text_timer_value);
		// When sold out and getHassub() is not "0", the close time is shown instead of a
		// countdown.
		if (product.isSellOut() && !product.getHassub().equals("0")) {
			time.setText(getString(R.string.over_time) + product.getCloseTime());
			linearTimer.setVisibility(View.VISIBLE);
			return;
		}
		long curTime = IxvilorApp.app.getCurTime();
		// A flash sale counts down to its start, any other product to its end.
		long target = IxvilorApp.stringToTime(product.getIsSk() ? product.getSkTime() : product.getEndTime());
		if (target <= curTime) {
			if (product.getIsSk()) {
				// 秒杀已开始
				time.setText(R.string.str_sk_started);
				// At the start of a flash sale the button is recomputed each second, replacing
				// "not started" with the buy button.
				dealBuyButton(layout, product);
				linearTimer.setVisibility(View.VISIBLE);
			} else {
				linearTimer.setVisibility(View.INVISIBLE);
			}
			return;
		}
		// Rounds up to whole seconds, so 1 ms left still shows 1 second. For 90 061 500 ms left:
		// totalSecond = 90 062, giving 1 day, 1 hour, 1 minute and 2 seconds, each printed with
		// two digits.
		long totalSecond = (target - curTime + 999) / 1000;
		long day = totalSecond / 86400;
		long hour = totalSecond % 86400 / 3600;
		long minute = totalSecond % 3600 / 60;
		long second = totalSecond % 60;
		StringBuilder text = new StringBuilder();
		text.append(String.format("%02d", day)).append(getString(R.string.day));
		text.append(String.format("%02d", hour)).append(getString(R.string.hour));
		text.append(String.format("%02d", minute)).append(getString(R.string.minute));
		text.append(String.format("%02d", second)).append(getString(R.string.second));
		time.setText(text.toString());
		linearTimer.setVisibility(View.VISIBLE);
	}

	/**
	 * Cancelling the timer stops further ticks; a tick already queued is dropped by the
	 * isDestroyed check in mHandler.
	 */
	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		contentMap.clear();
		super.onDestroy();
	}

	/**
	 * Builds one page per mList entry and keeps contentMap in step with the pages attached to the
	 * pager.
	 */
	public class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mList.size();
		}

		/**
		 * The new view is put in contentMap before any detail fetch starts, so the fetch result
		 * finds the view. A fetch runs when dealEndTime is empty and durl is not.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			Product product = mList.get(position);
			View mView = mInflater.inflate(R.layout.product_content, null);
			createProductView(product, mView);
			mView.setTag(position);
			contentMap.put(position, mView);
			((ViewPager) container).addView(mView, 0);
			if (product.getDealEndTime().equals("") && !product.getDurl().equals("")) {
				IxvilorApp.threadPool.execute(new GetProductRunnable(position, product.getDurl()));
			}
			return mView;
		}

		/**
		 * Removing the map entry stops ticks and fetch results from touching a detached view.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
			contentMap.remove(position);
		}

		/**
		 * The page object returned by instantiateItem is the view itself, so identity is the
		 * match.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * Returning null saves no pager state, so the pages are simply rebuilt from mList.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
}

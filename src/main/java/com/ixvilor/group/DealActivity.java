/*
 * Runs the purchase flow for one product on a three-page ViewFlipper: order details, payment
 * choice, and a result page. onCreate takes the product from the intent extras or from the app's
 * current product and sorts its extra data into extraType. It then wires the step-one controls;
 * edits to the count field go through onTextChanged, which keeps dealCount and totalPrice current.
 * toConfirm checks step one, sets up the balance, discount code and amount still due, and flips to
 * step two, whose submit button calls doDeal to fill dealInfo and start DealThread. DealThread
 * reports to myHandler; onDealFinished turns the server result into an error message or into
 * onDealSuccess and a payment path, and each of those paths can end in shareProduct.
 */
package com.ixvilor.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ixvilor.group.mine.domain.Address;
import com.ixvilor.group.mine.domain.DealInfo;
import com.ixvilor.group.mine.domain.DealResult;
import com.ixvilor.group.mine.domain.Option;
import com.ixvilor.group.mine.domain.PayStatus;
import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.domain.ProductExtraOption;
import com.ixvilor.group.mine.domain.ProductInfo;
import com.ixvilor.group.mine.domain.ProductProperty;
import com.ixvilor.group.mine.domain.ProductStock;
import com.ixvilor.group.mine.listener.ButtonOnClick;
import com.ixvilor.group.mine.listener.ButtonOnClickListener;
import com.ixvilor.group.mine.model.DiscountCodeInfo;
import com.ixvilor.group.mine.parser.XMl2MobileBind;
import com.ixvilor.group.mine.utils.GlobalConstant;
import com.ixvilor.group.mine.utils.InfoLoader;
import com.ixvilor.group.mine.utils.Logger;
import com.ixvilor.group.mine.utils.PhotoUtils;
import com.ixvilor.group.mine.widget.BuyProgressDialog;
import com.ixvilor.group.other.alipay.AlixId;
import com.ixvilor.group.other.alipay.BaseHelper;
import com.ixvilor.group.other.alipay.MobileSecurePayHelper;
import com.ixvilor.group.other.alipay.MobileSecurePayer;
import com.ixvilor.group.other.alipay.ResultChecker;
import com.ixvilor.group.other.alipay.Rsa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements TextWatcher so the step-one count field reports edits straight to this activity, and
 * ButtonOnClickListener so choices made through the ButtonOnClick objects arrive in onClickButton.
 */
public class DealActivity extends AutoActivity implements TextWatcher, ButtonOnClickListener {

	private ViewFlipper viewFlipper = null;
	private RelativeLayout pageStep1 = null;
	private RelativeLayout pageStep2 = null;
	private RelativeLayout pageEnd = null;
	
	/**
	 * The product being bought; onCreate returns early when neither the intent nor the app
	 * supplies one, so every later method assumes it is set.
	 */
	private Product product = null;
	/**
	 * Number of items in the order; it starts from the count field's layout text and is rewritten
	 * by onTextChanged and toConfirm.
	 */
	private int dealCount = 1;
	/**
	 * Item count at which the extra charge is waived; 0 means the charge is never waived.
	 */
	private int extraFreeCount = 0;
	/**
	 * Extra charge added to the order total; it stays 0 when the product's charge string is empty
	 * or fails to parse.
	 */
	private float extraCharge = 0.0f;
	/**
	 * One request object reused for every submit attempt; doDeal overwrites its fields before each
	 * DealThread run.
	 */
	private DealInfo dealInfo = new DealInfo();
	/**
	 * Server reply to the last doDeal; null means no reply yet or a failed call, and
	 * onDealFinished treats null as a timeout.
	 */
	private DealResult dealResult = null;
	public Product getProduct() {
		return product;
	}

	/**
	 * Kind of extra input the product needs: 0 none, 1 free text, 2 one choice from the product's
	 * option list, 3 one or two property selectors backed by stock counts.
	 */
	private int extraType = 0;

	/**
	 * Display names of the extraType 2 options; extraValue holds the matching values sent to the
	 * server and falls back to the name when the value is null.
	 */
	private String[] extraName = null;
	private String[] extraValue = null;
	/**
	 * Index into extraName and extraValue for the current extraType 2 choice; it also indexes
	 * limits and currents.
	 */
	private int curOption = 0;
	/**
	 * Index into mList of the delivery address that doDeal sends.
	 */
	private int curAddress = 0;
	/**
	 * Listener for the extraType 2 option dialog; it was built with id 1, which onClickButton
	 * handles.
	 */
	private ButtonOnClick extraOnClick = null;
	private ButtonOnClick expressTimeOnClick = null;
	/**
	 * Set together with needDelivery; when true, doDeal sends curExpressTimeIndex as the delivery
	 * time.
	 */
	private boolean isNeedExpressTime = false;
	private String[] expressTimeItems = null;
	/**
	 * Dialog items built by selectAddress: one entry per saved address plus a last entry that
	 * leads to adding a new address.
	 */
	private String[] userAddress = null;
	/**
	 * Largest count allowed per order, taken from the product; it stays 0 when the product gives
	 * no value.
	 */
	private int perDealLimit = 0;
	/**
	 * Smallest count allowed, taken from the product's lower limit by initDealNum; it stays 0
	 * otherwise.
	 */
	private int lowerLimit = 0;
	/**
	 * Parsed split flag of the product; onTextChanged shows the split check box only when this is
	 * neither 0 nor 2.
	 */
	private int allSplit = 0;
	private AlertDialog alertDialog = null;
	private ProgressDialog mProgress = null;
	public List<Toast> toastList = new ArrayList<Toast>();
	
	/**
	 * True when the product's delivery flag is "1"; it switches on the address and delivery-time
	 * rows and the address download.
	 */
	private boolean needDelivery = false;
	/**
	 * Values and ids of the first property's options for extraType 3; optionValue2 and optionId2
	 * hold the second property's options when there are two.
	 */
	private String[] optionValue = null;
	private String[] optionId = null;
	private String[] optionValue2 = null;
	private String[] optionId2 = null;
	/**
	 * Stock counts and their ids as given by the product; stockMap holds the same pairs for lookup
	 * by id.
	 */
	private String[] stockCount = null;
	private String[] stockId = null;

	/**
	 * Chosen option index for the first property; curOptionValueIndex2 is the same for the second
	 * property.
	 */
	private int curOptionValueIndex = 0;
	private int curOptionValueIndex2 = 0;
	private int curExpressTimeIndex = 0;
	/**
	 * Delivery addresses of the user, filled by GetAddressThread through myHandler and extended
	 * after AddressActivity returns.
	 */
	private List<Address> mList = null;
	private CheckBox splitCheckBox1;

	private LinearLayout splitDealLayout1;
	/**
	 * Per-option limit and current-count strings for extraType 2; an entry stays null when either
	 * value is missing or empty.
	 */
	private String[] limits = null;
	private String[] currents = null;
	/**
	 * Parsed limit and current values for the current option; onTextChanged caps the count at
	 * current minus limit when that difference is positive.
	 */
	private int limit;
	
	private int current;
	/**
	 * Tells the showProperty dialog which property it edits: 0 for the first, 1 for the second.
	 */
	private int flagIndex;
	private EditText editCountText;
	private TextView stockTip;
	private TextView stockText;
	private TextView freeExpressText;
	private ImageView backLayout = null;

	/**
	 * Discount code chosen in UseDiscountCodeActivity; null when none is applied.
	 */
	private DiscountCodeInfo useDiscountCode = null;
	
	/**
	 * Account balance applied to this order, rounded to cents, and capped so that balance plus
	 * discount does not exceed totalPrice.
	 */
	private float useBalance;
	/**
	 * Order total before balance and discount: priceOff times dealCount, plus extraCharge unless
	 * the free-charge count is reached.
	 */
	private float totalPrice;
	/**
	 * Account balance as a string, read from the account by initUseBalance.
	 */
	private String userAccount;
	private TextView discountCodeTextView = null;
	private View useDiscountCodeLayout;
	private TextView useDiscountCodeRMBTag = null;
	private TextView useBalanceTextView = null;
	private LinearLayout selectAliayLayout;
	private View useBalanceLayout;
	private EditText editCount;
	
	private RelativeLayout rl_bindMobile;
	private RelativeLayout rl_get_authcode;
	private RelativeLayout rl_enter_authcode;
	private TextView tv_already_bind;
	private TextView tv_getcode;
	private TextView tv_checkcode;
	private EditText et_enter_code;
	/**
	 * Set only after the user confirms the dialog shown for a successful code check; the step-two
	 * submit refuses a balance payment while it is false.
	 */
	private boolean checkCodeSuccess;
	private ImageView iv_use_balance_remind;
	// Product restrict levels
	public static final String ALIAYBUYONE = "8";
	/**
	 * Products at the ONLYALIAY or ALIAYBUYONE level get balance and discount code switched off in
	 * resetExtraPay.
	 */
	public static final String ONLYALIAY = "7";
	public static final String BALANCEBUYONE = "6";
	public static final String ONLYBALANCE = "5";
	private TextView tv_use_balance_remind;

	private RadioGroup radioGroup;
	private RadioButton alipayButton;
	private RadioButton alipayWap;
	private RadioButton alipayWeixin;
	private TextView needText;

	private ProductProperty property1;

	private ProductProperty property2;

	private List<ProductProperty> propertyList;
	/**
	 * Maps a stock id to its count string; for two properties the key is the first option id, a
	 * comma, and the second option id, as initStockSize builds it.
	 */
	private HashMap<String, String> stockMap;
	private TextView propertyText;

	/**
	 * Dialog shown while DealThread runs; myHandler dismisses it when a result arrives.
	 */
	private BuyProgressDialog progressDialog = null;
	/**
	 * elapsedRealtime value at which the progress dialog was opened, used to decide whether a
	 * cancel request is honoured.
	 */
	private long progressStartTick = 0;
	/**
	 * Receives the results of GetAddressThread and DealThread on the main thread, plus cancel
	 * requests from the progress dialog.
	 */
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// A cancel request closes the progress dialog only after more than 60 seconds have
			// passed since showProgressDialog; an earlier request is ignored and the dialog stays
			// up.
			if (msg.what == BuyProgressDialog.MSG_CANCEL) {
				if (SystemClock.elapsedRealtime() - progressStartTick > 60 * 1000) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			} else {
				// Any other message means a worker has finished, so the progress dialog goes away
				// before the result is handled.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				// The activity may have been closed while the worker ran; in that case no views
				// are touched.
				if (isDestroyed())
					return;
				// A null address list keeps any list already held, so a failed download after a
				// good one does not erase the addresses.
				if (msg.what == GET_ADDRESS) {
					List<Address> list = (List<Address>) msg.obj;
					if (list != null)
						mList = list;
					if (mList != null) {
						if (mList.size() > 0) {
							// The loop does not stop at the first match, so if several addresses
							// are marked default the last one becomes curAddress.
							for (int i = 0; i < mList.size(); i++) {
								if (mList.get(i).isDefault()) {
									curAddress = i;
								}
							}
							addressTextView.setText(mList.get(curAddress)
									.getDetail());
						} else {
							addressTextView.setText(getString(R.string.str_address_is_null));
						}
					} else {
						// mList is still null only when no download has ever succeeded; the user
						// then sees both a label and a toast about the failure.
						addressTextView.setText(R.string.str_get_address_fail);
						Toast.makeText(
								DealActivity.this,
								R.string.str_get_address_fail_please_inspect_your_network,
								Toast.LENGTH_LONG).show();
					}

				} else {
					// Every message other than a cancel or GET_ADDRESS is taken as the end of a
					// deal; DealThread sends what 0 for this.
					onDealFinished();
				}
			}
		}
	};
	/**
	 * Returns true for a second call less than one second after the last accepted one;
	 * lastClickTime moves only on accepted calls, so tapping repeatedly within the second keeps
	 * being refused.
	 */
	public boolean isFastDoubleClick() {  
	    long time = System.currentTimeMillis();    
	    long timeD = time - lastClickTime;    
	    // The lower bound of 0 lets the first call through, because lastClickTime starts at 0 and
	    // the gap is then large.
	    if ( 0 < timeD && timeD < 1000) {     
	        return true;    
	    }      
	    lastClickTime = time;     
	    return false;
	}  
	private long lastClickTime;
	private TextView addressTextView;


	/**
	 * Turns dealResult into the next step on the main thread: null shows a timeout toast, result 0
	 * continues in onDealSuccess, and any other result shows a message and reloads the product's
	 * deal count.
	 */
	private void onDealFinished() {
		if (dealResult  == null) {
			globalConstant.autoToastLength(getResources().getString(R.string.buy_time_out),toast);
		} else {
			int res = dealResult.getResult();
			Log.d("ixvilor", "onDealFinished : " + res);
			if (res == 0) {
				onDealSuccess();
			} else {
				
				Log.d("ixvilor", "res" + res);
				
				String errorMsg = null;

				// Each known server code maps to its own string resource; an unknown code falls
				// through to the general system error text.
				switch (res) {
				
				case -11008:
					errorMsg = getResources().getString(R.string.try_again);
					break;
				case -11006:
					errorMsg = getResources().getString(R.string.loginout_error);
					break;
				case -11004:
					errorMsg = getResources().getString(R.string.name_psw_error);
					break;
				case -11003:
					errorMsg = getResources().getString(R.string.sys_error);
					break;
				case -11002:
					errorMsg = getResources().getString(R.string.para_error);
					break;
				case -11001:
					errorMsg = getResources().getString(R.string.sign_error);
					break;
				case -10802:
					errorMsg = getResources().getString(R.string.discount_code_conflict_product);
					break;
				case -10801:
					errorMsg = getResources().getString(R.string.discount_code_conflict_value);
					break;
				case -10800:
					errorMsg = getResources().getString(R.string.discount_code_invalid);
					break;

				case -10724:
					errorMsg = getResources().getString(R.string.error_724);
					break;
				case -10723:
					errorMsg = getResources().getString(R.string.error_723);
					break;
				case -10722:
					errorMsg = getResources().getString(R.string.error_722);
					break;
				case -10721:
					errorMsg = getResources().getString(R.string.error_721);
					break;
				case -10717:
					errorMsg = getResources().getString(R.string.error_717);
					break;
				case -10713:
					errorMsg = getResources().getString(R.string.no_begin);
					break;
				case -10712:
					errorMsg = getResources().getString(R.string.not_enable);
					break;
				case -10711:
					errorMsg = getResources().getString(R.string.deal_not_sparate);
					break;
				case -10710:
					errorMsg = getResources().getString(R.string.produce_not_sparate);
					break;
				case -10709:
					errorMsg = getResources().getString(R.string.deal_not_belong);
					break;
				case -10708:
					errorMsg = getResources().getString(R.string.deal_no_exist);
					break;
				case -10707:
					errorMsg = getResources().getString(R.string.account_fail);
					break;
				case -10706:
					errorMsg = getResources().getString(R.string.account_not_enough);
					break;
				case -10705:
					errorMsg = getResources().getString(R.string.user_no_exist);
					break;
				case -10704:
					errorMsg = getResources().getString(R.string.deal_info_error);
					break;
				case -10703:
					errorMsg = getResources().getString(R.string.exceed_count);
					break;
				case -10702:
					errorMsg = getResources().getString(R.string.product_stop_sale);
					break;
				case -10701:
					errorMsg = getResources().getString(R.string.product_no_exist);
					break;
				case -10214:// 验证码错误
					errorMsg = getResources().getString(R.string.authcode_error);
					break;
					
				default :
					 errorMsg = getResources().getString(R.string.sys_error);

				}

				// errorMsg is set on every switch path, including the default, so a message is
				// shown for every failed result.
				if (errorMsg != null) {
					globalConstant.autoToastLength(errorMsg, toast);
				}
                // A failed deal may have been caused by stock or limits changing on the server, so
                // the product's current deal count is fetched again.
                refreshProductInfo();
			}
		}
	}

	/**
	 * Fetches fresh product info synchronously from the network agent and copies its current deal
	 * count into product; a null reply leaves the product unchanged.
	 */
	public void refreshProductInfo() {
		ProductInfo productInfo = IxvilorApp.app.netAgent.getProductInfo(product.getId());
		if (productInfo != null) {
			product.setCurrentDealCount(productInfo.getCurrentDealCount());
		}
		// Looks up the product list screen if it is still open, so that its entry for this product
		// can be matched by id.
		Activity activity = IxvilorApp.app.getActivity(ProductListActivity2.class);
		if (activity != null) {
			final ProductListActivity2 productListActivity = (ProductListActivity2)activity;
			for (Product pro : productListActivity.getmData()) {
				if (pro.getId().equals(product.getId())) {
				}
			}
		}
	}

	private GlobalConstant globalConstant;

	private Toast toast;
     private float priceOff;


     
	/**
	 * Builds all three flipper pages at once so the flow only moves between them later; the order
	 * matters, because step-one totals depend on extraType, the limits and initDealNum, which run
	 * before the price texts are set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Publishes this instance through a static field so other parts of the app can reach the
		// running purchase screen.
		IxviLorConstants.dealactivity = this;
		setContentView(R.layout.deal);
		// Keeps the keyboard hidden when the screen opens, even though the count field can take
		// focus.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		globalConstant = new GlobalConstant(this);
		toast = new Toast(getApplicationContext());

		// The intent's serialized product wins; the app's current product is the fallback when the
		// intent has none.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			product = (Product) bundle.getSerializable("product");
		}

		if (product == null) {
			product = IxvilorApp.app.curProduct;
		}
		// Without a product nothing is set up; the screen stays on its bare layout.
		if (product == null) {
			return;
		}
		extraFreeCount = product.getExtraFreeCountValue();
		// A charge string that cannot be parsed is ignored, leaving extraCharge at 0.
		if (product.getExtraCharge() != null && product.getExtraCharge().length() > 0) {
			try {
				extraCharge = Float.valueOf(product.getExtraCharge());
			} catch (Exception e) {
				
			}
		}
		
		if (product.getNeedDelivery() != null && product.getNeedDelivery().equals("1")) {
			needDelivery = true;
		}

		propertyList = null;
		propertyList = product.getListProperty();
		List<ProductStock> stocksList = product.getListStocks();

		// The extra label decides whether any extra input is needed; without it extraType stays 0
		// whatever properties the product has.
		if (product.getExtraLabel() != null
				&& product.getExtraLabel().length() != 0) {

			// Properties take priority over the option list: a product with both uses the property
			// selectors.
			if (propertyList != null && propertyList.size() > 0) {
				extraType = 3;
				List<Option> optionsList = propertyList.get(0).getListOptions();

				optionValue = new String[optionsList.size()];
				optionId = new String[optionsList.size()];
				for (int i = 0; i < optionsList.size(); i++) {
					optionValue[i] = optionsList.get(i).getOptionvalue();
					optionId[i] = optionsList.get(i).getOptionid();

				}

				// Only the first two properties are read; a second set of option arrays is built
				// only when there are exactly two.
				if (propertyList.size() == 2) {
					List<Option> optionsList2 = propertyList.get(1).getListOptions();
					optionValue2 = new String[optionsList2.size()];
					optionId2 = new String[optionsList2.size()];
					for (int i = 0; i < optionsList2.size(); i++) {
						optionValue2[i] = optionsList2.get(i).getOptionvalue();
						optionId2[i] = optionsList2.get(i).getOptionid();
					}
				}

				// The stock list is read whenever properties exist, so a product with properties
				// is expected to carry a stock list too.
				stockCount = new String[stocksList.size()];
				stockId = new String[stocksList.size()];
				stockMap = new HashMap<String, String>();
				for (int i = 0; i < stocksList.size(); i++) {
					stockId[i] = stocksList.get(i).getStockids();
					stockCount[i] = stocksList.get(i).getStockcount();
					stockMap.put(stockId[i], stockCount[i]);
				}

			} else {
				// With no properties, a non-empty option list gives the single-choice mode;
				// otherwise the user types the extra value freely.
				if (product.getProductExtra().getOptionList() != null
						&& product.getProductExtra().getOptionList().size() > 0) {
					extraType = 2;

					listOption = product.getProductExtra().getOptionList();
					int extraCount = listOption.size();

					extraName = new String[extraCount];
					extraValue = new String[extraCount];
					limits = new String[extraCount];
					currents = new String[extraCount];

					for (int i = 0; i < extraCount; ++i) {
						extraName[i] = listOption.get(i).getName();
						extraValue[i] = listOption.get(i).getValue();
						if (extraValue[i] == null)
							extraValue[i] = extraName[i];

						// A limit pair is kept only when both strings are present and non-empty,
						// so later code must treat null entries as no limit.
						if (listOption.get(i).getLimit() != null
								&& listOption.get(i).getCurrent() != null
								&& !listOption.get(i).getLimit().equals("")
								&& !listOption.get(i).getCurrent().equals("")) {
							limits[i] = listOption.get(i).getLimit();
							currents[i] = listOption.get(i).getCurrent();
						}
					}
				} else {
					// 填写额外数据
					extraType = 1;
				}
			}			

		} else {
			extraType = 0;
		}

		viewFlipper = (ViewFlipper) findViewById(R.id.deal_flipper);
		backLayout = (ImageView) findViewById(R.id.deal_back);
		backLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		

		// Id 1 is the case onClickButton uses to store the chosen extraType 2 option.
		extraOnClick = new ButtonOnClick(1, 0, this);

		// An unparseable price becomes 0, so all totals built from it are 0 as well.
		try {
			priceOff = Float.valueOf(product.getPriceOff());
		} catch (Exception e) {
			priceOff = 0;
		}

		pageStep1 = (RelativeLayout) getLayoutInflater().inflate(R.layout.deal_step1, null);
		viewFlipper.addView(pageStep1);
		// Without delivery the address and express rows are hidden; the bold paint on the delivery
		// label is set first, so its look is fixed if the row is shown again.
		if(!needDelivery){
			View expressInfo = pageStep1.findViewById(R.id.express_info_absolu);
			ImageView expressView = (ImageView) pageStep1.findViewById(R.id.express_info_view);
			TextView deliveryText = (TextView) pageStep1.findViewById(R.id.deal_step1_delivery_address_text);
			textPaint = deliveryText.getPaint();
			textPaint.setFakeBoldText(true);
			
			deliveryText.setVisibility(View.GONE);
			expressInfo.setVisibility(View.GONE);
			expressView.setVisibility(View.GONE);
		}
		// parseInt throws on a non-numeric limit; only an empty or null value is skipped.
		if (product.getPerDealLimit() != null
				&& product.getPerDealLimit().length() != 0) {
			perDealLimit = Integer.parseInt(product.getPerDealLimit());
		}

		editCount = (EditText) pageStep1.findViewById(R.id.deal_step1_text_count);
		// Reads the limit pair of option 0 (curOption starts at 0) so the count check in
		// onTextChanged is ready before the first edit.
		if (extraType == 2) {
			if (limits.length > 0 && currents.length > 0) {
					String lim = limits[curOption];
					String cur = currents[curOption];
					if (lim != null && cur != null && !lim.equals("")
							&& !cur.equals("")) {
						limit = Integer.valueOf(lim);
						current = Integer.valueOf(cur);
				}
			}
		}
		splitDealLayout1 = (LinearLayout) pageStep1.findViewById(R.id.split_deal);
		splitCheckBox1 = (CheckBox) pageStep1.findViewById(R.id.split_checkbox);

		// The count field's layout text provides the first dealCount, which decides below whether
		// the split box starts visible.
		String countText = editCount.getText().toString();
		if (countText != null && countText.length() > 0) {
			dealCount = Integer.valueOf(countText);
		}
		if (product.getAllowSplit() != null
				&& product.getAllowSplit().length() != 0) {
			allSplit = Integer.valueOf(product.getAllowSplit());
		}
		// Example: a product with split flag "1" and a starting count of 2 shows the split box
		// already checked; with count 1 it is hidden.
		if (product.getAllowSplit() != null
				&& product.getAllowSplit().equals("1") && dealCount >= 2) {
			splitDealLayout1.setVisibility(View.VISIBLE);
			splitCheckBox1.setChecked(true);
		} else {
			splitDealLayout1.setVisibility(View.GONE);
		}

		TextView textView = (TextView) findViewById(R.id.deal_step1_delivery_address_text);
		textPaint = textView.getPaint();
		textPaint.setFakeBoldText(true);

		final EditText editCountText = (EditText)pageStep1.findViewById(R.id.deal_step1_text_count);
		this.editCountText = editCountText;
		// From here on every change to the count text, including setText calls made by this class,
		// goes through onTextChanged.
		editCountText.addTextChangedListener(DealActivity.this);

		Button arLeft = (Button) pageStep1.findViewById(R.id.deal_step1_ar_left);
		arLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stock value is numeric text held by initStockSize; "0" means the chosen
				// property combination is sold out, and the field is forced to 0.
				if (propertyList != null && propertyList.size() > 0
						&& (stockSize != null) && (Integer.valueOf(stockSize) >= 0) && Integer.valueOf(stockSize) == 0) {
					globalConstant.autoToastLength(getResources().getString(R.string.no_stock), toast);
					editCountText.setText("0");
					
				} else if (editCountText.getText().toString() != null&& !editCountText.getText().toString().equals("")) {
						int count = Integer.parseInt(editCountText.getText()
								.toString());
					count--;
					// A decrement below lowerLimit is refused with a message, so the minus button
					// cannot go under the product's minimum.
					if (lowerLimit <= count) {
						editCountText.setText("" + count);
					} else {
						String errorMsg = String.format(getResources().getString(R.string.deal_min_limit),lowerLimit);
						globalConstant.autoToastLength(errorMsg, toast);
					}
				}
			}
		});

		Button arRight = (Button) pageStep1
				.findViewById(R.id.deal_step1_ar_right);
		arRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (propertyList != null && propertyList.size() > 0
						&& (stockSize != null) && (Integer.valueOf(stockSize) >= 0)
						&& Integer.valueOf(stockSize) == 0) {
					globalConstant.autoToastLength(getResources().getString(
							R.string.no_stock), toast);
					editCountText.setText("0");
				} else if (editCountText.getText().toString() != null
						&& !editCountText.getText().toString().equals("")) {
					int count = Integer.parseInt(editCountText.getText()
							.toString());
					count++;
					// With perDealLimit 5 and the field at 5, the plus button computes 6, refuses
					// it and names 5 as the maximum.
					if (perDealLimit >= count) {
						editCountText.setText("" + count);
					} else {
						String errorMsg = String.format(getResources()
								.getString(R.string.deal_max_limit),
								perDealLimit);
						globalConstant.autoToastLength(errorMsg, toast);
					}
				}
			}
		});

		TextPaint textPaint1 = ((TextView) pageStep1
				.findViewById(R.id.deal_step1_text_name_tip)).getPaint();
		textPaint1.setFakeBoldText(true);

		TextPaint textPaint2 = ((TextView) pageStep1
				.findViewById(R.id.deal_step1_user_info)).getPaint();
		textPaint2.setFakeBoldText(true);

		TextView textView1 = (TextView) pageStep1
				.findViewById(R.id.deal_step1_text_name);
		textView1.setText(product.getName());

		TextPaint textPaint3 = ((TextView) pageStep1
				.findViewById(R.id.deal_step1_text_count_tip)).getPaint();
		textPaint3.setFakeBoldText(true);

		TextPaint textPaint4 = ((TextView) pageStep1
				.findViewById(R.id.deal_step1_text_price_tip)).getPaint();
		textPaint4.setFakeBoldText(true);
		TextView textView4 = (TextView) pageStep1
				.findViewById(R.id.deal_step1_text_price);
		String text = String.format(getString(R.string.str_yuan_sign) +"%s", product.getPriceOff());
		textView4.setText(text);

		TextPaint textPaint5 = ((TextView) pageStep1
				.findViewById(R.id.deal_step1_text_price_count_tip)).getPaint();
		textPaint5.setFakeBoldText(true);

		 TextPaint textPaint6 = ((TextView)pageStep1.findViewById(R.id.deal_step1_text_extra_tip)).getPaint();
		 textPaint6.setFakeBoldText(true);
		 
		TextView propertyTextView = (TextView) pageStep1.findViewById(R.id.deal_step1_product_property_text);
		textPaint2 = propertyTextView.getPaint();
		textPaint2.setFakeBoldText(true);
		
		// Some of these views are looked up on the whole window rather than on pageStep1; they
		// resolve because the page has already been added to the flipper.
		ImageButton btnOption = (ImageButton) findViewById(R.id.deal_step1_extra_option_dropdown);
		View extraOptionView = pageStep1.findViewById(R.id.deal_step1_text_extra_option_tip_shop);
		View propertyView = pageStep1.findViewById(R.id.deal_step1_text_property);
		ImageButton propertyOption = (ImageButton) findViewById(R.id.deal_step1_property_dropdown);
		View stockView = pageStep1.findViewById(R.id.deal_step1_text_stock_view);
		
		// Each extraType shows its own set of rows and hides the others, so the step-one layout
		// matches the kind of extra input chosen above.
		if (extraType == 1) {
			pageStep1.findViewById(R.id.deal_step1_extra_edit).setVisibility(View.VISIBLE);
			extraOptionView.setVisibility(View.GONE);
			TextView textView3 = (TextView)pageStep1.findViewById(R.id.deal_step1_text_extra_tip);
			textView3.setText(product.getExtraLabel() + ":");
			btnOption.setVisibility(View.GONE);
			
			propertyView.setVisibility(View.GONE);
			stockView.setVisibility(View.GONE);
		} else if (extraType == 2) {
			// In option mode the dropdown opens showOption, and the label starts at the first
			// option because curOption starts at 0.
			propertyView.setVisibility(View.GONE);
			stockView.setVisibility(View.GONE);
			pageStep1.findViewById(R.id.deal_step1_extra_edit).setVisibility(View.GONE);
			pageStep1.findViewById(R.id.deal_step1_extra_option_edit).setVisibility(View.VISIBLE);
			TextView textView3 = (TextView) pageStep1
					.findViewById(R.id.deal_step1_text_extra_option_tip);
			textView3.setText(product.getExtraLabel() + ":");
			TextView textView2 = (TextView) pageStep1
					.findViewById(R.id.deal_step1_text_extra_option);
			textView2.setText(extraName[0]);
			btnOption.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showOption();
				}
			});

		} else if (extraType == 3) {
			// In property mode the first property always shows; the second selector appears below
			// only when there are two properties.
			propertyView.setVisibility(View.GONE);
			extraOptionView.setVisibility(View.VISIBLE);
			stockView.setVisibility(View.VISIBLE);
			ImageView lineView = (ImageView) findViewById(R.id.deal_step1_property_line);
			lineView.setVisibility(View.VISIBLE);
			pageStep1.findViewById(R.id.deal_step1_extra_edit).setVisibility(View.GONE);
			
			// The dropdown sets selectedPropertyIndex before opening the dialog so initStockSize
			// knows which property's index to write back.
			property1 = propertyList.get(0);
			TextView textView3 = (TextView) pageStep1.findViewById(R.id.deal_step1_text_extra_option_tip);
			textView3.setText(property1.getShowlabel() + ":");
			TextView textView2 = (TextView) pageStep1.findViewById(R.id.deal_step1_text_extra_option);
			textView2.setText(optionValue[curOptionValueIndex]);
			btnOption.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedPropertyIndex = 0;
					showProperty(property1.getShowlabel(), optionValue,curOptionValueIndex, 0);
				}
			});
			
			// The second selector reuses the same dialog with flagIndex 1, so its confirm updates
			// propertyText and curOptionValueIndex2.
			if (propertyList.size() == 2) {
				propertyView.setVisibility(View.VISIBLE);
				ImageView lineView1 = (ImageView) findViewById(R.id.deal_step1_property_line);
				lineView1.setVisibility(View.VISIBLE);
				property2 = propertyList.get(1);
				TextView propertyTip = (TextView)pageStep1.findViewById(R.id.deal_step1_text_property_tip);
				textPaint = propertyTip.getPaint();
				textPaint.setFakeBoldText(true);
				propertyTip.setText(property2.getShowlabel() + ":");
				propertyText = (TextView)pageStep1.findViewById(R.id.deal_step1_property_text);
				propertyText.setText(optionValue2[curOptionValueIndex2]);
				propertyOption.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedPropertyIndex = 1;
						showProperty(property2.getShowlabel(), optionValue2,curOptionValueIndex2, 1);
					}
				});
			}

			stockTip = (TextView) pageStep1.findViewById(R.id.deal_step1_text_stock_tip);
			textPaint = stockTip.getPaint();
			textPaint.setFakeBoldText(true);
			stockTip.setText(R.string.stock);
			stockText = (TextView) pageStep1.findViewById(R.id.deal_step1_text_stock_text);
			// Property indexes in the product are reset before the first stock lookup so the
			// starting selection matches index 0 of each property.
			product.resetPropertyIndex();
			initStockSize();
		} else {
			pageStep1.findViewById(R.id.deal_step1_extra_edit).setVisibility(View.GONE);
			pageStep1.findViewById(R.id.deal_step1_text_extra_option_tip_shop).setVisibility(View.GONE);
			
			propertyTextView.setVisibility(View.GONE);	
			propertyView.setVisibility(View.GONE);
			stockView.setVisibility(View.GONE);
		}

		freeExpressText = (TextView) pageStep1.findViewById(R.id.deal_step1_text_free_express);
		
		// Must follow initStockSize in property mode, because the starting count depends on
		// whether the chosen combination has stock.
		initDealNum();

		// The delivery-time row exists only for delivered products; its dialog and ButtonOnClick
		// start at index 0 of the express_time array.
		if (needDelivery) {
			isNeedExpressTime = true;
			pageStep1.findViewById(R.id.express_info_time).setVisibility(View.VISIBLE);
			expressTimeItems = getResources().getStringArray(R.array.express_time);
			pageStep1.findViewById(R.id.deal_step1_express_time_dropdown).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							showDialog(getString(R.string.express_time_title),curExpressTimeIndex, expressTimeItems);
						}
					});
			// Built with EXPRESS_TIME so onClickButton can tell a delivery-time choice from an
			// option choice.
			expressTimeOnClick = new ButtonOnClick(EXPRESS_TIME, curExpressTimeIndex,	this);
			TextView expressTimeTextView = (TextView) pageStep1.findViewById(R.id.deal_step1_text_express_time);
			expressTimeTextView.setText(expressTimeItems[curExpressTimeIndex]);
		} else {
			pageStep1.findViewById(R.id.express_info_time).setVisibility(View.GONE);
		}

		View extraView = pageStep1.findViewById(R.id.deal_step1_extra_charge);
		TextView extraChargeLabel = (TextView) pageStep1.findViewById(R.id.deal_step1_text_extra_charge_tip);
		// The extra-charge row and the price-and-express caption appear only when the product has
		// both a charge and a label for it.
		if (product.getExtraCharge() != null
				&& !product.getExtraCharge().equals("")
				&& product.getExtraChargeLabel() != null
				&& !product.getExtraChargeLabel().equals("")) {
			String extraLabel = product.getExtraChargeLabel();
			TextPaint paint = extraChargeLabel.getPaint();
			paint.setFakeBoldText(true);
			extraChargeLabel.setText(extraLabel + ":");
			extraView.setVisibility(View.VISIBLE);	
			TextView priceAndExpress = (TextView)pageStep1.findViewById(R.id.deal_step1_prcie_express);
			priceAndExpress.setText(getString(R.string.price_trans));
			paint = priceAndExpress.getPaint();
			paint.setFakeBoldText(true);
		} else {
			extraView.setVisibility(View.GONE);
			TextView priceAndExpress = (TextView)pageStep1.findViewById(R.id.deal_step1_prcie_express);
			priceAndExpress.setText(getString(R.string.price_only));
			TextPaint paint = priceAndExpress.getPaint();
			paint.setFakeBoldText(true);
		}
		
		// Example: price 12.5, count 3, charge 8 and free count 3 gives 37.5; with count 2 the
		// charge applies and the total is 33.
		if(extraFreeCount > 0 &&  dealCount >= extraFreeCount){
			totalPrice = priceOff * dealCount;
		}else {
			totalPrice = priceOff * dealCount + extraCharge;
		}
		
		TextView textViewextra_charge = (TextView)pageStep1.findViewById(R.id.deal_step1_text_extra_charge);
		// A free count of 0 shows the plain charge and hides the free-charge note; a positive free
		// count shows the note and shows the charge as zero once the count reaches it.
		if(extraFreeCount == 0) {
			text = String.format(getString(R.string.str_yuan_sign)+"%.2f", extraCharge);
			text = IxvilorApp.app.removeTailZero(text);		
			textViewextra_charge.setText(text);
			freeExpressText.setVisibility(View.GONE);
		} else if(extraFreeCount > 0){
			freeExpressText.setVisibility(View.VISIBLE);
			String freeString = String.format(getResources().getString(R.string.free_express), extraFreeCount);
			freeExpressText.setText(freeString);
			if(dealCount >= extraFreeCount) {
				textViewextra_charge.setText(getString(R.string.str_yuan_sign)+"0.0");
			}else if(dealCount < extraFreeCount){
				String text1 = String.format(getString(R.string.str_yuan_sign)+"%.2f", extraCharge);
				text1 = IxvilorApp.app.removeTailZero(text1);
				textViewextra_charge.setText(text1);
			}
		}
		
		// Uses the app's removeTailZero on the formatted total, so trailing zeros are trimmed
		// before display.
		TextView textView3 = (TextView) pageStep1.findViewById(R.id.deal_step1_text_price_count);
		text = String.format(getString(R.string.str_yuan_sign)+"%.2f", totalPrice);
		text = IxvilorApp.app.removeTailZero(text);	
		textView3.setText(text);

		TextPaint textPaint12 = ((TextView) pageStep1.findViewById(R.id.deal_step1_text_extra_option_tip)).getPaint();
		textPaint12.setFakeBoldText(true);

		TextPaint textPaint7 = ((TextView) pageStep1.findViewById(R.id.deal_step1_text_mobile_tip)).getPaint();
		textPaint7.setFakeBoldText(true);
		EditText mobileEdit = (EditText) pageStep1.findViewById(R.id.deal_step1_text_mobile);
		// Mobile and name start from the stored account and can be edited before toConfirm reads
		// them.
		mobileEdit.setText(IxvilorApp.app.userInfo.getAccount().getMobile());

		TextPaint textPaint8 = ((TextView) pageStep1.findViewById(R.id.deal_step1_text_nick_tip1)).getPaint();
		textPaint8.setFakeBoldText(true);

		TextPaint textPaint9 = ((TextView) pageStep1.findViewById(R.id.deal_step1_text_nick_tip2)).getPaint();
		textPaint9.setFakeBoldText(true);
		EditText nameEdit = (EditText) pageStep1.findViewById(R.id.deal_step1_text_nick);
		nameEdit.setText(IxvilorApp.app.userInfo.getAccount().getRealName());

		addressTextView = (TextView) pageStep1
				.findViewById(R.id.deal_step1_text_address);
		addressTextView.setText(getString(R.string.str_getting_delivery_address));

		ImageButton btnAddress = (ImageButton) findViewById(R.id.deal_step1_extra_address_dropdown);
		// Rebuilds the address list each time before opening the dialog, so addresses added since
		// the last opening are included.
		btnAddress.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAddress();
				createDialog();
			}
		});

		TextPaint textPaint10 = ((TextView) pageStep1.findViewById(R.id.deal_step1_text_address_tip1)).getPaint();
		textPaint10.setFakeBoldText(true);
		TextPaint textPaint11 = ((TextView) pageStep1.findViewById(R.id.deal_step1_text_address_tip2)).getPaint();
		textPaint11.setFakeBoldText(true);
		
		TextPaint textPaint13 = ((TextView) pageStep1.findViewById(R.id.deal_step1_text_express_time_tip)).getPaint();
		textPaint13.setFakeBoldText(true);

		// Step one does not go straight to the server; toConfirm validates it and moves to step
		// two.
		Button btnStep1Submit = (Button) findViewById(R.id.deal_step1_btn_submit);
		btnStep1Submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toConfirm();
			}
		});
		
		pageStep2 = (RelativeLayout) getLayoutInflater().inflate(R.layout.deal_step2, null);
		viewFlipper.addView(pageStep2);
		
		// The bind and code-check rows start in their layout state; resetUseBalanceMoney and
		// bindSuccess switch them once a balance is applied.
		rl_bindMobile = (RelativeLayout) pageStep2.findViewById(R.id.rl_bindmobile);
		rl_get_authcode = (RelativeLayout) pageStep2.findViewById(R.id.rl_get_authcode);
		rl_enter_authcode = (RelativeLayout) pageStep2.findViewById(R.id.rl_enter_authcode);
		
		tv_already_bind = (TextView) findViewById(R.id.tv_already_bind);
		tv_getcode = (TextView) findViewById(R.id.tv_getcode);
		tv_checkcode = (TextView) findViewById(R.id.tv_checkcode);			
		et_enter_code = (EditText) findViewById(R.id.et_enter_code);

		iv_use_balance_remind = (ImageView) findViewById(R.id.iv_use_balance_remind);
		tv_use_balance_remind = (TextView) findViewById(R.id.tv_use_balance_remind);
		
		TextPaint textPaint51 = ((TextView) pageStep2.findViewById(R.id.deal_step2_text_price_count_tip)).getPaint();
		textPaint51.setFakeBoldText(true);
		TextPaint textPaint52 = ((TextView) pageStep2.findViewById(R.id.use_discount_code)).getPaint();
		textPaint52.setFakeBoldText(true);
		
		useDiscountCodeRMBTag = (TextView) pageStep2.findViewById(R.id.use_discount_code_rmb_tag);
		useDiscountCodeRMBTag.setText(getString(R.string.str_yuan_sign));
		
		discountCodeTextView = (TextView) pageStep2.findViewById(R.id.discount_code);
		useDiscountCodeLayout = pageStep2.findViewById(R.id.use_discount_code_layout);
	    useDiscountCodeLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onClickUseDiscountCode();				
			}
		});
		
		TextPaint textPaint53 = ((TextView) pageStep2.findViewById(R.id.deal_step2_text_balance_pay_tip)).getPaint();
		textPaint53.setFakeBoldText(true);
		TextView textView5 = (TextView) pageStep2.findViewById(R.id.use_balance_rmb_tag);
		textView5.setText(getString(R.string.str_yuan_sign));
		useBalanceTextView = (TextView) pageStep2.findViewById(R.id.use_balance);
		useBalanceLayout = pageStep2.findViewById(R.id.use_balance_layout);
		useBalanceLayout.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				onClickUseBalance();				
			}
		});
		
		TextPaint textPaint54 = ((TextView) pageStep2.findViewById(R.id.deal_step2_need_pay)).getPaint();
		textPaint54.setFakeBoldText(true);
		TextPaint textPaint55 = ((TextView) pageStep2.findViewById(R.id.deal_step2_text_alipay_tip)).getPaint();
		textPaint55.setFakeBoldText(true);
		
		// Payment method ids: 0 is the web page, 1 the payment client and 2 the third option;
		// DealThread branches on the stored value.
		radioGroup = (RadioGroup)pageStep2.findViewById(R.id.deal_step2_radiogroup);
		alipayWeixin = (RadioButton)pageStep2.findViewById(R.id.alipay_weixin);
		alipayButton = (RadioButton)pageStep2.findViewById(R.id.deal_step2_alipay_rb);
		alipayWap = (RadioButton)pageStep2.findViewById(R.id.alipay_wap);
		// Whatever the account held, the next lines check the client option and store type 1, so
		// step two opens with the client method selected.
		if(IxvilorApp.app.userInfo.getAccount().getAlipayType() == 0){
			 alipayWap.setChecked(true);
		}else if(IxvilorApp.app.userInfo.getAccount().getAlipayType() == 1){
			 alipayButton.setChecked(true);
		}else{
			alipayWeixin.setChecked(true);
		}
		alipayButton.setChecked(true);
		IxvilorApp.app.userInfo.getAccount().setAlipayType(1);
		
		// Each change is written back to the account at once, so DealThread reads the latest
		// choice when it starts.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {   
		    public void onCheckedChanged(RadioGroup group, int checkedId) {   
		        if(alipayWap.isChecked()){
		        	IxvilorApp.app.userInfo.getAccount().setAlipayType(0);
		        }else if(alipayButton.isChecked()){
		        	IxvilorApp.app.userInfo.getAccount().setAlipayType(1);
		        }else if(alipayWeixin.isChecked()){
		        	IxvilorApp.app.userInfo.getAccount().setAlipayType(2);
		        }  	
		    }   
		}); 
		
		Button btnStep2Back = (Button) pageStep2.findViewById(R.id.deal_step2_btn_back);
		btnStep2Back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toModifyDeal();
			}
		});
		
		Button btnStep2Submit = (Button) pageStep2.findViewById(R.id.deal_step2_btn_submit);
		btnStep2Submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guards against the double tap that would start two DealThreads for one order.
				if (isFastDoubleClick()) {
					return;
				}
				// A missing active network stops the submit before any dialog or thread is
				// started.
				ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	            NetworkInfo info = cm.getActiveNetworkInfo();
	            //判断网络状态
	            if(info == null){
	            	globalConstant.autoToastLength(getResources().getString(
							R.string.no_connection), toast);
	               	return ;
	            }
	            // Paying with balance needs a verified code; until checkCodeSuccess is set the
	            // user only gets a notice and nothing is sent.
	            if(useBalance > 0){
	            	if(!checkCodeSuccess){
	            		new AlertDialog.Builder(DealActivity.this).setMessage(R.string.auth_safe).setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener() { 
	        				@Override
	        				public void onClick(DialogInterface dialog, int which) {
	        					
	        				}
	        			}).show();    
	            	}else{
	            		doDeal();
	            	}
	            }else{
	            	doDeal();
	            }
			}
		});

		// The end page is added last, so showNext from step two reaches it.
		pageEnd = (RelativeLayout) getLayoutInflater().inflate(R.layout.deal_end, null);
		viewFlipper.addView(pageEnd);
		
		Button btnTicket = (Button) pageEnd.findViewById(R.id.deal_end_btn_ticket);
		btnTicket.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTicketList();
			}
		});

		// Addresses are loaded in the background only for delivered products; until they arrive
		// the address label shows the loading text.
		if (needDelivery) {
			new GetAddressThread().start();
		}
	}
	private TextPaint textPaint;
	private MyHandler bindHandler;
	private MyCount myCount ;


	/**
	 * Stock count string for the current property combination, set only by initStockSize; a
	 * negative value means unlimited, and "0" means none.
	 */
	private String stockSize;
	/**
	 * GETAUTHCODE and CHECKAUTHCODE are the what codes of ServerThread and MyHandler; EXPRESS_TIME
	 * shares the value 2 with CHECKAUTHCODE but is only used as a ButtonOnClick id.
	 */
	public static final int GETAUTHCODE = 0;
	/**
	 * GET_ADDRESS is the what code myHandler tells apart from a finished deal.
	 */
	private static final int GET_ADDRESS = 1;
	public static final int CHECKAUTHCODE = 2;
	/**
	 * Request code for BindMobileActivity; its result re-runs resetUseBalanceMoney whatever the
	 * result code.
	 */
	private static final int BINDMOBILE = 23;
	private static final int EXPRESS_TIME = 2;

	/**
	 * Which property the last dropdown tap belonged to; initStockSize copies only that property's
	 * index back into the product.
	 */
	private int selectedPropertyIndex = 0;






	@Override
	public void onResume() {
		// bindHandler is created once, before any ServerThread can be started from a click,
		// because ServerThread posts to it without a null check.
		if(bindHandler == null)
		{
			bindHandler = new MyHandler();
		}
		super.onResume();
	}
	/*
	 *绑定手机成功后按钮的显示 
	 * */
	private void bindSuccess(){

		// Runs when a balance is applied and the account's mobile is bound: the bind row is hidden
		// and the get-code and enter-code rows are shown.
		rl_bindMobile.setVisibility(View.GONE);

		//设置提示图标
		iv_use_balance_remind.setImageResource(R.drawable.warning_icon);
		rl_get_authcode.setVisibility(View.VISIBLE);
		rl_enter_authcode.setVisibility(View.VISIBLE);

		String info = String.format(getResources().getString(R.string.already_bind_mobile), PhotoUtils.replaceNumber(IxvilorApp.app.userInfo.getAccount().getMobile()));
		tv_already_bind.setText(info);

		// Requesting a code disables the button, clears any earlier verification and starts the
		// 60-second countdown that re-enables it.
		tv_getcode.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (!IxvilorApp.app.isNetWorkAvailable()) {
					showToast(R.string.no_network);
				} else {
					new ServerThread(GETAUTHCODE).start();
					tv_getcode.setEnabled(false);
					checkCodeSuccess = false;
					countDown();//倒计时60秒 功能
				}

			}
		});

		// 点击验证码输入框
		et_enter_code.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				et_enter_code.setCursorVisible(true);

			}
		});

		// 点击验证按钮
		tv_checkcode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A code must be exactly 6 characters after trimming before it is sent for
				// checking.
				authcode = et_enter_code.getText().toString().trim();
				if (authcode.length() != 6) {
					showToast(R.string.enter_authcode);
				} else if (!IxvilorApp.app.isNetWorkAvailable()) {
					showToast(R.string.no_network);
				} else {
					// Checking stops the countdown and re-enables the get-code button, so a new
					// code can be asked for at once if this one fails.
					tv_getcode.setEnabled(true);
					if (myCount != null) {
						myCount.cancel();
						myCount = null;
					}
					tv_getcode.setText(R.string.get_authcode_again);// 重新获取验证码
					tv_checkcode.setText(R.string.authing);// 验证中...

					new ServerThread(CHECKAUTHCODE).start();
				}
			}
		});



	}
	/**
	 * Last code the user entered; doDeal sends it with the order when balance is used.
	 */
	private String authcode = "";

	/**
	 * Parses the server's XML reply into an XMl2MobileBind; null or empty bytes give null, which
	 * MyHandler treats as a timeout, and a parse error is logged and returns the object as far as
	 * it was filled.
	 */
	protected XMl2MobileBind byteToXMl2MobileBind(byte[] authByte) {
		XMl2MobileBind xMobileBind = null;
		if (authByte != null) {
			String xml = new String(authByte);
			if (xml != null && xml.length() != 0) {
				Logger.s("====>>>>>>>>>>>" + xml);
				xMobileBind = new XMl2MobileBind();
				try {
					Xml.parse(xml, xMobileBind);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return xMobileBind;
	}
	/**
	 * Main-thread side of ServerThread: a null result shows a timeout toast, result "0" counts as
	 * success, and any other result shows the server's own message.
	 */
	class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			final XMl2MobileBind mBind = (XMl2MobileBind) msg.obj;
			switch (msg.what) {
			case GETAUTHCODE:
				if (mBind == null) {
					// 服务已超时
					showToast(R.string.downdata_timeout);
				} else {
					String result = mBind.result;

					// A successful code request has no visible effect here; the countdown already
					// runs from the click.
					if (!"0".equals(result)) {

						showToast(mBind.resultContent);
					}

				}
				break;
			// The check button's label goes back from the in-progress text whatever the outcome.
			case CHECKAUTHCODE:
				tv_checkcode.setText(R.string.check_authcode);
				if (mBind == null) {
					// 服务已超时
					showToast(R.string.downdata_timeout);
				} else {
					String result = mBind.result;
					if ("0".equals(result)) {
						new AlertDialog.Builder(DealActivity.this).setMessage(R.string.check_balanc_success).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Verification counts only once the user taps confirm; the code
								// rows and reminder are then hidden so the balance payment can go
								// through.
								checkCodeSuccess = true;
								iv_use_balance_remind.setImageResource(R.drawable.prompt_icon);
								rl_get_authcode.setVisibility(View.GONE);
								rl_enter_authcode.setVisibility(View.GONE);
								tv_use_balance_remind.setVisibility(View.GONE);	
							}
						}).show();										
					} else {
						showToast(mBind.resultContent);
					}

				}
				break;
			}
		}
	}

	/**
	 * 60-second countdown for the get-code button: onTick writes the remaining whole seconds into
	 * the label, and onFinish restores the label and re-enables the button.
	 */
	class MyCount extends CountDownTimer {
		/**
		 * Both labels are read once when the timer is built and reused on every tick.
		 */
		String againMessage = getResources().getString(R.string.get_authcode_again);
		String countingMessage = getResources().getString(R.string.get_code_ing);

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Clearing myCount lets countDown build a fresh timer next time.
		 */
		@Override
		public void onFinish() {
			tv_getcode.setText(againMessage);
			tv_getcode.setEnabled(true);
			if (myCount != null) {
				myCount.cancel();
				myCount = null;
			}

		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Example: 45,800 ms left shows 45, because the division truncates.
			tv_getcode.setText(countingMessage + "(" + millisUntilFinished / 1000 + ")...");
		}

	}
	/**
	 * Last index tapped in the address dialog; only the confirm button copies it into curAddress.
	 */
	private int dialogIndext = 0 ;


	public void showToast(int id) {
		String mess = getResources().getString(id);
		Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
	}

	/**
	 * A null message is dropped, so server replies without a message show nothing.
	 */
	public void showToast(String mess) {

		if (mess != null) {
			Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs one network request off the main thread, selected by whatOpt, and posts the parsed
	 * reply to bindHandler with the same what code.
	 */
	class ServerThread extends Thread {
		private int whatOpt;

		public ServerThread(int whatOpt) {
			this.whatOpt = whatOpt;
		}

		@Override
		public void run() {

			byte[] authByte;
			XMl2MobileBind xMl2MobileBind = null;
			switch (whatOpt) {
			case GETAUTHCODE:

				// The code is sent to the account's stored mobile number, not to the number typed
				// on step one.
				authByte = IxvilorApp.app.netAgent.GetAuthcode(IxvilorApp.app.userInfo.getAccount().getMobile(),"mobile-pay");
				xMl2MobileBind = byteToXMl2MobileBind(authByte);

				break;

			case CHECKAUTHCODE:
				byte[] checkByte = IxvilorApp.app.netAgent.checkAuthcode(authcode, "mobile-pay");
				xMl2MobileBind = byteToXMl2MobileBind(checkByte);

				break;

			}

			Message message = bindHandler.obtainMessage();
			message.obj = xMl2MobileBind;
			message.what = whatOpt;
			// The short delay gives the UI time to finish the click that started the request
			// before the result is shown.
			bindHandler.sendMessageDelayed(message, 100L);

		}
	}
	/*
	 * 绑定手机页面
	 * */
	protected void BindMobile() {
		// Opens the bind screen in bind mode from this flow; onActivityResult handles it under
		// BINDMOBILE.
		Intent intent = new Intent(DealActivity.this, BindMobileActivity.class);
		intent.putExtra("isupdatePage",false);
		intent.putExtra("isfromDeal",true);
		startActivityForResult(intent, BINDMOBILE);

	}


	// 倒计时60秒 功能
	private void countDown() {
		// A running timer is cancelled and restarted, so a second request within the minute starts
		// the 60 seconds over.
		if (myCount == null) {
			myCount = new MyCount(60000, 1000);
		} else {
			myCount.cancel();
		}

		myCount.start();
	}



	/**
	 * Finishes this screen and opens the user area on the ticket tab; clearing the first
	 * ticket-loaded flag makes that tab reload.
	 */
	private void showTicketList() {
		finish();
		Intent intent = new Intent(DealActivity.this, MyIxvilorActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("initSelectorIndex", MyIxvilorActivity.SELECTOR_TICKET);
		IxvilorApp.app.ixvilorTicketIndex = 0;
		IxvilorApp.app.isLoadTicket[0] = false;
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		

	}
	

	/**
	 * Keeps dealCount and totalPrice in step with the count field and enforces the limits; setText
	 * calls made here fire this method again, which re-runs the checks on the corrected value.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		EditText countEdit = (EditText) pageStep1.findViewById(R.id.deal_step1_text_count);
		if (countEdit.getText() != null && countEdit.getText().equals("0") && !countEdit.getText().equals("")) {
			return;
		}
		// The text is read from the field, not from s, so it includes any change setText just
		// made.
		String countText = countEdit.getText().toString();
		String perDealLimitString = String.valueOf(perDealLimit);
		int perDealLimitlength = perDealLimitString.length();
		if (countText != null && countText.length() > 0) {
			// Caps the text by length first: with perDealLimit 50, typing 123 has three digits
			// against two, so the field becomes 50 before parsing, which also keeps very long
			// input from overflowing Integer.valueOf.
			if(countText.length() > perDealLimitlength){
				countText = perDealLimitString;
				countEdit.setText(perDealLimitString);
				countEdit.setSelection(perDealLimitlength);
				String errorMsg = String.format(getResources().getString(R.string.deal_max_limit),perDealLimit);
				globalConstant.autoToastLength(errorMsg, toast);
			}
			dealCount = Integer.valueOf(countText);
		} else {
			dealCount = 0;
		}
		// An empty field counts as 0, and a negative result is raised to 0.
		if (dealCount < 0) {
			dealCount = 0;
		}
		// Over the per-order limit the field is reset to the limit and the price is not recomputed
		// in this call; the reset fires another call that does.
		if (dealCount > perDealLimit) {
			String errorMsg = String.format(getResources().getString(R.string.deal_max_limit),perDealLimit);
			globalConstant.autoToastLength(errorMsg, toast);
			countEdit.setText(perDealLimitString);
			countEdit.setSelection(perDealLimitlength);
		} else if (dealCount < lowerLimit) {
			String errorMsg = String.format(getResources().getString(R.string.deal_min_limit),lowerLimit);
			globalConstant.autoToastLength(errorMsg, toast);
		} else {	
			// For option mode the count is capped at current minus limit when that difference is
			// positive; with limit 10 and current 13, typing 5 resets the field to 3.
			if (extraType == 2) {
				if (limits.length > 0&& currents.length > 0) {

					String lim = limits[curOption];
					String cur = currents[curOption];
					if (lim != null && cur != null && !lim.equals("")
							&& !cur.equals("")) {
						limit = Integer.valueOf(lim);
						current = Integer.valueOf(cur);
						int dValue = (current - limit);
						if (dealCount > dValue && dValue > 0) {
							globalConstant.autoToastLength(getResources().getString(R.string.exceed_deal_limit),toast);
							countEdit.setText("" + dValue);
							return;
						}
					}
				}
			}
		
			// With properties, a count above the combination's stock resets the field to the stock
			// value and stops; a negative stock is unlimited and passes.
			if (propertyList != null && propertyList.size() > 0) {
				if (stockSize != null && !stockSize.equals("")&& stockSize.equals(getResources().getString(R.string.stock_no_limit))) {
					return;
				} else if (stockSize != null && !stockSize.equals("")
						&& (Integer.valueOf(stockSize) >= 0)&& Integer.valueOf(stockSize) < dealCount) {
					globalConstant.autoToastLength(getResources().getString(
							R.string.exceed_stock), toast);
					countEdit.setText("" + stockSize);
					return;
				}
			}

			// Shows and pre-checks the split box for two or more items unless the split flag is 0
			// or 2.
			if (dealCount >= 2 && allSplit != 2 && allSplit != 0) {
				splitDealLayout1.setVisibility(View.VISIBLE);
				splitCheckBox1.setChecked(true);
			} else {
				splitDealLayout1.setVisibility(View.GONE);
			}
			// The free-charge rule applies only to delivered products; without delivery the charge
			// is always added.
			if(needDelivery){
				if(extraFreeCount == 0) {
					totalPrice = priceOff * dealCount + extraCharge;
				} else if(extraFreeCount > 0){
					if(dealCount >= extraFreeCount) {
						totalPrice = priceOff * dealCount;
					} else if(dealCount < extraFreeCount) {
						totalPrice = priceOff * dealCount + extraCharge;
					}
				}
			} else {
				totalPrice = priceOff * dealCount + extraCharge;
			}
			
			// The charge text is refreshed only for delivered products; otherwise it keeps the
			// value onCreate set.
			TextView textView = (TextView)pageStep1.findViewById(R.id.deal_step1_text_extra_charge);
			if(needDelivery){
				if(extraFreeCount == 0) {
					String text = String.format(getString(R.string.str_yuan_sign)+"%.2f", extraCharge);
					text = IxvilorApp.app.removeTailZero(text);		
					textView.setText(text);
					freeExpressText.setVisibility(View.GONE);
				} else if(extraFreeCount > 0){
					freeExpressText.setVisibility(View.VISIBLE);
					String freeString = String.format(getResources().getString(R.string.free_express), extraFreeCount);
					freeExpressText.setText(freeString);
					if(dealCount >= extraFreeCount){
						textView.setText(getString(R.string.str_yuan_sign)+"0.0");
					}else if(dealCount < extraFreeCount){
						String text = String.format(getString(R.string.str_yuan_sign)+"%.2f", extraCharge);
						text = IxvilorApp.app.removeTailZero(text);
						textView.setText(text);
					}
				}
			}

			// Example: a total of 37.5 is formatted as 37.50 and then trimmed by removeTailZero
			// before display.
			String textPrice = String.format(getString(R.string.str_yuan_sign)+"%.2f", totalPrice);
			textPrice = IxvilorApp.app.removeTailZero(textPrice);
			TextView textView1 = (TextView) pageStep1
					.findViewById(R.id.deal_step1_text_price_count);
			textView1.setText(textPrice);
		}
	}

	/**
	 * Single-choice dialog over extraName; taps and the two buttons all go to extraOnClick, which
	 * reports to onClickButton with id 1.
	 */
	private void showOption() {
		new AlertDialog.Builder(this)
				.setTitle(product.getExtraLabel())
				.setSingleChoiceItems(extraName, curOption, extraOnClick)
				.setPositiveButton(
						getResources().getString(R.string.confirm),
						extraOnClick).setNegativeButton("取消", extraOnClick)
				.show();
	}

	/**
	 * Property chooser shared by both selectors: textIndex goes into flagIndex so the callbacks
	 * know whether to update the first or second index and label.
	 */
	private void showProperty(String title, String[] values, int index,	int textIndex) {
		flagIndex = textIndex;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(product.getExtraLabel());
		// A tap stores the index at once; the label, stock and count are refreshed only when
		// confirm is pressed.
		builder.setSingleChoiceItems(values, index,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (flagIndex == 0) {
							curOptionValueIndex = which;
						} else if (flagIndex == 1) {
							curOptionValueIndex2 = which;
						}
					}
				})
				.setPositiveButton(getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (flagIndex == 0) {
									TextView textView = (TextView) pageStep1
											.findViewById(R.id.deal_step1_text_extra_option);
									textView
											.setText(optionValue[curOptionValueIndex]);
								} else if (flagIndex == 1) {
									propertyText
											.setText(optionValue2[curOptionValueIndex2]);
								}
								// Stock is looked up for the new combination before initDealNum,
								// which resets the count from that stock.
								initStockSize();
								initDealNum();
								
								
								if (extraType == 2) {

									if (limits.length > 0 && currents.length > 0) {
										
											String lim = limits[curOption];
											String cur = currents[curOption];
											if (lim != null && cur != null
													&& !lim.equals("")
													&& !cur.equals("")) {
												limit = Integer.valueOf(lim);
												current = Integer.valueOf(cur);
										}
									}
								}

							}
						}).show();
	}

	/**
	 * Delivery-time dialog; the list starts at curExpressTimeIndex, and expressTimeOnClick reports
	 * choices to onClickButton as EXPRESS_TIME.
	 */
	private void showDialog(String title, int checkedItem, String[] items) {
		new AlertDialog.Builder(this).setTitle(title)
				.setSingleChoiceItems(items, curExpressTimeIndex, expressTimeOnClick)
				.setPositiveButton(
						getResources().getString(R.string.confirm),
						expressTimeOnClick).setNegativeButton("取消",
						expressTimeOnClick).show();
	}

	/**
	 * Opens the address editor in its temporary mode; a RESULT_OK return is handled under request
	 * code 1.
	 */
	private void addAddress() {
		Intent intent = new Intent(this, AddressActivity.class);
		intent.putExtra("temp", 1);
		startActivityForResult(intent, 1);
	}

	/**
	 * Builds the dialog items from mList as one comma-joined line per address, and always adds a
	 * final entry for a new address; with no list the array holds only that entry.
	 */
	private void selectAddress() {
		int size = 0;
		if (mList != null) size = mList.size();
		userAddress = new String[size + 1];
		if (mList != null) {
			if (mList.size() > 0) {
				for (int i = 0; i < mList.size(); i++) {
					Address address = mList.get(i);
					String addressStr = address.getName() + getString(R.string.str_zh_comma)
							+ getString(R.string.com_phone)
							+ address.getPhone() + getString(R.string.str_zh_comma)
							+ address.getProvince() + getString(R.string.str_zh_comma)
							+ address.getCity() + getString(R.string.str_zh_comma)
							+ address.getDistrict() + getString(R.string.str_zh_comma)
							+ address.getDetail() + getString(R.string.str_zh_comma)
							+ getString(R.string.str_zip_code)
							+ address.getPostcode();

					userAddress[i] = addressStr;
				}
				// size is reset to the list size so the final entry lands right after the last
				// address.
				size = mList.size(); 
				addressTextView.setText(mList.get(curAddress).getDetail());
			} else {
				addressTextView.setText(getString(R.string.str_delivery_address_available));
			}
		}
		userAddress[size] = getResources().getString(R.string.temp_express);
	}

	/**
	 * Any earlier address dialog is dismissed first, so only one is open at a time.
	 */
	private void createDialog() {
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		alertDialog = new AlertDialog.Builder(DealActivity.this).setTitle(getResources().getString(R.string.express_info))
				.setSingleChoiceItems(userAddress,curAddress, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
									dialogIndext = which;					
							}
						})
				.setPositiveButton(getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								// Choosing an index past the saved addresses, which is the final
								// entry, opens the address editor instead of changing curAddress.
								if(mList != null && dialogIndext < mList.size()) {
									curAddress = dialogIndext;
									addressTextView.setText(mList.get(curAddress).getDetail());
								} else {
									addAddress();
								}
								Log.d("ixvilor","curAddress : " + curAddress);
							}
						}).setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								alertDialog.cancel();
							}
						}).show();
	}

	/**
	 * Validates step one in order (extra text, count, limits, stock, address, name, mobile), stops
	 * at the first failure with a toast, and on success prepares step two and slides to it.
	 */
	private void toConfirm() {
		// dealCount is zeroed first, so a failure before the count is parsed leaves it at 0 until
		// the field changes again.
		dealCount = 0;

		EditText countEdit = (EditText) findViewById(R.id.deal_step1_text_count);
		String strCount = countEdit.getText().toString();
		
		if (extraType == 1) {
			EditText valueEdit = (EditText) pageStep1
					.findViewById(R.id.deal_step1_text_extra);
			if (valueEdit.getText().toString() == null
					|| valueEdit.getText().toString().equals("")) {
				globalConstant.autoToastLength(getResources().getString(
						R.string.input_property), toast);
				return;
			}
		}
		
		if (strCount == null || strCount.length() == 0) {
			String errorMsg = getResources().getString(R.string.buy_count);
			globalConstant.autoToastLength(errorMsg, toast);
			return;
		}

		// Integer.valueOf throws on non-numeric text; the field is expected to hold digits.
		dealCount = Integer.valueOf(strCount);
		if (dealCount > perDealLimit) {
			String errorMsg = String.format(getResources().getString(R.string.deal_max_limit),perDealLimit);
			globalConstant.autoToastLength(errorMsg, toast);
			return;
		}

		if (dealCount < lowerLimit) {
			String errorMsg = String.format(getResources().getString(R.string.deal_min_limit),lowerLimit);
			globalConstant.autoToastLength(errorMsg, toast);
			return;
		}

		// A count of 0 gets the sold-out message when the property stock is 0, otherwise the
		// message asking for a larger count.
		if (dealCount <= 0) {
			if (propertyList != null && propertyList.size() > 0
					&& (stockSize != null)
					&& (Integer.valueOf(stockSize) >= 0)
					&& Integer.valueOf(stockSize) == 0) {
				String errorMsg = getResources().getString(R.string.no_stock);
				globalConstant.autoToastLength(errorMsg, toast);
				return;
			} else {
				String errorMsg = getResources()
						.getString(R.string.buy_count_more);
				globalConstant.autoToastLength(errorMsg, toast);
				return;
			}
		}

		// A delivered product needs at least one address; curAddress then indexes into that list.
		if (needDelivery) {
			if (mList == null || mList.isEmpty()) {
				String errorMsg = getResources()
						.getString(R.string.input_express_info);
				globalConstant.autoToastLength(errorMsg, toast);
				return;
			}
		}

		EditText nameEditText = (EditText) findViewById(R.id.deal_step1_text_nick);
		String nameString = nameEditText.getText().toString();
		if (nameString == null || nameString.length() == 0) {
			String errorMsg = getResources().getString(R.string.input_name);
			globalConstant.autoToastLength(errorMsg, toast);
			return;
		}

		EditText mobileEdit = (EditText) findViewById(R.id.deal_step1_text_mobile);
		String mobile = mobileEdit.getText().toString();
		if (mobile == null || mobile.length() == 0) {
			String errorMsg = getResources().getString(R.string.input_phohe_num);
			globalConstant.autoToastLength(errorMsg, toast);
			return;
		}
		// The number must also pass PhotoUtils.isMobileNO, not just be non-empty.
		if (!PhotoUtils.isMobileNO(mobile)) {
			String errorMsg = getResources().getString(R.string.input_phohe_error);
			globalConstant.autoToastLength(errorMsg, toast);
			return;
		}
		// The entered name is written back to the account before the stock checks, so it is kept
		// even when a stock check fails below.
		IxvilorApp.app.userInfo.getAccount().setRealName(nameString);
		// Two stock checks mirror onTextChanged: a zero stock blocks, and so does a count above
		// the stock; the no-limit text and negative values pass both.
		if (propertyList != null
				&& propertyList.size() > 0
				&& (stockSize != null) && !stockSize.equals("")&& !stockSize.equals(getResources().getString(R.string.stock_no_limit))&& (Integer.valueOf(stockSize) >= 0)
				&& Integer.valueOf(stockSize) == 0) {
			String errorMsg = getResources().getString(R.string.no_stock);
			globalConstant.autoToastLength(errorMsg, toast);
			return;
		}
		
		if (propertyList != null
				&& propertyList.size() > 0
				&& (stockSize != null) && !stockSize.equals("")&& !stockSize.equals(getResources().getString(R.string.stock_no_limit)) && (Integer.valueOf(stockSize) >= 0)
				&& Integer.valueOf(stockSize) < dealCount) {
			String errorMsg = getResources().getString(R.string.exceed_stock);
			globalConstant.autoToastLength(errorMsg, toast);
			return;
		}

		// Step two is rebuilt from the current total each time: the discount label, the balance
		// (capped to the total) and then the amount due.
		resetUseDiscountCode();
		initUseBalance();
		TextView textView = (TextView) pageStep2.findViewById(R.id.deal_step2_text_price_count);
		textView.setText(String.format("%.2f", totalPrice));
		resetExtraPay();
		
		// Clears any earlier server reply so a stale result cannot be taken for the next submit.
		dealResult = null;

		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_out));
		viewFlipper.showNext();
	}

	/**
	 * Slides back from step two to step one without resetting anything entered there.
	 */
	private void toModifyDeal() {
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.push_right_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.push_right_out));
		viewFlipper.showPrevious();
	}

	
	/**
	 * Replaces any open progress dialog and records when it opened, which myHandler uses to decide
	 * whether a cancel is honoured.
	 */
	private void showProgressDialog(final String title) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressStartTick = SystemClock.elapsedRealtime();

		progressDialog = IxvilorApp.showBuyProgressDialog(this, title, myHandler);
	}
	
	/**
	 * Re-checks the balance against the total, builds dealInfo from both steps and starts
	 * DealThread behind a progress dialog; the reply comes back through myHandler.
	 */
	private void doDeal() {
		if (useBalance > 0.01) {
			float discount = 0;
			if (useDiscountCode != null) {
				discount = useDiscountCode.discountValue;
			}
			// Example: total 100, discount 20 and balance 85 gives 5, which is at least 0.01, so
			// the balance is capped again and nothing is sent.
			if (useBalance + discount - totalPrice >= 0.01f) {
				globalConstant.autoToastLength(getResources().getString(R.string.input_again),toast);
				resetUseBalanceMoney();
				return;
			}
		}


		TextView mobileTextView = (TextView) pageStep1.findViewById(R.id.deal_step1_text_mobile);
		String mobile = mobileTextView.getText().toString();
		TextView nameTextView = (TextView) pageStep1.findViewById(R.id.deal_step1_text_nick);
		String userName = nameTextView.getText().toString();

		// The address is sent as one comma-joined string built the same way as the dialog items;
		// it stays empty without delivery or without a valid curAddress.
		String addressStr = "";
		if (needDelivery && (mList != null) && (curAddress >= 0)
				&& curAddress < mList.size()) {
			Address address = mList.get(curAddress);
			addressStr = address.getName() + getString(R.string.str_zh_comma)
					+ getString(R.string.com_phone)
					+ address.getPhone() + getString(R.string.str_zh_comma)
					+ address.getProvince() + getString(R.string.str_zh_comma)
					+ address.getCity() + getString(R.string.str_zh_comma)
					+ address.getDistrict() + getString(R.string.str_zh_comma)
					+ address.getDetail() + getString(R.string.str_zh_comma)
					+ getString(R.string.str_zip_code)
					+ address.getPostcode();
		}

		// Split value sent to the server: with the box shown, checked means 0 and unchecked 1;
		// otherwise the product's flag is used, with 2 sent as 1.
		short split = 1;
		if (splitDealLayout1.getVisibility() == View.VISIBLE) {
			if (splitCheckBox1.isChecked()) {
				split = 0;
			} else {
				split = 1;
			}
		} else if (product.getAllowSplit() != null
				&& product.getAllowSplit().length() != 0) {
			split = Short.valueOf(product.getAllowSplit());
			if (split == 2) {
				split = 1;
			}
		}
		

		dealInfo.setId(product.getId());
		dealInfo.setCount(dealCount + "");
		dealInfo.setMobile(mobile);
		dealInfo.setUserName(userName);
		dealInfo.setAddress(addressStr);
		dealInfo.setSplit(split + "");
		// Publishes the request through a static field so other parts of the app can read it.
		IxviLorConstants.dealInfo = dealInfo;

		// The extra field carries the typed text, the chosen option value, or for properties the
		// comma-joined values, with the ids sent separately.
		if (extraType == 1) {
			EditText valueEdit = (EditText) pageStep1
					.findViewById(R.id.deal_step1_text_extra);
			dealInfo.setExtra(valueEdit.getText().toString());
		} else if (extraType == 2) {
			if (extraValue != null) {
				dealInfo.setExtra(extraValue[curOption]);
			}
		} else if (extraType == 3) 
		{
			String orderExtraids;
			String extraValue;
			// Example: option ids 11 and 23 give the order ids 11,23, the same key format stockMap
			// uses.
			if (propertyList.size() == 2) 
			{
				orderExtraids = optionId[curOptionValueIndex] + ","+ optionId2[curOptionValueIndex2];
				extraValue = optionValue[curOptionValueIndex] + ","+ optionValue2[curOptionValueIndex2];
			} else 
			{
				orderExtraids = optionId[curOptionValueIndex] + "";
				extraValue = optionValue[curOptionValueIndex];
			}
			dealInfo.setOrderExtraIds(orderExtraids);
			dealInfo.setExtra(extraValue);
		}
		if (isNeedExpressTime) {
				dealInfo.setDeliverytime(curExpressTimeIndex);
		}

		Logger.s("------dealinfo------useBalance----" + useBalance);
		
		// The balance amount goes out in the discount field; the code is attached only when
		// balance is used.
		dealInfo.setDiscount("" + useBalance);
		if (useBalance > 0)
		{
			dealInfo.setAuthcode(authcode);
		}
		
		if (useDiscountCode != null) {
			dealInfo.setDiscountCode(useDiscountCode.discountCode);
		} 
		
		dealInfo.setBuyCity(IxvilorApp.app.getCityName());
		
		// dealResult is cleared again right before the thread starts, so onDealFinished sees only
		// this request's reply.
		showProgressDialog(getResources().getString(R.string.please_wait));
		dealResult = null;		
		new DealThread().start();
	}

	
	/**
	 * Opens the server's payment page in PaypalActivity; on return, request code 0 leads to
	 * Prompt, which asks the server whether the deal was paid.
	 */
	private void doAliPay() {
		if (dealResult.getPayUrl() != null) {
			Logger.s("CRL" + dealResult.getPayUrl());
			Intent intent = new Intent(this, PaypalActivity.class);
			String url = dealResult.getPayUrl();

			intent.putExtra("url", url);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Handles a deal the server accepted: cached ticket and deal lists are marked for reload, then
	 * the remaining amount decides the next step before local payment state is reset.
	 */
	public void onDealSuccess() {

		// Four ticket flags and two deal flags are cleared so those screens fetch fresh data next
		// time.
		for (int i = 0; i < 4; ++i) {
			IxvilorApp.app.isLoadTicket[i] = false;
		}
		for (int i = 0; i < 2; ++i) {
			IxvilorApp.app.isLoadDeal[i] = false;
		}
		// Float.valueOf throws if remain is null or not numeric, and this runs on the main thread
		// inside myHandler.
		float remain = Float.valueOf(dealResult.getRemain());
		//需要现金支付，则走支付流程
		if(remain == 0) {
			// Nothing left to pay: go straight to the success screen. With an amount left, a
			// payment URL wins over a notify URL; with neither, no payment starts.
			shareProduct(product);
		}else if(remain != 0 && dealResult.getPayUrl() != null && !dealResult.getPayUrl().equals("")) {
			doAliPay();
		}else if(remain != 0 && dealResult.getAlipayNotifyUrl() != null && !dealResult.getAlipayNotifyUrl().equals("")){
			doSafeAlipay() ;       //支付宝安全支付
		}
		// Discount and balance are reset after the payment step starts, so a later attempt from
		// this screen starts from the account's current balance.
		useDiscountCode = null;
		initUseBalance();
		resetExtraPay();
		resetUseDiscountCode();
	
	}

	/**
	 * Fills the end page with the product name, deal id and count, then slides to it.
	 */
	public void showDealSuccessPage() {

		TextView textView = (TextView) findViewById(R.id.deal_text_tip);
		textView.setText(getResources().getString(R.string.buy_success));

		TextView textView1 = (TextView) pageEnd.findViewById(R.id.deal_end_text_name);
		String text = String.format(getResources().getString(R.string.buy_product),product.getName());
		textView1.setText(text);

		TextView textView2 = (TextView) pageEnd.findViewById(R.id.deal_end_text_id);
		text = String.format(getResources().getString(R.string.deal_num),dealResult.getDealId());
		textView2.setText(text);

		TextView textView3 = (TextView) pageEnd.findViewById(R.id.deal_end_text_count);
		text = String.format(getResources().getString(R.string.indate),dealCount);
		textView3.setText(text);

		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_out));
		viewFlipper.showNext();
	}
	
	private String token = "";
	private String tokenSecret = "";
	String shareString = "";
	String promotionUrl = "";
	String url = "";
	private Bitmap sendWeiboBitmap;                                                                                          

	/**
	 * Temporary image path under the app root; shareProduct passes it on and saveMyBitmap writes
	 * to it.
	 */
	private String photoFile = IxvilorApp.app.IxvilorRoot + "/temp.jpg";
	
	/**
	 * Opens the success screen with share text, links, price and count taken from the given
	 * product, refreshes the product's deal count and closes this screen.
	 */
	public void shareProduct(Product aShareProduct) {

		 setSinaweibo(aShareProduct);
		Intent intent = new Intent();
		intent.setClass(DealActivity.this, BuySuccessActivity.class);
		intent.putExtra("photoFile", photoFile);
		intent.putExtra("shareString", shareString);
		intent.putExtra("promotionUrl", promotionUrl);
		intent.putExtra("token", token);
		intent.putExtra("totalPrice", String.format("%.2f", totalPrice));
		intent.putExtra("photoUrl", url);
		intent.putExtra("dealCount",String.valueOf(dealCount));
		intent.putExtra("tokenSecret", tokenSecret);
		intent.putExtra("isSK", aShareProduct.getIsSk());
		// Products with the SK flag get their own title and prefix; others get the buy-success
		// title.
		if(aShareProduct.getIsSk())
		{
				intent.putExtra("titleString",R.string.kill_successed);
				if(aShareProduct.getSkPrefix()!=null)
					intent.putExtra("successSharePrefix", aShareProduct.getSkPrefix());
			
		}
		else
		{
			intent.putExtra("titleString",R.string.buy_successed);
			if(IxvilorApp.app.sharePrefix!=null)
				intent.putExtra("successSharePrefix",IxvilorApp.app.buyPrefix);
	
		}
		startActivity(intent);

		// Runs before finish so the product's deal count is updated while this screen still
		// exists.
		refreshProductInfo();
		finish();

	}
	/**
	 * Copies the share title, promotion link and image link of the product into the fields
	 * shareProduct passes on.
	 */
	private void setSinaweibo(Product aShareProduct)
	{
		shareString = aShareProduct.getMultipagetitle();
		promotionUrl = aShareProduct.getPromotionUrl();

		 url = aShareProduct.getWmnimg();
	}

	/**
	 * Writes the bitmap as JPEG at quality 50 to photoFile; a failed write is only logged, and the
	 * stream is closed whether or not compress succeeded.
	 */
	public void saveMyBitmap(String bitName, Bitmap mBitmap) {
		FileOutputStream fos = null;

		try {
			File file = new File(photoFile);
			fos = new FileOutputStream(file);

			// fos is set to null after a successful close so the cleanup below does not close it a
			// second time.
			if (mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos)) {
				fos.flush();
				fos.close();
				fos = null;
			}
		} catch (Exception e) {
			Log.d("ixvilor", "save image failed : " + e.getMessage());
		}

		if (fos != null) {
			try {
				fos.close();
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Reads a whole cache file, named by the argument, into memory in 4 KB chunks; it returns null
	 * when the file is missing or a read fails.
	 */
	public static byte[] getBytesFromFile(String md5) {
		File file = new File(IxvilorApp.app.IxvilorCacheRoot + "/" + md5);
		byte[] ret = null;
		try {
			if (file.exists()) {
				FileInputStream in = new FileInputStream(file);
				ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) != -1) {
					out.write(b, 0, n);
				}
				in.close();
				out.close();
				ret = out.toByteArray();
			} else {
				ret = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Decodes image bytes at full size (sample size 1); null bytes give a null bitmap.
	 */
	public Bitmap getPicFromBytes(byte[] bytes) {
		Bitmap bitmap;
		if (bytes != null) {
			
			BitmapFactory.Options opts = new BitmapFactory.Options(); 
			opts.inSampleSize = 1;
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
		} else
	    {
			bitmap = null;
	    }
		return bitmap;
	}

	public DealResult getDealResult() {
		return dealResult;
	}

	public void setDealResult(DealResult dealResult) {
		this.dealResult = dealResult;
	}

	/**
	 * Receives choices from the two ButtonOnClick objects; id EXPRESS_TIME stores the delivery
	 * time and id 1 stores the extraType 2 option.
	 */
	@Override
	public void onClickButton(int id, int index) {

		switch (id) {
		case EXPRESS_TIME:
			curExpressTimeIndex = index;
			TextView textView = (TextView) pageStep1.findViewById(R.id.deal_step1_text_express_time);
			textView.setText(expressTimeItems[curExpressTimeIndex]);
			break;

		case 1:
			curOption = index;
			TextView textView1 = (TextView) pageStep1.findViewById(R.id.deal_step1_text_extra_option);
			textView1.setText(extraName[curOption]);
			break;
		}
		
	}

	/**
	 * Downloads the user's addresses off the main thread and hands the list, possibly null, to
	 * myHandler as GET_ADDRESS.
	 */
	class GetAddressThread extends Thread {
		@Override
		public void run() {
			List<Address> list = InfoLoader.downAddress();

			Message msg = new Message();
			msg.what = GET_ADDRESS;
			msg.obj = list;
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * Sends dealInfo to the server off the main thread; the stored payment type decides how the
	 * reply is handled.
	 */
	class DealThread extends Thread {

		public DealThread() {

		}

		@Override
		public void run() {

			// Types 0 and 1 go through the same path: the type is put on the request, the reply is
			// stored and what 0 is posted to myHandler after 500 ms, which leads to
			// onDealFinished.
			int typePay = IxvilorApp.app.userInfo.getAccount().getAlipayType();
			switch (typePay) {
			case 0:
				dealInfo.setTypePay(typePay);
				System.out.println("支付类型："+typePay);
				dealResult = IxvilorApp.app.netAgent.doDeal(dealInfo);
				if(dealResult!=null)
					if(!dealResult.getBalance().equals(""))
						IxvilorApp.app.userInfo.getAccount().setBalance(Float.parseFloat(dealResult.getBalance()));
				// The new balance from the reply is copied into the account first, so later
				// screens show the amount left after this deal.
				myHandler.sendEmptyMessageDelayed(0, 500);
				break;

			case 1:
				dealInfo.setTypePay(typePay);
				System.out.println("支付类型："+typePay);
				dealResult = IxvilorApp.app.netAgent.doDeal(dealInfo);
				if(dealResult!=null)
					if(!dealResult.getBalance().equals(""))
						IxvilorApp.app.userInfo.getAccount().setBalance(Float.parseFloat(dealResult.getBalance()));
				myHandler.sendEmptyMessageDelayed(0, 500);
				break;

			// Type 2 does not set the type on the request and does not post to myHandler; the
			// progress dialog is closed here and the reply goes to WeiXinPay, so onDealFinished
			// does not run for this type.
			case 2:
				dealResult = IxvilorApp.app.netAgent.doDeal(dealInfo);
				if(dealResult!=null)
					if(!dealResult.getBalance().equals(""))
						IxvilorApp.app.userInfo.getAccount().setBalance(Float.parseFloat(dealResult.getBalance()));
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			    // WeiXinPay is started on the UI thread because this code runs on the worker
			    // thread.
			    DealActivity.this.runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
			        	WeiXinPay weiXinPay = WeiXinPay.getInstance(DealActivity.this);
			    		weiXinPay.doWeiXinPay(dealResult);
			        }
			    });
				break;
			}
		}
	}
	/**
	 * Request codes: 0 the payment page, 1 the address editor, 2 balance, 3 discount code, and
	 * BINDMOBILE the bind screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		// The payment page result code is not checked; the server is asked for the real payment
		// status either way.
		case 0 : {
			Prompt();
			break;
		}
		case 1: {
			Log.d("ixvilor", "resultCode:" + resultCode);
			if (resultCode == RESULT_OK) {
				// The new address is appended at the end while the selection returns to index 0,
				// and the dialog reopens so the user can pick.
				curAddress = 0;
				dialogIndext = 0;
				if (mList == null) mList = new ArrayList<Address>();
				Address tempAddress = IxvilorApp.app.tempAddress;
				mList.add(tempAddress);
				IxvilorApp.app.tempAddress = null;
				selectAddress();
				createDialog();
			}
			break;
		}

		// The chosen amount is rounded to cents and capped in onUseBalanceMoney.
		case 2: {
			if (resultCode == RESULT_OK) {
				float usebalance = intent.getFloatExtra("usebalance", 0); 
				onUseBalanceMoney(usebalance);
			}
			break;
		}

		case 3: {
			if (resultCode == RESULT_OK) {
				DiscountCodeInfo discountCodeInfo =  (DiscountCodeInfo)intent.getSerializableExtra("use_discount_code");
				onUseDiscountCode(discountCodeInfo);
			}
			break;
		}
		
		// After binding, the balance rows are rebuilt so the bind row can give way to the code
		// rows.
		case BINDMOBILE :
			resetUseBalanceMoney();
			break;
		
		default : break;
		}
	}

	/*
	 * 重置余额支付的验证码状态
	 * */
	private void cancelPay(){
		// Clears the code verification and shows the code rows again, but only when a balance is
		// in use.
		if(useBalance > 0)
		{
			checkCodeSuccess = false;
			iv_use_balance_remind.setImageResource(R.drawable.warning_icon);
			rl_get_authcode.setVisibility(View.VISIBLE);
			rl_enter_authcode.setVisibility(View.VISIBLE);
			tv_use_balance_remind.setVisibility(View.VISIBLE);	
		}
	}

	/**
	 * Asks the server synchronously for this deal's payment status; result "0" goes to the success
	 * screen, anything else shows the deal-failed dialog.
	 */
	void Prompt() {
		PayStatus payStatus = IxvilorApp.app.netAgent.alipayResult(dealResult.getDealId());
		if (payStatus != null && payStatus.getResult() != null && !payStatus.getResult().equals("") && payStatus.getResult().equals("0")) {
			shareProduct(product);
		} else {
			AlertDialog.Builder builder = new Builder(this);
			builder.setTitle(R.string.deal_fail);
			builder.setMessage(R.string.deal_fail_msg);
			builder.setPositiveButton(R.string.confirm,
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			builder.show();
		}
	}
	
	/**
	 * Offers three choices after payment: check the status with the server, reopen the payment
	 * page, or close the screen.
	 */
	private void setPrompt() {
		String[] resultItems = getResources().getStringArray(R.array.deal_result);
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.prompt))
				.setItems(resultItems, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 repeats the check Prompt does, index 1 reopens the page with
						// request code 0, index 2 finishes.
						switch (which) {
						case 0:
							PayStatus payStatus = IxvilorApp.app.netAgent.alipayResult(dealResult.getDealId());
							if (payStatus != null && payStatus.getResult() != null && !payStatus.getResult().equals("") && payStatus.getResult().equals("0")) {
								shareProduct(product);
							} else {
								AlertDialog.Builder builder = new Builder(DealActivity.this);
								builder.setTitle(R.string.deal_fail);
								builder.setMessage(R.string.deal_fail_msg);
								builder.setPositiveButton(R.string.confirm,
										new AlertDialog.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										});
								builder.show();
							}
							break;
						case 1:
							Intent intent = new Intent(DealActivity.this,PaypalActivity.class);
							String url = dealResult.getPayUrl();
							
							intent.putExtra("url", url);
							startActivityForResult(intent, 0);
							break;
						case 2:
							finish();
							break;
						}

					}
				}).show();
	}
	
	/**
	 * 安全支付相关start
	 */

	private void doSafeAlipay(){		
        // Pays the remaining amount through the secure-pay client when it is installed: the order
        // string is built, signed and URL-encoded, and the client reports back to mHandler with
        // RQF_PAY.
        MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);		
		// When the helper finds no installed client, nothing happens here.
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if(isMobile_spExist == true)
		{
			if (!checkInfo()) 
			{
				BaseHelper.showDialog(this, getResources().getString(R.string.prompt),
						"\u0231\ufffd\ufffdpartner\ufffd\ufffd\ufffd\ufffdseller\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdsrc/com/alipay/android/appDemo4/PartnerConfig.java\ufffd\ufffd\ufffd\ufffd\ufffd\u04e1\ufffd",
						R.drawable.infoicon);
		    } else
			{
			    try 
			    {
			        // Order info, the encoded signature and the sign type are joined into the one
			        // string the client expects.
			        String orderInfo = getOrderInfo();
			        String signType = getSignType();
			        String strsign = sign(signType, orderInfo);
			        strsign = URLEncoder.encode(strsign); 
			        String info = orderInfo + "&sign=\"" + strsign + "\"&"+ getSignType();
			       
			        MobileSecurePayer msp = new MobileSecurePayer();		
			        // A true return means the client accepted the request, so any local progress
			        // dialog is closed.
			        boolean bRet = msp.pay(info, mHandler, AlixId.RQF_PAY, this);			       
			        if (bRet == true) 
			        {
			            closeProgress();
			        }		         
			    } catch (Exception ex) 
			    {
			        Toast.makeText(DealActivity.this,R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
			    }	
		    }			
		}
		
	}


	/**
	 * Reports whether the partner and seller strings are non-empty.
	 */
	private boolean checkInfo() 
	{
		
		String partner = "YOUR_PARTNER_ID";
		String seller = "YOUR_PARTNER_ID";
	    return (partner != null && partner.length() > 0 && seller != null && seller.length() > 0);
	}
	/**
	   * Builds the order info string for the secure pay request.
	   * 
	   */
	  String getOrderInfo() 
	  {
	        // Builds quoted key="value" pairs joined by &; the trade number is the deal sequence,
	        // the fee is the remaining amount and the notify URL comes from the deal reply.
	        String strOrderInfo = "partner=" + "\"" + "YOUR_PARTNER_ID" + "\"";
	        strOrderInfo += "&";
	        strOrderInfo += "seller=" + "\"" + "YOUR_PARTNER_ID" + "\"";
	        strOrderInfo += "&";
	        strOrderInfo += "out_trade_no=" + "\"" + dealResult.getDealSeq() + "\"";
	        strOrderInfo += "&";
	        strOrderInfo += "subject=" + "\"" + product.getName() + "\"";
	        strOrderInfo += "&";
	        strOrderInfo += "body=" + "\"" + product.getMultipagetitle() + "\"";
	        strOrderInfo += "&";
	        strOrderInfo += "service=" + "\"" + "mobile.securitypay.pay" + "\"";
	        strOrderInfo += "&";
	        strOrderInfo += "total_fee=" + "\"" + dealResult.getRemain() + "\"";
	        strOrderInfo += "&";
	        strOrderInfo += "notify_url=" + "\"" + dealResult.getAlipayNotifyUrl() + "\"";

	        return strOrderInfo;
	  }

	  /**
	   * Sign type text appended both to the signed string and to the final request.
	   */
	  String getSignType() 
	  {
			return "sign_type=\"RSA\"";
	  }

	  /**
	   * Signs the order string with RSA through the Rsa helper; signType is not read.
	   */
	  String sign(String signType, String content) 
	  {
	        return Rsa.sign(content, "YOUR_RSA_PRIVATE_KEY");
	  }

	  /**
	   * Closes mProgress if one is open; an error while closing is only logged.
	   */
	  void closeProgress() {
	        try {
	            if (mProgress != null) {
	                mProgress.dismiss();
	                mProgress = null;
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	/**
	 * Receives the secure-pay client's result on the main thread; every other message type is
	 * ignored, and any error is caught and logged.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// The result arrives as one string in msg.obj; the status code and memo are cut
				// out of it by position.
				String strRet = (String) msg.obj;
				Log.d("ixvilor","|"+ strRet);
				switch (msg.what) {
				case AlixId.RQF_PAY: {
					closeProgress();

					BaseHelper.log("ixvilor", strRet);

                    try {
                        // result code sits between the first pair of braces
                        int startResultStatus = strRet.indexOf("{");
                        // The status code is the text between the first { and the first } in the
                        // result string.
                        int endResultStatus = strRet.indexOf("}");
                        String rResult = strRet.substring(startResultStatus + 1, endResultStatus);
                        String memo = "memo=";
                        // The memo starts after memo={ and ends before };result=, so its braces
                        // are dropped.
                        int iMemoStart = strRet.indexOf("memo={");
                        iMemoStart += memo.length();
                        int iMemoEnd = strRet.indexOf("};result=");

                        memo = strRet.substring(iMemoStart + 1, iMemoEnd);

                        // checkSign returning 1 shows the sign-failure dialog; 2 with a status
                        // code goes on to the status checks.
                        ResultChecker resultChecker = new ResultChecker(strRet);
                        int retVal = resultChecker.checkSign();
                        Logger.s(retVal);
                        Logger.s("-------\u05a7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd---------" + rResult);

                        if (retVal == 1) 
                        {
                            BaseHelper.showDialog(
                                    DealActivity.this,
                                    getResources().getString(R.string.prompt),
                                    getResources().getString(R.string.check_sign_failed),
                                    android.R.drawable.ic_dialog_alert);
                        } else if ( (rResult != null && !rResult.equals("")) &&
                                    retVal == 2)
                        {
                            // After a good check, status 9000 leads to the success screen and 4000
                            // to a notice; other codes show nothing on this branch.
                            if (rResult.equals("9000")) 
                            {
                            	 shareProduct(product);
                            }
                            else if (rResult.equals("4000")) 
                            {
                                BaseHelper.showDialog(
                                        DealActivity.this,
                                        getResources().getString(R.string.prompt),
                                        getResources().getString(R.string.data_form0),
                                        R.drawable.infoicon);
                            }
                        }  
                        
                        else if (rResult.equals("4001")) 
                        {
                            BaseHelper.showDialog(
                                    DealActivity.this,
                                    getResources().getString(R.string.prompt),
                                    getResources().getString(R.string.data_form),
                                    R.drawable.infoicon);
                        } else if (rResult.equals("4003")) 
                        {
                            BaseHelper.showDialog(
                                    DealActivity.this,
                                    getResources().getString(R.string.prompt),
                                    getResources().getString(R.string.data_form1),
                                    R.drawable.infoicon);
                        } else if (rResult.equals("4004")) 
                        {
                            BaseHelper.showDialog(
                                    DealActivity.this,
                                    getResources().getString(R.string.prompt),
                                    getResources().getString(R.string.data_form2),
                                    R.drawable.infoicon);
                        } else if (rResult.equals("4005")) 
                        {
                            BaseHelper.showDialog(
                                    DealActivity.this,
                                    getResources().getString(R.string.prompt),
                                    getResources().getString(R.string.data_form3),
                                    R.drawable.infoicon);
                        } else if (rResult.equals("4006")) 
                        {
                            BaseHelper.showDialog(
                                    DealActivity.this,
                                    getResources().getString(R.string.prompt),
                                    getResources().getString(R.string.data_form4),
                                    R.drawable.infoicon);
                        } else if (rResult.equals("4010")) 
                        {
                            BaseHelper.showDialog(
                                    DealActivity.this,
                                    getResources().getString(R.string.prompt),
                                    getResources().getString(R.string.data_form5),
                                    R.drawable.infoicon);
                        } else if (rResult.equals("6000")) 
                        {
                            BaseHelper.showDialog(
                                    DealActivity.this,
                                    getResources().getString(R.string.prompt),
                                    getResources().getString(R.string.data_form6),
                                    R.drawable.infoicon);
                        } else if (rResult.equals("6001")) 
                        { 
                        	BaseHelper.showDialog(DealActivity.this,getResources().getString(R.string.prompt),getResources().getString(R.string.data_form7),R.drawable.infoicon);
                             
                        } else if ("4000".equals(rResult)) 
                        {
                            // The memo from the client is shown for status 4000 when checkSign
                            // returned neither 1 nor 2.
                            BaseHelper.showDialog(
                                    DealActivity.this,
                                    getResources().getString(R.string.prompt),
                                    memo,
                                    R.drawable.infoicon);
                        } else 
                        {
                            // Any status not listed gets the general system-error text.
                            String infoMemo = getResources().getString(R.string.system_error);
                            BaseHelper.showDialog(
                                    DealActivity.this,
                                    getResources().getString(R.string.prompt),
                                    infoMemo,
                                    R.drawable.infoicon);
                        }
                    } catch (Exception e) 
                    {
                        // If the string lacks the expected braces, the raw result is shown so the
                        // user still sees the reply.
                        e.printStackTrace();
                        BaseHelper.showDialog(DealActivity.this,getResources().getString(R.string.prompt),
                                strRet, R.drawable.infoicon);
                    }
					break;
				}
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 安全支付相关end
	 */
	private List<ProductExtraOption> listOption;
	
	/**
	 * Opens the discount-code screen with the current code, the product id as an int, the count
	 * and city; the choice returns under request code 3.
	 */
	private void onClickUseDiscountCode() {
		Intent intent = new Intent(this, UseDiscountCodeActivity.class);
		intent.putExtra("old_discount_code", useDiscountCode);
		intent.putExtra("promotionid", Integer.parseInt(product.getId()));
		intent.putExtra("dealnum", dealCount);
		intent.putExtra("cityname", IxvilorApp.app.getCityName());
		startActivityForResult(intent, 3);
	}
	
	/**
	 * The balance screen gets the total less any discount as the most it may apply, plus the
	 * current balance amount; the result returns under request code 2.
	 */
	private void onClickUseBalance() {

		Intent intent = new Intent(this, UseBalanceActivity.class);
		float discount = 0;
		if (useDiscountCode != null) {
			discount = useDiscountCode.discountValue;
		}
		intent.putExtra("needbalance", (totalPrice-discount));
		intent.putExtra("usebalance", useBalance);
		startActivityForResult(intent, 2);
	}
	
	/**
	 * Rounds the chosen amount to cents, then caps it and refreshes the amount due.
	 */
	private void onUseBalanceMoney(float money) {
		
		// Example: 12.345 times 100 is 1234.5, which rounds to 1235, giving 12.35.
		int convert = Math.round(money * 100);		
            
		useBalance = ((float)convert/100);
		
		resetUseBalanceMoney();
		resetExtraPay();
	}

	/**
	 * Caps the balance so balance plus discount does not pass the total, rounds it to cents, shows
	 * it, and while the code is unverified decides which verification rows to show.
	 */
	private void resetUseBalanceMoney() {
		float discount = 0;
		if (useDiscountCode != null) {
			discount  = useDiscountCode.discountValue;
		} 
		// Example: total 100, discount 10 and balance 95 gives 5, so the balance becomes 90.
		if (useBalance + discount - totalPrice >= 0.0001f) {
			useBalance = totalPrice - discount;
		}
		//使用余额保留两位小数
		useBalance = (float)Math.round(useBalance * 100)/100;
		
        useBalanceTextView.setText(String.valueOf(useBalance));

        //只有验证码通过才能使用使用余额
		if(!checkCodeSuccess){
			// All verification rows are hidden first, then shown again below only when a balance
			// is applied.
			rl_bindMobile.setVisibility(View.GONE);
			rl_get_authcode.setVisibility(View.GONE);
			rl_enter_authcode.setVisibility(View.GONE);
			// The bind row's click is set up before it may be shown, so tapping it opens the bind
			// screen.
			rl_bindMobile.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BindMobile() ;//绑定手机
				}
			});
			Logger.s("--------resetUseBalanceMoney---------"+useBalance);
			if(useBalance>0.0){
				tv_use_balance_remind.setVisibility(View.VISIBLE);
				iv_use_balance_remind.setVisibility(View.VISIBLE);

				// An account whose bind flag is not "1" gets the bind row; a bound account goes on
				// to the code rows in bindSuccess.
				if(!"1".equals(IxvilorApp.app.userInfo.getAccount().getBindMobile()))
				{
					rl_bindMobile.setVisibility(View.VISIBLE);
					rl_get_authcode.setVisibility(View.GONE);
					rl_enter_authcode.setVisibility(View.GONE);
				}
				else
				{
					bindSuccess();
				}
                    
			}else{
		
				iv_use_balance_remind.setVisibility(View.GONE);
				tv_use_balance_remind.setVisibility(View.GONE);

				
			}
		}
	}
	
	/**
	 * A new discount code restarts the balance at the smaller of the total and the account
	 * balance; resetUseBalanceMoney then takes the discount off.
	 */
	private void onUseDiscountCode(DiscountCodeInfo newDiscountCode) {
		useBalance = totalPrice;
		if(Float.valueOf(userAccount) <useBalance) {
			useBalance = Float.valueOf(userAccount);
		}
		useDiscountCode = newDiscountCode;
		resetUseBalanceMoney();
	    resetExtraPay();
	    resetUseDiscountCode();
	    
	    
	}
	    
	/**
	 * No code, or an empty one, shows dashes and hides the currency sign; otherwise the discount
	 * value is shown.
	 */
	private void resetUseDiscountCode() {
		if (useDiscountCode == null || useDiscountCode.discountCode.length() <= 0) {
			useDiscountCodeRMBTag.setVisibility(View.GONE);
			discountCodeTextView.setText("----");
		} else {
			useDiscountCodeRMBTag.setVisibility(View.VISIBLE);		
			discountCodeTextView.setText(String.valueOf(useDiscountCode.discountValue));
		}
		

	}
	
	/**
	 * Works out and shows what is still due after balance and discount, and shows the payment
	 * method choice only when that is not zero.
	 */
	private void resetExtraPay() {
  
		float needPay;
		
		// Products at these restrict levels get no balance, and both layouts are greyed and made
		// unclickable.
		if (product.getRestrictlevel().equals(ONLYALIAY) || product.getRestrictlevel().equals(ALIAYBUYONE)) {
			useBalance = 0f;
			useDiscountCodeLayout.setClickable(false);
			useBalanceLayout.setClickable(false);
			useDiscountCodeLayout.setBackgroundColor(getResources().getColor(R.color.gray));
			useBalanceLayout.setBackgroundColor(getResources().getColor(R.color.gray));
		}
		
		// Example: total 100, balance 30 and discount 10 leaves 60 to pay.
		if (useDiscountCode != null) {
			needPay = totalPrice - useBalance - useDiscountCode.discountValue;
		} else {
			needPay = totalPrice - useBalance;
		}
		needText = (TextView) pageStep2.findViewById(R.id.deal_step2_need_pay_price);
		// The amount is rounded to cents for display without changing needPay.
		needText.setText(getString(R.string.str_yuan_sign)+ Math.round(needPay * 100) / 100.0f);

		 //判断支付宝支付区域是否显示
    	selectAliayLayout = (LinearLayout)pageStep2.findViewById(R.id.deal_step2_text_select_alipay);
		 // The small tolerance absorbs float rounding, so an order covered by balance and discount
		 // hides the payment methods.
		 if (Math.abs(needPay) > 0.0001) {
			 selectAliayLayout.setVisibility(View.VISIBLE);
			 radioGroup.setVisibility(View.VISIBLE);
		 } else {
			 selectAliayLayout.setVisibility(View.GONE);
			 radioGroup.setVisibility(View.GONE);
		 }	

	}
	/**
	 * Resets code verification, rounds the total to cents and applies as much balance as possible,
	 * up to the total.
	 */
	private void initUseBalance() {
		checkCodeSuccess = false;
		userAccount = IxvilorApp.app.userInfo.getAccount().getBalanceString();
		// Formatting to two decimals and parsing back rounds the total to cents; 37.456 becomes
		// 37.46.
		String textPrice = String.format("%.2f", totalPrice);
		try{
			totalPrice = Float.parseFloat(textPrice);	
		}catch(Exception e){
			if(textPrice == null || textPrice.equals(""))
				totalPrice = 0;
		}
		

		// Example: balance 50 against a total of 37.46 gives 37.46; a balance of 20 gives 20.
		if (Float.valueOf(userAccount) > totalPrice) {
			useBalance = totalPrice;
		}
		if (Float.valueOf(userAccount) <= totalPrice) {
			useBalance = Float.valueOf(userAccount);
		}
		
		resetUseBalanceMoney();
	}
	
	/**
	 * Writes the selected option index back into the product, asks whether that combination can be
	 * bought, then sets stockSize and the stock label.
	 */
	private void initStockSize() {
		// Only the property named by selectedPropertyIndex is updated; the other keeps the index
		// it already had.
		if (selectedPropertyIndex == 0) {
			ProductProperty property = propertyList.get(0);
			property.setOptionIndex(curOptionValueIndex);
		} else if (selectedPropertyIndex == 1) {
			ProductProperty property = propertyList.get(1);
			property.setOptionIndex(curOptionValueIndex2);
		}
		
		String propertyString = product.getPropertyString();
		// stockCanBuy decides on the product's combined property string; if it fails, stock counts
		// as 0.
		boolean canBuy = product.stockCanBuy(propertyString);
		if (canBuy) {		
			// Two properties look up the key first id, comma, second id, matching the ids from the
			// product's stock list.
			if (propertyList.size() == 2) {
				stockSize = stockMap.get(optionId[curOptionValueIndex] + ","+ optionId2[curOptionValueIndex2]);
			} else {
				stockSize = stockMap.get(optionId[curOptionValueIndex]);
			}
			// A value that cannot be parsed leaves 0 here, so the raw stock text is shown as if it
			// were a count.
			int stockSizeValue = 0;
			try {
				stockSizeValue = Integer.valueOf(stockSize);
			} catch(Exception e) {
				
			}
			
			// Zero or more shows the number; a negative value shows the no-limit text while
			// stockSize keeps the number.
			if (stockSizeValue >= 0) {
				stockText.setText(stockSize);
			} else {
				String noLimit = getResources().getString(R.string.stock_no_limit);
				stockText.setText(noLimit);
			}
		} else {
			// A combination that cannot be bought is stored as "0", which the count buttons and
			// toConfirm treat as sold out.
			stockSize = "0";
			String noStock = stockSize + getText(R.string.no_stock_tip);
			stockText.setText(noStock);
		}
	}
	
	/**
	 * Sets the starting count: 0 for a sold-out combination, else the product's lower limit (also
	 * stored in lowerLimit), else 1; each setText runs onTextChanged.
	 */
	private void initDealNum() {		
		if (propertyList != null && propertyList.size() > 0) {
			// With properties but no stock value yet, the count field is left as it is.
			if (stockSize != null&& !stockSize.equals(getResources().getString(R.string.stock_no_limit))) {
				if (Integer.valueOf(stockSize) == 0) {
					editCount.setText("0");
				} else {
					if(product.getLowerLimit() != null && product.getLowerLimit().length() != 0){
						lowerLimit = Integer.parseInt(product.getLowerLimit());
						editCount.setText("" + lowerLimit);
					}
					else 
						editCount.setText("1");
				}
			}
		} else {
			if(product.getLowerLimit() != null && product.getLowerLimit().length() != 0){
				lowerLimit = Integer.parseInt(product.getLowerLimit());
				editCount.setText("" + lowerLimit);
			}
			else 
				editCount.setText("1");
		}
	}
	
	/**
	 * Cancels the shared toast so no message stays on screen after the user leaves.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (toast != null)
			toast.cancel();
	}

	/**
	 * Same as shareProduct(Product) but uses the product of this screen.
	 */
	public void shareProduct() {

		setSinaweibo(product);
		Intent intent = new Intent();
		intent.setClass(DealActivity.this, BuySuccessActivity.class);
		intent.putExtra("photoFile", photoFile);
		intent.putExtra("shareString", shareString);
		intent.putExtra("promotionUrl", promotionUrl);
		intent.putExtra("token", token);
		intent.putExtra("totalPrice", String.format("%.2f", totalPrice));
		intent.putExtra("photoUrl", url);
		intent.putExtra("dealCount", String.valueOf(dealCount));
		intent.putExtra("tokenSecret", tokenSecret);
		intent.putExtra("isSK", product.getIsSk());
		if (product.getIsSk()) {
			intent.putExtra("titleString", R.string.kill_successed);
			if (product.getSkPrefix() != null)
				intent.putExtra("successSharePrefix", product.getSkPrefix());

		} else {
			intent.putExtra("titleString", R.string.buy_successed);
			if (IxvilorApp.app.sharePrefix != null)
				intent.putExtra("successSharePrefix", IxvilorApp.app.buyPrefix);

		}
		startActivity(intent);

		refreshProductInfo();
		finish();

	}

}

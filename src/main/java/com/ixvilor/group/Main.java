/*
 * Start screen that chooses between first-run city selection and going straight to the home
 * screen. With a saved city it loads the city list through doSelectCity, then calls startApp.
 * Without one it shows a progress dialog and loads the list with itself as the callback. It then
 * opens SelectCityActivity and, when a city comes back, stores it, saves it on a background thread
 * and calls startApp. startApp starts the network daemon thread once, opens IndexActivity,
 * forwards any update, product or topic extras from a notification, and finishes this screen.
 */
package com.ixvilor.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ImageView;

import com.ixvilor.group.mine.domain.City;
import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.domain.Topics;
import com.ixvilor.group.mine.listener.SelectCityHandler;
import com.ixvilor.group.mine.widget.BuyProgressDialog;

/**
 * 启动界面。第一次运行（没有保存城市）先选城市，然后开始会话，打开首页；
 * 从提醒通知过来的商品、专题、升级再转到相应界面
 */
public class Main extends AutoActivity implements SelectCityHandler {
	private BuyProgressDialog loadCityDialog = null;

	/**
	 * Only passed to the progress dialog; its messages need no handling.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// BuyProgressDialog 的计时消息，这里没有要处理的
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_start);
		loadImageView = (ImageView) findViewById(R.id.main_loading_img);
		showLoadView();

		// 首页退出时会停掉后台线程，再次启动时打开
		IxvilorApp.app.threadForever = true;

		if (IxvilorApp.app.checkUserCity()) {
			// 首页用城市列表比对定位城市，先加载城市列表再打开首页
			IxvilorApp.app.doSelectCity(new SelectCityHandler() {
				public void onCitySelected() {
					// The city list loads asynchronously, so this activity may already be
					// destroyed when the callback arrives. In that case nothing is started.
					if (!isDestroyed()) {
						startApp();
					}
				}
			});
		} else {
			// 第一次运行，先选择城市
			loadCityDialog = IxvilorApp.showBuyProgressDialog(this, getString(R.string.load_city), mHandler);
			IxvilorApp.app.doSelectCity(this);
		}
	}

	/**
	 * Callback for the first-run path. It closes the loading dialog and then lets the user pick
	 * from the loaded list. The pick returns in onActivityResult with request code 0.
	 */
	public void onCitySelected() {
		if (loadCityDialog != null) {
			loadCityDialog.dismiss();
			loadCityDialog = null;
		}
		if (isDestroyed()) {
			return;
		}
		Intent intent = new Intent(this, SelectCityActivity.class);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != 0) {
			return;
		}
		City city = null;
		// A cancelled pick or missing extras leave city null, and that ends the app start.
		if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
			city = (City) data.getExtras().getSerializable("city");
		}
		if (city == null) {
			// 没有选城市就无法显示团购，退出
			finish();
			return;
		}
		// Both the user info city and the app-wide selectCity are set before startApp runs.
		// Writing to storage happens off the UI thread while startApp proceeds at once.
		IxvilorApp.app.userInfo.setCity(city);
		IxvilorApp.app.selectCity = city;
		new Thread() {
			public void run() {
				IxvilorApp.app.saveUserCity();
			}
		}.start();
		startApp();
	}

	/**
	 * 开始会话，打开首页，再按通知带来的参数打开商品或专题
	 */
	private void startApp() {
		// isRanMain stops the daemon thread from being started again if Main is launched a second
		// time in the same process.
		if (!IxvilorApp.app.isRanMain) {
			IxvilorApp.app.isRanMain = true;
			IxvilorApp.app.netAgent.startDeamonThread();
		}

		Bundle extras = getIntent().getExtras();
		// The home screen is started first, so any product or topic screen started after it lies
		// on top of it in the task.
		Intent indexIntent = new Intent(this, IndexActivity.class);
		if (extras != null && extras.getBoolean("isUpdateFromService", false)) {
			indexIntent.putExtra("isUpdateFromService", true);
		}
		startActivity(indexIntent);

		if (extras != null) {
			// The product flag takes precedence: the topic extras are only read when
			// isProFromService is false. A missing serialized object opens nothing beyond the home
			// screen.
			if (extras.getBoolean("isProFromService", false)) {
				Product pro = (Product) extras.getSerializable("product");
				if (pro != null) {
					IxvilorApp.app.curProduct = pro;
					Intent intent = new Intent(this, ProductActivity.class);
					intent.putExtra("product", pro);
					intent.putExtra("isProFromService", true);
					intent.putExtra("type", "type");
					startActivity(intent);
				}
			} else if (extras.getBoolean("isTopFromService", false)) {
				Topics topics = (Topics) extras.getSerializable("topics");
				if (topics != null) {
					showTopics(topics);
				}
			}
		}
		hideLoadView();
		finish();
	}

	/**
	 * 专题类型首字符：1 列表，2 网页，3 且 target 为 1 时电影票
	 */
	private void showTopics(Topics topics) {
		// Only the first character of the type picks the screen; for example, type "21" opens the
		// web topic screen. A "3" whose target is not "1", or any other first character, leaves
		// intent null and opens nothing.
		String kind = topics.getType().substring(0, 1);
		Intent intent = null;
		if (kind.equals("1")) {
			intent = new Intent(this, TopicsListActivity.class);
		} else if (kind.equals("2")) {
			intent = new Intent(this, TopicsWebActivity.class);
		} else if (kind.equals("3") && topics.getTarget().equals("1")) {
			// The value 1 matches INDEX_FILM in MovieTicketActivity, so the ticket screen opens on
			// the films tab.
			IxvilorApp.app.curMovieTicketIndex = 1;
			intent = new Intent(this, MovieTicketActivity.class);
			intent.putExtra("movie_ticket_index", IxvilorApp.app.curMovieTicketIndex);
		}
		if (intent != null) {
			intent.putExtra("topics", topics);
			intent.putExtra("isTopFromService", true);
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		hideLoadView();
		// The dialog may still be open if the activity is destroyed before the city list finishes
		// loading.
		if (loadCityDialog != null) {
			loadCityDialog.dismiss();
			loadCityDialog = null;
		}
		super.onDestroy();
	}
}

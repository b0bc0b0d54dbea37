/*
 * Shows the signed-in user's group-buy tickets (four tabs) and orders (two tabs) in one ListView.
 * Parsed lists are cached app-wide in IxvilorApp.app.xml2Ticket and xml2Deal; a tab is fetched
 * again whenever its isLoadTicket or isLoadDeal flag is false. showCurrent highlights the
 * selection and shows the cached or disk-saved list. When the tab is not fresh it also calls
 * startLoad, which runs a LoadThread. The thread's message reaches onLoadFinished on the UI
 * thread, which stores and saves the result and redraws only if that tab is still shown. The
 * per-tab loadingTicket and loadingDeal flags stop duplicate requests and decide when the loading
 * bar hides.
 */
package com.ixvilor.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvilor.group.mine.adapter.MyIxvilorAdapter;
import com.ixvilor.group.mine.adapter.OrderAdapter;
import com.ixvilor.group.mine.domain.Ticket;
import com.ixvilor.group.mine.parser.XML2Ticket;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的团购：团购券和订单两个选择器（extra "initSelectorIndex"：0=团购券，1=订单）。
 * 团购券分4类（IxvilorApp.app.ixvilorTicketIndex），订单分2类（0=未付款，1=已付款）。
 * 列表缓存在IxvilorApp.app.xml2Ticket/xml2Deal，isLoadTicket/isLoadDeal为true时直接显示，
 * 否则先显示本地保存的列表（loadTicketList），再从服务器取（getdeallist）并保存（saveTicketList）。
 * 服务器的类型号：团购券0-3，订单接着为4、5；本地保存的键是"<uid>_<类型号>"（OrderActivity用<uid>_4）。
 */
public class MyIxvilorActivity extends AutoActivity implements OnClickListener {

	/**
	 * Values of selectorIndex, also accepted from the "initSelectorIndex" extra.
	 */
	public static final int SELECTOR_TICKET = 0;
	public static final int SELECTOR_DEAL = 1;

	/**
	 * Sizes of the tab arrays and of the per-tab loading flags; each tab index is used directly as
	 * an index into them.
	 */
	private static final int TICKET_TYPE_COUNT = 4;
	private static final int DEAL_TYPE_COUNT = 2;
	// 订单的服务器类型号从4开始
	private static final int DEAL_TYPE_BASE = 4;

	private static final int MSG_TICKET = 1;
	private static final int MSG_DEAL = 2;

	/**
	 * Which selector is shown; dealIndex is the order tab, while the ticket tab lives in
	 * IxvilorApp.app.ixvilorTicketIndex and so outlives this activity.
	 */
	private int selectorIndex = SELECTOR_TICKET;
	private int dealIndex = 0;

	private ImageView backView;
	private TextView selectorTicket;
	private TextView selectorDeal;
	private LinearLayout ticketTabLayout;
	private LinearLayout dealTabLayout;
	private TextView[] ticketTabs = new TextView[TICKET_TYPE_COUNT];
	private TextView[] dealTabs = new TextView[DEAL_TYPE_COUNT];
	private ListView listView;
	private TextView emptyTextView;
	private LinearLayout loadLinearLayout;

	/**
	 * One flag per tab, so switching tabs while one is loading starts that tab's request too, and
	 * several requests can run at once.
	 */
	private boolean[] loadingTicket = new boolean[TICKET_TYPE_COUNT];
	private boolean[] loadingDeal = new boolean[DEAL_TYPE_COUNT];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_ixvilor);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Any value other than SELECTOR_DEAL, including a missing extra, falls back to the
			// ticket selector below.
			selectorIndex = bundle.getInt("initSelectorIndex", SELECTOR_TICKET);
		}
		if (selectorIndex != SELECTOR_DEAL) {
			selectorIndex = SELECTOR_TICKET;
		}
		// The shared index is clamped here because it is used directly as an array index in
		// showCurrent and showList.
		if (IxvilorApp.app.ixvilorTicketIndex < 0 || IxvilorApp.app.ixvilorTicketIndex >= TICKET_TYPE_COUNT) {
			IxvilorApp.app.ixvilorTicketIndex = 0;
		}
		backView = (ImageView) findViewById(R.id.my_back);
		backView.setOnClickListener(this);
		selectorTicket = (TextView) findViewById(R.id.my_selector_ticket);
		selectorDeal = (TextView) findViewById(R.id.my_selector_deal);
		selectorTicket.setOnClickListener(this);
		selectorDeal.setOnClickListener(this);
		ticketTabLayout = (LinearLayout) findViewById(R.id.my_ticket_tabs);
		dealTabLayout = (LinearLayout) findViewById(R.id.my_deal_tabs);
		ticketTabs[0] = (TextView) findViewById(R.id.my_ticket_tab0);
		ticketTabs[1] = (TextView) findViewById(R.id.my_ticket_tab1);
		ticketTabs[2] = (TextView) findViewById(R.id.my_ticket_tab2);
		ticketTabs[3] = (TextView) findViewById(R.id.my_ticket_tab3);
		dealTabs[0] = (TextView) findViewById(R.id.my_deal_tab0);
		dealTabs[1] = (TextView) findViewById(R.id.my_deal_tab1);
		for (int i = 0; i < TICKET_TYPE_COUNT; i++) {
			ticketTabs[i].setOnClickListener(this);
		}
		for (int i = 0; i < DEAL_TYPE_COUNT; i++) {
			dealTabs[i].setOnClickListener(this);
		}

		listView = (ListView) findViewById(R.id.my_list);
		emptyTextView = (TextView) findViewById(R.id.my_empty);
		loadImageView = (ImageView) findViewById(R.id.loadimageview);
		loadLinearLayout = (LinearLayout) findViewById(R.id.loadLinearLayout);

		// The clicked row's Ticket is handed to OrderActivity together with a type taken from the
		// tab shown now.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Ticket ticket = (Ticket) parent.getAdapter().getItem(position);
				if (ticket == null) {
					return;
				}
				// 团购券都是购买成功的（type 1）；未付款订单可取消（type 0）
				int type = 1;
				// Only the first order tab sends type 0; every ticket tab and the second order tab
				// send 1.
				if (selectorIndex == SELECTOR_DEAL && dealIndex == 0) {
					type = 0;
				}
				Intent intent = new Intent(MyIxvilorActivity.this, OrderActivity.class);
				intent.putExtra("ticket", ticket);
				intent.putExtra("type", type);
				startActivity(intent);
			}
		});
	}

	/**
	 * There is no load call in onCreate; the first display and request happen here, and every
	 * later return to the screen runs the same path again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// 从订单详情回来时（取消订单会改xml2Deal[0]），或下单后缓存失效时，重新显示
		showCurrent();
	}

	/**
	 * Every selector or tab click updates the selection and then falls through to showCurrent. The
	 * back button and unknown ids return before it.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_back:
			finish();
			return;
		case R.id.my_selector_ticket:
			selectorIndex = SELECTOR_TICKET;
			break;
		case R.id.my_selector_deal:
			selectorIndex = SELECTOR_DEAL;
			break;
		case R.id.my_ticket_tab0:
			IxvilorApp.app.ixvilorTicketIndex = 0;
			break;
		case R.id.my_ticket_tab1:
			IxvilorApp.app.ixvilorTicketIndex = 1;
			break;
		case R.id.my_ticket_tab2:
			IxvilorApp.app.ixvilorTicketIndex = 2;
			break;
		case R.id.my_ticket_tab3:
			IxvilorApp.app.ixvilorTicketIndex = 3;
			break;
		case R.id.my_deal_tab0:
			dealIndex = 0;
			break;
		case R.id.my_deal_tab1:
			dealIndex = 1;
			break;
		default:
			return;
		}
		showCurrent();
	}

	/**
	 * 显示当前选中的分类：缓存新鲜就直接显示，否则先显示本地保存的列表再从服务器取。
	 */
	private void showCurrent() {
		// 注销时缓存数组被置为null
		if (IxvilorApp.app.xml2Ticket == null) {
			IxvilorApp.app.xml2Ticket = new XML2Ticket[TICKET_TYPE_COUNT];
		}
		if (IxvilorApp.app.xml2Deal == null) {
			IxvilorApp.app.xml2Deal = new XML2Ticket[DEAL_TYPE_COUNT];
		}
		// The selected states and the visibility of the two tab rows are all recomputed from
		// selectorIndex, ticketIndex and dealIndex on every call.
		selectorTicket.setSelected(selectorIndex == SELECTOR_TICKET);
		selectorDeal.setSelected(selectorIndex == SELECTOR_DEAL);
		ticketTabLayout.setVisibility(selectorIndex == SELECTOR_TICKET ? View.VISIBLE : View.GONE);
		dealTabLayout.setVisibility(selectorIndex == SELECTOR_DEAL ? View.VISIBLE : View.GONE);
		int ticketIndex = IxvilorApp.app.ixvilorTicketIndex;
		for (int i = 0; i < TICKET_TYPE_COUNT; i++) {
			ticketTabs[i].setSelected(i == ticketIndex);
		}
		for (int i = 0; i < DEAL_TYPE_COUNT; i++) {
			dealTabs[i].setSelected(i == dealIndex);
		}

		if (selectorIndex == SELECTOR_TICKET) {
			// The disk copy is read only when the tab is not fresh and nothing is cached yet, so a
			// stale in-memory list is shown in preference to the saved one while the new request
			// runs.
			if (!IxvilorApp.app.isLoadTicket[ticketIndex] && IxvilorApp.app.xml2Ticket[ticketIndex] == null) {
				IxvilorApp.app.xml2Ticket[ticketIndex] = loadSaved(ticketIndex);
			}
			showList(IxvilorApp.app.xml2Ticket[ticketIndex]);
			// A fresh tab is shown from memory with no request. Otherwise startLoad runs even when
			// a cached list is already shown, replacing it when the server answers.
			if (!IxvilorApp.app.isLoadTicket[ticketIndex]) {
				startLoad(SELECTOR_TICKET, ticketIndex);
			}
		} else {
			if (!IxvilorApp.app.isLoadDeal[dealIndex] && IxvilorApp.app.xml2Deal[dealIndex] == null) {
				// Order tabs are saved under server type numbers 4 and 5, so they never clash with
				// the ticket types 0–3.
				IxvilorApp.app.xml2Deal[dealIndex] = loadSaved(DEAL_TYPE_BASE + dealIndex);
			}
			showList(IxvilorApp.app.xml2Deal[dealIndex]);
			if (!IxvilorApp.app.isLoadDeal[dealIndex]) {
				startLoad(SELECTOR_DEAL, dealIndex);
			}
		}
	}

	/**
	 * 本地保存的列表，没有则返回null。
	 */
	private XML2Ticket loadSaved(int type) {
		// Returns null for no saved text or a parse exception, and showList treats both as nothing
		// to show. After a successful parse the same XML string is also fed to setXMLToList and
		// setProductToList.
		String xml = IxvilorApp.app.loadTicketList(getCacheKey(type));
		if (xml == null || xml.length() == 0) {
			return null;
		}
		XML2Ticket xml2Ticket = new XML2Ticket();
		try {
			Xml.parse(xml, xml2Ticket);
		} catch (Exception e) {
			Log.d("ixvilor", "" + e.getMessage());
			return null;
		}
		xml2Ticket.setXMLToList(xml);
		xml2Ticket.setProductToList(xml);
		return xml2Ticket;
	}

	/**
	 * Joins the account's user id with the server type number, for example type 5 for the second
	 * order tab. This means another account's saved lists are never read.
	 */
	private String getCacheKey(int type) {
		return IxvilorApp.app.userInfo.getAccount().getUserId() + "_" + type;
	}

	/**
	 * A null result gives an empty list with no empty text. The "no tickets" or "no orders" text
	 * appears only for a real result with zero rows and no request pending for the tab shown.
	 */
	@SuppressWarnings("unchecked")
	private void showList(XML2Ticket xml2Ticket) {
		List<Ticket> list = null;
		if (xml2Ticket != null) {
			list = (List<Ticket>) (List<?>) xml2Ticket.getTickets();
		}
		if (list == null) {
			list = new ArrayList<Ticket>();
		}
		if (selectorIndex == SELECTOR_TICKET) {
			listView.setAdapter(new MyIxvilorAdapter(this, list));
		} else {
			listView.setAdapter(new OrderAdapter(this, list, dealIndex));
		}
		boolean loading = selectorIndex == SELECTOR_TICKET ? loadingTicket[IxvilorApp.app.ixvilorTicketIndex] : loadingDeal[dealIndex];
		if (xml2Ticket != null && list.size() == 0 && !loading) {
			emptyTextView.setText(selectorIndex == SELECTOR_TICKET ? R.string.my_no_ticket : R.string.my_no_deal);
			emptyTextView.setVisibility(View.VISIBLE);
		} else {
			emptyTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * A second call for the same tab while its request is running returns at once, so repeated
	 * resumes and clicks start at most one thread per tab.
	 */
	private void startLoad(int selector, int index) {
		if (selector == SELECTOR_TICKET) {
			if (loadingTicket[index]) {
				return;
			}
			loadingTicket[index] = true;
		} else {
			if (loadingDeal[index]) {
				return;
			}
			loadingDeal[index] = true;
		}
		emptyTextView.setVisibility(View.GONE);
		loadLinearLayout.setVisibility(View.VISIBLE);
		showLoadView();
		new LoadThread(selector, index).start();
	}

	/**
	 * The loading bar is hidden only when no tab of either selector is still loading.
	 */
	private void updateLoadView() {
		boolean loading = false;
		for (int i = 0; i < TICKET_TYPE_COUNT; i++) {
			loading |= loadingTicket[i];
		}
		for (int i = 0; i < DEAL_TYPE_COUNT; i++) {
			loading |= loadingDeal[i];
		}
		if (!loading) {
			loadLinearLayout.setVisibility(View.GONE);
			hideLoadView();
		}
	}

	/**
	 * Called on the UI thread. The tab's loading flag is cleared and the loading bar updated
	 * before any other check, so a discarded result still ends the loading state.
	 */
	private void onLoadFinished(int selector, int index, XML2Ticket xml2Ticket) {
		if (selector == SELECTOR_TICKET) {
			loadingTicket[index] = false;
		} else {
			loadingDeal[index] = false;
		}
		updateLoadView();
		// 取列表期间注销了，结果不再要
		if (IxvilorApp.app.xml2Ticket == null || IxvilorApp.app.xml2Deal == null) {
			return;
		}

		// On a failed request or a result code other than "0", the cache and the fresh flag stay
		// as they were, so the next showCurrent for that tab requests again.
		if (xml2Ticket == null) {
			String errMsg;
			if (!IxvilorApp.app.isNetWorkAvailable()) {
				errMsg = getResources().getString(R.string.try_connect);
			} else {
				errMsg = getResources().getString(R.string.downdata_timeout);
			}
			Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
		} else if (!"0".equals(xml2Ticket.result)) {
			Toast.makeText(this, String.format(getResources().getString(R.string.my_load_fail), xml2Ticket.result), Toast.LENGTH_LONG).show();
		} else {
			// On success the result is cached app-wide and marked fresh, and its XML is saved
			// under the same key that loadSaved reads.
			int type;
			if (selector == SELECTOR_TICKET) {
				IxvilorApp.app.xml2Ticket[index] = xml2Ticket;
				IxvilorApp.app.isLoadTicket[index] = true;
				type = index;
			} else {
				IxvilorApp.app.xml2Deal[index] = xml2Ticket;
				IxvilorApp.app.isLoadDeal[index] = true;
				type = DEAL_TYPE_BASE + index;
			}
			IxvilorApp.app.saveTicketList(getCacheKey(type), xml2Ticket.getXml());
		}

		// 只刷新正在显示的分类
		if (selector == selectorIndex
				&& ((selector == SELECTOR_TICKET && index == IxvilorApp.app.ixvilorTicketIndex)
						|| (selector == SELECTOR_DEAL && index == dealIndex))) {
			// The redraw reads from the app-wide cache, so after a failure the tab shows the
			// earlier list again, with the empty text now allowed.
			if (selector == SELECTOR_TICKET) {
				showList(IxvilorApp.app.xml2Ticket[index]);
			} else {
				showList(IxvilorApp.app.xml2Deal[index]);
			}
		}
	}

	/**
	 * Created with the activity, so results come back on the UI thread; arg1 carries the tab index
	 * and what picks the selector.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isDestroyed()) {
				return;
			}
			switch (msg.what) {
			case MSG_TICKET:
				onLoadFinished(SELECTOR_TICKET, msg.arg1, (XML2Ticket) msg.obj);
				break;
			case MSG_DEAL:
				onLoadFinished(SELECTOR_DEAL, msg.arg1, (XML2Ticket) msg.obj);
				break;
			}
		}
	};

	/**
	 * 从服务器取一类团购券或订单的第一页。
	 */
	class LoadThread extends Thread {
		private int selector;
		private int index;

		public LoadThread(int selector, int index) {
			this.selector = selector;
			this.index = index;
		}

		@Override
		public void run() {
			XML2Ticket xml2Ticket;
			Message msg = new Message();
			if (selector == SELECTOR_TICKET) {
				// Ticket tabs pass their index as both numbers. Order tabs pass the server type (4
				// + tab, so 5 for the second tab) and then the tab index.
				xml2Ticket = IxvilorApp.app.netAgent.getTicketList(true, index, index);
				msg.what = MSG_TICKET;
			} else {
				xml2Ticket = IxvilorApp.app.netAgent.getDealList(true, DEAL_TYPE_BASE + index, index);
				msg.what = MSG_DEAL;
			}
			msg.arg1 = index;
			msg.obj = xml2Ticket;
			handler.sendMessage(msg);
		}
	}
}

/*
 * Shows the user's discount codes as a list that grows one page at a time. loadMore starts a
 * GetDiscountListThread that asks netAgent for PAGE_SIZE items, starting at the current list
 * length, and posts the parsed result to handler. On the UI thread, onListLoaded appends that page
 * to mList and refreshes the adapter. The loading flag keeps at most one request in flight.
 * hasMore stops further requests after a short page, a null result or a nonzero result code.
 * Reaching the last row while scrolling requests the next page.
 */
package com.ixvilor.group;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvilor.group.mine.adapter.DiscountCodeListAdapter;
import com.ixvilor.group.mine.model.DiscountCodeInfo;
import com.ixvilor.group.mine.parser.XML2DiscountCodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的优惠券：从服务器分页取（getcoupon），滚到底部且上一页满页时取下一页。
 */
public class MyDiscountActivity extends AutoActivity {

	/**
	 * Items asked for per request. A page holding fewer items than this is taken as the last one.
	 */
	private static final int PAGE_SIZE = 20;
	private static final int MSG_DISCOUNT_LIST = 1;

	private ImageView backView;
	private ListView listView;
	private TextView emptyTextView;
	private LinearLayout loadLinearLayout;

	private DiscountCodeListAdapter adapter = null;
	/**
	 * Holds the codes from every page loaded so far. Its size is the offset of the next request:
	 * after two full pages the third request starts at 40.
	 */
	private List<DiscountCodeInfo> mList = new ArrayList<DiscountCodeInfo>();
	/**
	 * Set by loadMore and cleared by onListLoaded, so the many scroll callbacks at the bottom
	 * cannot start overlapping requests.
	 */
	private boolean loading = false;
	/**
	 * Once false, nothing in this activity sets it back to true, so after a failure or the last
	 * page no more requests are sent until the screen is opened again.
	 */
	private boolean hasMore = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_discount);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		backView = (ImageView) findViewById(R.id.my_discount_back);
		listView = (ListView) findViewById(R.id.my_discount_list);
		emptyTextView = (TextView) findViewById(R.id.my_discount_empty);
		loadImageView = (ImageView) findViewById(R.id.loadimageview);
		loadLinearLayout = (LinearLayout) findViewById(R.id.loadLinearLayout);

		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// Scrolling at the bottom calls loadMore repeatedly; its guard drops every call while
			// a page is loading or after the end. totalItemCount > 0 keeps the empty list from
			// triggering a load; onCreate requests the first page instead.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 滚到底部时取下一页
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadMore();
				}
			}
		});

		// The first page is requested here, at offset 0, because an empty list never reaches the
		// scroll condition.
		loadMore();
	}

	private void loadMore() {
		if (loading || !hasMore) {
			return;
		}
		loading = true;
		loadLinearLayout.setVisibility(View.VISIBLE);
		showLoadView();
		// Passing mList.size() as the start makes each page continue where the previous one ended.
		new GetDiscountListThread(mList.size()).start();
	}

	/**
	 * Runs on the UI thread for every finished request. It clears the loading state first, so a
	 * later scroll can request again. A null result means the request itself failed; the toast
	 * tells a missing network apart from a timeout.
	 */
	@SuppressWarnings("unchecked")
	private void onListLoaded(XML2DiscountCodeList result) {
		loading = false;
		loadLinearLayout.setVisibility(View.GONE);
		hideLoadView();

		if (result == null) {
			hasMore = false;
			String errMsg;
			if (!IxvilorApp.app.isNetWorkAvailable()) {
				errMsg = getResources().getString(R.string.try_connect);
			} else {
				errMsg = getResources().getString(R.string.downdata_timeout);
			}
			Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
			return;
		}
		// A nonzero result code is shown in the failure text and also ends paging.
		if (result.result != 0) {
			hasMore = false;
			Toast.makeText(this, String.format(getResources().getString(R.string.discount_list_fail), result.result), Toast.LENGTH_LONG).show();
			return;
		}
		// The double cast goes through List<?> so the parser's list can be read as
		// DiscountCodeInfo entries without checking each element.
		List<DiscountCodeInfo> page = (List<DiscountCodeInfo>) (List<?>) result.getList();
		// With a page of 20 more may follow. With 7, or no list at all, this page was the last.
		if (page == null || page.size() < PAGE_SIZE) {
			hasMore = false;
		}
		if (page != null) {
			mList.addAll(page);
		}
		// The adapter is built once over mList; later pages reuse it through setList with the
		// same, now longer, list.
		if (adapter == null) {
			adapter = new DiscountCodeListAdapter(this, mList);
			listView.setAdapter(adapter);
		} else {
			adapter.setList(mList);
		}
		// The empty text depends on the total, not on this page, so an empty later page does not
		// hide rows already shown.
		emptyTextView.setVisibility(mList.size() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * The handler is built with the activity, so handleMessage runs on the UI thread. The
	 * isDestroyed check drops results that arrive after the screen has closed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isDestroyed()) {
				return;
			}
			switch (msg.what) {
			case MSG_DISCOUNT_LIST:
				onListLoaded((XML2DiscountCodeList) msg.obj);
				break;
			}
		}
	};

	class GetDiscountListThread extends Thread {
		private int start;

		public GetDiscountListThread(int start) {
			this.start = start;
		}

		@Override
		public void run() {
			// Runs off the UI thread because the network call blocks. A null result is forwarded
			// unchanged and reported by onListLoaded.
			XML2DiscountCodeList result = IxvilorApp.app.netAgent.getDiscountCodeList(start, PAGE_SIZE);
			Message msg = new Message();
			msg.what = MSG_DISCOUNT_LIST;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}
}

/*
 * Drives the search screen under Robolectric against the in-process server from ServerTest. Each
 * test builds SearchActivity, enters or picks a keyword, and polls with waitFor until results
 * appear. The static helpers read the result box ll_searchContent: child 0 is the header line and
 * child 1 holds the result list. They count rows without header and footer views. The @Before step
 * fixes the city and empties the saved history, so the exact history strings the long test asserts
 * start from nothing.
 */
package com.ixvilor.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvilor.group.mine.domain.City;
import com.ixvilor.group.mine.domain.SimpleProduct;

/** Issue 10 (a): the search screen against the replacement server. */
public class SearchTest extends ServerTest {

	/**
	 * Runs before each test: hot words and results depend on the city set here, and the history
	 * must start empty for the history assertions to hold.
	 */
	@Before
	public void city() {
		City c = new City();
		c.setCode("beijing");
		c.setName("北京");
		IxvilorApp.app.userInfo.setCity(c);
		IxvilorApp.app.clearSearchContent();
	}

	/**
	 * The index argument is not used. The list is looked up inside child 1 of the box, and null
	 * comes back while the box has fewer than two children, that is before any result has been
	 * laid out.
	 */
	static ListView list(SearchActivity a, int index) {
		LinearLayout box = (LinearLayout) a.findViewById(R.id.ll_searchContent);
		return box.getChildCount() < 2 ? null : (ListView) ((LinearLayout) box.getChildAt(1)).findViewById(R.id.product_list_normal_list);
	}

	static TextView header(SearchActivity a) {
		LinearLayout box = (LinearLayout) a.findViewById(R.id.ll_searchContent);
		return (TextView) box.getChildAt(0);
	}

	/**
	 * Counts data rows only: an adapter reporting 16 with one footer and no header gives 15.
	 */
	static int rows(ListView lv) {
		return lv.getAdapter().getCount() - lv.getFooterViewsCount() - lv.getHeaderViewsCount();
	}

	/**
	 * The last adapter position is the footer when one is present; the tests take the more button
	 * and the clear-history button from it.
	 */
	static View footer(ListView lv) {
		return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
	}

	/**
	 * Requires both a visible box and an existing result list, so a wait cannot pass on the box
	 * alone before results are added.
	 */
	static boolean searchShown(SearchActivity a) {
		return a.findViewById(R.id.ll_searchContent).getVisibility() == View.VISIBLE && list(a, 0) != null;
	}

	/**
	 * One ordered walk through the screen; later steps depend on the history entries earlier
	 * searches saved, so reordering steps changes the asserted history strings.
	 */
	@Test
	public void searchKeywordsSuggestionHistoryMoreAndSort() {
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// Before any search this list shows hot words, and later history rows, under the same id
		// the result list uses.
		ListView words = (ListView) a.findViewById(R.id.product_list_normal_list);
		// 热词（北京）
		assertTrue(waitFor(() -> words.getAdapter() != null && words.getAdapter().getCount() > 1));
		assertEquals("火锅", words.getAdapter().getItem(0));
		// 空关键词
		a.findViewById(R.id.btn_searchContent).performClick();
		// An empty keyword only shows this toast; no search starts.
		assertEquals(a.getString(R.string.search_inedit), ShadowToast.getTextOfLatestToast());

		// 输入时的联想词
		AutoCompleteTextView et = (AutoCompleteTextView) a.findViewById(R.id.et_searchContent);
		et.performClick();
		et.setText("老街");
		assertTrue(waitFor(() -> et.getAdapter() != null && et.getAdapter().getCount() > 0));
		assertEquals("老街火锅", et.getAdapter().getItem(0));
		// Clicking the first suggestion row runs the search for that word, as the header then
		// shows.
		et.getAdapter().getView(0, null, null).performClick();
		assertTrue(waitFor(() -> searchShown(a) && rows(list(a, 0)) > 0));
		assertEquals("共找到1个与“老街火锅”相关的团购", header(a).getText().toString());
		// History is one string with ';' after each keyword, newest first, so element 0 is the
		// latest search.
		assertEquals("老街火锅", IxvilorApp.app.loadSearchContent().split(";")[0]);

		// 有结果且有“更多”的关键词
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		et.performClick();
		et.setText("北京");
		a.findViewById(R.id.btn_searchContent).performClick();
		// The first page holds 15 of the 18 deals the server reports; the more button loads the
		// other 3 (15 + 3 = 18) and then hides.
		assertTrue(waitFor(() -> searchShown(a) && rows(list(a, 0)) == 15));
		assertEquals("共找到18个与“北京”相关的团购", header(a).getText().toString());
		View more = footer(list(a, 0)).findViewById(R.id.d_btn_more);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		assertTrue(waitFor(() -> rows(list(a, 0)) == 18));
		assertEquals(View.GONE, more.getVisibility());

		// 排序：价格最低（st 2）
		a.findViewById(R.id.sort_commit).performClick();
		// The sort choices open in a popup window, taken as the latest one the shadow application
		// recorded.
		ListView sorts = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sort_lv);
		assertEquals(4, sorts.getAdapter().getCount());
		// Position 2 of the 4 choices is the lowest-price order, checked below by non-decreasing
		// prices over the first 15 rows.
		sorts.performItemClick(null, 2, 2);
		assertTrue(waitFor(() -> searchShown(a) && rows(list(a, 0)) == 15));
		ListAdapter ad = list(a, 0).getAdapter();
		// Starts below any price so the first row always passes.
		double last = -1;
		for (int i = 0; i < 15; i++) {
			double p = Double.parseDouble(((SimpleProduct) ad.getItem(i)).getPriceOff());
			assertTrue(p >= last);
			last = p;
		}

		// 打开一个结果：团购翻页
		list(a, 0).performItemClick(null, 0, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ProductActivity2.class.getName(), next.getComponent().getClassName());
		// The keyword travels in the bundle extra "switch" under "kw".
		assertEquals("北京", next.getBundleExtra("switch").getString("kw"));

		// 没有结果的关键词；历史：已存，移到最前，清除
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		et.performClick();
		et.setText("潜水艇");
		a.findViewById(R.id.btn_searchContent).performClick();
		// A keyword with no deals shows the noDataListBack view while the header still reads 0.
		assertTrue(waitFor(() -> searchShown(a) && a.findViewById(R.id.noDataListBack).getVisibility() == View.VISIBLE));
		assertEquals("共找到0个与“潜水艇”相关的团购", header(a).getText().toString());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Three searches, newest first, each followed by ';'.
		assertEquals("潜水艇;北京;老街火锅;", IxvilorApp.app.loadSearchContent());
		a.findViewById(R.id.iv_history).performClick();
		assertEquals(3, rows(words));
		// Row 2 is the oldest entry; searching it again moves it to the front while the other two
		// keep their order.
		words.performItemClick(null, 2, 0);
		assertTrue(waitFor(() -> searchShown(a) && rows(list(a, 0)) == 1));
		assertEquals("老街火锅;潜水艇;北京;", IxvilorApp.app.loadSearchContent());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The clear button in the word list's footer empties both the saved string and the list.
		footer(words).findViewById(R.id.iv_clearHistory).performClick();
		assertEquals("", IxvilorApp.app.loadSearchContent());
		assertEquals(0, rows(words));
	}

	/** A long keyword is sent cut to 20 characters (the header shows 4 + "..."), also when re-sorted. */
	@Test
	public void longKeywordIsCutTo20AndKeptForSort() {
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		AutoCompleteTextView et = (AutoCompleteTextView) a.findViewById(R.id.et_searchContent);
		et.performClick();
		et.setText("北京：双人火锅套餐，含锅底、牛羊肉拼盘和时令蔬菜！");
		a.findViewById(R.id.btn_searchContent).performClick();
		assertTrue(waitFor(() -> searchShown(a) && !header(a).getText().toString().isEmpty()));
		assertEquals("共找到1个与“北京：双...”相关的团购", header(a).getText().toString());
		// Deal 100001 is the single match for the cut keyword.
		assertEquals("100001", ((SimpleProduct) list(a, 0).getAdapter().getItem(0)).getPid());
		// Re-sorting through popDown(2) must reuse the cut keyword, so the single row remains.
		a.popDown(2);
		assertTrue(waitFor(() -> searchShown(a)));
		assertEquals(1, rows(list(a, 0)));
	}
}

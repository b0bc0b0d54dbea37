/*
 * Exercises the deal pager ProductActivity2 opened as search results, the single-deal screen
 * ProductActivity, the exits to detail, branches, login and share, and the sub-deal list
 * ProductListActivity2. Before each test, Beijing is set as the user's city. openPagerFromSearch
 * fills the app-wide simPros, curSelected, curPage and curChannelIndex fields before it builds the
 * pager with the "switch" bundle, and the deals shown are checked against those fields. Page views
 * are found by their position tag, and a page counts as loaded once its content view is visible.
 */
package com.ixvilor.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvilor.group.mine.domain.City;
import com.ixvilor.group.mine.model.LoginParam;
import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.parser.XML2Search;

/** Issue 10 (c)-(e): the deal pager, the single-deal screen and the sub-deal list. */
public class ProductPagesTest extends ServerTest {

	@Before
	public void city() {
		// Every search and topic lookup in these tests runs with this city as the user's city.
		City c = new City();
		c.setCode("beijing");
		c.setName("北京");
		IxvilorApp.app.userInfo.setCity(c);
	}

	/**
	 * Relies on each page view being tagged with its integer position; returns null for a page the
	 * pager has not built yet.
	 */
	static View page(ViewPager pager, int position) {
		return pager.findViewWithTag(position);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Null-safe, so a wait can poll a page that does not exist yet.
	 */
	static boolean loaded(View page) {
		return page != null && page.findViewById(R.id.product_contentid).getVisibility() == View.VISIBLE;
	}

	/** The pager as SearchActivity opens it: results in simPros, the "switch" bundle. */
	static ProductActivity2 openPagerFromSearch(int selected) {
		// Keyword search for the city name at offset 0, 15 results, type -1. Other tests repeat
		// the same call and need the same order for their indices to agree.
		XML2Search found = IxvilorApp.app.downSearchList("北京", 0, 15, "北京", -1, "0.0", "0.0");
		// These app-wide fields are set before the build, because the activity is created inside
		// setup().
		IxvilorApp.app.curChannelIndex = 5;
		IxvilorApp.app.simPros = found.getList();
		IxvilorApp.app.curSelected = selected;
		IxvilorApp.app.curPage = 1;
		Bundle b = new Bundle();
		b.putInt("curPage", 1);
		// curTotal carries the total the search reports, so the pager can ask for a further page.
		b.putInt("curTotal", found.getCuttotal());
		b.putInt("type", -1);
		b.putString("kw", "北京");
		return Robolectric.buildActivity(ProductActivity2.class, new Intent().putExtra("switch", b)).setup().get();
	}

	@Test
	public void pagerLoadsDealsSwipesMoreBuyDetailsBranchesShare() {
		// Starting at index 13 shows the label "14/15": the label counts pages from one.
		ProductActivity2 a = openPagerFromSearch(13);
		ViewPager pager = (ViewPager) ((LinearLayout) a.findViewById(R.id.viewPagerParent)).getChildAt(0);
		assertEquals("14/15", ((TextView) a.findViewById(R.id.product_text_page)).getText().toString());
		// The timer value must be non-empty as well as the content visible before the page's
		// fields are checked.
		assertTrue(waitTicking(() -> loaded(page(pager, 13)) && !text(page(pager, 13), R.id.product_text_timer_value).isEmpty()));
		View p = page(pager, 13);
		// The buy button's tag holds the Product bound to that page; the page fields below are
		// compared against it.
		Product deal = (Product) p.findViewById(R.id.buy_button).getTag();
		assertEquals(IxvilorApp.app.simPros.get(13).getPid(), deal.getId());
		assertEquals(deal.getMultipagetitle(), text(p, R.id.product_item_text_intro));
		assertEquals(deal.getDiscount() + a.getString(R.string.dis), text(p, R.id.product_item_price_discount));
		assertEquals(a.getString(R.string.money_tag) + deal.getCut(), text(p, R.id.product_item_price_cut));
		// sevenrefundallowed "1" selects the sevenday text; any other value selects
		// no_seven_returns.
		assertEquals(a.getString("1".equals(deal.getSevenrefundallowed()) ? R.string.sevenday : R.string.no_seven_returns),
				text(p, R.id.protect_describle_one));
		assertTrue(text(p, R.id.product_text_timer_value).matches(".*\\d.*"));

		// 翻到下一页（第 15 页，本页列表的最后一条），“更多”取下一页
		pager.setCurrentItem(14);
		assertTrue(waitTicking(() -> loaded(page(pager, 14))));
		assertEquals("15/15", ((TextView) a.findViewById(R.id.product_text_page)).getText().toString());
		View more = a.findViewById(R.id.more);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// After "more", simPros grows to 18 and the label keeps page 15 while its total becomes
		// 18.
		assertTrue(waitTicking(() -> ((TextView) a.findViewById(R.id.product_text_page)).getText().toString().equals("15/18")));
		assertEquals(18, IxvilorApp.app.simPros.size());

		// 详情页、分店、购买（未登录先登录）、分享
		p = page(pager, 14);
		deal = (Product) p.findViewById(R.id.buy_button).getTag();
		p.findViewById(R.id.product_detail).performClick();
		// getNextStartedActivity consumes the intent, so each following click sees only the
		// activity it started.
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(deal.getDescUrl(), detail.getStringExtra("url"));
		ProductDetailActivity d = Robolectric.buildActivity(ProductDetailActivity.class, detail).setup().get();
		// The detail screen is built from the captured intent to check that the same url reaches
		// its WebView.
		assertEquals(deal.getDescUrl(), shadowOf((WebView) d.findViewById(R.id.product_item_desc_url)).getLastLoadedUrl());

		p.findViewById(R.id.retailer_detail).performClick();
		Intent shops = shadowOf(a).getNextStartedActivity();
		assertEquals(RetailerDetailActivity.class.getName(), shops.getComponent().getClassName());
		RetailerDetailActivity r = Robolectric.buildActivity(RetailerDetailActivity.class, shops).setup().get();
		assertEquals(deal.getProductRetailer().getBranchList().size(),
				((LinearLayout) r.findViewById(R.id.product_item_retailer_list)).getChildCount());

		p.findViewById(R.id.buy_button).performClick();
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// With no one logged in, buy goes to LoginActivity. The login type is 13 when hassub is
		// "0" and 1 otherwise.
		assertEquals("0".equals(deal.getHassub()) ? 13 : 1, ((LoginParam) login.getSerializableExtra("loginParam")).getType());

		a.findViewById(R.id.product_item_share).performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		// The share intent must name a component before its class name is read.
		assertNotNull(share.getComponent());
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(deal.getPromotionUrl(), share.getStringExtra("promotionUrl"));
	}

	/** The deal with sub-deals keeps one set of choices, shown, after its page view served other deals and came back. */
	@Test
	public void subDealChoicesStayWholeAfterSwipingAwayAndBack() {
		int k = 0;
		// Scans the search results for pid 100001, the deal with sub-deals; it throws
		// IndexOutOfBoundsException if that pid is absent.
		while (!IxvilorApp.app.downSearchList("北京", 0, 15, "北京", -1, "0.0", "0.0").getList().get(k).getPid().equals("100001")) {
			k++;
		}
		ProductActivity2 a = openPagerFromSearch(k);
		ViewPager pager = (ViewPager) ((LinearLayout) a.findViewById(R.id.viewPagerParent)).getChildAt(0);
		// Moves four pages forward and back again, so the view that showed deal k serves other
		// deals before k is shown again.
		int[] steps = { k + 1, k + 2, k + 3, k + 4, k + 3, k + 2, k + 1, k };
		// i = -1 is the first visit to k itself; the loop then walks the steps.
		for (int i = -1; i < steps.length; i++) {
			int at = i < 0 ? k : steps[i];
			pager.setCurrentItem(at);
			assertTrue(waitTicking(() -> loaded(page(pager, at))));
		}
		View p = page(pager, k);
		assertEquals(View.VISIBLE, p.findViewById(R.id.more_prdocut_layout).getVisibility());
		assertEquals(3, ((LinearLayout) p.findViewById(R.id.more_prdocut_linear)).getChildCount()); // 2 rows of 3 deals, a divider
	}

	@Test
	public void subDealListOpensDealInProductActivity() throws Exception {
		Bundle b = new Bundle();
		// Points at the sub-deal list of deal 100001; the name extra is expected as the list's
		// title.
		b.putString("url", "http://mp.groupbuy.example/china/prm/10/100001.xml");
		b.putString("name", "老街火锅");
		ProductListActivity2 list = Robolectric.buildActivity(ProductListActivity2.class, new Intent().putExtra("url", b)).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.sub_lv);
		// Three sub-deals are expected, with id 1000011 at position 1.
		assertTrue(waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3));
		assertEquals("老街火锅", ((TextView) list.findViewById(R.id.title_textView)).getText().toString());
		assertEquals("1000011", ((Product) lv.getAdapter().getItem(1)).getId());
		assertEquals(3, list.getmData().size());
		// refreshing, then leaving before the answer: the loading animation stops with the screen
		org.robolectric.android.controller.ActivityController<ProductListActivity2> gone = Robolectric.buildActivity(
				ProductListActivity2.class, new Intent().putExtra("url", b)).setup();
		// This second copy is refreshed and destroyed before its answer can arrive; framesStopped
		// must report that its timerHandler no longer runs.
		gone.get().findViewById(R.id.refreshButton).performClick();
		gone.destroy();
		assertTrue(framesStopped(gone.get().timerHandler));
		// a list that comes back empty keeps the given name and shows no rows
		Bundle none = new Bundle();
		// Topic t104's url gives a list with no rows.
		none.putString("url", com.ixvilor.group.mine.utils.InfoLoader.downTopicsList("beijing").getTopicsById("t104").getUrl());
		none.putString("name", "已结束的专题");
		ProductListActivity2 empty = Robolectric.buildActivity(ProductListActivity2.class, new Intent().putExtra("url", none)).setup().get();
		ListView elv = (ListView) empty.findViewById(R.id.sub_lv);
		assertTrue(waitFor(() -> elv.getAdapter() != null));
		assertEquals(0, elv.getAdapter().getCount());
		assertEquals("已结束的专题", ((TextView) empty.findViewById(R.id.title_textView)).getText().toString());

		// performItemClick with a null view still calls the listener. Position 1 opens the second
		// sub-deal in ProductActivity, with channel index 6.
		lv.performItemClick(null, 1, 1);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(ProductActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(6, IxvilorApp.app.curChannelIndex);
		ProductActivity a = Robolectric.buildActivity(ProductActivity.class, open).setup().get();
		assertEquals("老街火锅", ((TextView) a.findViewById(R.id.title)).getText().toString());
		// "2/3" reflects the tapped position 1 of 3, counted from one.
		assertEquals("2/3", ((TextView) a.findViewById(R.id.product_text_page)).getText().toString());
		ViewPager pager = (ViewPager) ((LinearLayout) a.findViewById(R.id.viewPagerParent)).getChildAt(0);
		View p = pager.findViewWithTag(1);
		// The intro may carry a city prefix, which is stripped before the comparison.
		assertEquals("老街火锅双人餐", text(p, R.id.product_item_text_intro).replace("北京：", ""));
		assertEquals("128", text(p, R.id.product_item_price_off));
		assertEquals("￥140", text(p, R.id.product_item_price_cut));
		assertTrue(waitTicking(() -> !text(pager.findViewWithTag(1), R.id.product_text_timer_value).isEmpty()));
		pager.setCurrentItem(2);
		assertTrue(waitTicking(() -> "3/3".equals(((TextView) a.findViewById(R.id.product_text_page)).getText().toString())));
		// Moving to position 2 sets curProduct to the third sub-deal, 1000012.
		assertEquals("1000012", IxvilorApp.app.curProduct.getId());
		a.findViewById(R.id.product_item_share).performClick();
		assertEquals(ShareActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** A sub-deal list that cannot load passes the caller's bundle ("curPage") on to the pager; a deal from the reminder goes home on back. */
	@Test
	public void failedSubListFallsBackToPagerAndReminderDealGoesHome() {
		// Fills simPros and curSelected as the pager needs them, because a failed sub list hands
		// over to ProductActivity2.
		XML2Search found = IxvilorApp.app.downSearchList("北京", 0, 15, "北京", -1, "0.0", "0.0");
		IxvilorApp.app.simPros = found.getList();
		IxvilorApp.app.curSelected = 0;
		Bundle b = new Bundle();
		// A url for a deal the server lacks, so the sub list cannot load. curPage and curTotal
		// travel in the same bundle.
		b.putString("url", "http://mp.groupbuy.example/china/prm/99/999999.xml");
		b.putString("name", "无此团购");
		b.putInt("curPage", 1);
		b.putInt("curTotal", found.getCuttotal());
		b.putInt("type", 0);
		ProductListActivity2 list = Robolectric.buildActivity(ProductListActivity2.class, new Intent().putExtra("url", b)).setup().get();
		// The list finishes itself and starts the pager with that bundle under the "switch" key.
		assertTrue(waitFor(list::isFinishing));
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(ProductActivity2.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getBundleExtra("switch").getInt("curPage"));

		com.ixvilor.group.mine.domain.SimpleProduct sp = new com.ixvilor.group.mine.domain.SimpleProduct();
		sp.setPid("100002");
		// Downloads deal 100002 to be passed in as the product, with isProFromService set.
		Product deal = IxvilorApp.app.downSinglePromotion(sp);
		Intent remind = new Intent().putExtra("product", deal).putExtra("isProFromService", true).putExtra("type", "type");
		ProductActivity a = Robolectric.buildActivity(ProductActivity.class, remind).setup().get();
		assertEquals("1/1", ((TextView) a.findViewById(R.id.product_text_page)).getText().toString());
		assertEquals("100002", IxvilorApp.app.curProduct.getId());
		// With isProFromService set, back finishes the screen and starts IndexActivity.
		a.findViewById(R.id.back).performClick();
		assertTrue(a.isFinishing());
		assertEquals(IndexActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}

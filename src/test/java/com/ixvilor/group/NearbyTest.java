/*
 * Exercises the nearby-deals screen, NearSortActivity, under Robolectric. It covers the list
 * sorted by distance, paging through the footer button, category filtering through the popup,
 * pull-to-refresh, the map with its pins and bubbles, and the long press that moves the position.
 * Before each test, a fixed position and city go into system properties and the app's city load
 * must finish, so every test starts from the coordinates that dist() measures against. The static
 * helpers rows, item and pick hide the header and footer rows and the popup's two lists. Within a
 * test, a first visit leaves a stored list that later visits are expected to fall back to.
 */
package com.ixvilor.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.ixvilor.group.mine.domain.Categorie;
import com.ixvilor.group.mine.domain.SimpleProduct;
import com.ixvilor.group.mine.location.MyPoiOverlay;
import com.ixvilor.group.mine.widget.MyListView;

/** Issue 10 (b): deals nearby, list and map, against the replacement server and the location stand-in. */
public class NearbyTest extends ServerTest {

	@Before
	public void citiesAndPosition() {
		// These coordinates must match the literals in dist(). assertByDistance measures from
		// them, so changing one without the other breaks every sort check.
		System.setProperty("location.latitude", "39.9042");
		System.setProperty("location.longitude", "116.4074");
		System.setProperty("location.city", "北京");
		// doSelectCity gets an empty callback; the test instead requires loadCityFlag to become
		// true before any activity is built.
		IxvilorApp.app.doSelectCity(() -> { });
		assertTrue(waitFor(() -> IxvilorApp.app.loadCityFlag));
	}

	/**
	 * Counts data rows only: the adapter count minus header and footer views, and 0 while no
	 * adapter is attached, so a wait on rows > 0 spans the first load. With one header, one footer
	 * and 15 deals the adapter reports 17 and this returns 15.
	 */
	static int rows(ListView lv) {
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getFooterViewsCount() - lv.getHeaderViewsCount();
	}

	/**
	 * Index i counts data rows; the header count is added because adapter positions include the
	 * header rows.
	 */
	static SimpleProduct item(ListView lv, int i) {
		return (SimpleProduct) lv.getAdapter().getItem(i + lv.getHeaderViewsCount());
	}

	/**
	 * Parses the product's lat and lon strings, so a product with a non-numeric coordinate throws
	 * NumberFormatException here.
	 */
	static double dist(SimpleProduct p) {
		return IxvilorApp.getDistance(39.9042, 116.4074, Double.parseDouble(p.getLat()), Double.parseDouble(p.getLon()));
	}

	/**
	 * Requires each adjacent pair to be non-decreasing in distance. Equal distances pass, and a
	 * list of 0 or 1 rows passes because the loop never runs.
	 */
	static void assertByDistance(ListView lv) {
		for (int i = 1; i < rows(lv); i++) {
			assertTrue(dist(item(lv, i - 1)) <= dist(item(lv, i)));
		}
	}

	@Test
	public void nearbyListCategoryMoreRefreshMapAndLongPress() {
		// setup() runs create, start and resume, so the views looked up below exist.
		NearSortActivity a = Robolectric.buildActivity(NearSortActivity.class, new Intent().putExtra("tName", "周边团购")).setup().get();
		MyListView lv = (MyListView) a.findViewById(R.id.lv_near_product_list);
		assertTrue(waitFor(() -> rows(lv) > 0));
		// The first page holds exactly 15 rows; the paging step below detects new rows by
		// comparing against this count.
		assertEquals(15, rows(lv));
		assertByDistance(lv);
		// 行里显示距离
		View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		String shown = ((TextView) row.findViewById(R.id.pro_district)).getText().toString();
		// Accepts whole metres or kilometres with one decimal, e.g. "850米" or "1.2公里"; any other
		// format fails with the shown text as the message.
		assertTrue(shown, shown.matches("\\d+米|\\d+\\.\\d公里"));
		// 当前位置一行：应用的定位监听写上地址；刷新先显示正在定位…，再写上地址
		TextView where = (TextView) a.findViewById(R.id.current_location);
		assertTrue(waitFor(() -> where.getText().toString().equals("北京")));
		// The loading text is asserted with no wait, so the refresh click must set it
		// synchronously.
		a.findViewById(R.id.refresh_location).performClick();
		assertEquals(a.getString(R.string.gps_loading), where.getText().toString());
		assertTrue(waitFor(() -> where.getText().toString().equals("北京")));

		// 更多
		View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		footer.findViewById(R.id.btn_more).performClick();
		assertTrue(waitFor(() -> rows(lv) > 15));
		assertByDistance(lv);
		// Row count after paging; the category step below must end with fewer rows than this.
		int all = rows(lv);

		// 分类：美食（id 1）下的第一项（即美食本身）
		Categorie food = pick(a, 0);
		assertEquals("1", food.getId());
		assertTrue(waitFor(() -> rows(lv) > 0 && rows(lv) < all));
		assertEquals(a.getString(R.string.near_title, food.getName()),
				((TextView) a.findViewById(R.id.near_title_textView)).getText().toString());
		assertByDistance(lv);

		// 下拉刷新：重新定位，重新下载当前分类
		TextView tip = (TextView) ((ViewGroup) ((ViewGroup) lv.getAdapter().getView(0, null, lv)).getChildAt(0)).getChildAt(1);
		long t = SystemClock.uptimeMillis();
		// Robolectric 的窗口不在触摸模式，setSelection(0) 落到第一个可选行；这里报告列表已在顶端
		lv.onScroll(lv, 0, 2, lv.getAdapter().getCount());
		// Down at y=5, move to y=2000 and up there: a drag far beyond the header's height, so the
		// release starts a refresh and the tip text changes at once.
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 2000, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 2000, 0));
		assertEquals("正在刷新...", tip.getText().toString());
		// The refresh counts as finished once the tip is back to its idle text and rows are
		// present again.
		assertTrue(waitFor(() -> tip.getText().toString().equals("下拉刷新") && rows(lv) > 0));
		assertByDistance(lv);

		// 地图：分店的图钉，点开气泡里的团购
		a.findViewById(R.id.near_tomap).performClick();
		MapView map = (MapView) a.findViewById(R.id.near_map_view);
		assertEquals(View.VISIBLE, a.findViewById(R.id.fl_map).getVisibility());
		View deal = null;
		int pins = 0;
		// Tries pins in overlay order until one opens a bubble whose near_sub view is GONE, and
		// keeps that bubble's first child as the deal to click. Every other bubble is closed
		// before the next pin is tried.
		for (Overlay o : map.getOverlays()) {
			if (o instanceof MyPoiOverlay) {
				pins++;
				MyPoiOverlay pin = (MyPoiOverlay) o;
				int before = map.getChildCount();
				android.graphics.Point at = map.getProjection().toPixels(pin.getItem(0).getPoint(), null);
				// Taps 5 pixels above the pin's projected point. onTap must return true and add
				// exactly one child, the bubble.
				assertTrue(pin.onTap(map.getProjection().fromPixels(at.x, at.y - 5), map)); // 点在图钉身上
				assertEquals(before + 1, map.getChildCount());
				ViewGroup bubble = (ViewGroup) map.getChildAt(map.getChildCount() - 1);
				assertEquals(pin.getItem(0).getTitle(), ((TextView) bubble.getChildAt(0).findViewById(R.id.tv_shopname)).getText().toString());
				if (bubble.getChildAt(0).findViewById(R.id.near_sub).getVisibility() == View.GONE) {
					deal = bubble.getChildAt(0);
					break;
				}
				pin.closePopupWindow();
			}
		}
		// deal stays null if no bubble had near_sub GONE, and performClick would then throw
		// NullPointerException.
		assertTrue(pins > 0);
		deal.performClick();
		assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(ProductActivity.class.getName(), open.getComponent().getClassName());
		// After the deal click, the channel index is 4 and curProduct is the first product of the
		// "near" map entry.
		assertEquals(4, IxvilorApp.app.curChannelIndex);
		assertEquals(IxvilorApp.app.curProduct, IxvilorApp.app.xml2ProductMap.get("near").getList().get(0));

		// 长按地图：查所按位置的城市，按那一点重新下载
		where.setText("");
		a.onLongPress(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Also waits until the latest dialog is no longer showing, so the lookup has ended.
		assertTrue(waitFor(() -> where.getText().toString().equals("北京") && !ShadowDialog.getLatestDialog().isShowing()));
		// The new latitude must lie within 1.0 degree of the start yet differ from it by more than
		// 1e-7, so the long press must have replaced the position.
		assertEquals(39.9042 + 0.0, IxvilorApp.app.userInfo.getLocation().getLatitude(), 1.0);
		assertNotEquals(39.9042, IxvilorApp.app.userInfo.getLocation().getLatitude(), 1e-7);
	}

	/** Opens the category popup and picks the parent category at the given row (its first sub entry is itself). */
	static Categorie pick(NearSortActivity a, int row) {
		// Clicks the selector again on each poll until a popup window exists, because categories
		// may still be loading when the first click happens.
		assertTrue(waitFor(() -> {
			a.findViewById(R.id.iv_select_class).performClick();
			return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null;
		}));
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView par = (ListView) pop.findViewById(R.id.par_categorie);
		ListView sub = (ListView) pop.findViewById(R.id.sub_categorie);
		// performItemClick with a freshly built row view calls the list's item listener. The
		// parent click comes first, then sub row 0 is tapped.
		par.performItemClick(par.getAdapter().getView(row, null, par), row, 0);
		sub.performItemClick(sub.getAdapter().getView(0, null, sub), 0, 0);
		// Returns the parent row's item, so callers can check its id and name.
		return (Categorie) par.getAdapter().getItem(row);
	}

	/** A category shown again from memory keeps its rows after other categories came from the network. */
	@Test
	public void categoryShownAgainFromMemoryKeepsItsRows() {
		NearSortActivity a = Robolectric.buildActivity(NearSortActivity.class).setup().get();
		MyListView lv = (MyListView) a.findViewById(R.id.lv_near_product_list);
		TextView title = (TextView) a.findViewById(R.id.near_title_textView);
		assertTrue(waitFor(() -> rows(lv) > 0));
		java.util.List<String> food = new java.util.ArrayList<>();
		// Alternates row 0 with rows 1 and 2, so row 0 is shown three times, the last two after
		// other categories were loaded.
		for (int row : new int[] { 0, 1, 0, 2, 0 }) {
			String shown = a.getString(R.string.near_title, pick(a, row).getName());
			assertTrue(waitFor(() -> title.getText().toString().equals(shown)));
			if (row == 0) {
				java.util.List<String> pids = new java.util.ArrayList<>();
				for (int i = 0; i < rows(lv); i++) {
					pids.add(item(lv, i).getPid());
				}
				// The first visit to row 0 records its pids; every later visit must show the same
				// pids in the same order.
				if (food.isEmpty()) {
					food.addAll(pids);
				}
				assertEquals(food, pids);
			}
		}

		// the location proxy: once stopped, the listener it was started with hears no more fixes
		boolean[] heard = { false };
		com.ixvilor.group.mine.location.LocationListenerProxy proxy = new com.ixvilor.group.mine.location.LocationListenerProxy(
				com.amap.mapapi.location.LocationManagerProxy.getInstance(a));
		// startListening must return true; the lambda only sets a flag, so any delivered fix is
		// observable.
		assertTrue(proxy.startListening(location -> heard[0] = true, 0, 0));
		proxy.stopListening();
		// Runs queued main-looper work, so a fix posted before stopListening would reach the
		// listener before the assertion.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertFalse(heard[0]);
	}

	/** An answer cut off halfway: getmore_wrong and the list stored by the last visit, which the broken answer does not replace. */
	@Test
	public void cutOffAnswerFallsBackToStoredList() throws Exception {
		// A full first visit; its 15 rows become the list the cut-off visit falls back to.
		NearSortActivity first = Robolectric.buildActivity(NearSortActivity.class).setup().get();
		MyListView lv1 = (MyListView) first.findViewById(R.id.lv_near_product_list);
		assertTrue(waitFor(() -> rows(lv1) == 15));

		// CUT answers apply only while the lambda runs. The lambda returns the controller, so the
		// same activity can be driven after whole answers are back.
		org.robolectric.android.controller.ActivityController<NearSortActivity> cut = withAnswers(CUT, () -> {
			org.robolectric.android.controller.ActivityController<NearSortActivity> c = Robolectric.buildActivity(NearSortActivity.class).setup();
			MyListView lv = (MyListView) c.get().findViewById(R.id.lv_near_product_list);
			assertTrue(waitFor(() -> rows(lv) == 15));
			return c;
		});
		// The broken answer shows getmore_wrong while the list still holds 15 rows from the
		// earlier visit.
		assertEquals(first.getString(R.string.getmore_wrong), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// whole answers again: back from a deal, the next page follows the stored one
		MyListView lv2 = (MyListView) cut.get().findViewById(R.id.lv_near_product_list);
		int row = lv2.getHeaderViewsCount();
		// Tapping a deal and then pausing and resuming acts as leaving for the deal and coming
		// back; the more button must still be visible afterwards.
		lv2.performItemClick(lv2.getAdapter().getView(row, null, lv2), row, row);
		cut.pause().resume();
		View more = lv2.getAdapter().getView(lv2.getAdapter().getCount() - 1, null, lv2).findViewById(R.id.btn_more);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		assertTrue(waitFor(() -> rows(lv2) > 15));
	}

	/** No position (0,0): the list stored by the last visit and no_current_location; a city the list lacks: no_data, no categories. */
	@Test
	public void noFixShowsStoredListAndUnknownCityIsRefused() {
		NearSortActivity first = Robolectric.buildActivity(NearSortActivity.class).setup().get();
		MyListView lv1 = (MyListView) first.findViewById(R.id.lv_near_product_list);
		assertTrue(waitFor(() -> rows(lv1) > 0));
		String nearest = item(lv1, 0).getPid();

		// Only the latitude is zeroed; the longitude property keeps its earlier value. The
		// expected result is the first visit's stored list, with the same nearest row on top, plus
		// the no_current_location toast.
		System.setProperty("location.latitude", "0");
		NearSortActivity noFix = Robolectric.buildActivity(NearSortActivity.class).setup().get();
		MyListView lv2 = (MyListView) noFix.findViewById(R.id.lv_near_product_list);
		assertTrue(waitFor(() -> rows(lv2) == 15));
		assertEquals(nearest, item(lv2, 0).getPid());
		assertEquals(noFix.getString(R.string.no_current_location), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		// Restores the latitude, so this visit differs from a normal one only by a city name that
		// is not in the city list.
		System.setProperty("location.latitude", "39.9042");
		System.setProperty("location.city", "火星");
		NearSortActivity unknown = Robolectric.buildActivity(NearSortActivity.class).setup().get();
		assertTrue(waitFor(() -> unknown.getString(R.string.no_data).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
		// With no categories for that city, the selector click shows the no_cate_current_location
		// toast.
		unknown.findViewById(R.id.iv_select_class).performClick();
		assertEquals(unknown.getString(R.string.no_cate_current_location), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}

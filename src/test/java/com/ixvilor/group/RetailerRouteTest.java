/*
 * Covers the deal detail web page, the branch list of a deal with its SMS, dial and map actions,
 * the branch map with paging, and the route screens to a branch. Most tests download deal 100001
 * through deal() and build screens from intents carrying its product or branch list. next() reads
 * and consumes the next started intent, so the actions are checked one after another in order.
 * Several tests change a branch in place (name, latitude, phone) and rebuild a screen to cover
 * missing data. Before each test, Beijing is set as the user's city.
 */
package com.ixvilor.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.ixvilor.group.mine.domain.City;
import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.domain.ProductRetailerBranch;
import com.ixvilor.group.mine.domain.SimpleProduct;
import com.ixvilor.group.route.RouteDetailActivity;
import com.ixvilor.group.route.RouteSearchPoiDialog;
import com.ixvilor.group.route.RouteToRetailerActivity;

/** Issue 7: a deal's details page, its branches, the branch map and the route to a branch. */
public class RetailerRouteTest extends ServerTest {

    @Before
    public void city() {
        City city = new City();
        city.setCode("beijing");
        city.setName("北京");
        IxvilorApp.app.userInfo.setCity(city);
    }

    /** Deal 100001 from the server: two branches with coordinates and one phone each. */
    private static Product deal() {
        SimpleProduct sp = new SimpleProduct();
        sp.setPid("100001");
        // downSinglePromotion fetches the full product for the pid; a null result fails the test
        // here rather than later.
        Product p = IxvilorApp.app.downSinglePromotion(sp);
        assertNotNull(p);
        return p;
    }

    private static Intent next(Activity a) {
        // Consumes the intent, so the next call sees the following activity started, and fails if
        // none was started.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void detailPageLoadsUrlWithShakeTitle() {
        String url = "http://m.groupbuy.example/deal/100001.html";
        // fromShake together with issocket true gives the shake title; the end of this test flips
        // issocket to false and expects look_action_info.
        Intent intent = new Intent(IxvilorApp.app, ProductDetailActivity.class).putExtra("url", url)
                .putExtra("fromShake", true).putExtra("issocket", true);
        ProductDetailActivity a = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        assertEquals(a.getString(R.string.shake_award_cheats), text(a, R.id.tv_title));
        WebView web = a.findViewById(R.id.product_item_desc_url);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // a link tapped once the page is there shows the progress bar again until it loads
        View bar = a.findViewById(R.id.product_item_desc_url_progress);
        // The WebViewClient callbacks are driven by hand: finishing hides the progress bar, and a
        // new start shows it again.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        shadowOf(web).getWebViewClient().onPageStarted(web, url + "#more", null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());

        // The same intent is reused with only issocket changed.
        intent.putExtra("issocket", false);
        a = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        assertEquals(a.getString(R.string.look_action_info), text(a, R.id.tv_title));
    }

    @Test
    public void branchListSmsDialAndMap() {
        Product p = deal();
        Intent intent = new Intent(IxvilorApp.app, RetailerDetailActivity.class).putExtra("product", p);
        RetailerDetailActivity a = Robolectric.buildActivity(RetailerDetailActivity.class, intent).setup().get();
        LinearLayout list = a.findViewById(R.id.product_item_retailer_list);
        assertEquals(3, list.getChildCount()); // row, divider, row
        // Branch rows sit at even indices with a divider between them, so the second branch is
        // child 2.
        View row1 = list.getChildAt(0), row2 = list.getChildAt(2);
        assertEquals("老街火锅（东城区店）", ((TextView) row1.findViewById(R.id.product_item_retailer_name)).getText().toString());
        assertEquals("老街火锅（西城区店）", ((TextView) row2.findViewById(R.id.product_item_retailer_name)).getText().toString());
        assertEquals("北京西城区幸福路17号", ((TextView) row2.findViewById(R.id.product_item_retailer_address)).getText().toString());

        // The SMS intent's sms_body must hold the branch's name, address and phone.
        row2.findViewById(R.id.product_retail_name_sms).performClick();
        Intent sms = next(a);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.contains("老街火锅（西城区店）") && body.contains("北京西城区幸福路17号") && body.contains("010-60100002"));

        // One phone gives one child in telephone_group; clicking it opens the dialer with a tel:
        // uri.
        LinearLayout phones = row1.findViewById(R.id.telephone_group);
        assertEquals(1, phones.getChildCount());
        phones.getChildAt(0).performClick();
        Intent dial = next(a);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-60100001", dial.getData().toString());

        // The address row opens RetailMapActivity with retail_type "1", page_index "1" for the
        // second branch, and the full list of 2 branches.
        row2.findViewById(R.id.product_item_retailer_address_linear).performClick();
        Intent map = next(a);
        assertEquals(RetailMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("1", map.getStringExtra("retail_type"));
        assertEquals("1", map.getStringExtra("page_index"));
        assertEquals(2, ((ArrayList<?>) map.getSerializableExtra("retail_list")).size());

        // a branch with an address and coordinates but no name: its address row opens the map at it
        p.getProductRetailer().getBranchList().get(1).setName(null);
        // The second branch's name was set to null before this rebuild; its address row must still
        // open the map at page 1.
        RetailerDetailActivity nameless = Robolectric.buildActivity(RetailerDetailActivity.class, intent).setup().get();
        LinearLayout rows = nameless.findViewById(R.id.product_item_retailer_list);
        rows.getChildAt(2).findViewById(R.id.product_item_retailer_address_linear).performClick();
        assertEquals("1", next(nameless).getStringExtra("page_index"));
    }

    @Test
    public void mapPagesBranchesCallsSmsAndRoute() {
        Product p = deal();
        Intent intent = new Intent(IxvilorApp.app, RetailMapActivity.class);
        // retail_type is the product's type code as a string; page_index "0" opens on the first
        // branch.
        intent.putExtra("retail_type", String.valueOf(p.getTypeCode()));
        intent.putExtra("page_index", "0");
        intent.putExtra("retail_list", p.getBranchAddressList());
        RetailMapActivity a = Robolectric.buildActivity(RetailMapActivity.class, intent).setup().get();
        // The page label counts from one. Next moves to the second branch, and a further next
        // stays on "2 / 2".
        assertEquals("1 / 2", text(a, R.id.retail_map_page));
        assertEquals("北京东城区幸福路10号", text(a, R.id.retail_map_address));
        a.findViewById(R.id.retail_map_page_next).performClick();
        assertEquals("2 / 2", text(a, R.id.retail_map_page));
        assertEquals("北京西城区幸福路17号", text(a, R.id.retail_map_address));
        a.findViewById(R.id.retail_map_page_next).performClick();
        assertEquals("2 / 2", text(a, R.id.retail_map_page));

        // Call, SMS and route all act on the branch currently shown, the second one.
        a.findViewById(R.id.retail_map_btn_call).performClick();
        assertEquals("tel:010-60100002", next(a).getData().toString());
        a.findViewById(R.id.retail_map_btn_sms).performClick();
        assertTrue(next(a).getStringExtra("sms_body").contains("老街火锅（西城区店）"));
        a.findViewById(R.id.retail_map_btn_route).performClick();
        Intent route = next(a);
        assertEquals(RouteToRetailerActivity.class.getName(), route.getComponent().getClassName());
        assertEquals("老街火锅（西城区店）", ((ProductRetailerBranch) route.getSerializableExtra("retailer")).getName());
    }

    /**
     * Runs the full lifecycle, so the route screen has started looking for a position.
     */
    private static RouteToRetailerActivity routeScreen(ProductRetailerBranch b) {
        Intent intent = new Intent(IxvilorApp.app, RouteToRetailerActivity.class).putExtra("retailer", b);
        return Robolectric.buildActivity(RouteToRetailerActivity.class, intent).setup().get();
    }

    @Test
    public void routeFromMyPlaceReachesDetailAndIsDrawn() {
        // Index 1 of getBranchAddressList is the second branch.
        ProductRetailerBranch b = deal().getBranchAddressList().get(1);
        RouteToRetailerActivity a = routeScreen(b);
        TextView start = a.findViewById(R.id.autotextview_roadsearch_start);
        // The start field shows str_current_location once a position is known.
        assertTrue(waitFor(() -> start.getText().toString().equals(a.getString(R.string.str_current_location))));
        assertEquals(b.getName(), text(a, R.id.autotextview_roadsearch_goals));

        a.findViewById(R.id.imagebtn_roadsearch_search).performClick();
        ShadowActivity sa = shadowOf(a);
        // The search completes asynchronously and ends by starting RouteDetailActivity for a
        // result.
        assertTrue(waitFor(() -> sa.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
        assertEquals(RouteDetailActivity.class.getName(), r.intent.getComponent().getClassName());
        // With the default tab, routemode is 10; the transit tab in the next test gives 0.
        assertEquals(10, r.intent.getIntExtra("routemode", -1));
        assertTrue(r.intent.getStringExtra("routedistance").contains(b.getName()));

        RouteDetailActivity d = Robolectric.buildActivity(RouteDetailActivity.class, r.intent).setup().get();
        ListView steps = d.findViewById(R.id.route_detail_list);
        assertEquals(3, steps.getAdapter().getCount()); // start, one straight step, end
        d.findViewById(R.id.route_detail_map).performClick();
        // The map button sets RESULT_OK; feeding that result back to the route screen hides its
        // title layout.
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        sa.receiveResult(r.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, a.findViewById(R.id.title_layout).getVisibility());
    }

    @Test
    public void routeChecksAndTransit() {
        ProductRetailerBranch b = deal().getBranchAddressList().get(0);
        Intent intent = new Intent(IxvilorApp.app, RouteToRetailerActivity.class).putExtra("retailer", b);
        // Only create() runs, so no position is known yet and the first search shows
        // str_gps_current_location.
        RouteToRetailerActivity a = Robolectric.buildActivity(RouteToRetailerActivity.class, intent).create().get();
        TextView start = a.findViewById(R.id.autotextview_roadsearch_start);
        TextView end = a.findViewById(R.id.autotextview_roadsearch_goals);
        View search = a.findViewById(R.id.imagebtn_roadsearch_search);
        search.performClick(); // no fix yet
        assertEquals(a.getString(R.string.str_gps_current_location), ShadowToast.getTextOfLatestToast());
        // Each empty field has its own toast: an empty start gives str_select_starting_point, an
        // empty target gives str_select_target.
        start.setText("");
        search.performClick();
        assertEquals(a.getString(R.string.str_select_starting_point), ShadowToast.getTextOfLatestToast());
        start.setText("天安门");
        end.setText("");
        search.performClick();
        assertEquals(a.getString(R.string.str_select_target), ShadowToast.getTextOfLatestToast());
        // typed places go through the POI search and its choice dialogs, then to the route's detail
        end.setText("王府井");
        // Typed names at both ends go through the POI search. Two choice dialogs appear, start
        // first and then target, and each picks its first entry.
        search.performClick();
        assertEquals("天安门", pickPoi());
        assertEquals("王府井", pickPoi());
        assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null));
        assertEquals(RouteDetailActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // transit from my place: the stand-in has no bus lines, so the one route is walked
        RouteToRetailerActivity t = routeScreen(b);
        TextView tstart = t.findViewById(R.id.autotextview_roadsearch_start);
        assertTrue(waitFor(() -> tstart.getText().toString().equals(t.getString(R.string.str_current_location))));
        // The transit tab is selected before searching; the detail then carries routemode 0 and
        // the walking brief.
        t.findViewById(R.id.imagebtn_roadsearch_tab_transit).performClick();
        t.findViewById(R.id.imagebtn_roadsearch_search).performClick();
        assertTrue(waitFor(() -> shadowOf(t).peekNextStartedActivityForResult() != null));
        Intent detail = shadowOf(t).getNextStartedActivityForResult().intent;
        assertEquals(0, detail.getIntExtra("routemode", -1));
        assertEquals(t.getString(R.string.str_route_brief_walk), detail.getStringExtra("routebrief"));
    }

    private static String pickPoi() {
        // Waits for a showing RouteSearchPoiDialog, then returns the name in its first row before
        // choosing that row.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof RouteSearchPoiDialog && ShadowDialog.getLatestDialog().isShowing()));
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(R.id.route_poi_list);
        String name = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.route_poi_name)).getText().toString();
        list.performItemClick(null, 0, 0);
        return name;
    }

    @Test
    public void branchWithoutCoordinatesHasNoMap() {
        Product p = deal();
        ProductRetailerBranch second = p.getProductRetailer().getBranchList().get(1);
        // An empty latitude makes the second branch count as having no coordinates: its map button
        // only toasts no_map_info and starts nothing.
        second.setLat("");
        RetailerDetailActivity a = Robolectric.buildActivity(RetailerDetailActivity.class,
                new Intent(IxvilorApp.app, RetailerDetailActivity.class).putExtra("product", p)).setup().get();
        LinearLayout list = a.findViewById(R.id.product_item_retailer_list);
        list.getChildAt(2).findViewById(R.id.map).performClick();
        assertEquals(a.getString(R.string.no_map_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // the top map button opens the first branch that has coordinates
        a.findViewById(R.id.product_item_retailer_tomap).performClick();
        Intent map = next(a);
        assertEquals("0", map.getStringExtra("page_index"));
        assertEquals(1, ((ArrayList<?>) map.getSerializableExtra("retail_list")).size());

        // a branch without a phone: the map's call button only says so
        ProductRetailerBranch first = p.getBranchAddressList().get(0);
        // An empty phone makes the map's call button show no_phone_info without starting the
        // dialer.
        first.setTel("");
        ArrayList<ProductRetailerBranch> one = new ArrayList<>();
        one.add(first);
        Intent intent = new Intent(IxvilorApp.app, RetailMapActivity.class).putExtra("retail_type", "1")
                .putExtra("page_index", "0").putExtra("retail_list", one);
        RetailMapActivity m = Robolectric.buildActivity(RetailMapActivity.class, intent).setup().get();
        m.findViewById(R.id.retail_map_btn_call).performClick();
        assertEquals(m.getString(R.string.no_phone_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(m).getNextStartedActivity());

        // a phone field that is only the separator markup: the call button opens the dialer and the screen stays
        first.setTel("<br>");
        // Rebuilt from a copy of the intent with the list put in again, so the screen reads the
        // changed phone.
        m = Robolectric.buildActivity(RetailMapActivity.class, new Intent(intent).putExtra("retail_list", one)).setup().get();
        m.findViewById(R.id.retail_map_btn_call).performClick();
        assertEquals(Intent.ACTION_DIAL, next(m).getAction());
    }
}

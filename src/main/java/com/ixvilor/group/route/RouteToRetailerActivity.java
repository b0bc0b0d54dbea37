/*
 * Plans a route from the user's position, or from a typed or map-tapped place, to a retailer
 * branch passed in through the intent. The search button checks both text fields and then runs a
 * chain of background steps: a POI search for the start, then one for the end, then a route
 * calculation. Each worker thread posts a message code to routeHandler. On the UI thread, that
 * handler either shows a pick-list dialog or moves on to the next step. Several routes go to
 * RouteSelectActivity and a single route goes straight to RouteDetailActivity, and their results
 * decide whether the chosen route is drawn or cleared. The fields startPoint, endPoint, strStart,
 * strEnd, mode, routeResult and selectedRoute are shared by these steps, the location overlay and
 * the tap overlay.
 */
package com.ixvilor.group.route;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.MyLocationOverlay;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.RouteMessageHandler;
import com.amap.mapapi.map.RouteOverlay;
import com.amap.mapapi.poisearch.PoiPagedResult;
import com.amap.mapapi.poisearch.PoiSearch;
import com.amap.mapapi.route.Route;
import com.ixvilor.group.AutoMapActivity;
import com.ixvilor.group.IxvilorApp;
import com.ixvilor.group.R;
import com.ixvilor.group.mine.domain.ProductRetailerBranch;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements RouteMessageHandler so a drawn RouteOverlay can report marker drags back here (see
 * showRoute and onDragEnd).
 */
public class RouteToRetailerActivity extends AutoMapActivity implements RouteMessageHandler {
    private MapController mMapController = null;
    private RouteLocationOverlay mLocationOverlay = null;
    private MapView mMapView = null;
    private ProgressDialog progDialog = null;
    private AutoCompleteTextView startTextView;
    private AutoCompleteTextView endTextView;
    private ImageButton startImageButton;
    private Button drivingButton;
    private Button transitButton;
    private Button walkButton;
    private ImageButton endImageButton;
    private ImageButton routeSearchImagebtn;
    private View titleLayoutView = null;
    private RelativeLayout searchOptionLayout = null;
    private ImageView routeDetailModeImageView = null;
    private RouteOverlay routeOverlay;
    /**
     * Holds Route.DrivingDefault or Route.BusDefault as set by the two tab buttons; the route
     * calculation, RouteParse and both follow-up activities read it.
     */
    private int mode = Route.DrivingDefault;
    private PoiPagedResult startSearchResult;
    private PoiPagedResult endSearchResult;
    /**
     * Once startPoint or endPoint is set, a later search can skip the POI lookup for that end when
     * the field text is a map-pick or location label.
     */
    private GeoPoint startPoint = null;
    private GeoPoint endPoint = null;
    private String strStart;
    private String strEnd;
    /**
     * Filled by the route calculation thread and read on the UI thread after message 2002;
     * clearRoute sets it back to null.
     */
    private List<Route> routeResult;
    /**
     * Holds -1 when no route is chosen; showRoute and showRouteDetailActivity use it as an index
     * into routeResult, so it must be set first.
     */
    private int selectedRoute = -1;
    /**
     * Placeholder text shown in the start field until the first GPS fix replaces it.
     */
    private String locationingString = null;
    /**
     * Label meaning "use currentPoint"; ToSearchRoute and the location overlay both compare the
     * start field against it.
     */
    private String currentLocationString = null;
    private GeoPoint currentPoint = null;
    /**
     * Stays null when the intent carries no retailer coordinates; ToSearchRoute then refuses to
     * search to the retailer.
     */
    private GeoPoint retailerPoint = null;
    private String retailerName = null;




	/**
	 * A single instance that the start and end option buttons add to the map; its popup removes it
	 * again after a pick.
	 */
	private MapPointOverlay overlay;
    /**
     * Either "startPoint" or "endPoint", set just before the tap overlay is added; the popup click
     * uses it to decide which field gets the tapped point.
     */
    private String poiType;
	/**
	 * Runs on the thread that created the activity. Message 1002 comes from the runOnFirstFix
	 * callback, so the first-fix view updates happen here instead of in that callback.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1002:
                    mMapController.animateTo(mLocationOverlay.getMyLocation());
                    Log.d("when first location, start",startTextView.getText().toString());
                    // Replaces the placeholder only if it is still showing, so text the user typed
                    // before the first fix is kept.
                    if(startTextView.getText().toString().equals(locationingString)){
                    	startTextView.setText(currentLocationString);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives the outcome of each background step, and every branch dismisses the progress
     * dialog. 2000 carries start POI results, 2001 end POI results, 2002 a finished route list,
     * and 2004 any step that threw.
     */
    private Handler routeHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 2000) {
                try {

                    // Only the first results page is offered for picking.
                    List<PoiItem> pois = startSearchResult.getPage(1);
                    if (pois.size() > 0) {
                    	RouteSearchPoiDialog startRouteSearchPoiDialog = new RouteSearchPoiDialog(RouteToRetailerActivity.this,pois);
                    	startRouteSearchPoiDialog.setTitle(R.string.str_your_starting_point);
                    	startRouteSearchPoiDialog.show();
                    	// Picking a start item continues with endSearchResult, so the end lookup
                    	// runs only after a start has been chosen.
                    	startRouteSearchPoiDialog.setOnListClickListener(new RouteSearchPoiDialog.OnListItemClick() {
                            public void onListItemClick(RouteSearchPoiDialog dialog, PoiItem startpoiItem) {
                            startPoint = startpoiItem.getPoint();
                            strStart = startpoiItem.getTitle();
                            startTextView.setText(strStart);
                            endSearchResult();
                            
                            }
                            
                    	});
                        // The progress dialog is dismissed while the pick-list dialog stays open
                        // for the user's choice.
                        progDialog.dismiss();
                    } else {
                    	showToast(getString(R.string.str_starting_point_available));
                        progDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progDialog.dismiss();
                }
            } else if (msg.what == 2001) {
                try {
                    List<PoiItem> pois = endSearchResult.getPage(1);
                    if (pois.size() > 0) {
                    	RouteSearchPoiDialog endRouteSearchPoiDialog = new RouteSearchPoiDialog(RouteToRetailerActivity.this,pois);
                    	endRouteSearchPoiDialog.setTitle(R.string.str_your_target_point);
                    	endRouteSearchPoiDialog.show();
                    	endRouteSearchPoiDialog.setOnListClickListener(new RouteSearchPoiDialog.OnListItemClick() {
                            public void onListItemClick(RouteSearchPoiDialog dialog, PoiItem endpoiItem) {
                            // Picking an end item starts the route calculation right away, using
                            // the startPoint chosen or resolved earlier.
                            endPoint = endpoiItem.getPoint();
                            strEnd = endpoiItem.getTitle();
                            endTextView.setText(strEnd);
                            searchRouteResult(startPoint, endPoint);
                            }
                            
                    	});
                        progDialog.dismiss();
                    } else {
                        showToast(getString(R.string.str_target_point_available));
                        progDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progDialog.dismiss();
                }
            } else if (msg.what == 2002) {
                progDialog.dismiss();
                // Example: 3 routes open the selection screen; 1 route sets selectedRoute to 0 and
                // opens its details directly; 0 routes only shows a toast.
                if (routeResult.size() > 0) {
                    if (routeResult.size() > 1) {
                        showRouteSelectActivity();
                    } else {
                        selectedRoute = 0;
                        showRouteDetailActivity();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.str_traffic_plan_available), Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 2004) {
                progDialog.dismiss();
                Toast.makeText(getApplicationContext(), getString(R.string.str_traffic_plan_available), Toast.LENGTH_SHORT).show();
            }
        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMapMode(MAP_MODE_VECTOR);
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.route);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        locationingString = getString(R.string.gps_loading);
        currentLocationString = getString(R.string.str_current_location);

        Bundle extras = getIntent().getExtras();
        if(extras != null){
        	// A present extras bundle is taken to hold a ProductRetailerBranch under "retailer".
        	ProductRetailerBranch rb = (ProductRetailerBranch)extras.getSerializable("retailer");
        	retailerName = rb.getName();
        	if(rb.getLon() != null && rb.getLat() != null){
        		// GeoPoint takes microdegrees, so latitude "31.5" becomes 31500000. Both
        		// coordinates must be present, and each must parse as a decimal string or
        		// parseDouble throws.
        		retailerPoint = new GeoPoint((int) (Double.parseDouble(rb.getLat()) * 1e6), (int) (Double.parseDouble(rb.getLon()) * 1e6));
        	}

        }

        titleLayoutView = findViewById(R.id.title_layout);
        View backView = findViewById(R.id.sys_set_back);
        backView.setOnClickListener(new View.OnClickListener() {
			
        	public void onClick(View arg0) {
				RouteToRetailerActivity.this.finish();
			}
		});
        
        startTextView = (AutoCompleteTextView) findViewById(R.id.autotextview_roadsearch_start);
        // Select-all on focus lets typing replace placeholder or label text in a single step.
        startTextView.setSelectAllOnFocus(true);
        endTextView = (AutoCompleteTextView) findViewById(R.id.autotextview_roadsearch_goals);
        endTextView.setSelectAllOnFocus(true);
        drivingButton = (Button) findViewById(R.id.imagebtn_roadsearch_tab_driving);
        // Driving is the default tab. Each tab button selects itself, makes itself unclickable and
        // frees the other, so clicking the active tab does nothing.
        drivingButton.setSelected(true);
        drivingButton.setClickable(false);
        transitButton = (Button) findViewById(R.id.imagebtn_roadsearch_tab_transit);
        walkButton = (Button) findViewById(R.id.imagebtn_roadsearch_tab_walk);
        
        overlay = new MapPointOverlay(this);

        drivingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mode = Route.DrivingDefault;
                drivingButton.setSelected(true);
                drivingButton.setClickable(false);
                transitButton.setSelected(false);
                transitButton.setClickable(true);
            }
        });

        transitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mode = Route.BusDefault;
                drivingButton.setSelected(false);
                drivingButton.setClickable(true);
                transitButton.setSelected(true);
                transitButton.setClickable(false);
            }
        });

        // The walk tab only shows a toast; mode and the tab states stay as they were.
        walkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showToast(getString(R.string.str_walk_plan_available));
            }
        });
        startImageButton = (ImageButton) findViewById(R.id.imagebtn_roadsearch_startoption);
        startImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	showToast(getString(R.string.str_clicl_your_point_in_map));
            	// poiType is set before the overlay is added, so the popup already knows which
            	// field to fill.
            	poiType = "startPoint";
            	mMapView.getOverlays().add(overlay);
            }
        });

        endImageButton = (ImageButton) findViewById(R.id.imagebtn_roadsearch_goalsoption);
        endImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	showToast(getString(R.string.str_click_your_target_in_map));
            	poiType = "endPoint";
            	mMapView.getOverlays().add(overlay);
            }
        });
        routeSearchImagebtn = (ImageButton) findViewById(R.id.imagebtn_roadsearch_search);
        routeSearchImagebtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ToSearchRoute();
            }
        });
        searchOptionLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_roadsearch_top);
        routeDetailModeImageView = (ImageView) findViewById(R.id.route_detail_mode);
        routeDetailModeImageView.setPadding(10, 10, 0, 0);
        routeDetailModeImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showRouteDetailActivity();
            }
        });
        // The start field shows the placeholder until the first fix. The end field is prefilled
        // with the retailer name, which ToSearchRoute maps straight to retailerPoint.
        startTextView.setText(locationingString);
        endTextView.setText(retailerName);


        mMapView = (MapView) findViewById(R.id.route_MapView);
        mMapView.setBuiltInZoomControls(true);
        mMapController = mMapView.getController();
        mMapController.setZoom(12);
        mLocationOverlay = new RouteLocationOverlay(this, mMapView);
        mMapView.getOverlays().add(mLocationOverlay);
        // The fix callback only posts message 1002; the map animation and text change then run in
        // handler.
        mLocationOverlay.runOnFirstFix(new Runnable() {
            public void run() {

                handler.sendMessage(Message.obtain(handler, 1002));
            }
        });


    }


    public void showToast(String showString){
    	Toast.makeText(getApplicationContext(), showString, Toast.LENGTH_SHORT).show();
    	
    }
    
    /**
     * When startPoint is already known and the start text is the map-pick label or the
     * current-location label, the POI search is skipped and the chain goes straight to the end
     * step. Otherwise the typed text is searched on a worker thread, and the result comes back
     * through message 2000 or 2004.
     */
    public void startSearchResult() {
        strStart = startTextView.getText().toString().trim();
        if (startPoint != null && (strStart.equals(getString(R.string.str_point_in_map)) || strStart.equals(currentLocationString))) {
           endSearchResult();
        } else {

            // The start query has no city code, while the end query in endSearchResult is limited
            // to the user's city.
            final PoiSearch.Query startQuery = new PoiSearch.Query(strStart, "", "");
            progDialog = ProgressDialog.show(RouteToRetailerActivity.this, null, getString(R.string.str_searching_for_you), true, true);
            Thread t = new Thread(new Runnable() {
                public void run() {
                    final PoiSearch poiSearch = new PoiSearch(RouteToRetailerActivity.this, startQuery);
                    try {
                        startSearchResult = poiSearch.searchPOI();
                        // Results are posted only while the progress dialog is still showing. This
                        // dialog is cancelable (last argument true), so cancelling it drops the
                        // start results.
                        if (progDialog.isShowing()) {
                            routeHandler.sendMessage(Message.obtain(routeHandler, 2000));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        routeHandler.sendMessage(Message.obtain(routeHandler, 2004));
                    }
                }
            });
            t.start();
        }
    }

    public void endSearchResult() {
        strEnd = endTextView.getText().toString().trim();
        // Mirrors the start step: a known endPoint whose text is the map-pick label or the
        // retailer name goes straight to route calculation; any other text is searched.
        if (endPoint != null && (strEnd.equals(getString(R.string.str_point_in_map)) || strEnd.equals(retailerName))) {
            searchRouteResult(startPoint, endPoint);
        } else {

            // The end query is limited to the city code in the app's user info.
            final PoiSearch.Query query = new PoiSearch.Query(strEnd, "", IxvilorApp.app.userInfo.getCity().getCode());

            // Unlike the start search, this progress dialog cannot be cancelled.
            progDialog = ProgressDialog.show(RouteToRetailerActivity.this, null, getString(R.string.str_searching_for_you), true, false);
            Thread t = new Thread(new Runnable() {
                public void run() {
                    final PoiSearch poiSearch = new PoiSearch(RouteToRetailerActivity.this, query);
                    try {

                        endSearchResult = poiSearch.searchPOI();
                        if (progDialog.isShowing()) {
                            routeHandler.sendMessage(Message.obtain(routeHandler, 2001));
                        }
                    } catch (Exception e) {
                    	routeHandler.sendMessage(Message.obtain(routeHandler, 2004));
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Dismisses any progress dialog that is still up, so only one shows, then runs
     * Route.calculateRoute on a worker thread. That call blocks, and its result reaches the UI
     * through message 2002.
     */
    public void searchRouteResult(GeoPoint startPoint, GeoPoint endPoint) {
        if (progDialog != null && progDialog.isShowing()) {
            progDialog.dismiss();
        }
        progDialog = ProgressDialog.show(RouteToRetailerActivity.this, null, getString(R.string.str_getting_line), true, true);
        final Route.FromAndTo fromAndTo = new Route.FromAndTo(startPoint, endPoint);
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    routeResult = Route.calculateRoute(RouteToRetailerActivity.this, fromAndTo, mode);
                    if (progDialog.isShowing() && (routeResult != null || routeResult.size() > 0)) {
                        routeHandler.sendMessage(Message.obtain(routeHandler, 2002));
                    }
                	
                } catch (Exception e) {
                	
                    routeHandler.sendMessage(Message.obtain(routeHandler, 2004));
                } catch (Error e) {
                    routeHandler.sendMessage(Message.obtain(routeHandler, 2004));
                }

            }
        });
        t.start();
    }

    @Override
    public void onDrag(MapView mapView, RouteOverlay routeOverlay, int nIndex, GeoPoint geoPoint) {
    }

    @Override
    public void onDragBegin(MapView mapView, RouteOverlay routeOverlay, int nIndex, GeoPoint geoPoint) {


    }

    /**
     * After a route marker is dragged, the route is planned again from the overlay's new start and
     * end positions. If that throws, the overlay is restored and startPoint and endPoint are
     * reloaded from it.
     */
    @Override
    public void onDragEnd(MapView mapView, RouteOverlay routeOverlay, int nIndex, GeoPoint geoPoint) {
        try {
            startPoint = routeOverlay.getStartPos();
            endPoint = routeOverlay.getEndPos();
            searchRouteResult(startPoint, endPoint);

        } catch (IllegalArgumentException e1) {

            this.routeOverlay.restoreOverlay(mMapView);
            overlayToBack(this.routeOverlay, mMapView);

        } catch (Exception e) {

            routeOverlay.restoreOverlay(mMapView);
            overlayToBack(this.routeOverlay, mMapView);

        }
    }

    private void overlayToBack(RouteOverlay routeOverlay, MapView mapView) {
        startPoint = routeOverlay.getStartPos();
        endPoint = routeOverlay.getEndPos();
    }

    @Override
    public boolean onRouteEvent(MapView mapview, RouteOverlay routeOverlay, int type, int index) {

        return false;
    }

    /**
     * Checks the fields in a fixed order, and each failed check shows a toast and returns. First
     * the GPS placeholder, then an empty start, then an empty end, and finally a retailer target
     * that has no coordinates. Labels are resolved to stored points before the search chain
     * starts.
     */
    private void ToSearchRoute() {
    	
        strStart = startTextView.getText().toString().trim();
        strEnd = endTextView.getText().toString().trim();
        
        if(strStart != null && strStart.equals(locationingString)){
        	Toast.makeText(this, getString(R.string.str_gps_current_location), Toast.LENGTH_SHORT).show();
        	return ;
        }
        
        if (strStart == null || strStart.length() == 0) {
            Toast.makeText(this, getString(R.string.str_select_starting_point), Toast.LENGTH_SHORT).show();
            return;
        }
        
        if(strStart.equals(currentLocationString)){
            // The current-location label resolves to the latest position recorded by
            // RouteLocationOverlay.
            startPoint = currentPoint;
        }
        
        if (strEnd == null || strEnd.length() == 0) {
            Toast.makeText(this, getString(R.string.str_select_target), Toast.LENGTH_SHORT).show();
            return;
        }
        
        if(strEnd != null && strEnd.equals(retailerName) && retailerPoint == null){
        	Toast.makeText(this, getString(R.string.str_merchant_address_available), Toast.LENGTH_SHORT).show();
        	return ;
        }
        if(strEnd.equals(retailerName)){
            // The retailer name resolves to retailerPoint, so endSearchResult later skips the POI
            // lookup for it.
            endPoint = retailerPoint;
        }
        startSearchResult();

    }

    @Override
    public void onPause() {
        // Location and compass updates stop while the activity is paused; onResume turns them on
        // again.
        mLocationOverlay.disableMyLocation();
        mLocationOverlay.disableCompass();
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            mLocationOverlay.enableMyLocation();
            mLocationOverlay.enableCompass();
        } catch (Exception e) {

        }
        super.onResume();
    }

    /**
     * Builds one RouteSelectItem per route, holding a brief and a distance string from RouteParse.
     * The selection screen is started with request code 0 and its answer is handled in
     * onActivityResult.
     */
    private void showRouteSelectActivity() {
        Intent intent = new Intent(this, RouteSelectActivity.class);
        intent.putExtra("routemode", mode);
        intent.putExtra("routefrom", strStart);
        intent.putExtra("routeto", strEnd);
        ArrayList<RouteSelectItem> routeSelectItemList = new ArrayList<RouteSelectItem>();
        for (int j = 0; j < routeResult.size(); j++) {
            Route route = routeResult.get(j);
            RouteParse routeParse = new RouteParse(route, mode, this);
            RouteSelectItem routeSelectItem = new RouteSelectItem();
            routeSelectItem.routeBrief = routeParse.getRouteBrief();
            routeSelectItem.routeDistanceString = routeParse.getRouteDistanceString();
            routeSelectItemList.add(routeSelectItem);
        }
        intent.putExtra("routelist", routeSelectItemList);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 0 comes from the selection screen and 1 from the detail screen. From
        // selection, OK with extras opens the chosen route's details and cancel clears the
        // results. From details, OK draws the route. Cancel goes back to selection when several
        // routes exist and otherwise clears.
        switch (requestCode) {
            case 0:
                switch (resultCode) {
                    case RESULT_OK:
                        Bundle bundle = data != null ? data.getExtras() : null;
                        if (bundle != null) {
                            selectedRoute = bundle.getInt("selected_route");
                            showRouteDetailActivity();
                        }
                        break;
                    case RESULT_CANCELED:
                        clearRoute();
                        break;

                }
                break;
            case 1:
                switch (resultCode) {
                    case RESULT_OK:
                        showRoute();
                        break;
                    case RESULT_CANCELED:
                        if (routeResult.size() > 1) {
                            showRouteSelectActivity();
                        } else {
                            clearRoute();
                        }
                        break;

                }
                break;
        }
    }

    /**
     * Removes the previous route overlay before adding the new one, so at most one route is drawn.
     * The title and search bars stay hidden until hideRoute shows them again.
     */
    void showRoute() {
        if (routeOverlay != null) {
            routeOverlay.removeFromMap(mMapView);
        }
        // selectedRoute must be a valid index here. It is set for a single route or from the
        // selection result.
        Route route = routeResult.get(selectedRoute);
        routeOverlay = new RouteOverlay(this, route);
        // Registering this activity routes marker drag events to onDragEnd.
        routeOverlay.registerRouteMessage(this);
        routeOverlay.addToMap(mMapView);
        titleLayoutView.setVisibility(View.GONE);
        searchOptionLayout.setVisibility(View.GONE);

    }

    void clearRoute() {

        // Removes the drawn route and resets routeResult and selectedRoute, so a new search starts
        // from an empty state.
        hideRoute();
        routeResult = null;
        selectedRoute = -1;

    }

    void hideRoute() {
        if (routeOverlay != null) {
            routeOverlay.removeFromMap(mMapView);
            routeOverlay = null;
        }
        titleLayoutView.setVisibility(View.VISIBLE);
        searchOptionLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Parses the selected route into detail items labelled with strStart and strEnd, then opens
     * the detail screen with request code 1.
     */
    void showRouteDetailActivity() {
        Route route = routeResult.get(selectedRoute);
        RouteParse routeParse = new RouteParse(route, mode, this);
        ArrayList<RouteDetailItem> routeDetailItemList = new ArrayList<RouteDetailItem>();
        routeParse.parseRouteDetail(routeDetailItemList, strStart, strEnd);

        Intent intent = new Intent(this, RouteDetailActivity.class);

        intent.putExtra("routebrief", routeParse.getRouteBrief());
        // Bus mode passes only the parsed distance. Other modes prefix it with "from X to Y": with
        // start "A" and end "B" the text is the from string, "A", the to string, "B", then the
        // distance.
        if (mode == Route.BusDefault) {
            intent.putExtra("routedistance", routeParse.getRouteDistanceString());
        } else {
            String allDistance = getString(R.string.from) + strStart + getString(R.string.to) + strEnd;
            allDistance += routeParse.getRouteDistanceString();
            intent.putExtra("routedistance", allDistance);
        }
        intent.putExtra("routedetaillist", routeDetailItemList);
        intent.putExtra("routemode", mode);

        startActivityForResult(intent, 1);
    }

    /**
     * Each fix reports the position to the app object and stores currentPoint in microdegrees. It
     * also moves startPoint while the start field shows the current-location label.
     */
    private class RouteLocationOverlay extends MyLocationOverlay {
        public RouteLocationOverlay(Context context, MapView mapView) {
            super(context, mapView);
        }

        @Override
        public void onLocationChanged(Location location) {
        	IxvilorApp.app.onGpsLocation(location.getLatitude(), location.getLongitude());
            currentPoint = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
            super.onLocationChanged(location);
            if(startTextView.getText().toString().equals(currentLocationString)) {
            	startPoint = currentPoint;
            }
        }
    }
    

    
    /**
     * Map-pick mode: a tap shows a popup anchored at the tapped point, and tapping that popup
     * writes the point into the field poiType names. It then removes both the popup and this
     * overlay.
     */
    public class MapPointOverlay extends Overlay
    {
    	private LayoutInflater inflater;
    	private View popUpView;

    	public MapPointOverlay(Context context)
    	{
    		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
    	
    	public void draw(Canvas canvas, MapView mapView, boolean shadow)
    	{
    	    super.draw(canvas, mapView, shadow);
    	}
    	
    	public boolean onTap(final com.amap.mapapi.core.GeoPoint p, final MapView mapView)
    	{
            // Removes the previous popup, so repeated taps leave only one on the map.
            if(popUpView != null)
            	mapView.removeView(popUpView);
            
            popUpView = inflater.inflate(R.layout.popup, null);
            
			TextView tv = (TextView)popUpView.findViewById(R.id.PoiName);
			tv.setText(R.string.str_select_point_by_click);
			
            // wrap_content popup anchored bottom-center on the tapped point
            MapView.LayoutParams geoLP = new MapView.LayoutParams(
                    MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, p, 0, 0,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            mapView.addView(popUpView, geoLP);
            
            popUpView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The two checks are independent, so exactly one field changes for either
					// poiType value.
					if (poiType.equals("startPoint")) {
			        	startTextView.setText(R.string.str_point_in_map);
			        	startTextView.selectAll();
			        	startPoint = p;

			        }
			        if (poiType.equals("endPoint")) {
			        	endTextView.setText(R.string.str_point_in_map);
			        	endTextView.selectAll();
			        	endPoint = p;

			        }
			        
			        mapView.removeView(popUpView);
			        
			        // Removing the overlay ends map-pick mode until a start or end option button
			        // adds it again.
			        mapView.getOverlays().remove(overlay);
					
				}
            	
            });
            
    		return super.onTap(p, mapView);
    	}
    }
}

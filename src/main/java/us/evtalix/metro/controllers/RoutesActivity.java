package us.evtalix.metro.controllers;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import us.evtalix.metro.R;
import us.evtalix.metro.controllers.helpers.AddPositionToMapTask;
import us.evtalix.metro.controllers.helpers.AddToMapTask;
import us.evtalix.metro.controllers.helpers.Arrival;
import us.evtalix.metro.controllers.helpers.ButtonDetails;
import us.evtalix.metro.controllers.helpers.CurrentMapComponentProvider;
import us.evtalix.metro.controllers.helpers.ExpandAnimation;
import us.evtalix.metro.controllers.helpers.FavouritesAdapter;
import us.evtalix.metro.controllers.helpers.InnerCircleDrawable;
import us.evtalix.metro.controllers.helpers.LargeInnerCircleDrawable;
import us.evtalix.metro.controllers.helpers.ObservableHorizontalScrollView;
import us.evtalix.metro.controllers.helpers.ProgressListener;
import us.evtalix.metro.controllers.helpers.ScrollViewListener;
import us.evtalix.metro.model.CheckGtfsTask;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.RetrieveFeedTask;
import us.evtalix.metro.model.entities.Favouritable;
import us.evtalix.metro.model.entities.Route;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.StopTime;
import us.evtalix.metro.model.entities.Trip;
import us.evtalix.metro.model.entities.builders.CachingBuilder;
import us.evtalix.metro.model.entities.builders.RouteBuilder;
import us.evtalix.metro.model.entities.builders.StopBuilder;
import us.evtalix.metro.model.entities.builders.TripBuilder;

public class RoutesActivity extends AppCompatActivity implements ScrollViewListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, View.OnClickListener, AdapterView.OnItemClickListener, GoogleMap.OnMapClickListener, LocationListener, ProgressListener {
    // Finals
    private static final float TEXT_RATIO = 0.3f;
    private static final float SMALL_BUTTON_SCALE = 0.6f;

    private static final int SEARCH_REQUEST = 1;

    public static final int FULL_ZOOM = 16;
    public static final int INITIAL_ZOOM = 13;

    private static final int PERMISSION_REQUEST_ACCESS_LOCATION = 0;
    private static boolean askedPermission = false;

    private SQLiteDatabase database;

    // Dynamic stuff
    private static final int UPDATE_INTERVAL = 30000;
    /**
     * Single-slot holder so the position tasks can place, swap or clear the progress marker and
     * this activity sees the change. Null means no progress marker is on the map.
     */
    private final Marker[] progressMarker = new Marker[]{null};

    // Screen objects
    private final CurrentMapComponentProvider currents = new CurrentMapComponentProvider();
    private final Map<String, Button> routeButtons = new LinkedHashMap<>();
    private final SparseArray<Marker> stopMarkers = new SparseArray<>();
    private FavouritesAdapter favouritesAdapter = null;

    // Utils
    private final Handler handler = new Handler();

    // Map fields
    private GoogleMap map = null;
    private AsyncTask<Void, Void, List<Route>> populateRoutesTask = null;
    private AddToMapTask addToMapTask = new AddToMapTask(stopMarkers, null, progressMarker, currents);
    private boolean favouritesOpen = false;

    // Use for statics
    private boolean mapRequested = false;
    /**
     * Static handle to the foreground instance: set in onCreate and onResume, cleared in onPause
     * and onDestroy.
     */
    public static RoutesActivity current = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        current = this;
        setContentView(R.layout.activity_routes);

        // Set up the database, firstly by copying it if needed and opening it
        MetroDatabaseHelper.setContext(getApplicationContext());
        // The database file is copied before it is opened for reading.
        MetroDatabaseHelper.copyDatabase();
        database = new MetroDatabaseHelper().getReadableDatabase();

        // Set up everything
        setup();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();

        // Make sure we know that we are the application
        current = this;

        // onCreate already ran setup and set mapRequested, so this runs only if that did not
        // happen.
        if(!mapRequested) {
            setup();
        }

        // Asks only when neither location permission is granted and the runtime permission model
        // applies (API 23+). Below that, permissions come with the install and the else branch
        // runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The flag is static, so the user is asked at most once per process, across all
            // instances.
            if(!askedPermission) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_ACCESS_LOCATION);
                askedPermission = true;
            }
        } else {
            // Request location updates for the device's location
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Updates at most every 1000 ms and every 1000 m, from the best enabled provider.
            locationManager.requestLocationUpdates(
                    locationManager.getBestProvider(new Criteria(), true),
                    1000, 1000, this
            );

            if(map != null) {
                map.setMyLocationEnabled(true);
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onPause() {
        super.onPause();
        current = null;
        // Updates are removed only if either permission is held, the same condition under which
        // they could have been requested.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Kill the location listener
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);

            if(map != null) {
                map.setMyLocationEnabled(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        current = null;
        // Stop the 30 s timer, which re-posts itself and would keep this activity running
        handler.removeCallbacksAndMessages(null);
    }

    private void setup() {
        // Initialize the maps
        MapView mapView = (MapView) findViewById(R.id.map);
        // The MapView lifecycle is driven by hand. A null bundle means no saved map state is
        // restored.
        mapView.onCreate(null);
        mapView.onResume();

        // Get the async map
        mapRequested = true;
        // Order matters: startMaps sets the map field that populateRoutes, selectRoutes and
        // onAppStart read through its projection.
        mapView.getMapAsync(googleMap -> {
            try {
                // Start up a new lot of stuff
                startMaps(googleMap);
                populateRoutes();
                setListeners();
                setupRouteHolder();
                setupActionBar();
                setupTimer();
                onAppStart();
            } catch(GooglePlayServicesNotAvailableException e) {
                GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                Dialog dialog = googleApiAvailability.getErrorDialog(this, googleApiAvailability.isGooglePlayServicesAvailable(this), 0);
                if (dialog != null) {
                    dialog.show();
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("MissingPermission")
    private void startMaps(GoogleMap googleMap) throws GooglePlayServicesNotAvailableException {
        map = googleMap;
        if(map == null) {
            // A null map is reported as Play Services being unavailable, which the callback in
            // setup catches.
            throw new GooglePlayServicesNotAvailableException(0);
        }
        UiSettings settings = map.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setMyLocationButtonEnabled(false);

        // Move the camera to an appropriate location
        // The average stop is read from the database off the UI thread; the camera must be moved
        // on the UI thread.
        AsyncTask.execute(() -> {
            Stop avg = StopBuilder.getInstance(database).getAverageStop();
            runOnUiThread(() -> {
                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(avg.getLatitude(), avg.getLongitude()), INITIAL_ZOOM);
                map.moveCamera(center);
            });
        });

        // Ensure that we have the correct maps initialization
        try {
            // Any initialisation failure is rethrown as an Error, which the Play Services catch in
            // setup does not handle.
            MapsInitializer.initialize( getApplicationContext() );
        } catch (Exception e) {
            throw new Error(e.getMessage());
        }
        // Set event listeners
        map.setOnCameraIdleListener(this);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
        map.setOnMarkerClickListener(this);
        map.setOnMapClickListener(this);
    }

    private void populateRoutes() {
        final LinearLayout layout = (LinearLayout) findViewById(R.id.routes);
        final ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        // Button size in pixels comes from the route holder's layout height, or 0 when it has no
        // layout params.
        final int height = layoutParams == null ? 0 : layoutParams.height;
        AsyncTask.execute(() -> {
            final List<ButtonDetails> details = new ArrayList<>();
            for(Route route : RouteBuilder.getInstance(database).loadAll(new ArrayList<>())) {
                ButtonDetails detail = new ButtonDetails();
                detail.text = route.getShortName();
                detail.tagId = route.getId();
                detail.colour = route.getColour(getApplicationContext());
                detail.textColour = route.getTextColour(getApplicationContext());
                detail.size = height;
                // New buttons start at the same 0.6 scale and alpha that dehighlighting uses; only
                // the selected button animates to 1.0.
                detail.scaleX = SMALL_BUTTON_SCALE;
                detail.scaleY = SMALL_BUTTON_SCALE;
                detail.alpha = SMALL_BUTTON_SCALE;
                details.add(detail);
            }
            runOnUiThread(() -> {
                layout.removeAllViews();
                routeButtons.clear();
                for(ButtonDetails detail : details) {
                    Button button = getButtonForRoute(detail.tagId);
                    button.setText(detail.text);
                    button.setTag(R.id.route_id, detail.tagId);
                    // Every route button shares this id so onClick can recognise it; the route id
                    // travels in the tag.
                    button.setId(R.id.route_button);
                    setRouteButtonAppearance(button, detail.colour, detail.textColour, detail.size);
                    button.setScaleX(detail.scaleX);
                    button.setScaleY(detail.scaleY);
                    button.setAlpha(detail.alpha);
                    // The map was cleared above, so insertion order follows the order loadAll
                    // returns.
                    routeButtons.put(detail.tagId, button);
                    layout.addView(button);

                    // Make clickable
                    button.setOnClickListener(this);
                }
                // Runs after the buttons exist so visibility can be applied to them.
                selectRoutes();
            });
        });
    }

    private void setListeners() {
        // Set the observable scroll view listener
        ((ObservableHorizontalScrollView) findViewById(R.id.routeScroller)).setScrollViewListener(this);

        // Set onclicklisteners for the map type selector
        LinearLayout layout = (LinearLayout) findViewById(R.id.mapButtonsHolder);
        for(int i = 0; i < layout.getChildCount(); i++) {
            Button button = (Button) layout.getChildAt(i);
            if(button != null) {
                button.setOnClickListener(this);
            }
        }

        // Set the stop information listeners
        findViewById(R.id.closeStop).setOnClickListener(this);
        findViewById(R.id.scheduleButton).setOnClickListener(this);
        findViewById(R.id.searchStopsButton).setOnClickListener(this);

        // Set the slide drawer listeners
        favouritesAdapter = new FavouritesAdapter(
                TripBuilder.getInstance(database).loadFavourites(),
                StopBuilder.getInstance(database).loadFavourites(),
                this
        );
        ((ListView) findViewById(R.id.favourites)).setAdapter(favouritesAdapter);

        // Set the favourite information listeners
        findViewById(R.id.favouriteRoute).setOnClickListener(this);
        findViewById(R.id.favouriteStop).setOnClickListener(this);

        // Set the button listeners
        findViewById(R.id.nearestStop).setOnClickListener(this);
        findViewById(R.id.help).setOnClickListener(this);

        // Set the item click listeners
        ((ListView) findViewById(R.id.favourites)).setOnItemClickListener(this);
        ((ListView) findViewById(R.id.arrivals)).setOnItemClickListener(this);
    }

    private void setupRouteHolder() {
        ViewTreeObserver routeObserver = ((LinearLayout) findViewById(R.id.routes)).getViewTreeObserver();
        if(routeObserver != null) {
            // Observe the route holder
            routeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs on every layout pass, so the padding follows changes in size.
                    setSliderPadding();
                }
            });
        }
    }

    private void setupActionBar() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Forces ViewConfiguration to report no hardware menu key, so the action bar shows its
            // overflow menu. A failure is only logged.
            Field menuKey = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKey.setAccessible(true);
            menuKey.setBoolean(config, false);
        } catch (Exception e) {
            Log.d("Action bar", "Throws exception");
        }

        ActionBar actionBar = getSupportActionBar();
        RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.route_action_bar, null);
        actionBar.setCustomView(view);
        // Only the custom view is shown. updateHeading reads the title and subtitle from this
        // view.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        if(view != null) {
            // Set the favourites button listener
            View favouritesButton = view.findViewById(R.id.favouritesButton);
            if (favouritesButton != null) {
                favouritesButton.setOnClickListener(this);
            }
        }
    }

    private void setupTimer() {
        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                // Do the timer updates
                if(currents.getStop() != null) {
                    RetrieveFeedTask task = new RetrieveFeedTask(currents.getStop(), (ListView) findViewById(R.id.arrivals), getApplicationContext());
                    task.execute();

                    if(progressMarker[0] != null) {
                        AddPositionToMapTask positionTask = new AddPositionToMapTask(currents.getStop(), map, getApplicationContext(), progressMarker, currents.getArrival(), false, currents);
                        positionTask.execute();
                    }
                }

                // Rerun this task again in the future
                // The timer fires every 30000 ms (30 s) and re-posts itself each run. Arrivals and
                // position refresh only while a stop is selected.
                handler.postDelayed(this, UPDATE_INTERVAL);
            }
        };

        // Start the timer
        handler.postDelayed(updateRunnable, UPDATE_INTERVAL);
    }

    private void setRouteButtonAppearance(Button button, int colour, int textColour, int size) {
        // Set the appearance of the button
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // setBackground exists only from API 16; older devices use the deprecated setter.
            button.setBackgroundDrawable(new LargeInnerCircleDrawable(colour, size).makeUnscaleable(getResources()));
        } else {
            button.setBackground(new LargeInnerCircleDrawable(colour, size).makeUnscaleable(getResources()));
        }
        button.setPadding(0, 0, 0, 0);
        button.setTextColor(textColour);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        // Margins are raw pixels, 3 on each side.
        params.setMargins(3, 0, 3, 0);
        button.setLayoutParams(params);

        // Text is 30% of the button size in pixels; a 100 px button gets 30 px text.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(size * TEXT_RATIO));
    }

    private void setSliderPadding() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.routes);

        ObservableHorizontalScrollView parent = (ObservableHorizontalScrollView) layout.getParent();
        Button child;
        boolean temporary = false;
        if(layout.getChildCount() > 0) {
            child = (Button) layout.getChildAt(0);
        } else {
            // With no route buttons yet, a throwaway button stands in for measurement and is
            // removed again below.
            child = new Button(this);
            child.setText("1");
            layout.addView(child);
            temporary = true;
        }

        if(parent != null && child != null) {
            // Half the scroller width less half a button on each side lets the first and last
            // buttons scroll to the centre. With a 1080 px scroller and a 120 px button the
            // padding is 540 - 60 = 480 px each side.
            int padding = parent.getWidth() / 2 - child.getWidth() / 2;
            layout.setPadding(padding, 0, padding, 0);
            layout.refreshDrawableState();
        }

        if(temporary) {
            layout.removeView(child);
        }
    }

    /**
     * This method is done upon starting up the app.
     * It positions the zoom to the desired location and zoom level.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("MissingPermission")
    private void onAppStart() {
        Stop avg = StopBuilder.getInstance(database).getAverageStop();
        positionMap(avg.getLatitude(), avg.getLongitude(), INITIAL_ZOOM);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!askedPermission) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_ACCESS_LOCATION);
                askedPermission = true;
            }
        } else {
            // Request location updates for the device's location
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(
                    locationManager.getBestProvider(new Criteria(), true),
                    1000, 1000, this
            );
        }

        new CheckGtfsTask().execute(this);
    }

    private void positionMap(double latitude, double longitude, int zoom) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));

        // Set the stops relevent to appear
        selectRoutes();
    }

    @Override
    public void onCameraIdle() {
        // Select new routes depending on movement
        if (currents.getStop() == null) {
            selectRoutes();
        }
    }

    private void selectRoutes() {
        // Cancel the populate routes task
        if (populateRoutesTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so only the newest camera position
            // updates the route list.
            populateRoutesTask.cancel(true);
        }

        // Set a new asynctask
        final LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
        final List<Route> currentRoutes = currents.getRoutes();
        final Route currentRoute = currents.getRoute();
        populateRoutesTask = new AsyncTask<Void, Void, List<Route>>() {
            @Override
            protected List<Route> doInBackground(Void... params) {
                return getRelevantRoutes(latLngBounds);
            }

            @Override
            protected void onPostExecute(List<Route> list) {
                // This is the list held by currents, refilled in place, so every holder of that
                // list sees the new visible routes.
                currentRoutes.clear();
                currentRoutes.addAll(list);
                populateRoutesSelector();
                // The current route stays selected while it is still in view. Otherwise the first
                // visible route is chosen; if none are visible, nothing changes.
                if (!currentRoutes.contains(currentRoute)) {
                    if (currentRoutes.size() > 0) {
                        selectRoute(currentRoutes.get(0).getId(), true, false);
                    }
                }
            }
        }.execute();
    }

    private List<Route> getRelevantRoutes(LatLngBounds latLngBounds) {
        // Argument order is north, south, west, east.
        return RouteBuilder.getInstance(database).getRoutesWithin(latLngBounds.northeast.latitude, latLngBounds.southwest.latitude, latLngBounds.southwest.longitude, latLngBounds.northeast.longitude, database);
    }

    private void populateRoutesSelector() {
        // Show and hide route selector
        for (Route route : RouteBuilder.getInstance(database).loadAll(new ArrayList<>())) {
            Button button = getButtonForRoute(route.getId());
            if (currents.getRoutes().contains(route)) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gets a button for the specified route.
     * A new button is created if one for the route doesn't exist.
     * @param routeId The ID of the route.
     * @return The button this is relevant to.
     */
    private Button getButtonForRoute(String routeId) {
        if (!routeButtons.containsKey(routeId)) {
            // Button doesn't exist, so create it and put it into the map
            Button button = new Button(this);
            button.setVisibility(View.GONE);
            routeButtons.put(routeId, button);
        }

        return routeButtons.get(routeId);
    }

    /**
     * onScrollChanged is called when the route selector is scrolled.
     * It selects the most centred button and animates it to size 1.0f, some transparency and displays
     * the route.
     *
     * @param sender The scrollview that is scrolling.
     * @param left    The left arg.
     * @param top     The top arg.
     * @param oldLeft The left arg before the scroll.
     * @param oldTop  The top arg before the scroll.
     */
    @Override
    public void onScrollChanged(ObservableHorizontalScrollView sender, int left, int top, int oldLeft, int oldTop) {
        // Centre of the scrollview
        int midX = sender.getWidth() / 2;
        LinearLayout layout = (LinearLayout) findViewById(R.id.routes);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child != null) {
                int rangeMin = child.getLeft();
                int rangeMax = child.getLeft() + child.getWidth();
                // Converts the scroller's visible centre into content coordinates so it can be
                // compared with each child's left edge. With a 1000 px scroller scrolled to 250,
                // the point tested is 500 + 250 = 750. The bounds are strict, so a point exactly
                // on a button edge selects nothing.
                int selectedX = midX + left;
                if (selectedX > rangeMin && selectedX < rangeMax) {
                    onRouteSelectorMove((Button) child);
                }
            }
        }
    }

    private void onRouteSelectorMove(Button button) {
        // Ignores the button already selected and buttons hidden because their route is out of
        // view.
        if (button != currents.getRouteView() && button.getVisibility() != View.GONE) {
            // We have a new route. Display it.
            selectRoute((String) button.getTag(R.id.route_id), false, false);
        }
    }

    /**
     * This is for when the screen is released - it will go to the centre of a button.
     *
     * @param view  The view that was released.
     * @param event The event of that movement.
     */
    @Override
    public void onScrollRelease(ObservableHorizontalScrollView view, @NonNull MotionEvent event) {
        centreRouteSelector();
    }

    private void centreRouteSelector() {
        ObservableHorizontalScrollView scrollView = (ObservableHorizontalScrollView) findViewById(R.id.routeScroller);
        int width = scrollView.getWidth() / 2;
        // Scrolls so the selected button's centre meets the scroller's centre: left - half
        // scroller width + half button width. With a 1000 px scroller and a 120 px button at left
        // 800, the target x is 800 - 500 + 60 = 360. Needs a route view to have been highlighted
        // first.
        scrollView.smoothScrollTo(currents.getRouteView().getLeft() - width + currents.getRouteView().getWidth() / 2, 0);
    }

    private void selectRoute(String id, boolean moveSelector, boolean makeTripSameVisible) {
        currents.setRoute(RouteBuilder.getInstance(database).load(id));
        populateTripSelectionMenu();

        highlightRoute(getButtonForRoute(id));

        // A new trip is picked only when there is none or it belongs to another route.
        // makeTripSameVisible takes the route's first trip regardless of the visible area, and
        // expects the route to have at least one trip.
        if(currents.getTrip() == null || !currents.getTrip().getRouteId().equals(currents.getRoute().getId())) {
            if(!makeTripSameVisible) {
                List<Trip> trips = getRelevantTrips(currents.getRoute());
                if(trips.size() > 0) {
                    selectTrip(trips.get(0).getId(), false);
                }
            } else {
                selectTrip(currents.getRoute().getTrips(database).get(0).getId(), true);
            }
        }

        if(moveSelector) {
            centreRouteSelector();
        }
    }

    private void populateTripSelectionMenu() {
        // Force onCreateOptionsMenu to be rerun
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is cleared straight away, so the menu holds only trip items. Each item
        // id is a trip id, which onOptionsItemSelected passes on unchanged.
        getMenuInflater().inflate(R.menu.routes, menu);

        // Clear the menu and populate with any relevant trips
        menu.clear();

        // Add all of the relevant trips to the menu
        if (currents.getRoute() != null) {
            List<Trip> trips = getRelevantTrips(currents.getRoute());
            for (int i = 0; i < trips.size(); i++) {
                Trip trip = trips.get(i);
                // Label example: "1. <headsign> - <direction>". Order follows the list from
                // getRelevantTrips.
                menu.add(0, trip.getId(), i, (i + 1) + ". " + trip.getHeadsign() + " - " + trip.getPerceivedDirection());
            }
        } else {
            // Placeholder item when no route is selected yet, disabled so that it loads no trip.
            menu.add(0, 0, 0, "").setEnabled(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    private List<Trip> getRelevantTrips(Route route) {
        LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
        return route.getTripsWithin(latLngBounds.northeast.latitude, latLngBounds.southwest.latitude, latLngBounds.southwest.longitude, latLngBounds.northeast.longitude, database);
    }

    private void highlightRoute(Button button) {
        // Clear old
        dehighlightOldRoute();

        currents.setRouteView(button);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(button, "scaleX", 1.0f))
                .with(ObjectAnimator.ofFloat(button, "scaleY", 1.0f))
                .with(ObjectAnimator.ofFloat(button, "alpha", 1.0f));
        animatorSet.setDuration(100);
        animatorSet.start();
    }

    private void dehighlightOldRoute() {
        if (currents.getRouteView() != null) {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(ObjectAnimator.ofFloat(currents.getRouteView(), "scaleX", SMALL_BUTTON_SCALE))
                    .with(ObjectAnimator.ofFloat(currents.getRouteView(), "scaleY", SMALL_BUTTON_SCALE))
                    .with(ObjectAnimator.ofFloat(currents.getRouteView(), "alpha", SMALL_BUTTON_SCALE));
            animatorSet.setDuration(100);
            animatorSet.start();
        }
    }

    /**
     * This is for events in the slide-out drawer (or slide-in, depends on how you want to think of it).
     * It manages multiple things.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (adapterView == findViewById(R.id.favourites)) {
            Favouritable favourite = (Favouritable) adapterView.getItemAtPosition(position);
            if (favourite instanceof Stop) {
                selectStop(((Stop) favourite).getId());
            } else if (favourite instanceof Trip) {
                selectTrip(((Trip) favourite).getId(), true);
            }
            toggleFavourites();
        } else if (adapterView == findViewById(R.id.arrivals)) {
            // The arrivals list can hold plain strings, such as the loading message; only Arrival
            // rows are acted on.
            if(!adapterView.getItemAtPosition(position).getClass().equals(String.class)) {
                final Stop stop = currents.getStop();

                Arrival arrival = (Arrival) adapterView.getItemAtPosition(position);
                if (arrival.trip != null) {
                    // Reference comparison: only a different trip object switches the trip.
                    if (arrival.trip != currents.getTrip()) {
                        selectTrip(arrival.trip.getId(), false);
                        // Selecting the trip can deselect the stop when it is not on that trip, so
                        // the stop captured above is selected again before the arrival is stored.
                        selectStop(stop.getId());
                    }
                    // Set the new arrival
                    currents.setArrival(arrival);

                    // Pass it to the method that sorts it out
                    AddPositionToMapTask addPositionToMapTask = new AddPositionToMapTask(currents.getStop(), map, getApplicationContext(), progressMarker, arrival, true, currents);
                    addPositionToMapTask.execute();
                }
            }
        }
    }

    /**
     * This is the method where the user selects a trip.
     *
     * @param item the item that was selected.
     * @return Whether it was successful.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item id is the trip id set in onCreateOptionsMenu.
        selectTrip(item.getItemId(), false);
        return true;
    }

    private void selectTrip(int id, boolean centreMap) {
        currents.setTrip(TripBuilder.getInstance(database).load(id));

        updateHeading();

        updateMap();

        // Go to the trip if it isn't visible.
        if(centreMap && !tripVisible()) {
            // Centre it on the median stop time of the trip
            Stop stop = currents.getTrip().getMedianStopTime(database).getStop(database);
            // Zooms out to INITIAL_ZOOM (13) when no stop is selected, or in to FULL_ZOOM (16)
            // when one is.
            positionMap(stop.getLatitude(), stop.getLongitude(), currents.getStop() == null ? INITIAL_ZOOM : FULL_ZOOM);
        }

        // Animate the appropriate route label
        if (!currents.getTrip().getRouteId().equals(currents.getRoute().getId())) {
            // Wrong route, switch the route
            selectRoute(currents.getTrip().getRoute(database).getId(), true, centreMap);
        } else {
            // Deselect any selected stop, but only if it doesn't belong to this route anymore
            if(currents.getStop() != null && !currentStopInCurrentTrip()) {
                deselectStop(true);
            }
        }

        // Change the favourited icon
        updateRouteFavouriteButton();
    }

    /**
     * Sets the favouritedness of the route depending on the current state.
     */
    private void updateRouteFavouriteButton() {
        View view = findViewById(R.id.favouriteRoute);

        if(currents.getTrip().isFavourite(database)) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.route_favourite));
            } else {
                view.setBackground(ContextCompat.getDrawable(this, R.drawable.route_favourite));
            }
        } else {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.route_unfavourite));
            } else {
                view.setBackground(ContextCompat.getDrawable(this, R.drawable.route_unfavourite));
            }
        }
    }

    private boolean tripVisible() {
        // Checks if a trip's line is completely off the map
        LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
        // True as soon as any stop is inside the visible area. A trip with no stop times counts as
        // not visible.
        for (StopTime stopTime : currents.getTrip().getStopTimes(database)) {
            if(stopTime.getStop(database).isWithinBounds(latLngBounds.northeast.latitude, latLngBounds.southwest.latitude, latLngBounds.southwest.longitude, latLngBounds.northeast.longitude)) {
                return true;
            }
        }
        return false;
    }

    private boolean currentStopInCurrentTrip() {
        // False when either the trip or the stop is missing.
        return currents.getTrip() != null && currents.getStop() != null && stopInTrip(currents.getTrip(), currents.getStop());
    }

    private boolean stopInTrip(Trip trip, Stop stop) {
        for (StopTime time : trip.getStopTimes(database)) {
            if(time.getStopId() == stop.getId()) {
                return true;
            }
        }

        return false;
    }

    private void updateHeading() {
        TextView heading = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title);
        heading.setText(currents.getTrip().getHeadsign());

        // Set the sub heading
        TextView subTitle = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.subtitle);
        subTitle.setText(String.format("%s - %s - %s", currents.getTrip().getRoute(database).getShortName(), currents.getTrip().getRoute(database).getLongName(), currents.getTrip().getPerceivedDirection()));
    }

    /**
     * This adds all the stops of the selected trip to the map
     */
    private void updateMap() {
        // Cancel any running instances of this task
        addToMapTask.cancel(true);

        // Start a new task for this
        addToMapTask = new AddToMapTask(stopMarkers, currents.getMarker(), progressMarker, currents);
        addToMapTask.execute(map, currents.getTrip(), currents.getStop(), getResources());
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // If the marker has a title, it is a stop
        if(!marker.getTitle().equals("")) {
            selectStop(Integer.parseInt(marker.getTitle()));
        }
        // Returning true consumes the click, so the map neither moves the camera nor opens an info
        // window itself.
        return true;
    }

    /**
     * This happens when we load a stop from the search activity.
     *
     * @param requestCode The code that we sent to the search activity
     * @param resultCode  The code result, if the user did actually select one.
     * @param data        The data that was passed to the activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Take into account the returning data
        if (requestCode == SEARCH_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra gives stop id 0.
                int stopId = data.getIntExtra("stopId", 0);
                selectStop(stopId);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.nearestStop) {
            onSelectNearestStop();
        } else if (viewId == R.id.closeStop) {
            deselectStop(true);
        } else if (viewId == R.id.scheduleButton) {
            if(currents.getRoute() != null) {
                Intent intent = new Intent(this, ScheduleActivity.class);
                intent.putExtra("routeId", currents.getRoute().getId());
                startActivity(intent);
            }
        } else if (viewId == R.id.searchStopsButton) {
            Intent intent = new Intent(this, SearchActivity.class);
            startActivityForResult(intent, SEARCH_REQUEST);
        } else if (viewId == R.id.favouritesButton) {
            toggleFavourites();
        } else if(viewId == R.id.favouriteRoute) {
            if(currents.getTrip() != null) {
                // Flips the stored flag, then saves it before the list and icon are refreshed.
                currents.getTrip().setFavourite(!currents.getTrip().isFavourite(database));
                currents.getTrip().saveFavourite();
                favouritesAdapter.notifyDataSetChanged();
                updateRouteFavouriteButton();
            }
        } else if(viewId == R.id.favouriteStop) {
            if(currents.getStop() != null) {
                currents.getStop().setFavourite(!currents.getStop().isFavourite(database));
                currents.getStop().saveFavourite(database);
                favouritesAdapter.notifyDataSetChanged();
                updateStopFavouriteButton();
            }
        } else if(view.getId() == R.id.route_button) {
            selectRoute((String) view.getTag(R.id.route_id), true, false);
        } else if(view.getId() == R.id.oldMenuButton) {
            openOptionsMenu();
        } else if(view.getId() == R.id.help) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        }
    }

    private void updateStopFavouriteButton() {
        View view = findViewById(R.id.favouriteStop);

        if(currents.getStop().isFavourite(database)) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.stop_favourite));
            } else {
                view.setBackground(ContextCompat.getDrawable(this, R.drawable.stop_favourite));
            }
        } else {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.stop_unfavourite));
            } else {
                view.setBackground(ContextCompat.getDrawable(this, R.drawable.stop_unfavourite));
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("MissingPermission")
    private void onSelectNearestStop() {
        // The nearest stop is looked for only along the current trip, so nothing happens without
        // one.
        if(currents.getTrip() != null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!askedPermission) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_ACCESS_LOCATION);
                    askedPermission = true;
                }
            } else {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // A null last-known fix means no location is available yet, and nothing is
                // selected.
                Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(new Criteria(), true));
                if (location != null) {
                    selectStop(currents.getTrip().getClosestStopTo(location.getLatitude(), location.getLongitude(), database).getId());
                }
            }
        }
    }

    private void selectStop(int stopId) {
        // Little work around for if we need to remove progresses when selecting aa new stop
        if(currents.getStop() == null) {
            // Show the stop information
            showStopInformation();
        } else {
            // Deselect the old stop
            deselectStop(false);
        }

        // Now select the new one. We load it up here.
        currents.setStop(StopBuilder.getInstance(database).load(stopId));

        // Change trip to correspond
        if(!currentStopInCurrentTrip()) {
            // Update to the appropriate one based on what's sensible
            // Try if the trip is in the relevant route first, then if it is visible, and then any
            Trip trip = tripContainingStopInRoute(currents.getStop(), currents.getRoute());
            if(trip == null) {
                trip = tripContainingStopInRoutes(currents.getStop());
                if(trip == null) {
                    trip = currents.getStop().getStopTimes(database).get(0).getTrip(database);
                }
            }
            selectTrip(trip.getId(), true);
        }

        // Highlight stop and display information
        if(stopMarkers.get(currents.getStop().getId()) != null) {
            currents.getMarker()[0] = stopMarkers.get(currents.getStop().getId());
            highlightStop();
        }

        // Centre map over the current stop
        positionMap(currents.getStop().getLatitude(), currents.getStop().getLongitude(), FULL_ZOOM);

        // Update the favourite button to fit with the correct appearance
        updateStopFavouriteButton();

        // Update stop information
        updateStopInformation();
    }

    private void showStopInformation() {
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.stopInfo);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
        if (params != null) {
            Animation expand = new ExpandAnimation(params.weight, 1.0f, relativeLayout);
            expand.setDuration(100);
            relativeLayout.startAnimation(expand);
        }

        // Clear the current stop
        currents.setStop(null);
    }

    /**
     * Gets the trip containing a stop if it belongs to a specific route.
     *
     * @param stop  The stop to search.
     * @param route The route it is in.
     * @return The trip that is desired if it exists, otherwise a null value is returned.
     */
    private Trip tripContainingStopInRoute(Stop stop, Route route) {
        // Returns null when no trip on that route serves the stop.
        return TripBuilder.getInstance(database).loadTripContainingStopInRoute(stop, route);
    }

    private Trip tripContainingStopInRoutes(Stop stop) {
        // Walks the routes in view, in the order selectRoutes stored them; the first match wins.
        for (Route route : currents.getRoutes()) {
            Trip trip = tripContainingStopInRoute(stop, route);
            if(trip != null) {
                return trip;
            }
        }

        return null;
    }

    private void highlightStop() {
        if (currents.getMarker()[0] != null) {
            // Set the current stop colour
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(new InnerCircleDrawable(Color.GREEN, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics())).makeBitmap());
            currents.getMarker()[0].setIcon(bitmap);
        }
    }

    private void updateStopInformation() {
        // Set the stop name
        ((TextView) findViewById(R.id.stopTitle)).setText(currents.getStop().getName());

        // Update the arrivals information
        updateStopArrivals();
    }

    private void updateStopArrivals() {
        // Display a temporary message
        ((ListView) findViewById(R.id.arrivals)).setAdapter(new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_list_item_1, new String[]{"Loading arrivals, please wait"}));
        RetrieveFeedTask task = new RetrieveFeedTask(currents.getStop(), (ListView) findViewById(R.id.arrivals), getApplicationContext());
        task.execute();
    }

    private void deselectStop(boolean doAnimation) {
        // The progress marker and its stored options are cleared together.
        if (progressMarker[0] != null) {
            progressMarker[0].remove();
            progressMarker[0] = null;
            currents.markerOptions = null;
        }

        dehighlightOldStop();

        // Close the stop information
        if (doAnimation) {
            // Position centre on the stop
            if(currents.getStop() != null) {
                positionMap(currents.getStop().getLatitude(), currents.getStop().getLongitude(), INITIAL_ZOOM);
            }

            closeStopInformation();
        }

        // Clear current marker
        currents.getMarker()[0] = null;
        currents.setStop(null);

        // Reselect the current route if the trip is dislocated from it or off the visible map
        boolean dislocated = !currents.getTrip().getRouteId().equals(currents.getRoute().getId());
        if(dislocated || !tripVisible()) {
            selectRoute(currents.getRoute().getId(), true, true);
        }
    }

    private void dehighlightOldStop() {
        if (currents.getMarker()[0] != null) {
            // Set the current stop colour
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(new InnerCircleDrawable(Color.GRAY, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics())).makeBitmap());
            currents.getMarker()[0].setIcon(bitmap);
        }
    }

    /**
     * This closes the full stop information slider.
     */
    private void closeStopInformation() {
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.stopInfo);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
        if (params != null) {
            Animation collapse = new ExpandAnimation(params.weight, 0f, relativeLayout);
            collapse.setDuration(100);
            relativeLayout.startAnimation(collapse);
        }
        currents.setStop(null);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Tell the trips and routes to toss their information
        if(currents.getTrip() != null) {
            // Related data is dropped from the current trip and route, and the builder caches are
            // flushed.
            currents.getTrip().forgetRelated();
        }

        if(currents.getRoute() != null) {
            currents.getRoute().forgetRelated();
        }

        // Also flush the builder caches
        CachingBuilder.flushCaches(database);
    }

    /**
     * Toggles the favourites visibility nicely to achieve the sliding window function.
     */
    private void toggleFavourites() {
        // An open drawer takes weight 0.8, a closed one 0. The flag flips before the weight is
        // applied.
        float targetWeight = favouritesOpen ? 0.0f : 0.8f;

        // Notify
        favouritesOpen = !favouritesOpen;

        LinearLayout favourites = (LinearLayout) findViewById(R.id.favouritesHolder);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) favourites.getLayoutParams();
        if(params != null) {
            params.weight = targetWeight;
            favourites.setLayoutParams(params);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the favourites drawer first, then the stop panel, and only then leaves the
        // activity.
        if(favouritesOpen) {
            toggleFavourites();
        } else if(currents.getStop() != null) {
            deselectStop(false);
            closeStopInformation();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if(favouritesOpen) {
            toggleFavourites();
        } else if(currents.getStop() != null) {
            deselectStop(false);
            closeStopInformation();
        }
    }

    @Override
    public void receiveUpdate(float progress) {
        ((ProgressBar)findViewById(R.id.progressBar)).setProgress((int) progress);
    }

    @Override
    public void receiveError(Exception e) {
        // Hide the progress bar
        findViewById(R.id.updatingHolder).setVisibility(View.GONE);

        // Make an AlertDialog with it
        Resources resources = getResources();
        String title = resources.getString(R.string.failed_update);
        String message = resources.getString(R.string.failed_update_message);
        String ok = resources.getString(android.R.string.ok);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(ok, null)
                .show();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Updates start here only when both fine and coarse location are granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Request location updates for the device's location
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(
                    locationManager.getBestProvider(new Criteria(), true),
                    1000, 1000, this
            );
        }
    }

    /**
     * Location fixes are not used here; the nearest stop reads the last known location instead.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}

/*
 * Lets the user choose a point and radius on a map and returns them to the caller. onCreate reads
 * an optional starting location, radius and ring ratios from the launching intent and wires up the
 * overlay, seek bar and buttons. The listener classes reach back into the package-visible mapView,
 * overlay and radiusSeekBar fields. While resumed, the activity follows GPS and network fixes,
 * keeping the best recent one for the current-location menu command.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.util.ActionSummary;
import ch.talnofen.pgam.androidautomagic.util.AddressHelper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocationPickerActivity extends MapActivity implements LocationListener {
    /**
     * Shared with LocationSearchListener, which logs geocoding failures through it.
     */
    @NonNls
    @NotNull
    static final Logger logger = Logger.getLogger(LocationPickerActivity.class.getName());

    @NotNull
    MapView mapView;

    /**
     * Holds the chosen point, label and radius that LocationSaveClickListener returns, and
     * receives every incoming fix.
     */
    @NotNull
    LocationOverlay overlay;

    /**
     * Its progress encodes the radius as log10(radius) times 100000, and RadiusSeekBarListener
     * converts it back.
     */
    @NotNull
    SeekBar radiusSeekBar;

    /**
     * Best fix accepted by onLocationChanged. It is null until the first fix arrives, and while it
     * is null moveToCurrentLocation asks for a one-time fix instead.
     */
    @Nullable
    private Location lastLocation;

    /**
     * Number of consecutive fixes rejected as too inaccurate; reset to 0 when a fix is accepted.
     */
    private int staleFixCount;

    /**
     * One-shot CurrentLocationListener from moveToCurrentLocation, kept so that a repeated request
     * or onDestroy can unregister it.
     */
    @Nullable
    private LocationListener storingLocationListener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.location_picker_activity);

        mapView = (MapView) findViewById(R.id.map_view);
        mapView.setBuiltInZoomControls(true);
        mapView.getZoomButtonsController().setAutoDismissed(false);
        mapView.getZoomButtonsController().setVisible(true);

        final Intent intent = getIntent();

        // Missing extras default to 0, and a radius of 0 means no existing location was passed, so
        // the map is left unpositioned. The radius is truncated, so 150.9 becomes 150.
        double latitude = intent.getDoubleExtra("latitude", 0);
        double longitude = intent.getDoubleExtra("longitude", 0);
        int radius = (int) intent.getDoubleExtra("radius", 0);
        final float innerRatio = intent.getFloatExtra("innerFactor", 0);
        final float outerRatio = intent.getFloatExtra("outerFactor", 0);

        final List<Overlay> mapOverlays = mapView.getOverlays();
        overlay = new LocationOverlay();
        overlay.setInnerRatio(innerRatio);
        overlay.setOuterRatio(outerRatio);

        radiusSeekBar = (SeekBar) findViewById(R.id.radius_seek_bar);
        radiusSeekBar.setMax(700000);
        // The listener is attached before setProgress below, so that call fires it and the radius
        // is recomputed from the progress: 150 gives progress 217609, which maps back to 150.
        radiusSeekBar.setOnSeekBarChangeListener(new RadiusSeekBarListener(this));

        if (radius > 0) {
            // Converts degrees to microdegrees, truncating toward zero: 47.3769 becomes 47376900.
            final GeoPoint location = new GeoPoint((int) (1E6 * latitude), (int) (1E6 * longitude));
            overlay.setLocation(location, null);
            overlay.setRadius(radius);
            radiusSeekBar.setProgress((int) (Math.log10(radius) * 100000));
            mapView.getController().setCenter(location);
        }

        mapOverlays.add(overlay);
        
        final Button saveButton = (Button) findViewById(R.id.save_button);
        final Button cancelButton = (Button) findViewById(R.id.cancel_button);

        saveButton.setOnClickListener(new LocationSaveClickListener(this));

        cancelButton.setOnClickListener(new LocationCancelClickListener(this));

        updateSatelliteLayer();
    }

    /**
     * Called for the search key or the menu entry. It opens a dialog with a text field, and
     * LocationSearchListener geocodes the text when Search is pressed. Returning true marks the
     * request as handled.
     */
    @Override
    public boolean onSearchRequested() {
        final EditText searchField = new EditText(this);

        new AlertDialog.Builder(this)
                .setTitle(R.string.search_location_dialog_title)
                .setView(searchField)
                .setPositiveButton(R.string.search, new LocationSearchListener(this, searchField))
                .setNegativeButton(R.string.cancel, new SearchCancelListener(this))
                .setCancelable(true)
                .show();

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Seeds the overlay with the passive provider's last known fix so something shows before a
        // new fix arrives. That fix may be null.
        final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        final Location lastKnownLocation = locationManager.getLastKnownLocation("passive");

        overlay.setLastLocation(lastKnownLocation);

        // Zero minimum time and distance ask for every fix from both providers. onPause removes
        // this registration, so it is active only while the activity is resumed.
        locationManager.requestLocationUpdates("gps", 0, 0, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationManager.removeUpdates(this);
    }

    @Override
    protected void onDestroy() {
        // The one-shot listener is registered apart from this activity, so onPause leaves it in
        // place; it is dropped here in case it never got a fix.
        if (storingLocationListener != null) {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(storingLocationListener);
        }
        super.onDestroy();
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * A fix replaces lastLocation if its accuracy radius is under twice the kept one's, or once
     * more than ten fixes in a row were rejected. With a kept accuracy of 20, a fix of 50 is
     * rejected and one of 35 is accepted. The twelfth consecutive worse fix is accepted, because
     * the counter then reads 11.
     */
    public void onLocationChanged(Location location) {
        if (lastLocation == null) {
            lastLocation = location;
        } else if (location.getAccuracy() < lastLocation.getAccuracy() * 2 || staleFixCount > 10) {
            // accept if the accuracy is not much worse, or after too many skipped fixes
            lastLocation = location;
            staleFixCount = 0;
        } else {
            staleFixCount++;
        }
        // The overlay gets every fix, filtered or not; only moveToCurrentLocation uses the
        // filtered one.
        overlay.setLastLocation(location);

        mapView.postInvalidate();
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        // not used
    }

    public void onProviderEnabled(String provider) {
        // not used
    }

    public void onProviderDisabled(String provider) {
        // not used
    }

	/**
	 * The item ids Menu.FIRST to Menu.FIRST + 3 must match the cases in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(@NotNull final Menu menu) {
		super.onCreateOptionsMenu(menu);
		final MenuItem mapLayersMenuItem = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.menu_map_layers);
        mapLayersMenuItem.setIcon(R.drawable.ic_menu_map_layers);
		final MenuItem searchMenuItem = menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, R.string.menu_search);
        searchMenuItem.setIcon(R.drawable.ic_menu_search);
		final MenuItem locateMenuItem = menu.add(Menu.NONE, Menu.FIRST + 2, Menu.NONE, R.string.menu_current_location);
        locateMenuItem.setIcon(R.drawable.ic_menu_location);
		final MenuItem locationListMenuItem = menu.add(Menu.NONE, Menu.FIRST + 3, Menu.NONE, R.string.menu_existing_locations);
        locationListMenuItem.setIcon(R.drawable.ic_menu_show_list);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(@NotNull final MenuItem item) {
		switch (item.getItemId()) {
			case Menu.FIRST:
				showMapLayersDialog();
				return true;
            
            case Menu.FIRST + 1:
            	onSearchRequested();
            	return true;
            
            case Menu.FIRST + 2:
            	moveToCurrentLocation();
            	return true;
            	
            case Menu.FIRST + 3:
            	loadExistingLocations();
            	return true;
		}
		return false;
	}

	private void loadExistingLocations() {
		final ArrayList<ActionSummary> locations = AddressHelper.collectNamedItems();
		if (locations.isEmpty()) {
			Toast.makeText(LocationPickerActivity.this, R.string.no_existing_locations_found, Toast.LENGTH_SHORT).show();
		} else {
			// Entries without a name are shown as latitude,longitude in decimal degrees. The same
			// list, in the same order, goes to KnownLocationChoiceListener, which maps the tapped
			// index back to it.
			final String[] items = new String[locations.size()];
			for (int i = 0; i < locations.size(); i++) {
				final ActionSummary actionSummary = locations.get(i);
				if ("".equals(actionSummary.getName())) {
					items[i] = Location.convert(actionSummary.getLatitude(), Location.FORMAT_DEGREES) + "," + Location.convert(actionSummary.getLongitude(), Location.FORMAT_DEGREES);
				} else {
					items[i] = actionSummary.getName();
				}
			}
			
			new AlertDialog.Builder(this)
	            .setTitle(R.string.existing_location_dialog_title)
	            .setItems(items, new KnownLocationChoiceListener(this, locations))
	            .setNegativeButton(R.string.cancel, new KnownLocationCancelListener(this))
	            .setCancelable(true)
	            .show();
		}
		
	}

	/**
	 * Animates to the last accepted fix if there is one. Otherwise it registers a new one-shot
	 * listener on GPS and network, first removing any earlier one.
	 */
	private void moveToCurrentLocation() {
        if (lastLocation != null) {
            final GeoPoint geoPoint = new GeoPoint((int) (lastLocation.getLatitude() * 1E6), (int) (lastLocation.getLongitude() * 1E6));
            mapView.getController().animateTo(geoPoint);
        } else  {
                final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (storingLocationListener != null) {
                    locationManager.removeUpdates(storingLocationListener);
                }
                storingLocationListener = new CurrentLocationListener(this, locationManager);

                locationManager.requestLocationUpdates("gps", 0, 0, storingLocationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, storingLocationListener);
        }
	}

    /**
     * Reads the map_layer_satellite preference that MapLayerChoiceListener writes. It is called at
     * startup and after each toggle.
     */
    final void updateSatelliteLayer() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean showSatellite = preferences.getBoolean("map_layer_satellite", false);
        mapView.setSatellite(showSatellite);
    }

	/**
	 * Opens a dialog with a single satellite checkbox. checkedMapLayers starts from the stored
	 * preference and is shared with MapLayerChoiceListener, which applies each toggle immediately.
	 */
	private void showMapLayersDialog() {
        final String[] mapLayers = new String[] { getString(R.string.map_layer_satellite) };
        final boolean[] checkedMapLayers = new boolean[mapLayers.length];

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        checkedMapLayers[0] = preferences.getBoolean("map_layer_satellite", false);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setTitle(R.string.select_map_layers_title)
                .setMultiChoiceItems(mapLayers, checkedMapLayers, new MapLayerChoiceListener(this, checkedMapLayers))
                .setCancelable(true)
                .setPositiveButton(R.string.close, new MapLayerCloseListener(this));

        builder.create().show();

	}

}

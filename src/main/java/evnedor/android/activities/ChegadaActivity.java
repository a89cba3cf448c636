/*
 * Shows a map that follows the device toward a destination unit read from the intent extras, with
 * a marker and a shaded circle whose radius is the arrival distance. Startup waits for two things,
 * the map being ready and the first layout pass, under a shared lock; only then does it check
 * location permission, connect a GoogleApiClient, check location settings and start fused location
 * updates. Each fix updates the info text, the marker snippet and the camera, and is handed to
 * EvneDorClient with the arrival id and the distance in meters. A non-exported receiver reads the
 * service's replies and closes the screen with RESULT_OK when it reports "CHEGADA_FINALIZADA".
 * Backing out sends a distance of -1 and closes with RESULT_CANCELED.
 */
package evnedor.android.activities;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import evnedor.android.R;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.service.EvneDorClient;
import evnedor.android.service.EvneDorServiceConnection;
import evnedor.android.service.MessageService;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.widget.FontAwesomeButton;
import evnedor.commons.utils.StringUtils;
import evnedor.core.net.OperationResult;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import timber.log.Timber;

public class ChegadaActivity extends FragmentActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Request code for the location settings resolution dialog; onActivityResult matches on it.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    private static final String TAG = "ChegadaActivity";

    /**
     * Set once bindService has been called, so doUnbindService unbinds only after a bind and only
     * once.
     */
    private boolean mIsBound;

    private GoogleMap map;
    private GoogleApiClient googleLocationApiClient;
    private LocationRequest locationRequest;
    private EvneDorLocationCallback locationCallback;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Set by the first global layout. Together with a non-null map it lets checkAllLoaded start
     * location work.
     */
    private boolean layoutDone;
    /**
     * Fix most recently applied by setLocation, null until the first one. After a configuration
     * change the camera is refitted to it.
     */
    private Location lastLocation;
    private String unidadeNome;
    private LatLng unidadeLocation;
    private Marker unidadeMarker;
    /**
     * Arrival radius in meters. When extras exist the default 3000 is replaced by the "distancia"
     * extra, which Bundle.getInt reads as 0 if the key is absent.
     */
    private int minDistance = 3000;
    /**
     * Arrival id sent with every distance passed to EvneDorClient.
     */
    private long chegada;
    private EvneDorServiceConnection service;
    private ResultBroadcastReceiver resultReceiver;

    private RelativeLayout rlChegada;
    private RelativeLayout rlTitle;
    private FontAwesomeButton btBack;
    private TextView tvInfo;
    private Circle minDistanceCircle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chegada);
        try {
            MessageService.startService(this);
            service = new EvneDorServiceConnection();
            doBindService();
            // A 100 ms interval, a 1 m smallest displacement and high accuracy make fixes arrive
            // almost continuously while the device moves.
            locationRequest = LocationRequest.create()
                    .setInterval(100)
                    .setSmallestDisplacement(1)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationCallback = new EvneDorLocationCallback();
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            layoutDone = false;
            lastLocation = null;
            rlChegada = findViewById(R.id.rlChegada);
            // Bounds-based camera moves need the map to have been laid out, so onGlobalLayout
            // records when views are measured.
            rlChegada.getViewTreeObserver().addOnGlobalLayoutListener(this);
            rlTitle = findViewById(R.id.rlTitle);
            btBack = findViewById(R.id.btBack);
            tvInfo = findViewById(R.id.tvInfo);
            btBack.setOnClickListener(this::onBackClick);
            // Keeps the screen on while tracking. onDestroy clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // The "unidade" extra is a JSON string with nome, latitude and longitude. A
                // missing key or bad JSON throws into the outer catch, which skips receiver
                // registration, map loading and creation of the fused client.
                JsonObject unidade = new JsonParser().parse(extras.getString("unidade")).getAsJsonObject();
                chegada = extras.getLong("chegada");
                minDistance = extras.getInt("distancia");

                unidadeNome = unidade.get("nome").getAsString();
                unidadeLocation = new LatLng(
                        unidade.get("latitude").getAsDouble(),
                        unidade.get("longitude").getAsDouble()
                );
                aplicaPersonalizacao(extras.getString("bgColor"), extras.getString("fgColor"));
            }
            // The receiver is kept in resultReceiver so onDestroy can unregister it. The action
            // name comes from EvneDorUtils.
            ContextCompat.registerReceiver(this, resultReceiver = new ResultBroadcastReceiver(), new IntentFilter(EvneDorUtils.getBroadcastLocationUpdate(this)), ContextCompat.RECEIVER_NOT_EXPORTED);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        } catch (Throwable e) {
            Timber.tag(TAG).e(e, "Falha na inicialização");
        }
    }

    private void doBindService() {
        // BIND_AUTO_CREATE creates MessageService if it is not running; service is the connection
        // object used later to unbind.
        bindService(new Intent(this, MessageService.class), service, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    @Override
    protected void onDestroy() {
        // Updates are stopped first so no location callback touches views or sends distances while
        // the activity is torn down.
        stopLocation();
        // Null when onCreate failed before registering it.
        if (resultReceiver != null)
            unregisterReceiver(resultReceiver);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        doUnbindService();
        super.onDestroy();
    }

    private void doUnbindService() {
        if (mIsBound) {
            unbindService(service);
            mIsBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the message service again each time the screen returns to the foreground.
        MessageService.startService(this);
    }

    @Override
    public void onBackPressed() {
        finalizar(RESULT_CANCELED);
    }

    public void onBackClick(View view) {
        finalizar(RESULT_CANCELED);
    }

    private void finalizar(int resultCode) {
        // Stops updates before finishing. On cancel it sends -1, a value no real fix produces
        // because getDistanceFromUnidade clamps at zero.
        stopLocation();
        if (resultCode == RESULT_CANCELED) {
            broadcastLocationUpdate(-1);
        }
        setResult(resultCode);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 comes from requestLocationPermission. Indexes 0 and 1 match its fine and
        // coarse order, and both must be granted. A result with fewer than two entries is ignored.
        if (requestCode == 0) {
            if (grantResults.length >= 2) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startLocation();
                } else {
                    // On denial, cancelling the dialog closes the screen as a back press would.
                    showDialog(getString(R.string.liberar_localizacao, AndroidUtils.getApplicationName(this)),
                            dialog -> finalizar(RESULT_CANCELED));
                }
            }
        }
    }

    private void showDialog(String message, DialogInterface.OnCancelListener listener) {
        showDialog(new AlertDialog.Builder(this)
                .setCancelable(true)
                .setOnCancelListener(listener)
                .setMessage(message));
    }


    private void showDialog(AlertDialog.Builder builder) {
        // Posted to the UI thread; any error from show() is logged, not thrown.
        runOnUiThread(() -> {
            try {
                builder.show();
            } catch (Throwable e) {
                Timber.tag(TAG).e(e, "show dialog failed");
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap gMap) {
        // Shares syncLoad with onGlobalLayout so each sees the other's write when it checks both
        // conditions.
        synchronized (syncLoad) {
            map = gMap;
            checkAllLoaded();
        }
    }

    @Override
    public void onGlobalLayout() {
        synchronized (syncLoad) {
            // The flag and the listener removal together make this path call checkAllLoaded once.
            if (!layoutDone) {
                layoutDone = true;
                CompatibilityUtils.removeOnGlobalLayoutListener(rlChegada.getViewTreeObserver(), this);
                checkAllLoaded();
            }
        }
    }

    /**
     * One-shot listener added on each configuration change. On the next layout pass, sized for the
     * new configuration, it removes itself and reframes the camera: to the last fix if there is
     * one, otherwise to the radius circle.
     */
    class OrientationChangeOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            CompatibilityUtils.removeOnGlobalLayoutListener(rlChegada.getViewTreeObserver(), this);
            if (map != null && layoutDone) {
                if (lastLocation != null) {
                    fitToPath(lastLocation);
                } else {
                    fitToMinDistance();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        rlChegada.getViewTreeObserver().addOnGlobalLayoutListener(new OrientationChangeOnGlobalLayoutListener());
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Both onMapReady and onGlobalLayout call this, so whichever finishes second starts location.
     */
    private void checkAllLoaded() {
        if (map != null && layoutDone) {
            startLocation();
        }
    }

    private void stopLocation() {
        // Does nothing before startLocation has built the client. Updates are removed only while
        // the client is connected.
        if (googleLocationApiClient != null) {
            try {
                if (googleLocationApiClient.isConnected()) {
                    mFusedLocationClient.removeLocationUpdates(locationCallback);
                    googleLocationApiClient.disconnect();
                }
            } catch (Throwable e) {
                Timber.tag(TAG).e(e, "stop location failed");
            }
        }
    }

    private void startLocation() {
        try {
            // When both permissions are held it draws the marker and the circle (blue with alpha
            // 50 of 255 and no stroke), frames the circle, then connects the client; onConnected
            // carries on. Otherwise it asks, and a grant calls back into this method.
            if (ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMapToolbarEnabled(false);
                unidadeMarker = map.addMarker(new MarkerOptions().position(unidadeLocation).title(unidadeNome));
                unidadeMarker.showInfoWindow();
                map.setTrafficEnabled(true);
                minDistanceCircle = map.addCircle(new CircleOptions()
                        .center(unidadeLocation)
                        .radius(minDistance)
                        .fillColor(Color.argb(50, 0, 0, 255))
                        .strokeWidth(0));
                fitToMinDistance();
                googleLocationApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                googleLocationApiClient.connect();
            } else {
                requestLocationPermission();
            }
        } catch (Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void fitToMinDistance() {
        // minDistanceCircle stays null until startLocation draws it, so earlier calls do nothing.
        // The padding is 20 dp.
        if (map != null && minDistanceCircle != null) {
            LatLngBounds bounds = getCircleBounds(minDistanceCircle);
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, dipToPixels(20)));
        }
    }

    private LatLngBounds getCircleBounds(Circle circle) {
        return getCircleBounds(circle.getCenter(), circle.getRadius());
    }

    /**
     * Builds a square box around the circle on a sphere of radius 6378000 m. One meter is about
     * 8.98e-6 degrees of latitude, so a 3000 m radius gives about 0.027 degrees. Longitude is
     * divided by cos(latitude); at latitude 60° that doubles it to about 0.054 degrees.
     */
    private LatLngBounds getCircleBounds(LatLng center, double radius) {
        final double EARTH_RADIUS_METERS = 6378000d;
        // degrees of latitude per meter
        final double oneDegree = ((180 / Math.PI) / EARTH_RADIUS_METERS);
        final double deltaLatitude = oneDegree * radius;
        final double deltaLongitude = deltaLatitude / Math.cos(center.latitude * Math.PI / 180);
        final LatLng northEast =
                new LatLng(center.latitude + deltaLatitude, center.longitude + deltaLongitude);
        final LatLng southWest =
                new LatLng(center.latitude - deltaLatitude, center.longitude - deltaLongitude);
        return new LatLngBounds.Builder()
                .include(northEast)
                .include(southWest)
                .build();
    }

    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION}, 0);
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            if (ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // getLastLocation may yield null when no fix is cached, and then nothing is drawn
                // until updates arrive. Settings are checked next, before updates are requested.
                mFusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
                    if (location != null) {
                        setLocation(location);
                    }
                });
                requestSettings();
            } else {
                requestLocationPermission();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by onConnected for the cached fix. The update callback works out the distance itself
     * and calls the two-argument form directly.
     */
    private synchronized void setLocation(Location location) {
        setLocation(location, getDistanceFromUnidade(location));
    }

    private void setLocation(Location location, int distance) {
        // A fix exactly at the radius counts as near. With minDistance 3000, distance 3000 hides
        // the circle and shows the distance as the snippet, while 3001 shows the circle and clears
        // the snippet.
        if (distance > minDistance) {
            minDistanceCircle.setVisible(true);
            tvInfo.setText(R.string.chegadas_info);
            unidadeMarker.setSnippet(null);
            unidadeMarker.showInfoWindow();
        } else {
            minDistanceCircle.setVisible(false);
            tvInfo.setText(R.string.chegadas_info_near);
            unidadeMarker.setSnippet(StringUtils.metersToDisplay(distance));
            unidadeMarker.showInfoWindow();
        }
        fitToPath(location);
        // Saved after the camera moves, so an orientation refit uses this fix.
        lastLocation = location;
    }

    private void fitToPath(Location location) {
        try {
            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            // A 50 m box around the unit is included so the view never gets narrower than about
            // 100 m, even when the device stands at the unit. The padding is 120 dp.
            LatLngBounds circleBounds = getCircleBounds(unidadeLocation, 50);
            LatLngBounds bounds = new LatLngBounds.Builder()
                    .include(position)
                    .include(unidadeLocation)
                    .include(circleBounds.northeast)
                    .include(circleBounds.southwest)
                    .build();
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, dipToPixels(120)));
        } catch (Throwable e) {
            // A failure is printed and leaves the camera where it was.
            e.printStackTrace();
        } 
    }

    private int dipToPixels(int dip) {
        // Example: 20 dp at density 2.0 is 40 px. The cast truncates any fraction.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics()));
    }

    private int getDistanceFromUnidade(Location location) {
        float[] distance = new float[1];
        // distanceBetween writes the distance in meters into distance[0].
        Location.distanceBetween(unidadeLocation.latitude, unidadeLocation.longitude, location.getLatitude(), location.getLongitude(), distance);
        // Rounds to the nearest meter (1234.6 gives 1235) and clamps at zero, which leaves -1 free
        // as the cancel value.
        return Math.max(Math.round(distance[0]), 0);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    private void requestSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        // Asks Play services to show the resolution dialog whenever settings need to change.
        builder.setAlwaysShow(true);
        LocationServices
                .getSettingsClient(this)
                .checkLocationSettings(builder.build())
                .addOnCompleteListener(task -> {
                    try {
                        // getResult throws ApiException when settings don't meet the request; only
                        // success starts updates here.
                        task.getResult(ApiException.class);
                        startLocationUpdates();
                    } catch (ApiException e) {
                        switch (e.getStatusCode()) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    // Show the dialog by calling startResolutionForResult(),
                                    // and check the result in onActivityResult().
                                    ResolvableApiException resolvable = (ResolvableApiException) e;
                                    // The user's answer arrives in onActivityResult under
                                    // REQUEST_CHECK_SETTINGS. Any other status code leaves updates
                                    // unstarted.
                                    resolvable.startResolutionForResult(ChegadaActivity.this, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException ignored) {
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Looper.myLooper() is the main looper on both paths that call this, a task listener
            // and onActivityResult, so fixes arrive on the thread that may touch views.
            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        } else {
            requestLocationPermission();
        }
    }

    class EvneDorLocationCallback extends LocationCallback {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            try {
                // Only the newest fix of a batch is used. Its distance is computed once, then
                // drives both the UI and the value sent.
                Location location = locationResult.getLastLocation();
                if (location != null) {
                    int distance = getDistanceFromUnidade(location);
                    setLocation(location, distance);
                    broadcastLocationUpdate(distance);
                }
            } catch (Throwable e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == REQUEST_CHECK_SETTINGS) {
                switch (resultCode) {
                    // On RESULT_OK updates start. On RESULT_CANCELED the check runs again, which
                    // brings the dialog back until settings are met or the screen is left.
                    case RESULT_OK:
                        startLocationUpdates();
                        break;
                    case RESULT_CANCELED:
                        requestSettings();
                        break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logged, so no location tracking starts after a failed connection.
        FirebaseCrashlytics.getInstance().log(("maps api connection failed: " + connectionResult.toString()));
    }

    private void broadcastLocationUpdate(int distancia) {
        EvneDorClient.getInstance().sendLocationUpdate(this, chegada, distancia);
    }

    class ResultBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the "result" extra is missing the byte defaults to -1 before
            // OperationResult.get maps it.
            onResponseReceived(OperationResult.get(intent.getByteExtra("result", (byte) -1)), intent.getStringExtra("message"));
        }
    }

    private void onResponseReceived(OperationResult result, String message) {
        // Only non-success replies are examined. "CHEGADA_FINALIZADA" closes with RESULT_OK, which
        // sends no -1; any other message is just logged.
        if (result != OperationResult.SUCCESS) {
            if (message.equals("CHEGADA_FINALIZADA")) {
                finalizar(RESULT_OK);
            } else {
                Timber.tag(TAG).e(message);
            }
        }
    }

    private void aplicaPersonalizacao(String bgColor, String fgColor) {
        try {
            // Both colors are parsed before any is applied, so a null or malformed value for
            // either leaves all default colors in place.
            int bg = Color.parseColor(bgColor);
            int fg = Color.parseColor(fgColor);
            rlTitle.setBackgroundColor(bg);
            btBack.setTextColor(fg);
            tvInfo.setTextColor(fg);
        } catch (Throwable e) {
            Timber.tag(TAG).e(e, "ChegadaActivity.aplicaPersonalizacao Falhou");
        }
    }

    /**
     * Lock shared by onMapReady and onGlobalLayout around the two load flags.
     */
    private final Object syncLoad = new Object();
}

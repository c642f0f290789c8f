/*
 * Reports the device location to the API for a limited time. addWatcher records the interval and
 * duration, and after any permission prompt startUpdates registers a listener on one provider. It
 * also schedules stopRunnable to remove that listener after duration milliseconds. Each fix
 * becomes JSON and is posted through LayersApiClient on a single background thread. listener,
 * interval and duration are touched only from main-thread posts, so they need no locking.
 */
package digital.layers.Portal.Capacitor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import digital.layers.Portal.LayersApiClient;
import digital.layers.Portal.PortalActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the device's location to the API while a portal watches it (startGeolocation). Created
 * as a field of PortalActivity, so the activity is only used once a watcher is added. All work
 * runs on the main thread; the requests go out on an executor.
 */
public class LayersGeolocation {
    /**
     * Results for this code are handled by onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST_CODE = 100;

    private final PortalActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * One shared instance, so removeCallbacks in removeUpdates can cancel the pending timed stop.
     */
    private final Runnable stopRunnable = this::removeUpdates;
    private LocationListener listener;
    /**
     * Milliseconds, passed as minTime to requestLocationUpdates; kept from the last addWatcher so
     * a later permission grant starts with these values.
     */
    private int interval;
    /**
     * Milliseconds until the scheduled stop; for example, 60000 removes the listener one minute
     * after updates start.
     */
    private int duration;

    public LayersGeolocation(PortalActivity activity) {
        this.activity = activity;
    }

    /**
     * Without ACCESS_FINE_LOCATION the permission is asked first; the updates start once
     * onRequestPermissionsResult reports it granted.
     */
    public void addWatcher(int interval, int duration) {
        // Posted so the fields are written on the main thread, where startUpdates and
        // removeUpdates read them.
        handler.post(() -> {
            this.interval = interval;
            this.duration = duration;
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
                return;
            }
            startUpdates();
        });
    }

    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // Matches by name rather than position; a denial or empty arrays start nothing and nothing
        // retries.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                handler.post(this::startUpdates);
                return;
            }
        }
    }

    public void stopWatcher() {
        handler.post(this::removeUpdates);
    }

    @SuppressLint("MissingPermission")
    private void startUpdates() {
        // Drops any earlier listener and pending stop, so a second addWatcher restarts the timer
        // instead of running two listeners.
        removeUpdates();
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Uses GPS when it is enabled, else the best enabled provider for default criteria; null
        // means none is enabled, and no updates or timer start.
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER
                : manager.getBestProvider(new Criteria(), true);
        if (provider == null) {
            return;
        }
        // Not a lambda: before API 30 the other callbacks are abstract too.
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                send(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
        // A minDistance of 0 means updates come by time alone; callbacks arrive on the main
        // looper.
        manager.requestLocationUpdates(provider, interval, 0, listener, Looper.getMainLooper());
        // Scheduled only after updates started, so the stop always has a listener to remove.
        handler.postDelayed(stopRunnable, duration);
    }

    private void removeUpdates() {
        handler.removeCallbacks(stopRunnable);
        if (listener != null) {
            ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
            listener = null;
        }
    }

    private void send(Location location) {
        JSObject json = new JSObject()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("accuracy", location.getAccuracy())
                .put("time", location.getTime());
        // The application context is captured so the background request holds no reference to the
        // activity.
        Context context = activity.getApplicationContext();
        // A new client per fix; the single-thread executor sends fixes one at a time in arrival
        // order.
        executor.execute(() -> new LayersApiClient(context).sendGeolocation(json.toString()));
    }
}

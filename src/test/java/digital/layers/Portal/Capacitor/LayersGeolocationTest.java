/*
 * Robolectric tests of the portal's startGeolocation and stopGeolocation messages. open starts a
 * PortalActivity through PortalTestSupport, optionally granting fine location first. It then
 * points the API at a MockWebServer with a token and community through StartApp calls, and keeps
 * the shadow LocationManager. locate feeds one fix and drains the main looper, and requests counts
 * the active GPS requests. The tests post messages and check argument errors, location requests
 * and the upload to the API. They also check that stopping, or refusing permission, leaves nothing
 * running.
 */
package digital.layers.Portal.Capacitor;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static digital.layers.Portal.PortalTestSupport.post;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import digital.layers.Portal.PortalActivity;
import digital.layers.Portal.PortalTestSupport;
import education.layers.app.StartApp;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LayersGeolocationTest {
    private final MockWebServer server = new MockWebServer();
    private PortalActivity portal;
    private ShadowLocationManager lm;

    private void open(boolean grant) {
        // The grant has to come before open, so it is already in place when the portal handles
        // startGeolocation.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        portal = PortalTestSupport.open("{\"appId\":\"app1\",\"title\":\"T\",\"location\":\"https://portal.test/\",\"features\":[]}");
        // Set before any post, because sendsLocationsUntilStopped checks the upload for this
        // server's address, token and community.
        StartApp.call(PortalTestSupport.main, "LayersAppConfig", "setApiUrl", "{\"apiUrl\":\"" + server.url("/") + "\"}");
        StartApp.call(PortalTestSupport.main, "LayersAuth", "setAuth", "{\"token\":\"tok\",\"communityId\":\"c1\"}");
        lm = shadowOf(portal.getSystemService(LocationManager.class));
    }

    private void locate() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(-23.5);
        l.setTime(1000);
        lm.simulateLocation(l);
        // Idling the main looper runs the callbacks queued by the simulated fix before the test
        // looks at the server.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int requests() {
        return lm.getLocationRequests(LocationManager.GPS_PROVIDER).size();
    }

    @Test
    public void checksIntervalAndDuration() {
        open(true);
        // Each pair is a startGeolocation argument and part of the expected error. The
        // backslash-quotes match quotes escaped inside the JSON reply. 4999 and 60001 lie one past
        // the interval values accepted elsewhere here (5000 by default, 60000 below). 4999 and
        // 10800001 are refused as durations.
        String[][] cases = {{"{\"interval\":\"x\"}", "\"interval\\\" has to be a number"},
                {"{\"interval\":4999}", "Invalid \\\"interval"}, {"{\"interval\":60001}", "Invalid \\\"interval"},
                {"{\"duration\":\"x\"}", "\"duration\\\" has to be a number"},
                {"{\"duration\":4999}", "Invalid \\\"duration"}, {"{\"duration\":10800001}", "Invalid \\\"duration"}};
        for (String[] c : cases) {
            assertTrue(post(portal, "startGeolocation", c[0]).contains(c[1]));
        }
        // None of the refused calls may have started location updates.
        assertEquals(0, requests());
        post(portal, "startGeolocation", "{}");
        // An empty object falls back to a 5000 ms interval.
        assertEquals(5000, lm.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        // With no duration given, the request still exists after 899999 ms and is gone one
        // millisecond later. The default run therefore ends at exactly 900000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(899999));
        assertEquals(1, requests());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(0, requests());
    }

    @Test
    public void sendsLocationsUntilStopped() throws Exception {
        open(true);
        server.enqueue(new MockResponse());
        // The 60000 ms interval and 5000 ms duration are both accepted. The single enqueued
        // response answers the one upload expected.
        post(portal, "startGeolocation", "{\"interval\":60000,\"duration\":5000}");
        locate();
        RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("PUT /v1/geolocation/set-current-location HTTP/1.1", r.getRequestLine());
        assertEquals("Bearer tok", r.getHeader("authorization"));
        assertEquals("c1", r.getHeader("community-id"));
        // Only latitude and time were set on the fix, so longitude and accuracy go out as 0.
        assertEquals("{\"latitude\":-23.5,\"longitude\":0,\"accuracy\":0,\"time\":1000}", r.getBody().readUtf8());
        // The literal null is sent as the payload, since stopping takes no arguments.
        post(portal, "stopGeolocation", "null");
        locate();
        // After the stop, a new fix produces no upload within one second.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void refusedPermissionSendsNothing() throws Exception {
        open(false);
        post(portal, "startGeolocation", "{}");
        // Without the grant, startGeolocation asks for fine location instead of subscribing.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(portal).getLastRequestedPermission().requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED. The result is handed straight to the activity,
        // as if the user had denied the request.
        portal.onRequestPermissionsResult(100, new String[]{ACCESS_FINE_LOCATION}, new int[]{-1});
        shadowOf(Looper.getMainLooper()).idle();
        locate();
        assertEquals(0, requests());
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }
}

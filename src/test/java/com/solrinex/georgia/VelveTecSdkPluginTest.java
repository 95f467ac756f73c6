/*
 * Runs the VelveTecSdkPlugin actions on a fresh MainActivity per case. Requests that reach the
 * client SDK end in the licence refusal, so the cases check what the plugin does around it:
 * argument checks, location and Bluetooth preconditions, in-progress flags, cancelling, stored
 * session data, the myIP service, and time from the NTP server named in the ntp_server setting.
 * send lets several calls be in flight at once, while answer waits up to three seconds for the
 * first result.
 */
package com.solrinex.georgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.velvetec.internal.NtpResponder;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plugin's actions that run through the VelveTec client SDK's stand-in, whose service always
 * refuses the licence.
 */
@RunWith(RobolectricTestRunner.class)
public class VelveTecSdkPluginTest {
    /**
     * Reason code "7" and session "s1" are read back after the request ends.
     */
    private static final String REQUEST = "[{\"license\": \"L\", \"user_id\": \"u\", \"reason\": \"r\", \"reason_code\": \"7\", \"user_session_id\": \"s1\"}]";
    /**
     * The code of LICENSE_REFUSED in the client's Error enum.
     */
    private static final int LICENSE_REFUSED = 6;

    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = AppStart.launch().get();
    }

    /**
     * Passes a call without waiting for its answer.
     */
    private AppStart.Call send(String action, String args) throws Exception {
        return AppStart.call(activity, "VelveTecSdkPlugin", action, args);
    }

    private PluginResult answer(String action, String args) throws Exception {
        AppStart.Call call = send(action, args);
        AppStart.await(call, 3000);
        // Throws IndexOutOfBoundsException if nothing came back within the three seconds.
        return call.results.get(0);
    }

    private static JSONObject error(PluginResult result) throws Exception {
        // Every error answer must carry ERROR status and a JSON object message holding its code
        // and message.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    @Test
    public void requestGeolocationEndsInTheLicenceRefusal() throws Exception {
        assertEquals(LICENSE_REFUSED, error(answer("request_geolocation", REQUEST)).getInt("code"));
        // Without a licence the plugin answers with this message instead of starting a request.
        assertEquals("Not found 'license' parameter",
            error(answer("request_geolocation", "[{\"user_id\": \"u\", \"reason\": \"r\"}]")).getString("message"));

        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        // With location off and cancel_if_ls_disabled set, the request ends with code 3, location
        // services disabled, instead of the refusal.
        assertEquals(3, error(answer("request_geolocation",
            "[{\"license\": \"L\", \"user_id\": \"u\", \"reason\": \"r\", \"cancel_if_ls_disabled\": true}]")).getInt("code"));
    }

    @Test
    public void cancelEndsTheRequestInProgress() throws Exception {
        assertEquals("\"No request to cancel\"", answer("cancel_current_geolocation", "[]").getMessage());
        AppStart.Call request = send("request_geolocation", REQUEST);
        AppStart.Call inProgress = send("is_geolocation_in_progress", "[]");
        // All three are sent before the looper runs, so the request is still in progress when the
        // other two execute.
        AppStart.Call cancel = send("cancel_current_geolocation", "[{\"cancel_reason\": \"2\", \"detail_message\": \"done\"}]");
        AppStart.await(request, 1000);
        assertEquals("true", inProgress.results.get(0).getMessage());
        assertEquals("\"Geolocation cancelled: 2, done\"", cancel.results.get(0).getMessage());
        // A cancelled request never gets an answer of its own.
        assertTrue(request.results.isEmpty());
        assertEquals("false", answer("is_geolocation_in_progress", "[]").getMessage());
        // Once the request has ended there is nothing to cancel, and the answer has ERROR status.
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer("cancel_current_geolocation", "[]").getStatus());
    }

    @Test
    public void keepsTheReasonCodeAndSessionOfTheLastRequest() throws Exception {
        AppStart.Call request = send("request_geolocation", REQUEST);
        AppStart.Call reasonCode = send("get_reason_code", "[]");
        // The location setting still answers while a geolocation runs.
        AppStart.Call setting = send("android_enable_device_location_service_setting", "[]");
        AppStart.await(request, 3000);
        assertEquals("\"7\"", reasonCode.results.get(0).getMessage());
        assertEquals("\"true\"", setting.results.get(0).getMessage());
        assertEquals(LICENSE_REFUSED, error(request.results.get(0)).getInt("code"));
        // The session id outlives the request that set it; only invalidate_user_session_id clears
        // it, to an empty string.
        assertEquals("\"s1\"", answer("get_current_user_session_id", "[]").getMessage());
        answer("invalidate_user_session_id", "[]");
        assertEquals("\"\"", answer("get_current_user_session_id", "[]").getMessage());
    }

    @Test
    public void updatingNeedsBluetoothAndStopsOnTheLicenceRefusal() throws Exception {
        String start = "[{\"license\": \"L\", \"user_id\": \"u\", \"reason\": \"r\"}]";
        // Bluetooth errors carry a string code, unlike the int codes of request errors.
        // BLUETOOTH_SCAN is a runtime permission, so launch did not grant it.
        assertEquals("onBluetoothPermissionNotGranted", error(answer("start_updating", start)).getString("code"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals("onBluetoothDisable", error(answer("start_updating", start)).getString("code"));

        // Enabling the adapter clears the last precondition, so the SDK runs and refuses the
        // licence.
        shadowOf(((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        AppStart.Call updating = send("start_updating", start);
        // Reported true while the update is running, before its refusal arrives.
        assertEquals("true", send("is_indoor_updating", "[]").results.get(0).getMessage());
        AppStart.await(updating, 3000);
        assertEquals(LICENSE_REFUSED, error(updating.results.get(0)).getInt("code"));
        assertEquals("false", answer("is_indoor_updating", "[]").getMessage());
        // Stopping when nothing is updating answers an error with code 0.
        assertEquals(0, error(answer("stop_updating", "[]")).getInt("code"));
    }

    @Test
    public void myIpServiceRunsUntilStopped() throws Exception {
        assertEquals("Not found velvetec client myIP arguments", error(answer("start_my_ip_service", "[]")).getString("message"));
        // The refusal carries a timestamp, yet the service counts as running until
        // stop_my_ip_service.
        JSONObject failure = error(answer("start_my_ip_service", "[{\"license\": \"L\", \"user_id\": \"u\"}]"));
        assertEquals(LICENSE_REFUSED, failure.getInt("code"));
        assertTrue(failure.getLong("timestamp") > 0);
        assertEquals(PluginResult.Status.OK.ordinal(), answer("ack_my_ip_success", "[]").getStatus());
        assertEquals("true", answer("is_my_ip_service_running", "[]").getMessage());
        // Its own answer is not checked; the next query shows the service stopped.
        send("stop_my_ip_service", "[]");
        assertEquals("false", answer("is_my_ip_service_running", "[]").getMessage());
    }

    @Test
    public void timeComesFromTheNtpServerOfTheSetting() throws Exception {
        // The drift needs an earlier geolocation, which is when the time is fetched.
        assertEquals("Can't calculate time drift. Geolocate this person, then try again",
            error(answer("get_time_drift", "[]")).getString("message"));
        Settings.Global.putString(activity.getContentResolver(), "ntp_server", "127.0.0.1");
        // The responder is closed after the request, so the drift below must come from the value
        // stored during that request.
        try (NtpResponder responder = new NtpResponder(5000, true)) {
            answer("request_geolocation", REQUEST);
        }
        // getStrMessage gives the text unquoted; the drift must be the responder's 5000 ms lead,
        // within 500 ms.
        assertEquals(5000, Long.parseLong(answer("get_time_drift", "[]").getStrMessage()), 500);
        // Network time is this device's clock plus the 5000 ms drift, within a second.
        assertEquals(System.currentTimeMillis() + 5000, Long.parseLong(answer("get_current_network_time", "[]").getStrMessage()), 1000);
    }
}

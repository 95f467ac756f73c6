/*
 * Each case launches a fresh MainActivity through AppStart and drives one plugin at a time,
 * waiting at most a second per call. Where a call needs the user, the case does the user's part
 * itself: it presses the dialog button, answers the permission request, or returns through pause
 * and resume. It then checks the answer that follows.
 */
package com.solrinex.georgia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.talrolin.overlay.Overlay;
import com.velvetec.cdv.VelveTecSdkPlugin;

import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start and the actions that run on the device alone: the Overlay plugin, the location
 * setting and the runtime permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        controller = AppStart.launch();
        activity = controller.get();
    }

    private AppStart.Call call(String service, String action, String args) throws Exception {
        AppStart.Call call = AppStart.call(activity, service, action, args);
        // await ends early once the call finishes; a call waiting on the user runs out the second,
        // leaving its dialog or request in place for the caller to answer.
        AppStart.await(call, 1000);
        return call;
    }

    private void setLocation(boolean on) {
        // Location is on at launch, which the first answer in each location case relies on.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    @Test
    public void startsWithBothPluginsRegistered() throws Exception {
        PluginManager pluginManager = AppStart.appView(activity).getPluginManager();
        assertTrue(pluginManager.getPlugin("Overlay") instanceof Overlay);
        assertTrue(pluginManager.getPlugin("VelveTecSdkPlugin") instanceof VelveTecSdkPlugin);
        // Cordova finds config.xml by the name "config", so that lookup must give the generated
        // R.xml.config id.
        assertEquals(R.xml.config, activity.getResources().getIdentifier("config", "xml", activity.getPackageName()));
        assertEquals("Georgia", activity.getString(R.string.app_name));
    }

    @Test
    public void hideOverlaySetsTheWindowFlag() throws Exception {
        AppStart.Call call = call("Overlay", "hideoverlay", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), call.results.get(0).getStatus());
        // A nonzero AND means the hide-overlay bit is set in the window's private flags.
        assertNotEquals(0, activity.getWindow().getAttributes().privateFlags
            & WindowManager.LayoutParams.SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS);
        // execute returns false for showoverlay, so hiding is the only overlay action taken.
        assertFalse(call("Overlay", "showoverlay", "[]").handled);
    }

    @Test
    public void answersWhetherLocationIsOn() throws Exception {
        // The answer is a JSON string, so the boolean arrives quoted.
        assertEquals("\"true\"", call("VelveTecSdkPlugin", "android_is_device_location_service_setting_enable", "[]").results.get(0).getMessage());
        setLocation(false);
        assertEquals("\"false\"", call("VelveTecSdkPlugin", "android_is_device_location_service_setting_enable", "[]").results.get(0).getMessage());
    }

    @Test
    public void enablingLocationExplainsThenOpensTheSettingsAndAnswersOnResume() throws Exception {
        // With location already on, the answer is "true" at once, with no dialog and no screen.
        assertEquals("\"true\"", call("VelveTecSdkPlugin", "android_enable_device_location_service_setting", "[]").results.get(0).getMessage());

        setLocation(false);
        AppStart.Call call = call("VelveTecSdkPlugin", "android_enable_device_location_service_setting",
            "[{\"show_explanation_dialog\": true, \"explanation_content_dialog\": \"Location, please\"}]");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Location, please", shadowOf(dialog).getMessage());
        // No settings screen is started until the button is pressed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // No answer comes while the settings screen is open; it comes only when the app resumes.
        assertTrue(call.results.isEmpty());
        setLocation(true);
        // Returning from settings: the plugin checks location on resume and answers with its
        // state.
        controller.pause().resume();
        assertEquals("\"true\"", call.results.get(0).getMessage());

        setLocation(false);
        // An explanation of only a space counts as none, so the plugin's default text is shown.
        call("VelveTecSdkPlugin", "android_enable_device_location_service_setting", "[{\"show_explanation_dialog\": true, \"explanation_content_dialog\": \" \"}]");
        assertEquals("Please Turn On Location Services to allow our app to determine your location.",
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

        // Without show_explanation_dialog the settings screen opens directly; location stays off,
        // so resuming answers "false".
        call = call("VelveTecSdkPlugin", "android_enable_device_location_service_setting", "[{}]");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        controller.pause().resume();
        assertEquals("\"false\"", call.results.get(0).getMessage());
    }

    @Test
    public void requestsThePermissionsAsked() throws Exception {
        AppStart.Call call = call("VelveTecSdkPlugin", "request_runtime_permissions",
            "[{\"request_precise_location_permission\": true, \"request_background_location_permission\": true}]");
        // Precise and background each add to the coarse permission, in this order; denying all of
        // them gives error code 2.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION}, AppStart.answerPermissions(activity, false));
        assertEquals(2, new JSONObject(call.results.get(0).getMessage()).getInt("code"));

        // With no options, only coarse location is asked for.
        call = call("VelveTecSdkPlugin", "request_runtime_permissions", "[]");
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, AppStart.answerPermissions(activity, true));
        assertEquals("\"All permissions are granted\"", call.results.get(0).getMessage());

        // Coarse location was granted by the previous answer, so this call answers at once without
        // a new request.
        call = call("VelveTecSdkPlugin", "request_runtime_permissions", "[]");
        assertEquals("\"All permissions are granted\"", call.results.get(0).getMessage());
    }
}

/*
 * Drives a Cordova app the way a device and its user would. launch installs it with its
 * install-time permissions and resumes MainActivity; call reaches a plugin through the activity's
 * appView; await pumps the main looper until an answer comes; answerDevice presses dialog buttons,
 * grants permission requests and returns from started screens. answeredPermissions is the one
 * shared state, and it marks the request already answered so that request is not answered twice.
 * AppTest and VelveTecSdkPluginTest reuse these static helpers, while start chains them over a
 * file of calls.
 */
package com.solrinex.georgia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start: launches MainActivity under Robolectric as a device would, then passes each
 * line of the file named by -Dcalls, "service action [json args]", to that plugin as cordova.exec
 * does, and prints every PluginResult that comes back. -Dntp_server sets the device's NTP server.
 * Robolectric runs it, but it is not a test: mvn test runs it only when -Dtest names it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Milliseconds for each wait; a call that needs the user's action may wait twice, about six
     * seconds in all.
     */
    private static final long ANSWER_WAIT = 3000;

    /**
     * The manifest's permissions that Android grants only when the user allows them at run time;
     * it grants the others at install.
     */
    private static final List<String> RUNTIME_PERMISSIONS = Arrays.asList(
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN);

    /**
     * Compared by identity with the activity's latest request; null until the first answer.
     */
    private static ShadowActivity.PermissionsRequest answeredPermissions;

    /**
     * One cordova.exec call: whether execute handled it, and the PluginResults sent back to it.
     */
    public static class Call extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();
        public boolean handled;

        Call(CordovaWebView webView) {
            super("AppStart", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            // Checked before super runs, because super marks the context finished on a result
            // without keepCallback. That last result is therefore recorded, and only results sent
            // after it are dropped.
            if (!isFinished()) {
                results.add(pluginResult);
            }
            super.sendPluginResult(pluginResult);
        }
    }

    /**
     * Installs the app, granting the install-time permissions that its manifest declares, and
     * launches MainActivity.
     */
    public static ActivityController<MainActivity> launch() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        PackageManager packageManager = application.getPackageManager();
        String[] requested = packageManager.getPackageInfo(application.getPackageName(),
            PackageManager.GET_PERMISSIONS).requestedPermissions;
        // requestedPermissions lists the manifest's uses-permission entries; each one outside
        // RUNTIME_PERMISSIONS is granted before the activity exists.
        for (String permission : requested) {
            if (!RUNTIME_PERMISSIONS.contains(permission)) {
                shadowOf(application).grantPermissions(permission);
            }
        }
        // setup() runs create, start, postCreate, resume and visible; idle then runs the tasks
        // those steps posted to the main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static CordovaWebView appView(CordovaActivity activity) throws Exception {
        // The field is looked up on CordovaActivity, not MainActivity, because getDeclaredField
        // does not search superclasses and appView is declared there.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (CordovaWebView) appView.get(activity);
    }

    /**
     * Passes one call to the plugin registered as service, as cordova.exec does.
     */
    public static Call call(CordovaActivity activity, String service, String action, String args) throws Exception {
        CordovaWebView webView = appView(activity);
        Call call = new Call(webView);
        // getPlugin gives null for an unregistered service, which makes this line throw, and args
        // must be JSON array text. execute runs on this thread; plugins that answer from other
        // threads or later callbacks do so only while await pumps the looper.
        call.handled = webView.getPluginManager().getPlugin(service).execute(action, new JSONArray(args), call);
        return call;
    }

    /**
     * Runs the main looper until the call has its last answer or the time is up.
     */
    public static void await(Call call, long millis) throws InterruptedException {
        // Wall-clock deadline; the loop ends as soon as a result without keepCallback finishes the
        // call.
        long end = System.currentTimeMillis() + millis;
        while (!call.isFinished() && System.currentTimeMillis() < end) {
            idle();
            // Gives background threads time to post their answers between looper runs.
            Thread.sleep(10);
        }
        // One last run delivers anything posted just before the deadline or the finish.
        idle();
    }

    /**
     * The user's answer to the last permission request: all allowed, or all denied. Returns the
     * permissions that were asked for.
     */
    public static String[] answerPermissions(CordovaActivity activity, boolean allow) {
        // Throws NullPointerException if nothing was ever requested, so a request must have
        // happened first.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        answeredPermissions = request;
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Granted in the shadow application before the callback runs, so a plugin that
            // rechecks with checkSelfPermission sees the answer it was given.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // CordovaActivity passes this result on to the plugin that asked.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
        return request.requestedPermissions;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        // Written before launch so the NTP server is already in the settings when a plugin first
        // reads it.
        String ntpServer = System.getProperty("ntp_server");
        if (ntpServer != null) {
            Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "ntp_server", ntpServer);
        }
        ActivityController<MainActivity> controller = launch();
        System.out.println("MainActivity started");
        String calls = System.getProperty("calls");
        if (calls == null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(calls))) {
            // A limit of three keeps JSON args with spaces whole, while "Overlay hideoverlay"
            // gives two parts and args "[]". A blank line trims to "" and splits into one part, so
            // it is skipped like a one-word line.
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2) {
                continue;
            }
            System.out.println("> " + line.trim());
            Call call = call(controller.get(), parts[0], parts[1], parts.length > 2 ? parts[2] : "[]");
            // false means the plugin did not take the action, so no answer will come.
            if (!call.handled) {
                System.out.println("  execute returned false");
                continue;
            }
            await(call, ANSWER_WAIT);
            // Waits a second time only if the call is still open and answerDevice acted on
            // something; otherwise another wait could not change the outcome.
            if (!call.isFinished() && answerDevice(controller)) {
                await(call, ANSWER_WAIT);
            }
            for (PluginResult result : call.results) {
                // StatusMessages is indexed by the status ordinal; getMessage is JSON text, so a
                // string answer prints with its quotes.
                System.out.println("  " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage()
                    + (result.getKeepCallback() ? " (keepCallback)" : ""));
            }
            if (call.results.isEmpty()) {
                System.out.println("  no answer within a few seconds");
            }
        }
    }

    /**
     * What the user of the device does when a call shows a dialog, asks for permissions or opens
     * another screen: the dialog's button is pressed, the permissions are allowed, and from the
     * other screen the user comes back to the app.
     */
    private static boolean answerDevice(ActivityController<MainActivity> controller) {
        boolean answered = false;
        // The latest dialog is still returned after it is dismissed, hence the isShowing check; it
        // must be an AlertDialog or the cast throws.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + shadowOf(dialog).getMessage());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            answered = true;
        }
        // Identity differs only when a request arrived since the last answer; answerPermissions
        // then records it, so the next pass does not answer it again.
        if (shadowOf(controller.get()).getLastRequestedPermission() != answeredPermissions) {
            System.out.println("  permissions asked: " + Arrays.toString(answerPermissions(controller.get(), true)));
            answered = true;
        }
        // Taking the intent removes it from the queue, so each started screen is answered once.
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        if (started != null) {
            System.out.println("  started: " + started.getAction());
            // Leaving for the other screen and coming back; plugins waiting on onResume answer
            // then.
            controller.pause().stop().restart().start().resume();
            idle();
            answered = true;
        }
        return answered;
    }
}

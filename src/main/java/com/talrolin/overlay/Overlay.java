/*
 * Cordova plugin that handles the action "hideoverlay". On API 31 (S) and above it asks the
 * activity's window, on the UI thread, to hide non-system overlay windows, then reports OK to the
 * JavaScript callback. Any other action, or an older SDK, makes execute return false.
 */
package com.talrolin.overlay;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Overlay extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray data,
                           CallbackContext callbackContext) throws JSONException {
        if(action.equals("hideoverlay")){
            Log.d("Overlay plugin: ","hideoverlay called");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Log.d("Overlay plugin: ","SDK VERSION is 31 or above");
                setHideOverlay(callbackContext);
                return true;
            }
        }
        // Reached for unknown actions and for hideoverlay below API 31. No callback is sent in
        // either case.
        return false;
    }
    private void setHideOverlay(final CallbackContext callbackContext){
        Log.d("Overlay plugin: ","setHideOverlay called");
        final Activity activity = cordova.getActivity();
        // Window changes must run on the UI thread, so OK is sent only after the flag is set
        // there.
        activity.runOnUiThread(new Runnable() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.S)
            public void run() {
                Log.d("Overlay plugin: ","setHideOverlay called");
                activity.getWindow().setHideOverlayWindows(true);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                callbackContext.sendPluginResult(pluginResult);
                Log.d("Overlay plugin: ","sendPluginResult done");
            }
        });
    }
}

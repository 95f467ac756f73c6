/*
 * Checks whether the GPS or network location provider is on and, if it is not, leads the user to
 * turn location on. showPopupEnableLocationServiceSetting can first show a non-cancelable
 * explanation dialog, then hands off to enableLocationServiceSetting, which picks a path. With
 * Google Play services available and an Activity context, it asks the Play services settings API
 * to check a location request; a resolvable failure opens the system resolution dialog, whose
 * outcome returns to the activity under requestCode. Otherwise it opens the system location
 * settings screen. The check is tried first with the newer LocationRequest builder and falls back
 * to the older create/setPriority API plus reflection if that throws.
 */
package com.velvetec.cdv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Helper class to check if Location Service setting is enable or not and open the Location Service setting for user to
 * enable it if not enable
 */
public class VelveTecLocationServiceSettingHelper {

    /**
     * Label of the dialog's only button. The dialog has no cancel button and is non-cancelable, so
     * this button is the only way to close it.
     */
    private static String DEFAULT_EXPLAIN_BUTTON = "OK";

    /**
     * Used whenever the caller passes null or a blank message, meaning empty or whitespace only.
     */
    private static String DEFAULT_EXPLAIN_CONTENT = "Please Turn On Location Services to allow our app to determine your location.";

    /**
     * Check if the GPS or network location provider is enabled on device
     * @param context context
     * @return true if the GPS or network location provider is enabled on device - otherwise, false
     */
    public static boolean isLocationServiceSettingEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(
            Context.LOCATION_SERVICE);
        // Either provider is enough, for example GPS off but network on still returns true. A null
        // LocationManager counts as disabled.
        if (locationManager != null &&
            (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            return true;
        }
        return false;
    }

    /**
     * Show the popup (optional) to open the Location Service setting for user to enable
     * @param activity calling context
     * @param requestCode to keep activity result on return
     * @param isShowExplain true to show the customize explain - false otherwise
     * @param explainContent optional the message you want show to user as explain to enable this setting
     */
    public static void showPopupEnableLocationServiceSetting(Context activity, int requestCode,
        boolean isShowExplain,
        String explainContent) {
        // A message of only spaces counts as blank, so "   " is replaced by the default.
        if (explainContent == null || explainContent.isBlank()) {
            explainContent = DEFAULT_EXPLAIN_CONTENT;
        }
        // Without the explanation, the settings flow starts at once; with it, the flow starts only
        // when the user taps the button.
        if (isShowExplain) {
            new AlertDialog.Builder(activity)
                .setMessage(explainContent)
                .setPositiveButton(DEFAULT_EXPLAIN_BUTTON,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            enableLocationServiceSetting(activity, requestCode);
                            dialog.dismiss();
                        }
                    })
                .setCancelable(false)
                .create()
                .show();
        } else {
            enableLocationServiceSetting(activity, requestCode);
        }
    }


    private static void enableLocationServiceSetting(Context context, int requestCode) {
        // Both conditions are needed because the resolution dialog must report back to an
        // Activity. A plain Context, or Play services that are not ready, falls back to the
        // settings screen, which is opened with startActivity, so no result comes back under
        // requestCode.
        if (isGooglePlayServicesAvailable(context) && context instanceof Activity) {
            requestLocationServiceSettings((Activity) context,requestCode);
        }
        else {
            openLocationSetting(context);
        }
    }

    private static void openLocationSetting(Context context) {
        try {
            // Any failure to start the settings screen is only printed, so the caller gets no
            // signal.
            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only ConnectionResult.SUCCESS counts. Any other code, such as Play services missing or
     * needing an update, sends the user to the plain settings screen.
     */
    private static boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().
            isGooglePlayServicesAvailable(context)
            == ConnectionResult.SUCCESS;
    }

    private static void requestLocationServiceSettings(final Activity activity, int requestCode) {
        // Shared by both request paths. It acts only on failures, so when the current settings
        // already satisfy the request nothing happens and no result is delivered.
        final OnFailureListener updateLocationError = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try {
                    // Assumes the failure is an ApiException. Any other type throws
                    // ClassCastException here, which the catch below prints.
                    int statusCode = ((ApiException) e).getStatusCode();
                    switch (statusCode) {
                        // Only RESOLUTION_REQUIRED is handled; every other status code is ignored
                        // silently.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            ((ApiException) e).getStatus().
                                startResolutionForResult(activity, requestCode);
                            break;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };

        // Catching Throwable, not just Exception, means linkage errors also lead to the older
        // path, for example when LocationRequest.Builder is absent at runtime.
        try {
            requestLocationServiceSettingsV21(activity, updateLocationError);
        } catch (Throwable throwable) {
            requestLocationServiceSettingsV20(activity, updateLocationError);
        }
    }

    private static void requestLocationServiceSettingsV21(final Activity activity,
        final OnFailureListener updateLocationError) {
        // The builder's argument is the update interval in milliseconds: 60 * 1000 = 60000, one
        // minute. This request is only used for the settings check.
        LocationRequest locationRequest = new LocationRequest.Builder(60 * 1000L).build();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().
            addLocationRequest(locationRequest);
        SettingsClient settingsClient = LocationServices.getSettingsClient(activity);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(
            builder.build());
        // Registering the listener with the activity scopes it to that activity, so it is removed
        // when the activity stops.
        task.addOnFailureListener(activity, updateLocationError);
    }

    private static void requestLocationServiceSettingsV20(Activity activity,
        OnFailureListener updateLocationError) {
        try {
            // Unlike the newer path, this one sets PRIORITY_HIGH_ACCURACY explicitly and keeps the
            // interval create() gives.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().
                addLocationRequest(locationRequest);

            try {
                // SettingsClient is loaded and constructed by reflection through a public
                // constructor taking an Activity. If the class, constructor or method is missing,
                // the error is printed and nothing is requested.
                Class<?> settingClientClass = Class.forName(
                    "com.google.android.gms.location.SettingsClient");
                Constructor<?> settingsClientConstructor = settingClientClass.getConstructor(
                    new Class[]{Activity.class});
                Object settingsClient = settingsClientConstructor.newInstance(activity);
                Method checkLocationSettingsMethod = settingClientClass.getMethod(
                    "checkLocationSettings",
                    new Class[]{LocationSettingsRequest.class});
                // invoke wraps any exception thrown by checkLocationSettings in
                // InvocationTargetException, which lands in the catch below.
                Task<LocationSettingsResponse> task = (Task) checkLocationSettingsMethod.invoke(
                    settingsClient,
                    builder.build());
                task.addOnFailureListener(activity, updateLocationError);
            } catch (Throwable throwable) {
                // Failures here are only printed, so on this path the user sees neither a dialog
                // nor a result.
                throwable.printStackTrace();
            }
        } catch (Throwable throwable) {
            // Covers failures while building the request itself, before any reflective lookup.
            throwable.printStackTrace();
        }
    }

}

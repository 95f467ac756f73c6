/*
 * Bridges a Cordova JavaScript layer to a geolocation SDK client. execute maps each action string
 * to a handler, and most handlers hop onto the UI thread, check the lazily obtained client and
 * answer through a CallbackContext. Three contexts outlive the call that supplied them:
 * mCallbackContext for permission, one-off geolocation and continuous updating results;
 * myIpServiceCallbackContext for the IP service; and a pending location-setting context that is
 * answered at once or later in onResume. The plugin registers itself as the SDK's listener, so SDK
 * events arrive in the listener methods and go to whichever stored context was set last, with
 * keep-callback for repeated updates. Until initVelveTecClient or initVelveTecClientForMyIPService
 * has created the client, the query actions return defaults or errors.
 */
package com.velvetec.cdv;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.velvetec.client.CancelReason;
import com.velvetec.client.VelveTecClient;
import com.velvetec.client.VelveTecClientBluetoothListener;
import com.velvetec.client.VelveTecClientDeviceConfigListener;
import com.velvetec.client.VelveTecClientException;
import com.velvetec.client.VelveTecClientIpChangeListener;
import com.velvetec.client.VelveTecClientListener;
import com.velvetec.client.VelveTecClientStopUpdatingListener;
import com.velvetec.client.IVelveTecClient;
import com.velvetec.client.ReasonCode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova bridge to the VelveTecClient SDK. The plugin also serves as the SDK's listener for
 * geolocation, Bluetooth, device config, stop-updating and IP change events, so SDK events are
 * routed back to stored callback contexts.
 */
public class VelveTecSdkPlugin extends CordovaPlugin implements VelveTecClientListener, VelveTecClientBluetoothListener, VelveTecClientDeviceConfigListener, VelveTecClientStopUpdatingListener, VelveTecClientIpChangeListener {
    private static final String TAG = "VelveTecSdkPlugin";
    /**
     * Each action constant is compared with the action string passed to execute, so these values
     * must match exactly what the JavaScript side sends.
     */
    public static final String ACTION_ANDROID_IS_DEVICE_LOCATION_SERVICE_SETTING_ENABLE = "android_is_device_location_service_setting_enable";
    public static final String ACTION_ANDROID_ENABLE_DEVICE_LOCATION_SERVICE_SETTING = "android_enable_device_location_service_setting";
    public static final String ACTION_REQUEST_GEOLOCATION = "request_geolocation";
    public static final String ACTION_CANCEL_CURRENT_GEOLOCATION = "cancel_current_geolocation";
    public static final String ACTION_START_UPDATING = "start_updating";
    public static final String ACTION_STOP_UPDATING = "stop_updating";
    public static final String ACTION_GET_REASON_CODE = "get_reason_code";
    public static final String ACTION_GET_CURRENT_USER_SESSION_ID = "get_current_user_session_id";
    public static final String ACTION_INVALIDATE_USER_SESSION_ID = "invalidate_user_session_id";
    public static final String ACTION_IS_GEOLOCATION_INPROGRESS = "is_geolocation_in_progress";
    public static final String ACTION_REQUEST_RUNTIME_PERMISSIONS = "request_runtime_permissions";
    public static final String ACTION_IS_MY_IP_SERVICE_RUNNING = "is_my_ip_service_running";
    public static final String ACTION_START_MY_IP_SERVICE = "start_my_ip_service";
    public static final String ACTION_STOP_MY_IP_SERVICE = "stop_my_ip_service";
    public static final String ACTION_ACK_MY_IP_SUCCESS = "ack_my_ip_success";
    public static final String ACTION_GET_CURRENT_NETWORK_TIME = "get_current_network_time";
    public static final String ACTION_GET_TIME_DRIFT = "get_time_drift";
    public static final String ACTION_IS_INDOOR_UPDATING = "is_indoor_updating";
    /**
     * Both keys must be present in the request object before hasCarbonConfigurations lets
     * initVelveTecClient call setCarbonUrl.
     */
    public static final String KEY_CARBON_URL = "carbon_url";
    public static final String KEY_CARBON_API_KEY = "carbon_api_key";
    private static final boolean DEBUG = false;
    /**
     * Sent as the message with code UNEXPECTED whenever a handler finds cordova.getActivity()
     * returning null.
     */
    private static final String NULL_ACTIVITY_ERROR_MESSAGE = "The activity is null";
    /**
     * Passed to cordova.requestPermissions; onRequestPermissionResult handles whatever result
     * arrives without comparing requestCode against it.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 1;
    /**
     * Replaced by execute only for the permission, geolocation, start-updating and stop-updating
     * actions; every permission result and SDK listener event is answered through whichever of
     * those calls set it last.
     */
    private CallbackContext mCallbackContext;
    /**
     * Holds cancel_if_ls_disabled from the latest initVelveTecClient, defaulting to false, and is
     * handed back to the SDK by onLocationServicesDisabled.
     */
    private boolean mDisallowGeolocation = false;
    private boolean mStartUpdating = false;
    /**
     * Pending until answered; each path that answers it also sets it back to null, so onResume
     * replies at most once per request.
     */
    private CallbackContext mAndroidEnableDeviceLocationServiceSettingCallbackContext;
    /**
     * The subset of requested permissions whose denial fails the request; it is cleared and
     * rebuilt on every requestRuntimePermissions call.
     */
    private List<String> required_permissions = new ArrayList<String>();

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Only delegates; the SDK client is not obtained here but on the first geolocation,
        // updating or IP service call.
        super.initialize(cordova, webView);
    }

    /**
     * Null until one of the init methods obtains it through VelveTecClient.getInstance; after that
     * the same instance is reused and reconfigured by each request.
     */
    private VelveTecClient mVelveTecClient;
    /**
     * Replaced on each start or stop IP action; onMyIpSuccess and onMyIpFailure answer through it,
     * so events go to the most recent of those calls.
     */
    private CallbackContext myIpServiceCallbackContext;

    /**
     * Only calls the default implementation.
     */
    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    /**
     * Only calls the default implementation.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Actions handled above the assignment to mCallbackContext answer through their own parameter,
     * so queries made during a running request do not redirect its listener events; the last four
     * actions set the shared context first.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (ACTION_START_MY_IP_SERVICE.equals(action)) {
            // Stored before starting because the SDK's later onMyIp events have no parameter
            // context and reach JavaScript only through this field.
            myIpServiceCallbackContext = callbackContext;
            startMyIpService(args);
            return true;
        }

        if (ACTION_STOP_MY_IP_SERVICE.equals(action)) {
            // A stop call also takes over the field, so any IP events arriving afterwards go to
            // the stop call's callback, not the start call's.
            myIpServiceCallbackContext = callbackContext;
            stopMyIpService(args);
            return true;
        }

        if (ACTION_ACK_MY_IP_SUCCESS.equals(action)) {
            ackMyIpSuccess(args, callbackContext);
            return true;
        }

        if (ACTION_GET_CURRENT_USER_SESSION_ID.equals(action)) {
            getCurrentUserSessionID(callbackContext);
            return true;
        }

        if (ACTION_INVALIDATE_USER_SESSION_ID.equals(action)) {
            invalidateUserSessionID(callbackContext);
            return true;
        }

        if (ACTION_IS_GEOLOCATION_INPROGRESS.equals(action)) {
            checkGeolocationInProgress(callbackContext);
            return true;
        }

        if (ACTION_IS_INDOOR_UPDATING.equals(action)) {
            checkIndoorUpdating(callbackContext);
            return true;
        }

        if (ACTION_IS_MY_IP_SERVICE_RUNNING.equals(action)) {
            checkMyIpServiceRunning(callbackContext);
            return true;
        }

        if (ACTION_CANCEL_CURRENT_GEOLOCATION.equals(action)) {
            cancelCurrentGeolocation(callbackContext, args);
            return true;
        }

        if (ACTION_ANDROID_IS_DEVICE_LOCATION_SERVICE_SETTING_ENABLE.equals(action)) {
            androidIsDeviceLocationServiceSettingEnable(callbackContext);
            return true;
        }

        if (ACTION_GET_REASON_CODE.equals(action)) {
            getReasonCode(callbackContext);
            return true;
        }

        if (ACTION_GET_TIME_DRIFT.equals(action)) {
            getTimeDrift(callbackContext);
            return true;
        }

        if (ACTION_GET_CURRENT_NETWORK_TIME.equals(action)) {
            getCurrentNetworkTime(callbackContext);
            return true;
        }

        if (ACTION_ANDROID_ENABLE_DEVICE_LOCATION_SERVICE_SETTING.equals(action)) {
            // Stored first so the context can be answered either right away by
            // androidEnableDeviceLocationServiceSetting or later by onResume after the settings
            // prompt.
            mAndroidEnableDeviceLocationServiceSettingCallbackContext = callbackContext;
            androidEnableDeviceLocationServiceSetting(args);
            return true;
        }

        // Assigned here, after every branch that uses its own context, so only the permission,
        // geolocation and updating actions replace the listener target.
        this.mCallbackContext = callbackContext;

        if (ACTION_REQUEST_RUNTIME_PERMISSIONS.equals(action)) {
            requestRuntimePermissions(args);
            return true;
        }

        if (ACTION_REQUEST_GEOLOCATION.equals(action)) {
            requestGeolocation(args);
            return true;
        }

        if (ACTION_START_UPDATING.equals(action)) {
            startUpdating(args);
            return true;
        }

        if (ACTION_STOP_UPDATING.equals(action)) {
            stopUpdating(args);
            return true;
        }

        // Returning false makes Cordova report the action as invalid to the JavaScript caller.
        return false;
    }

    /**
     * Lifecycle method. Is called when activity is resumed.
     *
     * @param multitasking
     */
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // Any resume while a location-setting request is pending answers it with the current
        // setting as the string "true" or "false", whatever caused the resume.
        if (mAndroidEnableDeviceLocationServiceSettingCallbackContext != null && cordova.getActivity() != null) {
            try {
                boolean isLocationServiceSettingEnable = VelveTecLocationServiceSettingHelper.isLocationServiceSettingEnable(cordova.getActivity());
                mAndroidEnableDeviceLocationServiceSettingCallbackContext.success(isLocationServiceSettingEnable + "");
            } catch (Exception ex) {
                mAndroidEnableDeviceLocationServiceSettingCallbackContext.error(buildMessageForErrorCallback(ex));
            } finally {
                // Cleared in finally so the pending request is answered exactly once even when the
                // check throws.
                mAndroidEnableDeviceLocationServiceSettingCallbackContext = null;
            }
        }
    }

    /**
     * Answers with the client's reason code as a string, with a null string when the client holds
     * none, and with an UNEXPECTED error before any client exists.
     */
    private void getReasonCode(CallbackContext callbackContext) {
        if (cordova.getActivity() == null) {
            callbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, NULL_ACTIVITY_ERROR_MESSAGE));
            return;
        }

        // Like the other handlers reached from execute, the SDK call is made inside runOnUiThread,
        // and any exception is turned into a JSON error on the same context.
        cordova.getActivity().runOnUiThread(() -> {
            try {
                if (mVelveTecClient == null) {
                    callbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, "VelveTecClient is null"));
                } else {
                    ReasonCode reasonCode = mVelveTecClient.getReasonCode();
                    if (reasonCode == null) {
                        // The cast selects the String overload of success so that a null value is
                        // sent.
                        callbackContext.success((String) null);
                    } else {
                        callbackContext.success(reasonCode.getCode() + "");
                    }
                }
            } catch (Exception e) {
                callbackContext.error(this.buildMessageForErrorCallback(e));
            }
        });
    }

    /**
     * Forwards an optional cancel reason and detail message to the SDK, which reports the outcome
     * asynchronously through the lambda below.
     */
    private void cancelCurrentGeolocation(CallbackContext callbackContext, JSONArray args) {
        if (cordova.getActivity() == null) {
            callbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, NULL_ACTIVITY_ERROR_MESSAGE));
            return;
        }

        cordova.getActivity().runOnUiThread(() -> {
            try {
                if (mVelveTecClient == null) {
                    // Replies with a plain string rather than the JSON error object the other
                    // handlers build.
                    callbackContext.error("No request to cancel");
                } else {
                    CancelReason cancelReason = null;
                    String detailMessage = "";
                    if (args != null && args.length() > 0) {
                        JSONObject firstArgument = args.getJSONObject(0);
                        // A missing or null cancel_reason passes null into CancelReason.fromCode.
                        cancelReason = CancelReason.fromCode(getStringFromJson(firstArgument, "cancel_reason", null, false));

                        // Defaults to an empty string when detail_message is absent, so
                        // detailMessage stays non-null.
                        String argDetailMessage = getStringFromJson(firstArgument, "detail_message", "", false);
                        if (argDetailMessage != null) {
                            detailMessage = argDetailMessage;
                        }
                    }

                    // The SDK reports a success flag and message; both outcomes answer this call's
                    // context, not mCallbackContext.
                    mVelveTecClient.cancelCurrentGeolocation(cancelReason, detailMessage, (isSuccessful, message) -> {
                        if (isSuccessful) {
                            callbackContext.success(message);
                        } else {
                            callbackContext.error(message);
                        }
                    });
                }
            } catch (Exception e) {
                callbackContext.error(this.buildMessageForErrorCallback(e));
            }
        });
    }

    /**
     * Returns the client's session id, or an empty string when no client has been created yet.
     */
    private void getCurrentUserSessionID(CallbackContext callbackContext) {
        if (cordova.getActivity() == null) {
            callbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, NULL_ACTIVITY_ERROR_MESSAGE));
            return;
        }

        cordova.getActivity().runOnUiThread(() -> {
            try {
                if (mVelveTecClient != null) {
                    callbackContext.success(mVelveTecClient.getCurrentUserSessionID());
                } else {
                    callbackContext.success("");
                }
            } catch (Exception e) {
                callbackContext.error(this.buildMessageForErrorCallback(e));
            }
        });
    }

    /**
     * Reports "Done" whether or not a client exists; without one there is no session to
     * invalidate.
     */
    private void invalidateUserSessionID(CallbackContext callbackContext) {
        if (cordova.getActivity() == null) {
            callbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, NULL_ACTIVITY_ERROR_MESSAGE));
            return;
        }

        cordova.getActivity().runOnUiThread(() -> {
            try {
                if (mVelveTecClient != null) {
                    mVelveTecClient.invalidateUserSession();
                }
                callbackContext.success("Done");
            } catch (Exception e) {
                callbackContext.error(this.buildMessageForErrorCallback(e));
            }
        });
    }

    /**
     * False when no client exists; used both by the is_indoor_updating query and by
     * onGeolocationAvailable to decide whether to keep the callback open.
     */
    private boolean isIndoorUpdating() {
        if (mVelveTecClient == null) {
            return false;
        }
        return mVelveTecClient.isUpdating();
    }

    private void checkMyIpServiceRunning(CallbackContext callbackContext) {
        if (cordova.getActivity() == null) {
            callbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, NULL_ACTIVITY_ERROR_MESSAGE));
            return;
        }

        cordova.getActivity().runOnUiThread(() -> {
            try {
                // Short-circuit evaluation gives false without touching the client when none has
                // been created, and the boolean is sent as a JSON boolean.
                PluginResult result = new PluginResult(PluginResult.Status.OK, mVelveTecClient != null && mVelveTecClient.isMyIpServiceRunning());

                // Keep-callback false closes the JavaScript callback after this single answer.
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            } catch (Exception e) {
                callbackContext.error(this.buildMessageForErrorCallback(e));
            }
        });
    }

    private void checkGeolocationInProgress(CallbackContext callbackContext) {
        if (cordova.getActivity() == null) {
            callbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, NULL_ACTIVITY_ERROR_MESSAGE));
            return;
        }

        cordova.getActivity().runOnUiThread(() -> {
            try {
                PluginResult result = new PluginResult(PluginResult.Status.OK, mVelveTecClient != null && mVelveTecClient.isGeolocationInProgress());

                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            } catch (Exception e) {
                callbackContext.error(this.buildMessageForErrorCallback(e));
            }
        });
    }

    private void checkIndoorUpdating(CallbackContext callbackContext) {
        if (cordova.getActivity() == null) {
            callbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, NULL_ACTIVITY_ERROR_MESSAGE));
            return;
        }

        cordova.getActivity().runOnUiThread(() -> {
            try {
                PluginResult result = new PluginResult(PluginResult.Status.OK, isIndoorUpdating());

                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            } catch (Exception e) {
                callbackContext.error(this.buildMessageForErrorCallback(e));
            }
        });
    }

    /**
     * Fails on the first denied permission that is in required_permissions; optional ones may be
     * denied and the call still succeeds. Example on Android S with precise location requested:
     * coarse granted and fine denied gives "All permissions are granted".
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int result = grantResults[i];
            if (required_permissions.contains(permission) && result != PackageManager.PERMISSION_GRANTED) {
                mCallbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.PERMISSIONS_NOT_GRANTED, "Permissions are not granted."));
                return;
            }
        }
        // Reached only when every required permission in the returned arrays was granted.
        mCallbackContext.success("All permissions are granted");
    }

    /**
     * True only if every listed permission is already held; an empty list gives true.
     */
    private boolean checkPermissions(List<String> permissions) {
        for (String permission : permissions) {
            if (!cordova.hasPermission(permission)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Build.VERSION_CODES.S is API level 31; the permission rules in requestRuntimePermissions
     * change at that level.
     */
    private boolean hasAndroidS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Builds two lists: all_required_permissions is what gets requested, required_permissions is
     * what must be granted for success.
     */
    private void requestRuntimePermissions(JSONArray args) {
        required_permissions.clear();
        required_permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        List<String> all_required_permissions = new ArrayList<>();
        all_required_permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        // On S and above fine and background location are optional extras chosen by flags; below S
        // fine location is both requested and required.
        if (hasAndroidS()) {
            try {
                if (args != null && args.length() > 0) {
                    JSONObject firstArgument = args.getJSONObject(0);

                    Boolean requestPrecisePermission = getBooleanFromJson(firstArgument, "request_precise_location_permission", false, false);
                    if (requestPrecisePermission) {
                        all_required_permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    }

                    Boolean shouldRequestBkPermissions = getBooleanFromJson(firstArgument, "request_background_location_permission", false, false);
                    if (shouldRequestBkPermissions) {
                        all_required_permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    }

                    // Read but not acted upon
                    getBooleanFromJson(firstArgument, "request_bluetooth_permission", false, false);
                }
            } catch (Exception e) {
                // A parse failure only logs, so the request continues with coarse location alone.
                Log.w(TAG, "requestRuntimePermissions: Error parsing JSON parameter");
            }
        } else {
            required_permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            all_required_permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // The system prompt appears only if something is missing; otherwise success is sent
        // immediately and onRequestPermissionResult is not involved.
        if (!checkPermissions(all_required_permissions)) {
            String[] permissions = all_required_permissions.toArray(new String[0]);
            cordova.requestPermissions(this, REQUEST_PERMISSIONS_CODE, permissions);
        } else {
            mCallbackContext.success("All permissions are granted");
        }
    }

    /**
     * Supplies the default value of the env custom field when the caller did not set one.
     */
    private String getEnvironmentPrivate() {
        return "cdv";
    }
    /* Helper functions: Private */

    /**
     * Retrieve a string value from the json object.
     *
     * @param args         the json object containing args
     * @param name         the key
     * @param defaultValue which to use in case the key is not found or null.
     *                     null is a legal value here.
     */
    private String getStringFromJson(JSONObject args, String name, String defaultValue,
                                     boolean isThrowException) throws JSONException {
        // isNull is true for both a missing key and a JSON null, and any exception from getString
        // is swallowed, so all three cases fall through to the missing-value handling below.
        String value = null;
        try {
            if (!args.isNull(name)) {
                value = args.getString(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (value == null) {
            // With isThrowException the missing key becomes a JSONException that the init methods
            // let propagate to the caller's error callback; otherwise it is logged and
            // defaultValue is returned.
            if (isThrowException) {
                throw new
                        JSONException(
                        String.format("Not found '%s' parameter", name));
            }

            Log.w(TAG, String.format("Not found '%s' parameter", name));
            return defaultValue;
        }

        return value;
    }

    /**
     * Same contract as getStringFromJson; a value getBoolean cannot convert raises a JSONException
     * that is caught and treated as missing.
     */
    private Boolean getBooleanFromJson(JSONObject args, String name, Boolean defaultValue,
                                       boolean isThrowException) throws JSONException {
        Boolean value = null;
        try {
            if (!args.isNull(name)) {
                value = args.getBoolean(name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (value == null) {
            if (isThrowException) {
                throw new JSONException(String.format("Not found '%s' parameter", name));
            }

            Log.w(TAG, String.format("Not found '%s' parameter", name));

            return defaultValue;
        }

        return value;
    }

    /**
     * Returns null when reason_code is absent or JSON null; otherwise the string is mapped by
     * ReasonCode.fromCode.
     */
    private ReasonCode extractReasonCodeForRequestGeolocation(JSONObject data) throws Exception {
        if (data.isNull("reason_code"))
            return null;
        String reasonCodeString = data.getString("reason_code");
        return ReasonCode.fromCode(reasonCodeString);
    }

    /**
     * has counts a key even when its value is JSON null, while getStringFromJson then returns null
     * for that key.
     */
    private boolean hasCarbonConfigurations(JSONObject data) throws Exception {
        return data.has(KEY_CARBON_URL) && data.has(KEY_CARBON_API_KEY);
    }

    /**
     * Each custom_fields value is read with optString, so non-string values become text. Example:
     * {"a":1} with no env key gives {"a":"1","env":"cdv"}.
     */
    private HashMap<String, String> extractCustomFieldsForRequestGeolocation(JSONObject data) throws
            JSONException {
        JSONObject customJsonObject = data.optJSONObject("custom_fields");
        HashMap<String, String> customFields = new HashMap<>();
        if (customJsonObject != null) {
            Iterator<String> keysItr = customJsonObject.keys();
            if (keysItr != null) {
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = customJsonObject.optString(key);
                    customFields.put(key, value);
                }
            }
        }

        // A caller-supplied env value is kept; only a missing one receives the default.
        if (!customFields.containsKey("env")) {
            customFields.put("env", getEnvironmentPrivate());
        }

        return customFields;
    }

    /**
     * A VelveTecClientException carries its own Error, and that Error's message is used instead
     * of the exception's. Any other exception is reported as UNEXPECTED with its message.
     */
    private JSONObject buildMessageForErrorCallback(Exception exception) {
        // Logs before mapping so the raw exception message is recorded even when the SDK error's
        // own message replaces it.
        Log.e(TAG, exception.getMessage());

        if (exception instanceof VelveTecClientException) {
            com.velvetec.client.Error error = ((VelveTecClientException) exception).getCode();
            // Example: a VelveTecClientException carrying some Error yields that Error's code,
            // message and retry flag, whatever the exception message was.
            return buildMessageForErrorCallback(error, error.getMessage());
        } else {
            return buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, exception.getMessage());
        }
    }

    /**
     * Produces the JSON shape every handler sends on failure: code, message and isNeedRetry taken
     * from the Error.
     */
    private JSONObject buildMessageForErrorCallback(com.velvetec.client.Error error, String message) {
        JSONObject errorObject = new JSONObject();
        try {
            errorObject.put("code", error.getCode());
            errorObject.put("message", message);
            errorObject.put("isNeedRetry", error.isNeedRetry());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorObject;
    }

    /**
     * Same shape as the Error overload, but isNeedRetry is always false.
     */
    private JSONObject buildMessageForErrorCallback(int code, String message) {
        JSONObject errorObject = new JSONObject();
        try {
            errorObject.put("code", code);
            errorObject.put("message", message);
            errorObject.put("isNeedRetry", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorObject;
    }

    /**
     * Missing arguments throw, and the caller answers mCallbackContext. Setters run in
     * order, so if a required field (license, user_id, reason) is missing, the JSONException
     * leaves the earlier settings applied to the shared client.
     */
    private void initVelveTecClient(JSONArray args) throws Exception {
        // Throws before touching the client when no argument object was passed.
        if (args == null || args.length() == 0) {
            throw new JSONException("Not found geolocation arguments");
        }

        JSONObject dataObj = args.getJSONObject(0);

        // Custom fields are gathered first, but they are copied onto the client only after all the
        // required setters have succeeded.
        HashMap<String, String> customFieldsMap = extractCustomFieldsForRequestGeolocation(dataObj);
        if (mVelveTecClient == null) {
            // The application context is used so the long-lived client does not hold on to the
            // activity.
            mVelveTecClient = VelveTecClient.getInstance(cordova.getActivity().getApplicationContext());
        }

        // Listeners are set on every call, so the plugin stays registered even if the SDK instance
        // was configured elsewhere.
        mVelveTecClient.setEventListener(this);

        mDisallowGeolocation = getBooleanFromJson(dataObj, "cancel_if_ls_disabled", false, false);

        mVelveTecClient.setDeviceConfigEventListener(this);

        // license, user_id and reason are required; a missing one throws here, after the listeners
        // and mDisallowGeolocation have already been set.
        mVelveTecClient.setLicense(getStringFromJson(dataObj, "license", null, true));
        mVelveTecClient.setUserId(getStringFromJson(dataObj, "user_id", null, true));
        mVelveTecClient.setGeolocationReason(getStringFromJson(dataObj, "reason", null, true));
        mVelveTecClient.setUserSessionID(getStringFromJson(dataObj, "user_session_id", null, false));
        mVelveTecClient.setUserPhoneNumber(getStringFromJson(dataObj, "phone_number", null, false));

        mVelveTecClient.setReasonCode(extractReasonCodeForRequestGeolocation(dataObj));

        if (hasCarbonConfigurations(dataObj)) {
            final String cUrl = getStringFromJson(dataObj, KEY_CARBON_URL, null, false);
            final String cAPIKey = getStringFromJson(dataObj, KEY_CARBON_API_KEY, null, false);
            mVelveTecClient.setCarbonUrl(cUrl, cAPIKey);
        }

        // The client's custom field map is cleared before copying so fields from an earlier
        // request do not carry over.
        mVelveTecClient.getCustomFields().clear();
        for (Map.Entry<String, String> entry : customFieldsMap.entrySet()) {
            mVelveTecClient.getCustomFields().put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Only license and user_id are set here. Event listeners and custom fields stay as a previous
     * initVelveTecClient left them.
     */
    private void initVelveTecClientForMyIPService(JSONArray args) throws Exception {
        // Only license and user_id are needed, and both are required; either missing throws to the
        // caller.
        if (args == null || args.length() == 0) {
            throw new JSONException("Not found velvetec client myIP arguments");
        }

        JSONObject dataObj = args.getJSONObject(0);
        if (mVelveTecClient == null) {
            mVelveTecClient = VelveTecClient.getInstance(cordova.getActivity().getApplicationContext());
        }

        mVelveTecClient.setLicense(getStringFromJson(dataObj, "license", null, true));
        mVelveTecClient.setUserId(getStringFromJson(dataObj, "user_id", null, true));
    }

    /**
     * No success is sent here; the result arrives later through onGeolocationAvailable or
     * onGeolocationFailed on mCallbackContext.
     */
    private void requestGeolocation(JSONArray args) {
        if (cordova.getActivity() == null) {
            mCallbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, NULL_ACTIVITY_ERROR_MESSAGE));
            return;
        }

        cordova.getActivity().runOnUiThread(() -> {
            try {
                initVelveTecClient(args);

                mVelveTecClient.requestGeolocation();
            } catch (Exception e) {
                mCallbackContext.error(this.buildMessageForErrorCallback(e));
            }
        });
    }

    /**
     * Configures the client like requestGeolocation, then starts continuous updates whose results
     * keep the callback open while isIndoorUpdating is true.
     */
    private void startUpdating(JSONArray args) {
        if (cordova.getActivity() == null) {
            mCallbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, NULL_ACTIVITY_ERROR_MESSAGE));
            return;
        }

        cordova.getActivity().runOnUiThread(() -> {
            try {
                // The stop and Bluetooth listeners are attached only on this path, after
                // initVelveTecClient, so one-off requests do not receive them.
                initVelveTecClient(args);

                mVelveTecClient.setStopUpdatingListener(this);
                mVelveTecClient.setBluetoothListener(this);

                mVelveTecClient.startUpdating();
            } catch (Exception e) {
                mCallbackContext.error(this.buildMessageForErrorCallback(e));
            }
        });
    }

    /**
     * No direct answer is sent; because execute just replaced mCallbackContext, onStopUpdating
     * reports to this stop call's callback.
     */
    private void stopUpdating(JSONArray args) {
        if (cordova.getActivity() == null) {
            mCallbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, NULL_ACTIVITY_ERROR_MESSAGE));
            return;
        }

        cordova.getActivity().runOnUiThread(() -> {
            try {
                if (mVelveTecClient != null) {
                    mVelveTecClient.stopUpdating();
                }
            } catch (Exception e) {
                mCallbackContext.error(this.buildMessageForErrorCallback(e));
            }
        });
    }

    /* Listener callbacks */

    @Override
    public void onBluetoothDisable(String message) {
        // Uses a string code, unlike the numeric codes elsewhere, and error closes the shared
        // callback for the running request.
        try {
            JSONObject errorObject = new JSONObject();
            errorObject.put("code", "onBluetoothDisable");
            errorObject.put("message", message);

            mCallbackContext.error(errorObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reporting as onBluetoothDisable, with its own string code.
     */
    @Override
    public void onBluetoothPermissionNotGranted(String message) {
        try {
            JSONObject errorObject = new JSONObject();
            errorObject.put("code", "onBluetoothPermissionNotGranted");
            errorObject.put("message", message);

            mCallbackContext.error(errorObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGeolocationAvailable(String message) {
        // While updating, results are sent with keep-callback so each new fix reaches the same
        // JavaScript callback; otherwise success answers once and closes it.
        if (isIndoorUpdating()) {
            final PluginResult result = new PluginResult(PluginResult.Status.OK, message);
            result.setKeepCallback(true);
            mCallbackContext.sendPluginResult(result);
        } else {
            mCallbackContext.success(message);
        }
    }

    @Override
    public void onGeolocationFailed(com.velvetec.client.Error error, String payload) {
        // The payload is not forwarded; code, message and retry flag all come from the Error.
        mCallbackContext.error(this.buildMessageForErrorCallback(error, error.getMessage()));
    }

    @Override
    public boolean onLocationServicesDisabled(Set<IVelveTecClient.LocationServiceType> locationServiceTypeSet) {
        // The answer does not depend on which services are in the set; only the stored
        // cancel_if_ls_disabled flag decides it.
        return mDisallowGeolocation;
    }

    @Override
    public void onStopUpdating(com.velvetec.client.Error error, String message) {
        // A normal stop, with a null or NONE error, is still sent through the error channel, with
        // code NONE and the SDK's message.
        if (error == null || error == com.velvetec.client.Error.NONE) {
            mCallbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.NONE, message));
        } else {
            mCallbackContext.error(this.buildMessageForErrorCallback(error, error.getMessage()));
        }
    }

    /**
     * start my ip service
     *
     * @param args
     */
    public void startMyIpService(JSONArray args) {
        // The result does not come from this method but from onMyIpSuccess or onMyIpFailure on
        // myIpServiceCallbackContext.
        if (cordova.getActivity() == null) {
            myIpServiceCallbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, NULL_ACTIVITY_ERROR_MESSAGE));
            return;
        }

        cordova.getActivity().runOnUiThread(() -> {
            try {
                initVelveTecClientForMyIPService(args);
                // The plugin itself is passed as the IP change listener, which routes the SDK's
                // events to the methods below.
                mVelveTecClient.startMyIpService(VelveTecSdkPlugin.this);
            } catch (Exception e) {
                if (myIpServiceCallbackContext != null) {
                    myIpServiceCallbackContext.error(this.buildMessageForErrorCallback(e));
                }
            }
        });
    }


    /**
     * stop my ip service
     *
     * @param args
     */
    public void stopMyIpService(JSONArray args) {
        if (cordova.getActivity() == null) {
            // execute has already set myIpServiceCallbackContext before calling this, so it is
            // non-null on this path.
            myIpServiceCallbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, NULL_ACTIVITY_ERROR_MESSAGE));
            return;
        }

        cordova.getActivity().runOnUiThread(() -> {
            try {
                if (mVelveTecClient != null) {
                    // No success reply is sent for a stop; only a thrown exception answers the
                    // stored context.
                    mVelveTecClient.stopMyIpService();
                }
            } catch (Exception e) {
                if (myIpServiceCallbackContext != null) {
                    myIpServiceCallbackContext.error(this.buildMessageForErrorCallback(e));
                }
            }
        });
    }

    /**
     * acknowledge my ip success
     *
     * @param args
     */
    public void ackMyIpSuccess(JSONArray args, CallbackContext callbackContext) {
        // Succeeds with no value even when no client exists.
        if (cordova.getActivity() == null) {
            callbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, NULL_ACTIVITY_ERROR_MESSAGE));
            return;
        }

        cordova.getActivity().runOnUiThread(() -> {
            try {
                if (mVelveTecClient != null) {
                    mVelveTecClient.ackMyIpSuccess();
                }
                callbackContext.success();
            } catch (Exception e) {
                callbackContext.error(this.buildMessageForErrorCallback(e));
            }
        });
    }

    @Override
    public void onMyIpSuccess(String message) {
        // Keep-callback leaves the start call's JavaScript callback open so every later IP success
        // reaches it.
        if (myIpServiceCallbackContext != null) {
            final PluginResult result = new PluginResult(PluginResult.Status.OK, message);
            result.setKeepCallback(true);
            myIpServiceCallbackContext.sendPluginResult(result);
        }
    }

    @Override
    public void onMyIpFailure(int code, String message, long timestamp) {
        // The SDK's code, message and timestamp are sent without the isNeedRetry field, and error
        // closes the stored callback.
        if (myIpServiceCallbackContext != null) {
            try {
                JSONObject errorObject = new JSONObject();
                errorObject.put("code", code);
                errorObject.put("message", message);
                errorObject.put("timestamp", timestamp);

                myIpServiceCallbackContext.error(errorObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Answers with the current location-setting state as the string "true" or "false"; unlike the
     * enable action, no state is left pending.
     */
    public void androidIsDeviceLocationServiceSettingEnable(CallbackContext callbackContext) {
        if (cordova.getActivity() == null) {
            callbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, NULL_ACTIVITY_ERROR_MESSAGE));
            return;
        }

        cordova.getActivity().runOnUiThread(() -> {
            try {
                callbackContext.success(VelveTecLocationServiceSettingHelper.isLocationServiceSettingEnable(cordova.getActivity()) + "");
            } catch (Exception ex) {
                callbackContext.error(this.buildMessageForErrorCallback(ex));
            }
        });
    }

    /**
     * The context stored by execute is answered at once when the setting is already on; otherwise
     * it stays set until onResume or a failure answers it.
     */
    public void androidEnableDeviceLocationServiceSetting(JSONArray args) {
        if (cordova.getActivity() == null) {
            mAndroidEnableDeviceLocationServiceSettingCallbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, NULL_ACTIVITY_ERROR_MESSAGE));
            mAndroidEnableDeviceLocationServiceSettingCallbackContext = null;
            return;
        }

        cordova.getActivity().runOnUiThread(() -> {
            try {
                if (VelveTecLocationServiceSettingHelper.isLocationServiceSettingEnable(cordova.getActivity())) {
                    // Already enabled, so the reply is immediate and the pending field is cleared.
                    mAndroidEnableDeviceLocationServiceSettingCallbackContext.success("true");

                    mAndroidEnableDeviceLocationServiceSettingCallbackContext = null;
                } else {
                    String explanationMessage = "";
                    boolean showExplanationDialog = false;
                    if (args != null && args.length() > 0) {
                        JSONObject firstArgument = args.getJSONObject(0);
                        showExplanationDialog = getBooleanFromJson(firstArgument, "show_explanation_dialog", false, false);

                        String argExplanation = getStringFromJson(firstArgument, "explanation_content_dialog", "", false);
                        if (argExplanation != null) {
                            explanationMessage = argExplanation;
                        }
                    }

                    // After the popup is shown the context stays pending; onResume answers it once
                    // the activity resumes.
                    VelveTecLocationServiceSettingHelper.showPopupEnableLocationServiceSetting(cordova.getActivity(), 0, showExplanationDialog, explanationMessage);
                }
            } catch (Exception ex) {
                // Any failure, including JSON parsing of the arguments, answers and clears the
                // pending context.
                mAndroidEnableDeviceLocationServiceSettingCallbackContext.error(this.buildMessageForErrorCallback(ex));

                mAndroidEnableDeviceLocationServiceSettingCallbackContext = null;
            }
        });
    }

    /**
     * Reports the SDK's time drift as a string, or an UNEXPECTED error when no client has been
     * created yet.
     */
    public void getTimeDrift(CallbackContext callbackContext) {
        if (cordova.getActivity() == null) {
            callbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, NULL_ACTIVITY_ERROR_MESSAGE));
            return;
        }

        cordova.getActivity().runOnUiThread(() -> {
            try {
                if (mVelveTecClient == null) {
                    callbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, "Can't calculate time drift. Geolocate this person, then try again"));
                } else {
                    callbackContext.success(mVelveTecClient.getTimeDrift() + "");
                }
            } catch (Exception ex) {
                callbackContext.error(this.buildMessageForErrorCallback(ex));
            }
        });
    }

    /**
     * Reports network time as epoch milliseconds in a string, for example a Date at 1.5 seconds
     * past the epoch gives "1500", or a null string when the SDK has none.
     */
    public void getCurrentNetworkTime(CallbackContext callbackContext) {
        if (cordova.getActivity() == null) {
            callbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, NULL_ACTIVITY_ERROR_MESSAGE));
            return;
        }

        cordova.getActivity().runOnUiThread(() -> {
            try {
                if (mVelveTecClient == null) {
                    callbackContext.error(this.buildMessageForErrorCallback(com.velvetec.client.Error.UNEXPECTED, "Can't calculate network time. Geolocate this person, then try again"));
                } else {
                    Date networkTime = mVelveTecClient.getCurrentNetworkTime();

                    if (networkTime == null) {
                        callbackContext.success((String) null);
                    } else {
                        callbackContext.success(networkTime.getTime() + "");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                callbackContext.error(this.buildMessageForErrorCallback(ex));
            }
        });
    }
}

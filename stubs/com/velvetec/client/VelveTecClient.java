// A stand-in for the VelveTec client SDK, which no registry serves: only what VelveTecSdkPlugin calls.
package com.velvetec.client;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.velvetec.internal.NtpTimeClient;

import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The VelveTec service that geolocates against the licence is not here: its licence check always
 * refuses. What comes before it is done on the device, with callbacks on the main thread and
 * network work off it.
 */
public class VelveTecClient implements IVelveTecClient {
    private static final int NTP_TIMEOUT = 5000;

    private static VelveTecClient instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final Map<String, String> customFields = new HashMap<>();

    private VelveTecClientListener eventListener;
    private VelveTecClientDeviceConfigListener deviceConfigEventListener;
    private VelveTecClientBluetoothListener bluetoothListener;
    private VelveTecClientStopUpdatingListener stopUpdatingListener;
    private VelveTecClientIpChangeListener ipChangeListener;
    private String license;
    private String userId;
    private String geolocationReason;
    private String userSessionID;
    private String userPhoneNumber;
    private String carbonUrl;
    private String carbonApiKey;
    private ReasonCode reasonCode;
    /**
     * The request in progress, or null. A request that is no longer this one has been cancelled,
     * and its end is dropped.
     */
    private Object currentRequest;
    private boolean updating;
    private boolean myIpServiceRunning;
    /**
     * The last successful network-time sync, or null before any.
     */
    private volatile NtpTimeClient timeSync;

    public interface CancelCallback {
        void onResult(boolean isSuccessful, String message);
    }

    private VelveTecClient(Context context) {
        this.context = context;
    }

    /**
     * One client per process, that is per application.
     */
    public static synchronized VelveTecClient getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new VelveTecClient(application);
        }
        return instance;
    }

    public void requestGeolocation() throws VelveTecClientException {
        if (currentRequest != null) {
            throw new VelveTecClientException(Error.GEOLOCATION_IN_PROGRESS);
        }
        Object request = new Object();
        currentRequest = request;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Set<LocationServiceType> disabled = EnumSet.noneOf(LocationServiceType.class);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            disabled.add(LocationServiceType.GPS);
        }
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            disabled.add(LocationServiceType.NETWORK);
        }
        if (!disabled.isEmpty() && eventListener.onLocationServicesDisabled(disabled)) {
            end(request, Error.LOCATION_SERVICES_DISABLED);
            return;
        }

        String ntpServer = Settings.Global.getString(context.getContentResolver(), "ntp_server");
        network.execute(() -> {
            if (ntpServer != null) {
                NtpTimeClient sync = new NtpTimeClient();
                if (sync.requestTime(ntpServer, NTP_TIMEOUT, UUID.randomUUID().toString())) {
                    timeSync = sync;
                }
            }
            Error answer = sendToService();
            mainHandler.post(() -> end(request, answer));
        });
    }

    /**
     * The VelveTec service is not here: its licence check always refuses.
     */
    private Error sendToService() {
        return Error.LICENSE_REFUSED;
    }

    private void end(Object request, Error error) {
        if (request != currentRequest) {
            return;
        }
        currentRequest = null;
        if (updating) {
            updating = false;
            stopUpdatingListener.onStopUpdating(error, error.getMessage());
        } else {
            eventListener.onGeolocationFailed(error, error.getMessage());
        }
    }

    public void cancelCurrentGeolocation(CancelReason cancelReason, String detailMessage, CancelCallback callback) {
        if (currentRequest == null) {
            callback.onResult(false, "No geolocation in progress");
            return;
        }
        currentRequest = null;
        callback.onResult(true, "Geolocation cancelled: "
            + (cancelReason == null ? null : cancelReason.getCode()) + ", " + detailMessage);
    }

    public boolean isGeolocationInProgress() {
        return currentRequest != null;
    }

    /**
     * Indoor updating needs Bluetooth; while it runs, a geolocation request runs.
     */
    public void startUpdating() throws VelveTecClientException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            bluetoothListener.onBluetoothPermissionNotGranted("The Bluetooth scan permission is not granted");
            return;
        }
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            bluetoothListener.onBluetoothDisable("Bluetooth is off");
            return;
        }
        updating = true;
        requestGeolocation();
    }

    public void stopUpdating() {
        if (updating) {
            updating = false;
            currentRequest = null;
        }
        if (stopUpdatingListener != null) {
            stopUpdatingListener.onStopUpdating(Error.NONE, "Updating stopped");
        }
    }

    public boolean isUpdating() {
        return updating;
    }

    /**
     * The service runs until stopped. Its report to the VelveTec service is refused for the
     * licence.
     */
    public void startMyIpService(VelveTecClientIpChangeListener listener) {
        ipChangeListener = listener;
        myIpServiceRunning = true;
        network.execute(() -> {
            Error answer = sendToService();
            long timestamp = System.currentTimeMillis();
            mainHandler.post(() -> {
                if (myIpServiceRunning) {
                    ipChangeListener.onMyIpFailure(answer.getCode(), answer.getMessage(), timestamp);
                }
            });
        });
    }

    public void stopMyIpService() {
        myIpServiceRunning = false;
    }

    public boolean isMyIpServiceRunning() {
        return myIpServiceRunning;
    }

    /**
     * No success has come to acknowledge: the service refuses the licence.
     */
    public void ackMyIpSuccess() {
    }

    /**
     * The clock offset of the last network-time sync, in milliseconds.
     */
    public long getTimeDrift() throws VelveTecClientException {
        NtpTimeClient sync = timeSync;
        if (sync == null) {
            throw new VelveTecClientException(Error.NO_NETWORK_TIME);
        }
        return sync.helper.getOffset();
    }

    /**
     * The last sync's network time plus the time elapsed since, or null before any sync.
     */
    public Date getCurrentNetworkTime() {
        NtpTimeClient sync = timeSync;
        if (sync == null) {
            return null;
        }
        return new Date(sync.helper.getNetworkTime() + SystemClock.elapsedRealtime() - sync.helper.getResponseTicks());
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setUserSessionID(String userSessionID) {
        this.userSessionID = userSessionID;
    }

    public String getCurrentUserSessionID() {
        return userSessionID;
    }

    public void invalidateUserSession() {
        userSessionID = null;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setGeolocationReason(String geolocationReason) {
        this.geolocationReason = geolocationReason;
    }

    public void setUserPhoneNumber(String userPhoneNumber) {
        this.userPhoneNumber = userPhoneNumber;
    }

    public void setCarbonUrl(String carbonUrl, String carbonApiKey) {
        this.carbonUrl = carbonUrl;
        this.carbonApiKey = carbonApiKey;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public void setEventListener(VelveTecClientListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setDeviceConfigEventListener(VelveTecClientDeviceConfigListener deviceConfigEventListener) {
        this.deviceConfigEventListener = deviceConfigEventListener;
    }

    public void setBluetoothListener(VelveTecClientBluetoothListener bluetoothListener) {
        this.bluetoothListener = bluetoothListener;
    }

    public void setStopUpdatingListener(VelveTecClientStopUpdatingListener stopUpdatingListener) {
        this.stopUpdatingListener = stopUpdatingListener;
    }
}

// A stand-in for the VelveTec client SDK, which no registry serves: only what VelveTecSdkPlugin calls.
package com.velvetec.client;

public enum Error {
    NONE(0, "No error", false),
    UNEXPECTED(1, "Unexpected error", false),
    PERMISSIONS_NOT_GRANTED(2, "Permissions are not granted", false),
    LOCATION_SERVICES_DISABLED(3, "Location services are disabled", true),
    GEOLOCATION_IN_PROGRESS(4, "A geolocation is already in progress", true),
    NO_NETWORK_TIME(5, "The network time is not synchronised yet", true),
    LICENSE_REFUSED(6, "The license was refused", false);

    private final int code;
    private final String message;
    private final boolean needRetry;

    Error(int code, String message, boolean needRetry) {
        this.code = code;
        this.message = message;
        this.needRetry = needRetry;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isNeedRetry() {
        return needRetry;
    }
}

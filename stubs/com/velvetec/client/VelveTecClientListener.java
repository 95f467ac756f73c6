// A stand-in for the VelveTec client SDK, which no registry serves: only what VelveTecSdkPlugin calls.
package com.velvetec.client;

import java.util.Set;

public interface VelveTecClientListener {
    void onGeolocationAvailable(String message);

    void onGeolocationFailed(Error error, String payload);

    /**
     * Told which location providers are off; true fails the request.
     */
    boolean onLocationServicesDisabled(Set<IVelveTecClient.LocationServiceType> locationServiceTypeSet);
}

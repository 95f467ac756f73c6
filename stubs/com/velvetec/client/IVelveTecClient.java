// A stand-in for the VelveTec client SDK, which no registry serves: only what VelveTecSdkPlugin calls.
package com.velvetec.client;

public interface IVelveTecClient {
    /**
     * The location providers that a geolocation uses.
     */
    enum LocationServiceType {
        GPS,
        NETWORK
    }
}

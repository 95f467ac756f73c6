// A stand-in for the VelveTec client SDK, which no registry serves: only what VelveTecSdkPlugin calls.
package com.velvetec.client;

/**
 * The maker's list of codes is not here: each one holds the code it was made from.
 */
public final class CancelReason {
    private final String code;

    private CancelReason(String code) {
        this.code = code;
    }

    public static CancelReason fromCode(String code) {
        return code == null ? null : new CancelReason(code);
    }

    public String getCode() {
        return code;
    }
}

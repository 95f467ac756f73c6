// A stand-in for the VelveTec client SDK, which no registry serves: only what VelveTecSdkPlugin calls.
package com.velvetec.client;

/**
 * The maker's list of codes is not here: each one holds the code it was made from.
 */
public final class ReasonCode {
    private final String code;

    private ReasonCode(String code) {
        this.code = code;
    }

    public static ReasonCode fromCode(String code) {
        return code == null ? null : new ReasonCode(code);
    }

    public String getCode() {
        return code;
    }
}

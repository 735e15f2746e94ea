// Stand-in for Google Mobile Ads AdError.
package com.google.android.gms.ads;

public class AdError {
    private final int code;

    public AdError(int code, String message) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

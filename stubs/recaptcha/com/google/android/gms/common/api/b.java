// Stand-in for Google Play services' API exception, under its shrunk name (see c/c.java).
package com.google.android.gms.common.api;

public class b extends Exception {
    private final int statusCode;

    public b(int statusCode) {
        super("Verification failed: " + statusCode);
        this.statusCode = statusCode;
    }

    public int a() {
        return statusCode;
    }
}

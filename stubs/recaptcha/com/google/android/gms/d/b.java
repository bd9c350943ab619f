// Stand-in for Google Play services' success listener, under its shrunk name (see c/c.java).
package com.google.android.gms.d;

public interface b<T> {
    void a(T result);
}

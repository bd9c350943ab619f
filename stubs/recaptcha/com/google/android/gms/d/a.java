// Stand-in for Google Play services' failure listener, under its shrunk name (see c/c.java).
package com.google.android.gms.d;

public interface a {
    void a(Exception e);
}

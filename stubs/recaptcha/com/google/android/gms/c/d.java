// Stand-in for Google Play services' reCAPTCHA result holder, under its shrunk name (see c.java).
package com.google.android.gms.c;

public class d {
    /** A passed verification: b() is its token. */
    public static class a {
        private final String token;

        a(String token) {
            this.token = token;
        }

        public String b() {
            return token;
        }
    }
}

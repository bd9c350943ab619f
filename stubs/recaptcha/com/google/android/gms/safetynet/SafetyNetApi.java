// Stand-in for Google Play services' reCAPTCHA result holder (see SafetyNetClient.java).
package com.google.android.gms.safetynet;

public interface SafetyNetApi {
    /** A passed verification: getTokenResult() is its token. */
    class RecaptchaTokenResponse {
        private final String token;

        RecaptchaTokenResponse(String token) {
            this.token = token;
        }

        public String getTokenResult() {
            return token;
        }
    }
}

// Stand-in for the reCAPTCHA client of Google Play services, under the shrunk name that
// WidgetPrvdrConfigureActivity calls. Play services can't run here: every verification passes
// with a fresh random token, unless a test has called failNextVerification.
package com.google.android.gms.c;

import android.app.Activity;

import java.util.UUID;

public class c {
    private static volatile Integer nextFailure;

    /** Test hook: the next verification fails with a common.api.b carrying this status code. */
    public static void failNextVerification(int statusCode) {
        nextFailure = statusCode;
    }

    public static c a(Activity activity) {
        return new c();
    }

    /** Starts a verification for the site key; its outcome is handed to the listeners below. */
    public Verification a(String siteKey) {
        Integer failure = nextFailure;
        nextFailure = null;
        return new Verification(failure);
    }

    public static class Verification {
        private final Integer failure;

        Verification(Integer failure) {
            this.failure = failure;
        }

        /** Hands the token to the listener on the activity's main thread. */
        public Verification a(Activity activity, final com.google.android.gms.d.b<d.a> listener) {
            if (failure == null) {
                final String token = UUID.randomUUID().toString();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        listener.a(new d.a(token));
                    }
                });
            }
            return this;
        }

        /** Hands the failure to the listener on the activity's main thread. */
        public Verification a(Activity activity, final com.google.android.gms.d.a listener) {
            if (failure != null) {
                final int status = failure;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        listener.a(new com.google.android.gms.common.api.b(status));
                    }
                });
            }
            return this;
        }
    }
}

// Stand-in for the reCAPTCHA client of Google Play services, which can't run here: every
// verification passes with a fresh random token, unless a test has called failNextVerification.
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class SafetyNetClient {
    private static volatile Integer nextFailure;

    /** Test hook: the next verification fails with an ApiException carrying this status code. */
    public static void failNextVerification(int statusCode) {
        nextFailure = statusCode;
    }

    /** Starts a verification for the site key; its outcome is handed to the task's listeners. */
    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        Integer failure = nextFailure;
        nextFailure = null;
        if (failure == null) {
            return new Task<SafetyNetApi.RecaptchaTokenResponse>(new SafetyNetApi.RecaptchaTokenResponse(UUID.randomUUID().toString()), null);
        }
        return new Task<SafetyNetApi.RecaptchaTokenResponse>(null, new ApiException(failure));
    }
}

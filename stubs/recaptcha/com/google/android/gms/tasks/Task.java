// Stand-in for Google Play services' task (see safetynet/SafetyNetClient.java): it holds a finished
// outcome, a result or a failure, and hands it to the matching listener.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {
    private final TResult result;
    private final Exception failure;

    public Task(TResult result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    /** Hands the result to the listener on the activity's main thread. */
    public Task<TResult> addOnSuccessListener(Activity activity, final OnSuccessListener<? super TResult> listener) {
        if (failure == null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }

    /** Hands the failure to the listener on the activity's main thread. */
    public Task<TResult> addOnFailureListener(Activity activity, final OnFailureListener listener) {
        if (failure != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    listener.onFailure(failure);
                }
            });
        }
        return this;
    }
}

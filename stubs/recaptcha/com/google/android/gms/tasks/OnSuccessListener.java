// Stand-in for Google Play services' success listener (see safetynet/SafetyNetClient.java).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}

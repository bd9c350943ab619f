// Stand-in for Google Play services' failure listener (see safetynet/SafetyNetClient.java).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}

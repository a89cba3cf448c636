// Stand-in for the Google Play services Tasks API (not served by a registry here): failure callback.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}

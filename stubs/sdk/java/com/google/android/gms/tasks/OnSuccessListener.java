// Stand-in for the Google Play services Tasks API (not served by a registry here): success callback.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}

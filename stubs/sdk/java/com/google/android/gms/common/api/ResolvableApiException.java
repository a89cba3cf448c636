// Stand-in for Google Play services' ResolvableApiException (play-services-base, not served by a registry
// here): a failure the user can resolve on a screen that answers in onActivityResult.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {
    private final Intent resolution;

    public ResolvableApiException(int statusCode, String message, Intent resolution) {
        super(statusCode, message);
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(resolution, requestCode);
    }
}

// Stand-in for Google Play services' SmsRetrieverClient (play-services-auth-api-phone, needs Play services on
// a phone): there is no Play services here, so starting the retriever fails as it does on such a device.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {
    /** CommonStatusCodes.API_NOT_CONNECTED */
    private static final int API_NOT_CONNECTED = 17;

    SmsRetrieverClient() {
    }

    public Task<Void> startSmsRetriever() {
        return Tasks.forException(new ApiException(API_NOT_CONNECTED, "Google Play services não está disponível"));
    }
}

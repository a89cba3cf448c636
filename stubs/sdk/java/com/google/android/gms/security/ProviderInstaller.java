// Stand-in for Google Play services' ProviderInstaller (play-services-basement, needs Play services on a
// phone): there is no Play services security provider to install; the platform's own TLS provider is used.
package com.google.android.gms.security;

import android.content.Context;

public final class ProviderInstaller {
    private ProviderInstaller() {
    }

    public static void installIfNeeded(Context context) {
    }
}

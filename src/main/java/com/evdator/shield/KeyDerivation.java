package com.evdator.shield;

import android.content.Context;

final class KeyDerivation {

    private KeyDerivation() {}

    /** SHA-256 of the app's first APK signer certificate. */
    static byte[] firstSignerSha256(Context base) throws Exception {
        return ShieldGuard.currentCertDigests(base).get(0);
    }
}

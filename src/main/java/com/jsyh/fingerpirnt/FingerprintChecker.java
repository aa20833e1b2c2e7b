/*
 * Reports whether fingerprint authentication can be used right now, by asking the system
 * fingerprint service for a sensor and at least one enrolled finger.
 */
package com.jsyh.fingerpirnt;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

public class FingerprintChecker {
    private final FingerprintManager manager;

    public FingerprintChecker(Context context) {
        manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /** Sensor present and at least one fingerprint enrolled. */
    public boolean isFingerprintAvailable() {
        try {
            // A missing service or a SecurityException both yield false.
            return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }
}

/*
 * Handles fingerprint results when listening restarts in onResume: a failed read vibrates 200 ms
 * and counts an attempt through takeSelfie, and a success posts the unlock through scheduleHide.
 */
package secret.applock;

import secret.hide.calculator.FingerprintAuthCallback;

class FingerprintCallback implements FingerprintAuthCallback.FingerprintResultListener {
    final AppLockActivity activity;
    @Override
    public void onAuthFailed() {
        activity.vibrator.vibrate(200);
        activity.takeSelfie();
    }

    @Override
    public void onAuthSucceeded() {
        activity.scheduleHide();
    }

    FingerprintCallback(AppLockActivity appLockActivity) {this.activity=appLockActivity;}
}

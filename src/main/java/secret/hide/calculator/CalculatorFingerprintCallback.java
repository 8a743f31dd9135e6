/*
 * Fingerprint result listener that CalculatorActivity passes when it restarts authentication in
 * onStart: a failed match vibrates for 100 ms, and a match opens the loading screen unless
 * "hideAd" is set, otherwise the item screen.
 */
package secret.hide.calculator;

class CalculatorFingerprintCallback implements FingerprintAuthCallback.FingerprintResultListener {
    final CalculatorActivity calculatorActivity;

    @Override
    public void onAuthFailed() {
        this.calculatorActivity.vibrator.vibrate(100L);
    }

    @Override
    public void onAuthSucceeded() {
        if (!this.calculatorActivity.prefs.getBoolean("hideAd", false)) {
            this.calculatorActivity.openLoadingScreen();
        } else {
            this.calculatorActivity.openAllItemsScreen();
        }
    }

    CalculatorFingerprintCallback(CalculatorActivity calculatorActivity) {
        this.calculatorActivity = calculatorActivity;
    }
}

/*
 * Bridges FingerprintManager to a two-method listener: authenticate stores the listener, installs
 * a fresh CancellationSignal and starts a scan with this object as the system callback. Success
 * and failure are forwarded to the listener, while errors and help messages are dropped.
 */
package secret.hide.calculator;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
    public FingerprintResultListener callback;
    CancellationSignal cancelSignal;
    /**
     * Set only by cancelAuthentication and cleared whenever a new signal is made; it is checked
     * before a success is passed on, so a late success after cancelling is not reported.
     */
    private boolean selfCancelled;

    public interface FingerprintResultListener {
        void onAuthFailed();

        void onAuthSucceeded();
    }

    public void resetCancellation() {
        this.cancelSignal = new CancellationSignal();
        this.selfCancelled = false;
    }

    public void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject crypto, FingerprintResultListener callback) {
        this.callback = callback;
        this.cancelSignal = new CancellationSignal();
        this.selfCancelled = false;
        manager.authenticate(crypto, this.cancelSignal, 0, this, null);
    }

    public void cancelAuthentication() {
        if (this.cancelSignal != null) {
            this.selfCancelled = true;
            this.cancelSignal.cancel();
            // Nulling the signal makes a second cancel call do nothing until authenticate or
            // resetCancellation creates a new one.
            this.cancelSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (!this.selfCancelled) {
            this.callback.onAuthSucceeded();
        }
    }

    @Override
    public void onAuthenticationFailed() {
        this.callback.onAuthFailed();
    }
}

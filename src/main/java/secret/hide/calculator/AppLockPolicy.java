package secret.hide.calculator;

/**
 * One flag that a screen sets before it opens a system screen or another app on purpose (a
 * picker, the settings, a share target), so that its onStop timer does not close the app while
 * the user is away; the screen clears it when it is back, and so does the return of the process
 * to the foreground.
 */
public final class AppLockPolicy {
    private static volatile boolean externalActivityAllowed;

    private AppLockPolicy() {
    }

    public static void allowExternalActivity() {
        externalActivityAllowed = true;
    }

    public static void resetExternalActivity() {
        externalActivityAllowed = false;
    }

    public static boolean isExternalActivityAllowed() {
        return externalActivityAllowed;
    }

    /** The process is in front again: the allowance given before it left has been used. */
    public static void applyLock() {
        resetExternalActivity();
    }
}

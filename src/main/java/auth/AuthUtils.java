package auth;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/** Sets up Firebase for the app before its services are used. */
public final class AuthUtils {
    private AuthUtils() {
    }

    public static void init(Context context) {
        FirebaseApp.initializeApp(context);
    }
}

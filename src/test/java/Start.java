/*
 * Boots the app as Robolectric loads it from the manifest, takes the launch intent the package
 * manager reports, and builds that activity to the resumed state. It then renders the window at
 * 1080 by 2280 into a PNG and walks the view tree printing visible texts. Native graphics mode
 * makes the drawing produce real pixels rather than a blank bitmap.
 */
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does: the manifest's Application, then its MAIN/LAUNCHER activity,
 * created, started and resumed. Saves the screen to target/screens/start.png and prints the texts
 * on it. Run with: mvn -q test -Dtest=Start -DredirectOutput=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With no MAIN/LAUNCHER activity in the manifest this is null, and the next line throws
        // NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass makes a launcher that is not an Activity fail here with ClassCastException
        // rather than inside Robolectric.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Launcher: " + launcher.getName());

        // Measuring and laying out by hand gives the decor view a fixed size before draw; the
        // bitmap has the same size, so nothing is cropped or left empty.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2280);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen: " + out.getAbsolutePath());
        printTexts(root);
    }

    /**
     * Depth-first, parents before children. A view that is not VISIBLE is skipped with its whole
     * subtree, and TextView subclasses such as buttons are printed too when their text is not
     * empty.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

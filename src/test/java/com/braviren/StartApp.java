package com.braviren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README: mvn -q -B test -Dtest=StartApp); not a test, so its name is not one
 * the test run picks (*Test). It runs the app as Android would, with Robolectric as its host,
 * against the backend of stubs/parse-server: starts the launcher activity with the launcher's
 * intent, runs the main looper (its clock at the pace of real time) until the screen starts another
 * activity or holds still for 5 seconds, the backend having answered, and follows each activity
 * started; for each screen it prints the activity, its title and its visible text, and saves a
 * picture of it in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // This is null when the manifest has no launcher activity, and then the loop does nothing.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        File screens = new File("target/screens");
        screens.mkdirs();
        // Each pass handles one screen: intent becomes the activity this screen started, or stays
        // null after 5 quiet seconds, which ends the run.
        for (int n = 1; intent != null; n++) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Cleared so the wait below stops only on an activity this screen starts.
            intent = null;
            String shown = "";
            // still is reset whenever the visible text changes, so the 5 seconds count from the
            // last change, not from the start.
            for (long still = System.currentTimeMillis(); intent == null && System.currentTimeMillis() - still < 5000; ) {
                // Advances the looper's clock by 100 ms while the sleep lets 100 ms of real time
                // pass, keeping posted delays in step with the backend's real answers.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                intent = shadowOf(activity).getNextStartedActivity();
                String now = String.join("\n", visibleText(activity.getWindow().getDecorView(), new ArrayList<String>()));
                if (!now.equals(shown)) {
                    shown = now;
                    still = System.currentTimeMillis();
                }
            }
            View decor = activity.getWindow().getDecorView();
            // The size comes from setup()'s layout pass; a zero width or height would make
            // createBitmap throw.
            Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(picture));
            // For example "1-SplashScreenActivity.png" for the first screen.
            File png = new File(screens, n + "-" + screen.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== " + n + ". " + screen.getName() + " (" + png + ")\ntitle: " + activity.getTitle() + "\n" + shown + "\n");
        }
    }

    /**
     * Depth first, in child order: a view that is not shown hides its whole subtree, and empty
     * text is skipped.
     */
    private static List<String> visibleText(View view, List<String> text) {
        if (!view.isShown()) {
            return text;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.add(((TextView) view).getText().toString());
        } else if (view instanceof WebView) {
            text.add("[web page " + ((WebView) view).getUrl() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleText(((ViewGroup) view).getChildAt(i), text);
            }
        }
        return text;
    }
}

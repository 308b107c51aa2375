// README's start command: starts one activity of the app the way Android would, under
// Robolectric (the host), with the stand-in servers running; prints the texts on its screen and
// writes a PNG screenshot. Run through surefire (-Dtest=StartApp), so it shares the tests'
// settings (stubs/hosts and the data folder in the pom's argLine).
//   -Dapp.activity=<class>   the activity (default: the launcher, MainActivity)
//   -Dapp.extras='name=text;count:int=3;flag:bool=true'   string, int and boolean extras
//   -Dapp.language=<code>    the dictionary language, as if chosen in the language chooser
//   -Dapp.screenshot=<path>  where the PNG goes (default target/screen.png)
//   -Dapp.seconds=<n>        longest wait for the screen to settle (default 30)
//   -Dapp.taps='text;text;back;wait 8'   then taps, one after another, what shows each text
//                            (UserTaps), following the screens they open, or waits n seconds;
//                            the last screen is printed
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.prepare();
        String language = System.getProperty("app.language");
        if (language != null)
            com.elvetra.libs.data.AppPrefs.setCodeLanguage(RuntimeEnvironment.getApplication(), language);
        String name = System.getProperty("app.activity", "bibo.bbc.learn.english.MainActivity");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        String extras = System.getProperty("app.extras", "");
        for (String pair : extras.split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0)
                continue;
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1);
            if (key.endsWith(":int"))
                intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value.trim()));
            else if (key.endsWith(":bool"))
                intent.putExtra(key.substring(0, key.length() - 5), Boolean.parseBoolean(value.trim()));
            else
                intent.putExtra(key, value);
        }
        @SuppressWarnings("unchecked")
        ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup();
        Activity activity = controller.get();
        int seconds = Integer.parseInt(System.getProperty("app.seconds", "30"));
        settle(activity, seconds);
        UserTaps user = new UserTaps(controller);
        for (String step : System.getProperty("app.taps", "").split(";")) {
            if (step.trim().isEmpty())
                continue;
            if (step.trim().matches("wait \\d+")) {
                settle(activity, seconds, Integer.parseInt(step.trim().substring(5)));
                continue;
            }
            System.out.println("=== tap " + step.trim());
            if (!user.tap(step.trim())) {
                System.out.println("=== nothing shows " + step.trim());
                break;
            }
            activity = user.current();
            settle(activity, seconds);
        }
        name = activity.getClass().getName();

        System.out.println("=== " + name + (activity.isFinishing() ? " (finished)" : ""));
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.print(texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog");
            StringBuilder dialogTexts = new StringBuilder();
            collectTexts(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.print(dialogTexts);
        }
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null)
            System.out.println("=== started " + next);

        File png = new File(System.getProperty("app.screenshot", "target/screen.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("=== screenshot " + png);
    }

    /**
     * Runs the main looper, its clock moving with real time and a frame drawn at each step as the
     * device's screen would (so animations run), until no list is loading any more and the
     * screen's texts stop changing for two seconds (and at least minSeconds have passed).
     */
    static void settle(Activity activity, int seconds) throws InterruptedException {
        settle(activity, seconds, 0);
    }

    static void settle(Activity activity, int seconds, int minSeconds) throws InterruptedException {
        long start = System.currentTimeMillis();
        long end = start + Math.max(seconds, minSeconds) * 1000L;
        String last = null;
        long stableSince = System.currentTimeMillis();
        Bitmap frame = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View root = activity.getWindow().getDecorView();
            if (root.isAttachedToWindow() && root.getWidth() > 0 && root.getHeight() > 0) {
                if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
                    frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                // A frame's drawing time, which ViewRootImpl sets on a device before each frame.
                ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
                root.draw(new Canvas(frame));
            }
            StringBuilder now = new StringBuilder();
            collectTexts(activity.getWindow().getDecorView(), now);
            if (!now.toString().equals(last)) {
                last = now.toString();
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 2000 && System.currentTimeMillis() - start >= minSeconds * 1000L
                    && !loading(activity.getWindow().getDecorView())) {
                return;
            }
            Thread.sleep(100);
        }
    }

    /** Whether a spinning progress bar shows (a list still loading). */
    static boolean loading(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return false;
        if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate())
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (loading(((ViewGroup) view).getChildAt(i)))
                    return true;
        return false;
    }

    static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                out.append(text.toString().trim()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectTexts(group.getChildAt(i), out);
        }
    }
}

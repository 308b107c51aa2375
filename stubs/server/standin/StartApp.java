// README's start command: starts one activity of the app the way Android would, under
// Robolectric (the host), with the stand-in servers running; prints the texts on its screen and
// writes a PNG screenshot. Run through surefire (-Dtest=StartApp), so it shares the tests'
// settings (stubs/hosts and the data folder in the pom's argLine).
//   -Dapp.activity=<class>   the activity (default: the launcher, MainActivity)
//   -Dapp.extras='name=text;count:int=3;flag:bool=true;data:bytes=<file>;entry:ser=<file>'
//                            string, int, boolean, byte-array (a file's bytes) and serialized
//                            (the object stored in a file) extras
//   -Dapp.language=<code>    the dictionary language, as if chosen in the language chooser
//   -Dapp.screenshot=<path>  where the PNG goes (default target/screen.png)
//   -Dapp.seconds=<n>        longest wait for the screen to settle (default 30)
//   -Dapp.taps='text;text;back;wait 8'   then taps, one after another, what shows each text
//                            (UserTaps), following the screens they open, or waits n seconds;
//                            the last screen is printed
//   -Dapp.actions='type:edt_email=a@b.example;click:btn_login;follow'   what a user then does,
//                            by view id, in order (see act)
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(HostRunner.class)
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
            else if (key.endsWith(":bytes"))
                intent.putExtra(key.substring(0, key.length() - 6), java.nio.file.Files.readAllBytes(new File(value.trim()).toPath()));
            else if (key.endsWith(":ser"))
                intent.putExtra(key.substring(0, key.length() - 4), (java.io.Serializable) new java.io.ObjectInputStream(
                        new java.io.FileInputStream(value.trim())).readObject());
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
        activity = act(activity, System.getProperty("app.actions", ""));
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

    /**
     * Does what a user does, in order, letting the screen settle after each: type:<view id>=<text>,
     * click:<view id> (a view of the screen or of its latest dialog), grant:<permission> (as if
     * the user allowed it), pick:<file> (the activity started for a result answers RESULT_OK with
     * that file's Uri), follow (the activity the screen started becomes the screen).
     */
    static Activity act(Activity activity, String actions) throws Exception {
        for (String action : actions.split(";")) {
            String verb = action.replaceFirst(":.*", "").trim(), arg = action.replaceFirst("^[^:]*:?", "");
            if (verb.equals("type") || verb.equals("click")) {
                String name = arg.replaceFirst("=.*", "");
                View view = findView(activity.getWindow().getDecorView(), name);
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (view == null && dialog != null && dialog.isShowing())
                    view = findView(dialog.getWindow().getDecorView(), name);
                if (view == null)
                    throw new IllegalArgumentException("no view " + name);
                if (verb.equals("type"))
                    ((TextView) view).setText(arg.substring(name.length() + 1));
                else
                    view.performClick();
            } else if (verb.equals("grant")) {
                shadowOf(activity.getApplication()).grantPermissions("android.permission." + arg);
            } else if (verb.equals("pick")) {
                Intent picked = new Intent().setData(android.net.Uri.fromFile(new File(arg).getAbsoluteFile()));
                shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                        Activity.RESULT_OK, picked);
            } else if (verb.equals("follow")) {
                Intent next = shadowOf(activity).getNextStartedActivity();
                @SuppressWarnings("unchecked")
                Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
                activity = Robolectric.buildActivity(type, next).setup().get();
            } else if (!verb.isEmpty()) {
                throw new IllegalArgumentException("unknown action " + action);
            }
            settleWithTasks(activity);
        }
        return activity;
    }

    /** settle, then again while an AsyncTask (the app's HTTP calls) runs or its answer waits. */
    static void settleWithTasks(Activity activity) throws InterruptedException {
        java.util.concurrent.ThreadPoolExecutor tasks =
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 60000;
        do {
            settle(activity, 30);
        } while ((tasks.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < end);
    }

    /** The view of that id name (the app's ids, then Android's) under root, or null. */
    static View findView(View root, String name) {
        android.content.res.Resources res = root.getResources();
        int id = res.getIdentifier(name, "id", root.getContext().getPackageName());
        View view = id == 0 ? null : root.findViewById(id);
        id = res.getIdentifier(name, "id", "android");
        return view != null || id == 0 ? view : root.findViewById(id);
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

/*
 * Subclasses build activities through Robolectric and then call waitFor until the app's background
 * loads have reached the views. The helpers that follow read from what those loads produce: the
 * MainActivity pager's tabs, RecyclerView rows, TextView text, the queue of started activities and
 * the latest alert dialog. prepareHost runs before every test, so each one starts from the same
 * language setting and a closed favourites database.
 */
package bibo.bbc.learn.english;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import bibo.bbc.learn.english.db.FavoriteDbHelper;

import com.elvetra.libs.data.AppPrefs;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the app's tests share: the host prepared (stand-in servers, lesson address, media player),
 * a dictionary language already chosen, and waiting for background work by running the main
 * looper with its clock moving.
 */
public abstract class AppTestBase {
    /**
     * The application context, set anew in prepareHost before each test; subclasses pass it to
     * FavoriteDbHelper, AppPrefs and the system services.
     */
    Context context;

    @Before
    public void prepareHost() throws Exception {
        standin.Host.prepare();
        context = RuntimeEnvironment.getApplication();
        // A non-empty language keeps MainActivity from asking for one;
        // theFirstRunAsksForTheLanguage clears it to get that dialog.
        AppPrefs.setCodeLanguage(context, "vi");
        // The helper keeps one open database for the whole process; each test has a new one.
        new FavoriteDbHelper(context).closeDatabase();
    }

    /**
     * Polls the condition against a wall-clock deadline of 15 seconds, idling 50 ms between
     * checks; a condition that turns true on the third check costs about 100 ms.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            idle(50);
        }
    }

    /**
     * Runs the main-looper tasks due within ms of simulated time, then sleeps the same real time
     * so work on other threads can move on; an interrupt is rethrown unchecked.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    MainActivity startMain() {
        // setup() takes the activity through create, start and resume before the wait begins.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Callers read rows right after this, so the wait covers both the first tab's data and at
        // least one laid-out row.
        waitFor(() -> lessonTab(main, 0).adapter != null && lessonTab(main, 0).recyclerView.getChildCount() > 0);
        return main;
    }

    static LessonListFragment lessonTab(MainActivity main, int position) {
        // Position 0 is the first tab of whatever category is shown.
        return (LessonListFragment) main.pagerAdapter.getItem(position);
    }

    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position with no bound holder, so this
        // needs the row to be laid out first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static Intent nextStarted(Class<?> activity) {
        Intent intent;
        // Drains the app's queue of started activities, dropping those for other classes; an
        // intent taken here is gone for later calls, and null means no match was queued.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName()))
                return intent;
        return null;
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog was shown or the latest one is dismissed, so waitFor can poll
        // this until a message appears.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}

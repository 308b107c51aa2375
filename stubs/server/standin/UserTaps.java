// The start command's user (-Dapp.taps): taps what a user would tap, named by the text it shows,
// and follows the screens the taps open. Part of the start command, not of the app.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

class UserTaps {
    /** The screens opened so far, through their controllers (a recreated screen is a new activity). */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

    UserTaps(ActivityController<? extends Activity> first) {
        screens.add(first);
    }

    Activity current() {
        return screens.get(screens.size() - 1).get();
    }

    /**
     * One step: "back" presses back; otherwise taps the view showing text (or described by it) in
     * the dialog on top, else on the screen (a closed drawer's items count), else picks the options
     * menu item titled text. Then follows an activity the step started, or returns to the screen
     * below one the step finished. Returns false when nothing carries the text.
     */
    boolean tap(String text) throws Exception {
        Activity activity = current();
        if (text.equals("back")) {
            activity.onBackPressed();
        } else {
            Dialog dialog = ShadowDialog.getLatestDialog();
            View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
            View view = find(root, text, true);
            if (view != null)
                click(view);
            else if (clickListItem(root, text))
                view = root;
            else if ((view = find(root, text, false)) != null)
                click(view);
            else if (!pickMenuItem(activity, text))
                return false;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("=== started " + next);
            Class<?> screen = next.getComponent() == null ? null : classOf(next.getComponent().getClassName());
            if (screen != null && Activity.class.isAssignableFrom(screen)) {
                @SuppressWarnings("unchecked")
                ActivityController<Activity> opened = Robolectric.buildActivity((Class<Activity>) screen, next).setup();
                screens.add(opened);
                return true;
            }
        }
        while (screens.size() > 1 && current().isFinishing())
            screens.remove(screens.size() - 1);
        return true;
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Taps the row of a list whose item is text, scrolled out of sight or not. */
    private static boolean clickListItem(View view, String text) {
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (clickListItem(((ViewGroup) view).getChildAt(i), text))
                    return true;
        }
        return false;
    }

    /** The first view with that text or description; with visibleOnly false, hidden ones too. */
    private static View find(View view, String text, boolean visibleOnly) {
        if (view.getVisibility() == View.GONE || (visibleOnly && view.getVisibility() != View.VISIBLE))
            return null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim()))
            return view;
        if (view.getContentDescription() != null && text.equals(view.getContentDescription().toString()))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, visibleOnly);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Clicks the view or the nearest clickable one holding it; a list row through its list. */
    private static void click(View view) {
        for (View v = view; v != null; ) {
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable() || v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            v = parent instanceof View ? (View) parent : null;
        }
        view.performClick();
    }

    private static boolean pickMenuItem(Activity activity, String title) {
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = findItem(menu, title);
        if (item == null)
            return false;
        activity.onOptionsItemSelected(item);
        return true;
    }

    private static MenuItem findItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle())))
                return item;
            if (item.hasSubMenu()) {
                MenuItem found = findItem(item.getSubMenu(), title);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}

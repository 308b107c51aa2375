package com.elvetra.libs.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elvetra.libs.common.PrefsStore;
import com.elvetra.libs.entry_account.User;
import com.elvetra.libs.entry_account.UserData;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** What the account tests share: waiting for background work, and a signed-in user. */
class Accounts {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds (at most 20 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The message of the latest alert dialog, "" when none shows. */
    static String dialogMessage() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Runs one User call and waits for its answer on the main looper. */
    static Message answer(UserCall call) throws Exception {
        final Message[] answer = new Message[1];
        call.run(new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                answer[0] = Message.obtain(msg);
                return true;
            }
        }));
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    interface UserCall {
        void run(Handler handler);
    }

    /** Signs up a new e-mail account through User and stores it as the app's signed-in user. */
    static UserData signUpAndStore(String email) throws Exception {
        final UserData data = new UserData(email, "secret99");
        data.fullname = "Test " + email;
        answer(h -> new User(data).sigup(h));
        assertTrue(data.userStatus == 1);
        PrefsStore.saveBoolean(context(), UserData.PREFS_LOG_IN, true);
        PrefsStore.saveObject(context(), UserData.PREFS_USER, data);
        return data;
    }
}

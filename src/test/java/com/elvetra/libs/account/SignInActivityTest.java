/*
 * Signs in through SignInActivity in each of its ways: e-mail and password by button or by Enter,
 * and by Facebook and by Google. It also covers the refusals for a wrong password, no network and
 * invalid input. The type_signin extra decides what follows a success: type 1 opens
 * AccountActivity and finishes, while type 2 only finishes. Success is detected by polling
 * UserData.isLogin, and errors by reading the latest alert dialog's message through
 * Accounts.dialogMessage.
 */
package com.elvetra.libs.account;

import static com.elvetra.libs.account.Accounts.context;
import static com.elvetra.libs.account.Accounts.dialogMessage;
import static com.elvetra.libs.account.Accounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvetra.libs.R;
import com.elvetra.libs.entry_account.UserData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.HostRunner;

@RunWith(HostRunner.class)
public class SignInActivityTest {

    @Before
    public void host() throws Exception {
        Host.prepare();
    }

    /**
     * type_signin chooses what follows a login: 1 opens the account screen, 2 just closes.
     */
    private static SignInActivity open(int type) {
        Intent intent = new Intent(context(), SignInActivity.class).putExtra("type_signin", type);
        return Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
    }

    private static void type(SignInActivity activity, String email, String password) {
        ((TextView) activity.findViewById(R.id.edt_email)).setText(email);
        ((TextView) activity.findViewById(R.id.edt_password)).setText(password);
    }

    /**
     * Login finishes in a background request, so this waits for the login flag before reading the
     * stored user.
     */
    private static UserData signedIn() throws Exception {
        waitFor(() -> UserData.isLogin(context()));
        return UserData.getUserData(context());
    }

    @Test
    public void theRightPasswordSignsInAndOpensTheAccount() throws Exception {
        SignInActivity activity = open(1);
        type(activity, "mai.tran@example.com", "secret123");
        activity.findViewById(R.id.btn_login).performClick();
        UserData user = signedIn();
        assertEquals("Mai Tran", user.fullname);
        assertEquals(1, user.userStatus);
        // A non-empty access token shows the server's answer was stored, not only the typed
        // fields.
        assertFalse(user.accessToken.isEmpty());
        assertEquals(AccountActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void enterSignsInAndTypeTwoOnlyCloses() throws Exception {
        SignInActivity activity = open(2);
        type(activity, "mai.tran@example.com", "secret123");
        // Enter on the password field alone triggers the login, without the button.
        activity.findViewById(R.id.edt_password).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        signedIn();
        waitFor(activity::isFinishing);
        // With type 2, no other activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordShowsItsMessage() throws Exception {
        SignInActivity activity = open(2);
        type(activity, "mai.tran@example.com", "secret124");
        activity.findViewById(R.id.btn_login).performClick();
        // This password differs from the right one by one character; the wait ends on the failure
        // message, and the user stays signed out with the screen still open.
        waitFor(() -> dialogMessage().equals(activity.getString(R.string.login_fail_username_password)));
        assertFalse(UserData.isLogin(context()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noNetworkShowsItsMessage() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the activity report that there is no network. The message is
        // asserted without waiting, so the check happens before any request.
        shadowOf(cm).setActiveNetworkInfo(null);
        SignInActivity activity = open(2);
        type(activity, "mai.tran@example.com", "secret123");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(activity.getString(R.string.error_no_network), dialogMessage());
    }

    @Test
    public void aBadEmailOrAShortPasswordKeepsLoginOff() throws Exception {
        SignInActivity activity = open(2);
        ImageView emailMark = activity.findViewById(R.id.img_correct_email);
        ImageView passwordMark = activity.findViewById(R.id.img_correct_password);
        // An e-mail with no domain disables login and marks the e-mail incorrect, and tapping the
        // mark shows the reason.
        type(activity, "mai.tran@", "secret123");
        assertFalse(activity.findViewById(R.id.btn_login).isEnabled());
        assertEquals(R.drawable.ic_incorrect, shadowOf(emailMark.getDrawable()).getCreatedFromResId());
        emailMark.performClick();
        assertEquals(activity.getString(R.string.email_incorrect), dialogMessage());

        // Five characters is one too few: login stays disabled and the password mark shows
        // incorrect.
        type(activity, "mai.tran@example.com", "12345");
        assertFalse(activity.findViewById(R.id.btn_login).isEnabled());
        assertEquals(R.drawable.ic_correct, shadowOf(emailMark.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_incorrect, shadowOf(passwordMark.getDrawable()).getCreatedFromResId());
        // Clicking the disabled button must not sign in; the sleep and idle give a wrongly started
        // request time to take effect.
        activity.findViewById(R.id.btn_login).performClick();
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(UserData.isLogin(context()));

        // Six characters is the shortest password accepted.
        type(activity, "mai.tran@example.com", "123456");
        assertTrue(activity.findViewById(R.id.btn_login).isEnabled());
        assertEquals(R.drawable.ic_correct, shadowOf(passwordMark.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void facebookSignsInItsAccount() throws Exception {
        SignInActivity activity = open(1);
        activity.findViewById(R.id.btn_facebook_login).performClick();
        UserData user = signedIn();
        // userType 1 marks a Facebook account, whose avatar link is built from its id by
        // getFacebookAvatar.
        assertEquals(1, user.userType);
        assertEquals("Lan Nguyen", user.fullname);
        assertEquals("lan.nguyen@example.com", user.email);
        assertEquals("Hanoi, Vietnam", user.location);
        assertEquals(1, user.gender);
        assertEquals(UserData.getFacebookAvatar("100004567890123"), user.avatarLink);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void googleSignsInItsAccount() throws Exception {
        // GET_ACCOUNTS is granted so that no permission explanation stops the Google flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        SignInActivity activity = open(1);
        activity.findViewById(R.id.btn_google_login).performClick();
        UserData user = signedIn();
        // userType 2 marks a Google account.
        assertEquals(2, user.userType);
        assertEquals("Minh Pham", user.fullname);
        assertEquals("minh.pham@example.com", user.email);
        assertEquals("Da Nang", user.location);
        assertEquals(0, user.gender);
        assertEquals("https://lh3.googleusercontent.com/a/minh-pham/photo.png", user.avatarLink);
    }
}

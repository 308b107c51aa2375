/*
 * Creates accounts through SignUpActivity and checks where each path ends. A valid form stores the
 * user and opens AccountActivity, and a Facebook sign-in restores a backup made earlier. Social
 * sign-ins that cannot go on close their progress and show the failure, while mismatched passwords
 * or a taken e-mail are refused. Some tests swap the standin.data system property to change what
 * Host serves; DATA holds its starting value, and the @After method puts it back.
 */
package com.elvetra.libs.account;

import static com.elvetra.libs.account.Accounts.answer;
import static com.elvetra.libs.account.Accounts.context;
import static com.elvetra.libs.account.Accounts.dialogMessage;
import static com.elvetra.libs.account.Accounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.elvetra.libs.R;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.entry_account.User;
import com.elvetra.libs.entry_account.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.Host;
import standin.HostRunner;

@RunWith(HostRunner.class)
public class SignUpActivityTest {
    /**
     * Read once when the class loads, before any test changes the property.
     */
    private static final String DATA = System.getProperty("standin.data");

    @Before
    public void host() throws Exception {
        Host.prepare();
    }

    /**
     * Builds a fresh activity and fills every field; the name is fixed, so only the e-mail and
     * passwords vary.
     */
    private static SignUpActivity fill(String email, String password, String repeated) {
        SignUpActivity activity = Robolectric.setupActivity(SignUpActivity.class);
        ((TextView) activity.findViewById(R.id.edt_email)).setText(email);
        ((TextView) activity.findViewById(R.id.edt_password)).setText(password);
        ((TextView) activity.findViewById(R.id.edt_repassword)).setText(repeated);
        ((TextView) activity.findViewById(R.id.edt_name)).setText("An Le");
        return activity;
    }

    private static void assertOpensAccount(SignUpActivity activity) throws Exception {
        // The account screen starts after a background request, so this waits until an activity
        // has been started before taking it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(UserData.isLogin(context()));
    }

    @Test
    public void signUpStoresTheUserAndOpensTheAccount() throws Exception {
        SignUpActivity activity = fill("an.le@example.com", "hello123", "hello123");
        activity.findViewById(R.id.btn_create).performClick();
        assertOpensAccount(activity);
        UserData stored = UserData.getUserData(context());
        assertEquals("an.le@example.com", stored.email);
        assertEquals("An Le", stored.fullname);
        // userType 3 marks an e-mail account, beside 1 and 2 for the social ones.
        assertEquals(3, stored.userType);
        assertFalse(stored.accessToken.isEmpty());
        assertNull("a new account has no backup, and that is no failure", ShadowToast.getLatestToast());
    }

    @Test
    public void facebookSignInFromSignUpRestoresTheBackup() throws Exception {
        // the Facebook account saved its settings on another device
        UserData facebook = new UserData("100004567890123", "Lan Nguyen", "", "", 1, "", 0, 1, "", 0, "vi", "");
        // Logs this account in and posts a backup holding "fr", then clears the local language, so
        // "fr" can come back only through the restore.
        answer(h -> new User(facebook).login(h, context()));
        AppPrefs.setCodeLanguage(context(), "fr");
        // An arg1 of 1 confirms that the backup was posted.
        assertEquals(1, answer(h -> new User(facebook).backupPostData(context(), h)).arg1);
        AppPrefs.setCodeLanguage(context(), "");

        SignUpActivity activity = Robolectric.setupActivity(SignUpActivity.class);
        activity.findViewById(R.id.btn_facebook_login).performClick();
        assertOpensAccount(activity);
        assertEquals("fr", AppPrefs.getCodeLanguage(context()));
        assertEquals("Lan Nguyen", UserData.getUserData(context()).fullname);
    }

    @Test
    public void aSocialSignInThatCannotGoOnClosesItsProgress() throws Exception {
        // Google: the permission's explanation is cancelled
        SignUpActivity activity = Robolectric.setupActivity(SignUpActivity.class);
        activity.findViewById(R.id.btn_google_login).performClick();
        // Cancelling the permission explanation must leave no dialog showing, including the
        // progress that the click opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog.isShowing());

        // Google gives no person (its profile cannot be read)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // A data folder holding only an empty google.json leaves Google without a readable
        // profile, so the sign-in ends on the cannot-connect message.
        System.setProperty("standin.data", standInData("accounts/google.json"));
        activity.findViewById(R.id.btn_google_login).performClick();
        waitFor(() -> dialogMessage().equals(activity.getString(R.string.login_fail_can_not_connected)));

        // Facebook's profile request answers with an error (the account is gone once signed in)
        System.setProperty("standin.data", DATA);
        // The empty folder is prepared now, but a main-looper post switches it in only after the
        // click. The sign-in starts on the normal data, and the later profile request finds
        // nothing.
        String gone = standInData();
        SignUpActivity facebook = Robolectric.setupActivity(SignUpActivity.class);
        facebook.findViewById(R.id.btn_facebook_login).performClick();
        new Handler(Looper.getMainLooper()).post(() -> System.setProperty("standin.data", gone));
        waitFor(() -> dialogMessage().equals(facebook.getString(R.string.login_fail_can_not_connected)));
        assertFalse(UserData.isLogin(context()));
    }

    /** A data folder for the sign-in stand-ins holding only those files, empty. */
    private static String standInData(String... files) throws Exception {
        // Each named file is created empty, with its parent folders, in a new temporary folder;
        // with no names, the folder stays empty.
        File folder = Files.createTempDirectory("standin").toFile();
        for (String file : files) {
            new File(folder, file).getParentFile().mkdirs();
            new File(folder, file).createNewFile();
        }
        return folder.getPath();
    }

    /**
     * The property is process-wide, so it is restored after every test, including one that fails
     * midway, to keep it from leaking into later tests.
     */
    @After
    public void data() {
        System.setProperty("standin.data", DATA);
    }

    @Test
    public void passwordsThatDifferOrATakenEmailAreRefused() throws Exception {
        // The repeated password differs by one character, which disables Create and marks the
        // repeat incorrect.
        SignUpActivity activity = fill("bao@example.com", "hello123", "hello124");
        assertFalse(activity.findViewById(R.id.btn_create).isEnabled());
        activity.findViewById(R.id.img_correct_repassword).performClick();
        assertEquals(activity.getString(R.string.re_password_incorrect), dialogMessage());
        // Clicking the disabled button must start nothing.
        activity.findViewById(R.id.btn_create).performClick();
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // This e-mail is the one that signs in successfully in the sign-in tests, so it is already
        // taken and sign-up is refused with signup_fail.
        SignUpActivity taken = fill("mai.tran@example.com", "hello123", "hello123");
        taken.findViewById(R.id.btn_create).performClick();
        waitFor(() -> dialogMessage().equals(taken.getString(R.string.signup_fail)));
        assertFalse(UserData.isLogin(context()));
    }
}

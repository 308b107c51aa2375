/*
 * Exercises AccountActivity for a signed-in user made by Accounts.signUpAndStore. Each profile
 * edit (address, gender, birthday, avatar) is made through the activity's dialogs and then read
 * back from the stored UserData. Sign-out is checked both after a posted backup and after a failed
 * one, and coins are checked for being sent and then cleared. Background requests are awaited with
 * waitFor, which idles the main looper until its condition holds.
 */
package com.elvetra.libs.account;

import static com.elvetra.libs.account.Accounts.answer;
import static com.elvetra.libs.account.Accounts.context;
import static com.elvetra.libs.account.Accounts.signUpAndStore;
import static com.elvetra.libs.account.Accounts.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.elvetra.libs.R;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.PrefsStore;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.entry_account.BaseBackupController;
import com.elvetra.libs.entry_account.User;
import com.elvetra.libs.entry_account.UserData;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

import standin.Host;
import standin.HostRunner;

@RunWith(HostRunner.class)
public class AccountActivityTest {
    /**
     * These are button ids from the dialog library; BUTTON2 is the button each test presses to
     * confirm a dialog.
     */
    private static final int BUTTON1 = com.gitonway.lee.niftymodaldialogeffects.lib.R.id.button1;
    private static final int BUTTON2 = com.gitonway.lee.niftymodaldialogeffects.lib.R.id.button2;

    @Before
    public void host() throws Exception {
        Host.prepare();
    }

    private static AccountActivity open() {
        return Robolectric.setupActivity(AccountActivity.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the most recently shown dialog, so call it right after the click that opens one.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads UserData from the stored preferences each time, so the asserts see what the activity
     * saved, not the object the test holds.
     */
    private static UserData stored() {
        return UserData.getUserData(context());
    }

    @Test
    public void showsTheUserAndStoresEachEdit() throws Exception {
        signUpAndStore("edit@example.com");
        AccountActivity activity = open();
        // The shown name is fullname, which signUpAndStore sets to "Test " followed by the e-mail.
        assertEquals("Test edit@example.com", text(activity, R.id.tv_user_name));
        assertEquals("edit@example.com", text(activity, R.id.tv_email));

        activity.findViewById(R.id.ln_address_content).performClick();
        ((EditText) dialog().findViewById(R.id.new_address)).setText("5 Tran Phu, Hue");
        dialog().findViewById(BUTTON2).performClick();
        assertEquals("5 Tran Phu, Hue", stored().location);
        assertEquals("5 Tran Phu, Hue", text(activity, R.id.tv_address));

        activity.findViewById(R.id.ln_gender_content).performClick();
        dialog().findViewById(R.id.rdb_female).performClick();
        dialog().findViewById(BUTTON2).performClick();
        // Choosing female stores gender 1.
        assertEquals(1, stored().gender);
        assertEquals(activity.getString(R.string.gender_female), text(activity, R.id.tv_gender));
        // A separate chooser checks that selecting 2 after 1 unchecks the female button, so only
        // one choice is checked at a time.
        GenderChooserLayout chooser = new GenderChooserLayout(activity);
        chooser.setSelected(1);
        chooser.setSelected(2);
        assertFalse(((CompoundButton) chooser.findViewById(R.id.rdb_female)).isChecked());
        assertEquals(2, chooser.getSelected());

        activity.findViewById(R.id.ln_birthday_content).performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // Months are zero-based in both DatePicker and GregorianCalendar, so the same 4 is used in
        // the picker and in the expected date.
        picker.updateDate(1995, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date-set callback run before the stored birthday is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The expected text is built with the app's pattern for the default locale, so the test
        // holds in any locale.
        String expected = new SimpleDateFormat(CommonUtils.getDateFormatPattern(Locale.getDefault()), Locale.getDefault())
                .format(new GregorianCalendar(1995, 4, 17).getTime());
        assertEquals(expected, stored().birthday);
    }

    @Test
    public void aChosenOrTakenPictureIsUploadedAndStored() throws Exception {
        signUpAndStore("avatar@example.com");
        AccountActivity activity = open();
        File image = File.createTempFile("chosen", ".png");
        // A few arbitrary bytes in a temporary file serve as the chosen picture, and the upload
        // must serve them back byte for byte.
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 0, (byte) 0xff});

        activity.findViewById(R.id.img_user).performClick();
        dialog().findViewById(R.id.btn_choose_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Answering the picker with a file Uri starts the upload, and the wait ends once the
        // stored avatar link points at the avatar endpoint.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        waitFor(() -> stored().avatarLink.startsWith("https://api.vocab-service.example/v2/avatar/"));
        // Downloading the stored link and comparing bytes proves the file's content was uploaded,
        // not just that some link was set.
        byte[] served = IOUtils.toByteArray(new URL(stored().avatarLink));
        assertArrayEquals(Files.readAllBytes(image.toPath()), served);

        // a gallery answering with a content Uri
        String first = stored().avatarLink;
        Uri content = Uri.parse("content://media/external/images/media/42");
        // The shadow content resolver serves these two bytes for the content Uri, so the activity
        // has to read the picture through the resolver.
        shadowOf(context().getContentResolver()).registerInputStream(content, new java.io.ByteArrayInputStream(new byte[]{4, 2}));
        activity.findViewById(R.id.img_user).performClick();
        dialog().findViewById(R.id.btn_choose_image).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(content));
        // Each upload yields a different link, so waiting for the link to change detects the
        // second upload.
        waitFor(() -> !stored().avatarLink.equals(first));
        assertArrayEquals(new byte[]{4, 2}, IOUtils.toByteArray(new URL(stored().avatarLink)));

        String second = stored().avatarLink;
        activity.findViewById(R.id.img_user).performClick();
        dialog().findViewById(R.id.btn_take_picture).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is given a content Uri for its output, not a file Uri.
        assertEquals("content", output.getScheme());
        // the camera writes its picture where the Uri points: <external storage>/<path after "chooser">
        File picture = new File(android.os.Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("^/chooser/", ""));
        Files.write(picture.toPath(), new byte[]{9, 8, 7});
        // The camera's result carries no data intent, so the activity must read the picture from
        // the output Uri it handed out.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor(() -> !stored().avatarLink.equals(second));
        assertArrayEquals(new byte[]{9, 8, 7}, IOUtils.toByteArray(new URL(stored().avatarLink)));
    }

    @Test
    public void signOutPostsTheBackupThenLogsOut() throws Exception {
        UserData user = signUpAndStore("out@example.com");
        // A language is set before sign-out so the backup carries it, and the restore below can be
        // checked against "de".
        AppPrefs.setCodeLanguage(context(), "de");
        AccountActivity activity = open();
        activity.findViewById(R.id.tv_sign_out).performClick();
        // The activity finishes only after the backup post returns, so the test waits for
        // finishing.
        waitFor(activity::isFinishing);
        assertSignedOutToSignIn(activity);

        // the old token is ended; signing in again restores the backup
        assertNull(answer(h -> new User(user).postCoin(0, h, context())).obj);
        UserData again = new UserData("out@example.com", "secret99");
        answer(h -> new User(again).login(h, context()));
        // An arg1 of 1 marks a successful backup fetch, after which the stored language is back to
        // "de".
        assertEquals(1, answer(h -> new User(again).backupGetData(context(), h)).arg1);
        assertEquals("de", AppPrefs.getCodeLanguage(context()));
    }

    @Test
    public void aFailedBackupOffersToSignOutHere() throws Exception {
        UserData user = signUpAndStore("failed@example.com");
        // Storing an expired token makes the backup post fail, which brings up the failure dialog
        // instead of signing out at once.
        user.accessToken = "expired";
        PrefsStore.saveObject(context(), UserData.PREFS_USER, user);
        AccountActivity activity = open();
        activity.findViewById(R.id.tv_sign_out).performClick();
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals(activity.getString(R.string.backup_data_fail),
                ((TextView) dialog().findViewById(com.gitonway.lee.niftymodaldialogeffects.lib.R.id.alertTitle)).getText().toString());
        // Pressing BUTTON2 on the failure dialog signs out in spite of the failed backup.
        dialog().findViewById(BUTTON2).performClick();
        assertSignedOutToSignIn(activity);

        // a user without a backup controller: the backup fails, and OK signs out all the same
        signUpAndStore("nobackup@example.com");
        // NoBackupAccount hands the activity a User whose backup controller is null, which makes
        // the backup fail in a different way.
        AccountActivity plain = Robolectric.setupActivity(NoBackupAccount.class);
        plain.findViewById(R.id.tv_sign_out).performClick();
        waitFor(() -> dialog() != null && dialog().isShowing());
        dialog().findViewById(BUTTON2).performClick();
        assertSignedOutToSignIn(plain);
    }

    /**
     * Overrides toUser so the activity's User returns null from getBackupController.
     */
    public static class NoBackupAccount extends AccountActivity {
        @Override
        public User toUser(UserData user) {
            return new User(user) {
                @Override
                public BaseBackupController getBackupController(Context context) {
                    return null;
                }
            };
        }
    }

    /**
     * This is the end state every sign-out must reach: logged out, userStatus 2 stored, code
     * language cleared to "", and SignInActivity started with type_signin 1.
     */
    private static void assertSignedOutToSignIn(AccountActivity activity) {
        assertFalse(UserData.isLogin(context()));
        assertEquals(2, stored().userStatus);
        assertEquals("", AppPrefs.getCodeLanguage(context()));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("type_signin", 0));
    }

    @Test
    public void coinsAreSentAndSubtractedOnlyWhenPosted() throws Exception {
        UserData user = signUpAndStore("coins@example.com");
        PrefsStore.addCoins(context(), 7);
        open();
        // Opening the activity sends the 7 local coins, and the local count drops to 0 only after
        // they are posted.
        waitFor(() -> PrefsStore.getCoins(context()) == 0);

        PrefsStore.addCoins(context(), 4);
        // With an expired token the send fails: obj is null, the 4 coins stay local, and
        // userStatus stays 1.
        user.accessToken = "expired";
        assertNull(answer(h -> CoinLinearLayout.sendCoins(context(), new User(user), h)).obj);
        assertEquals(4, PrefsStore.getCoins(context()));
        assertTrue(user.userStatus == 1);
    }
}

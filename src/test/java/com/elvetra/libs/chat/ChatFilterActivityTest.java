/*
 * Tests the chat partner filter screen. With the chat_inapp product owned, the toggled choices
 * come back in the result intent and are saved to ChatPreferences. Without it, a paid choice is
 * refused and an upgrade dialog is offered instead. BillingHelper.setOwnedForTest sets ownership
 * before the screen opens, and tearDown clears it, so the other test does not inherit a
 * subscription.
 */
package com.elvetra.libs.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ToggleButton;

import com.elvetra.libs.R;
import com.elvetra.libs.data.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import elvetra.co.hoctienganh.purchase.util.BillingHelper;

@RunWith(RobolectricTestRunner.class)
public class ChatFilterActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private ChatFilterActivity open() {
        // The level extra 2 is echoed back unchanged as the result's level.
        return Robolectric.buildActivity(ChatFilterActivity.class,
                new Intent(context, ChatFilterActivity.class).putExtra("level", 2)).setup().get();
    }

    @After
    public void tearDown() {
        BillingHelper.setOwnedForTest("chat_inapp", null);
    }

    @Test
    public void subscriberChoosesAPartnerAndGetsTheChoicesBack() {
        // Ownership is set before open(), because the next assert expects isSubscribed to be true
        // as soon as the screen is up.
        BillingHelper.setOwnedForTest("chat_inapp", "abc");
        ChatFilterActivity filter = open();
        assertTrue(AppPrefs.isSubscribed(context));
        filter.findViewById(R.id.btn_gender_female).performClick();
        filter.findViewById(R.id.btn_member_good).performClick();
        filter.findViewById(R.id.btn_age_2).performClick();
        // OK finishes the screen with RESULT_OK and a result intent that carries every filter
        // value.
        filter.findViewById(R.id.btnOK).performClick();

        assertTrue(filter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        Intent result = shadowOf(filter).getResultIntent();
        assertEquals(2, result.getIntExtra("level", 0));
        // Worked values: female gives gender 1 and the good-member button gives member 1. Age
        // button 2 gives the range 20 to 1000, and country stays at 0.
        assertEquals(1, result.getIntExtra("gender", -1));
        assertEquals(1, result.getIntExtra("member", -1));
        assertEquals(0, result.getIntExtra("country", -1));
        assertEquals(20, result.getIntExtra("age_min", -1));
        assertEquals(1000, result.getIntExtra("age_max", -1));
        ChatPreferences prefs = new ChatPreferences(context);
        assertEquals(1, prefs.getFilterGender());
        assertEquals(1, prefs.getFilterMember());
        // The prefs keep the age button number (2), not the min and max range that the intent
        // carries.
        assertEquals(2, prefs.getFilterAge());

        // A second screen reads the saved prefs back, so female is checked and the any-gender
        // toggle is not.
        ChatFilterActivity again = open();
        assertTrue(((ToggleButton) again.findViewById(R.id.btn_gender_female)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.btn_gender_any)).isChecked());
    }

    @Test
    public void paidChoiceWithoutTheSubscriptionOffersThePurchaseAndStaysFree() {
        ChatFilterActivity filter = open();
        ToggleButton male = filter.findViewById(R.id.btn_gender_male);
        // Without the subscription, the male toggle does not stay checked. The click opens the
        // upgrade dialog instead.
        male.performClick();
        assertFalse(male.isChecked());
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.chat_subscription_mess), shadowOf(upgrade).getMessage().toString());
        upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button starts a purchase. Idling the main looper lets its failure reach the
        // UI as an "Error purchasing" dialog.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(failed).getMessage().toString().startsWith("Error purchasing"));
        assertFalse(AppPrefs.isSubscribed(context));
        // OK still returns gender 2 in the result and in the prefs, the value left after the paid
        // choice was refused.
        filter.findViewById(R.id.btnOK).performClick();
        assertEquals(2, shadowOf(filter).getResultIntent().getIntExtra("gender", -1));
        assertEquals(2, new ChatPreferences(context).getFilterGender());
    }
}

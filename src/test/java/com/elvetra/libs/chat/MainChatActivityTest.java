package com.elvetra.libs.chat;

import static com.elvetra.libs.chat.ChatTestSupport.signIn;
import static com.elvetra.libs.chat.ChatTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elvetra.libs.R;
import com.elvetra.libs.account.SignInActivity;
import com.elvetra.libs.chat.ChatTestSupport.TestClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ChatHost;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MainChatActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The partner connection the test opens. tearDown closes it so the socket does not outlive the
     * test.
     */
    private TestClient anna;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        new ChatPreferences(context).setServerUrl("ws://unset");
    }

    @After
    public void tearDown() throws Exception {
        if (anna != null)
            anna.closeBlocking();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsWhoIsOnlineAndOpensSignInFilterRoomAndHistory() throws Exception {
        anna = TestClient.join(1, "Anna", 9);
        // Waiting for type 130 shows that the server took the join before the home screen asks for
        // counts.
        anna.next(130);
        ActivityController<MainChatActivity> controller = Robolectric.buildActivity(MainChatActivity.class,
                new Intent(context, MainChatActivity.class).putExtra("needToAskInappPurchase", true)).setup();
        final MainChatActivity home = controller.get();
        // The level-1 progress bar turns INVISIBLE once the counts have arrived, and the partner
        // shows up as 1 in level 1.
        waitUntil(() -> home.findViewById(R.id.progressBarOnlineL1).getVisibility() == View.INVISIBLE);
        assertEquals("1", text(home, R.id.tvOnlineL1));
        assertEquals("0", text(home, R.id.tvOnlineL2));
        assertEquals("0", text(home, R.id.tvOnlineL3));
        assertEquals(ChatHost.SERVER_URL, new ChatPreferences(context).getServerUrl());
        ShadowActivity shadow = shadowOf(home);

        // With no user signed in, beginer shows the must-login dialog. Its positive button opens
        // SignInActivity once the looper runs.
        home.findViewById(R.id.beginer).performClick();
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.you_are_must_login), shadowOf(login).getMessage().toString());
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SignInActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        signIn(context);
        // Pausing and resuming brings the screen back after the user has been stored by signIn.
        controller.pause().resume();
        home.findViewById(R.id.intermediate).performClick();
        ShadowActivity.IntentForResult filter = shadow.getNextStartedActivityForResult();
        assertEquals(ChatFilterActivity.class.getName(), filter.intent.getComponent().getClassName());
        // intermediate starts the filter for result with request code 2 and level 2.
        assertEquals(2, filter.requestCode);
        assertEquals(2, filter.intent.getIntExtra("level", 0));
        // Returning RESULT_OK makes the home screen start RoomChatActivity with the returned
        // extras, such as gender 1.
        shadow.receiveResult(filter.intent, Activity.RESULT_OK,
                new Intent().putExtra("level", 2).putExtra("gender", 1));
        Intent room = shadow.getNextStartedActivity();
        assertEquals(RoomChatActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(1, room.getIntExtra("gender", -1));

        home.findViewById(R.id.history).performClick();
        assertEquals(HistoryActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // With needToAskInappPurchase false, advanced skips the filter and starts the room
        // directly with level 3.
        MainChatActivity free = Robolectric.buildActivity(MainChatActivity.class,
                new Intent(context, MainChatActivity.class).putExtra("needToAskInappPurchase", false)).setup().get();
        free.findViewById(R.id.advanced).performClick();
        Intent freeRoom = shadowOf(free).getNextStartedActivity();
        assertEquals(RoomChatActivity.class.getName(), freeRoom.getComponent().getClassName());
        assertEquals(3, freeRoom.getIntExtra("level", 0));
    }
}

/*
 * Runs the video category list, the video list and VideoPlayActivity against StandInServer.
 * Network work is awaited with waitFor, which steps the main Looper in 50 ms slices for up to 15
 * seconds. Which categories are listed depends on the AppPrefs language code, and the list is
 * cached through AppPrefs.getCacheVideoList so it can still be shown offline. With nothing cached,
 * going offline ends in an error dialog whose OK button finishes the activity. The last test
 * follows one video from the list into the player, which downloads and plays it, and then deletes
 * the file from the list.
 */
package com.elvetra.libs.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvetra.libs.R;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.entry.VideoCategoryEntry;
import com.elvetra.libs.entry.VideoEntry;
import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.prepare();
    }

    @After
    public void serverBack() throws Exception {
        // goOffline stops the server, so it is started again after every test to keep a stopped
        // server from carrying into the next one.
        StandInServer.start();
    }

    /**
     * Polls done, each time idling the main Looper for 50 ms of clock time and sleeping 20 ms of
     * real time so background threads can progress. After 15 s of wall time it gives up. done is
     * checked once more at the end, so a condition met on the last step still passes; otherwise
     * the test fails with "timed out".
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private ListView loadedList(android.app.Activity activity) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        // The adapter is only set once loading ends, so a non-null adapter marks the list as
        // loaded.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private void goOffline() {
        StandInServer.stop();
        // Stops the server and also reports no active network, so both a connectivity check and a
        // real request find the device offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void categoriesAreListedCachedAndOpenTheirVideos() throws Exception {
        AppPrefs.setCodeLanguage(app, "en");
        VideoCategoryListActivity activity = Robolectric.buildActivity(VideoCategoryListActivity.class).setup().get();
        ListView list = loadedList(activity);
        // category 16 is for Vietnamese users only
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("English at Work", text(row, R.id.name));
        assertEquals("2 Videos", text(row, R.id.txt_size));
        // The fetched categories are written to the AppPrefs cache, which the offline test reads
        // back later.
        assertTrue(AppPrefs.getCacheVideoList(app, "").contains("6 Minute English"));
        assertTrue(((ViewGroup) activity.findViewById(R.id.lnAdmob)).getChildAt(0) instanceof AdView);

        // Position 1 is the category with id "2"; the Intent carries the whole VideoCategoryEntry
        // as a Serializable "entry" extra.
        list.performItemClick(null, 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", ((VideoCategoryEntry) next.getSerializableExtra("entry")).getId());
    }

    @Test
    public void vietnameseUsersAlsoGetTheirOwnCategory() throws Exception {
        AppPrefs.setCodeLanguage(app, "vi");
        ListView list = loadedList(Robolectric.buildActivity(VideoCategoryListActivity.class).setup().get());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Tiếng Anh cho người Việt", text(list.getAdapter().getView(2, null, list), R.id.name));
    }

    @Test
    public void offlineTheCachedCategoriesAreShownElseAnErrorThatCloses() throws Exception {
        AppPrefs.setCodeLanguage(app, "en");
        // Going offline before any successful load means nothing is cached, so the activity can
        // only show the error.
        goOffline();
        VideoCategoryListActivity empty = Robolectric.buildActivity(VideoCategoryListActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_no_network), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before checking that the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(empty.isFinishing());

        StandInServer.start();
        // One online load fills the cache, so the next activity, opened offline, lists the same
        // two categories from it.
        loadedList(Robolectric.buildActivity(VideoCategoryListActivity.class).setup().get());
        goOffline();
        ListView list = loadedList(Robolectric.buildActivity(VideoCategoryListActivity.class).setup().get());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void theListsVideoIsDownloadedByThePlayerThenDeletable() throws Exception {
        // A category needs only its id and name to open its video list.
        VideoCategoryEntry category = new VideoCategoryEntry(new JSONObject().put("id", "2").put("name", "6 Minute English"));
        ActivityController<VideoListActivity> controller = Robolectric.buildActivity(VideoListActivity.class,
                new Intent(app, VideoListActivity.class).putExtra("entry", category)).setup();
        VideoListActivity activity = controller.get();
        ListView list = loadedList(activity);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(AppPrefs.getCacheVideoList(app, "2").contains("Is coffee good for you?"));
        // videos is read directly from the activity, so this field must stay visible to this
        // package.
        VideoEntry video = activity.videos.get(0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Is coffee good for you?", text(row, R.id.name));
        assertEquals(video.getSize_file_string(), text(row, R.id.txt_size));
        assertEquals("Only the low quality file is on the server", text(row, R.id.des));
        assertEquals(View.VISIBLE, row.findViewById(R.id.img).getVisibility());
        ImageView button = (ImageView) row.findViewById(R.id.img_download);
        // Before the download the row's button shows the download drawable; after the player has
        // fetched the file, the same row shows delete.
        assertEquals(R.drawable.download, shadowOf(button.getDrawable()).getCreatedFromResId());

        list.performItemClick(null, 0, 0);
        Intent tapped = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), tapped.getComponent().getClassName());
        // A plain row tap opens VideoPlayActivity with the header color as an int extra; the
        // download button below opens it as well, passing the entry.
        assertEquals(app.getResources().getColor(R.color.video_header), tapped.getIntExtra("PUT_DATA_COLOR_HEADER", 0));

        button.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(video.getId(), ((VideoEntry) play.getSerializableExtra("entry")).getId());
        final VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get();
        final ShadowVideoView screen = shadowOf(player.videoView);
        // The player sets its video path only once the file is on disk, so waiting for the path
        // means waiting for the download.
        waitFor(() -> screen.getVideoPath() != null);
        File file = new File(video.getFile_path());
        assertEquals(file.getPath(), screen.getVideoPath());
        assertEquals(ShadowVideoView.START, screen.getCurrentVideoState());
        // url is not on the server: url_low was downloaded
        assertEquals(new File(StandInServer.dataDir(), "www/video.app.example/files/2_3_low.mp4").length(), file.length());

        // Pausing and resuming make the list rebuild its rows, which picks up the finished
        // download.
        controller.pause().resume();
        row = list.getAdapter().getView(0, row, list);
        assertEquals(R.drawable.delete, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        // Delete asks first, and the file is removed only after the positive button is clicked and
        // the main Looper runs the posted work.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.delete_file_ask), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
    }
}

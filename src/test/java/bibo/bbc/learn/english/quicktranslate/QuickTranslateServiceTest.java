/*
 * Checks the quick-translate path from start to end under Robolectric. CommonUtils.openTranslator
 * starts QuickTranslateService, which turns its start intent into a PopupDictionaryActivity launch
 * carrying the word and the stored target language, and that activity then shows the translated
 * meaning. Host.prepare runs before any activity is built.
 */
package bibo.bbc.learn.english.quicktranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elvetra.libs.R;
import com.elvetra.libs.Wait;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.translate.PopupDictionaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickTranslateServiceTest {

    @Test
    public void openTranslatorStartsTheServiceWhichShowsTheTranslation() throws Exception {
        standin.Host.prepare();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The target language is stored before the call because the popup's EXTRA_TO extra must
        // carry it ("vi" here).
        AppPrefs.setCodeLanguage(activity, "vi");
        // The word is passed with spaces around it, and the EXTRA_WORD check below expects
        // "lesson", so the path trims it.
        CommonUtils.openTranslator(" lesson ", activity);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(QuickTranslateService.class.getName(), started.getComponent().getClassName());
        // resolveService returns null unless the manifest declares the service, so this catches a
        // missing declaration that getNextStartedService alone would let through.
        assertNotNull("declared in the manifest", activity.getPackageManager().resolveService(started, 0));

        // The service is built from the same intent the activity started, and a single
        // startCommand is enough for it to launch the popup and stop itself.
        QuickTranslateService service = Robolectric.buildService(QuickTranslateService.class, started)
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        Intent popup = shadowOf(service).getNextStartedActivity();
        assertEquals(PopupDictionaryActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("lesson", popup.getStringExtra("EXTRA_WORD"));
        assertEquals("vi", popup.getStringExtra("EXTRA_TO"));

        PopupDictionaryActivity dictionary = Robolectric.buildActivity(PopupDictionaryActivity.class, popup).setup().get();
        final TextView meaning = (TextView) dictionary.findViewById(R.id.main_mean);
        // The meaning view becomes VISIBLE only once the translation arrives in the background, so
        // Wait.until keeps idling the main looper (for up to 20 s) instead of asserting at once.
        Wait.until("the translation", () -> meaning.getVisibility() == View.VISIBLE);
        assertEquals("bài học", meaning.getText().toString());
    }
}

package bibo.bbc.learn.english.quicktranslate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elvetra.libs.common.LanguageUtils;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.translate.PopupDictionaryActivity;

/**
 * Quick translate, started by name from CommonUtils.startTranslateService with the extra "word":
 * shows the word's translation into the chosen language in the library's popup dictionary.
 * The screen size and gotonote extras are not used.
 */
public class QuickTranslateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String code = AppPrefs.getCodeLanguage(this);
            if (code.equals(""))
                code = LanguageUtils.getDeviceLanguage();
            Intent popup = new Intent(this, PopupDictionaryActivity.class);
            popup.putExtra("EXTRA_WORD", intent.getStringExtra("word"));
            popup.putExtra("EXTRA_TO", code);
            popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(popup);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}

/*
 * Shows an English sentence from the intent and, below it, its translation fetched from a web
 * service into the user's language. Tapping a word in the sentence either passes it to
 * CommonUtils.openTranslator or starts PopupDictionaryActivity for it, depending on the stored and
 * device languages. The translation language is resolved once in onCreate, and one lookup runs per
 * screen. Copy puts the sentence on the clipboard without closing the screen; Close sets result 2
 * and finishes.
 */
package com.elvetra.libs.translate;

import com.elvetra.libs.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.DialogUtils;
import com.elvetra.libs.common.LanguageUtils;
import com.elvetra.libs.common.Logger;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.data.WebserviceTask;
import com.elvetra.libs.entry.Mean;
import com.elvetra.libs.entry.TranslateEntry;
import com.elvetra.libs.entry.WebserviceMess;

public class TranslateActivityV2 extends Activity {
	boolean allowCopy = false;
	String sentence;

	TextView englishView;
	TextView translationView;

	ProgressBar progressBar;
	@SuppressLint("NewApi")
	private void copyToClipboard() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			return;
		}
		try {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

			ClipData clip = ClipData.newPlainText("Message copy", sentence);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(TranslateActivityV2.this, R.string.mess_copy, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Logger.logError("Error", e.toString());
		}
	}

	@SuppressLint("NewApi")
	private void showTranslation(final String targetLanguage, final String text) {
		// A blank sentence sends nothing, leaving the progress bar shown and the translation view
		// hidden.
		if (text == null || text.trim().equals("")) {
			return;
		}
		// With one lookup per screen there is no check for a newer handler; only a finishing
		// activity drops the reply.
		Handler handler = new Handler(new Handler.Callback() {

			@SuppressLint("DefaultLocale")
			@Override
			public boolean handleMessage(Message msg) {
				if (!TranslateActivityV2.this.isFinishing()) {
					progressBar.setVisibility(View.GONE);
					translationView.setVisibility(View.VISIBLE);
					WebserviceMess reply = (WebserviceMess) msg.obj;

					Mean mean = (Mean) reply.getData();

					if (mean == null) {
						translationView.setText(getString(R.string.error_mess_translate));

					} else {

						// Only the main meaning is shown; the per-type meanings in the reply are
						// not displayed here.
						translationView.setText(mean.getMain());
					}// end if else
				}// endif

				return false;
			}
		});

		TranslateEntry entry = new TranslateEntry();
		entry.setFrom("en");
		entry.setWord(text);
		entry.setTo(targetLanguage);

		WebserviceMess message = new WebserviceMess();
		message.setData(entry);
		message.setMessId(7);
		WebserviceTask translationTask = new WebserviceTask(this, handler, message);

		// The thread pool lets this request run beside other AsyncTasks instead of queuing behind
		// them.
		translationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});

	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.translate_list_v2);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(true);
		}
		allowCopy = getIntent().getBooleanExtra("isAllowCopy", false);
		if (!allowCopy) {
			findViewById(R.id.btnCopy).setVisibility(View.GONE);
		}

		progressBar = (ProgressBar) findViewById(R.id.progressTransWord);

		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TranslateActivityV2.this.setResult(2);
				finish();
			}
		});

		findViewById(R.id.btnCopy).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				copyToClipboard();
			}
		});
		sentence = getIntent().getStringExtra("sentence");

		if (sentence == null || sentence.equals("")) {

			finish();

		} else {

			englishView = (TextView) findViewById(R.id.example_en);
			// Every touch returns true, so the view consumes it, and only ACTION_UP starts a
			// lookup.
			englishView.setOnTouchListener(new View.OnTouchListener() {

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// getOffsetForPosition, used below, exists only from Ice Cream Sandwich; on
					// older versions the touch passes through.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						return false;
					}

					// The lookup fires once, when the finger lifts.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						int offset = englishView.getOffsetForPosition(event.getX(), event.getY());
						// The offset is the character under the finger; an empty result means no
						// word is there, and the touch is consumed.
						String word = CommonUtils.extractWordFrom(
								englishView.getText().toString(), offset, true);
						if (word.length() < 1) {
							return true;
						}

						// With no stored code the device language is used, and "vi" goes to
						// openTranslator; a stored "vi" goes there too, and any other stored code
						// becomes the target. Example: stored "" with device "fr" opens the popup
						// with "fr".
						String storedLanguage = AppPrefs.getCodeLanguage(TranslateActivityV2.this);
						String toLanguage = LanguageUtils.getDeviceLanguage();
						if (storedLanguage.equals("")) {
							if (toLanguage.equals("vi")) {
								CommonUtils.openTranslator(word, TranslateActivityV2.this);
								return true;
							}

						} else if (storedLanguage.equals("vi")) {
							CommonUtils.openTranslator(word, TranslateActivityV2.this);
							return true;
						} else {
							toLanguage = storedLanguage;
						}

						// Network is checked only on the popup path, before the popup runs its own
						// lookup.
						if (!CommonUtils.isNetworkAvailable(TranslateActivityV2.this)) {
							DialogUtils.showMessage(R.string.error_no_network,
									TranslateActivityV2.this);
							return true;
						}

						Intent intent = new Intent(TranslateActivityV2.this,
								PopupDictionaryActivity.class);
						// These extra names match what PopupDictionaryActivity reads in onCreate.
						intent.putExtra("EXTRA_WORD", word);
						intent.putExtra("EXTRA_TO", toLanguage);
						startActivity(intent);
					}
					return true;
				}
			});

			englishView.setText(sentence);

			translationView = (TextView) findViewById(R.id.example_vi);

			// Stays hidden until the reply arrives; the handler then shows it and hides the
			// progress bar.
			translationView.setVisibility(View.GONE);
			// A stored "" falls back to the device language. No translation is made for a null
			// language, "other" or "en", and the screen closes.
			String language = AppPrefs.getCodeLanguage(TranslateActivityV2.this);
			if (language.equals("")) {
				language = LanguageUtils.getDeviceLanguage();
			}
			if (language == null || language.equals("other") || language.equals("en")) {
				finish();
				return;
			} else {
				showTranslation(language, sentence);
			}

		}// end if else

	}

}

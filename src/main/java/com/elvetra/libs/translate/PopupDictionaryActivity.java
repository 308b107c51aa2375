/*
 * Looks up an English word through a web service and lays out its translated meanings in a
 * dialog-style activity, with speech output and a search box for a new word. onCreate reads the
 * word and target language from the intent extras, wires the buttons and starts the first lookup.
 * translateWord runs the request on a background task, and its handler fills the views through
 * showMeanings or showError. The search and result panels share the header area; showSearchPanel
 * and showResultPanel switch between them, and Back closes the search panel before leaving. The
 * speech engine lives in static fields that are created in onCreate and shut down in finish.
 */
package com.elvetra.libs.translate;

import com.elvetra.libs.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.data.WebserviceTask;
import com.elvetra.libs.entry.Mean;
import com.elvetra.libs.entry.TranslateEntry;
import com.elvetra.libs.entry.WebserviceMess;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PopupDictionaryActivity extends Activity {

	LinearLayout meanList;
	TextView mainMeanView;
	TextView transliterationView;
	String word = "";
	String targetLanguage = "";
	Mean mean = new Mean();
	Handler translationHandler;
	TextView exampleTitleView;
	LinearLayout wordLayout;
	View soundButton;
	ImageView searchButton;
	FrameLayout searchFrame;
	EditText searchEditText;
	ImageView clearButton;
	View progressView;
	/**
	 * Static so speak can be called without an instance; initTts shuts the previous engine down,
	 * so at most one is held here.
	 */
	static TextToSpeech tts = null;
	/**
	 * Assigned only in the init callback, which runs after the constructor returns; speak checks
	 * it together with tts.
	 */
	static boolean ttsReady = false;

	public static void shutdownTts() {
		if (tts != null) {
			try {
				tts.shutdown();
			} catch (Exception e) {
			}
			// Cleared even if shutdown threw, so a later speak finds no engine.
			tts = null;
		}// endif
	}// end shutdownTts

	public static void initTts(final Context context) {
		try {

			// Shutting down first keeps repeated calls from leaving older engines running.
			shutdownTts();
			tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) {
						// LANG_AVAILABLE and the higher country and variant codes pass; the
						// missing-data and not-supported codes are negative and leave ttsReady
						// false.
						int result = tts.isLanguageAvailable(Locale.UK);
						if (result >= TextToSpeech.LANG_AVAILABLE) {
							tts.setLanguage(Locale.UK);
							ttsReady = true;
						} else {
							ttsReady = false;
						}
					} else {
						ttsReady = false;
					}
				}
			});
		} catch (Exception ex) {
			Log.e("TTS", "initializeTTS : " + ex.toString());
		}
	}// end InitTts

	/**
	 * Builds a single-choice list from the LanguageCodes array, where each entry is "name,code" or
	 * just "name" (code then ""). The row matching the stored code is preselected only when
	 * isFocusOnSelectedLanguage is true. Picking a row stores its code and name, calls listener
	 * with a null view and dismisses the dialog.
	 */
	@SuppressLint("NewApi")
	public static void showLanguageDialog(final Context context, final View.OnClickListener listener,
			final boolean isCancelable, final boolean isFocusOnSelectedLanguage) {

		AlertDialog.Builder alert;
		// The constructor that takes a theme exists only from Honeycomb on.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			alert = new AlertDialog.Builder(context);
		} else {
			alert = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		}

		alert.setTitle(R.string.choose_language);
		alert.setCancelable(isCancelable);
		// -1 means no row is checked; it stays -1 when no code matches, and if several rows share
		// the stored code the last one wins.
		int lastSelection = -1;
		final String[] languageEntries = context.getResources().getStringArray(R.array.LanguageCodes);

		final String[] languageNames = new String[languageEntries.length];
		final String[] languageCodes = new String[languageEntries.length];
		String codeLanguageApp = AppPrefs.getCodeLanguage(context);
		for (int i = 0; i < languageEntries.length; i++) {

			// Example: "Deutsch, de" gives the name "Deutsch" and the code "de" after trimming.
			String[] nameAndCode = languageEntries[i].split(",");

			languageNames[i] = nameAndCode[0].trim();
			if (nameAndCode.length == 1) {
				languageCodes[i] = "";
			} else {

				languageCodes[i] = nameAndCode[1].trim();
			}

			if (codeLanguageApp.equals(languageCodes[i])) {
				lastSelection = i;
			}

		}

		if (!isFocusOnSelectedLanguage) {
			lastSelection = -1;
		}
		alert.setSingleChoiceItems(languageNames, lastSelection,
				new DialogInterface.OnClickListener() {
					@Override
					@SuppressLint("DefaultLocale")
					public void onClick(DialogInterface dialog, int which) {

						String sTitle = context.getResources().getString(R.string.choose_language_toast);

						Toast.makeText(context,
								sTitle + " " + languageNames[which], Toast.LENGTH_SHORT)
								.show();

						AppPrefs.setCodeLanguage(context, languageCodes[which]);
						AppPrefs.setLanguage(context, languageNames[which]);
						if (listener != null)
							listener.onClick(null);

						dialog.dismiss();

					}
				});

		alert.show();

	}

	/**
	 * Speaks only once the engine is ready; QUEUE_FLUSH drops anything still being spoken. From
	 * Lollipop the four-argument form is used, with the text itself as the utterance id.
	 */
	@SuppressLint("NewApi")
	public static void speak(String string) {

		if (ttsReady && tts != null) {

			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					tts.speak(string, TextToSpeech.QUEUE_FLUSH, null, string);
				} else {
					tts.speak(string, TextToSpeech.QUEUE_FLUSH, null);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A blank word sends no request and opens the search panel instead. Otherwise it asks for an
	 * "en"→targetLanguage lookup (message id 7). The result reaches the handler on this thread and
	 * is ignored once the activity is finishing or a newer lookup has started.
	 */
	@SuppressLint("NewApi")
	private void translateWord(final String targetLanguage) {
		if (word == null || word.trim().equals("")) {
			progressView.setVisibility(View.GONE);
			searchButton.performClick();
			return;
		}
		translationHandler = new Handler(new Handler.Callback() {
			@SuppressLint("DefaultLocale")
			@Override
			public boolean handleMessage(Message msg) {
				// msg.getTarget() is the handler the task posted to; after another translateWord
				// call the field points at a newer handler, so an older reply fails this check.
				if (!PopupDictionaryActivity.this.isFinishing() && msg.getTarget() == translationHandler) {
					progressView.setVisibility(View.GONE);

					WebserviceMess reply = (WebserviceMess) msg.obj;

					// A null data value is shown as the error text instead of meanings.
					mean = (Mean) reply.getData();

					if (mean == null) {
						showError();
					} else {
						showMeanings();

						CommonUtils.applyFont(PopupDictionaryActivity.this,
								"fonts/arial.ttf",
								PopupDictionaryActivity.this.findViewById(R.id.popup_dictionary));
					}// end if else
				}// endif

				// Returning false lets the Handler's own handleMessage run too, which is empty for
				// a plain Handler.
				return false;
			}
		});

		TranslateEntry entry = new TranslateEntry();
		entry.setFrom("en");
		entry.setWord(word);
		entry.setTo(targetLanguage);

		WebserviceMess message = new WebserviceMess();
		message.setData(entry);
		message.setMessId(7);
		WebserviceTask translationTask = new WebserviceTask(this, translationHandler, message);

		// executeOnExecutor exists only from Honeycomb; older versions fall back to execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			translationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
		} else {
			translationTask.execute(new Void[] {});
		}

	}

	/**
	 * Hides the sound, search and word-title views so the search box takes the header;
	 * showResultPanel reverses exactly these four.
	 */
	private void showSearchPanel() {
		searchFrame.setVisibility(View.VISIBLE);
		soundButton.setVisibility(View.GONE);
		searchButton.setVisibility(View.GONE);
		exampleTitleView.setVisibility(View.GONE);
	}

	private void showResultPanel() {
		searchFrame.setVisibility(View.GONE);
		soundButton.setVisibility(View.VISIBLE);
		searchButton.setVisibility(View.VISIBLE);
		exampleTitleView.setVisibility(View.VISIBLE);
	}

	/**
	 * Expects mean already set by the handler. Shows the main meaning, then for each part of
	 * speech in the table a header view and a block of " + " lines. If both the main text and the
	 * table are empty, the error text is shown instead. Views are appended to meanList, so
	 * clearResults must run before a fresh lookup.
	 */
	@SuppressLint({ "DefaultLocale", "ResourceAsColor" })
	private void showMeanings() {
		if ((mean.getMain() != null && !mean.getMain().equals(""))
				|| (mean.getMeans() != null && !mean.getMeans().isEmpty())) {
			// Show Mean of word

			// Show Transliteration in the space
			if (mean.getTranslit().equals("")) {
				transliterationView.setVisibility(View.GONE);

			} else {
				transliterationView.setVisibility(View.VISIBLE);

				transliterationView.setText("/" + mean.getTranslit() + "/");
			}
			transliterationView.setVisibility(View.GONE);

			String main = mean.getMain();

			if (main.equals("")) {
				mainMeanView.setVisibility(View.GONE);

			} else {
				mainMeanView.setVisibility(View.VISIBLE);
				mainMeanView.setText(main);
			}

			Set<Map.Entry<String, ArrayList<String>>> set;
			Iterator<Map.Entry<String, ArrayList<String>>> iterator;
			Hashtable<String, ArrayList<String>> means = mean.getMeans();
			// A main meaning with no table stops here, showing only the main text.
			if (means == null || means.isEmpty()) {
				return;
			}

			set = means.entrySet();
			iterator = set.iterator();

			// Hashtable iteration order is not defined, so the parts of speech can appear in any
			// order.
			while (iterator.hasNext()) {
				Map.Entry<String, ArrayList<String>> pairs = iterator.next();

				String typeOfWord = pairs.getKey().toUpperCase();

				ArrayList<String> list = pairs.getValue();

				// Type of Word
				TextView textView = new TextView(this);
				textView.setText(typeOfWord);
				// Padding is in pixels: 7px above each header.
				textView.setPadding(0, 7, 0, 0);
				textView.setTextColor(getResources().getColor(R.color.black_text_color_light));
				meanList.addView(textView);

				// Mean of Word
				String meaningLines = "";
				// Example: ["a", "b"] gives " + a\n + b"; no newline follows the last item, and an
				// empty list gives "".
				for (int i = 0; i < list.size(); i++) {
					if (i == list.size() - 1) {
						meaningLines = meaningLines + " + " + list.get(i);
					} else {
						meaningLines = meaningLines + " + " + list.get(i) + "\n";
					}
				}
				textView = new TextView(this);
				textView.setText(meaningLines);
				textView.setTextColor(getResources().getColor(R.color.black_text_color));
				// COMPLEX_UNIT_PX because getDimension already returns pixels; as sp the size
				// would be scaled twice.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.text_popup_dictionary));
				meanList.addView(textView);
			}// endwhile

		} else {
			showError();
		}
	}

	/**
	 * Reuses the main-meaning view, so the error text replaces any main meaning shown.
	 */
	private void showError() {
		findViewById(R.id.main_mean).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.main_mean)).setText(R.string.error_mess_translate);
	}

	/**
	 * Empties the result views and shows the progress view, which the handler hides again when the
	 * reply arrives.
	 */
	protected void clearResults() {
		meanList.removeAllViews();
		mainMeanView.setText("");
		transliterationView.setText("");
		mainMeanView.setVisibility(View.GONE);
		transliterationView.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
	}

	@Override
	public void finish() {
		// Frees the shared engine whenever the popup closes through finish, including the OK
		// button and Back.
		shutdownTts();
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// Back first returns from the search panel to the results; only a second Back closes the
		// activity.
		if (searchFrame.getVisibility() == View.VISIBLE) {
			showResultPanel();
		} else {
			super.onBackPressed();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// SETUP REQUEST FEATURE
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Volume keys then adjust the music stream, which is the stream TextToSpeech speaks on by
		// default.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// SETUP LAYOUT
		setContentView(R.layout.activity_popup_dictionary);

		// Variable Setup
		exampleTitleView = (TextView) findViewById(R.id.txt_example_title);
		transliterationView = (TextView) findViewById(R.id.translit);
		mainMeanView = (TextView) findViewById(R.id.main_mean);
		meanList = (LinearLayout) findViewById(R.id.mean_list);
		wordLayout = (LinearLayout) findViewById(R.id.ln_mean_word);
		soundButton = findViewById(R.id.btnSound);
		searchButton = (ImageView) findViewById(R.id.btn_search);
		clearButton = (ImageView) findViewById(R.id.btn_clear);
		searchFrame = (FrameLayout) findViewById(R.id.fr_search);
		searchEditText = (EditText) findViewById(R.id.edit_text_search);
		progressView = findViewById(R.id.progressTransWord);

		// Initialisation completes asynchronously, so the sound button does nothing until the
		// engine reports ready.
		initTts(this);

		CommonUtils.applyFont(PopupDictionaryActivity.this, "fonts/arial.ttf",
				PopupDictionaryActivity.this.findViewById(R.id.popup_dictionary));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			setTheme(android.R.style.Theme_Holo_Light); // Set the theme
			// From Honeycomb, a touch outside the dialog window finishes the activity.
			setFinishOnTouchOutside(true);
		}
		// The activity expects extras. A missing word becomes "", and a blank one makes
		// translateWord open the search panel.
		word = getIntent().getExtras().getString("EXTRA_WORD");
		if (word == null) {
			word = "";
		}
		word = word.trim();

		// May be null if the extra is absent; it is passed as is into every lookup.
		targetLanguage = getIntent().getExtras().getString("EXTRA_TO");
		exampleTitleView.setText(word);

		findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PopupDictionaryActivity.this.finish();
			}
		});

		soundButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				speak(word);
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSearchPanel();
				searchEditText.requestFocus();
				CommonUtils.showKeyboard(PopupDictionaryActivity.this, searchEditText);
			}
		});

		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchEditText.setText("");

			}
		});

		searchEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// if the event is a key down event on the enter button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// The new word replaces the field, so the sound button then speaks it; an
					// empty entry starts no lookup, but Enter is still consumed.
					word = searchEditText.getText().toString();
					if (!word.equals("")) {
						clearResults();
						exampleTitleView.setText(word);
						showResultPanel();
						translateWord(targetLanguage);
						CommonUtils.hideKeyboard(getApplicationContext(), searchEditText);
					}
					return true;
				}
				return false;
			}
		});

		wordLayout.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showResultPanel();
				CommonUtils.hideKeyboard(getApplicationContext(), searchEditText);
				// Returning false leaves the touch to the layout's normal handling.
				return false;
			}
		});
		// Runs after all listeners are set, because a blank word makes translateWord click the
		// search button.
		translateWord(targetLanguage);
	}

}// end class

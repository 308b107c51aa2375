/*
 * Splits a sentence from the intent into distinct words and shows them two per row as
 * TranslateItemView rows, in a window that closes on an outside touch. A missing or empty sentence
 * closes the screen at once. Close and Copy both set result code 2 before finishing. Copy also
 * puts the whole sentence on the clipboard and is hidden unless the isAllowCopy extra is true.
 */
package com.elvetra.libs.translate;

import com.elvetra.libs.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.elvetra.libs.common.Logger;

import java.util.ArrayList;

public class TranslateActivity extends Activity {
	boolean allowCopy = false;
	String sentence;

	/**
	 * Each of these characters is replaced by a space before splitting, so it breaks words just as
	 * a space does.
	 */
	String[] separators = new String[] { "`", "+", "=", "\\", "/", "~", "!",
			"@", "#", "$", "%", "^", "&", "*", "<", ">", "\"", "(", ")", "[",
			"]", ",", ".", ":", ";", "?" };

	/**
	 * Example: "Hi, hi! you." becomes "Hi  hi  you " and yields [Hi, hi, you]. Duplicates are
	 * dropped case-sensitively and the first occurrence keeps its place. Empty pieces from runs of
	 * spaces are skipped, and only spaces split, so a tab or newline stays inside a word.
	 */
	private ArrayList<String> splitWords(String sentence) {
		ArrayList<String> result = new ArrayList<String>();
		for (String sep : separators) {
			sentence = sentence.replace(sep, " ");
		}// end for

		String[] words = sentence.split(" ");

		for (int i = 0; i < words.length; i++) {
			if (words[i].trim().equals("") || result.contains(words[i].trim())) {
				continue;
			}
			result.add(words[i].trim());
		}// end for

		return result;
	}

	@SuppressLint("NewApi")
	private void copyToClipboard() {
		// ClipboardManager from android.content and ClipData exist only from Honeycomb, so older
		// versions copy nothing.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			return;
		}
		try {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

			ClipData clip = ClipData.newPlainText("Message copy", sentence);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(TranslateActivity.this, R.string.mess_copy, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Logger.logError("Error", e.toString());
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.translate_list);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(true);
		}
		allowCopy = getIntent().getBooleanExtra("isAllowCopy", false);
		if(!allowCopy){
			findViewById(R.id.btnCopy).setVisibility(View.GONE);
			findViewById(R.id.line_vertical).setVisibility(View.GONE);
		}

		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TranslateActivity.this.setResult(2);
				finish();
			}
		});

		findViewById(R.id.btnCopy).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TranslateActivity.this.setResult(2);
				copyToClipboard();
				finish();
			}
		});
		sentence = getIntent().getStringExtra("sentence");

		if (sentence == null || sentence.equals("")) {

			finish();

		} else {
			ArrayList<String> words = splitWords(sentence);
			TranslateItemView itemView;

			ViewGroup container = (ViewGroup) findViewById(R.id.container);

			// Example: five words give three rows, and the last row pairs the fifth word with "".
			for (int i = 0; i < words.size(); i += 2) {
				itemView = new TranslateItemView(this);
				if ((i + 1) < words.size()) {
					itemView.setWords(words.get(i), words.get(i + 1));
				} else {
					itemView.setWords(words.get(i), "");
				}
				container.addView(itemView);
			}// end for
			container.requestLayout();

		}// end if else

	}

}

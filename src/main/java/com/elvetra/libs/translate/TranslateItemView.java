/*
 * Shows up to two words in a row and hides any that are empty. Tapping a word sends it to
 * CommonUtils.openTranslator when the target language is "vi", or to PopupDictionaryActivity
 * otherwise. The target language comes from AppPrefs, or from the device language when the stored
 * code is empty.
 */
package com.elvetra.libs.translate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvetra.libs.R;
import com.elvetra.libs.common.DialogUtils;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.LanguageUtils;
import com.elvetra.libs.data.AppPrefs;

public class TranslateItemView extends LinearLayout implements View.OnClickListener{
	TextView word1, word2;
	Activity activity;
	public TranslateItemView(Activity activity) {
		super(activity);
		this.activity = activity;

		View view = View.inflate(activity, R.layout.translate_item, this);		
		word1 = (TextView) view.findViewById(R.id.txtWord1);
		word2 = (TextView) view.findViewById(R.id.txtWord2);
		
		word1.setOnClickListener(this);
		word2.setOnClickListener(this);
	}
	
	/**
	 * Does nothing for a null context or word, and shows an error instead of launching when there
	 * is no network; the popup gets the word as EXTRA_WORD and the language code as EXTRA_TO.
	 */
	public static void openDictionary(Context context, String word)
	{
		if(context != null && word != null)
		{
			if(CommonUtils.isNetworkAvailable(context))
			{
				Intent i = new Intent(context, PopupDictionaryActivity.class);
				i.putExtra("EXTRA_WORD", word);
				String code = AppPrefs.getCodeLanguage(context);	
				if (code.equals(""))
					code = LanguageUtils.getDeviceLanguage();				
				i.putExtra("EXTRA_TO", code);
				context.startActivity(i);
			}
			else DialogUtils.showMessage(R.string.error_no_network, context);
		}		
	}
	
	public void setWords(String word1, String word2)
	{
		// A null or whitespace-only word is set to GONE so it takes no space; otherwise it is made
		// visible again in case an earlier call hid it.
		if(word1 != null && !word1.trim().equals(""))
		{
			this.word1.setVisibility(View.VISIBLE);
			this.word1.setText(word1);
		}
		else this.word1.setVisibility(View.GONE);
		
		if(word2 != null && !word2.trim().equals(""))
		{
			this.word2.setVisibility(View.VISIBLE);
			this.word2.setText(word2);
		}
		else this.word2.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		// The cast holds because only word1 and word2 register this listener.
		TextView txt = (TextView)view;
		String code = AppPrefs.getCodeLanguage(activity);		
		if(code.equals(""))
			code = LanguageUtils.getDeviceLanguage();		
		if(code.equals("vi"))
			CommonUtils.openTranslator(txt.getText().toString().trim(), activity);
		else
			openDictionary(activity, txt.getText().toString().trim());
	}
}

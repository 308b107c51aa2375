/*
 * Runs a four-choice vocabulary quiz over practice entries passed in the launching Intent, in one
 * of three modes. Mode 1 shows the word and offers mean notes with images, mode 2 shows the mean
 * note plus an image and offers words, and any other mode shows the English example with the word
 * blanked and offers words. onCreate deserializes and filters the entries, wires the views and
 * shows a guide panel; its start button resets the counters and calls refreshQuestion, which fills
 * the slots through populateOptions. A tap runs checkAnswer, which scores, plays feedback, marks
 * the right slot and posts advanceQuestion, which either refreshes after a fade or shows the
 * finish guide. Text-to-speech and its ready flag are static and shared, and image loads report
 * back through the listener callbacks to switch each slot between image label and plain text.
 */
package com.elvetra.libs.practice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elvetra.libs.R;
import com.elvetra.libs.common.ImageHelper;
import com.elvetra.libs.common.ObjectSerializer;
import com.elvetra.libs.common.DialogUtils;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.entry.WordEntryPractice;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class GamePracticeActivity extends Activity implements View.OnClickListener,
        com.nostra13.universalimageloader.core.listener.ImageLoadingListener {
    /**
     * Index into entries of the question on screen; the start button resets it to 0,
     * advanceQuestion increments it, and currentEntry bounds-checks it before use.
     */
    private int currentIndex = 0;
	/**
	 * Streak counters that pick the feedback message tier; each is reset to 0 when the opposite
	 * outcome occurs and when the start button is pressed.
	 */
	int consecutiveWrong = 0;
	int consecutiveCorrect = 0;
	int wrongCount = 0;
	int correctCount = 0;
	/**
	 * Read from the "mode" extra with a default of 2; 1 and 2 are checked explicitly, and every
	 * other value is treated as the example mode.
	 */
	int mode = 2;
	/**
	 * Passed through to getImgPath_IncOnline for every image path lookup.
	 */
	boolean isKid = false;
	boolean isPurchased = false;
	ImageView questionImage;
	
	ArrayList<WordEntryPractice> entries;
	/**
	 * Static, so one engine and one ready flag are shared by every instance; initTts replaces the
	 * engine and releaseTts nulls it.
	 */
	static TextToSpeech tts = null;
    static boolean ttsReady = false;
    /**
     * Holds the most recent clip player; playSound releases the previous one before creating the
     * next, and onDestroy releases whatever is left.
     */
    MediaPlayer mediaPlayer;
    View playSoundButton;
    
	int themeColor;
	/**
	 * Text colors applied to option texts: normal is restored by refreshQuestion and correct is
	 * set by checkAnswer on the matching slot.
	 */
	int normalTextColor;
	int correctTextColor;
	
	DisplayImageOptions imageOptions;
	
	TextView startButton;
	TextView feedbackText;
    TextView guideText;
    TextView questionText;
    TextView exampleText;
    TextView positionText;
    TextView scoreText;
    
    ImageButton optionButton1;
    ImageButton optionButton2;
    ImageButton optionButton3;
    ImageButton optionButton4;
    TextView optionText1;
    TextView optionText2;
    TextView optionText3;
    TextView optionText4;
    
    /**
     * Labels shown under option images in mode 1, and per slot whenever an option image loads
     * successfully.
     */
    TextView imageLabel1;
    TextView imageLabel2;
    TextView imageLabel3;
    TextView imageLabel4;
    
    /**
     * Tick overlays, one per option slot; clearImages blanks all four with a transparent resource.
     */
    ImageView correctIcon1;
    ImageView correctIcon2;
    ImageView correctIcon3;
    ImageView correctIcon4;
    
	/**
	 * guideLayout is the start and finish panel; questionContainer is the part faded out and back
	 * in between questions.
	 */
	View guideLayout;
	View questionContainer;
    
    /**
     * At most one clip player is kept. MediaPlayer.create returns null when it cannot load the
     * resource, so mp.setVolume then throws, the catch swallows it, and mediaPlayer ends up null
     * with nothing playing.
     */
    private void playSound(int rawRes){
		MediaPlayer mp = null;
		try{
			if (mediaPlayer != null)			
				mediaPlayer.release();
		}
		catch(Exception ex){}
		
		try{
			mp = MediaPlayer.create(GamePracticeActivity.this, rawRes);
			mp.setVolume(0.5f, 0.5f);
			mp.start();
		}
		catch(Exception ex){
		}
		
		// Stored even when null, so onDestroy's null check then skips the release.
		mediaPlayer = mp;
	}
	
	/**
	 * ttsReady is set asynchronously by onInit, so speak does nothing until the engine reports
	 * SUCCESS. Because the fields are static, a later call replaces the shared engine for every
	 * instance.
	 */
	public static void initTts(Context context) {
	    try {
	        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
	            @Override
	            public void onInit(int status) { 
					ttsReady = (status == TextToSpeech.SUCCESS); 
	            }
	        });
	    }
	    catch(Exception ex) {
	    }
	}
	
	/**
	 * The view is made visible before the animation starts so the fade is seen, and fillAfter
	 * keeps it at full alpha afterwards. A null view is ignored.
	 */
	public static void fadeIn(View v, int duration) {
		if(v != null) {
			v.setVisibility(View.VISIBLE);
	        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
	        animation.setFillBefore(false);
	        animation.setFillAfter(true);
	        animation.setDuration(duration);
	        animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationStart(Animation animation) {}
            });
	        v.startAnimation(animation);
		}
    }
	
	/**
	 * The view stays laid out during the fade and is set GONE only in onAnimationEnd. Unlike
	 * fadeIn there is no null check, so callers must pass a real view.
	 */
	public static void fadeOut(final View v, int duration) {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setFillBefore(true);
        animation.setFillAfter(false);
        animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationStart(Animation animation) {}
        });
        v.startAnimation(animation);
    }
	
	/**
	 * isLanguageAvailable returns a non-negative code when the locale is supported, and only then
	 * is UK English selected. QUEUE_FLUSH cuts off any speech still playing. From Lollipop the
	 * four-argument form is used with the words themselves as the utterance id.
	 */
	@SuppressLint("NewApi")
	public static void speak(String words){
		if(ttsReady && tts != null){
			try{
			    if(tts.isLanguageAvailable(Locale.UK)>=0){
			        tts.setLanguage(Locale.UK);
			    }
			    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
				    tts.speak(words, TextToSpeech.QUEUE_FLUSH, null, words);
			    else
			    	tts.speak(words,TextToSpeech.QUEUE_FLUSH, null);
			}
			catch(Exception ex){
			}
		}
	}
	
	/**
	 * Nulling tts makes speak's check fail afterwards; ttsReady keeps its last value until the
	 * next initTts callback.
	 */
	public static void releaseTts(){
		if(tts != null){
			try{
				tts.shutdown();
			}
			catch(Exception ex){
			}
			tts = null;
		}
	}
	
	/**
	 * Removes entries in place, stepping i back after each removal so the element that shifts into
	 * slot i is still checked. For example, with [A, B, C] where B fails, i=1 removes B, i drops
	 * to 0, the next pass sees C at index 1.
	 */
	private void filterEntries() {
        // Example mode keeps only entries whose example contains the word, because populateOptions
        // blanks the word out of that example.
        if (mode != 1 && mode != 2) {
			for (int i = 0; i < entries.size(); i++) {
				String exam = entries.get(i).getExample_en();
				if (exam == null || exam.equals("") || !exam.contains(entries.get(i).getWord())) {
					entries.remove(i);
					i--;
				}

			}
		} else {
			// Modes 1 and 2 drop entries whose mean note is empty, since that text is shown either
			// as the question (mode 2) or as an option (mode 1).
			for (int i = 0; i < entries.size(); i++) {
				if (entries.get(i).getMeanNote().equals("")) {
					entries.remove(i);
					i--;
				}
			}
		}
	}
	
	/**
	 * Called after consecutiveCorrect has been incremented, so the first correct answer (1) uses
	 * the base tier, the 2nd and 3rd in a row use correct_l2, and the 4th onward use correct_l3.
	 */
	private String randomCorrectMessage(){
		String [] messages;
		if(consecutiveCorrect < 2)
			messages = getResources().getStringArray(R.array.correct);
		else if(consecutiveCorrect < 4)
			messages = getResources().getStringArray(R.array.correct_l2);
		else
			messages = getResources().getStringArray(R.array.correct_l3);
		// nextInt throws if the chosen string array is empty, so each array needs at least one
		// message.
		int index = new Random().nextInt(messages.length);
		return messages[index];
	}
	
	/**
	 * Called after consecutiveWrong has been incremented, so a single miss uses the base tier and
	 * two or more in a row use incorrect_l2.
	 */
	private String randomIncorrectMessage(){
		String [] messages;
		if(consecutiveWrong < 2)
			messages = getResources().getStringArray(R.array.incorrect);
		else
			messages = getResources().getStringArray(R.array.incorrect_l2);
		int index = new Random().nextInt(messages.length);
		return messages[index];
	}

	/**
	 * Runs from a delayed post in checkAnswer, so it does nothing if the activity is already
	 * finishing.
	 */
	private void advanceQuestion() {
	    if(!isFinishing()) {
	        // At the last index (size-1) the finish guide replaces the quiz. Relabelling the start
	        // button lets a second press replay from index 0 with fresh counters.
	        if(currentIndex>=entries.size()-1) {
	            guideText.setText(R.string.listening_practice_guide_finish);
	            startButton.setText(R.string.practice_more);
	            GamePracticeActivity.fadeIn(guideLayout, 500);
	            GamePracticeActivity.fadeOut(findViewById(R.id.ln_main_container), 500);
	        }
	        else {
	            currentIndex++;
	            // The container fades out over 200 ms and is refilled only when that ends, so the
	            // next question's content appears as it fades back in.
	            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
				animation.setFillBefore(true);
				animation.setFillAfter(false);
				animation.setDuration(200);
				animation.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationEnd(Animation animation) {
							// re animate when finish.
					    GamePracticeActivity.fadeIn(questionContainer, 200);
					    refreshQuestion();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				questionContainer.startAnimation(animation);
				// Ticks are cleared right away, while the old options are fading out.
				clearImages();
	        }
		}
	}
	
	private void clearImages() {
		GamePracticeActivity.this.correctIcon1.setImageResource(android.R.color.transparent);
		GamePracticeActivity.this.correctIcon2.setImageResource(android.R.color.transparent);
		GamePracticeActivity.this.correctIcon3.setImageResource(android.R.color.transparent);
		GamePracticeActivity.this.correctIcon4.setImageResource(android.R.color.transparent);
	}
	
	/**
	 * Undoes the styling checkAnswer applied to the previous question, then shows position and
	 * score; with currentIndex 2 and 10 entries the position reads "3/10".
	 */
	private void refreshQuestion() {
		optionText1.setTextColor(normalTextColor);
		optionText2.setTextColor(normalTextColor);
		optionText3.setTextColor(normalTextColor);
		optionText4.setTextColor(normalTextColor);
		
		imageLabel1.setBackgroundResource(R.drawable.round_grey_bottom_bg);
		imageLabel2.setBackgroundResource(R.drawable.round_grey_bottom_bg);
		imageLabel3.setBackgroundResource(R.drawable.round_grey_bottom_bg);
		imageLabel4.setBackgroundResource(R.drawable.round_grey_bottom_bg);
		
		feedbackText.setVisibility(View.INVISIBLE);
		positionText.setText((currentIndex + 1) + "/" + entries.size());
		String score = correctCount + " " + GamePracticeActivity.this.getString(R.string.correct) + "   |   " + wrongCount + " " + GamePracticeActivity.this.getString(R.string.incorrect);
		scoreText.setText(score);
		updateModeLayout();
		populateOptions();
		
		// onClick disables all four buttons after an answer; they are enabled again only 300 ms
		// after the new options are in place.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				optionButton1.setEnabled(true);
				optionButton2.setEnabled(true);
				optionButton3.setEnabled(true);
				optionButton4.setEnabled(true);
			}
		}, 300);
		
		// preload sound if exist
		preloadSound();
	}
	
	/**
	 * Uses the same bounds guard as currentEntry so it is harmless when called with no valid
	 * current entry.
	 */
	private void preloadSound() {
		if(isFinishing() || entries == null || currentIndex < 0 || currentIndex > (entries.size()-1))
			return;
		final WordEntryPractice entry = entries.get(currentIndex);
		entry.preLoadSound(GamePracticeActivity.this);
	}
	
	/**
	 * playSoundOnly reports false when it has no sound to play, and the sound word is then spoken
	 * through the shared TTS engine.
	 */
	private void playCurrentSound() {
		if(isFinishing() || entries == null || currentIndex < 0 || currentIndex > (entries.size()-1))
			return;
		final WordEntryPractice entry = entries.get(currentIndex);
		// fall back to text to speech when there is no sound file
		if(!entry.playSoundOnly(GamePracticeActivity.this)) {
			GamePracticeActivity.speak(entry.getSoundWord());
		}
	}

	/**
	 * Sets the question by mode, picks three distractors, places the correct answer in a random
	 * slot, then copies each slot's text into its button tag and image label.
	 */
	private void populateOptions() {
		WordEntryPractice entry = entries.get(currentIndex);
		ImageLoader imageLoader = ImageHelper.getImageLoader(this, true);
		if(mode == 1)
		    questionText.setText(entry.getWord());
		else if(mode == 2)
		    questionText.setText(entry.getMeanNote());
		else {
			String ex = entry.getExample_en();
	        ex = ex.replace(entry.getWord(), "_______");
	        exampleText.setText(ex);
		}
		
		WordEntryPractice temp1;
		WordEntryPractice temp2;
		WordEntryPractice temp3;
		
		// get three other random word
		Random r = new Random();
		// Rejection sampling: each distractor is redrawn until it is not equal to the entry or any
		// distractor already chosen. These loops end only when the list holds at least four
		// mutually unequal entries, which is why onCreate refuses lists shorter than four.
		do {
			// random one
			int i = r.nextInt(entries.size());
			temp1 = entries.get(i);
		}
		while(temp1.equals(entry));
		
		do {
			// random two
			int i = r.nextInt(entries.size());
			temp2 = entries.get(i);
		}
		while(temp2.equals(entry) || temp2.equals(temp1));
		
		do {
			// random three
			int i = r.nextInt(entries.size());
			temp3 = entries.get(i);
		}
		while(temp3.equals(entry) || temp3.equals(temp1) || temp3.equals(temp2));
		
		// position of the correct answer
		switch (r.nextInt(4)) {
		case 0:
			if (mode == 1) {
				optionText1.setText(entry.getMeanNote());
				optionText2.setText(temp1.getMeanNote());
				optionText3.setText(temp2.getMeanNote());
				optionText4.setText(temp3.getMeanNote());
			} else {
				optionText1.setText(entry.getWord());
				optionText2.setText(temp1.getWord());
				optionText3.setText(temp2.getWord());
				optionText4.setText(temp3.getWord());
			}
			
			// Without a loader only the images are skipped; this break leaves the switch, so the
			// tags and labels below are still set.
			if(imageLoader == null)
				break;
			
			// Mode 1 loads one image per option button at size 300, mode 2 loads only the question
			// image, and example mode loads none. Results come back through the listener callbacks
			// below.
			if(mode == 1) {
				String e1 = entry.getImgPath_IncOnline(isPurchased, this, 300, isKid);
				imageLoader.displayImage(e1, optionButton1,imageOptions, this);
				String e2 = temp1.getImgPath_IncOnline(isPurchased, this, 300, isKid);
				imageLoader.displayImage(e2, optionButton2, imageOptions, this);
				String e3 = temp2.getImgPath_IncOnline(isPurchased, this, 300, isKid);
				imageLoader.displayImage(e3, optionButton3, imageOptions, this);
				String e4 = temp3.getImgPath_IncOnline(isPurchased, this, 300, isKid);
				imageLoader.displayImage(e4, optionButton4, imageOptions, this);
			}
			else if(mode == 2) {
                String e = entry.getImgPath_IncOnline(isPurchased, this, 300, isKid);
                imageLoader.displayImage(e, questionImage, imageOptions, this);
			}
			break;
		case 1:
		    
			if (mode == 1) {
				optionText1.setText(temp1.getMeanNote());
				optionText2.setText(entry.getMeanNote());
				optionText3.setText(temp2.getMeanNote());
				optionText4.setText(temp3.getMeanNote());
			} else {
				optionText1.setText(temp1.getWord());
				optionText2.setText(entry.getWord());
				optionText3.setText(temp2.getWord());
				optionText4.setText(temp3.getWord());
			}
			
			if(imageLoader == null)
				break;
			
			if(mode == 1) {
				String e1 = temp1.getImgPath_IncOnline(isPurchased, this, 300, isKid);
				imageLoader.displayImage(e1, optionButton1, imageOptions, this);
				String e2 = entry.getImgPath_IncOnline(isPurchased, this, 300, isKid);
				imageLoader.displayImage(e2, optionButton2, imageOptions, this);
				String e3 = temp2.getImgPath_IncOnline(isPurchased, this, 300, isKid);
				imageLoader.displayImage(e3, optionButton3, imageOptions, this);
				String e4 = temp3.getImgPath_IncOnline(isPurchased, this, 300, isKid);
				imageLoader.displayImage(e4, optionButton4, imageOptions, this);
			}
			else if(mode == 2) {
                String e = entry.getImgPath_IncOnline(isPurchased, this, 300, isKid);
                imageLoader.displayImage(e, questionImage, imageOptions, this);
			}
			break;
		case 2:
		    
			if (mode == 1) {
				optionText1.setText(temp2.getMeanNote());
				optionText2.setText(temp1.getMeanNote());
				optionText3.setText(entry.getMeanNote());
				optionText4.setText(temp3.getMeanNote());
			} else {
				optionText1.setText(temp2.getWord());
				optionText2.setText(temp1.getWord());
				optionText3.setText(entry.getWord());
				optionText4.setText(temp3.getWord());
			}
			
			if(imageLoader == null)
				break;
			
			if(mode == 1) {
				String e1 = temp2.getImgPath_IncOnline(isPurchased, this, 300, isKid);
				imageLoader.displayImage(e1, optionButton1, imageOptions, this);
				String e2 = temp1.getImgPath_IncOnline(isPurchased, this, 300, isKid);
				imageLoader.displayImage(e2, optionButton2, imageOptions, this);
				String e3 = entry.getImgPath_IncOnline(isPurchased, this, 300, isKid);
				imageLoader.displayImage(e3, optionButton3, imageOptions, this);
				String e4 = temp3.getImgPath_IncOnline(isPurchased, this, 300, isKid);
				imageLoader.displayImage(e4, optionButton4, imageOptions, this);
			}
			else if(mode == 2) {
                String e = entry.getImgPath_IncOnline(isPurchased, this, 300, isKid);
                imageLoader.displayImage(e, questionImage, imageOptions, this);
			}
			break;
		case 3:
		    
			if (mode == 1) {
				optionText1.setText(temp3.getMeanNote());
				optionText2.setText(temp1.getMeanNote());
				optionText3.setText(temp2.getMeanNote());
				optionText4.setText(entry.getMeanNote());
			} else {
				optionText1.setText(temp3.getWord());
				optionText2.setText(temp1.getWord());
				optionText3.setText(temp2.getWord());
				optionText4.setText(entry.getWord());
			}
			
			if(imageLoader == null)
				break;
			
			if(mode == 1) {
				String e1 = temp3.getImgPath_IncOnline(isPurchased, this, 300, isKid);
				imageLoader.displayImage(e1, optionButton1, imageOptions, this);
				String e2 = temp1.getImgPath_IncOnline(isPurchased, this, 300, isKid);
				imageLoader.displayImage(e2, optionButton2, imageOptions, this);
				String e3 = temp2.getImgPath_IncOnline(isPurchased, this, 300, isKid);
				imageLoader.displayImage(e3, optionButton3, imageOptions, this);
				String e4 = entry.getImgPath_IncOnline(isPurchased, this, 300, isKid);
				imageLoader.displayImage(e4, optionButton4, imageOptions, this);
			}
			else if(mode == 2) {
                String e = entry.getImgPath_IncOnline(isPurchased, this, 300, isKid);
                imageLoader.displayImage(e, questionImage, imageOptions, this);
			}
			break;
		}
		
		// Tags hold each slot's displayed text, and checkAnswer matches answers by this text
		// rather than by slot position.
		optionButton1.setTag(optionText1.getText());
		optionButton2.setTag(optionText2.getText());
		optionButton3.setTag(optionText3.getText());
		optionButton4.setTag(optionText4.getText());
		
        imageLabel1.setText(optionText1.getText());
        imageLabel2.setText(optionText2.getText());
        imageLabel3.setText(optionText3.getText());
        imageLabel4.setText(optionText4.getText());
	}
	
	/**
	 * Sets the default per-slot display for the mode: labels in mode 1, full texts otherwise. The
	 * image load callbacks can later switch an individual slot the other way.
	 */
	void updateModeLayout() {
		if(mode == 1) {
			imageLabel1.setVisibility(View.VISIBLE);
			imageLabel2.setVisibility(View.VISIBLE);
			imageLabel3.setVisibility(View.VISIBLE);
			imageLabel4.setVisibility(View.VISIBLE);
			
			optionText1.setVisibility(View.GONE);
			optionText2.setVisibility(View.GONE);
			optionText3.setVisibility(View.GONE);
			optionText4.setVisibility(View.GONE);
		}
		else {
			optionText1.setVisibility(View.VISIBLE);
			optionText2.setVisibility(View.VISIBLE);
			optionText3.setVisibility(View.VISIBLE);
			optionText4.setVisibility(View.VISIBLE);
			
			imageLabel1.setVisibility(View.GONE);
			imageLabel2.setVisibility(View.GONE);
			imageLabel3.setVisibility(View.GONE);
			imageLabel4.setVisibility(View.GONE);
		}
		
		if(isPurchased) 
		    questionText.setBackgroundResource(R.color.transparent);
		else
		    questionText.setBackgroundResource(R.drawable.round_grey_bottom_bg);
		
		// Also clears the ticks, so every refresh starts with no slot marked.
		clearImages();
	}
	
	/**
	 * The correct answer is the mean note in mode 1 and the word in every other mode, matching
	 * what populateOptions put into the slots.
	 */
	protected void checkAnswer(String answer) {
		// check answer, then advance
		final WordEntryPractice entry = currentEntry();
		if(entry == null) return;
		
		feedbackText.setVisibility(View.VISIBLE);
		
		String correctAnswere = "";
		if(mode == 1)
			correctAnswere = entry.getMeanNote();		
		else
			correctAnswere = entry.getWord();
		
		final String sound = entry.getSoundWord();
		// check if play sound
		int loopDelay = 2000;
		// The current sound is played 800 ms after the tap when the sound word equals the word,
		// and 600 ms otherwise, after the right or fail clip has started.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				playCurrentSound();
			}
		}, entry.getWord().equals(sound)?800:600);
		
		if(correctAnswere.equals(answer)) {
			// correct
			consecutiveCorrect++;
			consecutiveWrong = 0;
			correctCount++;
			feedbackText.setText(randomCorrectMessage());
			feedbackText.setTextColor(getResources().getColor(R.color.main));
			playSound(R.raw.answer_right);	
		}
		else {
			// wrong
			consecutiveCorrect = 0;
			consecutiveWrong++;
			wrongCount++;
			playSound(R.raw.answer_fail);	
			loopDelay = 4000;
			feedbackText.setText(randomIncorrectMessage());
			feedbackText.setTextColor(getResources().getColor(R.color.red_dark));
			// auto add difficult word
			if(AppPrefs.isAutoAddDifficultWord(GamePracticeActivity.this)) {
				Intent intent = new Intent("addword.elvetra.android.action.broadcast");
				Bundle bundle = new Bundle();
				bundle.putString("word", entry.getWord());
				bundle.putString("mean", entry.getMean());
				bundle.putInt("type", entry.getType());
				intent.putExtras(bundle);
				sendBroadcast(intent);
			}
		}
		
		// show icon
		if(optionButton1.getTag().toString().equals(correctAnswere)) {
			correctIcon1.setImageResource(R.drawable.correct2);
			imageLabel1.setBackgroundResource(R.drawable.round_main_bottom_bg);
			optionText1.setTextColor(correctTextColor);
		}
		
		if(optionButton2.getTag().toString().equals(correctAnswere)) {
			correctIcon2.setImageResource(R.drawable.correct2);
			imageLabel2.setBackgroundResource(R.drawable.round_main_bottom_bg);
			optionText2.setTextColor(correctTextColor);
		}
		
		if(optionButton3.getTag().toString().equals(correctAnswere)) {
			correctIcon3.setImageResource(R.drawable.correct2);
			imageLabel3.setBackgroundResource(R.drawable.round_main_bottom_bg);
			optionText3.setTextColor(correctTextColor);
		}
		
		if(optionButton4.getTag().toString().equals(correctAnswere)) {
			correctIcon4.setImageResource(R.drawable.correct2);
			imageLabel4.setBackgroundResource(R.drawable.round_main_bottom_bg);
			optionText4.setTextColor(correctTextColor);
		}
		
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				advanceQuestion();
			}
		}, loopDelay);
	}
	
	@Override
	public void onLoadingStarted(String uri, View view) {
	}
	
	/**
	 * The target is identified by comparing view ids; a loaded option image shows its label and
	 * hides the full text for that slot only.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onLoadingComplete(String uri, View view, Bitmap image) {
		if(view.getId() == optionButton1.getId()) {
            imageLabel1.setVisibility(View.VISIBLE);
            optionText1.setVisibility(View.GONE);
		}
		else if(view.getId() == optionButton2.getId()) {
            imageLabel2.setVisibility(View.VISIBLE);
            optionText2.setVisibility(View.GONE);
		}
		else if(view.getId() == optionButton3.getId()) {
            imageLabel3.setVisibility(View.VISIBLE);
            optionText3.setVisibility(View.GONE);
		}
		else if(view.getId() == optionButton4.getId()) {
            imageLabel4.setVisibility(View.VISIBLE);
            optionText4.setVisibility(View.GONE);
		}
		else if(view.getId() == questionImage.getId()) {
		    // read mode
		    questionText.setBackgroundResource(R.drawable.round_grey_bottom_bg);
		}
	}

	/**
	 * A failed option image falls back to the slot's full text. A failed question image shows one
	 * of two placeholders depending on whether the network is available.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onLoadingFailed(String uri, View view, FailReason failReason) {
		if(view.getId() == optionButton1.getId()) {
            imageLabel1.setVisibility(View.GONE);
            optionText1.setVisibility(View.VISIBLE);
		}
		else if(view.getId() == optionButton2.getId()) {
            imageLabel2.setVisibility(View.GONE);
            optionText2.setVisibility(View.VISIBLE);
		}
		else if(view.getId() == optionButton3.getId()) {
            imageLabel3.setVisibility(View.GONE);
            optionText3.setVisibility(View.VISIBLE);
		}
		else if(view.getId() == optionButton4.getId()) {
            imageLabel4.setVisibility(View.GONE);
            optionText4.setVisibility(View.VISIBLE);
		}
		else if(view.getId() == questionImage.getId()) {
		    // read mode then change resource
		    if(CommonUtils.isNetworkAvailable(this))
		        questionImage.setImageResource(R.drawable.update);
		    else
                questionImage.setImageResource(R.drawable.no_network);
		    
		    questionText.setBackgroundResource(R.drawable.round_grey_bottom_bg);
		}
	}
	
	/**
	 * Returns null when entries is missing or currentIndex is outside 0..size-1; checkAnswer
	 * returns early on null.
	 */
	WordEntryPractice currentEntry(){
		if(entries != null && (currentIndex >= 0 && currentIndex <= (entries.size()-1)))
			return entries.get(currentIndex);
		return null;
	}

	@Override
	public void onLoadingCancelled(String uri, View view) {
	}

	/**
	 * Only the four option buttons are handled. They are disabled straight after the answer is
	 * checked, so further taps are ignored until refreshQuestion re-enables them.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn1
		|| v.getId() == R.id.btn2
		|| v.getId() == R.id.btn3
		|| v.getId() == R.id.btn4) {
		    checkAnswer(v.getTag().toString());
		    optionButton1.setEnabled(false);
            optionButton2.setEnabled(false);
            optionButton3.setEnabled(false);
            optionButton4.setEnabled(false);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Purchase state is true if either the extra or the stored preference says so.
		isPurchased = getIntent().getBooleanExtra("is_purchase", false) || AppPrefs.isPurchased(this);
		
		imageOptions = ImageHelper.getDisplayOptions(0, 0);
		mode = getIntent().getIntExtra("mode", 2);
		isKid = getIntent().getBooleanExtra("is_kid", false);
		
		// The main container stays hidden until the entries are known to be usable.
		setContentView(R.layout.activity_game_1word_4images);
		// hide main container
		findViewById(R.id.ln_main_container).setVisibility(View.GONE);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// themeColor comes from the "color" extra, falling back to the main color.
		themeColor = getIntent().getIntExtra("color", getResources().getColor(R.color.main));
        normalTextColor = getResources().getColor(R.color.black_text_color);
        correctTextColor = getResources().getColor(R.color.green);
		
		initTts(this);
		// get entries
		entries = (ArrayList<WordEntryPractice>) ObjectSerializer.deserialize(getIntent().getByteArrayExtra("entries"));
		if(entries == null){
			finish();
			return;
		}
		
		filterEntries();
		// With fewer than four entries after filtering, a message is shown and finish runs when
		// its handler is called. Returning here means none of the views below are wired up.
		if(entries.size()<4){
			DialogUtils.showMessageWithHandler(getString(R.string.game_not_enough_word, 4)
					,GamePracticeActivity.this, new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							finish();
							return false;
						}
					}));
			return;
		}
		
		// show main container
		findViewById(R.id.ln_main_container).setVisibility(View.VISIBLE);
		
		findViewById(R.id.img_back_header).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		String topicName = getIntent().getStringExtra("title");
		if(topicName == null || topicName.equals(""))
			topicName = GamePracticeActivity.this.getString(R.string.practice_game_full);
		((TextView)findViewById(R.id.tv_title_header)).setText(topicName);
		
		CommonUtils.applyTranslucentStatusBar(R.color.background_status_bar, GamePracticeActivity.this);
		FrameLayout header = (FrameLayout) findViewById(R.id.header);
		// From KitKat the status bar is translucent, so the header grows by the status bar height
		// and both header and main container get that much extra top padding.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
		    int paddingTop = CommonUtils.getStatusBarHeight(GamePracticeActivity.this);
            // add header height
            if(header.getLayoutParams() != null){
                // The height is increased only when the header has layout params to change.
                header.getLayoutParams().height += paddingTop;
            }
            // add margin top
            header.setPadding(0, paddingTop, 0, header.getPaddingBottom());
            
            // set padding top for main layout
            ViewGroup mainBody = (ViewGroup)findViewById(R.id.ln_main_container);
            mainBody.setPadding(0, mainBody.getPaddingTop() + paddingTop, 0, 0);
		}
        header.setBackgroundColor(getResources().getColor(R.color.transparent));
        findViewById(R.id.v_line_header).setVisibility(View.GONE);

		// prepare guide
		guideLayout = findViewById(R.id.ln_guide_listening_practice);
		guideLayout.setVisibility(View.VISIBLE);
		// Hidden again while the guide is up; the start button fades it in.
		findViewById(R.id.ln_main_container).setVisibility(View.GONE);
		// question container will be animated sometime
		questionContainer = findViewById(R.id.ln_question_container);

		startButton = (TextView) findViewById(R.id.btn_start_lesson);
		startButton.setText(R.string.start);
		// Used both to begin and, after the finish guide relabels it, to practice again; either
		// way counters and index are reset before the first question is drawn.
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    consecutiveCorrect = 0;
				consecutiveWrong = 0;
				wrongCount = 0;
				correctCount = 0;
				
			    // hide guide and show main container
				fadeOut(guideLayout, 500);
				fadeIn(findViewById(R.id.ln_main_container), 500);
				
				// reset
				currentIndex = 0;
				refreshQuestion();
			}
		});
		
		// option
		optionButton1 = (ImageButton) findViewById(R.id.btn1);
		optionButton2 = (ImageButton) findViewById(R.id.btn2);
		optionButton3 = (ImageButton) findViewById(R.id.btn3);
		optionButton4 = (ImageButton) findViewById(R.id.btn4);
		optionButton1.setOnClickListener(this);
		optionButton2.setOnClickListener(this);
		optionButton3.setOnClickListener(this);
		optionButton4.setOnClickListener(this);
		questionText = (TextView) findViewById(R.id.txt_question);
		exampleText = (TextView) findViewById(R.id.txt_question_example);
		questionImage = (ImageView) findViewById(R.id.img_question);
		playSoundButton = findViewById(R.id.img_play_sound);
		playSoundButton.setVisibility(View.GONE);
		// Mode-specific setup: mode 1 bolds the question text and hides the question image. Mode 2
		// shows the question image, with the vip drawable when not purchased until the loader
		// replaces it, and attaches the play-sound listener even though that button was hidden
		// just above.
		if(mode == 1) {
		    questionText.setTypeface(questionText.getTypeface(), Typeface.BOLD);
		    questionImage.setVisibility(View.GONE);
		    findViewById(R.id.txt_vip_image_alert).setVisibility(View.GONE);
		}
		else if(mode == 2) {
		    questionImage.setVisibility(View.VISIBLE);
		    if(isPurchased) {
		        findViewById(R.id.txt_vip_image_alert).setVisibility(View.GONE);
		    }
		    else {
		        findViewById(R.id.txt_vip_image_alert).setVisibility(View.GONE);
                questionImage.setImageResource(R.drawable.vip);
		    }
		    playSoundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // play sound of the current word
                    playCurrentSound();
                }
            });
		}
		else { // example
		    findViewById(R.id.txt_vip_image_alert).setVisibility(View.GONE);
		}
		
		feedbackText = (TextView) findViewById(R.id.tv_listening_practice_check);
		feedbackText.setVisibility(View.INVISIBLE);
		positionText = (TextView) findViewById(R.id.txt_current_pos);
		scoreText = (TextView) findViewById(R.id.txt_correct_incorrect_number);
		
        correctIcon1 = (ImageView) findViewById(R.id.img_correct_1);
        correctIcon2 = (ImageView) findViewById(R.id.img_correct_2);
        correctIcon3 = (ImageView) findViewById(R.id.img_correct_3);
        correctIcon4 = (ImageView) findViewById(R.id.img_correct_4);
		
 		// Outside mode 1 the option frames are cut to three quarters of frame1's height, with
 		// integer division, so 201 becomes 150. The same LayoutParams object is then assigned to
 		// all four frames.
 		if(mode != 1) {
 		    FrameLayout frame1 = (FrameLayout) findViewById(R.id.frame1);
            FrameLayout frame2 = (FrameLayout) findViewById(R.id.frame2);
            FrameLayout frame3 = (FrameLayout) findViewById(R.id.frame3);
            FrameLayout frame4 = (FrameLayout) findViewById(R.id.frame4);
            int layoutHeight = ((LinearLayout.LayoutParams)frame1.getLayoutParams()).height * 3 / 4;
            ((LinearLayout.LayoutParams)frame1.getLayoutParams()).height = layoutHeight;
            frame1.setLayoutParams(frame1.getLayoutParams());
            frame2.setLayoutParams(frame1.getLayoutParams());
            frame3.setLayoutParams(frame1.getLayoutParams());
            frame4.setLayoutParams(frame1.getLayoutParams());
 		}
 		
 		imageLabel1 = (TextView) findViewById(R.id.txt1_image);
        imageLabel2 = (TextView) findViewById(R.id.txt2_image);
        imageLabel3 = (TextView) findViewById(R.id.txt3_image);
        imageLabel4 = (TextView) findViewById(R.id.txt4_image);
 		
 		optionText1 = (TextView) findViewById(R.id.txt1_full);
        optionText2 = (TextView) findViewById(R.id.txt2_full);
        optionText3 = (TextView) findViewById(R.id.txt3_full);
        optionText4 = (TextView) findViewById(R.id.txt4_full);

		// Must run after the labels and option texts above have been looked up, since it sets
		// their visibility.
		updateModeLayout();
		
		guideText = (TextView) findViewById(R.id.tv_listening_practice_guide);
		// get touch sound;
		mediaPlayer = MediaPlayer.create(GamePracticeActivity.this, R.raw.touch);
	}

	/**
	 * releaseTts shuts down the static engine, which also stops speech for any other instance
	 * sharing it.
	 */
	@Override
	protected void onDestroy() {
		// release tts
		releaseTts();
		if (mediaPlayer != null)
			mediaPlayer.release();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}

/*
 * Runs GamePracticeActivity through its three question modes with a list of practice words
 * serialized into the intent. Each round starts the lesson, answers right and wrong through the
 * option buttons, and checks feedback text, sounds, speech, the add-word broadcast and the score
 * after the delays the activity uses before moving on. The second test covers refusals: too few
 * words usable for the mode, and bytes that do not hold a word list.
 */
package com.elvetra.libs.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageButton;

import com.elvetra.libs.R;
import com.elvetra.libs.entry.WordEntryPractice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class GamePracticeActivityTest {
    /**
     * Each row is a word, its meaning and an example sentence containing the word.
     */
    private static final String[][] WORDS = {
            { "apple", "quả táo", "I eat an apple every day." },
            { "river", "dòng sông", "We swam in the river." },
            { "teacher", "giáo viên", "Our teacher is kind." },
            { "window", "cửa sổ", "Please open the window." },
            { "happy", "vui vẻ", "She looks happy today." } };
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.prepare();
    }

    /**
     * Advances the main looper in 100 ms steps so timers posted by the activity fire; 500 gives
     * five steps, and anything under 100 gives none.
     */
    private static void idle(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** The words, the first `withExample` of them with an example sentence in their info. */
    private static byte[] entries(int count, int withExample) throws Exception {
        ArrayList<WordEntryPractice> list = new ArrayList<WordEntryPractice>();
        for (int i = 0; i < count; i++) {
            // Entries with an example get an info string carrying it; the rest get empty info,
            // which the example mode cannot use.
            String info = i < withExample ? "n;;" + WORDS[i][2] + ";;;" + WORDS[i][0] + ";basic" : "";
            list.add(new WordEntryPractice(i, WORDS[i][0], info, WORDS[i][1], "", false, false, WordEntryPractice.TYPE_EN, 0));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The activity receives the list as serialized bytes under the "entries" extra.
        new ObjectOutputStream(bytes).writeObject(list);
        return bytes.toByteArray();
    }

    private ActivityController<GamePracticeActivity> start(int mode, byte[] entries) {
        Intent intent = new Intent(app, GamePracticeActivity.class).putExtra("mode", mode).putExtra("entries", entries);
        return Robolectric.buildActivity(GamePracticeActivity.class, intent).setup();
    }

    private static String text(GamePracticeActivity game, int id) {
        return ((android.widget.TextView) game.findViewById(id)).getText().toString();
    }

    /** Answers the current question, rightly or not; returns the entry asked. */
    private static WordEntryPractice answer(GamePracticeActivity game, boolean right) {
        WordEntryPractice entry = game.currentEntry();
        // Mode 1 asks for the meaning of a shown word; modes 2 and 3 ask for the word itself, so
        // the option tags are compared with the matching field.
        String correct = game.mode == 1 ? entry.getMeanNote() : entry.getWord();
        List<ImageButton> buttons = Arrays.asList(game.optionButton1, game.optionButton2, game.optionButton3, game.optionButton4);
        HashSet<String> choices = new HashSet<String>();
        ImageButton chosen = null;
        for (ImageButton button : buttons) {
            choices.add(button.getTag().toString());
            // Keeps the last button whose tag equals the correct answer when right is true, or
            // differs from it when false.
            if (button.getTag().toString().equals(correct) == right)
                chosen = button;
        }
        // Four distinct options, one of them the correct one.
        assertEquals(4, choices.size());
        assertTrue(choices.contains(correct));
        chosen.performClick();
        return entry;
    }

    @Test
    public void eachModeScoresRightAndWrongAnswersToTheEnd() throws Exception {
        for (int mode = 1; mode <= 3; mode++) {
            ActivityController<GamePracticeActivity> controller = start(mode, entries(4, 4));
            GamePracticeActivity game = controller.get();
            // The text-to-speech engine is static, and its init callback is fired by hand so the
            // activity sees it ready.
            shadowOf(GamePracticeActivity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            assertEquals(View.VISIBLE, game.findViewById(R.id.ln_guide_listening_practice).getVisibility());
            game.findViewById(R.id.btn_start_lesson).performClick();
            // The first question appears after a delay, hence the idle.
            idle(500);
            assertEquals("1/4", game.positionText.getText().toString());
            WordEntryPractice asked = game.currentEntry();
            if (mode == 1)
                assertEquals(asked.getWord(), game.questionText.getText().toString());
            else if (mode == 2)
                assertEquals(asked.getMeanNote(), game.questionText.getText().toString());
            else
                assertEquals(asked.getExample_en().replace(asked.getWord(), "_______"), game.exampleText.getText().toString());

            answer(game, true);
            assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.correct)).contains(game.feedbackText.getText().toString()));
            assertEquals(R.raw.answer_right, shadowOf(game.mediaPlayer).getSourceResId());
            idle(1000);
            // The word is spoken within a second of a right answer.
            assertEquals(asked.getSoundWord(), shadowOf(GamePracticeActivity.tts).getLastSpokenText());
            idle(1500);
            // Checked 2.5 s after answering, once the next question is up.
            assertEquals("1 correct   |   0 incorrect", game.scoreText.getText().toString());

            WordEntryPractice missed = answer(game, false);
            assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.incorrect)).contains(game.feedbackText.getText().toString()));
            assertEquals(R.raw.answer_fail, shadowOf(game.mediaPlayer).getSourceResId());
            // A wrong answer sends a broadcast with the add-word action carrying the missed word.
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            Intent added = sent.get(sent.size() - 1);
            assertEquals("addword.elvetra.android.action.broadcast", added.getAction());
            assertEquals(missed.getWord(), added.getStringExtra("word"));
            // A wrong answer waits longer, 4.5 s in total here, before the score is checked.
            idle(4500);
            assertEquals("1 correct   |   1 incorrect", game.scoreText.getText().toString());

            answer(game, true);
            idle(2500);
            answer(game, true);
            idle(2500);
            // After the fourth answer the guide shows the finish text and the start button offers
            // more practice.
            assertEquals(app.getString(R.string.listening_practice_guide_finish), text(game, R.id.tv_listening_practice_guide));
            assertEquals(app.getString(R.string.practice_more), text(game, R.id.btn_start_lesson));
            // Destroyed so the next mode starts from a fresh activity.
            controller.destroy();
        }
    }

    @Test
    public void fewerThanFourUsableWordsAreRefused() throws Exception {
        // four words, but only three have an example for the example mode
        GamePracticeActivity game = start(3, entries(4, 3)).get();
        idle(200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog names 4 as the number of words needed.
        assertEquals(app.getString(R.string.game_not_enough_word, 4), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        // Confirming the dialog finishes the activity.
        assertTrue(game.isFinishing());

        // The same entries are enough for mode 1, which does not need examples.
        assertEquals(View.VISIBLE, start(1, entries(4, 3)).get().findViewById(R.id.ln_guide_listening_practice).getVisibility());
        // Bytes that are not a serialized list make the activity finish at once.
        assertTrue(start(1, new byte[] { 1, 2, 3 }).get().isFinishing());
    }
}

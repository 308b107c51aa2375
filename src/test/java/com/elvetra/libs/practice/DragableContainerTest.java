/*
 * Puts two DragableContainer areas, answer rows above question rows, under a RelativeLayout of
 * chips and drives them as a word game does. showShuffledText splits text into chips laid out in
 * the question rows; the shared listener either places a tapped chip in the answer rows or, for a
 * chip already sent, replays its duplicate back and then restores the question items. waitFor
 * pumps the main looper so layout and moves complete, and answers are read through joinTexts.
 */
package com.elvetra.libs.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DragableContainerTest {
    /**
     * Shuffled rows; each chip has a row item of the same id acting as its placeholder.
     */
    private DragableContainer question;
    private DragableContainer answer;
    /**
     * Overlay holding the chips themselves, drawn above both containers so chips can move between
     * them.
     */
    private RelativeLayout chips;

    /** A screen as a word game builds it: the answer rows above the shuffled rows, chips on top. */
    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        answer = new DragableContainer(activity);
        question = new DragableContainer(activity);
        // Both containers are vertical and 200 px high, so each stacks horizontal rows.
        for (DragableContainer container : new DragableContainer[] { answer, question }) {
            container.setOrientation(LinearLayout.VERTICAL);
            column.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200));
        }
        chips = new RelativeLayout(activity);
        FrameLayout screen = new FrameLayout(activity);
        screen.addView(column);
        screen.addView(chips);
        activity.setContentView(screen);
        // Chips are created in this overlay rather than inside the rows.
        question.setRealLayout(chips);
        final Handler moved = new Handler(Looper.getMainLooper());
        final Handler replayed = new Handler(Looper.getMainLooper(), msg -> {
            question.restoreItems();
            return true;
        });
        // Status 1 means the chip has been sent to the answer rows; tapping it again replays it
        // home, and the replayed handler then restores the question rows. Any other status places
        // the chip in the answer rows.
        DragableListener listener = item -> {
            if (item.getStatus() == 1)
                answer.replay(item.getDuplicateItem(), replayed);
            else
                answer.placeItem(item, moved, moved);
        };
        question.setDragableListener(listener);
        answer.setDragableListener(listener);
    }

    /**
     * Polls for up to 15 s of real time, advancing the main looper 50 ms each round and sleeping
     * briefly so background work can progress; the final assert reports a timeout.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue("timed out", done.call());
    }

    private void shuffle(String text, final int parts) throws Exception {
        question.showShuffledText(text);
        // Layout happens asynchronously, so the shuffle is done only when one chip per part
        // exists.
        waitFor(() -> chips.getChildCount() == parts);
    }

    private List<String> chipTexts() {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < chips.getChildCount(); i++)
            texts.add(((DragableItem) chips.getChildAt(i)).getText().toString());
        Collections.sort(texts);
        return texts;
    }

    /** Taps a chip with this text that is at its own place (status 0). */
    private DragableItem send(String text) throws Exception {
        // Picks the first free chip with this text, so repeated words such as "the" are sent one
        // at a time.
        for (int i = 0; i < chips.getChildCount(); i++) {
            final DragableItem chip = (DragableItem) chips.getChildAt(i);
            if (chip.getStatus() == 0 && chip.getText().toString().equals(text)) {
                chip.performClick();
                // Status turns to 1 once the chip has reached the answer rows.
                waitFor(() -> chip.getStatus() == 1);
                return chip;
            }
        }
        throw new AssertionError("no free chip " + text);
    }

    @Test
    public void shuffledWordsWrapAndAreSentToTheAnswerRowsAndTakenBack() throws Exception {
        String sentence = "the cat sat on the mat and the dog ran to the old park";
        List<String> words = Arrays.asList(sentence.split(" "));
        shuffle(sentence, words.size());
        List<String> sorted = new ArrayList<String>(words);
        Collections.sort(sorted);
        assertEquals(sorted, chipTexts());
        // Fourteen words do not fit one row, so the question container adds rows.
        assertTrue("rows wrap", question.getChildCount() > 1);

        DragableItem cat = null, park = null;
        for (String word : words) {
            DragableItem chip = send(word);
            if (word.equals("cat"))
                cat = chip;
            // Ends up holding the last word's chip, "park".
            park = chip;
        }
        assertEquals(sentence, answer.joinTexts(sentence));
        // A sent chip stands at the same height as its duplicate in the answer rows.
        assertEquals(location(cat.getDuplicateItem())[1], location(cat)[1]);

        // Takes back only the last answer word, leaving the sentence ending in "old".
        answer.sendLast();
        waitFor(() -> answer.joinTexts(sentence).endsWith("old"));
        waitAtItsPlace(park);
        send("park");
        assertEquals(sentence, answer.joinTexts(sentence));

        final DragableItem taken = cat;
        cat.performClick();
        waitFor(() -> taken.getStatus() == 0);
        // Taking "cat" back from the middle removes it and keeps the other words in order.
        assertEquals(sentence.replace("the cat ", "the "), answer.joinTexts(sentence));
        waitAtItsPlace(cat);
    }

    private static int[] location(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    /** Waits until a taken-back chip stands over its placeholder, the row item of the same id. */
    private void waitAtItsPlace(final DragableItem chip) throws Exception {
        // Searches every row for the item sharing the chip's id; that item is where the chip
        // returns.
        View placeholder = null;
        for (int r = 0; r < question.getChildCount(); r++) {
            LinearLayout row = (LinearLayout) question.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++)
                if (((DragableItem) row.getChildAt(i)).getID() == chip.getID())
                    placeholder = row.getChildAt(i);
        }
        final View home = placeholder;
        waitFor(() -> Arrays.equals(location(home), location(chip)));
    }

    @Test
    public void aWordWiderThanTheRowsTakesARowOfItsOwn() throws Exception {
        for (DragableContainer container : new DragableContainer[] { answer, question })
            container.setLayoutParams(new LinearLayout.LayoutParams(40, 200));
        failAtTooManyRows(question);
        failAtTooManyRows(answer);
        String sentence = "an extraordinarily long word";
        // Four words give four chips even though some are wider than any row.
        shuffle(sentence, 4);
        DragableItem first = null;
        for (String word : sentence.split(" ")) {
            DragableItem chip = send(word);
            if (first == null)
                first = chip;
        }
        assertEquals(sentence, answer.joinTexts(sentence));

        final DragableItem an = first;
        an.performClick();
        waitFor(() -> an.getStatus() == 0);
        // Taking back the first word leaves the rest in order.
        assertEquals("extraordinarily long word", answer.joinTexts(sentence));
    }

    /** Fails at a container's eleventh row: a word too wide for a row must not add rows without end. */
    private static void failAtTooManyRows(final DragableContainer container) {
        container.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                // Called for each added row; more than ten means the layout keeps adding rows.
                assertTrue("rows without end", container.getChildCount() <= 10);
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    @Test
    public void aWordsLettersAreShuffledAndJoinedBackAfterAReset() throws Exception {
        shuffle("a b", 2);
        // Reset clears the question rows but not the chips overlay, so the test clears that by
        // hand.
        question.reset();
        chips.removeAllViews();
        assertEquals(0, question.getChildCount());

        // A single word is split into its letters instead of words; sorted they read a, c, t.
        shuffle("cat", 3);
        assertEquals(Arrays.asList("a", "c", "t"), chipTexts());
        for (String letter : new String[] { "c", "a", "t" })
            send(letter);
        assertEquals("cat", answer.joinTexts("cat"));
    }
}

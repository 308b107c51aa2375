/*
 * Drives ActivityEdittext the way a caller would: it opens with a label, an initial text and a
 * caller's field extra, and each test checks which result code and extras it finishes with. OK
 * returns RESULT_OK only when the trimmed text differs from the initial text, and it echoes the
 * text and the field back. A text that trims to the original, or Cancel, returns RESULT_CANCELED.
 */
package com.elvetra.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityEdittextTest {

    /**
     * The field value (3 here) is a value the caller chooses, and it must come back unchanged in
     * the result intent.
     */
    private static ActivityEdittext open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityEdittext.class)
                .putExtra("label", "Your name").putExtra("data", "Anna").putExtra("field", 3);
        return Robolectric.buildActivity(ActivityEdittext.class, intent).setup().get();
    }

    @Test
    public void okReturnsTheChangedTextWithTheCallersExtras() {
        ActivityEdittext activity = open();
        assertEquals("Your name", ((TextView) activity.findViewById(R.id.txt_label)).getText().toString());
        EditText edit = (EditText) activity.findViewById(R.id.edit_text);
        assertEquals("Anna", edit.getText().toString());
        // The text "  Anne " is typed with spaces and comes back as "Anne", which shows the result
        // text is trimmed.
        edit.setText("  Anne ");
        activity.findViewById(R.id.btnOk).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Anne", result.getStringExtra("result_data"));
        assertEquals(3, result.getIntExtra("field", 0));
    }

    @Test
    public void unchangedTextOrCancelReturnsCanceled() {
        ActivityEdittext activity = open();
        ((EditText) activity.findViewById(R.id.edit_text)).setText("Anna ");
        activity.findViewById(R.id.btnOk).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        activity = open();
        ((EditText) activity.findViewById(R.id.edit_text)).setText("Bob");
        activity.findViewById(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}

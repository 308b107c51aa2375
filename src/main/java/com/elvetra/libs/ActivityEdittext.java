/*
 * Screen that lets the user edit one piece of text and hands it back to the caller through the
 * activity result. The launching intent may carry a "label" extra for the heading and a "data"
 * extra for the starting text. On OK, the trimmed text comes back under "result_data" with
 * RESULT_OK only when it differs from the starting text. Cancel, or an unchanged text, gives
 * RESULT_CANCELED.
 */
package com.elvetra.libs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;


public class ActivityEdittext extends Activity {
    EditText editText;
    /**
     * Starting text, compared with the edited text on OK; it is kept non-null so that the
     * comparison cannot fail.
     */
    String initialText = "";

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edittext);
        String label = getIntent().getStringExtra("label");
        if (label != null) {
            ((TextView) findViewById(R.id.txt_label)).setText(label);
        }
        editText = (EditText) findViewById(R.id.edit_text);
        initialText = getIntent().getStringExtra("data");
        if (initialText == null) {
            initialText = "";
        }
        editText.setText(initialText);
        // Focus is taken before asking for the keyboard so that the soft input opens on this
        // field.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                String text = editText.getText().toString().trim();
                // The starting text is compared untrimmed, so a starting text of "abc " left as is
                // trims to "abc" and still counts as changed.
                if (!initialText.equals(text)) {
                    result.putExtra("result_data", text);
                    // All extras of the launching intent are copied into the result too, so the
                    // caller gets its own values back beside "result_data".
                    result.putExtras(getIntent());
                    setResult(RESULT_OK, result);
                } else {
                    setResult(RESULT_CANCELED, result);
                }
                finish();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}

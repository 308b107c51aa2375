/*
 * Dialog-style screen that asks the user to rate a chat and returns the rating as the result code.
 * Very good returns 5, down to 1 for very bad, while the cancel button returns RESULT_CANCELED.
 * The activity itself is the click listener for all five rating rows.
 */
package com.elvetra.libs.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.elvetra.libs.R;

public class ChatRatingActivity extends Activity implements View.OnClickListener {


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.chat_rating_activity);

        // Touching outside finishes without setResult, so the caller sees RESULT_CANCELED, the
        // same as with the cancel button.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(true);
        }

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.ln_rate_very_good).setOnClickListener(this);
        findViewById(R.id.ln_rate_good).setOnClickListener(this);
        findViewById(R.id.ln_rate_acceptable).setOnClickListener(this);
        findViewById(R.id.ln_rate_bad).setOnClickListener(this);
        findViewById(R.id.ln_rate_very_bad).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int rate;
        if (view.getId() == R.id.ln_rate_very_good) {
            rate = 5;
        } else if (view.getId() == R.id.ln_rate_good) {
            rate = 4;
        } else if (view.getId() == R.id.ln_rate_acceptable) {
            rate = 3;
        } else if (view.getId() == R.id.ln_rate_bad) {
            rate = 2;
        } else if (view.getId() == R.id.ln_rate_very_bad) {
            rate = 1;
        } else {
            return;
        }
        // The rating is the result code itself, with no data intent. The values 1..5 differ from
        // RESULT_CANCELED (0) and RESULT_OK (-1), so a caller can tell a rating from a cancel.
        setResult(rate);
        finish();
    }
}

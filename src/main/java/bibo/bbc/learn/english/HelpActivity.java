package bibo.bbc.learn.english;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the help text, opened from the help row of the settings.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}

/*
 * Shows a title bar with a back action and one block of text, both given as resource ids by a
 * subclass constructor.
 */
package com.misavan.hapseemate.ac;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.other.TitleView;

/**
 * A title and a text from resources: the legal pages and the product introduction.
 */
public class TextPageActivity extends AppCompatActivity {

    private final int titleRes;
    private final int textRes;

    /**
     * Subclasses call this from the no-argument constructor the system uses to create activities,
     * which fixes the page content for each subclass.
     */
    protected TextPageActivity(int titleRes, int textRes) {
        this.titleRes = titleRes;
        this.textRes = textRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_text_page);
        TitleView title = findViewById(R.id.acTextPageTitle);
        title.setTitleRes(titleRes);
        title.setBackFinish(this);
        ((TextView) findViewById(R.id.acTextPageText)).setText(textRes);
    }
}

package com.misavan.hapseemate.ac;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.other.TitleView;

/**
 * User agreement, shown from resources (opened from the agreement links of ProtectDialog and RegisterFM).
 */
public class UserAgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_text_page);
        TitleView title = findViewById(R.id.acTextPageTitle);
        title.setTitleRes(R.string.ac_user_agreement_title);
        title.setBackFinish(this);
        ((TextView) findViewById(R.id.acTextPageText)).setText(R.string.ac_user_agreement_text);
    }
}

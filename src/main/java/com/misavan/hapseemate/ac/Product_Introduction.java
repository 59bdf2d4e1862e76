package com.misavan.hapseemate.ac;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.other.TitleView;

/**
 * Product introduction, shown from resources (opened from MeFM).
 */
public class Product_Introduction extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_text_page);
        TitleView title = findViewById(R.id.acTextPageTitle);
        title.setTitleRes(R.string.ac_product_introduction_title);
        title.setBackFinish(this);
        ((TextView) findViewById(R.id.acTextPageText)).setText(R.string.ac_product_introduction_text);
    }
}

package com.misavan.hapseemate.ac;

import com.misavan.hapseemate.R;

/**
 * User agreement, shown from resources (opened from the agreement links of ProtectDialog and RegisterFM).
 */
public class UserAgreementActivity extends TextPageActivity {

    public UserAgreementActivity() {
        super(R.string.ac_user_agreement_title, R.string.ac_user_agreement_text);
    }
}

/*
 * Supplies the privacy policy title and text ids to TextPageActivity through the no-argument
 * constructor the system needs to create the activity.
 */
package com.misavan.hapseemate.ac;

import com.misavan.hapseemate.R;

/**
 * Privacy policy, shown from resources (opened from AboutAC and the privacy links of ProtectDialog and RegisterFM).
 */
public class PrivacyPolicyActivity extends TextPageActivity {

    public PrivacyPolicyActivity() {
        super(R.string.ac_privacy_policy_title, R.string.ac_privacy_policy_text);
    }
}

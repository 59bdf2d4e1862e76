package com.misavan.hapseemate.ac

import com.misavan.hapseemate.R

/** What the push notification service receives, shown from resources (opened from ProtectDialog). */
class PushPrivacyAC : TextPageActivity(R.string.ac_push_privacy_title, R.string.ac_push_privacy_text)

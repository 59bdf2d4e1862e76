/*
 * Shows a confirmation page whose single button closes it, revealing the screen underneath.
 */
package com.misavan.hapseemate.ac

import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.BaseAC
import kotlinx.android.synthetic.main.ac_delete_result.*

/** "Account deleted" page, opened over the login screen after DeleteAC (LoginAC with delete=true). */
class DeleteResultAC : BaseAC() {

    override fun onCreate() {
        // This overrides BaseAC's no-argument onCreate, not Activity's onCreate(Bundle).
        setContentView(R.layout.ac_delete_result)
        acDeleteResultSure.setOnClickListener {
            finish()
        }
    }
}

/*
 * Activity base that runs three hooks in a fixed order after the platform onCreate. It hosts a
 * stack of BaseFM fragments in its own fragment manager. Every fragment loaded here is tagged with
 * its class name, which findFragment relies on. Back goes first to the fragment BaseFM.topOf
 * picks. All transactions commit allowing state loss.
 */
package com.misavan.hapseemate.ui.other

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

/**
 * Base of the app's activities. onCreate(Bundle) runs the subclass's onCreate() (content view),
 * then onData(Bundle?) and onData(). Fragments are stacked in a container: Back goes to the top
 * fragment first, then pops the stack, and at its root calls onBackPressedSupport().
 */
abstract class BaseAC : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onCreate()
        onData(savedInstanceState)
        onData()
    }

    open fun onCreate() {}

    open fun onData(savedInstanceState: Bundle?) {}

    open fun onData() {}

    override fun onBackPressed() {
        val top = BaseFM.topOf(supportFragmentManager)
        if (top != null && top.onBackPressedSupport()) return
        // The top fragment is popped only when there is more than one entry, so the root entry
        // from loadRootFragment is never popped here, and Back at the root reaches
        // onBackPressedSupport instead of leaving an empty container.
        if (top != null && supportFragmentManager.backStackEntryCount > 1) {
            top.pop()
        } else {
            onBackPressedSupport()
        }
    }

    /** Back at the root of the stack: closes the activity. */
    open fun onBackPressedSupport() {
        ActivityCompat.finishAfterTransition(this)
    }

    /** The first fragment of the stack, on the back stack so that started ones pop back to it. */
    fun loadRootFragment(containerId: Int, to: BaseFM) {
        val tag = to.javaClass.name
        supportFragmentManager.beginTransaction()
            .add(containerId, to, tag)
            .addToBackStack(tag)
            .commitAllowingStateLoss()
    }

    /** Sibling roots in one container (tabs); only the one at showPosition is shown. */
    fun loadMultipleRootFragment(containerId: Int, showPosition: Int, vararg tos: BaseFM?) {
        val ft = supportFragmentManager.beginTransaction()
        tos.forEachIndexed { i, to ->
            if (to != null) {
                ft.add(containerId, to, to.javaClass.name)
                // No back stack entry is added, so these tabs add nothing to the count that
                // onBackPressed checks.
                if (i != showPosition) ft.hide(to)
            }
        }
        ft.commitAllowingStateLoss()
    }

    /**
     * Looks up by the class-name tag that the loaders here use; returns null when no such fragment
     * is added.
     */
    fun <T : BaseFM> findFragment(cls: Class<T>): T? =
        cls.cast(supportFragmentManager.findFragmentByTag(cls.name))

    fun showHideFragment(show: BaseFM?, hide: BaseFM?) {
        if (show === hide) return
        val ft = supportFragmentManager.beginTransaction()
        if (show != null) ft.show(show)
        if (hide != null) ft.hide(hide)
        ft.commitAllowingStateLoss()
    }
}

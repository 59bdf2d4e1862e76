/*
 * Fragment base that keeps a stack in the parent fragment manager. It adds fragments to this
 * fragment's own container id, with back stack entries tagged by class name. A result passes from
 * setFragmentResult on the started fragment, through popTop, to the starter's onFragmentResult.
 * Visibility follows resume, pause and hide changes and is pushed down to child BaseFM fragments,
 * so a child is visible only while its parent is.
 */
package com.misavan.hapseemate.ui.other

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.misavan.hapseemate.ui.other.fragmentation.fragment.Fragment

/**
 * Base of the app's fragments, stacked in their activity's container. start() adds a fragment on
 * top and hides this one; pop() removes the top one and hands its result to the fragment that
 * started it for a result. onSupportVisible/onSupportInvisible follow resume/pause and show/hide.
 */
abstract class BaseFM : Fragment() {

    lateinit var _mActivity: BaseAC

    private var supportVisible = false

    private var resultTo: BaseFM? = null
    private var requestCode = 0
    private var resultCode = 0
    private var resultData: Bundle? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException when the host activity is not a BaseAC.
        _mActivity = context as BaseAC
    }

    @Suppress("DEPRECATION")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // No enter animations are run, so the enter animation ends with the view's creation.
        onEnterAnimationEnd(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        updateSupportVisible()
    }

    override fun onPause() {
        super.onPause()
        updateSupportVisible()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        updateSupportVisible()
    }

    private fun updateSupportVisible() {
        // A missing or non-BaseFM parent counts as visible; a parent that is not visible keeps all
        // its children invisible.
        val visible = isResumed && !isHidden && (parentFragment as? BaseFM)?.supportVisible != false
        // Callbacks fire only on a change, so repeated resumes or hide calls do not repeat them.
        if (visible == supportVisible) return
        supportVisible = visible
        if (visible) onSupportVisible() else onSupportInvisible()
        if (isAdded) {
            for (child in childFragmentManager.fragments) (child as? BaseFM)?.updateSupportVisible()
        }
    }

    open fun onSupportVisible() {}

    open fun onSupportInvisible() {}

    open fun onEnterAnimationEnd(savedInstanceState: Bundle?) {}

    /** Back pressed while this is the top fragment: true when handled here. */
    open fun onBackPressedSupport(): Boolean = false

    open fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle) {}

    fun start(to: BaseFM) = push(to, this)

    fun startForResult(to: BaseFM, requestCode: Int) {
        to.resultTo = this
        to.requestCode = requestCode
        push(to, this)
    }

    /** Replaces this fragment by [to] on the stack. */
    fun startWithPop(to: BaseFM) {
        val fm = parentFragmentManager
        // Collects the other fragments of the same container before the pop; the last of them is
        // hidden under the new fragment.
        val stack = fm.fragments.filter { it.id == id && it !== this }
        fm.popBackStack()
        push(to, stack.lastOrNull())
    }

    private fun push(to: BaseFM, hide: androidx.fragment.app.Fragment?) {
        val tag = to.javaClass.name
        // Added into this fragment's own container id, so the new fragment stacks on top of it in
        // the same parent manager.
        val ft = parentFragmentManager.beginTransaction().add(id, to, tag)
        if (hide != null) ft.hide(hide)
        ft.addToBackStack(tag).commitAllowingStateLoss()
    }

    fun setFragmentResult(resultCode: Int, bundle: Bundle) {
        this.resultCode = resultCode
        // Kept until popTop delivers it; without a call here the starter gets resultCode 0 and an
        // empty Bundle.
        resultData = bundle
    }

    fun pop() = popTop(parentFragmentManager)

    fun popChild() = popTop(childFragmentManager)

    fun popToChild(cls: Class<*>, includeTarget: Boolean) {
        childFragmentManager.popBackStack(cls.name, if (includeTarget) FragmentManager.POP_BACK_STACK_INCLUSIVE else 0)
    }

    companion object {
        /** The last added fragment of fm that is not hidden. */
        fun topOf(fm: FragmentManager): BaseFM? =
            fm.fragments.lastOrNull { it is BaseFM && it.isAdded && !it.isHidden } as BaseFM?

        private fun popTop(fm: FragmentManager) {
            val top = topOf(fm)
            fm.popBackStack()
            // Only fragments opened by startForResult have resultTo; clearing it means the result
            // is sent only once.
            val to = top?.resultTo ?: return
            top.resultTo = null
            // Delivered once the pop has run, so the requester is on top again.
            fm.beginTransaction().runOnCommit {
                to.onFragmentResult(top.requestCode, top.resultCode, top.resultData ?: Bundle())
            }.commitAllowingStateLoss()
        }
    }
}

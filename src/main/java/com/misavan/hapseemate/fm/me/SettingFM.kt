/*
 * Settings screen for three camera options kept in Prefs as 0/1 ints: picture style
 * (appisbigimage), mirror (appismirror) and flip (appisflp). onViewCreated first shows the stored
 * values on the views and only then attaches the listeners. Tapping a style option writes its pref
 * and posts CameraStyle on the activity's event bus. The two switches use shared listener objects
 * that only write prefs. Both the toolbar navigation and back finish the hosting activity.
 */
package com.misavan.hapseemate.fm.me

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.kyleduo.switchbutton.SwitchButton
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.BaseFM
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera
import com.misavan.own.box.Prefs
import org.jetbrains.anko.imageResource

class SettingFM : BaseFM() {

    companion object SettingFragmentFactory {
        fun newInstance(bundle: Bundle = Bundle()) : SettingFM {
            val fm = SettingFM()
            fm.arguments = bundle
            return fm
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fm_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        view.findViewById<Toolbar>(R.id.fmSettingBar).setNavigationOnClickListener {
            _mActivity.finish()
        }

        // The check is == 1, so any other stored value, including the default 0, counts as small
        // style or switch off. These calls come before the switch listeners are attached, so the
        // initial isChecked assignments write nothing back.
        this.onStyle(Prefs.getInt2("appisbigimage", 0) == 1)
        this.onHorizontal(Prefs.getInt2("appismirror", 0) == 1)
        this.onVertical(Prefs.getInt2("appisflp", 0) == 1)

        // The pref is written before CameraStyle is posted, so the stored value already matches
        // the event when the event is sent.
        view.findViewById<TextView>(R.id.fmSettingSmall).setOnClickListener {
            this.onStyle(false)
            Prefs.putInt("appisbigimage", 0)
            EventBusHolder.get(_mActivity).post(Opera.CameraStyle(false))
        }

        view.findViewById<TextView>(R.id.fmSettingBig).setOnClickListener {
            this.onStyle(true)
            Prefs.putInt("appisbigimage", 1)
            EventBusHolder.get(_mActivity).post(Opera.CameraStyle(true))
        }

        // These singletons keep no state; they fire on user toggles and on any later programmatic
        // isChecked change, and each time they overwrite their pref.
        view.findViewById<SwitchButton>(R.id.fmSettingHorizontalChoose).setOnCheckedChangeListener(SwitchMirrorListener)
        view.findViewById<SwitchButton>(R.id.fmSettingVerticalChoose).setOnCheckedChangeListener(SwitchFlipListener)
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Consumes back by finishing the activity instead of popping fragments, the same as the
     * toolbar navigation.
     */
    override fun onBackPressedSupport(): Boolean {
        _mActivity.finish()
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Keeps the two images acting as a radio pair, with exactly one showing the chosen icon. The
     * safe calls turn the update into a no-op when the view or an image is missing.
     */
    private fun onStyle(isBig: Boolean) {
        if (isBig) {
            this.view?.findViewById<ImageView>(R.id.fmSettingSmallChoose)?.imageResource = R.mipmap.default_flat_unchoose
            this.view?.findViewById<ImageView>(R.id.fmSettingBigChoose)?.imageResource = R.mipmap.default_flat_choose
        } else {
            this.view?.findViewById<ImageView>(R.id.fmSettingSmallChoose)?.imageResource = R.mipmap.default_flat_choose
            this.view?.findViewById<ImageView>(R.id.fmSettingBigChoose)?.imageResource = R.mipmap.default_flat_unchoose
        }
    }

    /**
     * Only sets the visual state; a write to appismirror happens only if SwitchMirrorListener is
     * already attached.
     */
    private fun onHorizontal(isOpen: Boolean) {
        this.view?.findViewById<SwitchButton>(R.id.fmSettingHorizontalChoose)?.isChecked = isOpen
    }

    private fun onVertical(isOpen: Boolean) {
        this.view?.findViewById<SwitchButton>(R.id.fmSettingVerticalChoose)?.isChecked = isOpen
    }
}

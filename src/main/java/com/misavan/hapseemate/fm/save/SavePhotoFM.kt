/*
 * Shows the saved photos from SaveFM.photos() in a list, or an empty layout when there are none.
 * The fragment registers on the activity's event bus in onCreate and unregisters in onDestroyView.
 * Between those two calls, any Opera.SaveRefresh with page 0 reloads the adapter. Becoming visible
 * runs the same refresh by calling the handler directly.
 */
package com.misavan.hapseemate.fm.save

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.adapter.old.SavePhotoAdapter
import com.misavan.hapseemate.ui.other.BaseFM
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeVisible
import kotlinx.android.synthetic.main.fm_save_photo.view.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SavePhotoFM : BaseFM() {

    companion object Factory {

        fun newInstance(bundle: Bundle = Bundle()) = SavePhotoFM().apply { arguments = bundle }

    }

    /**
     * Built on first use in onViewCreated, so the adapter starts with the photo list as it is at
     * that moment; later refreshes hand it a new list through setPhotos.
     */
    private val adapter by lazy { SavePhotoAdapter(_mActivity, SaveFM.photos()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBusHolder.bus(_mActivity).register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fm_save_photo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.fmSavePhotoList.adapter = adapter
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // Calls the subscriber directly instead of posting an event, so the list is refreshed each
        // time the page becomes visible even if no event was sent; 0 is this page's number.
        onSavePhotoFM(Opera.SaveRefresh(0))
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

    override fun onDestroyView() {
        EventBusHolder.bus(_mActivity).unregister(this)
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSavePhotoFM(event: Opera.SaveRefresh) {
        // Page 0 belongs to this fragment, and events for other pages, such as 1 for videos, are
        // ignored. The view lookups use safe calls, so when the view is gone only the adapter is
        // updated.
        if (event.page == 0) {
            adapter.setPhotos(SaveFM.photos())
            adapter.notifyDataSetChanged()
            if (SaveFM.photos().isEmpty()) {
                view?.fmSavePhotoEmptyLayout?.makeVisible()
                view?.fmSavePhotoList?.makeGone()
            } else {
                view?.fmSavePhotoEmptyLayout?.makeGone()
                view?.fmSavePhotoList?.makeVisible()
            }
        }
    }

}

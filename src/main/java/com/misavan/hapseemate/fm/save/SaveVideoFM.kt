/*
 * Shows the saved videos from SaveFM.videos() in a vertical RecyclerView, or an empty layout when
 * there are none. It follows the same pattern as the photo page: the event-bus registration spans
 * onCreate to onDestroyView, and Opera.SaveRefresh events with page 1 trigger a refresh. Becoming
 * visible runs that refresh directly. Unlike the photo page, the refresh only notifies the adapter
 * and does not give it a new list.
 */
package com.misavan.hapseemate.fm.save

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.adapter.old.SaveVideoAdapter
import com.misavan.hapseemate.ui.other.BaseFM
import com.misavan.hapseemate.ui.other.SpacingItemDecoration
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeVisible
import kotlinx.android.synthetic.main.fm_save_video.view.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SaveVideoFM : BaseFM() {

    companion object Factory {

        fun newInstance(bundle: Bundle = Bundle()) = SaveVideoFM().apply { arguments = bundle }

    }

    /**
     * Created lazily over the list returned by SaveFM.videos() when onViewCreated first reads it.
     * The same adapter instance is kept for the fragment's lifetime, so it is reused if the view
     * is inflated again.
     */
    private val adapter by lazy { SaveVideoAdapter(_mActivity, SaveFM.videos()) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBusHolder.bus(_mActivity).register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fm_save_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.fmSaveVideoRecycler.adapter = adapter
        // The decoration is added on every onViewCreated call, but each inflate produces a new
        // RecyclerView, so decorations do not pile up on one list.
        view.fmSaveVideoRecycler.addItemDecoration(SpacingItemDecoration(_mActivity, 0))
        view.fmSaveVideoRecycler.layoutManager = LinearLayoutManager(_mActivity)
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // Page 1 is this fragment's number, and calling the handler directly refreshes the list
        // whenever the page becomes visible, not only when an event arrives.
        onSaveVideoFM(Opera.SaveRefresh(1))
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
    fun onSaveVideoFM(event: Opera.SaveRefresh) {
        // Both branches notify the adapter and differ only in whether the empty layout or the list
        // is shown. When there is no view, the safe calls skip the visibility changes.
        if (event.page == 1) {
            if (SaveFM.videos().isEmpty()) {
                adapter.notifyDataSetChanged()
                view?.fmSaveVideoEmptyLayout?.makeVisible()
                view?.fmSaveVideoRecycler?.makeGone()
            } else {
                adapter.notifyDataSetChanged()
                view?.fmSaveVideoEmptyLayout?.makeGone()
                view?.fmSaveVideoRecycler?.makeVisible()
            }
        }
    }

}

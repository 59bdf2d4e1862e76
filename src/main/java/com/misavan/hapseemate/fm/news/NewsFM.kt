/*
 * Shows news entries loaded from the LitePal P2P table in a list and offers an edit mode for
 * selecting and deleting them. onCreate subscribes to the activity's event bus and loads rows on a
 * background thread, which then posts MainNews so the main-thread subscriber refreshes the list.
 * Each entry's isCheckOrVisi flag holds its selection state: -1 outside edit mode, 0 unchecked and
 * 1 checked. Deletion is confirmed through SureDialog and runs through the NewsDelete subscriber,
 * which removes checked entries in memory and then their database rows.
 */
package com.misavan.hapseemate.fm.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.adapter.old.NewsAdapter
import com.misavan.hapseemate.ui.dialog.SureDialog
import com.misavan.hapseemate.ui.other.BaseFM
import com.misavan.hapseemate.ui.other.SpacingItemDecoration
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera
import com.misavan.own.box.DialogHelper
import com.misavan.own.box.IoCtrl
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeVisible
import com.misavan.own.md.db.P2P
import com.misavan.own.md.old.EventBaseBean
import java.util.Collections
import java.util.Comparator
import java.util.Vector
import kotlinx.android.synthetic.main.fm_news.view.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.litepal.LitePal

class NewsFM : BaseFM() {
	companion object {
		fun create(bundle: Bundle = Bundle()): NewsFM {
			return NewsFM().apply {
				arguments = bundle
			}
		}
	}

	/**
	 * Whether the select-all toggle is currently on; onSelectAll flips it and onDone resets it.
	 */
	private var select = false
	/**
	 * The adapter shares this same Vector, so it is filled and trimmed on background threads but
	 * the adapter must be notified on the main thread after each change.
	 */
	internal val news: Vector<EventBaseBean> by lazy {
		Vector<EventBaseBean>()
	}
	private val newsAdapter: NewsAdapter by lazy {
		NewsAdapter(_mActivity, news)
	}

	override fun onCreate(savedInstanceState: Bundle?) = super.onCreate(savedInstanceState).also {
		// Registering before onNewsData starts ensures the MainNews event posted by the background
		// load reaches this fragment.
		EventBusHolder.get(_mActivity).register(this)
		onNewsData()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
			inflater.inflate(R.layout.fm_news, container, false)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) = view.run {
		fmNewsAction.setOnClickListener { onAction() }
		fmNewsAll.setOnClickListener { onSelectAll() }
		fmNewsDone.setOnClickListener { onDone() }
		fmNewsDeleteLayout.setOnClickListener { onDelete() }
		fmNewsRecycler.adapter = newsAdapter
		fmNewsRecycler.addItemDecoration(SpacingItemDecoration(_mActivity, 0))
		fmNewsRecycler.layoutManager = LinearLayoutManager(_mActivity)
		Unit
	}

	override fun onBackPressedSupport(): Boolean {
		// A visible fmNewsAction means edit mode is off, so back pops a child fragment or asks the
		// main screen to handle it. In edit mode back only leaves edit mode. Returning true always
		// consumes the press.
		when (view?.fmNewsAction?.visibility) {
			View.VISIBLE -> {
				if (childFragmentManager.backStackEntryCount > 0) {
					popChild()
				} else {
					EventBusHolder.get(_mActivity).post(Opera.MainBack())
				}
			}
			else -> onDone()
		}
		return true
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	override fun onDestroy() {
		EventBusHolder.get(_mActivity).unregister(this)
		super.onDestroy()
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onNewsFM(event: Opera.MainNews) {
		onEmpty()
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onNewsFM(event: Opera.NewsAdd) {
		event.run {
			// In edit mode a new entry starts unchecked (0) so it appears like its neighbours;
			// otherwise it keeps the flag it came with.
			if (view?.fmNewsDone?.visibility == View.VISIBLE) data.isCheckOrVisi = 0
			news.add(0, data)
			newsAdapter.notifyItemInserted(0)
			view?.fmNewsEmptyLayout?.makeGone()
			view?.fmNewsRecycler?.makeVisible()
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onNewsFM(event: Opera.NewsSelect) {
		// The hint shows the checked count, for example "3" formatted into fm_news_select, or the
		// empty-selection text when none are checked.
		val count = onNewsCollect()
		if (count > 0) {
			view?.fmNewsHint?.let {
				val select = getString(R.string.fm_news_select)
				it.text = String.format(select, count)
			}
		} else {
			view?.fmNewsHint?.text = getString(R.string.fm_news_empty)
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onNewsFM(event: Opera.NewsDelete) {
		DialogHelper.showLoading(_mActivity)
		doAsync {
			val oldSize = news.size
			val deleteList = ArrayList<EventBaseBean>(news.size).apply {
				news.forEach {
					if (it.isCheckOrVisi == 1) add(it)
				}
				trimToSize()
			}
			news.removeAll(deleteList)
			uiThread {
				onDone()
				DialogHelper.hideLoading()
			}
			// If every entry was checked, for example 4 of 4, one deleteAll clears the table. For
			// 2 of 4, each checked id is deleted separately.
			if (deleteList.size == oldSize) {
				//全部删除
				LitePal.deleteAll(P2P::class.java)
			} else {
				deleteList.forEach {
					LitePal.delete(P2P::class.java, it.id)
				}
			}
		}
	}

	/**
	 * Refreshes the whole adapter and swaps between the empty placeholder and the list, scrolling
	 * to the top when entries exist.
	 */
	private fun onEmpty() {
		newsAdapter.notifyDataSetChanged()
		if (news.isEmpty()) {
			view?.fmNewsEmptyLayout?.makeVisible()
			view?.fmNewsRecycler?.makeGone()
		} else {
			view?.fmNewsEmptyLayout?.makeGone()
			view?.fmNewsRecycler?.makeVisible()
			view?.fmNewsRecycler?.smoothScrollToPosition(0)
		}
	}

	/**
	 * Enters edit mode and hides the main bottom bar through MainBottom(false). Select-all is
	 * dimmed and unclickable when there is nothing to select; otherwise every entry is reset to
	 * unchecked.
	 */
	private fun onAction() {
		view?.fmNewsText?.makeGone()
		view?.fmNewsAction?.makeGone()
		view?.fmNewsAll?.makeVisible()
		view?.fmNewsDone?.makeVisible()
		view?.fmNewsHint?.makeVisible()
		view?.fmNewsDeleteLayout?.makeVisible()
		EventBusHolder.get(_mActivity).post(Opera.MainBottom(false))
		if (news.isEmpty()) {
			view?.fmNewsAll?.alpha = .5f
			view?.fmNewsAll?.isClickable = false
		} else {
			view?.fmNewsAll?.alpha = 1f
			view?.fmNewsAll?.isClickable = true
			onNewsFlag(0)
			onEmpty()
		}
	}

	/**
	 * A second tap unchecks everything and restores the empty hint, so the toggle alternates
	 * between all-checked and none-checked.
	 */
	private fun onSelectAll() {
		when {
			select -> {
				onNewsFlag(0)
				view?.fmNewsHint?.text = getString(R.string.fm_news_empty)
				onEmpty()
				select = false
			}
			else -> {
				onNewsFlag(1)
				view?.fmNewsHint?.let {
					val select = getString(R.string.fm_news_select)
					it.text = String.format(select, onNewsCollect())
				}
				onEmpty()
				select = true
			}
		}
	}

	/**
	 * Leaves edit mode: flag -1 returns entries to normal display and MainBottom(true) brings the
	 * bottom bar back.
	 */
	internal fun onDone() {
		select = false
		onNewsFlag(-1)
		onEmpty()
		view?.fmNewsText?.makeVisible()
		view?.fmNewsHint?.text = getString(R.string.fm_news_empty)
		view?.fmNewsAction?.makeVisible()
		view?.fmNewsAll?.makeGone()
		view?.fmNewsDone?.makeGone()
		view?.fmNewsHint?.makeGone()
		view?.fmNewsDeleteLayout?.makeGone()
		EventBusHolder.get(_mActivity).post(Opera.MainBottom(true))
	}

	/**
	 * Runs off the main thread, so the UI refresh goes through the MainNews event instead of
	 * touching views here.
	 */
	private fun onNewsData() {
		doAsync {
			if (news.isNotEmpty()) news.clear()
			news.addAll(P2P.onList())
			Collections.sort(news, NewsIdComparator())
			EventBusHolder.get(_mActivity).post(Opera.MainNews())
		}
	}

	private fun onNewsCollect(): Int {
		var count = 0
		news.forEach {
			if (it.isCheckOrVisi == 1) count++
		}
		return count
	}

	private fun onNewsFlag(flag: Int) {
		if (news.isNotEmpty()) {
			news.forEach {
				it.isCheckOrVisi = flag
			}
		}
	}

	private fun onDelete() {
		// The confirm dialog opens only when at least one entry is checked and is handed the
		// NewsDelete event that the subscriber above handles; otherwise a message reports that
		// nothing is selected.
		if (onNewsCollect() > 0) SureDialog(_mActivity, 0, R.string.host_delete_file, 0, 0, Opera.NewsDelete())
		else IoCtrl.show(_mActivity, getString(R.string.album_no_select_news))
	}

	class NewsIdComparator : Comparator<EventBaseBean> {
		/**
		 * Larger ids sort first. For ids 7 and 4 it returns -1, so 7 comes before 4.
		 */
		override fun compare(lhs: EventBaseBean, rhs: EventBaseBean): Int {
			return when {
				lhs.id > rhs.id -> -1
				else -> 1
			}
		}
	}
}

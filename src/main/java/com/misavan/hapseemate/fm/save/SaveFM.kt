/*
 * Shows the saved camera photos and videos found on storage in two swipeable pages and lets the
 * user select and delete them. The lists live in two shared companion Vectors; onPhotoData and
 * onVideoData rebuild them on a background thread and post SaveRefresh with the page index (0
 * photos, 1 videos) for the child pages. Tapping the action view enters selection mode: the pager
 * is locked, the tabs are swapped for Select All, Done, a hint and a delete area, and each item's
 * isCheckOrVisi flag is set to 0. Delete goes through a SureDialog carrying a delete event, whose
 * subscriber prunes the list, leaves selection mode through onDone, and removes the files. A
 * background MainSave subscriber removes pending Task records once their cloud data is deleted.
 */
package com.misavan.hapseemate.fm.save

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.adapter.FragmentArrayAdapter
import com.misavan.hapseemate.ui.dialog.SureDialog
import com.misavan.hapseemate.ui.other.BaseFM
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera
import com.misavan.own.box.ActivityChecker
import com.misavan.own.box.CloudArchiveManager
import com.misavan.own.box.DateUtil
import com.misavan.own.box.DialogHelper
import com.misavan.own.box.IoCtrl
import com.misavan.own.box.ViewUtil
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeVisible
import com.misavan.own.md.db.Task
import com.misavan.own.md.mate.PhotoMate
import com.misavan.own.md.mate.VideoMate
import kotlinx.android.synthetic.main.fm_save.*
import kotlinx.android.synthetic.main.fm_save.view.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.textSizeDimen
import org.jetbrains.anko.uiThread
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.Vector

class SaveFM : BaseFM(), ViewPager.OnPageChangeListener {

    companion object {

        /**
         * Held in the companion, so the list is shared by every instance and by any class using
         * the accessors below, and it outlives a recreated fragment. Each entry is one day's group
         * of pictures.
         */
        val photos by lazy {
            Vector<PhotoMate>()
        }
        /**
         * Flat list of videos, newest first once loaded; local recordings have mode 0 and cloud
         * copies mode 1.
         */
        val videos by lazy {
            Vector<VideoMate>()
        }

        fun photos() = photos

        fun videos() = videos

        /**
         * Same lookup as getPhotoList, returning a whole day group rather than a single picture.
         */
        fun getPhotoMate(position: Int) = getPhotoList(position)

        fun newInstance(bundle: Bundle = Bundle()): SaveFM {
            val fm = SaveFM()
            fm.arguments = bundle
            return fm
        }

        /**
         * Returns null when the list is empty or position is at or past its end, so callers can
         * ask for an index the list has not reached yet.
         */
        @JvmStatic
        fun getPhotoList(position: Int): PhotoMate? {
            return if (photos.size > 0 && photos.size > position) {
                photos[position]
            } else {
                null
            }
        }

        @JvmStatic
        fun getVideoListSize(): Int {
            return videos.size
        }

        /**
         * Both bounds are checked, so any position outside 0 until size gives null.
         */
        @JvmStatic
        fun getVideoBean(position: Int): VideoMate? {
            if (position >= 0 && position < videos.size) {
                return videos[position]
            }
            return null
        }
    }

    /**
     * Order matters: index 0 is the photo page and index 1 the video page, matching the page
     * numbers used by every SaveRefresh, SaveResult and currentItem check in this class.
     */
    private val fms : Array<BaseFM> by lazy {
        arrayOf<BaseFM>(
            SavePhotoFM.newInstance(),
            SaveVideoFM.newInstance()
        )
    }
    private val adapter : FragmentArrayAdapter by lazy {
        FragmentArrayAdapter(childFragmentManager, fms)
    }
    /**
     * Set while the MainSave subscriber is walking its task list, so a MainSave that arrives
     * meanwhile is skipped.
     */
    private var disposing = false
    /**
     * Tracks whether Select All last selected everything; onSelectAll toggles it and onDone resets
     * it.
     */
    private var select = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered before loading starts, so the SaveRefresh and result events that follow find
        // this subscriber in place.
        EventBusHolder.get(_mActivity).register(this)

        // Both loads run asynchronously; they clear and refill the shared lists, and each posts
        // its own SaveRefresh when done.
        onPhotoData()
        onVideoData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fm_save, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.fmSavePager.setAdapter(adapter)
        view.fmSavePager.addOnPageChangeListener(this)

        // Tapping a tab moves the pager and restyles the tabs; swiping reaches the same styling
        // through onPageSelected.
        view.fmSavePhoto.setOnClickListener {
            view.fmSavePager.setCurrentItem(0)
            onPhoto()
        }
        view.fmSaveVideo.setOnClickListener {
            view.fmSavePager.setCurrentItem(1)
            onVideo()
        }
        view.fmSaveAction.run {
            setOnClickListener {
                onAction()
            }
        }
        view.fmSaveAll.run {
            setOnClickListener {
                onSelectAll()
            }
        }
        view.fmSaveDone.run {
            setOnClickListener {
                onDone()
            }
        }
        view.fmSaveDeleteLayout.setOnClickListener {
            onDelete()
        }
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

    override fun onDestroyView() {
        // Safe-call because the synthetic view lookup gives null once the view is no longer
        // available.
        fmSavePager?.removeOnPageChangeListener(this)

        EventBusHolder.get(_mActivity).unregister(this)

        super.onDestroyView()
    }

    /**
     * The action view is visible only outside selection mode. There, Back pops a child fragment if
     * one is stacked, or else posts MainBack; in selection mode Back just leaves that mode.
     * Returning true always marks the press as handled here.
     */
    override fun onBackPressedSupport(): Boolean {
        if (fmSaveAction?.visibility == View.VISIBLE) {
            if (childFragmentManager.backStackEntryCount > 0) {
                popChild()
            } else {
                EventBusHolder.get(_mActivity).post(Opera.MainBack())
            }
        } else {
            onDone()
        }

        return true
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float,
        positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        if (position == 0) {
            onPhoto()
        } else {
            onVideo()
        }
    }

    /**
     * Runs on a background thread. Tasks with a mode other than 0 are skipped, and a task row is
     * deleted only when deleteAllCloudData returns true, so a failed cloud delete keeps its task
     * for a later MainSave.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onSaveFM(event: Opera.MainSave) {
        if (!ActivityChecker.check(_mActivity)) {
        } else {
            if (disposing) {
            } else {

                val tasks = Task.onCheckDelete()
                if (tasks.isNotEmpty()) {
                    disposing = true

                    for (task in tasks) {
                        if (task.mode == 0) {
                        } else {
                            continue
                        }

                        if (CloudArchiveManager.deleteAllCloudData(_mActivity, task.key)) {

                            task.delete()
                        }
                    }

                    disposing = false
                }
            }
        }
    }

    /**
     * Reloads only the page named by the event: 0 rescans pictures, anything else rescans videos.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSaveFM(event: Opera.SaveResult) {
        if (event.page == 0) {
            onPhotoData()
        } else {
            onVideoData()
        }
    }

    /**
     * Recounts the selected items of the named page and shows the count in the hint, or the empty
     * text when nothing is selected; for example, three flagged videos give the video-select
     * string formatted with 3.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSaveFM(event: Opera.SaveSelect) {
        if (event.page == 0) {
            val count = onPhotoCollect()
            if (count > 0) {
                fmSaveHint?.text =
                    getString(R.string.fm_save_photo_select).format(count)
            } else {
                fmSaveHint?.text = getString(R.string.fm_save_empty)
            }
        } else {
            val count = onVideoCollect()
            if (count > 0) {
                fmSaveHint?.text =
                    getString(R.string.fm_save_video_select).format(count)
            } else {
                fmSaveHint?.text = getString(R.string.fm_save_empty)
            }
        }
    }

    /**
     * The day groups are rebuilt instead of edited: unselected pictures are copied into a fresh
     * PhotoMate with the same day key, and a day left with no pictures is dropped. For example, a
     * day with pictures A, B, C where B is selected becomes a new group holding A and C.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSaveFM(event: Opera.SaveDeletePhoto) {
        DialogHelper.show(_mActivity)

        doAsync {

            val delete = ArrayList<VideoMate>()
            val tmps = ArrayList<PhotoMate>(photos.size)
            for (photo in photos) {
                val list = ArrayList<VideoMate>()
                for (bean in photo.mates) {
                    if (bean.isCheckOrVisi == 1) {
                        delete.add(bean)
                    } else {
                        list.add(bean)
                    }
                }

                if (list.isNotEmpty()) {
                    val mate = PhotoMate()
                    mate.time = photo.time
                    mate.mates = list
                    tmps.add(mate)
                }
            }

            // The list is replaced only after the whole new grouping is built, so the shared
            // Vector is never left half-pruned.
            photos.clear()
            photos.addAll(tmps)

            // The dialog is dismissed and selection mode ended as soon as the list is updated; the
            // file removals below run after this is queued and do not delay the UI.
            uiThread {
                DialogHelper.dismiss()
                onDone()
            }

            // A path whose file is already gone is skipped; the boolean from delete is ignored.
            for (bean in delete) {
                val path = bean.path
                val file = File(path)
                if (file.exists()) {
                    file.delete()
                }
            }
        }
    }

    /**
     * Same flow as the photo delete, but the video list is flat, so the selected items (flag 1)
     * are simply removed from it before their files are deleted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSaveFM(event: Opera.SaveDeleteVideo) {
        DialogHelper.show(_mActivity)

        doAsync {
            val delete = ArrayList<VideoMate>(videos.size)
            for (mate in videos) {
                if (mate.isCheckOrVisi == 1) {
                    delete.add(mate)
                }
            }
            videos.removeAll(delete)

            uiThread {
                onDone()
                DialogHelper.dismiss()
            }

            for (bean in delete) {
                val path: String = bean.path
                val file = File(path)
                if (file.exists()) {
                    file.delete()
                }
            }
        }
    }

    /**
     * Marks the photo tab active: its underline shows and it takes the larger title text size,
     * while the video tab drops to body size.
     */
    private fun onPhoto() {
        fmSavePhotoLine?.makeVisible()
        fmSaveVideoLine?.makeGone()

        fmSavePhoto?.textSizeDimen = R.dimen.text_title
        fmSaveVideo?.textSizeDimen = R.dimen.text_body
    }

    private fun onVideo() {
        fmSavePhotoLine?.makeGone()
        fmSaveVideoLine?.makeVisible()

        fmSavePhoto?.textSizeDimen = R.dimen.text_body
        fmSaveVideo?.textSizeDimen = R.dimen.text_title
    }

    /**
     * Enters selection mode; setLocked(true) is undone in onDone. MainBottom(false) is posted on
     * entry and MainBottom(true) on exit.
     */
    private fun onAction() {
        fmSavePager?.setLocked(true)

        fmSavePhoto?.makeGone()
        fmSavePhotoLine?.makeGone()
        fmSaveVideo?.makeGone()
        fmSaveVideoLine?.makeGone()
        fmSaveAction?.makeGone()

        fmSaveAll?.makeVisible()
        fmSaveDone?.makeVisible()
        fmSaveHint?.makeVisible()
        fmSaveDeleteLayout?.makeVisible()

        EventBusHolder.get(_mActivity).post(Opera.MainBottom(false))

        // With an empty page Select All is dimmed to half alpha and made unclickable. Otherwise
        // every item's flag goes from -1 to 0, marking it unselected but selectable, and the page
        // is told to redraw.
        if (fmSavePager?.currentItem == 0) {
            if (photos.isEmpty()) {
                fmSaveAll?.alpha = 0.5f
                fmSaveAll?.isClickable = false
            } else {
                fmSaveAll?.alpha = 1.0f
                fmSaveAll?.isClickable = true

                onPhotoFlag(0)

                EventBusHolder.get(_mActivity).post(
                    Opera.SaveRefresh(
                        0
                    )
                )
            }
        } else {
            if (videos.isEmpty()) {
                fmSaveAll?.alpha = 0.5f
                fmSaveAll?.isClickable = false
            } else {
                fmSaveAll?.alpha = 1.0f
                fmSaveAll?.isClickable = true

                onVideoFlag(0)

                EventBusHolder.get(_mActivity).post(
                    Opera.SaveRefresh(
                        1
                    )
                )
            }
        }
    }

    /**
     * Toggles between selecting all items (flag 1, hint shows the count) and clearing them (flag
     * 0, empty hint) on the current page, then posts SaveRefresh for that page. The select field
     * carries the toggle state between taps.
     */
    private fun onSelectAll() {
        if (fmSavePager?.currentItem == 0) {
            if (select) {
                onPhotoFlag(0)

                fmSaveHint?.text = getString(R.string.fm_save_empty)

                EventBusHolder.get(_mActivity).post(
                    Opera.SaveRefresh(
                        0
                    )
                )

                select = false
            } else {
                onPhotoFlag(1)

                fmSaveHint?.text =
                    String.format(
                        getString(R.string.fm_save_photo_select),
                        onPhotoCollect()
                    )

                EventBusHolder.get(_mActivity).post(
                    Opera.SaveRefresh(
                        0
                    )
                )

                select = true
            }
        } else {
            if (select) {
                onVideoFlag(0)

                fmSaveHint?.text = getString(R.string.fm_save_empty)

                EventBusHolder.get(_mActivity).post(
                    Opera.SaveRefresh(
                        1
                    )
                )

                select = false
            } else {
                onVideoFlag(1)

                fmSaveHint?.text =
                    String.format(
                        getString(R.string.fm_save_video_select),
                        onVideoCollect()
                    )

                EventBusHolder.get(_mActivity).post(
                    Opera.SaveRefresh(
                        1
                    )
                )

                select = true
            }
        }
    }

    /**
     * Leaves selection mode. Flags return to -1 only on the current page's list, the tabs and
     * action view come back, and the selection controls are hidden.
     */
    internal fun onDone() {
        select = false

        fmSavePager?.setLocked(false)
        if (fmSavePager?.currentItem == 0) {
            fmSavePhotoLine?.makeVisible()
            fmSaveVideoLine?.makeGone()
            onPhotoFlag(-1)

            EventBusHolder.get(_mActivity).post(
                Opera.SaveRefresh(
                    0
                )
            )
        } else {
            fmSavePhotoLine?.makeGone()
            fmSaveVideoLine?.makeVisible()

            onVideoFlag(-1)

            EventBusHolder.get(_mActivity).post(
                Opera.SaveRefresh(
                    1
                )
            )
        }

        fmSavePhoto?.makeVisible()
        fmSaveVideo?.makeVisible()
        fmSaveHint?.text = getString(R.string.fm_save_empty)
        fmSaveAction?.makeVisible()
        fmSaveAll?.makeGone()
        fmSaveDone?.makeGone()

        fmSaveHint?.makeGone()
        fmSaveDeleteLayout?.makeGone()

        EventBusHolder.get(_mActivity).post(Opera.MainBottom(true))
    }

    /**
     * Only opens the confirm dialog when at least one item on the current page has flag 1;
     * otherwise a toast says nothing is selected. The dialog is handed the delete event that the
     * matching onSaveFM subscriber handles.
     */
    private fun onDelete() {
        if (fmSavePager?.currentItem == 0) {
            val select = onPhotoCollect()
            if (select > 0) {
                SureDialog(
                    _mActivity,
                    0,
                    R.string.host_delete_file,
                    0,
                    0,
                    Opera.SaveDeletePhoto()
                )
            } else {
                IoCtrl.showToast(
                    _mActivity,
                    getString(R.string.album_no_select_photo)
                )
            }
        } else {
            val select = onVideoCollect()
            if (select > 0) {
                SureDialog(
                    _mActivity,
                    0,
                    R.string.host_delete_file,
                    0,
                    0,
                    Opera.SaveDeleteVideo()
                )
            } else {
                IoCtrl.showToast(
                    _mActivity,
                    getString(R.string.album_no_select_video)
                )
            }
        }
    }

    /**
     * Runs on a background thread and posts SaveRefresh(0) even when no storage root is found or
     * no pictures turn up, so the photo page also redraws for an empty result.
     */
    private fun onPhotoData() {
        doAsync {

            if (photos.size > 0) {
                photos.clear()
            }

            var dir: String? = ViewUtil.Display.getRootDir(_mActivity)
            if (dir == null) {
                IoCtrl.showToast(
                    _mActivity,
                    getText(R.string.insert_sdcare).toString()
                )
            } else {

                var beans = getPictures(dir)
                if (beans == null ||
                    beans.isEmpty()) {
                } else {

                    // Sorting newest first before grouping means the day groups are created in
                    // newest-first order and the pictures inside each day stay newest first.
                    Collections.sort(
                        beans,
                        TimeDescComparator()
                    )

                    // group the pictures by the day they were taken
                    for (mate in beans) {
                        val time: Long = mate.time
                        val date = Date(time)
                        val key: String = DateUtil.formatDay(date)

                        var bean: PhotoMate? = null

                        // Linear search by day key over the groups built so far; a picture joins a
                        // matching day group or starts a new one holding just itself.
                        for (mate2 in photos) {
                            if (mate2.time == key) {
                                bean = mate2
                                break
                            }
                        }
                        if (bean != null) {
                            bean.mates.add(mate)
                        } else {
                            val photo = PhotoMate()
                            photo.time = key
                            val mates = ArrayList<VideoMate>(1)
                            photo.mates = mates
                            photo.mates.add(mate)

                            photos.add(photo)
                        }
                    }

                }
            }

            EventBusHolder.get(_mActivity).post(
                Opera.SaveRefresh(
                    0
                )
            )
        }
    }

    /**
     * Returns null only when the root directory cannot be listed; otherwise a list, possibly
     * empty. On SDK levels above 28 the directory from getExtraDir is scanned too, and any
     * exception from that second scan is swallowed, keeping what the first scan found.
     */
    private fun getPictures(dir: String): ArrayList<VideoMate>? {
        var ret: ArrayList<VideoMate>? = null

        val curDir = File(dir)
        val files: Array<File>? = curDir.listFiles()
        if (files != null) {
            ret = ArrayList()

            onPhotoFilterFile(
                ret,
                files
            )

            if (Build.VERSION.SDK_INT > 28) {
                try {
                    val dir2: String? = ViewUtil.Display.getExtraDir()
                    if (dir2 != null &&
                        dir2.isNotEmpty()) {
                        val curDir2 = File(dir2)
                        val files2: Array<File>? = curDir2.listFiles()
                        if (files2 == null ||
                            files2.isEmpty()) {
                        } else {
                            onPhotoFilterFile(
                                ret,
                                files2
                            )
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
        return ret
    }

    /**
     * Looks only at subdirectories whose names contain MATE-, AIOT- or ZSYAS-, and within each
     * only at the regular files in its image subfolder. A file is kept if it ends in .png, its
     * name has no ke_, and it does not end in snapshot.png.
     */
    private fun onPhotoFilterFile(target: ArrayList<VideoMate>,
        filter: Array<File>) {
        for (file in filter) {
            if (file.isDirectory) {
            } else {
                continue
            }

            val name = file.name
            if (name.contains("MATE-") ||
                name.contains("AIOT-") ||
                name.contains("ZSYAS-")) {
            } else {
                continue
            }

            val subDir = File("${file.path}/image/")
            val subFiles = subDir.listFiles() ?: continue
            for (image in subFiles) {
                if (image.isFile) {
                } else {
                    continue
                }

                if (image.path.endsWith(".png")) {
                } else {
                    continue
                }

                // Files with ke_ in the name are skipped before the snapshot check.
                if (image.name.contains("ke_")) {
                    continue
                }
                if (image.path.endsWith("snapshot.png")) {
                } else {

                    // file names are "<camera>_<timestamp>.png"
                    val time =
                        image.name.substring(
                            image.name.lastIndexOf(
                                "_"
                            ) + 1,
                            image.name.indexOf(
                                ".png"
                            )
                        )
                    // The camera name is everything before the last underscore, so an underscore
                    // inside the camera name stays in it; for example cam_1_123.png gives camName
                    // cam_1 and time 123.
                    val camName =
                        image.name.substring(
                            0,
                            image.name.lastIndexOf(
                                "_"
                            )
                        )
                    val mate = VideoMate()
                    mate.camName = camName
                    mate.name = image.name
                    mate.path = image.path
                    mate.time = time.toLong()
                    // New items start at -1, the value used outside selection mode.
                    mate.isCheckOrVisi = -1

                    target.add(mate)
                }
            }
        }
    }

    /**
     * Counts pictures with flag 1 across all day groups.
     */
    private fun onPhotoCollect(): Int {
        var ret = 0
        for (beans in photos) {
            for (bean in beans.mates) {
                if (bean.isCheckOrVisi == 1) {
                    ret++
                }
            }
        }
        return ret
    }

    /**
     * Writes the same flag to every picture in every group: -1 leaves selection mode, 0 marks
     * unselected, 1 marks selected.
     */
    private fun onPhotoFlag(flag: Int) {
        for (beans in photos) {
            for (bean in beans.mates) {
                bean.isCheckOrVisi = flag
            }
        }
    }

    /**
     * Loads the video list in the background, posts a first SaveRefresh(1) so the list can show at
     * once, then fills in thumbnails.
     */
    private fun onVideoData() {
        doAsync {

            if (videos.size > 0) {
                videos.clear()
            }

            val dir: String? = ViewUtil.Display.getRootDir(_mActivity)
            if (dir == null) {
                IoCtrl.showToast(
                    _mActivity,
                    getString(R.string.insert_sdcare)
                )
            } else {

                val beans = getVideos(dir)
                if (beans == null ||
                    beans.isEmpty()) {
                } else {

                    Collections.sort(
                        beans,
                        TimeDescComparator()
                    )

                    videos.addAll(beans)
                }
            }

            EventBusHolder.get(_mActivity).post(
                Opera.SaveRefresh(
                    1
                )
            )

            // load thumbnails of local videos, refreshing the list after every batch of six
            var count = 0
            // Only local videos (mode 0) get a thumbnail. The counter is pre-incremented, so a
            // refresh is posted after the 6th, 12th, 18th local video, and so on.
            for (mMate in videos) {
                if (mMate.mode != 0) {
                    continue
                }
                mMate.bitmap = ViewUtil.Display.getThumbnail(mMate.path)

                if (++count > 5) {
                    EventBusHolder.get(_mActivity).post(
                        Opera.SaveRefresh(
                            1
                        )
                    )
                    count = 0
                }
            }

            // Final refresh covers the last partial batch, and also the case where no thumbnail
            // was loaded.
            EventBusHolder.get(_mActivity).post(
                Opera.SaveRefresh(
                    1
                )
            )
        }
    }

    /**
     * Mirrors getPictures: null only if the root cannot be listed, and on SDK levels above 28 the
     * extra directory's videos are added, with failures there ignored.
     */
    private fun getVideos(dir: String): ArrayList<VideoMate>? {
        var ret: ArrayList<VideoMate>? = null

        val curDir: File? = File(dir)
        val files = curDir!!.listFiles()
        if (files != null) {
            ret = ArrayList()
            onVideoFilterFile(ret, files)

            if (Build.VERSION.SDK_INT > 28) {
                try {
                    val dir2: String? = ViewUtil.Display.getExtraDir()
                    if (dir2 != null &&
                        dir2.isNotEmpty()) {
                        val curDir2 = File(dir2)
                        val files2: Array<File>? = curDir2.listFiles()
                        if (files2 == null ||
                            files2.isEmpty()) {
                        } else {
                            onVideoFilterFile(ret, files2)
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
        return ret
    }

    /**
     * Uses the same directory-name filter as the picture scan but reads the video subfolder,
     * keeping .mp4 regular files whose names have no ke_.
     */
    private fun onVideoFilterFile(target: ArrayList<VideoMate>,
        filter: Array<File>) {

        for (file in filter) {
            if (file.isDirectory) {
            } else {
                continue
            }

            val name = file.name
            if (name.contains("MATE-") ||
                name.contains("AIOT-") ||
                name.contains("ZSYAS-")) {
            } else {
                continue
            }

            val temp = File(file.path + "/video/")
            val subs = temp.listFiles()
            if (subs == null) {
                continue
            }

            for (f in subs) {
                if (f.isFile) {
                } else {
                    continue
                }

                if (f.name.contains("ke_")) {
                    continue
                }

                if (f.path.endsWith(".mp4")) {
                } else {
                    continue
                }

                // Files with _CLOUD in the path become cloud items (mode 1); the name is cut at
                // _CLOUD and the time taken after the last underscore. For example,
                // cam1_CLOUD_456.mp4 gives name cam1 and time 456.
                if (f.path.contains("_CLOUD")) {
                    val time =
                        f.name.substring(
                            f.name.lastIndexOf(
                                "_"
                            ) + 1,
                            f.name.indexOf(
                                ".mp4"
                            )
                        )
                    // Names without any underscore are dropped here, after the time substring has
                    // been taken.
                    if (f.name.lastIndexOf("_") < 0) {
                        continue
                    }

                    val name2 =
                        f.name.substring(
                            0,
                            f.name.indexOf(
                                "_CLOUD"
                            )
                        )
                    val bean = VideoMate()
                    bean.name = name2
                    bean.path = f.path
                    bean.camName = name2
                    bean.time = time.toLong()
                    bean.isCheckOrVisi = -1
                    bean.mode = 1

                    target.add(bean)
                } else {
                    val time =
                        f.name.substring(
                            f.name.lastIndexOf(
                                "_"
                            ) + 1,
                            f.name.indexOf(
                                ".mp4"
                            )
                        )
                    if (f.name.lastIndexOf("_") < 0) {
                        continue
                    }

                    val name2 =
                        f.name.substring(
                            0,
                            f.name.lastIndexOf(
                                "_"
                            )
                        )
                    val bean = VideoMate()
                    bean.name = name2
                    bean.path = f.path
                    bean.camName = name2
                    bean.time = time.toLong()
                    bean.isCheckOrVisi = -1
                    bean.mode = 0

                    target.add(bean)
                }
            }
        }
    }

    /**
     * Counts videos with flag 1.
     */
    private fun onVideoCollect(): Int {
        var ret = 0

        for (bean in videos) {
            if (bean.isCheckOrVisi == 1) {
                ret++
            }
        }

        return ret
    }

    /**
     * Sets the same flag on every video; an empty list is left alone.
     */
    private fun onVideoFlag(flag: Int) {
        if (videos.size > 0) {
            for (bean in videos) {
                bean.isCheckOrVisi = flag
            }
        }
    }

    /**
     * Orders by the time field, newest first: with times 5 and 9, the item at 9 sorts first, and
     * equal times return 0.
     */
    class TimeDescComparator : Comparator<VideoMate> {

        override fun compare(o1: VideoMate,
            o2: VideoMate): Int {
            return compareTime(o1, o2)
        }

        fun compareTime(lhs: VideoMate,
            rhs: VideoMate): Int {
            return if (lhs.time > rhs.time) {
                -1
            } else if (lhs.time < rhs.time) {
                1
            } else {
                0
            }
        }
    }
}

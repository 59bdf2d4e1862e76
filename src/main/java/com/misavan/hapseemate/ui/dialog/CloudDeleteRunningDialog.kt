/*
 * Shows a full-screen, non-cancelable dialog with a spinning image while a cloud delete for
 * sameKey runs on a background thread; both start as soon as the object is built. The outcome is
 * posted on the activity's event bus as RealCloudDeleteRunningDialog with true or false, and a
 * failure also posts MainSave. The dialog closes itself in both cases. If it is still open after
 * 305 seconds, a timeout text and message appear, and from then on the back key closes it.
 */
package com.misavan.hapseemate.ui.dialog

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera
import com.misavan.own.box.CloudArchiveManager
import com.misavan.own.box.IoCtrl
import com.misavan.own.md.db.Task

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.textResource
import org.jetbrains.anko.uiThread

class CloudDeleteRunningDialog(val ac: Activity,
                               val sameKey: String,
                               val isCurDay: Boolean)
	: DialogInterface.OnKeyListener
{
	// Set only by the timeout runnable; until then back presses are swallowed with no effect.
	private var dismissOnBack = false
	// Declared before dialog because the builder passes it to setView, and property initializers
	// run in order.
	private val runningView = CloudDeleteRunningView(ac)
	private val dialog =
		AlertDialog.Builder(ac, R.style.ThemeOverlay_MaterialComponents_Dialog)
			.let {
				b ->
				b.setOnKeyListener(this)
				b.setCancelable(false)
				b.setView(runningView)
				b.create()
				.also {
					dialog ->
					dialog.window?.apply {
						decorView.also {
							view ->
							view.setBackgroundColor(
								Color.TRANSPARENT)
							view.setPadding(0, 0, 0, 0)
						}
						// Stretches the window to fill the screen in both directions, with the
						// transparent, unpadded decor view above.
						attributes = attributes.also {
							a -> a.width = MATCH_PARENT
							a.height = MATCH_PARENT
						}
					}
				}
			}
	
	// Runs after every property is initialized, so show finds dialog and runningView ready.
	init
	{ show() }
	
	private fun configureDialog() = doAsync {
		// For a past day a Task is created before the delete and removed only when the delete
		// succeeds; on failure it stays.
		val task = if (!isCurDay) Task.onAdd(0, sameKey) else null
		if (CloudArchiveManager.deleteCloud(ac, sameKey))
		{
			EventBusHolder.get(ac)
				.post(Opera.RealCloudDeleteRunningDialog(true))
			task?.delete()
			uiThread { dismiss() }
		}
		else
		{
			EventBusHolder.get(ac)
				.post(Opera.RealCloudDeleteRunningDialog(false))
			EventBusHolder.get(ac)
				.post(Opera.MainSave())
			uiThread { dismiss() }
		}
	}
	
	// Every back key-down is consumed, so the dialog never closes by itself on back; it dismisses
	// only once the timeout has set dismissOnBack.
	override fun onKey(dialogInterface: DialogInterface, keyCode: Int,
	                   keyEvent: KeyEvent): Boolean =
		if ((keyEvent.action == KeyEvent.ACTION_DOWN)
		    && (keyEvent.keyCode == KeyEvent.KEYCODE_BACK))
		{
			if (dismissOnBack) dismiss()
			true
		}
		else false
	
	// Whether showing succeeds or not, configureDialog then starts the delete. If show throws,
	// hiding is tried, and if that throws too the dialog is made cancelable.
	fun show() = try { dialog.show() }
	catch (e: Exception) {
		try { dialog.hide() } catch (e: Exception) { dialog.setCancelable(true) }
	}.also { configureDialog() }
	
	// Cancelling the animator and removing the pending timeout first keeps the runnable from
	// changing the text or showing a message after the dialog is gone.
	fun dismiss() = try { runningView.animator.cancel()
	runningView.removeCallbacks(runningView.runnable)
	dialog.dismiss()
	}
	catch (e: Exception) {
		try { dialog.hide() } catch (e: Exception) { dialog.setCancelable(true) }
	}
	
	inner class CloudDeleteRunningView(context: Context)
		: RelativeLayout(context)
	{
		var animator: ObjectAnimator
		val runnable: Runnable
		
		init
		{
			LayoutInflater.from(context)
				.inflate(R.layout.dl_cloud_delete_running, this)
			animator = ObjectAnimator.ofFloat(
				findViewById<ImageView>(R.id.dlCloudDeleteRunning),
				"rotation", 0f, 360f).also {
					// Each turn takes 500 ms and repeats 5000 more times, about 2500 seconds of
					// spinning unless dismiss cancels it sooner.
					it.duration = 500L
					it.interpolator = LinearInterpolator()
					it.repeatMode = ValueAnimator.RESTART
					it.repeatCount = 5000
					it.start()
			}
			// On timeout, show a hint and let the back key close the dialog
			runnable = Runnable {
				findViewById<TextView>(R.id.dlCloudDeleteRunningTitle).textResource = R.string.dl_cloud_delete_running_timeout
				IoCtrl.showMessage(ac,
				               ac.getString(R.string.dl_cloud_delete_running_timeout))
				dismissOnBack = true
			}
			// 305000 ms is 305 seconds, far shorter than the animation, so the timeout fires while
			// the image is still turning.
			postDelayed(runnable, 305000)
		}
	}
}

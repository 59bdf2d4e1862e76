/*
 * Asks the user to confirm deleting cloud data for one device and day, shows queryDate in the hint
 * text, and opens itself on construction. The answer goes out on the activity's event bus as
 * RealCloudDeleteDialog. Yes sends a path built from did, the user ID and the parsed date, and No
 * sends null. Both buttons close the dialog. Back presses are consumed and the dialog is not
 * cancelable, so the buttons are the way out.
 */
package com.misavan.hapseemate.ui.dialog

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.OWN
import com.misavan.own.app.Opera
import com.misavan.own.box.DateUtil

import org.jetbrains.anko.backgroundColor

class CloudDeleteSureDialog(val ac: Activity,
                            val did: String,
                            val queryDate: String)
	: DialogInterface.OnKeyListener
{
	// Year, month and day are parsed from queryDate once, at construction, and reused when the
	// path is formatted.
	private val year: Int = DateUtil.getYear(queryDate)
	private val month: Int = DateUtil.getMonth(queryDate)
	private val day: Int = DateUtil.getDay(queryDate)
	private val dialog =
		AlertDialog.Builder(ac, R.style.ThemeOverlay_MaterialComponents_Dialog)
			.let {
				b ->
				b.setOnKeyListener(this)
				b.setCancelable(false)
				b.setView(SureView(ac))
				b.create().also {
					dialog ->
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
					dialog.window?.decorView
						?.setBackgroundColor(Color.TRANSPARENT)
				}
			}
	
	// Placed after dialog is initialized so show has a dialog to display.
	init
	{ show() }
	
	inner class SureView(ac: Activity) : FrameLayout(ac)
	{
		init
		{
			LayoutInflater.from(ac).inflate(R.layout.dl_sure, this)
			layoutParams = FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
			backgroundColor = 0
			
			// The hint string's format placeholder is filled with the raw queryDate, not the
			// parsed parts.
			findViewById<TextView>(R.id.dlSureText).text = ac
				.getString(R.string.dl_cloud_delete_hint)
				.format(queryDate)
			findViewById<TextView>(R.id.dlSureYes).setOnClickListener { postDeleteEvent() }
			findViewById<TextView>(R.id.dlSureNo).setOnClickListener {
				EventBusHolder.get(ac)
					.post(Opera.RealCloudDeleteDialog(null))
				dismiss()
			}
		}
		
		/**
		 * Month and day are zero-padded to two digits while the year is not. For example, did "d",
		 * user "u", month 3 and day 7 give "d/u/<year>03/07/".
		 */
		private fun postDeleteEvent() = EventBusHolder.get(ac)
			.post(Opera.RealCloudDeleteDialog(String.format("%s/%s/%d%02d/%02d/",
			                                             did, OWN.own().userID, year, month, day))).also {
				dismiss()
			}
	}
	
	// Returning true for a back key-down consumes it without dismissing; all other keys pass
	// through.
	override fun onKey(dialogInterface: DialogInterface, keyCode: Int,
	                   keyEvent: KeyEvent): Boolean
	{
		return (keyEvent.action == KeyEvent.ACTION_DOWN)
		       && (keyEvent.keyCode == KeyEvent.KEYCODE_BACK)
	}
	
	fun show() = try { dialog.show() }
	catch (e: Exception) {
		try { dialog.hide() } catch (e: Exception) { dialog.setCancelable(true) }
	}
	
	// If dismiss throws, hiding is tried, and failing that the dialog is made cancelable so the
	// user can still leave it.
	fun dismiss() = try { dialog.dismiss() }
	catch (e: Exception) {
		try { dialog.hide() } catch (e: Exception) { dialog.setCancelable(true) }
	}
}

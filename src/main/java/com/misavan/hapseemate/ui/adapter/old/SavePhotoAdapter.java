/*
 * Backs a list of saved photos. Each row is a SavePhotoView that binds to one PhotoMate together
 * with its position and the owning activity. setPhotos swaps in a new vector and refreshes the
 * list, and getCount, getItem and getView all read that same vector.
 */
package com.misavan.hapseemate.ui.adapter.old;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.misavan.hapseemate.ui.function.main.SavePhotoView;
import com.misavan.hapseemate.ui.other.BaseAC;
import com.misavan.own.md.mate.PhotoMate;

import java.util.Vector;

public class SavePhotoAdapter extends BaseAdapter{


	private BaseAC activity;

	private Vector<PhotoMate> ps;


	/**
	 * The activity is kept because each SavePhotoView is constructed with it and also receives it
	 * in bind.
	 */
	public SavePhotoAdapter(BaseAC a,Vector<PhotoMate> ps) {
		activity = a;
		this.ps = ps;
	}

	public View getView(int position,View convertView,ViewGroup parent) {
		if(convertView == null) {
			convertView =  new SavePhotoView(activity);
		}
		
		// When no photo is available, the view is returned without calling bind, so a recycled
		// view still shows whatever it held before.
		if(ps == null || ps.get(position)==null ||position > getCount()-1 || position < 0) {
		    // We don't have the data.
		    return convertView;
		}
		
		((SavePhotoView)convertView).bind(ps.get(position),position,activity);
		return convertView;
	}

	public int getCount() {
		return ps.size();
	}

	public Object getItem(int position) {
		return ps.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Replaces the vector reference and notifies the view, so counts and bindings come from the
	 * new photos.
	 */
	public void setPhotos(Vector<PhotoMate> phs){
	    ps = phs;
	    this.notifyDataSetChanged();
	}
	
}

/*
 * Fills an album grid with VideoMate items, one cell each. A cell's behaviour comes from the
 * item's getIsCheckOrVisi value. A value of -1 gives a browse cell that opens PicAC on tap. A
 * value of 0 or 1 gives a selection cell whose check state is written back to the item, with an
 * Opera.SaveSelect event posted after each change. Thumbnails load through Glide at a size scaled
 * to the screen width.
 */
package com.misavan.hapseemate.ui.adapter.old;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.rishabhharit.roundedimageview.RoundedImageView;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ac.PicAC;
import com.misavan.hapseemate.ui.other.BaseAC;
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder;
import com.misavan.own.app.Opera;
import com.misavan.own.md.mate.VideoMate;

import java.util.ArrayList;

//相册GridView的适配器
public class AlbumAdapter extends BaseAdapter {

    private DisplayMetrics metrics;
    private BaseAC activity;
    private ArrayList<VideoMate> videos;
    /**
     * Index of this grid within the enclosing list. PicAC receives it as lv_postion, together with
     * the cell's own position as gv_postion.
     */
    private int listPosition; //listview的position
    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public AlbumAdapter(BaseAC activity, ArrayList<VideoMate> videos, int listPosition){
        this.activity = activity;
        this.videos = videos;
        this.listPosition = listPosition;
        metrics = activity.getResources().getDisplayMetrics();
    }

    @Override
    public View getView(final int position, View view, ViewGroup arg2) {
        final AlbumItemHolder holder;
        if (view == null) {
            holder = new AlbumItemHolder();
            view = View.inflate(activity, R.layout.item_ablum_photo_gv, null);
            holder.photoView = view.findViewById(R.id.iv);
            holder.selectBox = view.findViewById(R.id.cb_select_all);
            holder.selectLayout =  view.findViewById(R.id.cb_select_all_layout);
            view.setTag(holder);
        } else {
            holder = (AlbumItemHolder) view.getTag();
        }

        // With no list or a null item, the recycled view is returned unchanged and still shows
        // whatever it held before.
        if (videos != null && videos.get(position)!=null) {
            final VideoMate video = videos.get(position);
            int num = 235;
            // The cell is 235 of every 1080 screen pixels, multiplied before dividing so integer
            // division does not lose precision. A 1080 px wide screen gives 235, and a 1440 px one
            // gives 313.
            final int width = metrics.widthPixels*num/1080;


            if(video.getIsCheckOrVisi() == -1){

                holder.selectLayout.setVisibility(View.INVISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity,PicAC.class);
                        intent.putExtra("gv_postion", position);  //gridview的position
                        intent.putExtra("lv_postion", listPosition);  //listview的position
                        // Request code 1 routes PicAC's result back to the activity's
                        // onActivityResult.
                        activity.startActivityForResult(intent,1);
                    }
                });
            }else {
                // Clears the browse listener a recycled cell may carry, so a tap in selection mode
                // no longer opens PicAC.
                view.setOnClickListener(null);
                // Detach the listener of a recycled row before restoring the check state
                holder.selectBox.setOnCheckedChangeListener(null);
                // A value of 1 shows as checked, and any other value as unchecked.
                holder.selectBox.setChecked(video.getIsCheckOrVisi()==1);
                holder.selectLayout.setVisibility(View.VISIBLE);
                final AlbumItemHolder holderRef = holder;
                holder.selectLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // setChecked here also fires the checkbox listener set below, so one tap
                        // on the layout updates the item twice and posts SaveSelect twice.
                        if(holderRef.selectBox.isChecked()){
                            holderRef.selectBox.setChecked(false);
                            video.setIsCheckOrVisi(0);
                        }else{
                            holderRef.selectBox.setChecked(true);
                            video.setIsCheckOrVisi(1);
                        }

                        EventBusHolder.get(activity).post(new Opera.SaveSelect(0));

                    }
                });

                // Handles taps that reach the checkbox itself rather than the surrounding layout.
                holder.selectBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked){
                            video.setIsCheckOrVisi(1);
                        }else {
                            video.setIsCheckOrVisi(0);
                        }

                        EventBusHolder.get(activity).post(new Opera.SaveSelect(0));

                    }
                });
            }


            // Loads into a width-by-width square, cropped to fill, with a color placeholder shown
            // while loading.
            Glide.with(activity).load(video.getPath())
                    .override(width, width).centerCrop().placeholder(R.color.black05).into(holder.photoView);

        }
        return view;
    }
    static class AlbumItemHolder{
        RoundedImageView photoView;
        CheckBox selectBox;
        FrameLayout selectLayout;
    }
}

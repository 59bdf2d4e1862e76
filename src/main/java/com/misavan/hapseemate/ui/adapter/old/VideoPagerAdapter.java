/*
 * Pages through videos, one full-size image per page loaded with Glide from each VideoMate's path.
 * Paths starting with "http" are loaded as remote URIs and all others as local files. Every page
 * image forwards taps to one shared click listener. instantiateItem attaches pages and destroyItem
 * removes them. Pages are matched to keys by identity, and getItemPosition returns POSITION_NONE,
 * so notifyDataSetChanged rebuilds every page.
 */
package com.misavan.hapseemate.ui.adapter.old;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.RequestManager;
import com.misavan.hapseemate.R;
import com.misavan.own.md.mate.VideoMate;

import java.io.File;
import java.util.List;

/**
 * 说明：视频
 */
public class VideoPagerAdapter extends PagerAdapter {

    private List<VideoMate> videos;
    private OnClickListener clickListener;


    /**
     * The Glide request manager is supplied by the caller, so image loads follow that caller's
     * lifecycle.
     */
    private RequestManager requestManager;

    public VideoPagerAdapter(RequestManager rm, List<VideoMate> videos, OnClickListener clickListener) {
        this.clickListener = clickListener;
        this.videos = videos;
        this.requestManager = rm;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = LayoutInflater.from(container.getContext()).inflate(R.layout.__picker_picker_item_pager, container, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_pager);

        if (videos != null && videos.get(position) != null) {
            String path = videos.get(position).getPath();

            Uri uri = path.startsWith("http") ? Uri.parse(path) : Uri.fromFile(new File(path));
            // A preview at a tenth of the size loads first, and the decode is capped at 800x800.
            // The same banner image serves as both placeholder and error image.
            requestManager.load(uri)
                    .thumbnail(0.1f)
                    .dontAnimate()
                    .dontTransform()
                    .override(800, 800)
                    .placeholder(R.mipmap.banner_default)
                    .error(R.mipmap.banner_default)
                    .into(imageView);
            imageView.setOnClickListener(clickListener);
            // The page is attached here, and destroyItem removes it using the same view returned
            // below as its key.
            container.addView(itemView);
        }
        return itemView;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager recreate all pages after
        // notifyDataSetChanged, so a changed list never shows stale images.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The key returned by instantiateItem is the page view itself, so identity is enough.
        return view == o;
    }
}

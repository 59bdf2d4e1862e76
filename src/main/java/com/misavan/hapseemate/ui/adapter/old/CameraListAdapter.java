/*
 * Lists cameras for adding, from one of two sources picked by mode. Mode 0 reads ScamraListBean
 * entries, and any other value reads HiWifiSearchResult entries from a local network search. Each
 * row shows the camera id with a randomly picked icon and an added marker. A tap hands the row's
 * item to onBeanSelected or onResultSelected, which a subclass supplies.
 */
package com.misavan.hapseemate.ui.adapter.old;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.misavan.hapseemate.R;
import com.misavan.own.md.old.HiWifiSearchResult;
import com.misavan.own.md.old.ScamraListBean;

import java.util.List;
import java.util.Random;

public abstract class CameraListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<ScamraListBean> beans;
    private List<HiWifiSearchResult> wifiResults;
    private Context context;

    //随机图标
    private int[] pointIcons = {R.mipmap.add_point1, R.mipmap.add_point2, R.mipmap.add_point3, R.mipmap.add_point4};

    private int mode = 0;  //如果是0 称为bean对象   1表示局域网搜索

    //=====wifi result
    public CameraListAdapter(Context context, List<HiWifiSearchResult> wifiResults,int mode) {
        this.wifiResults = wifiResults;
        this.context = context;
        this.mode = mode;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public int getCount() {
        if (mode == 0) {
            return beans == null ? 0 : beans.size();
        } else {
            // The search list must not be null here, because its size is read without a check.
            return wifiResults.size();
        }
    }

    public Object getItem(int position) {
        if (mode == 0) {
            return beans.get(position);
        } else {
            return wifiResults.get(position);
        }
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        CameraItemHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.add_host_cam_item, null);

            holder = new CameraItemHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tv_sensor_name);
            holder.flag = (TextView) convertView.findViewById(R.id.tv_add_flag);

            convertView.setTag(holder);
        } else {
            holder = (CameraItemHolder) convertView.getTag();
        }

        if (mode == 0) {
            // A null list or entry returns the row as it was, so a recycled row keeps its previous
            // text, icon and click listener.
            if (beans == null || beans.get(position) == null) {
                return convertView;
            }

            final ScamraListBean scamraListBean = beans.get(position);
            holder.name.setText(scamraListBean.getCamID());
            applyRandomIcon(holder.name);
            // INVISIBLE rather than GONE keeps the marker's space, so the name does not shift
            // between added and new rows.
            if (scamraListBean.isAdded()) {
                holder.flag.setVisibility(View.VISIBLE);
            } else {
                holder.flag.setVisibility(View.INVISIBLE);
            }

            // The listener is replaced on every bind, so a recycled row forwards its current item
            // and not the one it showed before.
            convertView.setOnClickListener(v -> handleBeanClick(scamraListBean, v));
        } else {
            if (wifiResults == null || wifiResults.get(position) == null) {
                return convertView;
            }

            final HiWifiSearchResult hiWifiSearchResult = wifiResults.get(position);
            holder.name.setText(hiWifiSearchResult.getUID());
            applyRandomIcon(holder.name);
            if (hiWifiSearchResult.isAdd()) {
                holder.flag.setVisibility(View.VISIBLE);
            } else {
                holder.flag.setVisibility(View.INVISIBLE);
            }

            convertView.setOnClickListener(v -> handleResultClick(hiWifiSearchResult, v));
        }

        return convertView;
    }

    private void handleBeanClick(ScamraListBean scamraListBean, View v) {
        //点击了添加后 的操作
        onBeanSelected(scamraListBean);
    }

    private void handleResultClick(HiWifiSearchResult hiWifiSearchResult, View v) {
        //点击了添加后 的操作
        onResultSelected(hiWifiSearchResult);
    }

    /**
     * Called from a row click with that row's item; subclasses decide what selecting it does.
     */
    protected abstract void onResultSelected(HiWifiSearchResult hiWifiSearchResult);

    protected abstract void onBeanSelected(ScamraListBean scamraListBean);

    //随机图标
    public void applyRandomIcon(TextView txt) {
        // A new draw happens on each bind, so a row's icon can change when it scrolls out of view
        // and back.
        final int index = new Random().nextInt(4);
        int resId = pointIcons[index];
        Drawable d = context.getResources().getDrawable(resId);
        // setCompoundDrawables uses the drawable's bounds as set, so without this call the icon
        // would have empty bounds and not show.
        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        txt.setGravity(Gravity.CENTER);
        txt.setCompoundDrawables(d, null, null, null);
    }

    public final class CameraItemHolder {
        public TextView name;
        public TextView flag;
    }
}

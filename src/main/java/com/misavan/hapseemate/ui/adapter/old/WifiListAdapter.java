/*
 * Lists Wi-Fi access points from SWifiAp records. Each row shows the SSID, a connection-state
 * icon, a lock icon for encrypted networks and one of four signal-strength images. Rows are
 * inflated through View.inflate and recycled through a holder stored as the view's tag.
 */
package com.misavan.hapseemate.ui.adapter.old;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs.SWifiAp;
import com.misavan.hapseemate.R;
import com.misavan.own.box.IoCtrl;

import java.util.List;

public class WifiListAdapter extends BaseAdapter {
    private List<SWifiAp> wifiAps;
    private Context context;
    public WifiListAdapter(Context context,List<SWifiAp> wifiAps) {
        this.context = context;
        this.wifiAps = wifiAps;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WifiHolder holder;
        if (convertView == null){
            holder = new WifiHolder();
            convertView = View.inflate(context,R.layout.wifi_list_item,null);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_wifi_name);
            holder.signalIcon = (ImageView) convertView.findViewById(R.id.iv_wifi_signle);
            holder.lockIcon = (ImageView) convertView.findViewById(R.id.iv_wifi_lock);
            holder.stateIcon = (ImageView) convertView.findViewById(R.id.iv_wifi_state);
            convertView.setTag(holder);
        }else{
            holder = (WifiHolder) convertView.getTag();
        }
        // A null list or null entry returns the row unchanged, without rebinding it.
        if(wifiAps == null || wifiAps.get(position) == null) {
            return convertView;
        }

        SWifiAp wifiAp = wifiAps.get(position);
        // The signal, status and encryption type are Java bytes, so they are signed in the range
        // -128 to 127.
        byte signle = wifiAp.signal;
        byte state = wifiAp.status;
        byte lock = wifiAp.enctype;
        // The SSID arrives as raw bytes and is turned into display text by IoCtrl.bytesToString.
        String name = IoCtrl.bytesToString(wifiAp.ssid);

        holder.nameText.setText(name);

        // A status of 1 or 3 shows the state icon. Every other status hides it.
        if(state == 1)
            holder.stateIcon.setVisibility(View.VISIBLE);
        else if(state == 3)
            holder.stateIcon.setVisibility(View.VISIBLE);
        else
        {
            holder.stateIcon.setVisibility(View.INVISIBLE);
        }
        // An encryption type of 0 or 1 counts as open and hides the lock. Types 2 and above show
        // it.
        if(lock < 2){
            holder.lockIcon.setVisibility(View.INVISIBLE);
        }else{
            holder.lockIcon.setVisibility(View.VISIBLE);
        }
        // Signal is bucketed as 0 → level 0, 1 to 33 → level 1, 34 to 66 → level 2, and 67 or more
        // → level 3, so 50 shows level 2. A negative byte matches no branch, and the row keeps
        // whatever image it already had.
        if(signle == 0){
            holder.signalIcon.setImageResource(R.mipmap.wifi_signle_0);
        }else if(signle > 0 && signle < 34){
            holder.signalIcon.setImageResource(R.mipmap.wifi_signle_1);
        }else if(signle >= 34 && signle < 67){
            holder.signalIcon.setImageResource(R.mipmap.wifi_signle_2);
        }else if(signle >= 67){
            holder.signalIcon.setImageResource(R.mipmap.wifi_signle_3);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return wifiAps.size();
    }

    @Override
    public Object getItem(int position) {
        return wifiAps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Static, so holders keep no reference to the adapter. It caches the four views looked up once
     * per inflated row.
     */
    static class WifiHolder{
        TextView nameText;
        ImageView signalIcon, lockIcon,stateIcon;
    }
}

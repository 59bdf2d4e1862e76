/*
 * Lets the user pick one MoreServiceDetailBean from a list and reports the pick to the subclass's
 * onItemSelected() when OK is tapped. show() builds the dialog, titles it from the id, and wires
 * the list, Cancel and OK. Item taps update selectedIndex and the beans' checked flags, which OK
 * then reads. setTitle() works only after show(), because titleText is set there.
 */
package com.misavan.hapseemate.ui.dialog.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ac.HostSetting00Activity;
import com.misavan.hapseemate.ui.adapter.old.MoreServiceAdapter;
import com.misavan.own.md.old.MoreServiceDetailBean;

import java.util.List;

public abstract class SoundSelectDialog {
    private Dialog dialog;
    private ListView listView;
    private TextView titleText;
    private MoreServiceAdapter adapter;
    /**
     * -1 means nothing is chosen. show() does not reset it, so a value from setSelectedIndex() or
     * an earlier show() carries over and must be a valid position in the list passed to show().
     */
    private int selectedIndex = -1; // 保存用户选中的值

    private RelativeLayout alarmLayout;
    private SwitchButton alarmSwitch;

    public void setSelectedIndex(int index, int id) {
        this.selectedIndex = index;
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void show(Context context, final List<MoreServiceDetailBean> list, final int id) {
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_sound_mesg);
        listView = (ListView) dialog.findViewById(R.id.lv_sound);
        titleText = ((TextView) dialog.findViewById(R.id.tv_title));
        alarmLayout = (RelativeLayout) dialog.findViewById(R.id.rl_motion_alarm);
        alarmSwitch = (SwitchButton) dialog.findViewById(R.id.switch_alarm);
        // ids 1 to 6 map to fixed title strings; any other id keeps the title from the layout.
        if (id == 1) {
            titleText.setText(R.string.chongzhi);
        } else if (id == 2) {
            titleText.setText(R.string.host_setting_motion);
        } else if (id == 3) {
            titleText.setText(R.string.host_setting_recode_mode);
        } else if (id == 4) {
            titleText.setText(R.string.host_setting_loudspeaker);
        } else if (id == 5) {
            titleText.setText(R.string.host_setting_mic);
        } else if (id == 6) {
            titleText.setText(R.string.host_dual_light_setting);
        }
        adapter = new MoreServiceAdapter(context, list, id);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only the tapped bean is left checked. The caller's list objects are changed in
                // place before the adapter redraws.
                selectedIndex = i;
                for (int index = 0; index < list.size(); index++) {
                    if (index == i) {
                        list.get(i).setIsCheck(true);
                    } else {
                        list.get(index).setIsCheck(false);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

        TextView tv_cancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        TextView tv_ok = (TextView) dialog.findViewById(R.id.tv_ok);

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no selection, OK just closes. For id 2, the alarm switch state is copied
                // into the static HostSetting00Activity.sessionActive before the callback, and the
                // callback runs before dismiss().
                if (selectedIndex == -1) {
                    dialog.dismiss();
                } else {
                    if (id == 2) {
                        HostSetting00Activity.sessionActive = alarmSwitch.isChecked();
                    }
                    onItemSelected(list.get(selectedIndex), selectedIndex);
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }
    public abstract void onItemSelected(MoreServiceDetailBean bean, int index); // 抽象回调方法
}

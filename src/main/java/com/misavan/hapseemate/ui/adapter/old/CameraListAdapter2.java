/*
 * Binds a RecyclerView list of camera devices. It uses one of two row layouts, chosen for all rows
 * by the useBigLayout flag: a small row with device id and connection state, or a big row with a
 * snapshot thumbnail. getItemViewType turns the flag into view type 0 or 1 and createHolder
 * inflates the matching layout. The holder constructor reads the same flag to decide which child
 * views to look up. bindCamera maps each camera's connection state, cloud status, AP mode and
 * shared flag onto icons, texts and visibility, and routes clicks to one CameraMenuListener.
 * removeCamera and refreshCamera find a row by device id and notify only that position.
 */
package com.misavan.hapseemate.ui.adapter.old;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.misavan.hapseemate.R;
import com.misavan.own.box.LocaleUtil;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.listener.CameraMenuListener;
import com.misavan.own.md.mate.CameraMate;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

public class CameraListAdapter2 extends RecyclerView.Adapter<CameraListAdapter2.CameraViewHolder>
{
    /**
     * Kept by reference: removeCamera deletes from this same Vector, each bind reads its current
     * contents, and getItemCount needs it to be non-null.
     */
    private Vector<CameraMate> cameras;

    private Context context;

    private LayoutInflater inflater;

    /**
     * Receives cloud storage and menu clicks; while null, every click handler in this adapter does
     * nothing.
     */
    private CameraMenuListener listener;

    /**
     * Applies to all rows at once; setBigLayout changes it and redraws the whole list so holders
     * of the other type are created.
     */
    private boolean useBigLayout = false;

    /**
     * The inflater is created once here and reused for every row.
     */
    public CameraListAdapter2(Context context, Vector<CameraMate> cameras)
    {
        this.cameras = cameras;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public CameraViewHolder createHolder(ViewGroup parent, int viewType)
    {
        CameraViewHolder holder;
        // View type 0 comes from getItemViewType when useBigLayout is false and gives the small
        // row; any other value gives the big row.
        if (viewType == 0)
        {
            View view = this.inflater.inflate(R.layout.host_list_item_new, null);
            holder = new SmallCameraViewHolder(view);
        } else
        {
            View view = this.inflater.inflate(R.layout.host_list_item_big, null);
            holder = new BigCameraViewHolder(view);
        }
        return holder;
    }

    /**
     * Binds one row. It sets the name and layout-specific images and texts, then the AP and shared
     * badges, the cloud visibility overrides, the click handlers and the connected-state play
     * icon, in that order. Later steps may override visibility set by earlier ones.
     */
    public void bindCamera(CameraViewHolder holder, final int position)
    {

        // A null camera entry or null holder leaves the row as it was.
        if (cameras != null && cameras.get(position) != null && holder != null)
        {
            final CameraMate camera = cameras.get(position);

            String did = camera.did;
            holder.nameText.setText(camera.name);
            // Small and big holders differ only in class. The views each one found depend on
            // useBigLayout when it was built: didText, stateText and gapView are null in a big
            // holder, and cloudText, thumbView and playIcon are null in a small one.
            if (holder instanceof SmallCameraViewHolder)
            {
                SmallCameraViewHolder vHolder = (SmallCameraViewHolder) holder;
                holder.didText.setText(did);

                // The snapshot path is stored per device under the key did + "snapshot". An empty
                // value, or a file that loadSnapshot cannot turn into a bitmap, falls back to the
                // small placeholder.
                String path = Prefs.getString3(did + "snapshot", "");
                if (path.length() > 0)
                {
                    Bitmap mBitmap = loadSnapshot(path);
                    if (mBitmap != null)
                    {
                        vHolder.typeIcon.setImageBitmap(mBitmap);
                    } else
                    {
                        vHolder.typeIcon.setImageResource(R.mipmap.fm_camera_pic_small);
                    }
                } else
                {
                    vHolder.typeIcon.setImageResource(R.mipmap.fm_camera_pic_small);
                }

                // Only the five known connection states set a text; any other value leaves
                // stateText untouched.
                if (camera.online == CameraMate.DEV_CONNECTED)
                {
                    holder.stateText.setText(R.string.connstus_connected);
                } else if (camera.online == CameraMate.DEV_CONNECTING)
                {
                    holder.stateText.setText(R.string.connstus_connecting);
                } else if (camera.online == CameraMate.DEV_PWD_WRONG)
                {
                    holder.stateText.setText(R.string.connstus_wrong_password);
                } else if (camera.online == CameraMate.DEV_DISCONNECT)
                {
                    holder.stateText.setText(R.string.connstus_disconnect);
                } else if (camera.online == CameraMate.DEV_OVER_NUMBER)
                {
                    holder.stateText.setText(R.string.connstus_max_number);
                }

                // A connected device is drawn in red with the play icon, and its did + "updating"
                // preference is cleared. Any other state uses the line color and the display icon.
                // playIcon is null in the small row, so its null check skips it here.
                if (camera.online == CameraMate.DEV_CONNECTED)
                {
                    holder.stateText.setTextColor(context.getResources().getColor(R.color.red_old));
                    holder.gapView.setBackgroundColor(context.getResources().getColor(R.color.red_old));
                    if (holder.playIcon != null)
                    {
                        holder.playIcon.setImageResource(R.mipmap.host_list_play);
                    }

                    Prefs.putBoolean(camera.did + "updating", false);
                } else
                {
                    holder.stateText.setTextColor(context.getResources().getColor(R.color.color_connect_host_line));
                    holder.gapView.setBackgroundColor(context.getResources().getColor(R.color.color_connect_host_line));
                    if (holder.playIcon != null)
                    {
                        holder.playIcon.setImageResource(R.mipmap.host_list_display_new);
                    }
                }
                //共享设备与AP设备不显示云存状态
                if (camera.isShareDevice == false && LocaleUtil.isChineseLocale() && !camera.isApMode)
                {
                    // Reached only for devices that are neither shared nor in AP mode, under a
                    // Chinese locale; status "-2" means not in service and hides the icon.
                    if (camera.cloudstatus.equals("-2"))
                    {// 未服务
                        holder.cloudState.setVisibility(View.GONE);
                    } else
                    {
                        if (LocaleUtil.isChineseLocale())
                            holder.cloudState.setVisibility(View.VISIBLE);
                        else
                            holder.cloudState.setVisibility(View.GONE);
                        // Only "0", "-1" and "-4" set an image: the normal, expired and
                        // soon-to-expire statuses.
                        if (camera.cloudstatus.equals("0"))
                        {// 正常
                            holder.cloudState.setImageResource(R.mipmap.cloud_normal);
                        } else if (camera.cloudstatus.equals("-1"))
                        {// 过期
                            holder.cloudState.setImageResource(R.mipmap.cloud_overdue);
                        } else if (camera.cloudstatus.equals("-4"))
                        {// 快过期
                            holder.cloudState.setImageResource(R.mipmap.cloud_willexpire);
                        }
                    }
                } else
                {
                    // Shared devices, AP devices and non-Chinese locales never show the cloud icon
                    // in the small row.
                    holder.cloudState.setVisibility(View.GONE);
                }
            } else
            {
                // The big row shows an online or offline type icon by connection state, then the
                // snapshot thumbnail with the big placeholder as fallback.
                BigCameraViewHolder bigviewHolder = (BigCameraViewHolder) holder;
                if (camera.online == CameraMate.DEV_CONNECTED)
                {
                    bigviewHolder.typeIcon.setImageResource(R.mipmap.main_cam_icon);
                } else
                {
                    bigviewHolder.typeIcon.setImageResource(R.mipmap.main_cam_offline_icon);
                }
                String path = Prefs.getString3(did + "snapshot", "");
                if (path.length() > 0)
                {
                    Bitmap mBitmap = loadSnapshot(path);
                    if (mBitmap != null)
                    {
                        bigviewHolder.thumbView.setImageBitmap(mBitmap);
                    } else
                    {
                        bigviewHolder.thumbView.setImageResource(R.mipmap.fm_camera_pic_big);
                    }
                } else
                {
                    bigviewHolder.thumbView.setImageResource(R.mipmap.fm_camera_pic_big);
                }
                // Each cloud status sets a matching state icon and notice drawable, and makes the
                // notice open cloud storage for this camera through the listener. Codes other than
                // "0", "-1", "-2" and "-4" are drawn like "-2".
                if (camera.cloudstatus.equals("0"))
                {// 正常
                    holder.cloudState.setImageResource(R.mipmap.host_list_cloud_normal);
                    if (holder.cloudNotice != null)
                    {
                        ViewUtil.setDrawable(context, holder.cloudNotice, R.mipmap.main_normal_tip);
                        holder.cloudNotice.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                if (listener != null)
                                    listener.onCloudStorageClick(camera);
                            }
                        });
                    }

                } else if (camera.cloudstatus.equals("-1"))
                {// 过期
                    holder.cloudState.setImageResource(R.mipmap.host_list_cloud_expaired);
                    if (holder.cloudNotice != null)
                    {
                        ViewUtil.setDrawable(context, holder.cloudNotice, R.mipmap.main_expaired_tip);
                        holder.cloudNotice.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                if (listener != null)
                                    listener.onCloudStorageClick(camera);
                            }
                        });
                    }

                } else if (camera.cloudstatus.equals("-2"))
                {// 未服务
                    holder.cloudState.setImageResource(R.mipmap.host_list_cloud_unact);
                    if (holder.cloudNotice != null)
                    {
                        ViewUtil.setDrawable(context, holder.cloudNotice, R.mipmap.main_unact_tip);
                        holder.cloudNotice.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                if (listener != null)
                                    listener.onCloudStorageClick(camera);
                            }
                        });
                    }
                } else if (camera.cloudstatus.equals("-4"))
                {// 快过期
                    holder.cloudState.setImageResource(R.mipmap.host_list_cloud_will_expaired);
                    if (holder.cloudNotice != null)
                    {
                        ViewUtil.setDrawable(context, holder.cloudNotice, R.mipmap.main_willexpaire_tip);
                        holder.cloudNotice.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                if (listener != null)
                                    listener.onCloudStorageClick(camera);
                            }
                        });
                    }
                } else
                {// 默认未服务
                    holder.cloudState.setImageResource(R.mipmap.host_list_cloud_unact);
                    if (holder.cloudNotice != null)
                    {
                        ViewUtil.setDrawable(context, holder.cloudNotice, R.mipmap.main_unact_tip);
                        holder.cloudNotice.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                if (listener != null)
                                    listener.onCloudStorageClick(camera);
                            }
                        });
                    }
                }
                //AP設備与共享设备不显示云存状态与通知
                if (camera.isApMode || camera.isShareDevice)
                {
                    // Visibility is settled after the images: AP and shared devices hide all three
                    // cloud views, and other devices show them only under a Chinese locale.
                    holder.cloudState.setVisibility(View.GONE);
                    holder.cloudNotice.setVisibility(View.GONE);
                    holder.cloudText.setVisibility(View.GONE);
                } else if (LocaleUtil.isChineseLocale())
                {
                    holder.cloudState.setVisibility(View.VISIBLE);
                    holder.cloudNotice.setVisibility(View.VISIBLE);
                    holder.cloudText.setVisibility(View.VISIBLE);
                } else
                {
                    holder.cloudState.setVisibility(View.GONE);
                    holder.cloudNotice.setVisibility(View.GONE);
                    holder.cloudText.setVisibility(View.GONE);
                }
            }

            // The AP badge shows only while an AP-mode device is connected. The shared check below
            // runs afterwards on the same view, so a shared device always shows its
            // language-specific shared badge, whatever its AP state.
            if (camera.isApMode && camera.online == CameraMate.DEV_CONNECTED)
            {
                holder.apIcon.setVisibility(View.VISIBLE);
                holder.apIcon.setImageResource(R.mipmap.host_ap_icon);
            } else
            {
                holder.apIcon.setVisibility(View.GONE);
            }
            //共享设备图标
            if (camera.isShareDevice)
            {
                holder.apIcon.setVisibility(View.VISIBLE);
                if (LocaleUtil.isChineseLocale())
                    holder.apIcon.setImageResource(R.mipmap.host_list_shared_cn);
                else
                    holder.apIcon.setImageResource(R.mipmap.host_list_shared_en);
            }
            //根据camera remoteID的值决定是否显示云存服务状态及通知
            if (camera.remoteId != null && Integer.parseInt(camera.remoteId) < 0)
            {
                // remoteId, when present, must parse as an int or parseInt throws. A negative
                // value hides the cloud views, overriding the choices above. This needs all three
                // views, so it skips the small row, where cloudText is null.
                if (holder.cloudState != null && holder.cloudNotice != null && holder.cloudText != null)
                {
                    holder.cloudState.setVisibility(View.GONE);
                    holder.cloudNotice.setVisibility(View.GONE);
                    holder.cloudText.setVisibility(View.GONE);
                }
            }

            //隐藏报警按钮
            if (camera.id == 99999999)
            {
                if (holder.warningButton != null)
                {
                    holder.warningButton.setVisibility(View.GONE);
                }
            } else
            {
                if (holder.warningButton != null)
                {
                    holder.warningButton.setVisibility(View.GONE);
                }
            }

            // Menu clicks carry the clicked view's id with the bound camera, so one listener
            // method can tell the row body, config and warning buttons apart.
            holder.contentLayout.setOnClickListener(new MenuClickListener(holder.contentLayout.getId(), camera));
            holder.configButton.setOnClickListener(new MenuClickListener(holder.configButton.getId(), camera));
            if (holder.warningButton != null)
            {
                holder.warningButton.setOnClickListener(new MenuClickListener(holder.warningButton.getId(), camera));
            }
            // The cloud text and cloud icon both open cloud storage for this camera, the same
            // target as the big row's notice.
            if (holder.cloudText != null)
            {
                holder.cloudText.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        if (listener != null)
                        {
                            listener.onCloudStorageClick(camera);
                        }

                    }
                });
            }
            if (holder.cloudState != null)
            {
                holder.cloudState.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        if (listener != null)
                        {
                            listener.onCloudStorageClick(camera);
                        }
                    }
                });
            }

            // Runs for both layouts: only a big row has a playIcon to change, and the did +
            // "updating" preference is cleared whenever the camera is connected.
            if (camera.online == CameraMate.DEV_CONNECTED)
            {
                if (holder.playIcon != null)
                    holder.playIcon.setImageResource(R.mipmap.host_list_play);
                Prefs.putBoolean(camera.did + "updating", false);
            } else
            {
                if (holder.playIcon != null)
                    holder.playIcon.setImageResource(R.mipmap.host_list_display_new);
            }
        }
    }

    /**
     * Base of both row holders. As an inner class, its constructor reads the adapter's
     * useBigLayout at creation and looks up either the big-only or the small-only views, plus the
     * shared ones. findViewById gives null for views the inflated layout lacks.
     */
    class CameraViewHolder extends RecyclerView.ViewHolder
    {

        ImageView thumbView;//大布局封面
        ImageView playIcon;//大布局上的播放按钮
        TextView cloudText;//大布局云存服务
        TextView gapView;//小布局虚线
        TextView didText, stateText;
        ImageView typeIcon;
        TextView nameText;
        ImageView cloudState;
        ImageView apIcon;
        TextView cloudNotice;
        ImageButton configButton;
        ImageButton warningButton;
        RelativeLayout contentLayout;

        public CameraViewHolder(View humanView)
        {
            super(humanView);
            if (useBigLayout)
            {
                cloudText = (TextView) humanView.findViewById(R.id.tv_cloud);
                thumbView = (ImageView) humanView.findViewById(R.id.iv_video_thumb);
                playIcon = (ImageView) humanView.findViewById(R.id.iv_video_play);
            } else
            {
                didText = (TextView) humanView.findViewById(R.id.tv_dev_did);
                stateText = (TextView) humanView.findViewById(R.id.tv_dev_state);
                gapView = (TextView) humanView.findViewById(R.id.tv_gap);
            }
            cloudState = (ImageView) humanView.findViewById(R.id.iv_cloud_state);
            apIcon = (ImageView) humanView.findViewById(R.id.iv_mode_ap);
            typeIcon = (ImageView) humanView.findViewById(R.id.iv_dev_type);
            contentLayout = (RelativeLayout) humanView.findViewById(R.id.rl_index_content);
            nameText = (TextView) humanView.findViewById(R.id.tv_dev_name);
            this.configButton = (ImageButton) humanView.findViewById(R.id.config);
            this.warningButton = (ImageButton) humanView.findViewById(R.id.warning);
            this.cloudNotice = (TextView) humanView.findViewById(R.id.tv_cloud_notice);

        }
    }

    /**
     * Adds no fields; bindCamera casts any holder that is not small to this type.
     */
    class BigCameraViewHolder extends CameraViewHolder
    {

        public BigCameraViewHolder(View view)
        {
            super(view);
        }
    }

    /**
     * bindCamera tests for this type with instanceof to choose the small branch.
     */
    class SmallCameraViewHolder extends CameraViewHolder
    {

        public SmallCameraViewHolder(View view)
        {
            super(view);
        }
    }

    @Override
    public void onBindViewHolder(CameraViewHolder holder, int position)
    {
        bindCamera(holder, position);
    }

    @Override
    public int getItemCount()
    {
        // Requires a non-null list.
        return cameras.size();
    }

    @Override
    public CameraViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every row has the same type, so switching layouts relies on setBigLayout's full redraw
        // rather than per-item updates.
        return useBigLayout ? 1 : 0;
    }

    public void setBigLayout(boolean isBig)
    {
        useBigLayout = isBig;
        notifyDataSetChanged();
    }

    public void setCloudListener(CameraMenuListener listener)
    {
        this.listener = listener;
    }

    /**
     * Linear search returning the first index whose did equals the given id, or -1 for a null or
     * empty list or when nothing matches.
     */
    private int indexOfDid(String did)
    {
        if (cameras != null && cameras.size() > 0)
            for (int i = 0; i < cameras.size(); i++)
            {
                if (cameras.get(i).did.equals(did))
                {
                    return i;
                }
            }
        return -1;
    }

    /**
     * Captures the view id and camera at bind time, so a click reports the camera the row was last
     * bound to.
     */
    private class MenuClickListener implements View.OnClickListener
    {

        private CameraMate camera;

        private int viewId = 0;

        public MenuClickListener(int id, CameraMate camera)
        {
            this.viewId = id;
            this.camera = camera;
        }

        @Override
        public void onClick(View view)
        {
            if (listener == null)
            {
                return;
            }
            // Only a view with the delete id passes itself, cast to ImageButton, to the listener.
            // The row body, config and warning ids bound in bindCamera pass null.
            if (viewId == R.id.delete)
            {
                listener.onMenuClickListener(viewId, (ImageButton) view, camera);
            } else
            {
                listener.onMenuClickListener(viewId, null, camera);
            }
        }
    }

    /**
     * Decodes the snapshot file only when write external storage permission is granted. Missing
     * permission, a missing file or an I/O error gives null, as does data BitmapFactory cannot
     * decode, so callers show a placeholder. try-with-resources closes the stream.
     */
    public Bitmap loadSnapshot(String path)
    {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            try (FileInputStream in = new FileInputStream(path))
            {
                return BitmapFactory.decodeStream(in);
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Removes the first row with this did from the shared Vector and notifies only that position
     * so the list can animate the removal; an unknown did changes nothing.
     */
    public void removeCamera(final String did)
    {
        int index = indexOfDid(did);
        if (index > -1)
        {
            cameras.remove(index);
            this.notifyItemRemoved(index);
        }
    }

    /**
     * Rebinds only the matching row through bindCamera; an unknown did is ignored.
     */
    public void refreshCamera(final String did)
    {
        int index = indexOfDid(did);
        if (index > -1)
        {
            notifyItemChanged(index);
        }
    }
}

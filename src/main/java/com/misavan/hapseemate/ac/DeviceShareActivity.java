/*
 * Manages sharing one device with other accounts. It lists the accounts the device is shared with,
 * adds an account by name or through a QR-code screen, changes an account's access level and
 * removes a share. Each server call builds a form map that carries the stored token and posts it
 * through FormPostTask with a request code. When the reply arrives, ShareHandler switches on that
 * code, parses the JSON with Gson, and updates the list, the counters and the dialogs. The fields
 * selectedUser, selectedAccess and loadingDialog carry state from the click that starts a request
 * to the handler branch that finishes it.
 */
package com.misavan.hapseemate.ac;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.dialog.common.MessageDialog;
import com.misavan.hapseemate.ui.dialog.common.ShareDialog;
import com.misavan.hapseemate.ui.dialog.common.SingleButtonDialog;
import com.misavan.hapseemate.ui.dialog.common.SoundSelectDialog;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder;
import com.misavan.own.app.Opera;
import com.misavan.own.net2.FormPostTask;
import com.misavan.own.net.UnMappingNet;
import com.misavan.own.box.DebugLog;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.StrUtils;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.db.Mapping;
import com.misavan.own.md.dto.UserDto;
import com.misavan.own.md.old.GsonResultBean;
import com.misavan.own.md.old.MoreServiceDetailBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceShareActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView devNameView, sharedCountView, canShareCountView;
    private RecyclerView sharedUsersList;
    private ShareUserAdapter userAdapter;
    private Button faceShareButton, accountShareButton;
    /**
     * Backs the adapter and the limit check in onClick. The adapter reads this field on every
     * call, so when the handler replaces the whole list, the change shows after
     * notifyDataSetChanged.
     */
    private ArrayList<UserDto> sharedUsers = new ArrayList<>();
    /**
     * Filled from the launching intent's extras and null when there are none. deviceId is sent as
     * did, devId as deviceId, and devPassword as pwd.
     */
    private String deviceId, hostName, devId, devPassword;
    /**
     * Only the list load and an access change show this dialog, but every handler message
     * dismisses and clears whatever dialog is held here.
     */
    private LoadingDialog loadingDialog = null;
    /**
     * The two access choices, in order: position 0 stands for server level 1 and position 1 for
     * level 2. onAccessClick marks the checked one before showing them.
     */
    private List<MoreServiceDetailBean> accessOptions = new ArrayList<>();
    /**
     * With 5 accounts in the list, both share buttons show the limit dialog instead. The can-share
     * counter shows 5 minus the list size, for example 5 - 3 = 2.
     */
    private final int maxShareCount = 5;
    /**
     * Set just before an unshare or access update is sent and read by the handler when its reply
     * arrives. It holds only the latest row, so one such request is expected to be pending at a
     * time.
     */
    private UserDto selectedUser = null;
    private String selectedAccessText;
    /**
     * Holds a 0-based option index while the access dialog is open and a 1-based server level once
     * a choice has been sent. The handler writes the level into the user when the update succeeds.
     */
    private int selectedAccess = 0;
    /**
     * All four request codes (0 share, 1 list, 2 unshare, 3 access update) come back through this
     * one handler.
     */
    private ShareHandler handler = new ShareHandler(this);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_share);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Without extras, the ids, name and password stay null and are still passed along to the
        // later requests and labels.
        if (getIntent().getExtras() != null) {
            deviceId = getIntent().getExtras().getString("_did");
            hostName = getIntent().getExtras().getString("hostName");
            devId = getIntent().getExtras().getString("devId");
            devPassword = getIntent().getExtras().getString("dev_pwd");
        }
        // initViews runs after the extras are read because it puts hostName into the device-name
        // label.
        initTitleBar();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the QR-code screen, so shares made there
        // appear in the list and counters.
        loadSharedUsers();
    }

    // initialize controls
    private void initViews() {
        sharedCountView = (TextView) findViewById(R.id.tv_shared);
        canShareCountView = (TextView) findViewById(R.id.tv_can_share);
        sharedUsersList = (RecyclerView) findViewById(R.id.rv_had_shared_users);
        faceShareButton = (Button) findViewById(R.id.btn_face_share);
        accountShareButton = (Button) findViewById(R.id.btn_account_share);
        devNameView = (TextView) findViewById(R.id.tv_dev_name);
        devNameView.setText(getString(R.string.dev_name) + ": " + hostName);
        userAdapter = new ShareUserAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        sharedUsersList.setLayoutManager(linearLayoutManager);
        sharedUsersList.setAdapter(userAdapter);
        faceShareButton.setOnClickListener(this);
        accountShareButton.setOnClickListener(this);
        // The access choices are built here. Their order fixes the index-to-level mapping used by
        // onAccessClick and by updateAccess.
        MoreServiceDetailBean item1 = new MoreServiceDetailBean();
        item1.setDes(getString(R.string.share_watch));
        item1.setIsCheck(false);
        MoreServiceDetailBean item2 = new MoreServiceDetailBean();
        item2.setDes(getString(R.string.share_watch2));
        item2.setIsCheck(false);
        accessOptions.add(item1);
        accessOptions.add(item2);
    }

    // initialize title bar
    private void initTitleBar() {
        TitleView titleView = (TitleView) findViewById(R.id.acDeviceShareTitle);
        titleView.setTitleRes(R.string.share_management);
        titleView.setBackFinish(this);
    }

    // EVENT --click
    @Override
    public void onClick(View v) {
        // The limit is checked before the button is identified, so at the limit neither the
        // QR-code screen nor the account dialog opens. For example, with 5 shared users both
        // buttons show only the limit dialog.
        if ((sharedUsers.size() >= maxShareCount)) {
            final SingleButtonDialog dialog = SingleButtonDialog.getInstance();
            dialog.show(this, getText(R.string.dialog_hint).toString(),
                    getString(R.string.the_token_share_limited), getString(R.string.recode_setting_off), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
        } else {
            switch (v.getId()) {
                case R.id.btn_face_share:
                    openQrcodeShare();
                    break;
                case R.id.btn_account_share:
                    showAccountShareDialog();
                    break;
                default:
                    break;
            }
        }
    }

    // open qr-code window
    private void openQrcodeShare() {
        Intent intent = new Intent(this, DeviceShareQrcodeActivity.class);
        intent.putExtra("_did", deviceId);
        intent.putExtra("deviceId", devId);
        // The QR-code share always asks for access level 2, while the account dialog lets the user
        // choose a level.
        intent.putExtra("access", 2);
        intent.putExtra("dev_pwd", devPassword);
        intent.putExtra("name", hostName);
        // The result is not read in this class; the onResume reload picks up any new share
        // instead.
        startActivityForResult(intent, 0);
    }

    // open account sharing dialog
    private void showAccountShareDialog() {
        final ShareDialog shareDialog = new ShareDialog();
        shareDialog.show(this, getText(R.string.share_diag_title).toString() + ":",
                getString(R.string.cancel), getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareDialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The OK button hands the dialog itself to submitShare, which reads the
                        // input and access type and decides whether to close it.
                        submitShare(shareDialog, v);
                    }
                });
    }

    // submit share request
    private void submitShare(final ShareDialog shareDialog, View v) {
        String account = shareDialog.getInput();
        // The access type is sent unchanged as the access form value, with no index-to-level
        // mapping.
        int access = shareDialog.getAccessType();
        boolean isExist = false;
        // An empty account closes the dialog quietly and sends nothing.
        if (TextUtils.isEmpty(account)) {
            DebugLog.log("-----未输入任何信息");
            shareDialog.dismiss();
            return;
        }
        // Matches the typed account exactly against each user's email or phone. A duplicate shows
        // a toast but leaves the dialog open so the entry can be changed.
        if (sharedUsers.size() > 0) {
            for (UserDto dto : sharedUsers) {
                if ((dto.getEmail() != null && dto.getEmail().equals(account)) || (dto.getPhone() != null && dto.getPhone().equals(account))) {
                    IoCtrl.showToast(this, getString(R.string.share_has_been_exist));
                    isExist = true;
                    break;
                }
            }
        }
        // Sharing with the logged-in user's own phone or email shows the owner-rule dialog and
        // closes the share dialog. A duplicate that is also the user's own account triggers both
        // messages, because both checks set isExist.
        if ((account != null && account.equals(Prefs.getString("user_phone"))) || (account != null && account.equals(Prefs.getString("user_email")))) {
            final SingleButtonDialog dialog = SingleButtonDialog.getInstance();
            dialog.show(this, getString(R.string.dialog_hint), getString(R.string.host_setting_sharing_rule_owner), getString(R.string.recode_setting_off), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            shareDialog.dismiss();
            isExist = true;
        }
        if (isExist) {
            return;
        }
        // The form carries the token, both device ids, the device password, the target account and
        // the chosen access type.
        Map<String, String> params = new HashMap<>();
        params.put("token", Prefs.getStringOrDefault("token", ""));
        params.put("did", this.deviceId);
        params.put("pwd", devPassword);
        params.put("toAccount", account);
        params.put("deviceId", devId);
        params.put("access", String.valueOf(access));
        Map<String, Object> info_parser = new HashMap<String, Object>();
        info_parser.put("url", "https://share-server.example/deviceShare/v2/share.html");
        // Request code 0 routes the reply to the share branch of ShareHandler. No loading dialog
        // is shown for this call.
        new FormPostTask(handler, 0).execute(info_parser, params);
        // The dialog closes as soon as the request starts; the outcome arrives later as a toast.
        shareDialog.dismiss();
    }

    // load shared users
    private void loadSharedUsers() {
        // Only the token and did are needed to fetch the shared users of this device.
        Map<String, String> info_params = new HashMap<String, String>();
        info_params.put("token", Prefs.getStringOrDefault("token", ""));
        info_params.put("did", deviceId);
        Map<String, Object> info_parser = new HashMap<String, Object>();
        info_parser.put("url", "https://share-server.example/deviceShare/shareUserList.html");
        // Request code 1 routes the reply to the branch that replaces the list and the counters.
        FormPostTask task = new FormPostTask(handler, 1);
        task.execute(info_parser, info_params);
        // The dialog is shown after the task starts and is dismissed by the first handler message,
        // whatever its code.
        loadingDialog = new LoadingDialog(this, getString(R.string.dialog_loading), false);
        loadingDialog.show();
    }

    // remove share user
    private void unshareUser(UserDto sharedUser) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", Prefs.getStringOrDefault("token", ""));
        // Both ids come from the row's UserDto. Request code 2 routes the reply to the unshare
        // branch, which removes selectedUser from the list.
        params.put("shareId", String.valueOf(sharedUser.getSharedId()));
        params.put("friendId", String.valueOf(sharedUser.getId()));
        params.put("did", String.valueOf(deviceId));
        Map<String, Object> info_parser = new HashMap<String, Object>();
        info_parser.put("url", "https://share-server.example/deviceShare/unshare.html");
        new FormPostTask(handler, 2).execute(info_parser, params);
    }

    // edit share authority
    private void updateAccess(int shareId, int access, int friendId) {
        // access here is the 1-based server level, not the option index, and request code 3 routes
        // the reply to the branch that stores it in selectedUser.
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", Prefs.getStringOrDefault("token", ""));
        params.put("shareId", String.valueOf(shareId));
        params.put("access", String.valueOf(access));
        params.put("friendId", String.valueOf(friendId));
        params.put("did", deviceId);
        Map<String, Object> info_parser = new HashMap<String, Object>();
        info_parser.put("url", "https://share-server.example/deviceShare/updateaccess.html");
        new FormPostTask(handler, 3).execute(info_parser, params);
    }

    // share user list adapter
    public class ShareUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public ShareUserAdapter() {

        }

        @Override
        public int getItemCount() {
            // The count follows whichever list the activity field holds at the moment, so a
            // replaced list needs notifyDataSetChanged to be drawn.
            return sharedUsers.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createUserHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindUserHolder((ShareUserHolder) holder, position);
        }

        public ShareUserHolder createUserHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the layout is attached only when the RecyclerView adds
            // the row.
            View view = LayoutInflater.from(DeviceShareActivity.this).inflate(R.layout.item_shared_user, null);
            return new ShareUserHolder(view);
        }

        public void bindUserHolder(ShareUserHolder holder, int position) {
            final UserDto item = sharedUsers.get(position);
            if (item != null) {
                // Shows the phone number unless it is empty; otherwise shows the email.
                holder.nameView.setText(TextUtils.isEmpty(item.getPhone())?item.getEmail():item.getPhone());
                // The label comes from accessLabel, for example access 2 gives the share_watch2
                // text followed by " >".
                holder.accessView.setText(getString(R.string.share_access) + ":"
                        +accessLabel(item.getAccess())+" >");
                // Both listeners capture this row's item and are set again on every bind, so a
                // recycled row acts on its current user.
                holder.accessView.setOnClickListener(v -> onAccessClick(item, v));
                holder.deleteView.setOnClickListener(v -> onDeleteClick(item, v));
            }
        }

        private void onAccessClick(final UserDto item, View v) {
            // Maps the stored level to an option index: level 1 gives index 0 and level 2 gives
            // index 1. Any other level leaves the previous text and index unchanged.
            if (item.getAccess() == 1) {
                selectedAccessText = getString(R.string.share_watch);
                selectedAccess = 0;
            } else {
                if (item.getAccess() == 2) {
                    selectedAccessText = getString(R.string.share_watch2);
                    selectedAccess = 1;
                }
            }

            // The current option is found by comparing its description with the chosen text, so
            // exactly the matching option is checked and the other is cleared.
            for (MoreServiceDetailBean serviceBean : accessOptions) {
                if (serviceBean.getDes() != null && serviceBean.getDes().equals(selectedAccessText)) {
                    serviceBean.setIsCheck(true);
                } else {
                    serviceBean.setIsCheck(false);
                }
            }

            SoundSelectDialog dialog = new SoundSelectDialog() {
                @Override
                public void onItemSelected(MoreServiceDetailBean soundBean, int index) {
                    // Picking the option that is already current returns without any request or
                    // loading dialog.
                    if (selectedAccess == index) {
                        return;
                    }
                    // The loading dialog is shown before the request so that the handler's dismiss
                    // closes it when the reply arrives.
                    loadingDialog = new LoadingDialog(DeviceShareActivity.this,
                            DeviceShareActivity.this.getString(R.string.dialog_loading), false);
                    loadingDialog.show();
                    selectedAccessText = soundBean.getDes();
                    // list index is 0-based, server access level is 1-based
                    selectedAccess = index + 1;
                    // The row is remembered before sending so that the handler can set the new
                    // level on it after success.
                    selectedUser = item;
                    updateAccess(item.getSharedId(), selectedAccess, item.getId());
                }
            };
            // The title is set after show. It uses the phone number if there is one, otherwise the
            // email, and otherwise keeps the dialog's own title.
            dialog.show(DeviceShareActivity.this, DeviceShareActivity.this.accessOptions, 3);
            if (item.getPhone() != null && item.getPhone().length() > 0) {
                dialog.setTitle(getString(R.string.share_diag_authority_edit) + ":\n" + item.getPhone());
            } else {
                if (item.getEmail() != null && item.getEmail().length() > 0) {
                    dialog.setTitle(getString(R.string.share_diag_authority_edit) + ":\n" + item.getEmail());
                }
            }
        }

        private void onDeleteClick(final UserDto item, View v) {
            MessageDialog messageDialog = new MessageDialog();
            // The first listener goes with the cancel text and only closes the dialog; the second
            // confirms the removal.
            messageDialog.showMessage(DeviceShareActivity.this, getText(R.string.dialog_hint).toString(),
                    getText(R.string.share_cancel_tip).toString(), getText(R.string.cancel).toString(), getText(R.string.ok).toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissUnshareDialog(messageDialog, v);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmUnshare(messageDialog, item, v);
                        }
                    });
        }

        private void confirmUnshare(MessageDialog messageDialog, UserDto item, View v) {
            messageDialog.dismiss();
            // The row is remembered before the request because the handler's unshare branch
            // removes selectedUser from the list.
            selectedUser = item;
            unshareUser(item);
        }

        private void dismissUnshareDialog(MessageDialog messageDialog, View v) {
            messageDialog.dismiss();
        }

        class ShareUserHolder extends RecyclerView.ViewHolder {
            ImageView photoView, deleteView;
            TextView nameView, accessView;

            public ShareUserHolder(View view) {
                super(view);
                photoView = (ImageView) view.findViewById(R.id.iv_user_photo);
                deleteView = (ImageView) view.findViewById(R.id.iv_del_shared);
                nameView = (TextView) view.findViewById(R.id.tv_user_name);
                accessView = (TextView) view.findViewById(R.id.tv_access);
            }
        }
    }

    private class ShareHandler extends Handler {
        /**
         * A weak reference lets handleMessage detect that the activity is gone and drop a late
         * reply.
         */
        private final WeakReference<DeviceShareActivity> activityRef;

        public ShareHandler(DeviceShareActivity activity) {
            this.activityRef = new WeakReference<DeviceShareActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // When the activity has been collected, the message is ignored entirely.
            DeviceShareActivity ac = activityRef.get();
            if (ac != null) {
                // Any held loading dialog is closed first, whichever request this reply answers.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                switch (msg.what) {
                    case 0:
                        // submit share feedback
                        if (msg.obj != null) {
                            // The reply is parsed as a status result, and the status string
                            // selects the feedback shown.
                            GsonResultBean<Integer> result = new Gson().fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<Integer>>() {
                            }.getType());
                            if (result != null) {
                                // On success the list is reloaded, so the new account and both
                                // counters come from the server.
                                if ("0".equals(result.getStatus())) {
                                    IoCtrl.showToast(ac, ac.getString(R.string.share_success));
                                    loadSharedUsers();
                                } else if ("-6".equals(result.getStatus()) || "-4".equals(result.getStatus())) {
                                    IoCtrl.showToast(ac, ac.getString(R.string.share_invalid_user));
                                } else if ("-3".equals(result.getStatus())) {
                                    // Token过期等问题
                                    EventBusHolder.get(DeviceShareActivity.this).post(new Opera.CameraDisConnect());
                                    // The disconnect event is posted first; then the dialog's only
                                    // button closes it and opens the login screen.
                                    final SingleButtonDialog dialog = SingleButtonDialog.getInstance();
                                    dialog.show(ac, ac.getString(R.string.dialog_hint), ac.getString(R.string.the_token_overdue_invalid), ac.getString(R.string.recode_setting_off), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            ViewUtil.toLogin(ac);
                                        }
                                    });
                                } else if ("-7".equals(result.getStatus())) {
                                    IoCtrl.showToast(ac, ac.getString(R.string.share_has_been_exist));
                                }
                            } else {
                                // Gson returns null for an empty body, which leads to the
                                // system-error toast.
                                IoCtrl.showToast(ac, ac.getString(R.string.sys_err));
                            }
                        } else {
                            // A null message object means no reply body was delivered, which is
                            // reported as a network error.
                            IoCtrl.showToast(ac, ac.getString(R.string.net_work_err));
                        }
                        break;
                    case 1:
                        // shared users
                        if (msg.obj != null) {
                            Log.i("ShareLog", "object_shared:" + msg.obj.toString());
                            GsonResultBean<List<UserDto>> result = new Gson().fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<List<UserDto>>>() {
                            }.getType());
                            if (result != null) {
                                if ("0".equals(result.getStatus())) {
                                    // Replaces the whole list with the server's. For example, 3
                                    // users show 3 shared and 2 still shareable.
                                    sharedUsers = (ArrayList) result.getData();
                                    userAdapter.notifyDataSetChanged();
                                    sharedCountView.setText(String.valueOf(sharedUsers.size()));
                                    canShareCountView.setText(String.valueOf(maxShareCount - sharedUsers.size()));
                                } else if ("-3".equals(result.getStatus())) {
                                    // Token过期等问题
                                    EventBusHolder.get(DeviceShareActivity.this).post(new Opera.CameraDisConnect());
                                    final SingleButtonDialog dialog = SingleButtonDialog.getInstance();
                                    dialog.show(ac, ac.getString(R.string.dialog_hint), ac.getString(R.string.the_token_overdue_invalid), ac.getString(R.string.recode_setting_off), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            ViewUtil.toLogin(ac);
                                        }
                                    });
                                }
                            } else {
                                IoCtrl.showToast(ac, ac.getString(R.string.sys_err));
                            }
                        } else {
                            IoCtrl.showToast(ac, ac.getString(R.string.net_work_err));
                        }
                        break;
                    case 2:
                        // unshare
                        if (msg.obj != null) {
                            GsonResultBean<String> result = new Gson().fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                            }.getType());
                            if (result != null) {
                                if ("0".equals(result.getStatus())) {
                                    // The mapping is released only when the removed user has an id
                                    // and the device id is not blank. It is built from the device
                                    // id and the user's id.
                                    if ((selectedUser != null) && (selectedUser.getId() != null) && (!StrUtils.isBlank(deviceId))) {
                                            new UnMappingNet(Mapping.onSave(deviceId, selectedUser.getId().toString()));
                                    }
                                    // Removes the remembered row by object and then clears it. For
                                    // example, going from 4 users to 3 shows 3 shared and 2
                                    // shareable.
                                    sharedUsers.remove(selectedUser);
                                    userAdapter.notifyDataSetChanged();
                                    selectedUser = null;
                                    sharedCountView.setText(String.valueOf(sharedUsers.size()));
                                    canShareCountView.setText(String.valueOf(maxShareCount - sharedUsers.size()));
                                    IoCtrl.showToast(ac, ac.getString(R.string.share_cancel));
                                } else if ("-3".equals(result.getStatus())) {
                                    // Token过期等问题
                                    EventBusHolder.get(DeviceShareActivity.this).post(new Opera.CameraDisConnect());
                                    final SingleButtonDialog dialog = SingleButtonDialog.getInstance();
                                    dialog.show(ac, ac.getString(R.string.dialog_hint), ac.getString(R.string.the_token_overdue_invalid), ac.getString(R.string.recode_setting_off), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            ViewUtil.toLogin(ac);
                                        }
                                    });
                                }
                            } else {
                                IoCtrl.showToast(ac, ac.getString(R.string.sys_err));
                            }
                        } else {
                            IoCtrl.showToast(ac, ac.getString(R.string.net_work_err));
                        }
                        break;
                    case 3:
                        // edit shared user
                        if (msg.obj != null) {
                            Log.i("object_edit", msg.obj.toString());
                            GsonResultBean<String> result = new Gson().fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                            }.getType());
                            if (result != null) {
                                if ("0".equals(result.getStatus())) {
                                    // Stores the 1-based level sent in updateAccess, so the
                                    // redrawn row shows the new label through accessLabel.
                                    selectedUser.setAccess(selectedAccess);
                                    userAdapter.notifyDataSetChanged();
                                    IoCtrl.showToast(ac, ac.getString(R.string.host_setting_success));
                                } else {
                                    // A failed access update is only logged, with no toast, and
                                    // the row keeps its old level.
                                    Log.i("ShareLog", "edit_shared_authority:" + result.getError());
                                }
                            } else {
                                IoCtrl.showToast(ac, ac.getString(R.string.sys_err));
                            }
                        } else {
                            IoCtrl.showToast(ac, ac.getString(R.string.net_work_err));
                        }
                        break;
                }
            }
        }
    }

    // get access string by id.
    private String accessLabel(int access) {
        // Level 0 and any unknown level return null, while 1 and 2 return the two access texts in
        // the same order as the options list.
        switch (access) {
            case 0:
                return null;
            case 1:
                return getString(R.string.share_watch);
            case 2:
                return getString(R.string.share_watch2);
            default:
                return null;
        }
    }
}

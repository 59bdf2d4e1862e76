/*
 * Shows the add-device guide: a pager of two illustrated tips that flips between its pages every
 * two seconds, with two dots marking the current page. The tip list is filled in onCreate before
 * the adapter is built; onResume starts the flip loop on a handler and onDestroy stops it. The
 * next button opens ConnectWifiAC. An OK result from it, or from the scanner screen opened after
 * camera permission, is passed straight back to the caller and closes this screen.
 */
package com.misavan.hapseemate.ac;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.old.WrapContentHeightViewPager;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.own.box.IoCtrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description: 添加设备的引导步骤界面
 */
public class WaveActivity extends AppCompatActivity implements View.OnClickListener {

    private WrapContentHeightViewPager viewPager; // 展示设置引导步骤的控件viewPager
    private Button nextButton; // 配网的入口按钮
    private ImageView dot1; // 第一个小点
    private ImageView dot2; // 第二个小点

    /**
     * Each entry maps "img" to a drawable id and "tip" to its text; the adapter reads these two
     * keys by name.
     */
    private List<Map<String, Object>> tipItems = new ArrayList<>();

    private TipPagerAdapter adapter;

    private Handler handler = new Handler();
    /**
     * Page index used by the flip loop; it only alternates between startIndex and 1 and is not
     * updated by swipes.
     */
    private int currentPage = 0;

    private final int tipCount = 4;
    private final int startIndex = 0;

    // 定时切换引导步骤
    private Runnable runnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_wave);
        initTitle();
        viewPager = findViewById(R.id.vp_tip);
        nextButton = findViewById(R.id.btn_next);
        dot1 = findViewById(R.id.iv_tuoyuan_1);
        dot2 = findViewById(R.id.iv_tuoyuan_2);

        // The order of the two entries sets page order, which onPageSelected relies on: page 0
        // lights dot1 and page 1 lights dot2.
        Map<String, Object> item = new HashMap<>();
        item.put("img", R.mipmap.setup_device_1);
        item.put("tip", getText(R.string.wifi_config_setup_device_notice_one));
        tipItems.add(item);

        item = new HashMap<>();
        item.put("img", R.mipmap.setup_device_2);
        item.put("tip", getText(R.string.wifi_config_setup_device_notice_two));
        tipItems.add(item);

        adapter = new TipPagerAdapter(tipItems);
        viewPager.setAdapter(adapter);

        // 添加viewPager的监听器
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    dot1.setImageResource(R.mipmap.tuoyuan_selected);
                    dot2.setImageResource(R.mipmap.tuoyuan);
                } else if (position == 1) {
                    dot2.setImageResource(R.mipmap.tuoyuan_selected);
                    dot1.setImageResource(R.mipmap.tuoyuan);
                } else {
                    dot1.setImageResource(R.mipmap.tuoyuan_selected);
                    dot2.setImageResource(R.mipmap.tuoyuan);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // 添加点击进入配网页面的监听器
        nextButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check keeps a later resume from posting a second loop. The runnable reposts
        // itself every 2000 ms, so once started it runs until onDestroy removes it.
        if (runnable == null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    // Toggles from 0 to 1 and from any other value back to 0, no matter which page
                    // the user last swiped to.
                    if (currentPage == startIndex) {
                        currentPage = 1;
                    } else {
                        currentPage = startIndex;
                    }
                    viewPager.setCurrentItem(currentPage);
                    handler.postDelayed(this, 2000);
                }
            };
            handler.postDelayed(runnable, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
    }

    /**
     * 引导步骤 viewPager 的适配器
     */
    class TipPagerAdapter extends PagerAdapter {

        private List<Map<String, Object>> tips = null;

        public TipPagerAdapter(List<Map<String, Object>> tips) {
            this.tips = tips;
        }

        @Override
        public int getCount() {
            return tips.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page's key object is the inflated view itself, as returned from
            // instantiateItem.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getLayoutInflater().inflate(R.layout.item_add_device_tip, null);
            // Reads the activity's tipItems, the same list given to the constructor, so position
            // must be below its size.
            Map<String, Object> tip= tipItems.get(position);
            ImageView iv = view.findViewById(R.id.iv);
            TextView tipTv = view.findViewById(R.id.tv_msg);
            // The stored drawable id is an Integer, so toString followed by parseInt gives the
            // same id back.
            iv.setImageResource(Integer.parseInt(tip.get("img").toString()));
            tipTv.setText(tip.get("tip").toString());

            container.addView(view);
            return view;
        }
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        TitleView title = findViewById(R.id.acWifiConfigTipTitle);
        title.setTitleRes(R.string.wifi_setup_device);
        title.setBackFinish(this);
    }

    // 进入配网页面的点击事件
    @Override
    public void onClick(View view) {
        // Request code 0 routes the result through onActivityResult.
        if (view.getId() == R.id.btn_next) {
            Intent intent = new Intent(this, ConnectWifiAC.class);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * 打开扫一扫界面
     */
    private void openCaptureActivity() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(getApplicationContext(), "com.google.zxing.activity.CaptureActivity");
        intent.putExtra("from", 1);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request 4 is the camera permission: if granted, the scanner screen opens with from
            // set to 1; otherwise a refusal toast is shown.
            case 4:
                // 摄像头权限申请
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCaptureActivity();
                } else {
                    IoCtrl.showToast(this, "您拒绝了应用请求摄像头的权限");
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 0 or 1 is forwarded, with its data, to this screen's
        // caller before closing; other results leave the guide open.
        if ((requestCode == 0 || requestCode == 1) && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

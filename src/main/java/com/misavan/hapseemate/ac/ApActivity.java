/*
 * Shows a two-page carousel of device setup tips, with two dot images marking the current page,
 * and opens the hotspot connection screen when the next button is pressed. onCreate builds the tip
 * list and hands it to the inner pager adapter. Each entry is a map holding an image resource id
 * under "img" and a text under "tip". onCreate also wires a page listener that swaps the dot
 * images. onResume starts a handler task that flips the pager between pages 0 and 1 every two
 * seconds, and onDestroy removes it. A successful result from the next screen is passed back to
 * this screen's caller, or, when it carries no data, turned into an event posted on the event bus.
 */
package com.misavan.hapseemate.ac;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.old.WrapContentHeightViewPager;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder;
import com.misavan.own.app.Opera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApActivity extends AppCompatActivity implements View.OnClickListener
{
    //主体布局中的控件
    private WrapContentHeightViewPager viewPager;//显示提示的viewPager
    private Button nextButton;//下一步按钮
    private ImageView dot1;
    private ImageView dot2;

    private final int mode = 0;
    /**
     * Tip pages in display order, filled once in onCreate before the adapter is created, so its
     * size fixes the page count.
     */
    private List<Map<String, Object>> tipItems = new ArrayList<Map<String, Object>>();
    private ApActivity.TipPagerAdapter adapter;
    private Handler handler = new Handler();
    /**
     * The page the auto-switch task last moved to. It toggles between 0 and 1 and is not updated
     * by swipes, so after a manual swipe the next tick may land on the page already shown.
     */
    private int pageIndex = 0;
    /**
     * Non-null while the auto-switch loop is scheduled; onResume checks it so a second loop is
     * never posted.
     */
    private Runnable autoSwitchTask = null;

    /**
     * Inflates one tip page per position; each page is keyed by its own root view, which
     * isViewFromObject compares by identity.
     */
    class TipPagerAdapter extends androidx.viewpager.widget.PagerAdapter
    {
        private List<Map<String, Object>> items = null;

        public TipPagerAdapter(List<Map<String, Object>> items)
        {
            this.items = items;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1)
        {
            return arg0 == arg1;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position)
        {
            // Inflated without a parent and added to the container by hand below, so the returned
            // view is already attached when the pager receives it.
            View v = getLayoutInflater().inflate(R.layout.item_add_device_tip, null);
            // Looks the entry up in the activity's tipItems, which is the same list onCreate
            // passes to this adapter.
            Map<String, Object> item = tipItems.get(position);
            ImageView iv = (ImageView) v.findViewById(R.id.iv);
            TextView tv = (TextView) v.findViewById(R.id.tv_msg);
            // The image id is stored boxed as an Object, so it goes through toString and parseInt
            // to get back an int resource id; a non-numeric value would throw
            // NumberFormatException.
            iv.setImageResource(Integer.parseInt(item.get("img").toString()));
            tv.setText(item.get("tip").toString());
            container.addView(v);
            return v;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_config_tip2);
        initTitle();
        //获取主体中的空间
        viewPager = (WrapContentHeightViewPager) findViewById(R.id.vp_tip);
        nextButton = (Button) findViewById(R.id.btn_next);
        dot1 = (ImageView) findViewById(R.id.iv_tuoyuan_1);
        dot2 = (ImageView) findViewById(R.id.iv_tuoyuan_2);

        Map<String, Object> item = new HashMap<String, Object>();
        item.put("img", R.mipmap.setup_device_1);
        item.put("tip", getText(R.string.wifi_config_setup_device_notice_one));
        tipItems.add(item);

        Map<String, Object> item2 = new HashMap<String, Object>();
        item2.put("img", R.mipmap.ap_step_two);
        item2.put("tip", getText(R.string.ap_config_setup_device_notice_two));
        tipItems.add(item2);

        adapter = new TipPagerAdapter(tipItems);
        viewPager.setAdapter(adapter);
        //viewPager相关监听开始
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrollStateChanged(int arg0)
            {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2)
            {
            }

            @Override
            public void onPageSelected(int arg0)
            {
                // Any position other than 0 or 1 falls through to showing the first dot selected;
                // with two tip items only 0 and 1 occur.
                if(arg0 == 0)
                {
                    dot1.setImageResource(R.mipmap.tuoyuan_selected);
                    dot2.setImageResource(R.mipmap.tuoyuan);

                }
                else if(arg0 == 1)
                {
                    dot2.setImageResource(R.mipmap.tuoyuan_selected);
                    dot1.setImageResource(R.mipmap.tuoyuan);
                }
                else
                {
                    dot1.setImageResource(R.mipmap.tuoyuan_selected);
                    dot2.setImageResource(R.mipmap.tuoyuan);
                }
            }
        });
        nextButton.setOnClickListener(this);//下一步
    }

    int state = mode;
    @Override
        protected void onResume()
        {
            super.onResume();
            // A resume while a loop is already scheduled leaves it alone, so only one loop runs at
            // a time.
            if(autoSwitchTask == null)
            {
                autoSwitchTask = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Alternates the target page: 0 becomes 1, and 1 or any other value
                        // becomes 0.
                        if (pageIndex == 0){
                            pageIndex = 1;
                        }else {pageIndex = 0;}
                        viewPager.setCurrentItem(pageIndex);
                        // Re-posts itself on the same handler, so the loop keeps running every two
                        // seconds until its callbacks are removed.
                        handler.postDelayed(this, 2 * 1000);
                    }
                };
                handler.postDelayed(autoSwitchTask, 2 * 1000);
            }
        }

    @Override
        protected void onDestroy()
        {
            super.onDestroy();

            if(autoSwitchTask != null)
            {
                // Removing the pending callback stops the loop, since each run only reschedules
                // itself through this handler; clearing the field lets a later onResume start a
                // new one.
                handler.removeCallbacks(autoSwitchTask);
                autoSwitchTask = null;
            }
        }

    /**
     * 添加监听
     */
    private void initTitle()
    {
        TitleView titleView = (TitleView) findViewById(R.id.acWifiConfigTip2Title);
        titleView.setTitleRes(R.string.wifi_setup_device);
        titleView.setBackFinish(this);
    }
    //---------------------其他--------------------------------------------------------------------

    @Override
        public void onClick(View view)
        {
            switch(view.getId())
            {
              case R.id.btn_next:
                // The request code 0 is not checked in onActivityResult, which handles any
                // RESULT_OK return the same way.
                startActivityForResult(new Intent(this, ApConncetActivity.class), 0);
                break;
            }
        }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("Northwind", "ApActivity onActivityResult requestCode:" + requestCode + "resultCode:" + resultCode + "data:" + data);
        // Only RESULT_OK is acted on. With data, the result is forwarded to this screen's caller
        // and the screen closes. Without data, an event is posted and the screen stays open.
        if(resultCode == RESULT_OK)
        {
            Log.i("Northwind", "ApActivity----->data:" + data);
            if (data!= null){
                setResult(RESULT_OK, data);
                finish();
            }else {
                EventBusHolder.of(this).post(new Opera.CameraIP());
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

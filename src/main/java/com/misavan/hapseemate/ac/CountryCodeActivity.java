/*
 * Shows a scrollable, indexed list of countries and returns the one the user taps. onCreate builds
 * one Friends entry per string in ViewUtil.countryInfos, choosing the Chinese or English display
 * name by locale. The same countries list goes to the adapter, the IndexDecoration and the
 * IndexBar, so list positions, headers and the side index all read one source. A tap finishes the
 * activity with RESULT_OK and the chosen Friends under the "country" extra.
 */
package com.misavan.hapseemate.ac;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.adapter.old.CountryAdapter;
import com.misavan.hapseemate.ui.old.index.IndexBar;
import com.misavan.hapseemate.ui.old.index.IndexDecoration;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.own.box.LocaleUtil;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.old.Friends;

import java.util.ArrayList;
import java.util.List;

//选择国家和区域
public class CountryCodeActivity extends AppCompatActivity implements CountryAdapter.OnItemClickListener {

    /**
     * Draws index headers from the same countries list the adapter shows; it gets the list once at
     * construction and again through setFriends after filling.
     */
    private IndexDecoration decoration;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    private CountryListAdapter adapter;

    /**
     * Filled once in onCreate after the adapter and decoration are attached, then pushed again to
     * each view helper.
     */
    private ArrayList<Friends> countries = new ArrayList<>();

    private IndexBar indexBar;

    private TextView sideBarHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_friends);
        TitleView titleView = this.findViewById(R.id.acCountryTitle);
        titleView.setTitleRes(R.string.login_region);
        titleView.setBackFinish(this);

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));
        adapter = new CountryListAdapter(this, countries);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(decoration = new IndexDecoration(this, countries));

        sideBarHint = (TextView) findViewById(R.id.tvSideBarHint);//HintTextView
        indexBar = (IndexBar) findViewById(R.id.indexBar);

        boolean cnLocale = LocaleUtil.isChineseLocale();
        // Each entry is split on "-" and needs at least three parts: parts[0] and parts[1] go to
        // Friends unchanged, and parts[2] is the Chinese name. Outside a Chinese locale,
        // countryNamesEn at the same index supplies the name instead, so the two arrays must line
        // up index by index. For entry "a-b-c" at index i, a Chinese locale gives Friends(a, b, c)
        // and any other locale gives Friends(a, b, countryNamesEn[i]); any extra parts are
        // ignored.
        for (int i = 0; i < ViewUtil.countryInfos.length; i++) {
            String[] parts = ViewUtil.countryInfos[i].split("-");
            Friends friends = new Friends(parts[0], parts[1], cnLocale ? parts[2] : ViewUtil.countryNamesEn[i]);
            countries.add(friends);
        }
        adapter.setFriends(countries);
        adapter.notifyDataSetChanged();
        // The index bar is set up only after the list is filled, so it works from the complete
        // countries list; invalidate redraws it.
        indexBar.setSideBarHint(sideBarHint)//HintTextView
                .setNeedRealIndex(true)
                .setLayoutManager(layoutManager)
                .setFriends(countries)
                .invalidate();
        decoration.setFriends(countries);

    }


    @Override
    public void onItemClick(int position) {
        // position indexes countries directly, which matches adapter positions because both use
        // the same list.
        Friends friends = countries.get(position);
        Intent intent = new Intent();
        intent.putExtra("country", friends);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        data.getBooleanExtra("isRefresh", false);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Its view holders inflate item_city_swipe, and binding is left to CountryAdapter.bindItem.
     * Both RecyclerView hooks route through createHolder and bindItem, so changing either of those
     * changes what the list shows.
     */
    private class CountryListAdapter extends CountryAdapter {

        public CountryListAdapter(Context context, List<Friends> items) {
            super(context, items);
        }

        @Override
        public void onBindViewHolder(CountryViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public CountryViewHolder createHolder(ViewGroup parent, int viewType) {
            return new CountryViewHolder(inflater.inflate(R.layout.item_city_swipe, parent, false));
        }

        @Override
        public void bindItem(CountryViewHolder holder, int position) {
            super.bindItem(holder, position);
        }
    }
}

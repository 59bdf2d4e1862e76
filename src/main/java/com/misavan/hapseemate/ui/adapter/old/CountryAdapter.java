/*
 * Lists countries in a RecyclerView: each Friends entry supplies a country name and code for one
 * item_city row, and a row click reports its position to an optional OnItemClickListener.
 */
package com.misavan.hapseemate.ui.adapter.old;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misavan.hapseemate.R;
import com.misavan.own.md.old.Friends;

import java.util.List;

public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder>
{
    protected Context context;
    protected LayoutInflater inflater;
    protected List<Friends> friends;
    private OnItemClickListener listener;

    /**
     * Receives the position that was bound when the click handler was attached.
     */
    public interface OnItemClickListener
    {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.listener = listener;
    }

    public CountryAdapter(Context context, List<Friends> friends)
    {
        this.context = context;
        this.friends = friends;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the list and returns this for chaining; it does not notify the RecyclerView, so
     * callers must request a refresh themselves.
     */
    public CountryAdapter setFriends(List<Friends> friends)
    {
        this.friends = friends;
        return this;
    }

    public CountryViewHolder createHolder(ViewGroup parent, int viewType)
    {
        // Inflates against the parent without attaching, so the row gets layout params from the
        // RecyclerView.
        return new CountryViewHolder(inflater.inflate(R.layout.item_city, parent, false));
    }

    public void bindItem(CountryViewHolder holder, final int position)
    {
        if (friends != null && friends.get(position) != null)
        {
            Friends friend = friends.get(position);
            holder.countryName.setText(friend.getCountryname());
            holder.countryCode.setText(friend.getCountrycode());
            // The click handler is attached only if a listener is already set when the row binds;
            // a listener set later reaches only rows bound after that.
            if (listener != null)
                holder.contentView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        listener.onItemClick(position);
                    }
                });
        }

    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty.
        return friends != null ? friends.size() : 0;
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position)
    {
        bindItem(holder, position);
    }

    public class CountryViewHolder extends RecyclerView.ViewHolder
    {

        TextView countryName, countryCode;
        View contentView;

        public CountryViewHolder(View humanView)
        {
            super(humanView);
            countryName = (TextView) humanView.findViewById(R.id.tv_country_name);
            countryCode = (TextView) humanView.findViewById(R.id.tv_country_code);
            // contentView is the clickable area of the row.
            contentView = humanView.findViewById(R.id.content);
        }
    }
}

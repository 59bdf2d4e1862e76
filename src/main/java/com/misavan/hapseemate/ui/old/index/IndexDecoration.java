/*
 * Item decoration that reserves a title band above each row that starts a new letter group and
 * paints the letter in it. getItemOffsets adds the band height as top spacing, and onDraw paints
 * into that space for each child currently laid out. Both go through startsGroup, so the list
 * given here must be the one the adapter shows, in the same order. It must be reset through
 * setFriends whenever that list changes.
 */
package com.misavan.hapseemate.ui.old.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.misavan.own.md.old.Friends;

import java.util.List;

/**
 * Draws the index letter (see IndexBar) as a title above the first country of each letter.
 */
public class IndexDecoration extends RecyclerView.ItemDecoration {
    private List<Friends> friends;
    private final int titleHeight;
    private final int padding;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndexDecoration(Context context, List<Friends> friends) {
        this.friends = friends;
        titleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, context.getResources().getDisplayMetrics());
        // Left inset of the title text, half the band height.
        padding = titleHeight / 2;
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics()));
    }

    public void setFriends(List<Friends> friends) {
        this.friends = friends;
    }

    /**
     * A row starts a group when it is first or its letterOf differs from the previous row's.
     * Positions outside the list, including NO_POSITION (-1) for a view being removed, get no
     * title.
     */
    private boolean startsGroup(int position) {
        return position >= 0 && position < friends.size()
                && (position == 0 || !IndexBar.letterOf(friends.get(position)).equals(IndexBar.letterOf(friends.get(position - 1))));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, startsGroup(parent.getChildAdapterPosition(view)) ? titleHeight : 0, 0, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (!startsGroup(position)) continue;
            // The band sits directly above the child's top margin, filling the offset that
            // getItemOffsets reserved.
            int bottom = child.getTop() - ((RecyclerView.LayoutParams) child.getLayoutParams()).topMargin;
            paint.setColor(0xFFF2F2F2);
            c.drawRect(parent.getPaddingLeft(), bottom - titleHeight, parent.getWidth() - parent.getPaddingRight(), bottom, paint);
            paint.setColor(Color.GRAY);
            // Baseline centred in the band the same way IndexBar centres its letters.
            c.drawText(IndexBar.letterOf(friends.get(position)), parent.getPaddingLeft() + padding,
                    bottom - titleHeight / 2f - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}

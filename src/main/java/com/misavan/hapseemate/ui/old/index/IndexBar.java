/*
 * Side index control that builds a list of letters and draws them in equal-height cells down its
 * padded height. The letters are either the fixed A to Z then # set, or those derived from the
 * friends list in list order. setFriends and setNeedRealIndex both rebuild the letters, so either
 * call order ends with a matching set. A touch is mapped back to a cell and shows that letter on
 * the optional hint view. It then asks the optional layout manager to scroll to the first list
 * position whose letterOf equals that letter, and releasing hides the hint.
 */
package com.misavan.hapseemate.ui.old.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.misavan.own.md.old.Friends;

import java.util.ArrayList;
import java.util.List;

/**
 * A-Z side bar of the country list. The list is in the order of the region codes, so a country's
 * index letter is the first letter of its region code ("#" when it is not a letter). Touching a
 * letter shows it in the hint view and scrolls the list to the first country under it.
 */
public class IndexBar extends View {
    /**
     * Fixed order of the default letters; letterOf only ever returns one of these characters.
     */
    private static final String ALL = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

    private final List<String> letters = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Replaced by reference in setFriends; positions in this list are the ones passed to the
     * layout manager, so it must be in the adapter's order.
     */
    private List<Friends> friends = new ArrayList<>();
    private TextView sideBarHint;
    private boolean needRealIndex;
    private LinearLayoutManager layoutManager;

    public IndexBar(Context context) {
        this(context, null);
    }

    public IndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.GRAY);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        setLetters();
    }

    /**
     * Upper-cases the first character of servercode, so "us" gives "U"; a null or empty code, or a
     * first character outside A to Z such as a digit, gives "#". IndexDecoration uses it too, so
     * the bar and the group titles agree.
     */
    static String letterOf(Friends friend) {
        String code = friend.servercode;
        char c = code == null || code.isEmpty() ? '#' : Character.toUpperCase(code.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    public IndexBar setSideBarHint(TextView sideBarHint) {
        this.sideBarHint = sideBarHint;
        return this;
    }

    /** Only the letters the countries use, instead of all of A-Z and #. */
    public IndexBar setNeedRealIndex(boolean needRealIndex) {
        this.needRealIndex = needRealIndex;
        setLetters();
        return this;
    }

    public IndexBar setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        return this;
    }

    public IndexBar setFriends(List<Friends> friends) {
        this.friends = friends;
        setLetters();
        return this;
    }

    /**
     * With needRealIndex, letters keep first-seen order, unsorted, and duplicates are skipped;
     * e.g. codes "CN", "CA", "DE", "9X" give C, D, #. An empty friends list leaves no letters,
     * which onDraw and onTouchEvent both treat as nothing to do.
     */
    private void setLetters() {
        letters.clear();
        if (!needRealIndex) {
            for (char c : ALL.toCharArray()) letters.add(String.valueOf(c));
            return;
        }
        for (Friends friend : friends) {
            String letter = letterOf(friend);
            if (!letters.contains(letter)) letters.add(letter);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (letters.isEmpty()) return;
        // Each letter gets an equal share of the height inside the padding; e.g. 540 px tall, no
        // padding, 27 letters gives 20 px cells.
        float cell = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) letters.size();
        for (int i = 0; i < letters.size(); i++) {
            // Centres the text in its cell: ascent is negative, so subtracting half of ascent plus
            // descent moves the baseline below the cell middle.
            float y = getPaddingTop() + cell * i + cell / 2 - (paint.ascent() + paint.descent()) / 2;
            canvas.drawText(letters.get(i), getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (letters.isEmpty()) break;
                float cell = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) letters.size();
                // Same cell size as onDraw, so a touch maps to the drawn letter, and the clamp
                // keeps drags above or below the bar on the first or last letter. E.g. y 95 with
                // 20 px cells gives index 4.
                int i = Math.max(0, Math.min(letters.size() - 1, (int) ((event.getY() - getPaddingTop()) / cell)));
                String letter = letters.get(i);
                if (sideBarHint != null) {
                    sideBarHint.setText(letter);
                    sideBarHint.setVisibility(VISIBLE);
                }
                // Linear search for the first friend in the letter's group; when none matches,
                // which can happen with the fixed letter set, the list does not move.
                for (int p = 0; p < friends.size(); p++) {
                    if (letterOf(friends.get(p)).equals(letter)) {
                        if (layoutManager != null) layoutManager.scrollToPositionWithOffset(p, 0);
                        break;
                    }
                }
                break;
            // Up, cancel and any other action hide the hint.
            default:
                if (sideBarHint != null) sideBarHint.setVisibility(GONE);
                break;
        }
        // Always consumes the event so the bar keeps getting the move and up actions of the same
        // gesture.
        return true;
    }
}

/*
 * Exercises the fragment stack that BaseAC and BaseFM provide. The host activity's content frame
 * has the id CONTAINER, and Page fragments log their visibility changes and results. Each test
 * loads a root page, starts further pages from it, then drives Back or pop and reads the stack
 * through BaseFM.Companion.topOf. Fragment transactions only take effect once the main looper is
 * idled, so every step is followed by idle() before anything is asserted.
 */
package com.misavan.hapseemate.ui.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The fragment stack of BaseAC/BaseFM: start, Back, pop, results and visibility. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FragmentStackTest {
    /**
     * Set as the frame's id in HostAC and passed to loadRootFragment, so the root page lands in
     * that frame.
     */
    static final int CONTAINER = 0x7f7f0001;

    public static class HostAC extends BaseAC {
        boolean rootBack;

        @Override
        public void onCreate() {
            // An AppCompat theme and a bare frame as content let the test run without layout
            // resources.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(CONTAINER);
            setContentView(frame);
        }

        @Override
        public void onBackPressedSupport() {
            // Reached only when Back finds nothing left to pop: with just the root on the stack,
            // Back lands here instead of removing the root.
            rootBack = true;
        }
    }

    public static class Page extends BaseFM {
        /**
         * Records visibility changes and results in call order, and the assertions compare them as
         * strings.
         */
        final List<String> log = new ArrayList<>();
        boolean consumeBack;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new View(inflater.getContext());
        }

        @Override
        public void onSupportVisible() { log.add("visible"); }

        @Override
        public void onSupportInvisible() { log.add("invisible"); }

        /**
         * Returning true tells the stack the page handled Back, so nothing pops.
         */
        @Override
        public boolean onBackPressedSupport() { return consumeBack; }

        @Override
        public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
            // An empty bundle gives null here, which is how a cancelled result shows as result 4 0
            // null.
            log.add("result " + requestCode + " " + resultCode + " " + data.getString("key"));
        }
    }

    /**
     * A separate subclass lets findFragment(Other.class) tell the started page apart from the
     * root.
     */
    public static class Other extends Page {}

    private HostAC host() {
        return Robolectric.buildActivity(HostAC.class).setup().get();
    }

    private void idle() {
        // Runs queued main-looper work, including pending fragment transactions and the visibility
        // callbacks they trigger.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startBackAndRootBack() {
        HostAC ac = host();
        Page root = new Page();
        ac.loadRootFragment(CONTAINER, root);
        idle();
        assertEquals("[visible]", root.log.toString());

        Other top = new Other();
        root.start(top);
        idle();
        assertSame(top, BaseFM.Companion.topOf(ac.getSupportFragmentManager()));
        // Starting a page on top hides the starter: the root logs invisible and the new page logs
        // visible.
        assertEquals("[visible, invisible]", root.log.toString());
        assertEquals("[visible]", top.log.toString());

        // the top fragment is asked first; when it consumes Back nothing pops
        top.consumeBack = true;
        ac.onBackPressed();
        idle();
        assertSame(top, BaseFM.Companion.topOf(ac.getSupportFragmentManager()));

        top.consumeBack = false;
        ac.onBackPressed();
        idle();
        assertSame(root, BaseFM.Companion.topOf(ac.getSupportFragmentManager()));
        // Popping the top shows the root again and adds a second visible to its log. The host's
        // hook stays untouched because a page was popped.
        assertEquals("[visible, invisible, visible]", root.log.toString());
        assertFalse(ac.rootBack);

        ac.onBackPressed();
        idle();
        assertTrue(ac.rootBack);
    }

    @Test
    public void resultGoesToStarterWhenStartedOnePops() {
        HostAC ac = host();
        Page root = new Page();
        ac.loadRootFragment(CONTAINER, root);
        idle();
        Other key = new Other();
        root.startForResult(key, 3);
        idle();
        Bundle data = new Bundle();
        data.putString("key", "abc");
        key.setFragmentResult(-1, data);
        key.pop();
        idle();
        // contains is used because the root's log also holds its visibility entries. Request code
        // 3 and result code -1 come back exactly as given.
        assertTrue(root.log.contains("result 3 -1 abc"));
        assertSame(root, BaseFM.Companion.topOf(ac.getSupportFragmentManager()));

        // popped without a result: cancelled (0) with an empty bundle, also through Back
        Other again = new Other();
        root.startForResult(again, 4);
        idle();
        // Back pops the started page without any result set, and the starter still gets a
        // callback, with result code 0.
        ac.onBackPressed();
        idle();
        assertTrue(root.log.contains("result 4 0 null"));
    }

    @Test
    public void startWithPopReplacesTop() {
        HostAC ac = host();
        Page root = new Page();
        ac.loadRootFragment(CONTAINER, root);
        idle();
        Other next = new Other();
        root.startWithPop(next);
        idle();
        assertFalse(root.isAdded());
        assertSame(next, BaseFM.Companion.topOf(ac.getSupportFragmentManager()));
        // Only one back-stack entry remains after the swap, and findFragment finds next.
        assertEquals(1, ac.getSupportFragmentManager().getBackStackEntryCount());
        assertSame(next, ac.findFragment(Other.class));
    }
}

/*
 * Drives the app under Robolectric the way a device would. start() builds the launcher intent.
 * follow() opens each activity in turn through open() and keeps reading the next started intent
 * until none is left, then returns the last activity. open() records every controller in the
 * static list opened, which closeAll() and endProcess() tear down after a test. waitFor() and
 * next() let a test move the main looper on, and texts() reads what a window shows.
 */
package com.misavan.hapseemate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app as the launcher would (App.onCreate, then the manifest's launcher activity) and follows the activities it starts. */
public final class Launcher {
    private Launcher() {
    }

    /** Starts the launcher activity and returns the activity the app lands on. */
    public static Activity start() {
        // Asks the package manager for the launch intent of the app's own package, so the manifest
        // decides which activity opens first.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return follow(launch);
    }

    /** Starts the activity of the given intent, then every activity started after it, until none is left to start. */
    public static Activity follow(Intent intent) {
        // Stays null only when the given intent is null; otherwise it ends as the last activity
        // opened.
        Activity current = null;
        while (intent != null) {
            current = open(intent).get();
            // Runs two seconds of posted main-looper work, so redirects an activity schedules (not
            // only those made in onCreate) are already queued when the next started intent is
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            intent = shadowOf(current.getApplication()).getNextStartedActivity();
            // Intents with no component, such as implicit ones for system screens, can't be opened
            // by class name, so they are printed and dropped; the outer loop ends only when the
            // queue is empty.
            while (intent != null && intent.getComponent() == null) {
                System.out.println("not followed (a system screen): " + intent);
                intent = shadowOf(current.getApplication()).getNextStartedActivity();
            }
        }
        return current;
    }

    /** Creates, starts, resumes and shows the activity of the intent (only creates one that finishes at once). */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> open(Intent intent) {
        try {
            // Needs an explicit component; a class name that can't be loaded becomes an
            // IllegalStateException.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<Activity> controller = (ActivityController<Activity>) Robolectric.buildActivity(type, intent).create();
            // Recorded before the lifecycle goes on, so closeAll() also reaches activities that
            // finished in onCreate.
            opened.add(controller);
            // as on a device, an activity that finishes in onCreate is neither started nor shown
            return controller.get().isFinishing() ? controller
                    : controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Static, so it outlives each test instance; only closeAll() empties it.
     */
    private static final List<ActivityController<Activity>> opened = new ArrayList<>();

    /** Destroys every activity open() made, the last first, as the end of the app's process would (an @After step:
     *  the app keeps screen state in statics, such as HostSetting00Activity.foregroundFlag, that outlive a test). */
    public static void closeAll() {
        // Walks backwards so the newest activity is closed first, like the top of a back stack.
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                System.out.println("not closed: " + e);
            }
        }
        opened.clear();
    }

    /** Runs the main looper (and lets the app's background threads answer) until the condition holds, at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        // Deadline is 20000 ms of wall-clock time; the condition is checked first, so one that
        // already holds returns without idling.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Each round moves the main looper 50 ms of virtual time, then sleeps 20 ms of real
            // time so background threads can post their answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the app started, opened and shown, or null. */
    public static Activity next(Activity from) {
        // Takes one intent off the application's queue; unlike follow() it neither idles nor skips
        // intents without a component, so it needs an explicit one.
        Intent intent = shadowOf(from.getApplication()).getNextStartedActivity();
        return intent == null ? null : open(intent).get();
    }

    /** The texts of the shown text views of the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The texts of the shown text views of a dialog. */
    public static List<String> texts(android.app.Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view cuts off its whole subtree, since isShown() is false below a hidden
        // parent.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out; the order is depth first, each parent before its children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Closes the test's screens and forgets what it left in the process-wide singletons (the app's OWN
     * state, the event bus), so the next test of the same JVM starts as a new process would.
     */
    public static void endProcess() {
        closeAll();
        // Nulls the static fields by reflection, so nothing those instances held reaches the next
        // test; the field names must match the classes exactly.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.misavan.own.app.OWN.class, "own", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
    }
}

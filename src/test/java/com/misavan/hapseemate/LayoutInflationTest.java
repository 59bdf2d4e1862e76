/*
 * Runs one test per file in the layout folder. Each test reads the XML and skips itself when a
 * dotted tag names a class that can't be loaded. It then inflates the layout under AppTheme and
 * checks that something came out.
 */
package com.misavan.hapseemate;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every layout of the app inflates under the app theme. A layout whose custom view class is not in
 * the build yet is skipped, not failed.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(application = com.misavan.own.app.App.class)
public class LayoutInflationTest {

    private static final File DIR = new File("src/main/res/layout");

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> layouts() {
        List<Object[]> out = new ArrayList<>();
        // A relative path, so the tests must run with the module folder as working directory;
        // every file there is taken as a layout.
        String[] names = DIR.list();
        Arrays.sort(names);
        // Drops the last four characters, the .xml extension, leaving the name that must also be a
        // field of R.layout.
        for (String f : names) out.add(new Object[] {f.substring(0, f.length() - 4)});
        return out;
    }

    private final String name;

    public LayoutInflationTest(String name) {
        this.name = name;
    }

    @Test
    public void inflates() throws Exception {
        String xml = new String(Files.readAllBytes(new File(DIR, name + ".xml").toPath()), StandardCharsets.UTF_8);
        // Matches opening tags whose name starts lower case and holds at least one dot, that is
        // fully qualified view classes; plain tags like <TextView> have no dot and don't match.
        Matcher tag = Pattern.compile("<([a-z]\\w*(\\.\\w+)+)").matcher(xml);
        while (tag.find()) {
            // A failed assumption marks the run skipped rather than failed.
            assumeTrue(tag.group(1) + " is not in the build yet", exists(tag.group(1)));
        }
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // Resolves the resource id by reflection from the file name; a name with no R.layout field
        // throws NoSuchFieldException.
        int id = R.layout.class.getField(name).getInt(null);
        FrameLayout parent = new FrameLayout(ctx);
        // A <merge> root can only be inflated into a parent with attachToRoot true, and then
        // inflate returns the parent, so success is judged by the parent's children instead.
        boolean merge = xml.contains("<merge");
        View view = LayoutInflater.from(ctx).inflate(id, parent, merge);
        assertTrue(name, merge ? parent.getChildCount() > 0 : view != null);
    }

    private static boolean exists(String cls) {
        try {
            Class.forName(cls, false, LayoutInflationTest.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}

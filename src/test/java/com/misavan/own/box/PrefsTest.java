/*
 * Checks Prefs as a static key-value store that takes no context for reads and writes. Values
 * written by the numbered variants read back through the plain getters, missing keys fall back to
 * fixed defaults, and removePreKeys deletes a given list of keys.
 */
package com.misavan.own.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    @Test
    public void callerFormsReadWhatTheNumberedFormsWrite() {
        // putString3 reports true here, and getString and getString5 read the same stored value.
        assertTrue(Prefs.putString3("token", "t1"));
        assertEquals("t1", Prefs.getString("token"));
        assertEquals("t1", Prefs.getString5("token"));
        // A missing string reads as null without a default and as the given default otherwise.
        assertNull(Prefs.getString("user_phone"));
        assertEquals("", Prefs.getString("user_phone", ""));
        assertEquals("0", Prefs.getStringOrDefault("user_id", "0"));

        // A missing int reads as -1 from the one-argument form, and a missing boolean reads as
        // false.
        assertEquals(-1, Prefs.getInt("p_force"));
        assertEquals(0, Prefs.getInt("p_force", 0));
        Prefs.putInt("p_force", 3);
        assertEquals(3, Prefs.getInt("p_force", 0));

        assertFalse(Prefs.getBoolean("p_protect"));
        Prefs.putBoolean("p_protect", true);
        assertTrue(Prefs.getBoolean("p_protect"));
    }

    @Test
    public void removePreKeysDropsOnlyTheListedKeys() {
        Prefs.putString("a", "1");
        Prefs.putString("b", "2");
        Prefs.putString("c", "3");
        // c is not in the list, so it keeps its value.
        Prefs.removePreKeys(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList("a", "b")));
        assertNull(Prefs.getString("a"));
        assertNull(Prefs.getString("b"));
        assertEquals("3", Prefs.getString("c"));
    }
}

/*
 * Checks that the Code, Mapping and P2P models write through LitePal and read back after a second
 * LitePal.initialize on the same application. It also pins how repeated saves behave: a later Code
 * for the same account and type replaces the earlier one, and duplicate mappings collapse to one
 * row.
 */
package com.misavan.own.md.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** Rows saved through the models come back after LitePal is initialised again (an app restart). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LitePalStoreTest {

    @Test
    public void savedRowsSurviveARestart() {
        LitePal.initialize(RuntimeEnvironment.getApplication());
        // After the second call for the same account and type 0, one row remains, holding the
        // later sid.
        Code.onAdd("tester@mail.example", "123456", "sid-1", 0);
        Code.onAdd("tester@mail.example", "654321", "sid-2", 0); // one row per account and type
        Mapping.onSave("AIOT-000001-ABCDE", "m1", true);
        // Saving the same mapping twice still yields one row.
        Mapping.onSave("AIOT-000001-ABCDE", "m1", true);
        Mapping.onSave("AIOT-000001-ABCDE"); // unmap by device, kept until the server confirms
        // The returned id is kept so this row can be deleted at the end.
        long id = new P2P().onAdd("Door", "AIOT-000001-ABCDE", 1);

        LitePal.initialize(RuntimeEnvironment.getApplication());
        assertEquals("sid-2", Code.onVerify("tester@mail.example", 0));
        assertEquals(1, LitePal.findAll(Code.class).size());
        List<Mapping> mappings = Mapping.onDeviceList("AIOT-000001-ABCDE", true);
        assertEquals(1, mappings.size());
        assertEquals("m1", mappings.get(0).getMapping());
        // After the one-argument save, the row is listed for deletion with mode 1.
        assertEquals(1, Mapping.onDeleteList(true).get(0).getMode());
        assertEquals("Door", P2P.onList().get(0).name);

        // Deleting by id removes exactly one row. The remaining cleanup empties Mapping too, so
        // both lists read empty.
        assertEquals(1, LitePal.delete(P2P.class, id));
        LitePal.deleteAll(Mapping.class);
        assertTrue(P2P.onList().isEmpty());
        assertTrue(Mapping.onDeleteList(true).isEmpty());
    }
}

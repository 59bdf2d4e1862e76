// Stand-in for LitePal's org.litepal.crud.LitePalSupport: base of the model classes; a row of the
// model's table, saved and deleted through Android's SQLite (see Store).
package org.litepal.crud;

public class LitePalSupport {

    long baseObjId;

    public long getBaseObjId() {
        return baseObjId;
    }

    /** Inserts the row, or updates it once it has an id. False when SQLite refuses it (e.g. a unique column). */
    public boolean save() {
        return Store.save(this);
    }

    public int delete() {
        int rows = baseObjId > 0 ? Store.delete(getClass(), baseObjId) : 0;
        baseObjId = 0;
        return rows;
    }
}

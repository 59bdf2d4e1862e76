// Stand-in for LitePal's org.litepal.LitePal: the static entry (initialize, where, find, findAll,
// delete, deleteAll) over the SQLite store in org.litepal.crud.Store.
package org.litepal;

import android.content.Context;

import org.litepal.crud.Store;

import java.util.Arrays;
import java.util.List;

public final class LitePal {

    private LitePal() {
    }

    public static void initialize(Context context) {
        // Unlike LitePal, no litepal.xml is read: the database is always litepal.db, and each
        // model's table is made on its first use, not from a mapping list.
        Store.open(context);
    }

    /** where("a = ? and b = ?", a, b): the clause, then its values. */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    public static <T> T find(Class<T> type, long id) {
        List<T> list = Store.find(type, "id = ?", new String[]{String.valueOf(id)}, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public static <T> List<T> findAll(Class<T> type) {
        return Store.find(type, null, null, null);
    }

    public static int delete(Class<?> type, long id) {
        return Store.delete(type, id);
    }

    public static int deleteAll(Class<?> type, String... conditions) {
        return conditions.length == 0 ? Store.deleteAll(type, null, null)
                : Store.deleteAll(type, conditions[0], Arrays.copyOfRange(conditions, 1, conditions.length));
    }

    public static final class FluentQuery {
        private final String[] conditions;
        private String limit;

        FluentQuery(String[] conditions) {
            this.conditions = conditions;
        }

        public FluentQuery limit(int value) {
            limit = String.valueOf(value);
            return this;
        }

        public <T> List<T> find(Class<T> type) {
            return Store.find(type, conditions.length == 0 ? null : conditions[0],
                    conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length), limit);
        }
    }
}

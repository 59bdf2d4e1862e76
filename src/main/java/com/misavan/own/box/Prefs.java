/*
 * Static wrappers over SharedPreferences for reading and writing string, int and boolean values
 * and for removing keys. Overloads without a file name use the "comm" file, and those without a
 * Context use App.now(). As a result, the numbered getters chain down to a single method that
 * takes Context, name, key and default. Every write uses commit, which writes synchronously and
 * returns whether it succeeded; the removal methods ignore that result. Mode 0 is
 * Context.MODE_PRIVATE.
 */
package com.misavan.own.box;

import android.content.Context;
import android.content.SharedPreferences;

import com.misavan.own.app.App;

import java.util.ArrayList;
import java.util.Iterator;

public final class Prefs {
    /**
     * getString5 uses this as its default, so a missing key reads back as null rather than an
     * empty string.
     */
    public static final String defaultPrefsName = null;

    public static boolean putString(String key, String value) {
        return putString("comm", key, value);
    }

    public static boolean putString(String name, String key, String value) {
        return putString(App.now(), name, key, value);
    }

    public static boolean putString(Context context, String name, String key, String value) {
        // Each call takes a fresh editor and commits only this one key.
        SharedPreferences.Editor editor = context.getSharedPreferences(name, 0).edit();
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * Chains through getString5, getString3, getString2 and getString4, and returns null when the
     * key is absent.
     */
    public static String getString(String key) { return getString5(key); }

    public static String getString(String key, String defaultValue) { return getString3(key, defaultValue); }

    public static String getStringOrDefault(String key, String defaultValue) { return getString3(key, defaultValue); }

    public static boolean putString3(String key, String value) { return putString(key, value); }

    /**
     * A missing key gives -1 by way of getInt4.
     */
    public static int getInt(String key) { return getInt4(key); }

    public static int getInt(String key, int defaultValue) { return getInt2(key, defaultValue); }

    /**
     * A missing key gives false by way of getBoolean2.
     */
    public static boolean getBoolean(String key) { return getBoolean2(key); }

    public static void removePreKeys(Context context, ArrayList<String> keys) { removeKeys2(context, keys); }

    public static String getString5(String key) {
        return getString3(key, defaultPrefsName);
    }

    public static String getString3(String key, String defaultValue) {
        return getString2("comm", key, defaultValue);
    }

    public static String getString2(String name, String key, String defaultValue) {
        return getString4(App.now(), name, key, defaultValue);
    }

    public static String getString4(Context context, String name, String key, String defaultValue) {
        // Reading a key that was stored with a different type makes SharedPreferences throw
        // ClassCastException.
        return context.getSharedPreferences(name, 0).getString(key, defaultValue);
    }

    public static boolean putInt(String key, int value) {
        return putInt("comm", key, value);
    }

    public static boolean putInt(String name, String key, int value) {
        return putInt(App.now(), name, key, value);
    }

    public static boolean putInt(Context context, String name, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, 0).edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public static int getInt4(String key) {
        return getInt2(key, -1);
    }

    public static int getInt2(String key, int defaultValue) {
        return getInt3("comm", key, defaultValue);
    }

    public static int getInt3(String name, String key, int defaultValue) {
        return getInt5(App.now(), name, key, defaultValue);
    }

    public static int getInt5(Context context, String name, String key, int defaultValue) {
        return context.getSharedPreferences(name, 0).getInt(key, defaultValue);
    }

    public static boolean putBoolean(String key, boolean value) {
        return putBoolean("comm", key, value);
    }

    public static boolean putBoolean(String name, String key, boolean value) {
        return putBoolean(App.now(), name, key, value);
    }

    public static boolean putBoolean(Context context, String name, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, 0).edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public static boolean getBoolean2(String key) {
        return getBoolean3(key, false);
    }

    public static boolean getBoolean3(String key, boolean defaultValue) {
        return getBoolean4("comm", key, defaultValue);
    }

    public static boolean getBoolean4(String name, String key, boolean defaultValue) {
        return getBoolean5(App.now(), name, key, defaultValue);
    }

    public static boolean getBoolean5(Context context, String name, String key, boolean defaultValue) {
        return context.getSharedPreferences(name, 0).getBoolean(key, defaultValue);
    }

    /**
     * Null entries are skipped, and all removals go into one commit, so an empty list still
     * commits with no change.
     */
    public static void removeKeys(Context context, ArrayList<String> keys) {
        SharedPreferences prefs = context.getSharedPreferences("comm", 0);
        SharedPreferences.Editor editor = prefs.edit();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (key != null) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    /**
     * Same steps as removeKeys; removePreKeys delegates here.
     */
    public static void removeKeys2(Context context, ArrayList<String> keys) {
        SharedPreferences prefs = context.getSharedPreferences("comm", 0);
        SharedPreferences.Editor editor = prefs.edit();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (key != null) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    public static void removeKey(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("comm", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Removes the listed keys plus token and user_id in a single commit, so the login token is
     * removed even when the list is empty.
     */
    public static void clearLoginData(Context context, ArrayList<String> keys) {
        SharedPreferences prefs = context.getSharedPreferences("comm", 0);
        SharedPreferences.Editor editor = prefs.edit();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (key != null) {
                editor.remove(key);
            }
        }
        editor.remove("token");
        editor.remove("user_id");
        editor.commit();
    }
}

/*
 * Stores and reads ints, strings and string lists in named SharedPreferences files, one key per
 * value. Every method gets the file through CreateGetSharedPrefInstance, which first scans
 * sharedPrefCollection and otherwise opens the file from the context in private mode. Each write
 * uses its own editor and commit(), so it is on disk before the method returns. Missing keys read
 * as 0, "" or null depending on type.
 */
package com.lorvimex.androidplugin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SaveController {

    /**
     * When this is null and no cached instance matches, CreateGetSharedPrefInstance returns null,
     * and the caller's edit() or getter call then throws NullPointerException.
     */
    private Context context;

    private final String tag = "SaveController";


    private ArrayList<SharedPreferences> sharedPrefCollection = new ArrayList<SharedPreferences>();

    public SaveController(Context pContext) {
        context = pContext;
    }

    public void saveIntData(String sharedPrefName, String dataKey, int data) {
        SharedPreferences.Editor editor = CreateGetSharedPrefInstance(
                sharedPrefName).edit();
        editor.putInt(dataKey, data);
        editor.commit();

    }

    public void saveStringData(String sharedPrefName, String dataKey,
            String data) {
        SharedPreferences.Editor editor = CreateGetSharedPrefInstance(
                sharedPrefName).edit();
        editor.putString(dataKey, data);
        editor.commit();
        Log.d(tag, "save string data" +
                        " sharedPrefName: " + sharedPrefName +
                        " dataKey: " + dataKey +
                        " value: " + data);
    }

    /**
     * The list goes into a HashSet, so duplicates collapse and order is lost: ["b","a","b"] is
     * stored as the two strings a and b, and loadArrayString returns them in set order.
     */
    public void saveArrayString(String sharedPrefName, String dataKey,
            ArrayList<String> data) {
        SharedPreferences.Editor editor = CreateGetSharedPrefInstance(
                sharedPrefName).edit();
        Set<String> set = new HashSet<String>();
        set.addAll(data);
        editor.putStringSet(dataKey, set);
        editor.commit();
    }

    public<T> void loadCollection(String sharedPrefName, String dataKey){
    }

    /**
     * The default is 0, so a missing key and a stored 0 read the same.
     */
    public int loadIntData(String sharedPrefName, String dataKey) {
        return CreateGetSharedPrefInstance(sharedPrefName).getInt(dataKey, 0);
    }

    public String loadStringData(String sharedPrefName, String dataKey) {
        String data = CreateGetSharedPrefInstance(sharedPrefName).getString(dataKey, "");

        Log.d(tag, "load string data" +
                " sharedPrefName: " + sharedPrefName +
                " dataKey: " + dataKey +
                " data: " + data);

        return data;
    }


    /**
     * Returns null when the key was never written, and an empty list when an empty list was saved.
     */
    public ArrayList<String> loadArrayString(String sharedPrefName,
            String dataKey) {

        SharedPreferences pref = CreateGetSharedPrefInstance(sharedPrefName);
        pref.edit();

        Set<String> set = pref.getStringSet(dataKey, null);

        if (set != null) {
            // Copying into a new ArrayList keeps the caller away from the set that getStringSet
            // returns, which must not be modified.
            return new ArrayList<String>(set);
        }
        return null;
    }

    public SharedPreferences CreateGetSharedPrefInstance(String sharedPrefName) {
        // Restore preferences
        int count = sharedPrefCollection.size();
        SharedPreferences pref = null;
        for (int i = 0; i < count; i++) {
            SharedPreferences candidate = sharedPrefCollection.get(i);
            // contains tests for a key, so a cached instance matches when it holds a key equal to
            // sharedPrefName.
            if (candidate.contains(sharedPrefName)) {
                pref = candidate;
                break;
            }
        }

        if (pref == null && context != null) {
            // getSharedPreferences returns the same instance for the same name within the process;
            // the file is created on the first commit.
            pref = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        }
        return pref;
    }

    /**
     * clear drops every key in the file, not only the keys this class wrote.
     */
    public void clearAllSharedPrefValue(String sharedPrefName) {
        SharedPreferences.Editor editor = CreateGetSharedPrefInstance(
                sharedPrefName).edit();
        editor.clear();
        editor.commit();
    }

    public void removeSharedPrefValue(String sharedPrefName, String dataKey) {
        SharedPreferences.Editor editor = CreateGetSharedPrefInstance(
                sharedPrefName).edit();
        editor.remove(dataKey);
        editor.commit();
    }

    /**
     * Joins the values with the delimiter: [1, 2, 3] with ", " builds "1, 2, 3, ", and the
     * trailing two characters are cut to give "1, 2, 3"; an empty list gives "".
     */
    public String convertIntArrayListToString(ArrayList<Integer> arrayList,
            String delimiter) {
        StringBuilder builder = new StringBuilder();

        for (int i : arrayList) {
            builder.append(i).append(delimiter);
        }

        // drop the trailing delimiter, if anything was written
        if (builder.length() > 0) {
            builder.setLength(builder.length() - delimiter.length());
        }

        return builder.toString();
    }

}

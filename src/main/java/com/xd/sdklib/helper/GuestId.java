/*
 * Persists a guest id string in two places, a private SharedPreferences file and a file in a fixed
 * folder on external storage, so the id survives in one copy when the other is lost. setGuestId
 * writes both copies, getGuestId reads the preferences first and falls back to the file, copying a
 * found value back into the preferences, and cleanGuestId blanks the preference and deletes the
 * file. An empty string means no id throughout.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class GuestId {
    private final static String PREFS_NAME = "XDGuestIdPrefsFile";
    private Context context = null;
    /**
     * Computed once, when the class loads, from the external storage root at that moment.
     */
    private static final String filepath = Environment.getExternalStorageDirectory().getPath() + "/zenlelix";
    /**
     * Set by the constructor as XDGuestIdPrefsFile_ plus the prefix plus .xd, so prefix abc gives
     * XDGuestIdPrefsFile_abc.xd; different prefixes get separate files but share the single uuid
     * preference.
     */
    private String xdfilename = "";
    private final static String xdPreFilename = "XDGuestIdPrefsFile_";

    public GuestId(Context context, String prefix) {
        this.context = context;
        setXdfilename(getXdPreFileName() + prefix + ".xd");
    }

    /**
     * Writing needs fully mounted storage, while reading below also accepts read-only media.
     */
    private boolean isExternalStorageWritable() {
        boolean state = false;
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            state = true;
        }
        return state;
    }

    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    private void setStorageUUID(String uuid) {
        if (isExternalStorageWritable()) {
            // mkdir path
            File file = new File(filepath);
            if (!file.exists()) {
                // mkdir creates only the last path component; if the folder still does not exist,
                // the write below fails into the catch.
                file.mkdir();
                Log.v("mkdir---->", "success");
            }

            // create or overwrite file
            String fullname = file + "/" + xdfilename;
            File f = new File(fullname);
            try {
                f.createNewFile();
                // FileOutputStream truncates an existing file, so a new id fully replaces the old
                // one.
                FileOutputStream outputStream = new FileOutputStream(f);
                try {
                    // Bytes use the platform default charset, and a null uuid throws
                    // NullPointerException here.
                    outputStream.write(uuid.getBytes());
                } finally {
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.v("createNewfile---->", "error");
            }
        } else {
            Log.v("no write right ---->", "error");
        }
    }

    /**
     * Returns empty when storage is unreadable, the file is missing or reading fails; only the
     * file's first line is taken as the id.
     */
    private String getStorageUUID() {
        String uuid = "";
        if (isExternalStorageReadable()) {
            try {
                File file = new File(filepath + "/" + xdfilename);
                //判断文件是否存在
                if (file.isFile() && file.exists()) {
                    FileReader fileReader = new FileReader(file);
                    BufferedReader br = new BufferedReader(fileReader);
                    try {
                        uuid = br.readLine();
                    } finally {
                        // Closing the FileReader releases the file handle that the BufferedReader
                        // wraps.
                        fileReader.close();
                    }
                    // 空文件时readLine返回null
                    if (uuid == null) {
                        uuid = "";
                    }
                } else {
                    System.out.println("找不到指定的文件");
                }
            } catch (Exception e) {
                System.out.println("读取文件内容出错");
                e.printStackTrace();
            }
        }
        return uuid;
    }

    private void setSharedPreference(String uuid) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("uuid", uuid);
        // commit writes synchronously, so the preference is stored before setStorageUUID runs; its
        // boolean result is ignored.
        editor.commit();
    }

    public void setGuestId(String uuid) {
        setSharedPreference(uuid);
        setStorageUUID(uuid);
    }

    /**
     * Example: with an empty preference and a file holding X, X is returned and written to the
     * preference, so the next call is served without the file.
     */
    public String getGuestId() {
        String uuid;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        uuid = settings.getString("uuid", "");
        if (uuid.equals("")) {
            uuid = getStorageUUID();
            if (uuid.equals("")) {
                return "";
            } else {
                setSharedPreference(uuid);
                Log.v("get uuid from file success", uuid);
                return uuid;
            }
        } else {
            Log.v("get uuid from sharedPreference success", uuid);
            return uuid;
        }
    }

    public void cleanGuestId() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Stores an empty string instead of removing the key, which getGuestId treats the same as
        // an absent id.
        editor.putString("uuid", "");
        editor.commit();
        Log.v("clear sharedPreferences uuid success", "success");

        // Only the file is deleted; the folder stays.
        File file = new File(filepath + "/" + xdfilename);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Changes which external file later calls use, without moving or deleting an existing file.
     */
    public void setXdfilename(final String xdfilename) {
        this.xdfilename = xdfilename;
    }

    public static String getXdPreFileName() {
        return GuestId.xdPreFilename;
    }
}

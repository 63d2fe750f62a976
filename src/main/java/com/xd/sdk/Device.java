/*
 * Produces a device identifier that stays the same across calls and restarts. The singleton is
 * built with the context held in XDPlatform._context. It looks for the ID in memory, then in
 * private preferences, then in a one-line file in a hidden folder on external storage, and
 * otherwise makes a random UUID. The constructor writes the value it resolves back to both stores,
 * so a later read still finds it if one store is cleared.
 */
package com.xd.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.xd.xdsdk.XDPlatform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.UUID;

public class Device {

    private static final String KEY = "device_id";
    private static final String DIR = Environment.getExternalStorageDirectory()
            +File.separator+".zenlelix";

    /**
     * Volatile so that the double-checked locking in instance() never hands out a half-built
     * object.
     */
    private static volatile Device instance = null;

    private SharedPreferences preferences;
    private String id;

    public static Device instance() {
        if (instance == null) {
            synchronized (Device.class) {
                if (instance == null)
                    instance = new Device(XDPlatform._context);
            }
        }
        return instance;
    }

    private Device(Context context) {
        this.preferences = context.getSharedPreferences("xdsdk", Context.MODE_PRIVATE);

        // 确保文件夹存在, 刷新 save 文件
        new File(DIR).mkdirs();
        // At this point id is still null, so getId reads preferences or the file or makes a UUID,
        // and setId caches and stores that value; without this call every getId would return a new
        // UUID.
        this.setId(this.getId());
    }

    /**
     * Stores nothing itself: a UUID made here is kept only if setId is called with it, as the
     * constructor does.
     */
    public String getId() {

        String device_id = null;

        if (this.id != null) {
            device_id = this.id;
        } else {
            device_id = this.preferences.getString(KEY, null);
        }

        if (device_id == null) {
            // Reached only when memory and preferences both lack the ID.
            device_id = Device.readFromFile(DIR + File.separator + KEY);
        }

        if (device_id == null) {
            device_id = UUID.randomUUID().toString();
        }

        return device_id;
    }

    private void setId(String id) {
        this.id = id;
        if (id != null) {
            this.preferences.edit().putString(KEY, id).apply();
            Device.writeToFile(DIR + File.separator + KEY, id);
        }
    }

    /**
     * Returns only the first line, or null when the file is missing or empty or a read error
     * occurs.
     */
    private static String readFromFile(String fileName) {

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(fileName));
            return reader.readLine();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) try {
                reader.close();
            } catch (IOException e) { }
        }
    }

    /**
     * Overwrites the whole file with the content; a write error is printed and otherwise ignored.
     */
    private static void writeToFile(String fileName, String content) {

        Writer writer = null;

        try {
            writer = new FileWriter(fileName);
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) try {
                writer.close();
            } catch (IOException e) { }
        }
    }

}

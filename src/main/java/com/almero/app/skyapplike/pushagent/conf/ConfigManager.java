/*
 * Loads key/value settings from the bundled pushagent.properties asset into one shared static
 * Properties table and serves them as strings or ints. getInstance must run before any read,
 * because it is what fills the table. Each call reloads the asset into the same table, so keys
 * from earlier loads stay and equal keys are overwritten.
 */
package com.almero.app.skyapplike.pushagent.conf;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigManager {
    private static ConfigManager instance = null;
    private static Properties properties = new Properties();

    public static synchronized ConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager();
        }

        Resources resources = context.getResources();
        AssetManager assetManager = resources.getAssets();
        try {
            InputStream inputStream = assetManager.open("pushagent.properties");
            properties.load(inputStream);
            inputStream.close();
        } catch(IOException e){
            // A failed open or read is only printed, and the instance is still returned with
            // whatever keys were loaded before.
            e.printStackTrace();
        }

        return instance;
    }

    public String getString(String key) {
        return properties.getProperty(key);
    }

    public int getInt(String key) {
        int retVal = 0;
        try{
            retVal = Integer.parseInt(properties.getProperty(key));
        }catch (NumberFormatException e) {
            // missing or non-numeric value: fall back to 0
        }
        return retVal;
    }
}

/*
 * Wraps the private preference file "FCMSharedPref" behind a process-wide singleton; each accessor
 * reopens the file through the Context captured by the first getInstance call and reads or writes
 * one group of keys. It holds the device token, the toggle flag, the selected location index, a
 * serialized location list, purchase flags, the alert time window in two forms, alert switches and
 * alert thresholds. Getters fall back to fixed defaults when a key is absent, and setters write
 * with apply, so later reads see a value at once while the disk write runs in the background.
 */
package com.welvabex.auroraalerts;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefManager {

    private static final String SHARED_PREF_NAME = "FCMSharedPref";
    private static final String TAG_TOKEN = "tagtoken";

    /**
     * Static and set only when the instance is built, so the first caller's context serves every
     * later lookup.
     */
    private static Context mCtx;
    private static SharedPrefManager mInstance;

    private SharedPrefManager(Context context) {
        mCtx = context;
    }

    /**
     * Synchronized so concurrent first calls create one instance; the context argument matters
     * only on that first call.
     */
    public static synchronized SharedPrefManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SharedPrefManager(context);
        }
        return mInstance;
    }

    //this method will save the device token to shared preferences
    public boolean saveDeviceToken(String token) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(TAG_TOKEN, token);
        editor.apply();
        return true;
    }

    /**
     * Stored under "tempCelsium"; SettingsFragment writes "1" for its first button and "0"
     * otherwise.
     */
    public boolean saveTemp(String t) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("tempCelsium", t);
        editor.apply();
        return true;
    }
    public int getSelectedLocation()
    {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Index of the chosen location, 0 when never set.
        return sharedPreferences.getInt("selected_location", 0);
    }
    public  boolean setSelectedLocation(int location) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("selected_location",location);
        editor.apply();
        return true;
    }

    /**
     * Serializes each row's first three fields as "a;b;c|"; e.g. {{"1","2","home"}} becomes
     * "1;2;home|". Every row needs at least three elements, and fields must not contain ';' or
     * '|', or getLocations splits them differently.
     */
    public boolean saveLocations(String[][]locations) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < locations.length; i++) {
            sb.append(locations[i][0]+";"+locations[i][1]+";"+locations[i][2]);
            sb.append("|");
        }
        editor.putString("locations", sb.toString());
        editor.apply();
        return true;
    }

    public String[][] getLocations() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // '|' is escaped because split takes a regex, and split drops trailing empty strings, so
        // the final '|' adds no empty row. With nothing stored, the default yields one row
        // {"0","0","gps location"}.
        String []cascadeZipValue=sharedPreferences.getString("locations","0;0;gps location|").split("\\|");;
        String[][] result=new String[cascadeZipValue.length][];
        for(int i=0;i<cascadeZipValue.length;i++)
        {
            String a=cascadeZipValue[i];
            result[i]=a.split(";");
        }
        return result;
    }

    public String getTemp() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to "1" when never saved.
        return sharedPreferences.getString("tempCelsium", "1");
    }

    /**
     * The product code itself is the key, set to "1"; getPurchases returns "0" for any code never
     * saved.
     */
    public boolean savePurchases(String productCode) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(productCode,"1");
        editor.apply();
        return true;
    }

    public boolean saveTimeStart(int timeStart,String startTimeString,String device) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        int value=sharedPreferences.getInt("TimeStart",0);
        // A non-empty device argument makes this return false without writing when a nonzero start
        // is already stored; with "" it always writes both the UTC minutes and the local display
        // string.
        if(value!=0&&!"".equals(device))
        {
            return  false;
        }
        else
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("TimeStart",timeStart);
            editor.putString("TimeStartString",startTimeString);

            editor.apply();
            return true;
        }
    }
    public boolean saveTimeEnd(int timeEnd,String endtimeString,String device) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Same rule as saveTimeStart, applied to the end bound.
        int value=sharedPreferences.getInt("TimeEnd",0);
        if(value!=0&&!"".equals(device))
        {
            return  false;
        }
        else
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("TimeEnd",timeEnd);
            editor.putString("TimeEndString",endtimeString);


            editor.apply();
            return true;
        }
    }
    public Integer getTimeStartInt() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Default 16*60 = 960 minutes, i.e. 16:00.
        return sharedPreferences.getInt("TimeStart", 16*60);
    }
    public Integer getTimeEndInt() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Default 21*60 = 1260 minutes, i.e. 21:00.
        return sharedPreferences.getInt("TimeEnd", 21*60);
    }

    public String getTimeStart() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Returns "" until a start has been picked; unlike the integer getters, the display
        // strings have no default time.
        return sharedPreferences.getString("TimeStartString", "");
    }
    public String getTimeEnd() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString("TimeEndString", "");
    }
    public boolean saveSwitch(String alerts,Boolean checked) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The key is chosen by the caller; getSwitch reads it back with default true.
        editor.putBoolean(alerts, checked);
        editor.apply();
        editor.commit();
        return true;
    }

    public boolean getSwitch(String alerts) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(alerts, true);
    }
    public boolean disabledAllAlerts() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Reads three fixed switch keys with default false and returns true only when all three
        // are false, so an untouched install counts as all disabled.
        Boolean ovationSwitch=sharedPreferences.getBoolean("OvationChecked", false);
        Boolean kpSwitch=sharedPreferences.getBoolean("KpChecked", false);
        Boolean solarClicked=sharedPreferences.getBoolean("SolarChecked", false);
        if(ovationSwitch==false&&kpSwitch==false&&solarClicked==false)
            return true;
        else
            return false;
    }
    public String getPurchases(String productCode) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(productCode, "0");
    }
    public boolean saveSettings(int ovation,String ovationType,int kp,int speed,int bz,int density,int bt, Boolean ovationChecked,Boolean kpChecked,Boolean solarChecked) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Numbers are stored as strings so getSettings can return every threshold in one String
        // array.
        editor.putString("ovation", String.valueOf(ovation));
        editor.putString("ovationType", ovationType);
        editor.putString("kp", String.valueOf(kp));
        editor.putString("speed", String.valueOf(speed));
        editor.putString("bz", String.valueOf(bz));
        editor.putString("density", String.valueOf(density));
        editor.putString("bt", String.valueOf(bt));
        editor.apply();
        return true;
    }

    public String getDeviceToken() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Returns null when no token has been saved.
        return sharedPreferences.getString(TAG_TOKEN, null);
    }

    public String[] getSettings() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Fixed order: ovation, ovationType, kp, speed, bz, density, bt, each with its own default
        // when absent, e.g. kp "3".
        String[]result=new String[7];
        result[0]=sharedPreferences.getString("ovation", "30");
        result[1]=sharedPreferences.getString("ovationType","horizon");
        result[2]=sharedPreferences.getString("kp","3");
        result[3]=sharedPreferences.getString("speed","450");
        result[4]=sharedPreferences.getString("bz","0");
        result[5]=sharedPreferences.getString("density","1");
        result[6]=sharedPreferences.getString("bt","1");
        return result;
    }
}

/*
 * Keeps the library's settings in three linked stores: a static registry of named settings with
 * type codes and defaults, the raw JSON of overrides persisted in SharedPreferences, and a Bundle
 * of typed current values that most getters read. load must run first, because it is the only
 * place that assigns the preferences object every persisting method uses. load and configure pass
 * a complete JSON object to loadFromJson, which fills the Bundle from that object or from each
 * setting's default. update instead merges new keys over the current JSON, persists the result and
 * records which registered settings it touched until commit clears them. A few values, such as the
 * enabled flag, tracking mode, odometer and geofences, are read straight from SharedPreferences
 * rather than the Bundle, and a digest check over a saved signature sets the flags that isValid
 * and hasWarning report.
 */
package com.dorbefen.locationmanager.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.TSLog;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
    public static final String TAG = StringDecoder.decode(StringDecoder.unpack(""));
    public static final String TRACKING_MODE_GEOFENCES = StringDecoder.decode(StringDecoder.unpack(""));
    public static final String TRACKING_MODE_LOCATION = StringDecoder.decode(StringDecoder.unpack(""));

    public static final Float MAXIMUM_LOCATION_ACCURACY           = 100.0f;
    /**
     * Assigned only in load, so every method that reads or writes preferences throws
     * NullPointerException if called before load.
     */
    private static SharedPreferences prefs;

    /**
     * Filled once by the static initializer; print and getState walk it in this order, and all()
     * hands out this same list rather than a copy.
     */
    public static ArrayList<SettingItem> settings = new ArrayList<>();
    /**
     * Names of registered settings found in the last update's overrides; emptied at the start of
     * update, by commit and by load.
     */
    public static ArrayList<String> changed       = new ArrayList<>();
    /**
     * Typed current value per setting name; JSON object and array settings are held as their
     * string form and reparsed by the getters that need them.
     */
    public static Bundle values;
    /**
     * Raw override JSON as last loaded or merged, including keys that match no registered setting;
     * persist writes exactly this object.
     */
    private static JSONObject settingsJson;
    /**
     * Lazily parsed trigger-activity list; set back to null by loadFromJson and whenever update
     * overrides that setting, so the next getTriggerActivities call parses the new text.
     */
    private static ArrayList triggerActivitiesCache;
    /**
     * Held in memory only and never persisted, so it reverts to false when the process restarts;
     * getAutoSync treats true as a veto.
     */
    private static boolean disableAutoSync = false;
    /**
     * hashChecked, signatureValid and warningFlag are only ever set to true in this class, so once
     * set they stay set for the life of the process.
     */
    private static boolean hashChecked     = false;
    private static boolean signatureValid  = false;
    private static boolean warningFlag     = false;
    /**
     * Set at the end of loadFromJson; while true, load returns at once and ignores the preferences
     * passed to it.
     */
    private static boolean loaded          = false;

    private static final String settingsPrefsKey = StringDecoder.decode(StringDecoder.unpack(""));
    private static final String defaultJsonValue = StringDecoder.decode(StringDecoder.unpack(""));
    private static final String scheduleKey = StringDecoder.decode(StringDecoder.unpack(""));
    private static final String geofencesKey = StringDecoder.decode(StringDecoder.unpack(""));
    private static final String hashSuffix = StringDecoder.decode(StringDecoder.unpack(""));
    private static final String signatureSaltKey = StringDecoder.decode(StringDecoder.unpack(""));
    private static final String signatureKey = StringDecoder.decode(StringDecoder.unpack(""));
    private static final Float defaultDistanceFilter              = 10.0f;
    private static final int defaultZeroSetting                   = 0;
    private static final long defaultIntervalMs                   = 1000l;
    /**
     * 1000 ms times 10, that is 10,000 ms; defaultTimeoutMs below is the same 10,000 computed as
     * an int and widened.
     */
    private static final long defaultLongIntervalMs               = 1000l * 10;
    private static final long defaultFastestIntervalMs            = 1000l;
    private static final Integer defaultHeartbeatInterval         = 60;
    private static final long defaultTimeoutMs                    = 1000 * 10;
    private static final int defaultStationaryRadius              = 75;
    private static final int defaultMaxBatchDefault               = 25;
    private static final long defaultZeroLong                     = 0l;
    /**
     * Used both as the registered default and as the fallback in getAutoSyncThreshold, so the two
     * cannot drift apart.
     */
    private static final Integer defaultAutoSyncThreshold         = 0;
    /**
     * loadFromJson lifts any stationary radius below this floor up to it.
     */
    private static final Integer minimumStationaryRadius          = 25;

    /**
     * These null defaults are stored with putString, so the key exists in the Bundle with a null
     * value and has(key) reports true for it.
     */
    private static final String defaultNullString                 = null;
    private static final String defaultEmptyText                  = null;
    private static final String defaultNoValue                    = null;
    private static final String defaultMissingValue               = null;
    private static final String defaultAbsentValue                = null;

    private static final boolean defaultBooleanOff                = false;
    private static final boolean defaultSwitchOff                 = false;
    private static final boolean defaultToggleOff                 = false;
    private static final boolean defaultReloadFlag                = false;
    private static final boolean defaultReloadOption              = false;
    private static final boolean defaultFalseFlag                 = false;
    private static final boolean defaultDisabledFlag              = false;
    private static final boolean defaultEnabledFlag               = true;
    private static final boolean defaultTrueFlag                  = true;

    private static final int defaultZeroInt                       = 0;
    private static final int defaultZeroCount                     = 0;
    private static final int defaultOne                           = 1;
    private static final int defaultMinusOne                      = -1;
    private static final int defaultNoLimit                       = -1;
    private static final int defaultNotSet                        = -1;

    /**
     * SimpleDateFormat keeps mutable state while formatting, so each thread gets its own instance
     * instead of sharing one.
     */
    private static final ThreadLocal dateFormatter = new ThreadLocalDateFormat();

    static {
        // Runs once when the class is first used, so the registry exists before load fills any
        // values.
        initDefaults();
    }

    /**
     * Registers every setting with its value type and default.
     * Type codes: 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array.
     */
    private static void initDefaults() {
        // Both start empty; the Bundle holds nothing until loadFromJson writes every registered
        // setting.
        settingsJson = new JSONObject();
        values = new Bundle();
        // Registration order here is the order in which print lists settings and getState copies
        // them.
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 3, defaultBooleanOff));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 2, defaultDistanceFilter));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 1, defaultZeroSetting));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 4, defaultIntervalMs));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 4, defaultLongIntervalMs));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 4, defaultFastestIntervalMs));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 1, defaultHeartbeatInterval.intValue()));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 4, defaultTimeoutMs));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 1, defaultStationaryRadius));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 0, StringDecoder.decode(StringDecoder.unpack(""))));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 3, defaultSwitchOff));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 1, defaultMaxBatchDefault));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 4, defaultZeroLong));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 3, defaultToggleOff));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 1, defaultZeroCount));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 3, defaultEnabledFlag));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 3, defaultReloadFlag));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 3, defaultReloadOption));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 3, false));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 3, false));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 3, false));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 3, false));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 1, defaultOne));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 1, defaultMinusOne));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 0, defaultNullString));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 0, StringDecoder.decode(StringDecoder.unpack(""))));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 3, defaultTrueFlag));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 1, defaultAutoSyncThreshold.intValue()));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 3, defaultFalseFlag));
        // Entries registered without a default: for type 5 and 6 loadFromJson removes the key when
        // it is absent, while for type 0 and 1 it stores whatever SettingItem's default accessor
        // returns.
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 5));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 5));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 0));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 0));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 0));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 1));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 1, defaultNoLimit));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 5));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 1, defaultNotSet));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 3, defaultDisabledFlag));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 0, defaultEmptyText));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 0, StringDecoder.decode(StringDecoder.unpack(""))));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 0, defaultNoValue));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 0, defaultMissingValue));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 6));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 4, defaultZeroInt));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 3, false));
        settings.add(new SettingItem(StringDecoder.decode(StringDecoder.unpack("")), 3, true));
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Merges the given settings into the current ones, persists them and records which keys changed.
     */
    public static void update(JSONObject overrides) {
        // Cleared first so changed reflects only this call's overrides, not leftovers from an
        // earlier update.
        changed.clear();
        // We need a merged copy of current settings + the params passed in.
        try {
            // settingsJson is copied first and overrides second, so on a shared key the override
            // wins: current {a:1,b:2} merged with {b:5,c:7} gives {a:1,b:5,c:7}.
            JSONObject merged = new JSONObject();
            for (JSONObject item : new JSONObject[] {settingsJson, overrides}) {
                Iterator<String> keys = item.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    merged.put(key, item.get(key));
                }
            }
            // Swapped in only after the whole merge succeeds; if a JSONException interrupts it,
            // the old settingsJson stays and is persisted unchanged.
            settingsJson = merged;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs before the Bundle is updated, and needs the preferences set by load.
        persist();

        // Only registered settings present in overrides reach the Bundle and the changed list;
        // unregistered keys live only in settingsJson.
        for (int i=0;i<settings.size();i++) {
            SettingItem item = settings.get(i);
            if (overrides.has(item.name)) {
                // Invalidate the cached trigger-activity list.
                if (item.name.equalsIgnoreCase(StringDecoder.decode(StringDecoder.unpack("")))) {
                    triggerActivitiesCache = null;
                }

                // Added before conversion, so a value that fails to convert is still reported as
                // changed while the Bundle keeps its previous value.
                changed.add(item.name);
                try {
                    // org.json coerces where it can, so a string "12" passes getInt and 12.7
                    // becomes 12; a value that cannot be coerced throws and lands in the catch
                    // below.
                    switch (item.type) {
                        case 0:
                            values.putString(item.name, overrides.getString(item.name));
                            break;
                        case 1:
                            values.putInt(item.name, overrides.getInt(item.name));
                            break;
                        case 2:
                            // JSON numbers come back as double and are narrowed to float, so very
                            // precise values lose digits.
                            values.putFloat(item.name, (float) overrides.getDouble(item.name));
                            break;
                        case 3:
                            values.putBoolean(item.name, overrides.getBoolean(item.name));
                            break;
                        case 4:
                            values.putLong(item.name, overrides.getLong(item.name));
                            break;
                        case 5:
                            // Object and array settings are stored as text; getState, getParams
                            // and similar getters parse that text again on every call.
                            values.putString(item.name, overrides.getJSONObject(item.name).toString());
                            break;
                        case 6:
                            values.putString(item.name, overrides.getJSONArray(item.name).toString());
                            break;
                    }
                } catch (JSONException e) {
                    // The failure is logged and the loop moves on, leaving this setting's old
                    // Bundle value in place and the others unaffected.
                    e.printStackTrace();
                    Log.w(StringDecoder.decode(StringDecoder.unpack("")), StringDecoder.decode(StringDecoder.unpack("")) + item.name + StringDecoder.decode(StringDecoder.unpack("")));
                }
            }
        }
    }
    /**
     * Clears the list of changed keys.
     */
    public static void commit() {
        changed.clear();
    }

    /**
     * Replaces existing settings with the given ones and persists them.
     */
    public static void configure(JSONObject overrides) {
        // The previous JSON is replaced outright, not merged, so keys missing from overrides are
        // dropped from storage and reset to defaults by loadFromJson.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(StringDecoder.decode(StringDecoder.unpack("")), overrides.toString());
        // apply writes asynchronously; the in-memory state set by loadFromJson is what later
        // getters see straight away.
        editor.apply();
        // Unlike update, this leaves the changed list alone, and settingsJson now refers to the
        // caller's own JSONObject.
        loadFromJson(overrides);
    }

    /**
     * Cold-boot method:  First load the persisted JSON.
     */
    public static void load(SharedPreferences p) {
        // A second call is a no-op even with different preferences; configure is the path for
        // replacing settings after load.
        if (loaded) {
            return;
        }
        // Must be stored before any persisting call, since commit and loadFromJson do not need it
        // but setStationaryRadius callers and later writers do.
        prefs = p;
        TSLog.i(StringDecoder.decode(StringDecoder.unpack("")));
        commit();
        // Starts as an empty object so that if the stored text fails to parse, every registered
        // setting falls back to its default.
        JSONObject json = new JSONObject();
        try {
            // Whatever getString returns, the stored text or its fallback, is parsed here.
            json = new JSONObject(prefs.getString(StringDecoder.decode(StringDecoder.unpack("")), StringDecoder.decode(StringDecoder.unpack(""))));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w(StringDecoder.decode(StringDecoder.unpack("")), StringDecoder.decode(StringDecoder.unpack("")));
        }
        loadFromJson(json);
    }
    /**
     * Treats overrides as the complete state: each registered setting takes its value from
     * overrides if present and from its default otherwise.
     */
    private static void loadFromJson(JSONObject overrides) {
        // Keeps a reference, not a copy, so later merges in update start from this object's keys.
        settingsJson = overrides;
        // Invalidate the cached trigger-activity list.
        triggerActivitiesCache = null;
        for (int i=0;i<settings.size();i++) {
            SettingItem item = settings.get(i);
            // A key present in overrides always wins over the default, even when its value cannot
            // be converted.
            if (overrides.has(item.name)) {
                try {
                    switch (item.type) {
                        case 0:
                            values.putString(item.name, overrides.getString(item.name));
                            break;
                        case 1:
                            values.putInt(item.name, overrides.getInt(item.name));
                            break;
                        case 2:
                            values.putFloat(item.name, (float) overrides.getDouble(item.name));
                            break;
                        case 3:
                            values.putBoolean(item.name, overrides.getBoolean(item.name));
                            break;
                        case 4:
                            values.putLong(item.name, overrides.getLong(item.name));
                            break;
                        case 5:
                            values.putString(item.name, overrides.getJSONObject(item.name).toString());
                            break;
                        case 6:
                            values.putString(item.name, overrides.getJSONArray(item.name).toString());
                            break;
                    }
                } catch (JSONException e) {
                    // On a failed conversion nothing is written, so the key keeps whatever the
                    // Bundle held before; on a cold boot that is nothing, and getters fall back to
                    // their own defaults.
                    e.printStackTrace();
                    Log.w(StringDecoder.decode(StringDecoder.unpack("")), StringDecoder.decode(StringDecoder.unpack("")) + item.name + StringDecoder.decode(StringDecoder.unpack("")));
                }
            } else {
                switch (item.type) {
                    case 0:
                        values.putString(item.name, item.defaultString());
                        break;
                    case 1:
                        values.putInt(item.name, item.defaultInt());
                        break;
                    case 2:
                        values.putFloat(item.name, item.defaultFloat());
                        break;
                    case 3:
                        values.putBoolean(item.name, item.defaultBoolean());
                        break;
                    case 4:
                        values.putLong(item.name, item.defaultLong());
                        break;
                    case 5:
                    case 6:
                        // Absent object and array settings are removed rather than defaulted, so
                        // containsKey checks in getParams, getHeaders, getExtras and getSchedule
                        // see them as unset.
                        values.remove(item.name);
                        break;
                }
            }
        }
        // Set before the radius check so that check reads values that are already complete.
        loaded = true;
        // Enforce the minimum stationary radius.
        if (getStationaryRadius() < minimumStationaryRadius) {
            setStationaryRadius(minimumStationaryRadius);
        }
    }

    /**
     * Persists JSON to shared preferences storage.
     */
    private static void persist() {
        // Writes the whole JSON under one preferences key with apply, so the disk write happens
        // asynchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(StringDecoder.decode(StringDecoder.unpack("")), settingsJson.toString());
        editor.apply();
    }
    /**
     * Exact, case-sensitive lookup among the names update recorded; it returns false for every key
     * after commit or load.
     */
    public static Boolean changed(String attr) {
        return changed.contains(attr);
    }
    /**
     * Print current settings
     */
    public static void print() {
        // getDebug passes no fallback, so a missing debug key reads as false and nothing is
        // printed.
        if (!getDebug()) {
            return;
        }
        // The enabled flag comes from preferences, not the Bundle, matching getEnabled.
        TSLog.boxRow(StringDecoder.decode(StringDecoder.unpack("")) + getEnabled());
        String row = "";

        for (int i=0;i<settings.size();i++) {
            SettingItem item = settings.get(i);
            // Two registered settings are skipped entirely and never printed.
            if (item.name.equalsIgnoreCase(StringDecoder.decode(StringDecoder.unpack("")))
                    || item.name.equalsIgnoreCase(StringDecoder.decode(StringDecoder.unpack("")))) {
                continue;
            }

            // Object and array settings print their stored text, which is null when loadFromJson
            // removed an absent one.
            switch (item.type) {
                case 0:
                    row = item.name + StringDecoder.decode(StringDecoder.unpack("")) + values.getString(item.name);
                    break;
                case 1:
                    row = item.name + StringDecoder.decode(StringDecoder.unpack("")) + values.getInt(item.name);
                    break;
                case 2:
                    row = item.name + StringDecoder.decode(StringDecoder.unpack("")) + values.getFloat(item.name);
                    break;
                case 3:
                    row = item.name + StringDecoder.decode(StringDecoder.unpack("")) + values.getBoolean(item.name);
                    break;
                case 4:
                    row = item.name + StringDecoder.decode(StringDecoder.unpack("")) + values.getLong(item.name);
                    break;
                case 5:
                    row = item.name + StringDecoder.decode(StringDecoder.unpack("")) + values.getString(item.name);
                    break;
                case 6:
                    row = item.name + StringDecoder.decode(StringDecoder.unpack("")) + values.getString(item.name);
                    break;
            }
            TSLog.boxRow(row);
        }
    }

    public static JSONObject getState() {
        JSONObject state = new JSONObject();
        for (int i=0;i<settings.size();i++) {
            SettingItem item = settings.get(i);
            // Only settings currently in the Bundle are copied, so absent object and array
            // settings are left out of the result.
            if (values.containsKey(item.name)) {
                try {
                    if (item.name.equalsIgnoreCase(StringDecoder.decode(StringDecoder.unpack("")))) {
                        // For one setting a fixed key and fixed value are written in place of its
                        // stored value, so that value never appears in the state.
                        state.put(StringDecoder.decode(StringDecoder.unpack("")), StringDecoder.decode(StringDecoder.unpack("")));
                    } else {
                        switch (item.type) {
                            case 0:
                                state.put(item.name, values.getString(item.name));
                                break;
                            case 1:
                                state.put(item.name, values.getInt(item.name));
                                break;
                            case 2:
                                state.put(item.name, values.getFloat(item.name));
                                break;
                            case 3:
                                state.put(item.name, values.getBoolean(item.name));
                                break;
                            case 4:
                                state.put(item.name, values.getLong(item.name));
                                break;
                            case 5:
                                // Stored text is parsed back into JSON; text that fails to parse
                                // is logged and that single setting is omitted.
                                state.put(item.name, new JSONObject(values.getString(item.name)));
                                break;
                            case 6:
                                state.put(item.name, new JSONArray(values.getString(item.name)));
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.w(StringDecoder.decode(StringDecoder.unpack("")), StringDecoder.decode(StringDecoder.unpack("")) + item.name + StringDecoder.decode(StringDecoder.unpack("")));
                }
            }
        }
        try {
            // Add some state props
            state.put(StringDecoder.decode(StringDecoder.unpack("")), getTrackingMode());
            // These are written after the loop, so if a registered setting shares one of these
            // keys the value from these getters replaces it.
            state.put(StringDecoder.decode(StringDecoder.unpack("")), getEnabled());
            state.put(StringDecoder.decode(StringDecoder.unpack("")), getSchedulerEnabled());
            state.put(StringDecoder.decode(StringDecoder.unpack("")), getIsMoving());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return state;
    }

    public static ArrayList all() {
        // Returns the live registry list, so adding or removing items through it changes what
        // every other method iterates.
        return settings;
    }
    public static boolean has(String key) {
        // True for any key held in the Bundle, including type-0 settings whose stored value is
        // null.
        return values.containsKey(key);
    }
    /**
     * Formats a timestamp with the thread-local date format.
     */
    public static String formatDate(long timestamp) {
        // The timestamp is milliseconds since the epoch, as java.util.Date expects.
        return ((SimpleDateFormat) dateFormatter.get()).format(new Date(timestamp));
    }
    /**
     * Get ODOMETER value
     * @return odometer
     */
    public static Float getOdometer() {
        // Kept in preferences under its own key, outside the settings JSON, so configure and
        // update never reset it; 0 until first set.
        return prefs.getFloat(StringDecoder.decode(StringDecoder.unpack("")), 0f);
    }

    /**
     * Store odometer value into persistent storage, distinct from rest of settings.
     */
    public static void setOdometer(Float odometer) {
        SharedPreferences.Editor editor = Settings.prefs.edit();
        // A null odometer throws NullPointerException when unboxed for putFloat.
        editor.putFloat(StringDecoder.decode(StringDecoder.unpack("")), odometer);
        editor.apply();
    }
    /**
     * Scales the configured distance filter with speed unless speed is not positive or elasticity
     * is disabled, capping the result at 1000.
     */
    public static float calculateDistanceFilter(float speed) {
        float distanceFilter = getDistanceFilter();
        if ((speed <= 0) || getDisableElasticity()) { return distanceFilter; }

        float elasticDistanceFilter;
        // 5 * floor(speed/5 + 0.5) / 5 reduces to speed/5 rounded half up: speed 12 gives
        // floor(2.9) = 2, and speed 600 gives 120.
        float multiplier = (float) ((5.0 * Math.floor(speed / 5.0 + 0.5)) / 5.0);
        // Slow speeds round to 0 and are raised to 1: speed 2 gives floor(0.9) = 0, so a filter of
        // 10 stays 10.
        if (multiplier < 1.0f) { multiplier = 1.0f; }

        elasticDistanceFilter = multiplier * distanceFilter;
        // Speed 12 with filter 10 gives 20; speed 600 with filter 10 would give 1200 and is capped
        // to 1000.
        return ((elasticDistanceFilter < 1000.0f) ? elasticDistanceFilter : 1000.0f);
    }

    public static Integer getDesiredAccuracy() {
        // Falls back to 0 when the key is missing, which the mapping below turns into 100.
        Integer accuracy = values.getInt(StringDecoder.decode(StringDecoder.unpack("")), 0);
        return translateDesiredAccuracy(accuracy);
    }
    /**
     * Maps a desired-accuracy setting to a location priority code.
     */
    public static Integer translateDesiredAccuracy(Integer accuracy) {
        // Both -1 and 0 map to 100, 10 maps to 102, 100 to 104, and 1000 and 3000 both map to 105;
        // any other value, such as 50, maps to 102. A null argument throws NullPointerException
        // when the switch unboxes it.
        switch(accuracy) {
            case -1:
                accuracy = 100;
                break;
            case 0:
                accuracy = 100;
                break;
            case 10:
                accuracy = 102;
                break;
            case 100:
                accuracy = 104;
                break;
            case 1000:
                accuracy = 105;
                break;
            case 3000:
                accuracy = 105;
                break;
            default:
                accuracy = 102;
        }
        return accuracy;
    }

    public static long getGeofenceProximityRadius() {
        // Bundle returns the fallback 1000 both when the key is missing and when it holds a value
        // of another type.
        return values.getLong(StringDecoder.decode(StringDecoder.unpack("")), 1000l);
    }
    public static boolean getEnabled() {
        // Read from preferences, not the Bundle, so configure and update do not change what this
        // returns; only setEnabled does.
        return prefs.getBoolean(StringDecoder.decode(StringDecoder.unpack("")), false);
    }
    public static void setEnabled(boolean enabled) {
        // Written to both stores so that print, getState and the Bundle agree with preferences.
        values.putBoolean(StringDecoder.decode(StringDecoder.unpack("")), enabled);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(StringDecoder.decode(StringDecoder.unpack("")), enabled);
        editor.apply();
    }

    public static boolean getSchedulerEnabled() {
        // Like getEnabled, read from preferences and changed only through setSchedulerEnabled.
        return prefs.getBoolean(StringDecoder.decode(StringDecoder.unpack("")), false);
    }

    public static void setSchedulerEnabled(boolean enabled) {
        values.putBoolean(StringDecoder.decode(StringDecoder.unpack("")), enabled);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(StringDecoder.decode(StringDecoder.unpack("")), enabled);
        editor.apply();
    }

    public static void setTrackingMode(String trackingMode) {
        values.putString(StringDecoder.decode(StringDecoder.unpack("")), trackingMode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(StringDecoder.decode(StringDecoder.unpack("")), trackingMode);
        editor.apply();
    }
    public static String getTrackingMode() {
        // Read from preferences with a fixed fallback, so the tracking mode survives configure and
        // is changed only by setTrackingMode.
        return prefs.getString(StringDecoder.decode(StringDecoder.unpack("")), StringDecoder.decode(StringDecoder.unpack("")));
    }
    public static boolean isLocationTrackingMode() {
        // Case-insensitive comparison of the stored mode against a fixed literal.
        return getTrackingMode().equalsIgnoreCase(StringDecoder.decode(StringDecoder.unpack("")));
    }

    public static boolean getDisableElasticity() {
        return values.getBoolean(StringDecoder.decode(StringDecoder.unpack("")), false);
    }
    public static float getDistanceFilter() {
        // 0 when the key is missing; loadFromJson normally stores the registered default of 10.
        return values.getFloat(StringDecoder.decode(StringDecoder.unpack("")), 0);
    }
    public static void setDistanceFilter(float meters) {
        // Changes only the in-memory Bundle; the next load or configure restores the value from
        // JSON or its default.
        values.putFloat(StringDecoder.decode(StringDecoder.unpack("")), meters);
    }
    public static String getUrl() {
        String url = values.getString(StringDecoder.decode(StringDecoder.unpack("")), null);
        // An empty URL is treated like a missing one: "" returns null, any other text is returned
        // unchanged.
        return ((url != null && url.length() == 0) ? null : url);
    }
    public static void setUrl(String url) {
        // In-memory only, like setDistanceFilter; nothing is persisted.
        values.putString(StringDecoder.decode(StringDecoder.unpack("")), url);
    }
    public static JSONObject getParams() {
        JSONObject params;
        try {
            // A missing key gives an empty object, and text that fails to parse is logged and also
            // gives an empty object.
            params = (values.containsKey(StringDecoder.decode(StringDecoder.unpack(""))) ? new JSONObject(values.getString(StringDecoder.decode(StringDecoder.unpack("")))) : new JSONObject());
        } catch (JSONException e) {
            TSLog.e(StringDecoder.decode(StringDecoder.unpack("")));
            params = new JSONObject();
        }
        return params;
   }
   public static JSONObject getHeaders() {
        JSONObject headers;
        try {
            // Same rule as getParams: never returns null.
            headers = (values.containsKey(StringDecoder.decode(StringDecoder.unpack(""))) ? new JSONObject(values.getString(StringDecoder.decode(StringDecoder.unpack("")))) : new JSONObject());
        } catch (JSONException e) {
            TSLog.e(StringDecoder.decode(StringDecoder.unpack("")));
            headers = new JSONObject();
        }
        return headers;
    }
    public static JSONObject getExtras() {
        JSONObject extras;
        try {
            // Unlike getParams and getHeaders, a missing key returns null, while unparsable text
            // still returns an empty object.
            extras = (values.containsKey(StringDecoder.decode(StringDecoder.unpack(""))) ? new JSONObject(values.getString(StringDecoder.decode(StringDecoder.unpack("")))) : null);
        }  catch (JSONException e) {
            TSLog.e(StringDecoder.decode(StringDecoder.unpack("")));
            extras = new JSONObject();
        }
        return extras;
    }

    /**
     * Returns Volley's request method for the configured HTTP method; POST when unset or unknown.
     */
    public static int getHttpMethod() {
        int requestMethod = Request.Method.POST;
        // Missing key or null stored value leaves the POST default; matching is case-insensitive
        // against three fixed names.
        if (values.containsKey(StringDecoder.decode(StringDecoder.unpack("")))) {
            String method = values.getString(StringDecoder.decode(StringDecoder.unpack("")));
            if (method != null) {
                if (method.equalsIgnoreCase(StringDecoder.decode(StringDecoder.unpack("")))) {
                    requestMethod = Request.Method.POST;
                } else if (method.equalsIgnoreCase(StringDecoder.decode(StringDecoder.unpack("")))) {
                    requestMethod = Request.Method.PUT;
                } else if (method.equalsIgnoreCase(StringDecoder.decode(StringDecoder.unpack("")))) {
                    requestMethod = Request.Method.OPTIONS;
                } else {
                    // An unrecognised method is logged and falls back to POST instead of failing
                    // the request.
                    TSLog.w(StringDecoder.decode(StringDecoder.unpack("")) + method);
                    requestMethod = Request.Method.POST;
                }
            }
        }
        return requestMethod;
    }
    public static void setDisableAutoSync(boolean value) {
        // Affects only getAutoSync and lasts until the process ends.
        disableAutoSync = value;
    }
    public static boolean getDisableAutoSync() {
        return disableAutoSync;
    }
    public static boolean getAutoSync() {
        // All three must hold: the key exists, its stored value is true, and auto-sync was not
        // disabled at runtime; with disableAutoSync set, a stored true still gives false.
        return values.containsKey(StringDecoder.decode(StringDecoder.unpack(""))) &&
                values.getBoolean(StringDecoder.decode(StringDecoder.unpack("")), true) &&
                !disableAutoSync;
    }

    public static Integer getAutoSyncThreshold() {
        return values.getInt(StringDecoder.decode(StringDecoder.unpack("")), defaultAutoSyncThreshold);
    }
    public static boolean getBatchSync() {
        return  values.containsKey(StringDecoder.decode(StringDecoder.unpack(""))) && values.getBoolean(StringDecoder.decode(StringDecoder.unpack("")), false);
    }
    public static int getMaxBatchSize() {
        // -1 when the key is missing; the registered default is 25.
        return values.getInt(StringDecoder.decode(StringDecoder.unpack("")), -1);
    }
    public static int getMaxDaysToPersist() {
        // Falls back to 1 when the key is missing.
        return values.getInt(StringDecoder.decode(StringDecoder.unpack("")), defaultOne);
    }
    public static void setIsMoving(Boolean isMoving) {
        // A null isMoving throws NullPointerException when unboxed for putBoolean.
        SharedPreferences.Editor editor = prefs.edit();
        // getIsMoving and getState read only the Bundle copy; within this class the preferences
        // copy is written but not read back.
        Settings.values.putBoolean(StringDecoder.decode(StringDecoder.unpack("")), isMoving);
        editor.putBoolean(StringDecoder.decode(StringDecoder.unpack("")), isMoving);
        editor.apply();
    }
    public static boolean getIsMoving() {
        // A missing key reads as not moving.
        return values.containsKey(StringDecoder.decode(StringDecoder.unpack(""))) && values.getBoolean(StringDecoder.decode(StringDecoder.unpack("")), false);
    }

    public static boolean getForegroundService() {
        return values.containsKey(StringDecoder.decode(StringDecoder.unpack(""))) && values.getBoolean(StringDecoder.decode(StringDecoder.unpack("")), false);
    }
    public static boolean getStopOnTerminate() {
        return values.getBoolean(StringDecoder.decode(StringDecoder.unpack("")), false);
    }
    public static long getStopTimeout() {
        // 0 when the key is missing, as is getDeferTime below.
        return values.getLong(StringDecoder.decode(StringDecoder.unpack("")), 0l);
    }
    public static long getDeferTime() {
        return values.getLong(StringDecoder.decode(StringDecoder.unpack("")), 0l);
    }
    public static long getLocationUpdateInterval() {
        // Both interval getters fall back to 1000 ms when the key is missing or stored as another
        // type.
        return values.getLong(StringDecoder.decode(StringDecoder.unpack("")), 1000l);
    }
    public static long getFastestLocationUpdateInterval() {
        return values.getLong(StringDecoder.decode(StringDecoder.unpack("")), 1000l);
    }
    public static Integer getLocationTimeout()  {
        // No fallback is passed, so a missing key or a value stored as another type gives 0.
        return values.getInt(StringDecoder.decode(StringDecoder.unpack("")));
    }
    public static Integer getStationaryRadius() {
        // Returns 0 when the key is missing or failed to convert; loadFromJson relies on that to
        // apply the 25 floor.
        return values.getInt(StringDecoder.decode(StringDecoder.unpack("")));
    }
    /**
     * Overrides the stationary radius.
     */
    public static void setStationaryRadius(Integer meters) {
        // In-memory only and not subject to the minimum check, which runs only inside
        // loadFromJson; a null argument throws when unboxed.
        values.putInt(StringDecoder.decode(StringDecoder.unpack("")), meters);
    }

    public static boolean getStartOnBoot() {
        // The start-on-boot and force-reload getters all read the Bundle and give false when the
        // key is missing.
        return values.getBoolean(StringDecoder.decode(StringDecoder.unpack("")), false);
    }
    public static boolean getForceReloadOnLocationChange() {
        return values.getBoolean(StringDecoder.decode(StringDecoder.unpack("")), false);
    }
    public static boolean getForceReloadOnMotionChange() {
        return values.getBoolean(StringDecoder.decode(StringDecoder.unpack("")), false);
    }
    public static boolean getForceReloadOnGeofence() {
        return values.getBoolean(StringDecoder.decode(StringDecoder.unpack("")), false);
    }
    public static boolean getForceReloadOnBoot() {
        return values.getBoolean(StringDecoder.decode(StringDecoder.unpack("")), false);
    }
    public static boolean getForceReloadOnHeartbeat() {
        return values.getBoolean(StringDecoder.decode(StringDecoder.unpack("")), false);
    }
    public static Integer getHeartbeatInterval() {
        return values.getInt(StringDecoder.decode(StringDecoder.unpack("")));
    }

    private static String getSavedSignature() {
        // Both signature getters return null when the key is missing, and the stored value as is
        // (possibly empty) otherwise.
        return (values.containsKey(StringDecoder.decode(StringDecoder.unpack(""))) ? values.getString(StringDecoder.decode(StringDecoder.unpack(""))) : null);
    }
    private static String getSavedSignatureSalt() {
        return (values.containsKey(StringDecoder.decode(StringDecoder.unpack(""))) ? values.getString(StringDecoder.decode(StringDecoder.unpack(""))) : null);
    }
    /**
     * Get JSONArray of geofences
     */
    public static JSONArray getGeofences() {
        JSONArray array = new JSONArray();
        // Geofences live in preferences under their own key, outside the settings JSON, so
        // configure and update leave them untouched.
        if (prefs.contains(StringDecoder.decode(StringDecoder.unpack("")))) {
            try {
                array = new JSONArray(prefs.getString(StringDecoder.decode(StringDecoder.unpack("")), StringDecoder.decode(StringDecoder.unpack(""))));
            } catch (JSONException e) {
                // Corrupt stored text is logged and an empty array is returned instead of
                // throwing.
                TSLog.e(StringDecoder.decode(StringDecoder.unpack("")));
                e.printStackTrace();
            }
        }
        return array;
    }
    /**
     * Set JSONArray of geofences.
     */
    public static void setGeofences(JSONArray geofences) {
        SharedPreferences.Editor editor = prefs.edit();
        // Replaces the whole stored array; a null argument throws NullPointerException at
        // toString.
        editor.putString(StringDecoder.decode(StringDecoder.unpack("")), geofences.toString());
        editor.apply();
    }

    public static Integer getMinimumActivityRecognitionConfidence() {
        // 0 when the key is missing.
        return values.getInt(StringDecoder.decode(StringDecoder.unpack("")));
    }

    public static ArrayList getTriggerActivities() {
        // The stored text must be non-null, since parsing calls replaceAll on it; the parsed list
        // is then cached and the same list object is returned until the cache is reset.
        if (triggerActivitiesCache == null) {
            triggerActivitiesCache = parseTriggerActivities(values.getString(StringDecoder.decode(StringDecoder.unpack(""))));
        }
        return triggerActivitiesCache;
    }

    /**
     * Returns the schedule as a JSONArray.
     */
    public static JSONArray getSchedule() {
        JSONArray array = new JSONArray();
        // Read from the Bundle, unlike geofences; missing key gives an empty array and corrupt
        // text is logged and also gives an empty array.
        if (values.containsKey(StringDecoder.decode(StringDecoder.unpack("")))) {
            try {
                array = new JSONArray(values.getString(StringDecoder.decode(StringDecoder.unpack(""))));
            } catch (JSONException e) {
                TSLog.e(StringDecoder.decode(StringDecoder.unpack("")));
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * These one-line getters pass no fallback, so a missing key or a value of another type yields
     * Bundle's default: 0, false or null.
     */
    public static long getActivityRecognitionInterval()                 {return values.getLong(StringDecoder.decode(StringDecoder.unpack(""))); }
    public static boolean getDisableStopDetection() { return values.getBoolean(StringDecoder.decode(StringDecoder.unpack(""))); }
    public static String getNotificationTitle()                         { return values.getString(StringDecoder.decode(StringDecoder.unpack("")));  }
    public static String getNotificationText()                          { return values.getString(StringDecoder.decode(StringDecoder.unpack(""))); }
    public static String getNotificationColor()                        { return values.getString(StringDecoder.decode(StringDecoder.unpack(""))); }
    public static String getNotificationIcon() { return values.getString(StringDecoder.decode(StringDecoder.unpack(""))); }
    public static boolean getDebug()                 { return values.getBoolean(StringDecoder.decode(StringDecoder.unpack(""))); }
    public static Integer getMaxRecordsToPersist()                      { return values.getInt(StringDecoder.decode(StringDecoder.unpack(""))); }
    public static boolean getPersist()               { return values.getBoolean(StringDecoder.decode(StringDecoder.unpack(""))); }

    public static Integer getStopAfterElapsedMinutes()                  { return values.getInt(StringDecoder.decode(StringDecoder.unpack(""))); }

    public static boolean activityIsLoaded(String secret) {
        // Runs the full digest comparison on every call rather than reusing an earlier result.
        return checkSignature(secret);
    }
    public static boolean isValid() {
        // True only after a digest was computed and one of the two hashes matched.
        return hashChecked && signatureValid;
    }
    public static boolean hasWarning() {
        // True once the salted comparison has been attempted, whether or not it matched.
        return warningFlag;
    }
    private static void markHashChecked() {
        hashChecked = true;
    }

    private static boolean checkSignature(String secret) {
        String savedSignature       = getSavedSignature();
        String savedSignatureSalt   = getSavedSignatureSalt();
        // With no saved signature the check fails before anything is marked, so isValid stays
        // false.
        if ((savedSignature == null) || (savedSignature.isEmpty())) { return false; }

        MessageDigest messageDigest = null;
        try {
            // A missing digest algorithm also fails early without marking the check as done.
            messageDigest = MessageDigest.getInstance(StringDecoder.decode(StringDecoder.unpack("")));
        } catch (NoSuchAlgorithmException e) {
            TSLog.e(StringDecoder.decode(StringDecoder.unpack("")) + e);
            return false;
        }

        byte[] digest;
        // Marked before hashing, so an encoding failure below still leaves hashChecked true with
        // signatureValid false.
        markHashChecked();
        try {
            // Case #1:  secret without salt.
            digest = messageDigest.digest((secret + StringDecoder.decode(StringDecoder.unpack("")) + StringDecoder.decode(StringDecoder.unpack(""))).getBytes(StringDecoder.decode(StringDecoder.unpack(""))));
            // The digest becomes a non-negative BigInteger, formatted with a width of twice the
            // digest length, and compared with the saved signature ignoring case.
            String hash = String.format(StringDecoder.decode(StringDecoder.unpack("")) + digest.length * 2 + StringDecoder.decode(StringDecoder.unpack("")), new BigInteger(1, digest));
            if (hash.equalsIgnoreCase(savedSignature)) {
                signatureValid = true;
                return true;
            }
            // Without a salt there is no second attempt, and the warning flag stays false.
            if ((savedSignatureSalt == null) || savedSignatureSalt.isEmpty()) {
                return false;
            }
            // Set as soon as the salted path is tried, so a later match still leaves hasWarning
            // true.
            warningFlag = true;
            // Case #2:  secret followed by the salt.
            digest = messageDigest.digest((secret + StringDecoder.decode(StringDecoder.unpack("")) + savedSignatureSalt + StringDecoder.decode(StringDecoder.unpack(""))).getBytes(StringDecoder.decode(StringDecoder.unpack(""))));
            // MessageDigest.digest resets the instance after each call, so reusing it for this
            // second digest starts from a clean state.
            String hashWithSalt = String.format(StringDecoder.decode(StringDecoder.unpack("")) + digest.length * 2 + StringDecoder.decode(StringDecoder.unpack("")), new BigInteger(1, digest));
            if (hashWithSalt.equalsIgnoreCase(savedSignature)) {
                signatureValid = true;
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset name fails the check after hashChecked was already set.
            TSLog.e(StringDecoder.decode(StringDecoder.unpack("")) + e);
            return false;
        }

        return false;
    }

    /**
     * Parses the trigger-activity setting into a list of activity type codes.
     */
    private static ArrayList parseTriggerActivities(String csv) {
        // Holds boxed DetectedActivity type codes in the order the names appear.
        ArrayList activities = new ArrayList<>();
        // A fixed pattern is stripped from the text before it is split on a fixed separator; the
        // Arrays.asList round trip only copies the resulting array.
        String[] items = Arrays.asList(csv.replaceAll(StringDecoder.decode(StringDecoder.unpack("")), "").split(StringDecoder.decode(StringDecoder.unpack("")))).toArray(new String[] {});
        // Each token is matched case-insensitively against five names; a name repeated in the text
        // is added once per occurrence.
        for (String activity : items) {
            if (activity.equalsIgnoreCase(StringDecoder.decode(StringDecoder.unpack("")))) {
                activities.add(DetectedActivity.IN_VEHICLE);
            }
            else if (activity.equalsIgnoreCase(StringDecoder.decode(StringDecoder.unpack("")))) {
                activities.add(DetectedActivity.ON_BICYCLE);
            }
            else if (activity.equalsIgnoreCase(StringDecoder.decode(StringDecoder.unpack("")))) {
                activities.add(DetectedActivity.ON_FOOT);
            }
            else if (activity.equalsIgnoreCase(StringDecoder.decode(StringDecoder.unpack("")))) {
                activities.add(DetectedActivity.RUNNING);
            }
            else if (activity.equalsIgnoreCase(StringDecoder.decode(StringDecoder.unpack("")))) {
                activities.add(DetectedActivity.WALKING);
            }
            else {
                // Unrecognised tokens are logged and skipped, so the result may be shorter than
                // the number of tokens.
                Log.w(StringDecoder.decode(StringDecoder.unpack("")), StringDecoder.decode(StringDecoder.unpack("")) + activity);
            }
        }
        return activities;
    }
}

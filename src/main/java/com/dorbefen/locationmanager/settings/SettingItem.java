/*
 * Describes one setting and converts its default value to whichever type the caller asks for.
 */
package com.dorbefen.locationmanager.settings;

/**
 * A setting's name, value type (see Settings.initDefaults) and default value.
 */
public class SettingItem {
    public final String name;
    public final int type;
    private final Object defaultValue;

    public SettingItem(String name, int type) {
        this(name, type, null);
    }

    public SettingItem(String name, int type, Object defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String defaultString() {
        // When there is no default, this gives null rather than a string.
        return (defaultValue == null) ? null : defaultValue.toString();
    }

    public int defaultInt() {
        // Numbers are narrowed as Number does, so a default of 2.7 gives 2; a missing or
        // non-numeric default gives 0.
        return (defaultValue instanceof Number) ? ((Number) defaultValue).intValue() : 0;
    }

    public float defaultFloat() {
        return (defaultValue instanceof Number) ? ((Number) defaultValue).floatValue() : 0f;
    }

    public boolean defaultBoolean() {
        // Only a Boolean true default gives true.
        return (defaultValue instanceof Boolean) && (Boolean) defaultValue;
    }

    public long defaultLong() {
        return (defaultValue instanceof Number) ? ((Number) defaultValue).longValue() : 0L;
    }
}

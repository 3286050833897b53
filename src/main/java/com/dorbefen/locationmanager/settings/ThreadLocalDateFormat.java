/*
 * Gives each thread its own SimpleDateFormat, because a single instance is not safe to share
 * across threads. Each one is built with an English locale and a fixed configured time zone.
 */
package com.dorbefen.locationmanager.settings;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

final class ThreadLocalDateFormat extends ThreadLocal {
    protected SimpleDateFormat createFormat() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(StringObfuscator.decode(StringObfuscator.unscramble("")), Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(StringObfuscator.decode(StringObfuscator.unscramble(""))));
        return simpleDateFormat;
    }

    @Override
    protected Object initialValue() {
        return createFormat();
    }
}

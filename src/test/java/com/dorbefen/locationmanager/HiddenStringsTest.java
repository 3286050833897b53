/*
 * Robolectric test asserting that the pass-through helpers, and the static constants computed
 * through them, all yield "" when read.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;

import com.dorbefen.locationmanager.scheduler.ScheduleAlarmService;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.storage.LocationDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HiddenStringsTest {
    // Every hiding method, through the classes that call it, hands "" back instead of failing on its first call.
    @Test
    public void hidingMethodsHandEmptyStringsBack() {
        assertEquals("", ChangePaceCallback2.decode(ChangePaceCallback.decryptString("")));
        assertEquals("", ChangePaceCallback2.decrypt(ChangePaceCallback.error("")));
        assertEquals("", TSLog.BOX_ROW);
        assertEquals("", BackgroundGeolocationService.eventActionStart);
        assertEquals("", Settings.TAG);
        assertEquals("", LocationDatabaseHelper.DECODED_PUBLIC_FIRST);
        assertEquals("", ScheduleAlarmService.action);
        // Logging is exercised without an assertion: the test fails only if TSLog.i throws.
        TSLog.i("logged");
    }
}

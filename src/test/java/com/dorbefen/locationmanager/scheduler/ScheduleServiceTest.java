/*
 * Checks that ScheduleService's static running flag goes up on start and down on destroy,
 * regardless of the exceptions caught around those lifecycle calls.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScheduleServiceTest {
    // The start stops at the hidden database name and the stop at the hidden alarm-service name; the running flag still follows them.
    @Test
    public void aStoppedScheduleServiceNoLongerRuns() {
        // create alone runs onCreate; startCommand(0, 1) then delivers start id 1 with no flags.
        ServiceController<ScheduleService> service = Robolectric.buildService(ScheduleService.class).create();
        try {
            service.startCommand(0, 1);
        } catch (RuntimeException stopsAtTheDatabase) {
        }
        // The flag is static, so it is read from the class, not from the controller.
        assertTrue(ScheduleService.isRunning());
        try {
            service.destroy();
        } catch (RuntimeException stopsAtTheAlarmService) {
        }
        assertFalse(ScheduleService.isRunning());
    }
}

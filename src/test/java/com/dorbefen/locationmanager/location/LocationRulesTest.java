/*
 * Robolectric unit tests of small rules. They cover how a single-location request picks its best
 * location and how FloatComparator orders accuracies. They also cover how desired accuracy maps to
 * Play Services priorities, which transitions a GeofenceEntry registers and which HTTP codes count
 * as success.
 */
package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.geofence.GeofenceEntry;
import com.dorbefen.locationmanager.http.HttpResponse;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {
    /**
     * A bare fused location with only its accuracy set, in metres.
     */
    static Location at(float accuracy) {
        Location location = new Location("fused");
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void aSingleRequestKeepsItsMostAccurateLocation() {
        Location coarse = at(50f);
        Location fine = at(5f);
        SingleLocationRequest request = new SingleLocationRequest(coarse);
        request.addLocation(fine);
        request.addLocation(at(20f));
        // After accuracies 50, 5 and 20, the request reports complete, and the best location is
        // the one with the smallest accuracy, 5.
        assertTrue(request.isComplete());
        assertSame(fine, request.getBestLocation());
    }

    @Test
    public void aRequestStillWaitingTakesLocationsWithoutExtras() {
        // Built with a context and two nulls, then given empty JSON arguments; two locations do
        // not complete it, yet addLocation still gives them extras.
        SingleLocationRequest request = new SingleLocationRequest(RuntimeEnvironment.getApplication(), null, null);
        request.arguments = new JSONObject();
        Location fine = at(100f);
        request.addLocation(at(500f));
        request.addLocation(fine);
        assertFalse(request.isComplete());
        assertNotNull(fine.getExtras());
        assertSame(fine, request.getBestLocation());
    }

    @Test
    public void accuraciesSortWithNaNLastAndNegativeZeroFirst() {
        List<Float> values = new ArrayList<>(Arrays.asList(3f, Float.NaN, 0f, -0f, 1f));
        // The comparator orders like Float.compare: -0 before 0, and NaN after every number.
        Collections.sort(values, new FloatComparator(null));
        assertEquals(Arrays.asList(-0f, 0f, 1f, 3f, Float.NaN), values);
    }

    @Test
    public void desiredAccuracyMapsToLocationPriorities() {
        // The values are LocationRequest priorities: 100 high accuracy, 102 balanced, 104 low
        // power, 105 no power. An input of 0 or less maps to 100, 10 and 55 map to 102, 100 maps
        // to 104, and 1000 and above map to 105.
        assertEquals(100, (int) Settings.translateDesiredAccuracy(-1));
        assertEquals(100, (int) Settings.translateDesiredAccuracy(0));
        assertEquals(102, (int) Settings.translateDesiredAccuracy(10));
        assertEquals(104, (int) Settings.translateDesiredAccuracy(100));
        assertEquals(105, (int) Settings.translateDesiredAccuracy(1000));
        assertEquals(105, (int) Settings.translateDesiredAccuracy(3000));
        assertEquals(102, (int) Settings.translateDesiredAccuracy(55));
    }

    @Test
    public void aGeofenceRegistersOnlyItsChosenTransitions() {
        GeofenceEntry entry = new GeofenceEntry("home", 200, 45.5, -73.6, true, false, true, 0);
        assertEquals("home", entry.toGeofence().getRequestId());
        // The mask holds enter (1) and dwell (4) but not exit (2), giving 5.
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL, entry.transitionTypes);
    }

    @Test
    public void onlyOkCreatedAndNoContentAreSuccessfulResponses() {
        // 200, 201 and 204 succeed whatever the body; 401 and 500 fail.
        assertTrue(new HttpResponse(200, null).isSuccess());
        assertTrue(new HttpResponse(201, null).isSuccess());
        assertTrue(new HttpResponse(204, "x".getBytes()).isSuccess());
        assertFalse(new HttpResponse(401, null).isSuccess());
        assertFalse(new HttpResponse(500, null).isSuccess());
    }
}

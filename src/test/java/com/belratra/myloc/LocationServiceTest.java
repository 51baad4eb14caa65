/*
 * Checks how ClientService picks fixes and shares them with every open MainActivity. It starts
 * from the last known network fix, then follows a GPS fix on both screens. Some time after both
 * screens pause, it stops itself. Markers are read from each screen's map through
 * StartScreenTest.map.
 */
package com.belratra.myloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import com.belratra.connection.ClientService;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest
{
  private static double latitude(MainActivity activity)
  {
    Marker marker = StartScreenTest.map(activity).getMarkers().get(0);
    return marker.getPosition().latitude;
  }

  @Test
  public void takesTheLastFixThenBothProvidersAndStopsAfterTheLastScreenLeaves() throws InterruptedException
  {
    // Stored before any screen exists, so the first marker can only come from the last known
    // location.
    shadowOf(Host.locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
        Host.fix(LocationManager.NETWORK_PROVIDER, 10, 20));
    ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
    ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
    Host.waitFor(() -> ClientService.getInstance() != null && !StartScreenTest.map(first.get()).getMarkers().isEmpty());
    assertEquals(10, latitude(first.get()), 0);

    Host.sendFix(LocationManager.GPS_PROVIDER, 11, 21);
    assertEquals(11, latitude(first.get()), 0);
    assertEquals(11, latitude(second.get()), 0);
    Host.sendFix(LocationManager.NETWORK_PROVIDER, 12, 22);
    // Host.fix moves the clock 1 s, so this network fix comes 1 s after the GPS fix and does not
    // replace it. With 2 s more and another 1 s inside fix(), the next network fix does.
    assertEquals(11, ClientService.getInstance().getLocation().getLatitude(), 0);
    ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    Host.sendFix(LocationManager.NETWORK_PROVIDER, 13, 23);
    assertEquals(13, latitude(first.get()), 0);

    first.pause();
    second.pause();
    // After 4 s the service must still exist: it does not stop as soon as the last screen pauses.
    Thread.sleep(4000);
    assertNotNull(Host.deliverServiceIntents());
    Host.waitForServiceStop();
    assertNull(ClientService.getInstance());
  }
}

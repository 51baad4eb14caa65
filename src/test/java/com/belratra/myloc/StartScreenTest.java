/*
 * Checks MainActivity before and after its first fix. Until a fix arrives it shows the satellite
 * count; afterwards it shows a fixed map with a single marker and the start-sharing button. It
 * also checks that an error from the service appears as a dialog over the screen. map() is shared
 * with the other screen tests to read the map inside a screen's MapFragment.
 */
package com.belratra.myloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.belratra.connection.ClientService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest
{
  /**
   * Built but not set up, so each test calls setup() itself and leave() can pause, stop and
   * destroy it.
   */
  private final ActivityController<MainActivity> _main = Robolectric.buildActivity(MainActivity.class);

  @After
  public void leave() throws InterruptedException
  {
    _main.pause().stop().destroy();
    // The service stops itself after the screen goes, so the next test starts without one.
    Host.waitForServiceStop();
  }

  static GoogleMap map(android.app.Activity activity)
  {
    return ((MapFragment)activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
  }

  @Test
  public void showsSatellitesUntilTheFirstFixThenTheMarkerAndStartSharing() throws InterruptedException
  {
    MainActivity activity = _main.setup().get();
    // The screen must have started the service before satellites and fixes are sent.
    assertNotNull(Host.deliverServiceIntents());
    Host.sendSatellites(5);
    assertEquals("Found Satellites: 5", ((TextView)activity.findViewById(R.id.satellite_stats)).getText().toString());
    // Start sharing stays hidden until a fix arrives.
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.start_sharing).getVisibility());

    Host.sendFix(LocationManager.GPS_PROVIDER, 46.2, 6.1);
    GoogleMap map = map(activity);
    UiSettings settings = map.getUiSettings();
    // The map accepts no gestures and shows no controls.
    assertFalse(settings.isScrollGesturesEnabled() || settings.isZoomGesturesEnabled() || settings.isTiltGesturesEnabled()
        || settings.isRotateGesturesEnabled() || settings.isMyLocationButtonEnabled() || settings.isZoomControlsEnabled());
    Marker marker = map.getMarkers().get(0);
    assertEquals(46.2, marker.getPosition().latitude, 0);
    assertEquals(6.1, marker.getPosition().longitude, 0);
    assertEquals(14, map.getCameraPosition().zoom, 0);
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.satellite_stats).getVisibility());
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.location_service_warning).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.start_sharing).getVisibility());

    Host.sendSatellites(7);
    Host.sendFix(LocationManager.GPS_PROVIDER, 46.3, 6.2);
    // A later fix moves the existing marker instead of adding one, and the camera stays where the
    // first fix put it.
    assertEquals(1, map.getMarkers().size());
    assertEquals(46.3, marker.getPosition().latitude, 0);
    assertEquals(46.2, map.getCameraPosition().target.latitude, 0);
    // Satellite counts sent after the first fix leave the text at 5.
    assertEquals("Found Satellites: 5", ((TextView)activity.findViewById(R.id.satellite_stats)).getText().toString());
  }

  @Test
  public void anErrorFromTheServiceOpensTheDialogAndTheScreenStays() throws Exception
  {
    Host.setServerAddressToAClosedPort();
    MainActivity activity = _main.setup().get();
    Host.deliverServiceIntents();
    Host.sendFix(LocationManager.GPS_PROVIDER, 46.2, 6.1);
    ClientService.connect(activity);
    Host.waitFor(() -> "Connection lost, reconnecting...".equals(ClientService.getInstance().getStatus()));
    // Five simulated minutes of failed attempts turn into the error.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
    Host.closeErrorDialog("Cannot connect to the remote server");
    // Unlike the connecting and sharing screens, the main screen stays open after the dialog
    // closes.
    assertFalse(activity.isFinishing());
  }
}

package com.belratra.myloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.belratra.connection.ClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone's part that Robolectric leaves to the tests: each intent that the app starts
 * reaches ClientService, created on the first one and destroyed once it stops itself; fixes and
 * satellites come from the simulated location manager. ClientService runs on Robolectric's clock
 * (robolectric.properties), which moves only when a test moves it.
 */
final class Host
{
  /**
   * Static, so a service that has not stopped itself carries over to the next caller in the same
   * JVM.
   */
  private static ServiceController<ClientService> _service;

  static ClientService deliverServiceIntents()
  {
    Application application = RuntimeEnvironment.getApplication();
    Intent intent;
    // Drains every queued start intent in order, as a phone delivers them.
    while ((intent = shadowOf(application).getNextStartedService()) != null)
    {
      if (_service == null)
      {
        // Created once, from the first intent; later intents reach the same instance through
        // startCommand.
        _service = Robolectric.buildService(ClientService.class, intent).create();
      }
      _service.withIntent(intent).startCommand(0, 0);
      // Checked after each command, so an intent after a self-stop creates a new service.
      if (shadowOf(_service.get()).isStoppedBySelf())
      {
        _service.destroy();
        _service = null;
      }
    }
    // Null when no service is running.
    return _service == null ? null : _service.get();
  }

  /**
   * Leaves one screen for the one that it started, as a phone does: the first pauses, time passes,
   * and the next is created and resumed.
   */
  static <T extends Activity> ActivityController<T> nextScreen(ActivityController<?> from, Class<T> to)
  {
    Intent intent = shadowOf(from.get()).getNextStartedActivity();
    assertEquals(to.getName(), intent.getComponent().getClassName());
    from.pause();
    // 100 ms between the pause of one screen and the creation of the next.
    ShadowSystemClock.advanceBy(Duration.ofMillis(100));
    return Robolectric.buildActivity(to, intent).setup();
  }

  /** Runs the main looper and hands on started services until the condition holds. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    waitOffTheLooper(() ->
    {
      // The looper is idled on every poll, so main-thread work the condition depends on keeps
      // running.
      shadowOf(Looper.getMainLooper()).idle();
      deliverServiceIntents();
      return condition.getAsBoolean();
    });
  }

  /** Waits, up to 10 s, for what other threads do, leaving the main looper's messages queued. */
  static void waitOffTheLooper(BooleanSupplier condition) throws InterruptedException
  {
    // Wall-clock time, because Robolectric's clock stands still unless a test moves it.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean())
    {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  /** Waits for the service to stop itself, as it does 5 s after the last screen leaves. */
  static void waitForServiceStop() throws InterruptedException
  {
    waitFor(() -> _service == null);
  }

  /** Waits for the error dialog, checks its title and message, and closes it. */
  static void closeErrorDialog(String message) throws InterruptedException
  {
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The title comes from the app's resource, not a literal.
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_title), shadowOf(dialog).getTitle().toString());
    assertEquals(message, shadowOf(dialog).getMessage().toString());
    // The dialog closes through its neutral button.
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    waitFor(() -> !dialog.isShowing());
  }

  static void setServerAddress(String address)
  {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("connection_address", address).commit();
  }

  /** Points the app at a loopback port where nothing listens. */
  static void setServerAddressToAClosedPort() throws IOException
  {
    // The port is free once the socket closes at the end of the block, so connections to it are
    // refused.
    try (ServerSocket socket = new ServerSocket(0))
    {
      setServerAddress("http://127.0.0.1:" + socket.getLocalPort() + "/s");
    }
  }

  static LocationManager locationManager()
  {
    return (LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
  }

  /** A fix 1 s after the last one, so that the location manager's 400 ms interval lets it through. */
  static Location fix(String provider, double latitude, double longitude)
  {
    // Advancing 1 s keeps consecutive fixes more than the 400 ms interval apart.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    Location location = new Location(provider);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setTime(System.currentTimeMillis());
    // Elapsed time comes from Robolectric's clock, which the line above has just moved.
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return location;
  }

  static void sendFix(String provider, double latitude, double longitude)
  {
    shadowOf(locationManager()).simulateLocation(fix(provider, latitude, longitude));
    // Listeners are called on the main looper, so the fix arrives only when it is idled.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void sendSatellites(int count)
  {
    GnssStatus.Builder builder = new GnssStatus.Builder();
    // Satellite ids run from 1 to count, one entry for each.
    for (int svid = 1; svid <= count; svid++)
    {
      builder.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, true, false, 0, false, 0);
    }
    shadowOf(locationManager()).simulateGnssStatus(builder.build());
    shadowOf(Looper.getMainLooper()).idle();
  }
}

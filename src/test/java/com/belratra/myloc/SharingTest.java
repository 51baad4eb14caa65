/*
 * Runs the sharing flow end to end against a local Tracker server, through MainActivity,
 * ConnectingActivity and ActiveActivity. Each step goes through Host.nextScreen, which expects the
 * current screen to have started the next one. The top controller is kept in _screen so leave()
 * can pause it. Host.waitFor runs the main looper while it polls, and Host.waitOffTheLooper leaves
 * it idle, so the service can be observed before the screens react. The tracker's received list
 * holds the client's commands in order, starting with InitializeMobile.
 */
package com.belratra.myloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import com.belratra.connection.ClientService;
import com.google.android.gms.maps.GoogleMap;

import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Start sharing, the sharing screen, the notification and reconnecting, against the tracking stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest
{
  /**
   * Created fresh for each test in startTracker and stopped in leave().
   */
  private Tracker _tracker;
  /**
   * Whichever screen is on top, updated at each step so leave() pauses that one.
   */
  private ActivityController<? extends Activity> _screen;

  @Before
  public void startTracker() throws InterruptedException
  {
    _tracker = new Tracker();
  }

  @After
  public void leave() throws Exception
  {
    // Tests that end through an error have no service left, so disconnect runs only when one
    // exists. Waiting for the service to stop means the next test starts without one.
    if (ClientService.getInstance() != null)
    {
      ClientService.getInstance().disconnect();
    }
    _screen.pause();
    _tracker.stop();
    Host.waitForServiceStop();
  }

  private ActivityController<ConnectingActivity> startSharing() throws InterruptedException
  {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    _screen = main;
    // Hands the screen's start intent to the service so it exists to take the fix below.
    Host.deliverServiceIntents();
    // Start sharing stays hidden until a fix arrives, as StartScreenTest checks.
    Host.sendFix(LocationManager.GPS_PROVIDER, 46.2, 6.1);
    main.get().findViewById(R.id.start_sharing).performClick();
    ActivityController<ConnectingActivity> connecting = Host.nextScreen(main, ConnectingActivity.class);
    _screen = connecting;
    return connecting;
  }

  private ActiveActivity share() throws InterruptedException
  {
    ActivityController<ConnectingActivity> connecting = startSharing();
    // ConnectingActivity finishes once the connection is up, which needs the looper running.
    Host.waitFor(() -> connecting.get().isFinishing());
    ActivityController<ActiveActivity> active = Host.nextScreen(connecting, ActiveActivity.class);
    _screen = active;
    return active.get();
  }

  private static String status(Activity activity)
  {
    return ((TextView)activity.findViewById(R.id.text_status)).getText().toString();
  }

  /** The connection's notification, which has id 1: Android shows none for id 0. */
  private static Notification notification()
  {
    Context context = RuntimeEnvironment.getApplication();
    return shadowOf((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
  }

  private void stop(ActiveActivity active) throws InterruptedException
  {
    active.findViewById(R.id.stop_sharing).performClick();
    // Stopping must also send NotifyDisconnect to the tracker and remove the notification, not
    // just close the screen.
    Host.waitFor(() -> active.isFinishing() && _tracker.received.contains("NotifyDisconnect") && notification() == null);
  }

  @Test
  public void theSessionIdBringsUpTheSharingScreen() throws Exception
  {
    ActiveActivity active = share();
    // The first InitializeMobile carries the fix's position and, on a first connection, no
    // sessionId.
    JSONObject initialize = new JSONObject(_tracker.received.get(0).substring("InitializeMobile;".length()));
    assertEquals(46.2, initialize.getDouble("latitude"), 0);
    assertFalse(initialize.has("sessionId"));
    assertEquals("Connected, 0 users following", status(active));
    stop(active);
  }

  @Test
  public void sharingBeforeAnyFixConnectsWithNoPositionAndTheSharingScreenOpens() throws Exception
  {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    _screen = main;
    Host.deliverServiceIntents();
    // Connecting directly with no fix skips the connecting screen.
    ClientService.connect(main.get());
    Host.waitFor(() -> ClientService.getInstance().isConnected());
    // With no fix, no position is sent.
    assertFalse(_tracker.received.get(0), _tracker.received.get(0).contains("latitude"));
    main.pause();
    ActivityController<ActiveActivity> active = Robolectric.buildActivity(ActiveActivity.class).setup();
    _screen = active;
    assertEquals("Connected, 0 users following", status(active.get()));
    stop(active.get());
  }

  @Test
  public void backWhileConnectingDisconnectsAndLeaves() throws Exception
  {
    ActivityController<ConnectingActivity> connecting = startSharing();
    Host.deliverServiceIntents();
    // The looper stays idle, so the connecting screen cannot move on yet. Back is pressed once the
    // tracker has a message.
    Host.waitOffTheLooper(() -> !_tracker.received.isEmpty());
    connecting.get().onBackPressed();
    Host.waitFor(() -> _tracker.received.contains("NotifyDisconnect"));
    assertTrue(connecting.get().isFinishing());
    // Back finishes the screen without opening the sharing screen.
    assertNull(shadowOf(connecting.get()).getNextStartedActivity());
  }

  @Test
  public void anUnreachableServerShowsTheErrorAndCloseLeaves() throws Exception
  {
    // Nothing listens there, so each attempt fails.
    Host.setServerAddressToAClosedPort();
    ActivityController<ConnectingActivity> connecting = startSharing();
    Host.deliverServiceIntents();
    Host.waitFor(() -> "Connection lost, reconnecting...".equals(ClientService.getInstance().getStatus()));
    // Five minutes of simulated time without a connection turns reconnecting into the error.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
    Host.closeErrorDialog("Cannot connect to the remote server");
    assertTrue(connecting.get().isFinishing());
    assertNull(shadowOf(connecting.get()).getNextStartedActivity());
  }

  @Test
  public void theSharingScreenFollowsEachFixAndSendsTheLinkUntilStop() throws Exception
  {
    ActiveActivity active = share();
    GoogleMap map = StartScreenTest.map(active);
    assertEquals(46.2, map.getMarkers().get(0).getPosition().latitude, 0);
    assertEquals(14, map.getCameraPosition().zoom, 0);

    String link = ClientService.getInstance().getSessionUrl();
    // The link carries the tracker's port and a /v/ path.
    assertTrue(link, link.startsWith("ws://127.0.0.1:" + _tracker.getPort() + "/v/"));
    // A client following the link counts as one user.
    Tracker.Viewer viewer = new Tracker.Viewer(link);
    Host.waitFor(() -> status(active).equals("Connected, 1 users following"));
    Host.sendFix(LocationManager.GPS_PROVIDER, 46.3, 6.2);
    assertEquals(46.3, map.getMarkers().get(0).getPosition().latitude, 0);
    // On this screen the camera follows each fix, unlike the start screen.
    assertEquals(46.3, map.getCameraPosition().target.latitude, 0);
    Host.waitFor(() -> !viewer.messages.isEmpty());
    assertTrue(viewer.messages.get(0), viewer.messages.get(0).startsWith("Location;"));
    // 9 is the length of "Location;", the command in front of the JSON.
    assertEquals(6.2, new JSONObject(viewer.messages.get(0).substring(9)).getDouble("longitude"), 0);

    active.findViewById(R.id.send_link).performClick();
    // The link goes out through a chooser that wraps a plain-text ACTION_SEND.
    Intent chooser = shadowOf(active).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));

    stop(active);
    viewer.close();
  }

  @Test
  public void theNotificationCountsTheUsersFollowingUntilTheConnectionEnds() throws Exception
  {
    ActiveActivity active = share();
    Notification notification = notification();
    assertEquals("myloc : connected", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("No users following", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());

    Tracker.Viewer viewer = new Tracker.Viewer(ClientService.getInstance().getSessionUrl());
    Host.waitFor(() -> status(active).equals("Connected, 1 users following")
        && notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().equals("1 users following"));
    notification = notification();
    // The icon changes once someone follows.
    assertEquals(R.drawable.ic_active, notification.getSmallIcon().getResId());

    stop(active);
    viewer.close();
  }

  @Test
  public void aLostConnectionComesBackWithTheSameLinkUntilFiveMinutesOfSilence() throws Exception
  {
    ActiveActivity active = share();
    String link = ClientService.getInstance().getSessionUrl();
    // Closing from the tracker's side drops the connection without the client asking for it.
    for (WebSocket connection : _tracker.getConnections())
    {
      connection.close();
    }
    // The service's status is checked first with the looper idle, before the screen and
    // notification catch up.
    Host.waitOffTheLooper(() -> "Connection lost, reconnecting...".equals(ClientService.getInstance().getStatus()));
    Host.waitFor(() -> status(active).equals("Connection lost, reconnecting...")
        && notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString().equals("myloc : reconnecting"));

    Host.waitFor(() -> status(active).equals("Connected, 0 users following"));
    // The second InitializeMobile carries the link's last path segment as sessionId. The session,
    // and therefore the link, stays the same.
    JSONObject resume = new JSONObject(_tracker.received.get(1).substring("InitializeMobile;".length()));
    assertEquals(link.substring(link.lastIndexOf('/') + 1), resume.getString("sessionId"));
    assertEquals(link, ClientService.getInstance().getSessionUrl());

    // With the tracker gone, reconnecting cannot succeed until the five minutes run out.
    _tracker.stop();
    Host.waitFor(() -> "Connection lost, reconnecting...".equals(ClientService.getInstance().getStatus()));
    ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
    Host.closeErrorDialog("Cannot connect to the remote server");
    assertTrue(active.isFinishing());
  }

  @Test
  public void stopWhileReconnectingEndsSharing() throws Exception
  {
    ActiveActivity active = share();
    _tracker.stop();
    Host.waitFor(() -> "Connection lost, reconnecting...".equals(ClientService.getInstance().getStatus()));
    // Stop still works while reconnecting, closing the screen and removing the notification.
    active.findViewById(R.id.stop_sharing).performClick();
    Host.waitFor(() -> active.isFinishing() && notification() == null);
  }
}

/*
 * Construction blocks until the server reports it has started, so the bound port is known before
 * the app's address points at it; each received text is logged, then handled as usual. A Viewer's
 * constructor returns only after its handshake, and it collects what the server forwards.
 */
package com.belratra.myloc;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import tracking.TrackingServer;

/**
 * The tracking stand-in on a free loopback port, with the app's address setting pointed at it; it
 * records what phones send. A Viewer follows a session's link.
 */
class Tracker extends TrackingServer
{
  /**
   * Server threads add while tests read, hence a copy-on-write list.
   */
  final List<String> received = new CopyOnWriteArrayList<String>();
  private final CountDownLatch _started = new CountDownLatch(1);

  Tracker() throws InterruptedException
  {
    super(0);
    start();
    // Without this wait getPort could still give 0.
    _started.await();
    Host.setServerAddress("http://127.0.0.1:" + getPort() + "/s");
  }

  @Override
  public void onStart()
  {
    _started.countDown();
  }

  @Override
  public void onMessage(WebSocket connection, String message)
  {
    // Logged first, so texts the server rejects are kept too.
    received.add(message);
    super.onMessage(connection, message);
  }

  static class Viewer extends WebSocketClient
  {
    final List<String> messages = new CopyOnWriteArrayList<String>();

    Viewer(String link) throws InterruptedException
    {
      super(URI.create(link));
      connectBlocking();
    }

    @Override
    public void onMessage(String message)
    {
      messages.add(message);
    }

    @Override
    public void onOpen(ServerHandshake handshake)
    {
    }

    @Override
    public void onClose(int code, String reason, boolean remote)
    {
    }

    @Override
    public void onError(Exception exception)
    {
    }
  }
}

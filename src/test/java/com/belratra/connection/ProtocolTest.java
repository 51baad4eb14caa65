package com.belratra.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.Opcode;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The WebSocket client's rules, through ServerConnection, against a Java-WebSocket peer on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest
{
  private final ServerConnection _connection = new ServerConnection();
  private final BlockingQueue<String> _events = new LinkedBlockingQueue<String>();
  private Peer _peer;

  /** Records each frame that the client sends, each whole message, and each pong. */
  private static class Peer extends WebSocketServer
  {
    final List<String> frames;
    final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
    final CountDownLatch pong = new CountDownLatch(1);
    final CountDownLatch started = new CountDownLatch(1);
    final CountDownLatch opened = new CountDownLatch(1);
    volatile WebSocket client;

    Peer(final List<String> frames)
    {
      super(new InetSocketAddress("127.0.0.1", 0), Collections.<Draft>singletonList(new Draft_6455()
      {
        @Override
        public void processFrame(WebSocketImpl webSocket, Framedata frame) throws InvalidDataException
        {
          frames.add(frame.getOpcode() + " " + frame.isFin() + " " + frame.getPayloadData().remaining());
          super.processFrame(webSocket, frame);
        }

        @Override
        public Draft copyInstance()
        {
          return this;
        }
      }));
      this.frames = frames;
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake)
    {
      client = connection;
      opened.countDown();
    }

    @Override
    public void onMessage(WebSocket connection, String message)
    {
      messages.add(message);
    }

    @Override
    public void onWebsocketPong(WebSocket connection, Framedata frame)
    {
      pong.countDown();
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote)
    {
    }

    @Override
    public void onError(WebSocket connection, Exception exception)
    {
    }

    @Override
    public void onStart()
    {
      started.countDown();
    }
  }

  private void connect(String address) throws InterruptedException
  {
    Thread client = new Thread(() -> _connection.run(address, new CommandHandlerCallback()
    {
      public void onCommand(String command, String parameters)
      {
        _events.add(command + ";" + parameters);
      }

      public void onError(String text)
      {
        _events.add("error:" + text);
      }

      public void onStateChanged(int state)
      {
        _events.add("state:" + state);
      }
    }));
    client.start();
    assertEquals("state:1", _events.poll(5, TimeUnit.SECONDS));
  }

  private Peer startPeer() throws InterruptedException
  {
    _peer = new Peer(new CopyOnWriteArrayList<String>());
    _peer.start();
    _peer.started.await();
    connect("http://127.0.0.1:" + _peer.getPort() + "/s");
    assertEquals("state:2", _events.poll(5, TimeUnit.SECONDS));
    assertTrue(_peer.opened.await(5, TimeUnit.SECONDS));
    return _peer;
  }

  @After
  public void close() throws InterruptedException
  {
    _connection.stop();
    if (_peer != null)
    {
      _peer.stop();
    }
  }

  private static String text(char letter, int length)
  {
    return String.join("", Collections.nCopies(length, String.valueOf(letter)));
  }

  @Test
  public void messagesOver1024BytesGoAsContinuationFramesWith16BitLengthsAndComeBackWhole() throws Exception
  {
    Peer peer = startPeer();
    String parameters = "{\"text\":\"" + text('a', 2500) + "\"}";
    _connection.sendTextCommand("Long", new org.json.JSONObject(parameters));
    assertEquals("Long;" + parameters, peer.messages.poll(5, TimeUnit.SECONDS));
    assertEquals(List.of("TEXT false 1024", "CONTINUOUS false 1024", "CONTINUOUS true 468"), peer.frames);

    String reply = "{\"text\":\"" + text('b', 1500) + "\"}";
    peer.client.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap("sessionid;".getBytes()), false);
    peer.client.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap(reply.getBytes()), true);
    assertEquals("sessionid;" + reply, _events.poll(5, TimeUnit.SECONDS));
  }

  @Test
  public void aPingIsAnsweredWithPong() throws Exception
  {
    Peer peer = startPeer();
    peer.client.sendPing();
    assertTrue(peer.pong.await(5, TimeUnit.SECONDS));
  }

  @Test
  public void aHandshakeWithAWrongAcceptKeyIsReportedAsAnError() throws Exception
  {
    try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
    {
      connect("http://127.0.0.1:" + server.getLocalPort() + "/s");
      try (Socket socket = server.accept())
      {
        InputStream input = socket.getInputStream();
        input.read(new byte[4096]);
        OutputStream output = socket.getOutputStream();
        output.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
            + "Sec-WebSocket-Accept: d3Jvbmcga2V5\r\n\r\n").getBytes());
        output.flush();
        assertEquals("error:Wrong server handshake response", _events.poll(5, TimeUnit.SECONDS));
        assertEquals("state:3", _events.poll(5, TimeUnit.SECONDS));
      }
    }
  }
}

/*
 * Drives ServerConnection against two kinds of loopback peer and checks what crosses the wire.
 * Most tests start a Java-WebSocket server (Peer) that records each frame and message the client
 * sends. Others open a bare ServerSocket and write the handshake and frames by hand, to produce
 * answers a library server would not. The client runs on its own thread, and its callback turns
 * each command, error and state change into a string on _events. Tests poll that queue in the
 * order the client reports them.
 */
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
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The WebSocket client's rules, through ServerConnection, against a Java-WebSocket peer on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest
{
  private final ServerConnection _connection = new ServerConnection();
  /**
   * Filled from the client's thread by the callback in connect(). Each poll waits up to 5 s, and a
   * null from a timeout fails the assertEquals it feeds.
   */
  private final BlockingQueue<String> _events = new LinkedBlockingQueue<String>();
  /**
   * Set only by startPeer, so close() stops a server only in the tests that started one.
   */
  private Peer _peer;

  /** Records each frame that the client sends, each whole message, and each pong. */
  private static class Peer extends WebSocketServer
  {
    /**
     * Written on the server's thread and read by the test, hence the caller passes a
     * CopyOnWriteArrayList. Each entry reads opcode, fin flag and payload length, such as "TEXT
     * false 1024".
     */
    final List<String> frames;
    final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
    final CountDownLatch pong = new CountDownLatch(1);
    /**
     * onStart counts this down once the server is bound, so getPort() is read only after it holds
     * the chosen port.
     */
    final CountDownLatch started = new CountDownLatch(1);
    final CountDownLatch opened = new CountDownLatch(1);
    /**
     * The server side of the client's connection, set in onOpen. It is volatile because tests read
     * it from their own thread to send pings and frames.
     */
    volatile WebSocket client;

    Peer(final List<String> frames)
    {
      // Port 0 lets the system choose a free port. The only draft offered is the recording
      // Draft_6455 below.
      super(new InetSocketAddress("127.0.0.1", 0), Collections.<Draft>singletonList(new Draft_6455()
      {
        @Override
        public void processFrame(WebSocketImpl webSocket, Framedata frame) throws InvalidDataException
        {
          // Recorded before the library handles the frame, so each continuation fragment shows up
          // here, even though onMessage sees only the joined message.
          frames.add(frame.getOpcode() + " " + frame.isFin() + " " + frame.getPayloadData().remaining());
          super.processFrame(webSocket, frame);
        }

        @Override
        public Draft copyInstance()
        {
          // A copy would be a plain Draft_6455 without the override above, so the connection is
          // handed this recording instance itself.
          return this;
        }
      }));
      this.frames = frames;
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake)
    {
      client = connection;
      // startPeer waits on this, so a test can use client as soon as startPeer returns.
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
    // run is called on a separate thread so the test can carry on while the connection runs.
    // stop() in close() ends it.
    Thread client = new Thread(() -> _connection.run(address, new CommandHandlerCallback()
    {
      public void onCommand(String command, String parameters)
      {
        // Command and parameters are joined with ';', the form the peer receives for
        // sendTextCommand. An event can therefore be compared directly with a message the peer
        // sent.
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
    // The first state must be 1, and it comes before any handshake. The tests with a bare
    // ServerSocket reach this line before they call accept.
    assertEquals("state:1", _events.poll(5, TimeUnit.SECONDS));
  }

  private Peer startPeer() throws InterruptedException
  {
    return startPeer(null);
  }

  /** Starts the peer, speaking TLS with the given context when there is one, and connects to it. */
  private Peer startPeer(SSLContext tls) throws InterruptedException
  {
    _peer = new Peer(new CopyOnWriteArrayList<String>());
    if (tls != null)
    {
      _peer.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
    }
    _peer.start();
    _peer.started.await();
    // The scheme picks plain TCP or TLS.
    connect((tls == null ? "http" : "https") + "://127.0.0.1:" + _peer.getPort() + "/s");
    // State 2 follows a completed handshake. The peer's opened latch is also awaited, since onOpen
    // runs on the server's thread and may come later.
    assertEquals("state:2", _events.poll(5, TimeUnit.SECONDS));
    assertTrue(_peer.opened.await(5, TimeUnit.SECONDS));
    return _peer;
  }

  @After
  public void close() throws InterruptedException
  {
    // The TLS test sets these for the whole JVM. Clearing them keeps later tests from inheriting
    // its trust store.
    System.clearProperty("javax.net.ssl.trustStore");
    System.clearProperty("javax.net.ssl.trustStorePassword");
    _connection.stop();
    if (_peer != null)
    {
      _peer.stop();
    }
  }

  /**
   * Reads the client's upgrade request and answers it, with the given accept key or else the right one,
   * and the given bytes after the response in the same write. Returns the request.
   */
  private static String answerHandshake(Socket socket, String accept, byte[] after) throws Exception
  {
    byte[] buffer = new byte[4096];
    // Assumes the whole upgrade request arrives in one read of at most 4096 bytes.
    String request = new String(buffer, 0, socket.getInputStream().read(buffer));
    if (accept == null)
    {
      // Derives the accept value as the WebSocket standard does: the client's key plus the fixed
      // GUID, hashed with SHA-1, then Base64.
      String key = request.replaceAll("(?s).*Sec-WebSocket-Key: (\\S+).*", "$1") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
      accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(key.getBytes()));
    }
    ByteArrayOutputStream response = new ByteArrayOutputStream();
    response.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
        + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes());
    response.write(after);
    // The response and the trailing bytes go out in one write. The client may then get a frame in
    // the same read as the headers, and it must not drop it.
    socket.getOutputStream().write(response.toByteArray());
    return request;
  }

  private static String text(char letter, int length)
  {
    return String.join("", Collections.nCopies(length, String.valueOf(letter)));
  }

  @Test
  public void messagesOver1024BytesGoAsContinuationFramesWith16BitLengthsAndComeBackWhole() throws Exception
  {
    Peer peer = startPeer();
    // Worked sizes: parameters is 9 + 2500 + 2 = 2511 bytes, and "Long;" makes the message 2516.
    // The client must cut this into 1024 + 1024 + 468, with fin set only on the last. 1024 is
    // above 125 and below 65536, so each frame carries a 16-bit length.
    String parameters = "{\"text\":\"" + text('a', 2500) + "\"}";
    _connection.sendTextCommand("Long", new org.json.JSONObject(parameters));
    assertEquals("Long;" + parameters, peer.messages.poll(5, TimeUnit.SECONDS));
    assertEquals(List.of("TEXT false 1024", "CONTINUOUS false 1024", "CONTINUOUS true 468"), peer.frames);

    String reply = "{\"text\":\"" + text('b', 1500) + "\"}";
    // The reply is split into two fragments of 10 and 1511 bytes. The client must join them before
    // it reports a single command.
    peer.client.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap("sessionid;".getBytes()), false);
    peer.client.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap(reply.getBytes()), true);
    assertEquals("sessionid;" + reply, _events.poll(5, TimeUnit.SECONDS));
  }

  @Test
  public void aPingIsAnsweredWithPong() throws Exception
  {
    Peer peer = startPeer();
    // Nothing in the test sends a pong, so the latch opens only if the client answers the ping.
    peer.client.sendPing();
    assertTrue(peer.pong.await(5, TimeUnit.SECONDS));
  }

  @Test
  public void aHandshakeWithAWrongAcceptKeyIsReportedAsAnError() throws Exception
  {
    // Backlog of one on loopback: the client's connection waits in the queue until accept below.
    try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
    {
      connect("http://127.0.0.1:" + server.getLocalPort() + "/s");
      try (Socket socket = server.accept())
      {
        // Any accept value other than the right one; the client must reject the 101 response.
        answerHandshake(socket, "d3Jvbmcga2V5", new byte[0]);
        assertEquals("error:Wrong server handshake response", _events.poll(5, TimeUnit.SECONDS));
        // The error is reported first, then state 3.
        assertEquals("state:3", _events.poll(5, TimeUnit.SECONDS));
      }
    }
  }

  @Test
  public void theRequestTargetKeepsTheQueryAndAFrameInTheResponsesReadArrives() throws Exception
  {
    try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
    {
      // The address has no path, only a query.
      connect("http://127.0.0.1:" + server.getLocalPort() + "?session=1");
      try (Socket socket = server.accept())
      {
        String command = "clientcount;{\"count\":2}";
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // 0x81 is a final text frame. A payload under 126 bytes, here 23, fits in the single
        // length byte. Frames from a server are unmasked.
        frame.write(new byte[] { (byte)0x81, (byte)command.length() });
        frame.write(command.getBytes());
        String request = answerHandshake(socket, null, frame.toByteArray());
        // The client must supply "/" as the path and keep the query.
        assertTrue(request, request.startsWith("GET /?session=1 HTTP/1.1\r\n"));
        assertEquals("state:2", _events.poll(5, TimeUnit.SECONDS));
        // The frame sent together with the response arrives as an event right after state 2.
        assertEquals(command, _events.poll(5, TimeUnit.SECONDS));
      }
    }
  }

  @Test
  public void aMessageLargerThanTheSocketBuffersArrivesWholeWhenThePeerReadsLate() throws Exception
  {
    try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
    {
      // Set before accept, so the accepted socket inherits this small buffer. It fills quickly and
      // makes the client's writes back up.
      server.setReceiveBufferSize(4096);
      connect("http://127.0.0.1:" + server.getLocalPort() + "/s");
      try (Socket socket = server.accept())
      {
        answerHandshake(socket, null, new byte[0]);
        assertEquals("state:2", _events.poll(5, TimeUnit.SECONDS));
        // 4 << 20 is 4194304 bytes, far beyond what both sockets can buffer.
        int length = 4 << 20;
        _connection.sendTextCommand(text('c', length), null);
        // Nothing reads for 500 ms, so the client's sending stalls with most of the message still
        // unsent.
        Thread.sleep(500);

        // A lost or stuck part then fails with a timeout instead of hanging the test.
        socket.setSoTimeout(5000);
        // Decodes the client's masked frames. The draft keeps a partial frame between calls, so a
        // frame split across reads counts once it completes.
        Draft_6455 draft = new Draft_6455();
        byte[] buffer = new byte[65536];
        int received = 0;
        while (received < length)
        {
          int count = socket.getInputStream().read(buffer);
          for (Framedata frame : draft.translateFrame(ByteBuffer.wrap(buffer, 0, count)))
          {
            // Payload bytes after unmasking. With null parameters the message is just the "c"
            // text, so the total must equal length exactly.
            received += frame.getPayloadData().remaining();
          }
        }
        assertEquals(length, received);
      }
    }
  }

  /** Without Conscrypt, the JVM's own TLS provider trusts what javax.net.ssl.trustStore names. */
  @Test
  @ConscryptMode(ConscryptMode.Mode.OFF)
  public void aSecureAddressSpeaksTlsToAServerWithACertificateForItsName() throws Exception
  {
    File keyStore = File.createTempFile("peer", ".p12");
    // createTempFile leaves an empty file, which keytool would not accept as a keystore. Deleting
    // it keeps only the unique name, and deleteOnExit later removes what keytool writes there.
    keyStore.delete();
    keyStore.deleteOnExit();
    // Makes a self-signed EC certificate whose subject alternative name is the IP 127.0.0.1. This
    // lets the client's hostname check pass for the address it dials.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
        "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
        "-storepass", "password").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(keyStore))
    {
      keys.load(input, "password".toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, "password".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    // The server needs only its key; the null trust managers and random source take the defaults.
    tls.init(keyManagers.getKeyManagers(), null, null);
    // The client trusts the same store, which holds the peer's own certificate.
    System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "password");

    Peer peer = startPeer(tls);
    // One message each way shows the TLS session carries traffic in both directions.
    _connection.sendTextCommand("Location", new org.json.JSONObject("{\"latitude\":46.2}"));
    assertEquals("Location;{\"latitude\":46.2}", peer.messages.poll(5, TimeUnit.SECONDS));
    peer.client.send("clientcount;{\"count\":1}");
    assertEquals("clientcount;{\"count\":1}", _events.poll(5, TimeUnit.SECONDS));
  }
}

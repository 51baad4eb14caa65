// Stand-in for the tracking server that ClientService.CONNECTION_ADDRESS names: the maker's own
// server, which cannot be had here. Built on Java-WebSocket, it listens on 127.0.0.1 only. A phone
// connects at any path but /v/ and sends InitializeMobile: that opens a session with a random id and
// key and a link on this machine, or resumes the session whose id and key it names. Viewers open
// the link (a WebSocket) and get each Location the phone sends; the phone gets clientcount whenever
// a viewer joins or leaves; NotifyDisconnect ends the phone's connection.
// Run: java tracking.TrackingServer PORT
package tracking;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.WebSocketListener;
import org.java_websocket.drafts.Draft;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrackingServer extends WebSocketServer
{
  private static final String VIEWER_PATH = "/v/";

  private final SecureRandom _random = new SecureRandom();
  private final Map<String, Session> _sessions = new HashMap<String, Session>();

  private static class Session
  {
    String id;
    String key;
    WebSocket phone;
    final Set<WebSocket> viewers = new HashSet<WebSocket>();
  }

  /**
   * A phone sends NotifyDisconnect and closes its socket at once. Java-WebSocket reads the end of
   * the stream on its selector thread while a decoder thread may still hold the data read before
   * it, and would close the connection first; here the end of the stream waits for that data.
   */
  private static class OrderedSocket extends WebSocketImpl
  {
    private int _pending;
    private boolean _ended;

    OrderedSocket(WebSocketListener listener, List<Draft> drafts)
    {
      super(listener, drafts);
    }

    synchronized void queued()
    {
      _pending++;
    }

    @Override
    public void decode(ByteBuffer buffer)
    {
      super.decode(buffer);
      synchronized (this)
      {
        if (--_pending > 0 || !_ended)
        {
          return;
        }
      }
      super.eot();
    }

    @Override
    public void eot()
    {
      synchronized (this)
      {
        _ended = true;
        if (_pending > 0)
        {
          return;
        }
      }
      super.eot();
    }
  }

  public TrackingServer(int port)
  {
    super(new InetSocketAddress("127.0.0.1", port));
    setReuseAddr(true);
    setWebSocketFactory(new DefaultWebSocketServerFactory()
    {
      @Override
      public WebSocketImpl createWebSocket(WebSocketAdapter adapter, List<Draft> drafts)
      {
        return new OrderedSocket(adapter, drafts);
      }
    });
  }

  @Override
  protected void queue(WebSocketImpl connection) throws InterruptedException
  {
    ((OrderedSocket)connection).queued();
    super.queue(connection);
  }

  @Override
  public void onOpen(WebSocket connection, ClientHandshake handshake)
  {
    String path = handshake.getResourceDescriptor();
    if (!path.startsWith(VIEWER_PATH))
    {
      return;
    }
    synchronized (_sessions)
    {
      Session session = _sessions.get(path.substring(VIEWER_PATH.length()));
      if (session == null)
      {
        connection.close(CloseFrame.POLICY_VALIDATION, "No such session");
        return;
      }
      connection.setAttachment(session);
      session.viewers.add(connection);
      sendClientCount(session);
    }
  }

  @Override
  public void onMessage(WebSocket connection, String message)
  {
    int separator = message.indexOf(';');
    String name = separator < 0 ? message : message.substring(0, separator);
    synchronized (_sessions)
    {
      try
      {
        JSONObject parameters = new JSONObject(separator < 0 ? "{}" : message.substring(separator + 1));
        Session session = connection.getAttachment();
        if (name.equals("InitializeMobile"))
        {
          session = _sessions.get(parameters.optString("sessionId"));
          if (session == null || !session.key.equals(parameters.optString("sessionKey")))
          {
            session = new Session();
            session.id = new BigInteger(40, _random).toString(36);
            session.key = new BigInteger(128, _random).toString(36);
            _sessions.put(session.id, session);
          }
          session.phone = connection;
          connection.setAttachment(session);
          JSONObject reply = new JSONObject();
          reply.put("id", session.id);
          reply.put("link", "ws://127.0.0.1:" + getPort() + VIEWER_PATH + session.id);
          reply.put("key", session.key);
          reply.put("clients", session.viewers.size());
          connection.send("sessionid;" + reply);
        }
        else if (session != null && session.phone == connection)
        {
          if (name.equals("Location"))
          {
            for (WebSocket viewer : session.viewers)
            {
              viewer.send(message);
            }
          }
          else if (name.equals("NotifyDisconnect"))
          {
            connection.close();
          }
        }
      }
      catch (JSONException exception)
      {
        connection.close(CloseFrame.PROTOCOL_ERROR, exception.getMessage());
      }
    }
  }

  @Override
  public void onClose(WebSocket connection, int code, String reason, boolean remote)
  {
    Session session = connection.getAttachment();
    if (session == null)
    {
      return;
    }
    synchronized (_sessions)
    {
      if (session.phone == connection)
      {
        session.phone = null;
      }
      else if (session.viewers.remove(connection))
      {
        sendClientCount(session);
      }
    }
  }

  private void sendClientCount(Session session)
  {
    if (session.phone != null)
    {
      session.phone.send("clientcount;{\"count\":" + session.viewers.size() + "}");
    }
  }

  @Override
  public void onError(WebSocket connection, Exception exception)
  {
    exception.printStackTrace();
  }

  @Override
  public void onStart()
  {
    System.out.println("Tracking stand-in: phones connect to http://127.0.0.1:" + getPort() + "/s");
  }

  public static void main(String[] args)
  {
    new TrackingServer(Integer.parseInt(args[0])).run();
  }
}

/*
 * Runs a client WebSocket connection over a non-blocking socket channel, with optional TLS through
 * an SSLEngine. connect opens the channel, finishes the TCP and any TLS handshake by polling,
 * sends the HTTP upgrade request and registers a selector for reads; after that the caller must
 * call handleRequests repeatedly. Each readable event goes through handleRequest, which checks the
 * upgrade response while CONNECTING and afterwards decodes frames, rebuilds fragmented messages
 * and passes them to the data handler. sendData frames, masks, optionally encrypts and writes
 * outgoing data. All methods share the instance fields without locking, and WebSocketProcess calls
 * them from one thread.
 */
package com.belratra.connection;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

public class WebSocket {

	/**
	 * Base64 of 16 random bytes, sent as Sec-WebSocket-Key; _expectedKey holds the
	 * Sec-WebSocket-Accept value the server must return for it.
	 */
	private String _handshakeKey;
	private String _expectedKey;

	private SocketChannel _channel;
	private Selector _selector;

	private WebSocketDataHandler _dataHandler;
	private int _messageType;

	/**
	 * Holds one of the ConnectionState values; connect and disconnect call stateChanged only when
	 * the value really changes.
	 */
	private int _state = ConnectionState.CLOSED;
	/**
	 * Scratch space for one encoded outgoing frame; sendData caps payloads at 1024 bytes, so the
	 * largest frame is 8 header bytes plus 1024.
	 */
	private byte[] _sendBuffer = new byte[2048];
	/**
	 * Clear text received from the peer, written from position 0; it holds bytes not yet consumed
	 * and is set to null by the frame loop once it is empty.
	 */
	private ByteBuffer _inputBuffer = null;
	/**
	 * Payload of a fragmented message being rebuilt, or null when no message is in progress.
	 */
	private ByteBuffer _messageBuffer = null;

	// SSL variables
	private SSLEngine _sslEngine;
	ByteBuffer _appBuffer;		// clear text application buffer
	/**
	 * TLS records produced by wrap, then flipped and written to the channel.
	 */
	ByteBuffer _packetBuffer;

	ByteBuffer _peerAppBuffer;
	/**
	 * Encrypted bytes read from the channel that the engine has not yet unwrapped; kept in write
	 * mode between reads.
	 */
	ByteBuffer _peerPacketBuffer;

	public class ConnectionState
	{
		public static final int CONNECTING = 1;
		public static final int CONNECTED = 2;
		public static final int CLOSED = 3;
	}

	public WebSocket(WebSocketDataHandler dataHandler)
	{
		_dataHandler = dataHandler;
	}

	/**
	 * Can be called repeatedly: each resource is released only if it is still present, and I/O
	 * errors during shutdown are ignored because the connection is being dropped anyway.
	 */
	public void disconnect()
	{
		Log.w("console", "WebSocket.disconnect()");

		// Keeps a half-built message from carrying over into a later connection.
		_messageBuffer = null;

		if (_state != ConnectionState.CLOSED)
		{
			_state = ConnectionState.CLOSED;
			_dataHandler.stateChanged(_state);
		}

		if (_channel != null)
		{
			try {
				_channel.socket().shutdownInput();
				_channel.socket().shutdownOutput();
			}
			catch (IOException exception)
			{
			}

			try
			{
				_channel.close();
			}
			catch (IOException exception)
			{
			}

			_channel = null;
		}

		if (_selector != null)
		{
			try
			{
				_selector.close();
			}
			catch (IOException exception)
			{
			}

			_selector = null;
		}
	}

	/**
	 * True from the moment the socket is opened until disconnect, including while the upgrade
	 * handshake is still pending.
	 */
	public boolean isConnected()
	{
		return _channel != null;
	}

	/**
	 * Returns true once the upgrade request is written and reads are registered; the state stays
	 * CONNECTING until handleRequest sees the server response. Every failure calls onError,
	 * releases any channel and returns false.
	 */
	public boolean connect(String addressString)
	{
		Log.w("console", String.format("WebSocket.connect('%s')", addressString));

		if (_state != ConnectionState.CONNECTING)
		{
			_state = ConnectionState.CONNECTING;
			_dataHandler.stateChanged(_state);
		}

		try
		{
			createHandshakeKey();
		}
		catch (NoSuchAlgorithmException exception)
		{
			exception.printStackTrace();
			Log.w("console", "Cannot initialize connection, error " + exception.getMessage());
			_dataHandler.onError("Cannot initialize connection");
			return false;
		}

		URL url;
		try
		{
			url = new URL(addressString);
		}
		catch (MalformedURLException exception)
		{
			exception.printStackTrace();
			Log.w("console", "Cannot parse URL, error " + exception.getMessage());
			_dataHandler.onError("Cannot parse URL");
			return false;
		}

		String requestString = String.format("GET %s HTTP/1.1\r\nHost: %s\r\nConnection: Upgrade\r\nUpgrade: websocket\r\nSec-WebSocket-Key: %s\r\nSec-WebSocket-Version: 13\r\n\r\n", url.getFile().startsWith("/") ? url.getFile() : "/" + url.getFile(), url.getHost(), _handshakeKey);

		try
		{
			_channel = SocketChannel.open();
			_channel.configureBlocking(false);
			_channel.socket().setTcpNoDelay(true); // disable Nagle's algorithm
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
			Log.w("console", "Cannot initialize connection, error " + exception.getMessage());
			_dataHandler.onError("Cannot initialize connection");
			_channel = null;
			return false;
		}

		try
		{
			// An https address selects TLS and any other protocol is sent in clear text; the
			// default ports are 443 and 80.
			boolean isSsl = url.getProtocol().equals("https");

			int port = url.getPort();
			if (port == -1) {

				if (isSsl)
					port = 443;
				else
					port = 80;
			}

			// A non-blocking connect returns at once; the loop below polls finishConnect until it
			// succeeds or 10 seconds pass.
			_channel.connect(new InetSocketAddress(url.getHost(), port));

			long timeConnect = System.currentTimeMillis();

			while (true) {
				if (_channel.finishConnect()) {

					_sslEngine = null;
					if (isSsl) {
						// Passing nulls to init uses the platform default key managers, trust
						// managers and random source; the HTTPS identification algorithm makes the
						// engine check the server certificate against the host name.
						SSLContext context = SSLContext.getInstance("TLS");
						context.init(null, null, null);

						_sslEngine = context.createSSLEngine(url.getHost(), port);
						_sslEngine.setUseClientMode(true);
						SSLParameters parameters = _sslEngine.getSSLParameters();
						parameters.setEndpointIdentificationAlgorithm("HTTPS");
						_sslEngine.setSSLParameters(parameters);

						SSLSession session = _sslEngine.getSession();
						// Sizes come from the session, so the wrap or unwrap of one record fits.
						_appBuffer = ByteBuffer.allocate(session.getApplicationBufferSize());
						_packetBuffer = ByteBuffer.allocate(session.getPacketBufferSize());

						_peerAppBuffer = ByteBuffer.allocate(session.getApplicationBufferSize());
						_peerPacketBuffer = ByteBuffer.allocate(session.getPacketBufferSize());

						_sslEngine.beginHandshake();

						// Drives the TLS handshake synchronously by polling: each pass acts on the
						// engine's current status until it reports NOT_HANDSHAKING or an unwrap
						// returns FINISHED.
						while (true) {
							SSLEngineResult.HandshakeStatus handshakeStatus = _sslEngine.getHandshakeStatus();
							if (handshakeStatus == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING)
								break;

							boolean handshakeFinished = false;

							switch (handshakeStatus) {

								case NEED_UNWRAP: {
									// On the non-blocking channel this can read 0 bytes, and then
									// the pass simply repeats; -1 means the peer closed during the
									// handshake.
									int bytesRead = _channel.read(_peerPacketBuffer);
									if (bytesRead < 0) {
										_sslEngine.closeInbound();
										_sslEngine.closeOutbound();
										disconnect();
										return false;
									}

									_peerPacketBuffer.flip();
									SSLEngineResult res = _sslEngine.unwrap(_peerPacketBuffer, _peerAppBuffer);
									// compact keeps any partial record for the next read and puts
									// the buffer back in write mode.
									_peerPacketBuffer.compact();

									handshakeStatus = res.getHandshakeStatus();
									switch (res.getStatus()) {

										case OK: {
											handshakeFinished = handshakeStatus == SSLEngineResult.HandshakeStatus.FINISHED;
										}
										break;
									}
								}
								break;

								case NEED_WRAP:
									_packetBuffer.clear();
									SSLEngineResult res = _sslEngine.wrap(_appBuffer, _packetBuffer);
									handshakeStatus = res.getHandshakeStatus();
									switch (res.getStatus()) {

										case OK: {

											_packetBuffer.flip();
											// A non-blocking write may send only part of the
											// record, so it repeats until every byte is out.
											while (_packetBuffer.hasRemaining()) {
												_channel.write(_packetBuffer);
											}
										}
										break;
									}
									break;

								case NEED_TASK:
									Runnable task;
									while ((task = _sslEngine.getDelegatedTask()) != null)
										task.run();
									break;
							}

							if (handshakeFinished)
								break;
						}
					}

					// When TLS is active, the upgrade request is encrypted as application data
					// before being written.
					ByteBuffer buffer = ByteBuffer.wrap(requestString.getBytes());
					if (_sslEngine != null) {
						_packetBuffer.clear();
						_sslEngine.wrap(buffer, _packetBuffer);
						_packetBuffer.flip();
						buffer = _packetBuffer;
					}

					while (buffer.hasRemaining())
						_channel.write(buffer);

					break;
				}

				if (System.currentTimeMillis() - timeConnect > 10000) {

					Log.w("console", "Connect timeout");
					_dataHandler.onError("Connection timeout expired");
					disconnect();
					return false;
				}
			}

			// Registered only after the upgrade request is sent, so handleRequests only ever sees
			// read readiness.
			_selector = SelectorProvider.provider().openSelector();
			_channel.register(_selector, SelectionKey.OP_READ);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			Log.w("console", "Cannot connect, error " + exception.getMessage());
			_dataHandler.onError("Cannot connect to the remote server");
			disconnect();
			return false;
		}

		return true;
	}

	/**
	 * Waits up to 200 ms for readable data. Returns false when nothing arrived or on a selector
	 * error, and true after handling each selected key; any exception from handling calls onError
	 * and disconnects.
	 */
	public boolean handleRequests()
	{
		try
		{
			int num = _selector.select(200);
			if (num == 0)
				return false;
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
			Log.w("console", "WebSocket.handleRequests error while reading selector: " + exception.getMessage());
			_dataHandler.onError(exception.getMessage());
			disconnect();
			return false;
		}

		Iterator<SelectionKey> it = _selector.selectedKeys().iterator();
		while (it.hasNext()) {

			SelectionKey key = it.next();
			// Selected keys must be removed by hand, or the selector reports them again on the
			// next select.
			it.remove();

			if (key.isReadable()) {

				try
				{
					handleRequest();
				}
				catch (Exception exception)
				{
					exception.printStackTrace();
					Log.w("console", "WebSocket.handleRequests error while calling handleRequest: " + exception.getMessage());
					_dataHandler.onError(exception.getMessage());
					disconnect();
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Parses the upgrade response from the start of _inputBuffer. The status line must be HTTP/1.1
	 * 101, header names match regardless of case, and parsing stops at the first blank line. A
	 * missing or wrong Upgrade, Connection or Sec-WebSocket-Accept value calls onError and
	 * disconnects; otherwise the state becomes CONNECTED.
	 */
	private void handleHandshakeResponse()
	{
		Log.w("console", "WebSocket.handleHandshakeResponse()");

		String upgrade = null;
		String connection = null;
		String secWebSocketAccept = null;

		boolean isHttpResponse = false;
		boolean isFirstLine = true;

		String data = new String(_inputBuffer.array());
		String [] lines = data.split("\r\n|\r|\n");

		for (String line : lines) {

			if (isFirstLine) {

				isFirstLine = false;

				String splitted[] = line.split(" ");
				if (splitted.length >= 2) {

					if (splitted[0].equals("HTTP/1.1")) {

						// A non-numeric status throws NumberFormatException, which reaches the
						// catch in handleRequests and disconnects.
						int status = Integer.decode(splitted[1]);
						if (status == 101)
							isHttpResponse = true;
					}
				}

				if (!isHttpResponse) {
					break;
				}
			}
			else {

				int index = line.indexOf(':');
				if (index > 0) {

					String name = line.substring(0, index).trim().toLowerCase();
					String value = line.substring(index + 1).trim();

					if (name.equals("upgrade")) {

						// Upgrade and Connection values are compared in lower case, so "WebSocket"
						// and "Upgrade" match; the accept key must match exactly.
						upgrade = value.toLowerCase();
					} else if (name.equals("connection")) {

						connection = value.toLowerCase();
					} else if (name.equals("sec-websocket-accept")) {

						secWebSocketAccept = value;
					}
				}
				else {

					if (line.trim().length() == 0) {

						break;
					}
				}
			}
		}

		// validate response
		if ((upgrade == null) || (connection == null) || (secWebSocketAccept == null) ||
				(!upgrade.equals("websocket")) || (!connection.equals("upgrade")) || (!secWebSocketAccept.equals(_expectedKey)))
		{
			Log.w("console", "WebSocket.handleHandshakeResponse: wrong server handshake response");
			_dataHandler.onError("Wrong server handshake response");
			disconnect();
		}
		else
		{
			_state = ConnectionState.CONNECTED;
			_dataHandler.stateChanged(_state);
		}
	}

	/**
	 * Reads whatever the channel has, decrypts it under TLS, and then either completes the upgrade
	 * handshake or decodes as many whole frames as the buffered bytes allow. Incomplete data stays
	 * in _inputBuffer, or in _peerPacketBuffer, for the next call.
	 */
	private void handleRequest()
	{
		Log.w("console", "WebSocket.handleRequest()");

		if (_inputBuffer == null)
		{
			_inputBuffer = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		}

		int count;

		try
		{
			// Under TLS the raw bytes go to _peerPacketBuffer, and only decrypted text reaches
			// _inputBuffer.
			count = _channel.read(_sslEngine != null ? _peerPacketBuffer : _inputBuffer);
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
			Log.w("console", "WebSocket.handleRequest, cannot read data, error " + exception.getMessage());
			_dataHandler.onError("Cannot receive data");
			disconnect();
			return;
		}

		// 0 means the wakeup brought no bytes; -1 means the peer closed the stream.
		if (count == 0)
		{
			return;
		}
		else if (count < 0)
		{
			Log.w("console", "WebSocket.handleRequest, received close channel marker");
			disconnect();
			return;
		}

		if (_sslEngine != null) {

			try
			{
				// The received records stay in the peer packet buffer until whole; their clear text goes to the input buffer
				_peerPacketBuffer.flip();
				while (_sslEngine.unwrap(_peerPacketBuffer, _inputBuffer).getStatus() == SSLEngineResult.Status.OK && _peerPacketBuffer.hasRemaining());
				// Unwrapping stops at the first status other than OK, such as BUFFER_UNDERFLOW for
				// a partial record, or when no bytes remain.
				_peerPacketBuffer.compact();
				// Records that carried no application data leave nothing to parse yet.
				if (_inputBuffer.position() == 0)
				{
					return;
				}
			}
			catch (SSLException e)
			{
				e.printStackTrace();
				// An SSLException here is logged and the call returns without notifying the
				// handler.
				return;
			}
		}

		if (_state == ConnectionState.CONNECTING)
		{
			handleHandshakeResponse();

			// Frames that came in the same read as the response stay for the frame decoding below
			int headerEnd = new String(_inputBuffer.array(), 0, _inputBuffer.position(), StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n");
			// ISO-8859-1 maps each byte to one char, so the blank-line index is also a byte
			// offset. For example, a 129-byte response followed by a 6-byte frame gives headerEnd
			// 125 and position 129, and compact leaves the 6 frame bytes at 0. With no blank line,
			// everything read is dropped.
			_inputBuffer.flip();
			_inputBuffer.position(headerEnd < 0 ? _inputBuffer.limit() : headerEnd + 4);
			_inputBuffer.compact();
			if (_inputBuffer.position() == 0)
			{
				_inputBuffer = null;
			}
		}

		if (_state == ConnectionState.CONNECTED)
		{
			// Each pass decodes one frame from the start of the buffer; the loop ends when the
			// buffer is empty or holds only part of a frame.
			while (_inputBuffer != null)
			{
				WebSocketDataFrame dataFrame = new WebSocketDataFrame();
				int bytesDecoded = 0;

				try
				{
					// Returns 0 when the header or payload is incomplete; those bytes stay
					// buffered for the next read.
					bytesDecoded = dataFrame.decode(_inputBuffer.array(), 0, _inputBuffer.position());
					if (bytesDecoded == 0)
					{
						return;
					}
				}
				catch (Exception exception)
				{
					exception.printStackTrace();
					Log.w("console", "WebSocket.handleRequest, error while decoding data frame: " + exception.getMessage());
					_dataHandler.onError(exception.getMessage());
					disconnect();
					return;
				}

				// One read can hold more than one frame: the bytes after this frame stay for the next pass
				_inputBuffer.flip();
				// For example, position 20 with a 7-byte frame: flip sets limit 20, position
				// becomes 7, and compact moves the other 13 bytes to 0.
				_inputBuffer.position(bytesDecoded);
				_inputBuffer.compact();
				if (_inputBuffer.position() == 0)
				{
					_inputBuffer = null;
				}

				// A frame that arrives with no message in progress starts a new one; frames that
				// arrive while a message is in progress are appended whatever their type.
				if (_messageBuffer == null)
				{
					// Single frame packet
					if (dataFrame.getEndOfMessage())
					{
						try
						{
							onDataFrame(dataFrame.getData(), dataFrame.getMessageType());
						}
						catch (Exception exception)
						{
							Log.w("console", "WebSocket.handleRequest, error while processing onDataFrame for single frame: " + exception.getMessage());
							exception.printStackTrace();
							_dataHandler.onError(exception.getMessage());
							disconnect();
							return;
						}

						continue;
					}

					// We have a partial frame, save to the message buffer until we have the whole message
					_messageBuffer = ByteBuffer.allocate(2048);

					// The first frame's type is kept, because the frames that follow carry
					// CONTINUE.
					_messageType = dataFrame.getMessageType();
				}

				byte[] frameData = dataFrame.getData();
				// Grows to double the capacity or to the exact need, whichever is larger; for
				// example, position 2000 plus 1024 bytes needs 3024, so the capacity becomes 4096.
				if (_messageBuffer.remaining() < frameData.length)
				{
					int required = _messageBuffer.position() + frameData.length;
					ByteBuffer grown = ByteBuffer.allocate(Math.max(_messageBuffer.capacity() * 2, required));
					_messageBuffer.flip();
					grown.put(_messageBuffer);
					_messageBuffer = grown;
				}
				_messageBuffer.put(frameData);

				// Reconstructed message is available
				if (dataFrame.getEndOfMessage())
				{
					try
					{
						// Only the filled part of the backing array is passed on.
						onDataFrame(Arrays.copyOf(_messageBuffer.array(), _messageBuffer.position()), _messageType);
					}
					catch (Exception exception)
					{
						Log.w("console", "WebSocket.handleRequest, error while processing onDataFrame: " + exception.getMessage());
						exception.printStackTrace();
						_dataHandler.onError(exception.getMessage());
						disconnect();
						return;
					}

					_messageBuffer = null;
				}
			}
		}
	}

	/**
	 * Null data sends one empty frame with the end bit set, as used for PONG. Other data goes out
	 * in frames of at most 1024 bytes: 2500 bytes become 1024, 1024 and 452, typed messageType,
	 * CONTINUE and CONTINUE, with the end bit only on the last. An empty array sends nothing.
	 */
	public void sendData(byte[] data, int messageType) throws Exception
	{
		Log.w("console", String.format("WebSocket.sendData(), sending %d bytes", data == null ? 0 : data.length));

		if (data == null)
		{
			WebSocketDataFrame dataFrame = new WebSocketDataFrame();
			dataFrame.setMessageType(messageType);
			dataFrame.setEndOfMessage(true);

			int count = dataFrame.encode(_sendBuffer);

			ByteBuffer buffer = ByteBuffer.wrap(_sendBuffer, 0, count).order(ByteOrder.LITTLE_ENDIAN);
			if (_sslEngine != null) {
				_packetBuffer.clear();
				_sslEngine.wrap(buffer, _packetBuffer);
				_packetBuffer.flip();
				buffer = _packetBuffer;
			}
			while (buffer.hasRemaining())
				_channel.write(buffer);
		}
		else {

			// Special handling for large data, split into frames
			int dataLength = data.length;
			int offset = 0;

			while (dataLength > 0)
			{
				int frameLength = dataLength;
				if (frameLength > 1024)
					frameLength = 1024;

				boolean lastFrame = frameLength == dataLength;

				WebSocketDataFrame dataFrame = new WebSocketDataFrame();

				byte[] subData;
				// A single frame reuses the caller's array; only split data is copied.
				if (frameLength == data.length)
				{
					subData = data;
				}
				else
				{
					subData = new byte[frameLength];
					System.arraycopy(data, offset, subData, 0, frameLength);
				}

				dataFrame.setData(subData);
				dataFrame.setEndOfMessage(lastFrame);
				dataFrame.setMessageType(offset == 0 ? messageType : WebSocketMessageType.CONTINUE);

				int count = dataFrame.encode(_sendBuffer);

				ByteBuffer buffer = ByteBuffer.wrap(_sendBuffer, 0, count).order(ByteOrder.LITTLE_ENDIAN);
				if (_sslEngine != null) {
					_packetBuffer.clear();
					_sslEngine.wrap(buffer, _packetBuffer);
					_packetBuffer.flip();
					buffer = _packetBuffer;
				}
				while (buffer.hasRemaining())
					_channel.write(buffer);

				dataLength -= frameLength;
				offset += frameLength;
			}
		}
	}

	/**
	 * Pings are answered at once with an empty PONG and are not passed on; every other type, CLOSE
	 * included, goes to the handler.
	 */
	private void onDataFrame(byte[] data, int messageType) throws Exception
	{
		// Send ping responses
		if (messageType == WebSocketMessageType.PING)
		{
			sendData(null, WebSocketMessageType.PONG);
		}
		else
		{
			_dataHandler.handleData(data, messageType);
		}
	}

	/**
	 * Makes a new key for each connect attempt. The server must answer with the Base64 of the
	 * SHA-1 of this key followed by the fixed protocol string, and that answer is precomputed here
	 * for handleHandshakeResponse.
	 */
	private void createHandshakeKey() throws NoSuchAlgorithmException
	{
		SecureRandom generator = new SecureRandom();
		// 16 bytes encode to a 24-character Base64 key.
		byte[] randomSeed = generator.generateSeed(16);
		_handshakeKey = Base64.encodeToString(randomSeed, Base64.NO_WRAP);

		// Calculate expected handshake response
		String salt = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

		String combined = _handshakeKey + salt;

		MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
		messageDigest.update(combined.getBytes());

		byte[] hashedBytes = messageDigest.digest();
		_expectedKey = Base64.encodeToString(hashedBytes, Base64.NO_WRAP);
	}
}

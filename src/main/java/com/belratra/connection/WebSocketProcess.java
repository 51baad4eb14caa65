/*
 * Base for a client that runs a WebSocket loop on the calling thread while other threads queue
 * outgoing messages. run connects, then alternates between sending everything queued and servicing
 * reads, sleeping 50 ms after a pass that did neither. The queue is shared under its own lock.
 * stop sets a volatile flag that ends the loop, and any frames still queued are then sent if the
 * socket is still connected.
 */
package com.belratra.connection;

import android.util.Log;

import java.util.LinkedList;

public abstract class WebSocketProcess implements WebSocketDataHandler {

	private WebSocket _webSocket;
	private volatile boolean _stop;

	private final LinkedList<QueuedDataFrame> _queuedDataFrames = new LinkedList<QueuedDataFrame>();

	protected void stop()
	{
		_stop = true;
	}

	/**
	 * Can be called from any thread; the run loop sends the frames in queue order.
	 */
	protected void addDataFrame(byte[] data, int messageType)
	{
		synchronized (_queuedDataFrames)
		{
			QueuedDataFrame queuedDataFrame = new QueuedDataFrame(messageType, data);
			_queuedDataFrames.add(queuedDataFrame);
		}
	}

	private boolean handlePendingDataFrames() throws Exception
	{
		boolean hadDataFrames = false;

		while (true)
		{
			QueuedDataFrame queuedDataFrame;
			synchronized (_queuedDataFrames)
			{
				// Only the poll is locked, so producers are not blocked while a frame is being
				// written.
				queuedDataFrame = _queuedDataFrames.poll();
			}

			if (queuedDataFrame == null)
			{
				break;
			}

			_webSocket.sendData(queuedDataFrame.getData(), queuedDataFrame.getType());

			hadDataFrames = true;
		}

		return hadDataFrames;
	}

	protected void run(String address)
	{
		Log.w("console", String.format("WebSocketProcess.run('%s')", address));

		_webSocket = new WebSocket(this);
		if (!_webSocket.connect(address)) {

			Log.w("console", "WebSocketProcess.run: failed to connect");
			return;
		}

		try
		{
			while (true)
			{
				if ((_stop) || (!_webSocket.isConnected())) {
					break;
				}

				boolean hadWork = handlePendingDataFrames();

				// When nothing arrived, this sleep comes on top of the 200 ms that handleRequests
				// already waited.
				if (!_webSocket.handleRequests() && !hadWork) {
					Thread.sleep(50);
				}
			}

			if ((_stop) && (_webSocket.isConnected())) {
				handlePendingDataFrames();
			}
		}
		catch (Exception exception)
		{
			// Any exception, including one from sendData, is reported through onError before the
			// socket is closed.
			exception.printStackTrace();
			onError(exception.getMessage());
		}

		_webSocket.disconnect();
		_webSocket = null;

		Log.w("console", "WebSocketProcess.run: finished");
	}

	@Override
	public abstract void stateChanged(int state);
	@Override
	public abstract void handleData(byte[] data, int msgType);
	@Override
	public abstract void onError(String error);


	class QueuedDataFrame
	{
		private int _type;
		private byte[] _data;

		public QueuedDataFrame(int type, byte[] data)
		{
			_type = type;
			_data = data;
		}

		public int getType()
		{
			return _type;
		}

		public byte[] getData()
		{
			return _data;
		}
	}
}

/*
 * Holds one WebSocket frame's final flag, opcode and payload, and converts it to and from wire
 * bytes. encode writes a client frame, always masked with four fresh random bytes. decode reads a
 * frame from a byte range and returns how many bytes it used, or 0 when the range does not yet
 * hold the whole frame.
 */
package com.belratra.connection;

import java.security.SecureRandom;

public class WebSocketDataFrame {

	private boolean _endOfMessage;
	private int _messageType;
	private byte[] _data;

	public boolean getEndOfMessage()
	{
		return _endOfMessage;
	}

	public void setEndOfMessage(boolean endOfMessage)
	{
		_endOfMessage = endOfMessage;
	}

	public int getMessageType()
	{
		return _messageType;
	}

	public void setMessageType(int messageType)
	{
		_messageType = messageType;
	}

	public byte[] getData()
	{
		return _data;
	}

	public void setData(byte[] data)
	{
		_data = data;
	}

	/**
	 * Writes into dataBuffer, which must hold the header plus the payload, and returns the bytes
	 * used. Payloads under 126 bytes get a 2-byte header plus 4 mask bytes; payloads up to
	 * Short.MAX_VALUE use the 16-bit length form. For example, 300 bytes give 0xFE, 0x01, 0x2C and
	 * then the mask, 308 bytes in all.
	 */
	public int encode(byte[] dataBuffer) throws Exception
	{
		int dataLength = 0;
		if (_data != null)
		{
			dataLength = _data.length;
		}

		if (dataLength > Short.MAX_VALUE)
		{
			throw new Exception("Data length is too big");
		}

		// Fill out header
		{
			int index = 0;

			// The opcode goes in the low four bits; bit 0x80 marks the final frame.
			dataBuffer[index] = (byte)(_messageType & 0x0F);
			if (_endOfMessage)
			{
				dataBuffer[index] |= 0x80;
			}

			index++;

			if (dataLength < 126)
			{
				// 0x80 is the mask bit, which client frames set.
				dataBuffer[index++] = (byte)(dataLength | 0x80);
			}
			else
			{
				dataBuffer[index++] = (byte)0xFE; // Mask bit set, 16-bit length follows
				dataBuffer[index++] = (byte)((dataLength >> 8) & 0xFF);
				dataBuffer[index++] = (byte)((dataLength) & 0xFF);
			}

			SecureRandom secureRand = new SecureRandom();
			byte[] randomBytes = secureRand.generateSeed(4);
			for (byte randomByte : randomBytes)
			{
				dataBuffer[index++] = randomByte;
			}

			if (_data != null)
			{
				System.arraycopy(_data, 0, dataBuffer, index, _data.length);

				// Payload byte i is XORed with mask byte i mod 4.
				for (int i = 0; i < _data.length; i++)
				{
					int indexMod = i % 4;
					dataBuffer[i + index] = (byte) (dataBuffer[i + index] ^ randomBytes[indexMod]);
				}
			}

			return index + dataLength;
		}
	}

	/**
	 * Throws when extension bits are set or a 64-bit length is used. For example, bytes 0x81 0x05
	 * followed by five unmasked payload bytes return 7.
	 */
	public int decode(byte[] dataBuffer, int startIndex, int length) throws Exception
	{
		if (length < 2)
		{
			// Not enough data for header
			return 0;
		}

		int currentIndex = startIndex;

		// Validate data
		{
			if ((dataBuffer[currentIndex] & 0x70) != 0)
			{
				throw new Exception("Extension bits are set but no extensions are supported");
			}

			_endOfMessage = (dataBuffer[currentIndex] & 0x80) != 0;
			_messageType = dataBuffer[currentIndex] & 0x0F;
		}

		// The low seven bits give the length, or 126 when a 16-bit big-endian length follows.
		int payloadLength = dataBuffer[++currentIndex] & 0x7F;

		boolean payloadMasked = (dataBuffer[currentIndex] & 0x80) != 0;

		currentIndex++;   // increase to next byte
		length -= 2;

		if (payloadLength == 126)
		{
			if (length < 2)
			{
				// Not enough data for extended length
				return 0;
			}

			payloadLength = ((dataBuffer[currentIndex] & 0xFF) << 8) | (dataBuffer[currentIndex + 1] & 0xFF);
			currentIndex += 2;
			length -= 2;
		}
		else if (payloadLength == 127)
		{
			throw new Exception("Unsupported payload length");
		}

		// Remembers where the mask key starts, so the payload can be unmasked after the key is
		// skipped.
		int maskedKeyIndex = currentIndex;

		if (payloadMasked)
		{
			if (length < 4)
			{
				// Not enough data for the key
				return 0;
			}

			currentIndex += 4;
			length -= 4;
		}

		if (payloadLength > length)
		{
			// Not enough data for the payload
			return 0;
		}

		_data = new byte[payloadLength];
		System.arraycopy(dataBuffer, currentIndex, _data, 0, payloadLength);

		if (payloadMasked)
		{
			for (int i = 0; i < payloadLength; i++)
			{
				_data[i] = (byte) (_data[i] ^ dataBuffer[i % 4 + maskedKeyIndex]);
			}
		}

		// Bytes consumed: the header, the optional extended length and mask, plus the payload.
		return payloadLength + currentIndex - startIndex;
	}
}

/*
 * Opcode values for the low four bits of a frame's first byte.
 */
package com.belratra.connection;

public class WebSocketMessageType {

	public static final int CONTINUE = 0x00;
	public static final int TEXT = 0x01;
	public static final int BINARY = 0x02;
	public static final int CLOSE = 0x08;
	public static final int PING = 0x09;
	public static final int PONG = 0x0A;
}

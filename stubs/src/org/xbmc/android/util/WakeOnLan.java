/*
 * STAND-IN for the XBMC remote library (org.xbmc, not served): WakeOnLan, which parses a MAC
 * address and sends the wake-on-LAN magic packet (6 x 0xFF, then the MAC 16 times) as a UDP
 * datagram to port 9 of the given address.
 */
package org.xbmc.android.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WakeOnLan {

	public static final int PORT = 9;

	public static void sendMagicPacket(String macStr, String address) throws IOException {
		byte[] macBytes = getMacBytes(macStr);
		byte[] bytes = new byte[6 + 16 * macBytes.length];
		for (int i = 0; i < 6; i++) {
			bytes[i] = (byte) 0xff;
		}
		for (int i = 6; i < bytes.length; i += macBytes.length) {
			System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
		}
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(address), PORT));
		} finally {
			socket.close();
		}
	}

	public static byte[] getMacBytes(String macStr) throws IllegalArgumentException {
		if (macStr == null) {
			throw new IllegalArgumentException("Invalid MAC address.");
		}
		String[] hex = macStr.trim().split("(\\:|\\-)");
		if (hex.length != 6) {
			throw new IllegalArgumentException("Invalid MAC address.");
		}
		byte[] bytes = new byte[6];
		try {
			for (int i = 0; i < 6; i++) {
				bytes[i] = (byte) Integer.parseInt(hex[i], 16);
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid hex digit in MAC address.");
		}
		return bytes;
	}
}

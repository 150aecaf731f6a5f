/*
 * Converts between Java primitives or strings and byte arrays through DataOutputStream and
 * DataInputStream, so numbers are written and read in big-endian order, with the IEEE 754 layout
 * for float and double. Each call builds its own in-memory stream, so calls share no state and can
 * be made in any order. Bytes from a getBytes overload decode back to the same value with the
 * matching toX method.
 */
package com.norvato.emap.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BitConverter
{
	public BitConverter()
	{
	}

	/**
	 * Yields 4 bytes, most significant first; for example 258 becomes {0, 0, 1, 2}.
	 */
	public static byte[] getBytes(int int32Value) throws IOException
	{
		ByteArrayOutputStream  bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(int32Value);
		dos.flush();
		// The array is copied out after the flush, and closing the byte-array streams afterwards
		// does not change it.
		byte[] output = bos.toByteArray();
		dos.close();
		bos.close();
		return output;
	}
	
	/**
	 * Yields the 8 bytes of the value's IEEE 754 bit pattern, sign and exponent first.
	 */
	public static byte[] getBytes(double doubleValue) throws IOException
	{
		ByteArrayOutputStream  bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeDouble(doubleValue);
		dos.flush();
		byte[] output = bos.toByteArray();
		dos.close();
		bos.close();
		return output;
	}
	
	/**
	 * Yields a single byte, 1 for true and 0 for false.
	 */
	public static byte[] getBytes(boolean boolValue) throws IOException
	{
		ByteArrayOutputStream  bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeBoolean(boolValue);
		dos.flush();
		byte[] output = bos.toByteArray();
		dos.close();
		bos.close();
		return output;
	}
	
	public static byte[] getBytes(float floatValue) throws IOException
	{
		ByteArrayOutputStream  bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeFloat(floatValue);
		dos.flush();
		byte[] output = bos.toByteArray();
		dos.close();
		bos.close();
		return output;
	}
	
	public static byte[] getBytes(String stringValue) throws IOException
	{
		// Encodes with the platform default charset, the same one toString uses to decode.
		return stringValue.getBytes();
	}
	 
	/**
	 * Reads only the first 4 bytes: extra bytes are ignored, and fewer than 4 throw EOFException.
	 */
	public static int toInt32(byte[] byteArray) throws IOException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
		DataInputStream dis = new DataInputStream(bis);
		int result = dis.readInt();
		dis.close();
		bis.close();
		return result;
	}
	
	public static int toInt32(byte[] byteArray, int offset) throws IOException
	{
		// The stream is limited to the 4 bytes starting at offset, so the read never runs into the
		// next field; offset 4 on an 8-byte array decodes bytes 4 to 7.
		ByteArrayInputStream bis = new ByteArrayInputStream(byteArray, offset, 4);
		DataInputStream dis = new DataInputStream(bis);
		int result = dis.readInt();
		dis.close();
		bis.close();
		return result;
	}
	
	public static String toString (byte[] byteArray)
	{
		String ns = new String(byteArray);
		return ns;
	}
	
	public static String toString (byte[] byteArray, int offset, int length)
	{
		String ns = new String(byteArray, offset, length);
		return ns;
	}
	
	public static double toDouble(byte[] byteArray) throws IOException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
		DataInputStream dis = new DataInputStream(bis);
		double result = dis.readDouble();
		dis.close();
		bis.close();
		return result;
	}
	
	public static double toDouble(byte[] byteArray, int offset) throws IOException
	{
		// Eight bytes must exist from offset on, or EOFException is thrown.
		ByteArrayInputStream bis = new ByteArrayInputStream(byteArray, offset, 8);
		DataInputStream dis = new DataInputStream(bis);
		double result = dis.readDouble();
		dis.close();
		bis.close();
		return result;
	}
	
	public static boolean toBoolean(byte[] byteArray) throws IOException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
		DataInputStream dis = new DataInputStream(bis);
		// Any non-zero first byte gives true.
		boolean result = dis.readBoolean();
		dis.close();
		bis.close();
		return result;
	}
	
	public static boolean toBoolean(byte[] byteArray, int offset) throws IOException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(byteArray, offset, 1);
		DataInputStream dis = new DataInputStream(bis);
		boolean result = dis.readBoolean();
		dis.close();
		bis.close();
		return result;
	}
	
	public static float toFloat(byte[] byteArray) throws IOException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
		DataInputStream dis = new DataInputStream(bis);
		float result = dis.readFloat();
		dis.close();
		bis.close();
		return result;
	}
	
	public static float toFloat(byte[] byteArray, int offset) throws IOException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(byteArray, offset, 4);
		DataInputStream dis = new DataInputStream(bis);
		float result = dis.readFloat();
		dis.close();
		bis.close();
		return result;
	}
	 
}

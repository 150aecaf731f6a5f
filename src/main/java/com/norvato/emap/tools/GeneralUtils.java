/*
 * Copies a Properties object by storing it as properties text in memory and loading that text into
 * a new instance, so the copy shares no table with the source.
 */
package com.norvato.emap.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

public class GeneralUtils
{
	public static Properties copyProps(Properties props)
	{
		Properties retMe = new Properties();
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			props.store(bos, "copied");
			byte[] arr = bos.toByteArray();
			ByteArrayInputStream bis = new ByteArrayInputStream(arr);
			retMe.load(bis);
		}
		catch (IOException ioe)
		{
			// On failure the error is printed and a possibly partial copy is returned.
			System.err.println(ioe);
		}
		
		return retMe;
	}
}

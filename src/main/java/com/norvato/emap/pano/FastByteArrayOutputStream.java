package com.norvato.emap.pano;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** A byte buffer to write into and then read back without copying the bytes. */
public class FastByteArrayOutputStream extends ByteArrayOutputStream {
	public InputStream getInputStream() {
		return new ByteArrayInputStream(buf, 0, count);
	}
}

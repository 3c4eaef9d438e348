/*
 * Converts between InputStream and String in UTF-8, so a download can be kept as text, cached, and
 * turned back into a stream for a parser.
 */
package es.privitor.quadre_targobank.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class QuadreUtils {
	
		
	/**
	 * Reads 1024-byte chunks to the end and closes the stream even if a read fails. It decodes
	 * only after all bytes are collected, so multi-byte characters split across chunks are intact.
	 */
	public static String is2String(final InputStream is) throws IOException {
	    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    final byte[] buffer = new byte[1024];
	    int len;
	    try {
	        while ((len = is.read(buffer)) != -1) baos.write(buffer, 0, len);
	    } finally {
	        is.close();
	    }
	    try {
	        return baos.toString("UTF-8");
	    } catch (UnsupportedEncodingException ex) {
	        return null;
	    }
	}	
	
	/**
	 * A null text throws NullPointerException.
	 */
	public static InputStream string2is(final String text) {
	    return new ByteArrayInputStream(text.getBytes(Charset.forName("UTF-8")));
	}	

}

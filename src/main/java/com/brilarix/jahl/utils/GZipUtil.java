/*
 * Compresses a string with gzip and returns the compressed bytes as Base64 text, and reverses that
 * by Base64-decoding and then inflating back to a string. The two methods work as a pair: gunzip
 * expects text in the form gzip produces. Both catch IOException and print it, so callers never
 * see an exception from the stream work itself. Text is turned into bytes and back with the
 * platform default charset in both directions.
 */
package com.brilarix.jahl.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.brilarix.jahl.utils.alipay.Base64;

public class GZipUtil {
	
	/**  
	 * 使用gzip进行压缩  
	 */  
	public static String gzip(String primStr) { 
		
		// Null or empty input is returned unchanged, without compression or Base64 encoding.
		if (primStr == null || primStr.length() == 0) {  
			return primStr;  
		}  
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();  
		
		GZIPOutputStream gzip=null;  
		try
		{  
			gzip = new GZIPOutputStream(out);  
			gzip.write(primStr.getBytes());  
		}
		catch (IOException e) {  
			// A failed write is only printed, and the method still goes on to encode whatever
			// bytes reached the buffer.
			e.printStackTrace();  
		}
		finally
		{  
			if(gzip != null) {  
				try 
				{  
					// Closing the gzip stream finishes it and writes the gzip trailer, so the
					// buffer holds complete gzip data only after this step, which is why encoding
					// comes after the finally block.
					gzip.close();  
				} 
				catch (IOException e) {  
					e.printStackTrace();  
				}  
			}  
		}  
		
		return Base64.encode(out.toByteArray());
	}
	
	/**  
	 * 使用gzip进行解压缩  
	 */  
	public static String gunzip(String compressedStr) {
		
		if (compressedStr == null) {  
			return null;  
		}  

		ByteArrayOutputStream out = new ByteArrayOutputStream();  
		ByteArrayInputStream in = null;  
		GZIPInputStream ginzip = null;  
		String decompressed = null;  
		try 
		{  
			// Undoes the Base64 step of gzip before the bytes are handed to the gzip reader.
			byte[] compressed = Base64.decode(compressedStr);  
			in = new ByteArrayInputStream(compressed);  
			ginzip = new GZIPInputStream(in);  


			byte[] buffer = new byte[1024];  
			int offset = -1;  
			// read returns how many bytes it filled, or -1 at the end of the stream, so only that
			// count is copied each pass, at most 1024 bytes at a time.
			while((offset = ginzip.read(buffer)) != -1) {  
				out.write(buffer, 0, offset);  
			}  
			// Decodes with the platform default charset, the same one getBytes used when
			// compressing.
			decompressed = out.toString();  
		} 
		catch (IOException e) {  
			// On any read failure, decompressed is still null, so the method returns null.
			e.printStackTrace();  
		} finally {  
			if (ginzip != null) {  
				try {  
					ginzip.close();  
				} catch (IOException e) {}  
			}  
			if (in != null) {  
				try {  
					in.close();  
				} catch (IOException e) {}  
			}  
			if (out != null) {  
				try {  
					out.close();  
				} catch (IOException e) {}  
			}  
		}  
		return decompressed;  
	}  
}

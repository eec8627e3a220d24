/*
 * getMobileAddress fills the SOAP template, posts it, and on HTTP 200 hands the response stream to
 * parseResult, which scans pull-parser events for the first result element and returns its text.
 * The connection and response stream are closed in finally blocks on every path, and the call
 * blocks up to the connect and read timeouts, so it must run off the main thread.
 */
package com.brilarix.jahl.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

import com.brilarix.jahl.JApi;

/**
 * Looks up where a mobile number is registered, through the phone-area SOAP service.
 *
 * Request: HTTP POST to JApi.local("http://webservice.mobile.example/mobile"),
 * Content-Type "application/soap+xml; charset=utf-8", body = the template mobilesoap.xml
 * (class path) with "$mobile" replaced by the number (UTF-8), i.e. a SOAP 1.2 envelope whose body is
 *   &lt;getMobileCodeInfo xmlns="http://webservice.mobile.example/"&gt;
 *     &lt;mobileCode&gt;13800000001&lt;/mobileCode&gt;&lt;userID&gt;&lt;/userID&gt;
 *   &lt;/getMobileCodeInfo&gt;
 * Response: HTTP 200, a SOAP 1.2 envelope (UTF-8) whose body is
 *   &lt;getMobileCodeInfoResponse xmlns="http://webservice.mobile.example/"&gt;
 *     &lt;getMobileCodeInfoResult&gt;13800000001：广东 广州 广东移动全球通卡&lt;/getMobileCodeInfoResult&gt;
 *   &lt;/getMobileCodeInfoResponse&gt;
 * i.e. the number, a full-width colon, then province, city and card type separated by spaces
 * (province and city as Constants.provinces / Constants.cities name them).
 */
public class MobileInfoService {

	private static final String SERVICE_URL = "http://webservice.mobile.example/mobile";

	/**
	 * @param soapTemplate the request template (mobilesoap.xml)
	 * @param mobile the mobile number
	 * @return the text of getMobileCodeInfoResult ("&lt;number&gt;：&lt;province&gt; &lt;city&gt; ..."), or null
	 */
	public static String getMobileAddress(InputStream soapTemplate, String mobile) throws Exception {
		// Every "$mobile" in the template is replaced, and the byte length is taken after encoding
		// so Content-Length matches multi-byte characters.
		byte[] body = new String(read(soapTemplate), "UTF-8").replace("$mobile", mobile).getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(JApi.local(SERVICE_URL)).openConnection();
		try {
			// 5000 ms each for connecting and for every read, so a silent server ends in an
			// exception rather than a hang.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
			conn.setRequestProperty("Content-Length", String.valueOf(body.length));
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// Any status other than 200, including a SOAP fault sent with an error status, yields
			// null instead of an exception.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return parseResult(in);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private static String parseResult(InputStream in) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// Only the first matching element counts; a response without it falls through to null.
			if (event == XmlPullParser.START_TAG && "getMobileCodeInfoResult".equals(parser.getName())) {
				return parser.nextText();
			}
		}
		return null;
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		// Stops once read returns -1 at end of stream; this method does not close the stream, so
		// the caller still owns it.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}

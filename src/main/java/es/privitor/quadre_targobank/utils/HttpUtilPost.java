/*
 * Encodes the pairs into a form body, posts it with HttpURLConnection and fixed timeouts, and
 * returns the body as a string through QuadreUtils.is2String. The connection is always
 * disconnected, whether the call returns or throws.
 */
package es.privitor.quadre_targobank.utils;

import android.content.Context;
import android.util.Pair;

import es.privitor.quadre_targobank.bls.ComunBL;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * POST requests with a form body (application/x-www-form-urlencoded).
 */
public class HttpUtilPost {

	/**
	 * Sends the pairs as form fields and returns the answer's body. An answer other than 2xx
	 * throws IOException.
	 */
	public static String excutePost(Context context, String urlServicio, List<Pair<String, String>> parametros) throws IOException {
		ComunBL.escribirLog("Peticion POST: " + urlServicio, "excutePost");
		StringBuilder cuerpo = new StringBuilder();
		// Keys and values are encoded as UTF-8 and joined with '&'. A null value gives an empty
		// field, so ("a","1") and ("b",null) give "a=1&b=". An empty list sends an empty body.
		for (Pair<String, String> parametro : parametros) {
			if (cuerpo.length() > 0) {
				cuerpo.append('&');
			}
			cuerpo.append(URLEncoder.encode(parametro.first, "UTF-8")).append('=');
			cuerpo.append(parametro.second == null ? "" : URLEncoder.encode(parametro.second, "UTF-8"));
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(urlServicio).openConnection();
		try {
			// Waits up to 15 s to connect and 10 s between reads; running past either throws an
			// IOException.
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(cuerpo.toString().getBytes("UTF-8"));
			out.close();

			int codigo = conn.getResponseCode();
			// Any code outside 200 to 299, for example 404 or 500, throws before the body is read,
			// so callers only ever get a success body.
			if (codigo < 200 || codigo > 299) {
				throw new IOException("HTTP " + codigo + " de " + urlServicio);
			}
			return QuadreUtils.is2String(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}
}

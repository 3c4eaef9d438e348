package es.privitor.quadre_targobank.bls;

import android.util.Log;

/**
 * Logic shared by the whole app.
 */
public class ComunBL {

	/**
	 * Writes texto to the debug log under the tag "Quadre", preceded by where it comes from.
	 */
	public static void escribirLog(String texto, String origen) {
		Log.d("Quadre", origen + ": " + texto);
	}
}

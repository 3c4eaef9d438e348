/*
 * Holds the app's custom Maps receive permission name as a constant.
 */
package es.privitor.quadre_targobank;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "es.privitor.quadre_targobank.permission.MAPS_RECEIVE";
	}
}

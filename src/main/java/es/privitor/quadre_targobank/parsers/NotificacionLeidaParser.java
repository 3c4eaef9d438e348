/*
 * Turns a JSON response string into a NotificacionLeidaResponseModel holding its integer
 * "resultado" and string "descripcion". Malformed text or a missing key throws a JSONException to
 * the caller.
 */
package es.privitor.quadre_targobank.parsers;

import es.privitor.quadre_targobank.models.NotificacionLeidaResponseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificacionLeidaParser {
	public static NotificacionLeidaResponseModel parse (String respuesta) throws JSONException {
		NotificacionLeidaResponseModel nlrm = new NotificacionLeidaResponseModel();
		
		JSONObject json = new JSONObject (respuesta);
		nlrm.setResultado(json.getInt("resultado"));
		nlrm.setDescripcion(json.getString("descripcion"));
		
		return nlrm;
	}
}

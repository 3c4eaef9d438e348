/*
 * Builds a NotificacionesListResponseModel from a JSON response. "resultado" and "descripcion" are
 * required and throw if absent. The "mensajes" array is optional and is turned into
 * NotificacionMensajeModel items.
 */
package es.privitor.quadre_targobank.parsers;

import es.privitor.quadre_targobank.models.NotificacionMensajeModel;
import es.privitor.quadre_targobank.models.NotificacionesListResponseModel;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificacionesListParser {
	public static NotificacionesListResponseModel parse (String respuesta) throws JSONException {
		NotificacionesListResponseModel nlrm = new NotificacionesListResponseModel();
		
		JSONObject json = new JSONObject(respuesta);
		nlrm.setResultado(json.getInt("resultado"));
		nlrm.setDescripcion(json.getString("descripcion"));
		
		// Any JSONException here is swallowed. That covers a missing "mensajes" key and a missing
		// field in one item. Items added before the failure stay in the list, the remaining ones
		// are dropped, and the sort below is skipped.
		try {
			JSONArray mensajes = json.getJSONArray("mensajes");
			if (mensajes!=null) {
				for(int i=0; i < mensajes.length(); i++) {
					JSONObject item = mensajes.getJSONObject(i);
					
					NotificacionMensajeModel nmm = new NotificacionMensajeModel();
					nmm.setCuerpo(item.getString("cuerpo"));
					nmm.setTitulo(item.getString("titulo"));
					nmm.setUrl(item.getString("url"));
					nmm.setFecha(item.getString("fecha"));
					nmm.setIdMensaje(item.getInt("id_mensaje"));
					nmm.setLeido(item.getInt("leido"));
					
					nlrm.getMensajes().add(nmm);
				}
			}
			
			// Sorting by the items' natural order and then reversing leaves the list in descending
			// order of whatever compareTo NotificacionMensajeModel defines.
			Collections.sort(nlrm.getMensajes());
			Collections.reverse(nlrm.getMensajes());
		} catch (JSONException e) {
			
		}
		
		return nlrm;
	}
}

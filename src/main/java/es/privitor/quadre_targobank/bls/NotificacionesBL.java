/*
 * Builds the notification URLs from the configured base address and the query parameters. It
 * fetches them through HttpUtil.getS, which runs from the private helper, and hands the body text
 * to the matching parser. Every transport problem reaches callers as an IOException, and parse
 * problems come from the parsers as JSONException.
 */
package es.privitor.quadre_targobank.bls;

import android.content.Context;
import android.net.Uri;

import es.privitor.quadre_targobank.constants.QuadreConstants;
import es.privitor.quadre_targobank.models.NotificacionLeidaResponseModel;
import es.privitor.quadre_targobank.models.NotificacionesListResponseModel;
import es.privitor.quadre_targobank.models.ResultadoGetModel;
import es.privitor.quadre_targobank.parsers.NotificacionLeidaParser;
import es.privitor.quadre_targobank.parsers.NotificacionesListParser;
import es.privitor.quadre_targobank.utils.HttpUtil;

import java.io.IOException;

import org.json.JSONException;

/**
 * The notification calls of the Quadre server. A failed request is an IOException and an answer
 * that does not parse a JSONException, as the screens tell them apart.
 */
public class NotificacionesBL {

	/**
	 * Adds the device, company and language ids as query parameters; Uri.Builder encodes them, so
	 * spaces or symbols in a value are escaped.
	 */
	public static NotificacionesListResponseModel getNotificacionesListado(String idDispositivo, String idEmpresa, String idIdioma, Context context) throws IOException, JSONException {
		String url = Uri.parse(QuadreConstants.getURL_NOTIFICACIONES(context)).buildUpon()
				.appendQueryParameter("id_dispositivo", idDispositivo)
				.appendQueryParameter("id_empresa", idEmpresa)
				.appendQueryParameter("id_idioma", idIdioma)
				.build().toString();
		return NotificacionesListParser.parse(peticion(url, context));
	}

	/**
	 * A null idMensaje goes through String.valueOf as the text "null".
	 */
	public static NotificacionLeidaResponseModel notificacionLeida(String idDispositivo, String idEmpresa, Integer idMensaje, Context context) throws IOException, JSONException {
		String url = Uri.parse(QuadreConstants.getURL_NOTIFICACION_LEIDA(context)).buildUpon()
				.appendQueryParameter("id_dispositivo", idDispositivo)
				.appendQueryParameter("id_empresa", idEmpresa)
				.appendQueryParameter("id_mensaje", String.valueOf(idMensaje))
				.build().toString();
		return NotificacionLeidaParser.parse(peticion(url, context));
	}

	private static String peticion(String url, Context context) throws IOException {
		ResultadoGetModel resultado;
		try {
			// An IOException is rethrown as it is, so it is not wrapped twice. Any other exception
			// from getS becomes an IOException with it as the cause.
			resultado = new HttpUtil().getS(url, context);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		// A missing result or a missing body becomes an IOException naming the URL, so the parsers
		// never receive null.
		if (resultado == null || resultado.getRespuesta() == null) {
			throw new IOException("Sin respuesta de " + url);
		}
		return resultado.getRespuesta().toString();
	}
}

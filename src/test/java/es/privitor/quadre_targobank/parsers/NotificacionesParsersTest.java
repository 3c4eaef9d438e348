/*
 * Runs the notification parsers on JSON strings under Robolectric and checks the models they
 * return. The list parser is shown to sort messages newest first by fecha. It stops at the first
 * message that cannot be read and then keeps the earlier messages in input order. It gives an
 * empty list when the mensajes key is absent. The read-receipt parser throws JSONException when
 * descripcion is missing.
 */
package es.privitor.quadre_targobank.parsers;

import static org.junit.Assert.assertEquals;

import es.privitor.quadre_targobank.models.NotificacionMensajeModel;
import es.privitor.quadre_targobank.models.NotificacionesListResponseModel;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificacionesParsersTest {

    /**
     * Builds one message object with the full set of keys. Only id, fecha and leido vary; cuerpo
     * and titulo are derived from id, and url is always empty.
     */
    private static String mensaje(int id, String fecha, int leido) {
        return "{\"cuerpo\":\"Cuerpo " + id + "\",\"titulo\":\"Aviso " + id + "\",\"url\":\"\",\"fecha\":\"" + fecha
                + "\",\"id_mensaje\":" + id + ",\"leido\":" + leido + "}";
    }

    @Test
    public void listaOrdenadaDeLaMasNuevaALaMasAntigua() throws Exception {
        NotificacionesListResponseModel respuesta = NotificacionesListParser.parse("{\"resultado\":4,\"descripcion\":\"ok\",\"mensajes\":["
                + mensaje(1, "2026-03-01 10:00:00", 1) + "," + mensaje(2, "2026-11-20 08:30:00", 0) + ","
                + mensaje(3, "2026-06-15 23:59:59", 0) + "]}");

        assertEquals(NotificacionesListResponseModel.RESULTADO_SI_MENSAJES, respuesta.getResultado());
        assertEquals(3, respuesta.getMensajes().size());
        // Sorting by fecha descending orders November (id 2), June (id 3) and March (id 1), so the
        // last message is id 1, the only one with leido 1.
        assertEquals(Integer.valueOf(2), respuesta.getMensajes().get(0).getIdMensaje());
        assertEquals(Integer.valueOf(3), respuesta.getMensajes().get(1).getIdMensaje());
        assertEquals(NotificacionMensajeModel.MENSAJE_LEIDO, respuesta.getMensajes().get(2).getLeido());
    }

    @Test
    public void unMensajeMalFormadoCortaLaListaSinOrdenarla() throws Exception {
        NotificacionesListResponseModel respuesta = NotificacionesListParser.parse("{\"resultado\":4,\"descripcion\":\"ok\",\"mensajes\":["
                + mensaje(1, "2026-03-01 10:00:00", 1) + "," + mensaje(2, "2026-11-20 08:30:00", 0) + ",{\"titulo\":\"roto\"}]}");

        assertEquals(2, respuesta.getMensajes().size());
        // The third object has only titulo, so parsing stops there and keeps ids 1 and 2. They
        // stay in input order: id 1 (March) is first although id 2 (November) is newer.
        assertEquals(Integer.valueOf(1), respuesta.getMensajes().get(0).getIdMensaje());
    }

    @Test
    public void sinMensajes() throws Exception {
        // There is no mensajes key, so a size of 0 shows the parser returns an empty list rather
        // than null.
        NotificacionesListResponseModel respuesta = NotificacionesListParser.parse("{\"resultado\":5,\"descripcion\":\"No hay mensajes\"}");

        assertEquals(NotificacionesListResponseModel.RESULTADO_NO_MENSAJES, respuesta.getResultado());
        assertEquals(0, respuesta.getMensajes().size());
    }

    @Test(expected = JSONException.class)
    public void respuestaDeLeidaSinDescripcionEsUnError() throws Exception {
        NotificacionLeidaParser.parse("{\"resultado\":1}");
    }
}

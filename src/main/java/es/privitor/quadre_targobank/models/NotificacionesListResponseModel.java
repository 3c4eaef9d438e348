/*
 * Carries the answer to a notifications list request: a numeric result code, a description and the
 * list of messages.
 */
package es.privitor.quadre_targobank.models;

import java.util.ArrayList;
import java.util.List;

public class NotificacionesListResponseModel {

    /**
     * The five codes 1 to 5 are boxed Integers, as is resultado, which may be null. Compare them
     * with equals, placing the constant first.
     */
    public final static Integer RESULTADO_FALTA_ID_DISPOSITIVO = 1;
    public final static Integer RESULTADO_FALTA_ID_EMPRESA = 2;
    public final static Integer RESULTADO_FALTA_ID_IDIOMA = 3;
    public final static Integer RESULTADO_SI_MENSAJES = 4;
    public final static Integer RESULTADO_NO_MENSAJES = 5;

    private Integer resultado;
    private String descripcion;
    /**
     * Empty by default, so a response without messages still gives a non-null list unless
     * setMensajes is passed null.
     */
    private List<NotificacionMensajeModel> mensajes = new ArrayList<>();

    public Integer getResultado() {
        return resultado;
    }

    public void setResultado(Integer resultado) {
        this.resultado = resultado;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public List<NotificacionMensajeModel> getMensajes() {
        return mensajes;
    }

    public void setMensajes(List<NotificacionMensajeModel> mensajes) {
        this.mensajes = mensajes;
    }
}

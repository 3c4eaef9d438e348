/*
 * Wraps the StringBuilder holding a GET response body; the same mutable builder is stored and
 * returned.
 */
package es.privitor.quadre_targobank.models;

public class ResultadoGetModel {

    private StringBuilder respuesta;

    public StringBuilder getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(StringBuilder respuesta) {
        this.respuesta = respuesta;
    }
}

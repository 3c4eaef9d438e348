package es.privitor.quadre_targobank.models;

/**
 * The server's answer to marking a notification as read.
 */
public class NotificacionLeidaResponseModel {

    private Integer resultado;
    private String descripcion;

    public void setResultado(Integer resultado) {this.resultado = resultado;}

    public void setDescripcion(String descripcion) {this.descripcion = descripcion;}
}

package es.privitor.quadre_targobank.models;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One notification message. It travels between screens as a Serializable extra. Messages order by
 * date, oldest first.
 */
public class NotificacionMensajeModel implements Serializable, Comparable<NotificacionMensajeModel> {

    public final static Integer MENSAJE_NO_LEIDO = 0;
    public final static Integer MENSAJE_LEIDO = 1;

    private String cuerpo;
    private String titulo;
    private String url;
    /**
     * "yyyy-MM-dd HH:mm:ss" in UTC. getFechaDate reads it in the device's zone, and the screens
     * then add the device's offset, which gives the device's time.
     */
    private String fecha;
    private Integer idMensaje;
    private Integer leido;

    public String getCuerpo() {return cuerpo;}

    public void setCuerpo(String cuerpo) {this.cuerpo = cuerpo;}

    public String getTitulo() {return titulo;}

    public void setTitulo(String titulo) {this.titulo = titulo;}

    public String getUrl() {return url;}

    public void setUrl(String url) {this.url = url;}

    public void setFecha(String fecha) {this.fecha = fecha;}

    /**
     * null when the date is missing or not in the expected form.
     */
    public Date getFechaDate() {
        if (fecha == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            return sdf.parse(fecha);
        } catch (ParseException e) {
            return null;
        }
    }

    public Integer getIdMensaje() {return idMensaje;}

    public void setIdMensaje(Integer idMensaje) {this.idMensaje = idMensaje;}

    public Integer getLeido() {return leido;}

    public void setLeido(Integer leido) {this.leido = leido;}

    /**
     * A message without a readable date sorts before every dated one.
     */
    @Override
    public int compareTo(NotificacionMensajeModel otro) {
        Date esta = getFechaDate();
        Date otra = otro.getFechaDate();
        if (esta == null || otra == null) {
            return (esta == null ? 0 : 1) - (otra == null ? 0 : 1);
        }
        return esta.compareTo(otra);
    }
}

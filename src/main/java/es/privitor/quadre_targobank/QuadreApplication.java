/*
 * Holds state shared by every screen through the application context: three notice flags start
 * true and the unread-notification counter starts at zero whenever the process starts.
 */
package es.privitor.quadre_targobank;

import android.app.Application;

public class QuadreApplication extends Application {
    public boolean mostrarAviso;
    public boolean mostrarAvisoPsicologia;
    public boolean mostrarAvisoGrua;
    public int notificacionesNoLeidas;

    @Override
    public void onCreate() {
        super.onCreate();

        mostrarAviso = true;
        mostrarAvisoPsicologia = true;
        mostrarAvisoGrua = true;
        notificacionesNoLeidas = 0;
    }
}

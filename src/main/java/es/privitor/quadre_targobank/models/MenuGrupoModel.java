package es.privitor.quadre_targobank.models;

/**
 * A group of the side menu. Equality is identity: several groups share a name and each must stay
 * its own key in the menu's map.
 */
public class MenuGrupoModel {

    private String nombre;
    private long id;
    private int icono;

    public MenuGrupoModel(String nombre, long id, int icono) {
        this.nombre = nombre;
        this.id = id;
        this.icono = icono;
    }

    public String getNombre() {return nombre;}

    public long getId() {return id;}

    /**
     * A drawable resource id.
     */
    public int getIcono() {return icono;}
}

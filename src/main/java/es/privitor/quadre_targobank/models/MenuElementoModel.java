package es.privitor.quadre_targobank.models;

/**
 * A row of the side menu. idQuadre is the server's section id for health sections, and the text
 * of the row's counter value for the fixed rows.
 */
public class MenuElementoModel {

    private String nombre;
    private long id;
    private int icono;
    private String descripcion;
    private String idQuadre;

    /**
     * icono is a drawable resource id, or -1 for none.
     */
    public MenuElementoModel(String nombre, long id, int icono, String descripcion, String idQuadre) {
        this.nombre = nombre;
        this.id = id;
        this.icono = icono;
        this.descripcion = descripcion;
        this.idQuadre = idQuadre;
    }

    public String getNombre() {return nombre;}

    public long getId() {return id;}

    public int getIcono() {return icono;}

    public String getDescripcion() {return descripcion;}

    public String getIdQuadre() {return idQuadre;}
}

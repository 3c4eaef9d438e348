/*
 * Builds the custom info window for a tapped map marker by filling one view that is inflated in
 * the constructor and reused for every marker. The data source depends on what MapaActivity has
 * loaded: a non-empty talleres list is used first, then a non-empty resultados list, and otherwise
 * farmacias. The marker is matched to its model through MapaActivity's static lookup helpers. Each
 * branch sets the address, the distance from calcularDistancia formatted by formatearDistancia,
 * the title and the icon visibility.
 */
package es.privitor.quadre_targobank.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import es.privitor.quadre_targobank.MapaActivity;
import es.privitor.quadre_targobank.R;
import es.privitor.quadre_targobank.models.FarmaciaModel;
import es.privitor.quadre_targobank.models.ResultadoModel;
import es.privitor.quadre_targobank.models.TallerModel;

public class MapaInfoAdapter implements GoogleMap.InfoWindowAdapter {

    private View view;

    // Clase activity en donde se muestra el mapa
    private MapaActivity mapaActivity;

    // Inflador de xml
    private LayoutInflater inflater = null;

    public MapaInfoAdapter(LayoutInflater inflater, MapaActivity mapaActivity)  {

        this.mapaActivity = mapaActivity;
        this.inflater = inflater;
        // Inflated only once. Every branch of getInfoWindow sets all four views, so the returned
        // view never keeps values from the previous marker.
        this.view = this.inflater.inflate(R.layout.mapa_info_window, null);
    }

    @Override
    public View getInfoContents (Marker marker) {
        // getInfoWindow never returns null, so the maps library draws this adapter's view as the
        // whole window and does not ask for contents.
        return null;
    }

    @Override
    public View getInfoWindow (Marker marker) {

        TextView textDireccion = (TextView) this.view.findViewById(R.id.textMapaInfoWindowDireccion);
        TextView textDistancia = (TextView) this.view.findViewById(R.id.textMapaInfoWindowDistancia);
        TextView textTitulo = (TextView) this.view.findViewById(R.id.textMapaInfoWindowTitulo);
        ImageView imagenIcono = (ImageView)this.view.findViewById(R.id.imageWindowIcono);

        if(mapaActivity.talleres != null && !mapaActivity.talleres.isEmpty()) {

            TallerModel taller = MapaActivity.getTallerFromMarker(mapaActivity.talleres, marker);

            String direccionCompleta = taller.getDireccion(mapaActivity);

            // Postcode and town are appended only when they are not null, not empty and not the
            // literal text "null". For example, "Calle A 1", "08001" and "Town" give "Calle A
            // 1\n08001 Town"; without the postcode the result is "Calle A 1\nTown".
            if (taller.getCp()!= null && !taller.getCp().equals("") && !taller.getCp().equals("null")) {
                direccionCompleta = direccionCompleta + "\n" + taller.getCp();
            }
            if (taller.getPoblacion() != null && !taller.getPoblacion().equals("") && !taller.getPoblacion().equals("null")) {
                // The town joins the postcode line with a space if a line break was already added;
                // otherwise it starts a second line.
                if (direccionCompleta != null && direccionCompleta.contains("\n")) {
                    direccionCompleta = direccionCompleta + " ";
                } else {
                    direccionCompleta = direccionCompleta + "\n";
                }
                direccionCompleta = direccionCompleta + taller.getPoblacion();
            }

            textDireccion.setText(direccionCompleta);
            textDistancia.setText(mapaActivity.formatearDistancia(mapaActivity.calcularDistancia(marker.getPosition())));
            textTitulo.setText(MapaActivity.getTallerFromMarker(mapaActivity.talleres, marker).getNombre(mapaActivity));

            // Workshop markers never show the icon. It is reset here because the same window view
            // may have shown it for the previous marker.
            imagenIcono.setVisibility(View.GONE);
        }
        else if(mapaActivity.resultados != null && !mapaActivity.resultados.isEmpty()) {

            ResultadoModel resultado = MapaActivity.getResultadoFromMarker(mapaActivity.resultados, marker);

            // A result whose postcode is "00000" and whose address is exactly "  0 " shows the
            // mapa24H string in place of an address.
            if (resultado.getCp() != null && resultado.getCp().equals("00000") &&
                    resultado.getDireccion() != null && resultado.getDireccion().equals("  0 ")) {

                textDireccion.setText(R.string.mapa24H);

            } else {
                String direccionCompleta = resultado.getDireccion();

                if (resultado.getCp() != null && !resultado.getCp().equals("") && !resultado.getCp().equals("null")) {
                    direccionCompleta = direccionCompleta + "\n" + resultado.getCp();
                }
                if (resultado.getPoblacion() != null && !resultado.getPoblacion().equals("") && !resultado.getPoblacion().equals("null")) {
                    if (direccionCompleta != null && direccionCompleta.contains("\n")) {
                        direccionCompleta = direccionCompleta + " ";
                    } else {
                        direccionCompleta = direccionCompleta + "\n";
                    }
                    direccionCompleta = direccionCompleta + resultado.getPoblacion();
                }

                textDireccion.setText(direccionCompleta);

            }
            textDistancia.setText(mapaActivity.formatearDistancia(mapaActivity.calcularDistancia(marker.getPosition())));
            textTitulo.setText(MapaActivity.getResultadoFromMarker(mapaActivity.resultados, marker).getNombreResultado(mapaActivity));

            // The icon shows only for results whose getEsCentro value is "P"; any other value, or
            // null, hides it.
            if (resultado.getEsCentro() != null && MapaActivity.getResultadoFromMarker(mapaActivity.resultados, marker).getEsCentro().equals("P")) {
                imagenIcono.setVisibility(View.VISIBLE);
            } else {
                imagenIcono.setVisibility(View.GONE);
            }
        }else{
            // With both other lists null or empty, the marker is looked up among farmacias. Their
            // address is shown as is, without postcode or town.
            FarmaciaModel entidad = MapaActivity.getFarmaciaFromMarker(mapaActivity.farmacias, marker);
            textDireccion.setText(entidad.getDireccion());
            textDistancia.setText(mapaActivity.formatearDistancia(mapaActivity.calcularDistancia(marker.getPosition())));
            textTitulo.setText(entidad.getNombre());
            imagenIcono.setVisibility(View.GONE);
        }

        return this.view;
    }
}

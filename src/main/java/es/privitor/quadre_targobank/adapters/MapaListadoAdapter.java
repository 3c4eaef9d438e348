/*
 * Lists ResultadoModel items under the map. Each row has a name, an address block, an icon for "P"
 * centres and the distance from the user's position. The adapter casts its context to MapaActivity
 * and calls back into it for the current position, the loaded resultados and the distance helpers.
 * Rows cache their four views in a HolderResultado stored as the view tag, so recycled rows are
 * rebound without new lookups.
 */
package es.privitor.quadre_targobank.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.privitor.quadre_targobank.MapaActivity;
import es.privitor.quadre_targobank.R;
import es.privitor.quadre_targobank.models.ResultadoModel;

import java.util.List;

public class MapaListadoAdapter extends ArrayAdapter<ResultadoModel> {

	private MapaActivity mapaActivity;
	private List<ResultadoModel> listResultadosLocales;
	
	public MapaListadoAdapter(Context context, List<ResultadoModel> listResultadosLocales) {
		super(context, R.layout.menu_child_item, R.id.textView1, listResultadosLocales);
		// The context must be a MapaActivity; any other context makes this cast throw.
		this.mapaActivity = (MapaActivity) context;
		this.listResultadosLocales = listResultadosLocales;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows.
		return listResultadosLocales != null ? listResultadosLocales.size() : 0;
	}

	@Override
	public View getView(int posicion, View view, ViewGroup parent) {
		HolderResultado holder;
		
		if (view == null) {
			LayoutInflater inflater = mapaActivity.getLayoutInflater();
			
			holder = new HolderResultado();
			
			view = inflater.inflate(R.layout.mapa_listado_centros_item, null);
			holder.texto = (TextView) view.findViewById(R.id.textView1);
			holder.descripcion = (TextView) view.findViewById(R.id.textView2);
			holder.imageMapaItemIcoCentroPropio = (ImageView) view.findViewById(R.id.imageMapaItemIcoCentroPropio);
			holder.distancia = (TextView) view.findViewById(R.id.textView3);
			
			view.setTag(holder);
			view.setClickable(false);
		} else {
			holder = (HolderResultado)view.getTag();
		}
		
		// A recycled row is rebound every time, even for the position it last showed.
			holder.texto.setText(listResultadosLocales.get(posicion).getNombreResultado(mapaActivity));
			if (listResultadosLocales.get(posicion).getNombreResultado(mapaActivity) != null &&
					!listResultadosLocales.get(posicion).getNombreResultado(mapaActivity).equals("")) {
				holder.texto.setVisibility(View.VISIBLE);
			} else {
				holder.texto.setVisibility(View.GONE);
			}
			
			// The same "00000" postcode plus "  0 " address pair used by the map info window
			// selects the mapa24H text. Otherwise the address is built the same way, e.g. "Calle A
			// 1", "08001" and "Town" become "Calle A 1\n08001 Town", with parts that are null,
			// empty or the text "null" skipped.
			if(listResultadosLocales.get(posicion).getCp() != null && listResultadosLocales.get(posicion).getCp().equals("00000") &&
					listResultadosLocales.get(posicion).getDireccion() != null && listResultadosLocales.get(posicion).getDireccion().equals("  0 ")) {
				
				holder.descripcion.setText(R.string.mapa24H);
				
			} else {
				String direccionCompleta = listResultadosLocales.get(posicion).getDireccion();
				
				if (listResultadosLocales.get(posicion).getCp() != null && !listResultadosLocales.get(posicion).getCp().equals("") && !listResultadosLocales.get(posicion).getCp().equals("null")) {
					direccionCompleta = direccionCompleta + "\n" + listResultadosLocales.get(posicion).getCp();
				}
				if (listResultadosLocales.get(posicion).getPoblacion() != null && !listResultadosLocales.get(posicion).getPoblacion().equals("") && !listResultadosLocales.get(posicion).getPoblacion().equals("null")) {
					if (direccionCompleta != null && direccionCompleta.contains("\n")) {
						direccionCompleta = direccionCompleta + " ";
					} else {
						direccionCompleta = direccionCompleta + "\n";
					}
					direccionCompleta = direccionCompleta + listResultadosLocales.get(posicion).getPoblacion();
				}
				holder.descripcion.setText(direccionCompleta);
			}
			// Visibility follows the raw address only, not the built text. A row with a postcode
			// and town but an empty address stays hidden, while the mapa24H row stays shown
			// because "  0 " is non-empty.
			if (listResultadosLocales.get(posicion).getDireccion() != null &&
					!listResultadosLocales.get(posicion).getDireccion().equals("")) {
				holder.descripcion.setVisibility(View.VISIBLE);
			} else {
				holder.descripcion.setVisibility(View.GONE);
			}
			
			// The own-centre icon shows only when getEsCentro is "P"; any other value, or null,
			// hides it.
			if (listResultadosLocales.get(posicion).getEsCentro() != null &&
					listResultadosLocales.get(posicion).getEsCentro().equals("P")) {
				holder.imageMapaItemIcoCentroPropio.setVisibility(View.VISIBLE);
			} else {
				holder.imageMapaItemIcoCentroPropio.setVisibility(View.GONE);
			}
			
			// Distance is shown only when the row has non-empty latitude and longitude strings,
			// MapaActivity knows the user's position, and its resultados list has more than
			// posicion entries; for example, posicion 3 needs at least four. The distance is
			// measured to this row's marker, so that marker has to exist whenever these checks
			// pass.
			if (listResultadosLocales.get(posicion).getLatitud() != null &&
					!listResultadosLocales.get(posicion).getLatitud().equals("") &&
					listResultadosLocales.get(posicion).getLongitud() != null &&
					!listResultadosLocales.get(posicion).getLongitud().equals("") &&
					mapaActivity.obtenerPosicionPropia() != null &&
					mapaActivity.resultados != null && mapaActivity.resultados.size() > posicion) {
				holder.distancia.setText(
						mapaActivity.getResources().getString(R.string.mapaDistancia) +
						" " + mapaActivity.formatearDistancia(mapaActivity.calcularDistancia(listResultadosLocales.get(posicion).getMarker().getPosition())));
				holder.distancia.setVisibility(View.VISIBLE);
			} else {
				holder.distancia.setVisibility(View.GONE);
			}
		
		return view;
	}
	
	public class HolderResultado {
		public TextView texto;
		public TextView descripcion;
		public TextView distancia;
		public ImageView imageMapaItemIcoCentroPropio;
	}

}

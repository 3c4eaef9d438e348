/*
 * Binds each workshop model to a row of a map screen's list, showing a name, an address built from
 * street, postal code and town, and an optional distance. The adapter keeps the same list it hands
 * to ArrayAdapter. It must be built with the map activity as context, because binding reads that
 * activity's inflater, device position, workshop list and distance helpers. Rows are inflated once
 * and their child views cached in a holder kept in the view's tag, so later calls only rebind
 * data.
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
import es.privitor.quadre_targobank.models.TallerModel;

import java.util.List;

public class MapaTalleresListadoAdapter extends ArrayAdapter<TallerModel> {

	private List<TallerModel> listResultadosLocales;
	private MapaActivity mapaActivity;
	
	public MapaTalleresListadoAdapter(Context context, List<TallerModel> vec) {
		super(context, R.layout.menu_child_item, R.id.textView1, vec);
		// The cast throws ClassCastException unless the context passed in is a MapaActivity, so
		// this adapter can only serve that screen.
		this.mapaActivity=(MapaActivity) context;
		this.listResultadosLocales=vec;
	}

	
	
	@Override
	public int getCount() {
		// A null list is reported as empty, so the list view simply shows no rows.
		return listResultadosLocales != null ? listResultadosLocales.size() : 0;
	 }

	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	  HolderResultado holder = null;
	  if (convertView == null) {
	   LayoutInflater inflater = mapaActivity.getLayoutInflater();
	   holder = new HolderResultado();
	   // Inflating without a parent means the row root's XML layout width and height are not
	   // applied as layout parameters.
	   convertView = inflater.inflate(R.layout.mapa_listado_centros_item, null);
	   holder.texto = (TextView) convertView.findViewById(R.id.textView1);
	   holder.descripcion = (TextView) convertView.findViewById(R.id.textView2);
	   holder.imageMapaItemIcoCentroPropio = (ImageView) convertView.findViewById(R.id.imageMapaItemIcoCentroPropio);
	   holder.distancia = (TextView) convertView.findViewById(R.id.textView3);
	   
	   convertView.setTag(holder);
	   // Keeping the row non-clickable leaves touches to the ListView, so its item click listener
	   // still fires.
	   convertView.setClickable(false);
	  } else {
	   holder = (HolderResultado) convertView.getTag();
	  }
	  
	  // A recycled row is rebound every time, even for the position it last showed.
		  holder.texto.setText(listResultadosLocales.get(position).getNombre(mapaActivity));
		  // The name line collapses when the name is null or empty, so the address moves up in its
		  // place.
		  if(listResultadosLocales.get(position).getNombre(mapaActivity)!=null && !listResultadosLocales.get(position).getNombre(mapaActivity).equals("")){
			  holder.texto.setVisibility(View.VISIBLE);
		  }else{
			  holder.texto.setVisibility(View.GONE);
		  }
		  
		  // A la hora de componer la direccion la cosa se pone complicada
		  String direccion=listResultadosLocales.get(position).getDireccion(mapaActivity);
		  
		  // Postal code and town are each skipped when null, empty or the literal text "null".
		  // With street "A", postal code "B" and town "C" the text becomes "A\nB C"; without a
		  // postal code it becomes "A\nC".
		  if(listResultadosLocales.get(position).getCp()!=null && !listResultadosLocales.get(position).getCp().equals("") && !listResultadosLocales.get(position).getCp().equals("null")){
			  direccion+="\n" + listResultadosLocales.get(position).getCp(); 
		  }
		  
		  if(listResultadosLocales.get(position).getPoblacion()!=null && !listResultadosLocales.get(position).getPoblacion().equals("") && !listResultadosLocales.get(position).getPoblacion().equals("null")){
			  // Any newline already in the text, whether from the postal code or from the street
			  // itself, makes the town join the last line after a space instead of starting a new
			  // one.
			  if(direccion!=null && direccion.contains("\n")){
				  direccion+=" ";
			  }else{
				  direccion+="\n";
			  }
			  
			  direccion+=listResultadosLocales.get(position).getPoblacion();
		  }
		  // Fin de compponer la direccion
		  
		  holder.descripcion.setText(direccion);
		  // Visibility follows the raw street value only, so a row whose street is empty also
		  // hides any postal code and town appended to it.
		  if(listResultadosLocales.get(position).getDireccion(mapaActivity)!=null && !listResultadosLocales.get(position).getDireccion(mapaActivity).equals("")){
			  holder.descripcion.setVisibility(View.VISIBLE);
		  }else{
			  holder.descripcion.setVisibility(View.GONE);
		  }
		  
		  // The icon is hidden on every row; nothing in this adapter makes it visible.
		  holder.imageMapaItemIcoCentroPropio.setVisibility(View.GONE);
		  
		  // Distance needs both coordinates, the device position, and more than position entries
		  // in the activity's workshops. It is measured from the marker's position.
		  if(listResultadosLocales.get(position).getLatitud()!=null &&	!listResultadosLocales.get(position).getLatitud().equals("") && listResultadosLocales.get(position).getLongitud()!=null && !listResultadosLocales.get(position).getLongitud().equals("") && mapaActivity.obtenerPosicionPropia()!=null && mapaActivity.talleres!=null && mapaActivity.talleres.size()>position){
			  holder.distancia.setText(mapaActivity.getResources().getString(R.string.mapaDistancia) + " " + mapaActivity.formatearDistancia(mapaActivity.calcularDistancia(listResultadosLocales.get(position).getMarker().getPosition())));
			  holder.distancia.setVisibility(View.VISIBLE);
		  }else{
			  holder.distancia.setVisibility(View.GONE);
		  }
	  
	  return convertView;
	 }
	 
	 /**
	  * Caches the four child views found at inflation so rebinding skips findViewById.
	  */
	 public class HolderResultado {
		 public TextView texto;
		 public TextView descripcion;
		 public TextView distancia;
		 public ImageView imageMapaItemIcoCentroPropio;
	 }
}

/*
 * Shows promotion subcategories in a list, one row per model, with the subcategory name as the
 * first line and its description as the second, both read with the activity as argument. Each row
 * is inflated only when no recycled view is offered, its text views are cached in a holder stored
 * as the view's tag, and every later call rebinds through that holder.
 */
package es.privitor.quadre_targobank.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.privitor.quadre_targobank.R;
import es.privitor.quadre_targobank.models.SubcategoriaPromocionesModel;

import java.util.List;

public class SublistadoPromocionesAdapter extends ArrayAdapter<SubcategoriaPromocionesModel> {

	private List<SubcategoriaPromocionesModel> elementos;
	private Activity activity;
	
	public SublistadoPromocionesAdapter(Context context, List<SubcategoriaPromocionesModel> vec) {
		super(context, R.layout.menu_child_item, R.id.textView1, vec);
		// The context must be an Activity; any other Context makes this cast throw
		// ClassCastException.
		this.activity=(Activity) context;
		this.elementos=vec;
	}

	
	
	@Override
	public int getCount() {
		// A null list is reported as zero rows, so the list shows nothing instead of failing.
		return elementos != null ? elementos.size() : 0;
	 }

	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	  HolderSubcategoriaPromociones holder = null;
	  if (convertView == null) {
	   LayoutInflater inflater = activity.getLayoutInflater();
	   holder = new HolderSubcategoriaPromociones();
	   // This row layout replaces the one given to ArrayAdapter; with a null parent the root's XML
	   // width and height are not applied.
	   convertView = inflater.inflate(R.layout.mapa_listado_item, null);
	   holder.texto = (TextView) convertView.findViewById(R.id.textView1);
	   holder.descripcion = (TextView) convertView.findViewById(R.id.textView2);
	   
	   convertView.setTag(holder);
	   // The row stays non-clickable so taps reach the ListView's item click listener.
	   convertView.setClickable(false);

	  } else {
	   holder = (HolderSubcategoriaPromociones) convertView.getTag();
	  }
	  
	  // A recycled row is rebound every time, even for the position it last showed.
		  holder.texto.setText(elementos.get(position).getNombreSubCategoria(activity));
		  // The name line is hidden for a null or empty name, leaving only the description
		  // visible.
		  if(elementos.get(position).getNombreSubCategoria(activity)!=null && !elementos.get(position).getNombreSubCategoria(activity).equals("")){
			  holder.texto.setVisibility(View.VISIBLE);
		  }else{
			  holder.texto.setVisibility(View.GONE);
		  }
		  
		  holder.descripcion.setText(elementos.get(position).getDescripcionSubCategoria(activity));
		  // The description line collapses the same way, so a row with only a name shows a single
		  // line.
		  if(elementos.get(position).getDescripcionSubCategoria(activity)!=null && !elementos.get(position).getDescripcionSubCategoria(activity).equals("")){
			  holder.descripcion.setVisibility(View.VISIBLE);
		  }else{
			  holder.descripcion.setVisibility(View.GONE);
		  }

	  
	  return convertView;
	 }
	 
	 /**
	  * Caches the two text views found at inflation for reuse on recycled rows.
	  */
	 public class HolderSubcategoriaPromociones {
		 public TextView texto;
		 public TextView descripcion;
	 }   
     
}

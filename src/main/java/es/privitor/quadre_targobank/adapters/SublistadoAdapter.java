/*
 * Shows subcategories in a list, one row per model, with the subcategory name on the first line
 * and its on-screen info text on the second, both read with the activity as argument. Rows are
 * inflated once, their two text views cached in a holder kept in the view's tag, and recycled rows
 * reuse that holder when rebound.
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
import es.privitor.quadre_targobank.models.SubcategoriaModel;

import java.util.List;

public class SublistadoAdapter extends ArrayAdapter<SubcategoriaModel> {

	private List<SubcategoriaModel> elementos;
	private Activity activity;
	
	public SublistadoAdapter(Context context, List<SubcategoriaModel> vec) {
		super(context, R.layout.menu_child_item, R.id.textView1, vec);
		// Only an Activity works as context here; anything else makes the cast throw
		// ClassCastException.
		this.activity=(Activity) context;
		this.elementos=vec;
	}

	
	
	@Override
	public int getCount() {
		// A null list is treated as empty, giving zero rows.
		return elementos != null ? elementos.size() : 0;
	 }

	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	  HolderSubcategoria holder = null;
	  if (convertView == null) {
	   LayoutInflater inflater = activity.getLayoutInflater();
	   holder = new HolderSubcategoria();
	   // The layout inflated here is not the one given to ArrayAdapter; inflating without a parent
	   // drops the root's XML layout width and height.
	   convertView = inflater.inflate(R.layout.mapa_listado_item, null);
	   holder.texto = (TextView) convertView.findViewById(R.id.textView1);
	   holder.descripcion = (TextView) convertView.findViewById(R.id.textView2);
	   
	   convertView.setTag(holder);
	   // A non-clickable row keeps the ListView's item click handling working.
	   convertView.setClickable(false);

	  } else {
	   holder = (HolderSubcategoria) convertView.getTag();
	  }
	  
	  // A recycled row is rebound every time, even for the position it last showed.
		  holder.texto.setText(elementos.get(position).getNombreSubcategoria(activity));
		  // A null or empty name hides the first line so the info text moves up.
		  if(elementos.get(position).getNombreSubcategoria(activity)!=null && !elementos.get(position).getNombreSubcategoria(activity).equals("")){
			  holder.texto.setVisibility(View.VISIBLE);
		  }else{
			  holder.texto.setVisibility(View.GONE);
		  }
		  
		  holder.descripcion.setText(elementos.get(position).getInfoEnPantalla(activity));
		  // The info line is likewise hidden when its text is null or empty, leaving a one-line
		  // row.
		  if(elementos.get(position).getInfoEnPantalla(activity)!=null && !elementos.get(position).getInfoEnPantalla(activity).equals("")){
			  holder.descripcion.setVisibility(View.VISIBLE);
		  }else{
			  holder.descripcion.setVisibility(View.GONE);
		  }

	  
	  return convertView;
	 }
	 
	 /**
	  * Keeps both text views from the first inflation so rebinding needs no lookups.
	  */
	 public class HolderSubcategoria {
		 public TextView texto;
		 public TextView descripcion;
	 }   
     
}

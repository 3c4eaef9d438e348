/*
 * Shows promotions in a list, one row per model, with the promotion's name as the first line and
 * its description as the second, both read with the activity as argument. Each row is inflated
 * once, its text views kept in a holder stored as the view's tag, and recycled rows are rebound
 * through that holder.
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
import es.privitor.quadre_targobank.models.PromocionModel;

import java.util.List;

public class PromocionesAdapter extends ArrayAdapter<PromocionModel> {

	private List<PromocionModel> elementos;
	private Activity activity;
	
	public PromocionesAdapter(Context context, List<PromocionModel> vec) {
		super(context, R.layout.menu_child_item, R.id.textView1, vec);
		// The cast throws ClassCastException unless the context is an Activity.
		this.activity=(Activity) context;
		this.elementos=vec;
	}

	
	
	@Override
	public int getCount() {
		// A null list yields zero rows instead of an exception.
		return elementos != null ? elementos.size() : 0;
	 }

	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	  HolderPromocion holder = null;
	  if (convertView == null) {
	   LayoutInflater inflater = activity.getLayoutInflater();
	   holder = new HolderPromocion();
	   // getView inflates its own row layout here rather than the one given to ArrayAdapter; with
	   // no parent, the root's layout width and height from XML are not applied.
	   convertView = inflater.inflate(R.layout.mapa_listado_item, null);
	   holder.texto = (TextView) convertView.findViewById(R.id.textView1);
	   holder.descripcion = (TextView) convertView.findViewById(R.id.textView2);
	   
	   convertView.setTag(holder);
	   // Leaving the row non-clickable lets the ListView deliver item clicks.
	   convertView.setClickable(false);

	  } else {
	   holder = (HolderPromocion) convertView.getTag();
	  }
	  
	  // A recycled row is rebound every time, even for the position it last showed.
		  holder.texto.setText(elementos.get(position).getNombrePromocion(activity));
		  // The name line is hidden when the name is null or empty, leaving only the description.
		  if(elementos.get(position).getNombrePromocion(activity)!=null && !elementos.get(position).getNombrePromocion(activity).equals("")){
			  holder.texto.setVisibility(View.VISIBLE);
		  }else{
			  holder.texto.setVisibility(View.GONE);
		  }
		  
		  holder.descripcion.setText(elementos.get(position).getDescripcionPromocion(activity));
		  // An empty or null description collapses the second line, so the row shows the name
		  // alone.
		  if(elementos.get(position).getDescripcionPromocion(activity)!=null && !elementos.get(position).getDescripcionPromocion(activity).equals("")){
			  holder.descripcion.setVisibility(View.VISIBLE);
		  }else{
			  holder.descripcion.setVisibility(View.GONE);
		  }

	  
	  return convertView;
	 }
	 
	 /**
	  * Holds the row's two text views, filled once at inflation.
	  */
	 public class HolderPromocion {
		 public TextView texto;
		 public TextView descripcion;
	 }   
     
}

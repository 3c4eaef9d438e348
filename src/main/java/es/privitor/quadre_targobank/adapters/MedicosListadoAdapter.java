/*
 * Fills a list with detail elements, one row per model, showing two text lines taken from
 * getTitulo1 and getTitulo2 of the model, each called with the activity. Each row is inflated
 * once, its two text views cached in a holder stored as the view's tag, and later calls reuse
 * them.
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
import es.privitor.quadre_targobank.models.DetalleElementoModel;

import java.util.List;

public class MedicosListadoAdapter extends ArrayAdapter<DetalleElementoModel> {

	private List<DetalleElementoModel> elementos;
	private Activity activity;
	
	public MedicosListadoAdapter(Context context, List<DetalleElementoModel> vec) {
		super(context, R.layout.menu_child_item, R.id.textView1, vec);
		// Any context that is not an Activity makes this cast throw ClassCastException.
		this.activity=(Activity) context;
		this.elementos=vec;
	}

	
	
	@Override
	public int getCount() {
		// A null list counts as zero rows instead of failing.
		return elementos != null ? elementos.size() : 0;
	 }

	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	  HolderMedico holder = null;
	  if (convertView == null) {
	   LayoutInflater inflater = activity.getLayoutInflater();
	   holder = new HolderMedico();
	   // The row layout inflated here differs from the one given to ArrayAdapter; with no parent,
	   // its root layout width and height are not applied.
	   convertView = inflater.inflate(R.layout.mapa_listado_item, null);
	   holder.texto = (TextView) convertView.findViewById(R.id.textView1);
	   holder.descripcion = (TextView) convertView.findViewById(R.id.textView2);
	   
	   convertView.setTag(holder);
	   // A non-clickable row lets the ListView handle item clicks itself.
	   convertView.setClickable(false);

	  } else {
	   holder = (HolderMedico) convertView.getTag();
	  }
	  
	  // A recycled row is rebound every time, even for the position it last showed.
		  holder.texto.setText(elementos.get(position).getTitulo1(activity));
		  // Each line is hidden when its text is null or empty, so a row with only a first title
		  // shows as a single line.
		  if(elementos.get(position).getTitulo1(activity)!=null && !elementos.get(position).getTitulo1(activity).equals("")){
			  holder.texto.setVisibility(View.VISIBLE);
		  }else{
			  holder.texto.setVisibility(View.GONE);
		  }
		  
		  holder.descripcion.setText(elementos.get(position).getTitulo2(activity));
		  if(elementos.get(position).getTitulo2(activity)!=null && !elementos.get(position).getTitulo2(activity).equals("")){
			  holder.descripcion.setVisibility(View.VISIBLE);
		  }else{
			  holder.descripcion.setVisibility(View.GONE);
		  }

	  
	  return convertView;
	 }
	 
	 /**
	  * Holds the two text views so findViewById runs only when a row is first inflated.
	  */
	 public class HolderMedico {
		 public TextView texto;
		 public TextView descripcion;
	 }
}

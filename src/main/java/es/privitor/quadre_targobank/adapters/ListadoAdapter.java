/*
 * Shows a list of CategoriaModel items as rows with a name and an extended description, hiding
 * whichever text view has nothing to show. A new row is inflated only when no view is offered for
 * reuse, and its two text views are cached in a HolderCategoria stored as the view's tag, so
 * recycled rows skip the lookups.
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
import es.privitor.quadre_targobank.models.CategoriaModel;

import java.util.List;

public class ListadoAdapter extends ArrayAdapter<CategoriaModel> {

	private Activity activity;
	private List<CategoriaModel> elementos;
	
	public ListadoAdapter(Context context, List<CategoriaModel> elementos) {
		super(context, R.layout.menu_child_item, R.id.textView1, elementos);
		// The context must be an Activity; it is cast here and later supplies the layout inflater
		// and the context passed to the model getters.
		this.activity = (Activity) context;
		this.elementos = elementos;
	}
	
	public int getCount() {
		// A null list reports zero rows instead of failing.
		return elementos != null ? elementos.size() : 0;
	}

	public View getView(int posicion, View view, ViewGroup parent) {
		HolderCategoria holder;
		
		if (view == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			
			holder = new HolderCategoria();
			
			view = inflater.inflate(R.layout.mapa_listado_item, null);
			holder.texto = (TextView) view.findViewById(R.id.textView1);
			holder.descripcion = (TextView) view.findViewById(R.id.textView2);
			
			view.setTag(holder);
			view.setClickable(false);
		} else {
			holder = (HolderCategoria) view.getTag();
		}
		
		// A recycled row is rebound every time, even for the position it last showed.
			holder.texto.setText(elementos.get(posicion).getNombreCategoria(activity));
			// A null or empty name hides the view with GONE so the row collapses. A non-empty one
			// sets VISIBLE explicitly, which also restores a recycled row that was hidden earlier.
			if (elementos.get(posicion).getNombreCategoria(activity) != null &&
					!elementos.get(posicion).getNombreCategoria(activity).equals("")) {
				holder.texto.setVisibility(View.VISIBLE);
			} else {
				holder.texto.setVisibility(View.GONE);
			}
			
			// The extended description follows the same rule: it is set, then shown only when
			// non-null and non-empty.
			holder.descripcion.setText(elementos.get(posicion).getDescAmpliada(activity));
			if (elementos.get(posicion).getDescAmpliada(activity) != null &&
					!elementos.get(posicion).getDescAmpliada(activity).equals("")) {
				holder.descripcion.setVisibility(View.VISIBLE);
			} else {
				holder.descripcion.setVisibility(View.GONE);
			}
		
		return view;
	}
	
	public class HolderCategoria {
		public TextView texto;
		public TextView descripcion;
	}

}

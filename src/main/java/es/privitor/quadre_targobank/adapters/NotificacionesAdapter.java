/*
 * Lists notification messages, showing title, body, a formatted date and read state, and picks a
 * separator for each row from its read state and that of the row above. The adapter shares its
 * list with ArrayAdapter and keeps one date formatter for all rows. Rows are inflated once and
 * cached in a holder in the view's tag. Both read-state branches set the same icon, background and
 * text colors, so a recycled row keeps nothing from its last use.
 */
package es.privitor.quadre_targobank.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.privitor.quadre_targobank.R;
import es.privitor.quadre_targobank.models.NotificacionMensajeModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class NotificacionesAdapter extends ArrayAdapter<NotificacionMensajeModel> {

	private List<NotificacionMensajeModel> elementos;
	private Activity activity;
	private SimpleDateFormat sdf;
	
	public NotificacionesAdapter(Context context, List<NotificacionMensajeModel> vec) {
		super(context, R.layout.menu_child_item, R.id.textView1, vec);
		// Any context that is not an Activity makes this cast throw ClassCastException.
		this.activity=(Activity) context;
		this.elementos=vec;
		// Locale.US keeps digits and separators fixed whatever the device language; the pattern
		// gives day-month-year followed by 24-hour time with seconds.
		this.sdf=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
	}

	
	
	@Override
	public int getCount() {
		// A null list counts as zero rows instead of failing.
		return elementos != null ? elementos.size() : 0;
	 }

	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	  Holder holder = null;
	  if (convertView == null) {
	   LayoutInflater inflater = activity.getLayoutInflater();
	   holder = new Holder();
	   // Inflated with no parent, so the root's XML layout width and height are not applied as
	   // layout parameters.
	   convertView = inflater.inflate(R.layout.notificacion_item, null);
	   holder.texto = (TextView) convertView.findViewById(R.id.textView1);
	   holder.descripcion = (TextView) convertView.findViewById(R.id.textView2);
	   holder.textfecha = (TextView) convertView.findViewById(R.id.textfecha);
	   holder.imageLeido = (ImageView) convertView.findViewById(R.id.imageLeido);
	   holder.layoutSeparador = (LinearLayout) convertView.findViewById(R.id.layoutSeparador);
	   holder.layoutSeparadorNoLeidos = (LinearLayout) convertView.findViewById(R.id.layoutSeparadorNoLeidos);
	   
	   convertView.setTag(holder);
	   // A non-clickable row leaves item clicks to the ListView.
	   convertView.setClickable(false);

	  } else {
	   holder = (Holder) convertView.getTag();
	  }
	  
	  // A recycled row is rebound every time, even for the position it last showed.
		  holder.texto.setText(elementos.get(position).getTitulo());
		  holder.descripcion.setText(elementos.get(position).getCuerpo());
		  
		  Date fechaReal=elementos.get(position).getFechaDate();
		  
		  // Conversion al timezone del dispositivo, sobre una copia para no alterar la fecha del modelo
		  String texto="";
		  try{
			  // The device zone's offset at that instant, daylight saving included, is added to
			  // the millis before formatting; an offset of one hour adds 3,600,000 ms. A null date
			  // throws here and the catch leaves the date text empty.
			  Date fechaLocal=new Date(fechaReal.getTime() + TimeZone.getDefault().getOffset( fechaReal.getTime() ));
			  texto=sdf.format(fechaLocal);
		  }catch(Exception e){
			  texto="";
		  }
		  // fin conversion fecha
		  
		  holder.textfecha.setText(texto);
		  
		  // Comparing through the constant's equals means a null read value takes the unread
		  // branch instead of throwing.
		  if(NotificacionMensajeModel.MENSAJE_LEIDO.equals(elementos.get(position).getLeido())){
			  holder.imageLeido.setVisibility(View.VISIBLE);
			  		  
			  convertView.setBackgroundColor(activity.getResources().getColor(R.color.fondoItemColor));
			  holder.textfecha.setTextColor(activity.getResources().getColor(R.color.textoNotificacionFecha));
			  holder.texto.setTextColor(activity.getResources().getColor(R.color.textoNotificacionTituloLeido));
		  }else{
			  holder.imageLeido.setVisibility(View.GONE);

			  convertView.setBackgroundColor(activity.getResources().getColor(R.color.fondoItemLeidoColor));
			  holder.textfecha.setTextColor(activity.getResources().getColor(R.color.buttonTextColor));
			  holder.texto.setTextColor(activity.getResources().getColor(R.color.textoNotificacionTituloNoLeido));
		  }
		  
		  // The first row never has a separator. Later rows get the plain separator only when both
		  // they and the row above are read (value 1), otherwise the unread one; for read values
		  // 0, 0, 1, 1 rows one and two get the unread separator and row three the plain one.
		  if(position==0){
			  holder.layoutSeparador.setVisibility(View.GONE);
			  holder.layoutSeparadorNoLeidos.setVisibility(View.GONE);
		  }else{
			  if(elementos.get(position).getLeido()==1 && elementos.get(position-1).getLeido()==1){
				  holder.layoutSeparador.setVisibility(View.VISIBLE);
				  holder.layoutSeparadorNoLeidos.setVisibility(View.GONE);
			  }else{
				  holder.layoutSeparador.setVisibility(View.GONE);
				  holder.layoutSeparadorNoLeidos.setVisibility(View.VISIBLE);
			  }
		  }
	  
	  return convertView;
	 }
	 
	 /**
	  * Caches the six child views found at inflation so each rebind avoids findViewById.
	  */
	 public class Holder {
		 public TextView texto;
		 public TextView descripcion;
		 public TextView textfecha;
		 public ImageView imageLeido;
		 public LinearLayout layoutSeparador;
		 public LinearLayout layoutSeparadorNoLeidos;
	 }   
     
}

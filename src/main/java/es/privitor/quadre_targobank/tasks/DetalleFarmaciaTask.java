/*
 * Loads the detail of one pharmacy in the background and fills the detail panel with it.
 * onPreExecute fades in the progress overlay and writes the name and address the model already
 * has. doInBackground requests the detail URL built from the pharmacy's reference and replaces the
 * model with the parser's result. onPostExecute fades the overlay out and, for a non-null model,
 * sets the phone button's text and wires the dial and add-contact buttons.
 */
package es.privitor.quadre_targobank.tasks;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.privitor.quadre_targobank.MapaActivity;
import es.privitor.quadre_targobank.R;
import es.privitor.quadre_targobank.constants.QuadreConstants;
import es.privitor.quadre_targobank.models.FarmaciaModel;
import es.privitor.quadre_targobank.models.ResultadoGetModel;
import es.privitor.quadre_targobank.parsers.QuadreParser;
import es.privitor.quadre_targobank.utils.HttpUtil;

import org.json.JSONException;

public class DetalleFarmaciaTask extends AsyncTask<String, Integer, Integer> {

	private MapaActivity mapaActivity;
	/**
	 * Replaced by the parsed detail in doInBackground and read again at click time by the button
	 * listeners.
	 */
	private FarmaciaModel farmacia;
	
	private ResultadoGetModel resultado;	
    
    /**
     * Result codes returned by doInBackground to onPostExecute.
     */
    private int ERROR_NINGUNO = 0;	
    private int ERROR_EXCEPCION = 1;
    private int ERROR_JSON = 2;
	
	private LinearLayout layoutProgress;
	
	private Animation animateFadeIn;
	private Animation animateFadeOut;
	
	public DetalleFarmaciaTask(MapaActivity mapaActivity, FarmaciaModel farmacia, LinearLayout layoutProgress) {
		this.mapaActivity = mapaActivity;
		this.farmacia = farmacia;
		
		this.layoutProgress = layoutProgress;
		
		this.animateFadeIn = AnimationUtils.loadAnimation(this.mapaActivity, R.anim.fade_in);
		this.animateFadeOut = AnimationUtils.loadAnimation(this.mapaActivity, R.anim.fade_out);
	}
	
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(this.layoutProgress.getVisibility()!=View.VISIBLE) {
			
			this.animateFadeIn.setAnimationListener(new Animation.AnimationListener() {
			    public void onAnimationStart(Animation animation) {
                    layoutProgress.setVisibility(View.VISIBLE);
			    }
			    public void onAnimationRepeat(Animation animation) { }
			    public void onAnimationEnd(Animation animation) {
			           // A task that finished while the overlay faded in leaves it hidden.
			           layoutProgress.setVisibility(getStatus() == Status.FINISHED ? View.GONE : View.VISIBLE);
			    }
			 });
			
			this.layoutProgress.setAnimation(this.animateFadeIn);
		}

        // Name and address come from the model passed in, so they show before the request
        // completes.
        TextView textNombre = (TextView) this.mapaActivity.findViewById(R.id.textFarmaciaDetalleNombre);        	
        textNombre.setText(this.farmacia.getNombre());
        
        TextView textDireccion = (TextView) this.mapaActivity.findViewById(R.id.textFarmaciaDetalleDireccion);        	
        textDireccion.setText(this.farmacia.getDireccion());
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		
		// Instanciar la clase.
		HttpUtil httpUtil = new HttpUtil();
		
		try {
			// Obtener respuesta de la web.
			this.resultado = null;
			// The #reference# placeholder is replaced with this pharmacy's reference.
			this.resultado = httpUtil.getS(QuadreConstants.URL_FARMACIA_DETALLE[2].replace("#reference#", this.farmacia.getReference()), this.mapaActivity);
			try {
				// The parser receives the current model, and its return value becomes the field;
				// if it throws, the field keeps the model passed in.
				this.farmacia = QuadreParser.string2farmaciaDetalle(resultado.getRespuesta().toString(), this.farmacia);

			} catch (JSONException e) {
				return this.ERROR_JSON;
			}

		} catch (Exception e) {
			return this.ERROR_EXCEPCION;
		}
		
		// Si no se ha avandonado la ejecucion, salimos con exito.	
		return this.ERROR_NINGUNO;
	}
	
    /**
     * On either error code the field still holds the model passed in, so the buttons are wired
     * with the data it already had.
     */
    protected void onPostExecute(Integer error) {
        super.onPostExecute(error);
        
        if(this.layoutProgress.getVisibility() == View.VISIBLE) {
        	
        	this.animateFadeOut.setAnimationListener(new Animation.AnimationListener() {
			    public void onAnimationStart(Animation animation) {
			    	layoutProgress.setVisibility(View.VISIBLE);
			    }
			    public void onAnimationRepeat(Animation animation) { }
			    public void onAnimationEnd(Animation animation) {
			    	layoutProgress.setVisibility(View.GONE);
			    }
			 });
			
        	this.layoutProgress.setAnimation(this.animateFadeOut);
        }
        
        // The phone and contact buttons are wired only when a model is present.
        if(this.farmacia!=null) {
        	
            Button telefono = (Button) this.mapaActivity.findViewById(R.id.buttonFarmaciaDetalleTelefono);
            telefono.setText(this.farmacia.getTelefono());
            
            telefono.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
					
                    // Read when the button is tapped, so it uses the model held at that moment.
                    String number = DetalleFarmaciaTask.this.farmacia.getTelefono(); 
					
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_DIAL);
					// Uri.encode escapes the number, so "91 123" becomes "tel:91%20123".
					intent.setData(Uri.parse("tel:" + Uri.encode(number)));
					try {
					    DetalleFarmaciaTask.this.mapaActivity.startActivity(intent);
					} catch(ActivityNotFoundException e) {
						// Try creating a contact
						Intent intentAdd = new Intent(Intents.Insert.ACTION);
						intentAdd.setType(ContactsContract.Contacts.CONTENT_TYPE);
						intentAdd.putExtra(Intents.Insert.NAME, "targobank - " + farmacia.getNombre());
						intentAdd.putExtra(Intents.Insert.PHONE, number);
						DetalleFarmaciaTask.this.mapaActivity.startActivity(intentAdd);
					}
                }
            });
            
            ImageButton addContact = (ImageButton) this.mapaActivity.findViewById(R.id.buttonFarmaciaDetalleAgregar);
            addContact.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
					// Opens the contact insert screen prefilled with the name, phone and address.
					Intent intent = new Intent(Intents.Insert.ACTION);
					intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
					intent.putExtra(Intents.Insert.NAME, DetalleFarmaciaTask.this.farmacia.getNombre());
					intent.putExtra(Intents.Insert.PHONE, DetalleFarmaciaTask.this.farmacia.getTelefono());
					intent.putExtra(Intents.Insert.POSTAL, DetalleFarmaciaTask.this.farmacia.getDireccion());
					DetalleFarmaciaTask.this.mapaActivity.startActivity(intent);					
                }
            });
        }
        
    }
}

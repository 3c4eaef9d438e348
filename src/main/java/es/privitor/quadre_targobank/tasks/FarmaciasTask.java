/*
 * Fetches pharmacies, or petrol stations when the flag is false, near a given latitude and
 * longitude and shows them as markers on a GoogleMap. onPreExecute fades in the progress panel.
 * doInBackground fills the URL template, fetches it and stores the parsed list directly in
 * mapaActivity.farmacias. onPostExecute fades the progress out and then either calls
 * mostrarMarcadores or shows a zero count and a toast. mostrarMarcadores replaces all markers,
 * links each model to its marker, updates the result labels, installs click handlers and recenters
 * the map.
 */
package es.privitor.quadre_targobank.tasks;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import es.privitor.quadre_targobank.MapaActivity;
import es.privitor.quadre_targobank.R;
import es.privitor.quadre_targobank.adapters.MapaInfoAdapter;
import es.privitor.quadre_targobank.constants.QuadreConstants;
import es.privitor.quadre_targobank.models.FarmaciaModel;
import es.privitor.quadre_targobank.models.ResultadoGetModel;
import es.privitor.quadre_targobank.parsers.QuadreParser;
import es.privitor.quadre_targobank.utils.HttpUtil;

import java.util.List;

import org.json.JSONException;

public class FarmaciasTask extends AsyncTask<String, Integer, Integer> {
	
	private MapaActivity mapaActivity;
	private GoogleMap mapa;
	private String latitud;
	private String longitud;
	private ResultadoGetModel resultado;
	/**
	 * Codes returned by doInBackground and matched in onPostExecute: 0 success, 1 any non-JSON
	 * exception, 2 parse failure.
	 */
	private int ERROR_NINGUNO = 0;
	private int ERROR_EXCEPCION = 1;
	private int ERROR_JSON = 2;
	/**
	 * Selects URL_FARMACIAS when true and URL_GASOLINERAS otherwise; both arrays are read at index
	 * 2.
	 */
	private boolean farmacias;
	private LinearLayout layoutProgress;
	private Animation animateFadeIn;
	private Animation animateFadeOut;
	
	public FarmaciasTask(MapaActivity mapaActivity, GoogleMap mapa, String latitud, String longitud, LinearLayout layoutProgress, boolean farmacias){
		this.mapaActivity = mapaActivity;
		this.mapa = mapa;
		this.latitud = latitud;
		this.longitud = longitud;
		this.layoutProgress = layoutProgress;
		this.animateFadeIn = AnimationUtils.loadAnimation(mapaActivity, R.anim.fade_in);
		this.animateFadeOut = AnimationUtils.loadAnimation(mapaActivity, R.anim.fade_out);
		this.farmacias = farmacias;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The progress panel ends VISIBLE when the fade-in finishes, unless the task has finished by
		// then. It is only animated if it is not already visible.
		if(layoutProgress.getVisibility()!=View.VISIBLE){
			animateFadeIn.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation arg0) {
					layoutProgress.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				@Override
				public void onAnimationEnd(Animation arg0) {
					layoutProgress.setVisibility(getStatus() == Status.FINISHED ? View.GONE : View.VISIBLE);
				}
			});
			layoutProgress.setAnimation(animateFadeIn);
		}
	}

	@Override
	protected Integer doInBackground(String... arg0) {
		
		HttpUtil httpUtil = new HttpUtil();
		try {
			String url = "";
			if(farmacias){
				url = QuadreConstants.URL_FARMACIAS[2];
			} else {
				url = QuadreConstants.URL_GASOLINERAS[2];
			}
			// Latitude and longitude are inserted exactly as the strings passed to the
			// constructor, with no formatting.
			url = url.replace("#latitud#", latitud);
			url = url.replace("#longitud#", longitud);
			resultado = httpUtil.getS(url, mapaActivity);
			try {
				// The list is written into the activity's field from the worker thread and read
				// back from there in onPostExecute. On a parse failure the assignment does not
				// happen and the field keeps its earlier value.
				mapaActivity.farmacias = QuadreParser.string2farmacias(resultado.getRespuesta().toString());
			} catch (JSONException e) {
				return ERROR_JSON;
			}
		} catch (Exception e) {
			return ERROR_EXCEPCION;
		}
		
		return ERROR_NINGUNO;
	}

	@Override
	protected void onPostExecute(Integer resultado) {
		super.onPostExecute(resultado);
		if(layoutProgress.getVisibility()==View.VISIBLE){
			animateFadeOut.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation arg0) {
					layoutProgress.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				@Override
				public void onAnimationEnd(Animation arg0) {
					layoutProgress.setVisibility(View.GONE);
				}
			});
			layoutProgress.setAnimation(animateFadeOut);
		}
		if(resultado==ERROR_NINGUNO){
			if(mapaActivity.farmacias!=null && !mapaActivity.farmacias.isEmpty()){
				mostrarMarcadores(mapaActivity.farmacias);
			} else {
				// The secondary label is updated only when the search is not based on the user's
				// own position; the main count always shows zero.
				if(!mapaActivity.utilizandoPosicionPropia){
					mapaActivity.textNumeroResultadosPlus.setText("0 "+mapaActivity.getResources().getString(R.string.mapaNumeroResultadosFarmacias));
				}
				mapaActivity.textNumeroResultados.setText("0 "+mapaActivity.getResources().getString(R.string.mapaNumeroResultadosFarmacias));
				Toast.makeText(mapaActivity, R.string.comun_no_resultados, Toast.LENGTH_LONG).show();
			}
		} else if(resultado==ERROR_EXCEPCION){
			Toast.makeText(mapaActivity, R.string.comun_no_internet, Toast.LENGTH_LONG).show();
		} else if(resultado==ERROR_JSON){
			Toast.makeText(mapaActivity, R.string.comun_error_json, Toast.LENGTH_LONG).show();
		}
	}
	
	private void mostrarMarcadores(List<FarmaciaModel> farmacias){
		if(layoutProgress.getVisibility()==View.VISIBLE){
			animateFadeOut.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation arg0) {
					layoutProgress.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				@Override
				public void onAnimationEnd(Animation arg0) {
					layoutProgress.setVisibility(View.GONE);
				}
			});
			layoutProgress.setAnimation(animateFadeOut);
		}
		// Every marker is removed by clear(), so the selected marker is reset first because it
		// would refer to a marker no longer on the map.
		mapaActivity.selectedMarker = null;
		mapa.clear();
		// The icon is decoded once and shared by all markers.
		BitmapDescriptor iconFarmacias = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(mapaActivity.getResources(), R.drawable.mapa_pin_azul));
        for(int i=0;i<farmacias.size();i++){
        	// Coordinates are strings in the model and are parsed here; a value Double.parseDouble
        	// rejects throws NumberFormatException from this method.
        	LatLng pointLatLng = new LatLng(Double.parseDouble(farmacias.get(i).getLatitud()), Double.parseDouble(farmacias.get(i).getLongitud()));
        	MarkerOptions marker = new MarkerOptions().position(pointLatLng);
        	marker.icon(iconFarmacias);
        	marker.title(farmacias.get(i).getNombre());
        	Marker farmaciaMarker = mapa.addMarker(marker);
            // Each model keeps a reference to the marker created for it.
            farmacias.get(i).setMarker(farmaciaMarker);
        }
        // For search text "X" and place "Y" the label becomes "X", a newline, then the "centers
        // near" string and "Y"; with no search text only the second line is shown.
        if(!mapaActivity.utilizandoPosicionPropia){
	        if(mapaActivity.editBusqueda.getText()!=null && !mapaActivity.editBusqueda.getText().toString().equals("")){
	        	mapaActivity.textNumeroResultadosPlus.setText(mapaActivity.editBusqueda.getText().toString()+"\n"+mapaActivity.getResources().getString(R.string.mapaCentrosCercaDe)+" "+mapaActivity.editDonde.getText().toString());
	        } else {
	        	mapaActivity.textNumeroResultadosPlus.setText(mapaActivity.getResources().getString(R.string.mapaCentrosCercaDe)+" "+mapaActivity.editDonde.getText().toString());
	        }
        }
        // Example: 12 results give "12 " followed by the result label.
        mapaActivity.textNumeroResultados.setText(farmacias.size()+" "+mapaActivity.getResources().getString(R.string.mapaNumeroResultadosFarmacias));
        mapa.setInfoWindowAdapter(new MapaInfoAdapter(mapaActivity.getLayoutInflater(), mapaActivity));
        // Tapping an info window hides it and selects its marker through seleccionarMarcador.
        // Tapping a marker hides the detail panel and returns false, so the map still runs its
        // default handling of centering on the marker and opening its info window.
        mapa.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
     		public void onInfoWindowClick(Marker marker) {
     			marker.hideInfoWindow();
        		mapaActivity.seleccionarMarcador(marker, true, false);
     		}
        });
        mapa.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
	    	public boolean onMarkerClick(Marker marker) {
	    		mapaActivity.ocultarDetalle();
	    		return false;
	    	}
        });
		// Centering runs last, once all markers are on the map.
		mapaActivity.centrarMapa();
	}
	
}

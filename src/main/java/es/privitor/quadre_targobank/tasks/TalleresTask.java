/*
 * Loads the list of workshops for MapaActivity and shows it both as map markers and as a list.
 * onPreExecute runs first: it attaches the progress overlay's fade-in, fixes the URL and, if a
 * response was cached in SharedPreferences, parses it and shows it at once. doInBackground
 * downloads the URL, parses it and caches the raw text. onPostExecute then shows the fresh list or
 * a toast. The talleres field is written on both the main and the background thread, and
 * aplicarResultadosAListado also rewrites MapaActivity's talleres, selectedMarker and result
 * texts.
 */
package es.privitor.quadre_targobank.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import es.privitor.quadre_targobank.adapters.MapaTalleresListadoAdapter;
import es.privitor.quadre_targobank.constants.QuadreConstants;
import es.privitor.quadre_targobank.models.TallerModel;
import es.privitor.quadre_targobank.parsers.TalleresParser;
import es.privitor.quadre_targobank.utils.QuadreUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TalleresTask extends AsyncTask<String, Integer, Integer> {
	
	private MapaActivity mapaActivity;
	private GoogleMap mapa;
	/**
	 * Holds the last parsed list: the cached one from onPreExecute, replaced by the downloaded one
	 * only if parsing succeeds. A null parse also replaces it.
	 */
	private List<TallerModel> talleres;	
	private LinearLayout layoutProgress;
	private ListView listListadoMapa;
	
	private Animation animateFadeIn;
	private Animation animateFadeOut;
	
	private String url;
	/**
	 * Raw response text stored under the URL key, or null when nothing was cached.
	 */
	private String resultadoCacheado;
	
	/**
	 * Status codes returned by doInBackground and matched in onPostExecute.
	 */
	private int ERROR_NINGUNO = 0;
	private int ERROR_EXCEPCION = 1;
	private int ERROR_JSON = 2;
	
	private TalleresParser talleresParser;

	public TalleresTask(MapaActivity mapaActivity, GoogleMap mapa, ListView listListadoMapa, LinearLayout layoutProgress) {
		this.mapaActivity = mapaActivity;
		this.mapa = mapa;		
		this.layoutProgress = layoutProgress;
		this.listListadoMapa = listListadoMapa;
		
		// Both animations are loaded once per task and reused, and each setAnimationListener call
		// replaces the listener set before it.
		this.animateFadeIn = AnimationUtils.loadAnimation(this.mapaActivity, R.anim.fade_in);
		this.animateFadeOut = AnimationUtils.loadAnimation(this.mapaActivity, R.anim.fade_out);		
		
		this.talleresParser = new TalleresParser();
	}	
	
	@Override
	protected void onPreExecute() {
		// The overlay is made VISIBLE only when the fade-in starts, not here.
		if (layoutProgress.getVisibility() != View.VISIBLE) {			
			animateFadeIn.setAnimationListener(new Animation.AnimationListener() {
		        @Override
		        public void onAnimationStart(Animation anim) {
		        	layoutProgress.setVisibility(View.VISIBLE);
		        }
		        @Override
		        public void onAnimationEnd(Animation anim) {
		        	// A task that finished while the overlay faded in leaves it hidden.
		        	layoutProgress.setVisibility(getStatus() == Status.FINISHED ? View.GONE : View.VISIBLE);
		        }
		        @Override
		        public void onAnimationRepeat(Animation animation) {
		        }
			});		
			this.layoutProgress.setAnimation(animateFadeIn);
		}					
		
		super.onPreExecute();
		
		// Examinar si se ha guardado un resultado anteriormente
		this.url = QuadreConstants.URL_TALLERES[2];
		// The "quadre" preferences are shared with doInBackground, which writes to the same key.
		this.resultadoCacheado = mapaActivity.getSharedPreferences("quadre", Context.MODE_PRIVATE).getString(this.url, null);
		
		// Si se ha guardado, procesar y mostrar.
		if (this.resultadoCacheado != null && !this.resultadoCacheado.equals("")) {
			// A parse failure is swallowed and talleres keeps its previous value, which is null on
			// a first run. aplicarResultadosAListado then takes the zero-results branch.
			try {
				this.talleres = this.talleresParser.parse(QuadreUtils.string2is(this.resultadoCacheado));
			} catch (Exception e) {
			}
			
			// Shows the cached list before the download starts, so the map has content even if the
			// network then fails.
			this.aplicarResultadosAListado(this.talleres);
		}
	}

	@Override
	protected Integer doInBackground(String... params) {	
		String resultado = null;
		InputStream is = null;
		
		try {
			// is2String closes the downloaded stream, so only the in-memory copy built next is
			// left to close.
			resultado = QuadreUtils.is2String(this.mapaActivity.downloadUrl(this.url));
			is = QuadreUtils.string2is(resultado);
			this.talleres = this.talleresParser.parse(is);
		} catch (Exception e) {
			// Network and parse errors both end here, skipping the cache write; any cached list
			// already on screen stays.
			return ERROR_EXCEPCION;
		} finally {
			// is is still null if the download or the conversion threw.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {					
					e.printStackTrace();
				}
			}
		}
		
		// Si no ha habido errores, guardar el resultado en SharedPreferences
		if (this.url != null && !this.url.equals("") && this.talleres != null && !this.talleres.isEmpty()) {
			SharedPreferences.Editor editor = this.mapaActivity.getSharedPreferences("quadre", Context.MODE_PRIVATE).edit();
			editor.putString(this.url, resultado);
	    	// commit writes synchronously, which is acceptable because this runs off the UI
	    	// thread.
	    	editor.commit();
		}
				
		// Also returned when the list is null or empty, which onPostExecute then shows as zero
		// results.
		return ERROR_NINGUNO;
	}
	
	@Override
    protected void onPostExecute(Integer resultado) {		
		super.onPostExecute(resultado);
		
		// Ocultar progress bar
		if (this.layoutProgress.getVisibility() == View.VISIBLE) {
			this.animateFadeOut.setAnimationListener(new Animation.AnimationListener() {
		        @Override
		        public void onAnimationStart(Animation anim) {
		        	layoutProgress.setVisibility(View.VISIBLE);
		        }
		        @Override
		        public void onAnimationEnd(Animation anim) {
		        	layoutProgress.setVisibility(View.GONE);
		        }
		        @Override
		        public void onAnimationRepeat(Animation animation) {
		        }
			});	
			this.layoutProgress.setAnimation(this.animateFadeOut);					
		}
		
		// Procesar resultado		
		if (resultado == ERROR_NINGUNO) {						
			this.aplicarResultadosAListado(this.talleres);			
		} else if (resultado == ERROR_EXCEPCION) {				
			Toast.makeText(this.mapaActivity, R.string.comun_no_internet, Toast.LENGTH_LONG).show();				
		} else if (resultado == ERROR_JSON) {			
			Toast.makeText(this.mapaActivity, R.string.comun_error_json, Toast.LENGTH_LONG).show();			
		}
	}
	
	/**
	 * Runs once or twice per task, from onPreExecute when a cache exists and again from
	 * onPostExecute on success, and each run rebuilds the map and the list from scratch.
	 */
	private void aplicarResultadosAListado(final List<TallerModel> listaTalleres) {
		
		// During the call from onPreExecute the fade-in may have been attached but not yet
		// started, so the overlay can still be hidden and this step is skipped.
		if (this.layoutProgress.getVisibility() == View.VISIBLE) {
			this.animateFadeOut.setAnimationListener(new Animation.AnimationListener() {
		        @Override
		        public void onAnimationStart(Animation anim) {
		        	layoutProgress.setVisibility(View.VISIBLE);
		        }
		        @Override
		        public void onAnimationEnd(Animation anim) {
		        	layoutProgress.setVisibility(View.GONE);
		        }
		        @Override
		        public void onAnimationRepeat(Animation animation) {
		        }
			});			
			this.layoutProgress.setAnimation(this.animateFadeOut);
		}
		
		// Borrar marcadores
		this.mapaActivity.selectedMarker = null;
    	mapa.clear();  
    	
    	// Cargar el resultado en el listado
    	this.mapaActivity.talleres = new ArrayList<TallerModel>();
    	
    	if (listaTalleres != null && !listaTalleres.isEmpty()) {
    		// A workshop without both coordinates can't be placed on the map, so it is left out.
    		for (Iterator<TallerModel> it = listaTalleres.iterator(); it.hasNext(); ) {
    			TallerModel taller = it.next();
    			if (taller.getLatitud() == null || taller.getLongitud() == null) {
    				// Removes from the caller's list, so this.talleres shrinks too, and the list
    				// must support Iterator.remove. For example, 5 entries with 2 lacking a
    				// latitude leave 3 markers and a count of 3.
    				it.remove();
    			}
    		}
    		// Ordenar por distancia, si tenemos posicion.
    		if (this.mapaActivity.obtenerPosicionPropia() != null) {
    			for (TallerModel itemActual : listaTalleres) {                            
                    // Examinar distancias
                    if (itemActual.getLatitud() != null && !itemActual.getLatitud().equals("") && 
                            itemActual.getLongitud() != null && !itemActual.getLongitud().equals("")) {                                
                        LatLng latLng = new LatLng(itemActual.getLatitud(),itemActual.getLongitud());
                        // Every entry left after the filter gets its distance before the sort
                        // reads it.
                        itemActual.setDistancia(this.mapaActivity.calcularDistancia(latLng));
                    }   
                }
                                
                // Uses TallerModel's own natural ordering.
                Collections.sort(listaTalleres);             
            }
    		
    		// Asignar este listado de talleres al mismo del mapaActivity para los marcadores con indices
        	this.mapaActivity.talleres = listaTalleres;    		
    		
    		// Poner marcadores en el mapa        	
    		this.mostrarMarcadores(listaTalleres);    		
    		
    		// Montar objeto ListView y adaptador
    		MapaTalleresListadoAdapter mapaListadoAdapter = new MapaTalleresListadoAdapter(mapaActivity, listaTalleres);    		
    		listListadoMapa.setAdapter(mapaListadoAdapter);
            listListadoMapa.setOnItemClickListener(new AdapterView.OnItemClickListener() {    		        		
                @Override
                public void onItemClick(AdapterView<?> listado, View vistaItem, int posicion, long ident) {                      
                    // The adapter was built from this same list, so a row's position is also its
                    // index in mapaActivity.talleres, and mostrarMarcadores has already stored
                    // each marker.
                    mapaActivity.seleccionarMarcador(mapaActivity.talleres.get(posicion).getMarker(), true, false);
                }                        
            }); 
    	} else {    		
    		// A ver si no había posición propia...
    		if (!this.mapaActivity.utilizandoPosicionPropia) {    		
	    		// The headline text is only reset when the search is not based on the own
	    		// position.
	    		this.mapaActivity.textNumeroResultadosPlus.setText("0 " +
	    				this.mapaActivity.getString(R.string.mapaNumeroResultados1) +
	    				"\n" +
	    				this.mapaActivity.getString(R.string.mapaNumeroResultados2));
    		}
    		
    		this.mapaActivity.textNumeroResultados.setText("0 " +
    				this.mapaActivity.getString(R.string.mapaNumeroResultados1) +
    				"\n" +
    				this.mapaActivity.getString(R.string.mapaNumeroResultados2));
    		
    		// Shown only when no list arrived at all. A list that the coordinate filter empties
    		// still goes through the marker branch with a count of 0.
    		Toast.makeText(mapaActivity, R.string.comun_no_resultados, Toast.LENGTH_LONG).show();
    	}
	}
	
	private void mostrarMarcadores(final List<TallerModel> listaTalleres) {
		// Cargar el icono personalizado
		BitmapDescriptor iconoPersonalizado = BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(this.mapaActivity.getResources(), R.drawable.mapa_pin_azul));
		
		// Crear marcadores                		
		for (int i = 0; i < listaTalleres.size(); i++) {	
            // Both coordinates are non-null here, because entries missing either were removed.
            LatLng latLng = new LatLng(listaTalleres.get(i).getLatitud(),
                            listaTalleres.get(i).getLongitud());
            MarkerOptions markerOptions = new MarkerOptions().position(latLng);            
            
            // Poner el nombre del taller como título del marcador.
            markerOptions.title(listaTalleres.get(i).getNombre(this.mapaActivity));
                            
            // Asignar icono personalizado
            markerOptions.icon(iconoPersonalizado);
            
            // Asignar el marcador al mapa.
            Marker marker = this.mapa.addMarker(markerOptions);
            
            // Asociar marcador con este taller.
            listaTalleres.get(i).setMarker(marker);
		}
		
		// Ponemos encima del mapa el texto de la búsqueda.
        // Si es por posición propia, no hace falta.
        if (!this.mapaActivity.utilizandoPosicionPropia) {
        	// With a search term, the headline is for example "frenos" over a line with the "near"
        	// label and the place. Without one, only the second line is shown.
        	if (this.mapaActivity.editBusqueda.getText() != null && !this.mapaActivity.editBusqueda.getText().toString().equals("")) {		        	
    	    	this.mapaActivity.textNumeroResultadosPlus.setText(this.mapaActivity.editBusqueda.getText().toString() + "\n" + 
    	    			this.mapaActivity.getResources().getString(R.string.mapaCentrosCercaDe) + " " + 
    	    			this.mapaActivity.editDonde.getText().toString());        	    	
    	    } else {
        		this.mapaActivity.textNumeroResultadosPlus.setText(this.mapaActivity.getResources().getString(R.string.mapaCentrosCercaDe) + " " +
        				this.mapaActivity.editDonde.getText().toString());
        }
        }
        // For example, 3 markers give "3 " followed by the two result labels on separate lines.
        this.mapaActivity.textNumeroResultados.setText(listaTalleres.size() + " " + this.mapaActivity.getString(R.string.mapaNumeroResultados1) +
	            "\n" +
	            this.mapaActivity.getString(R.string.mapaNumeroResultados2));
        
        // Both the adapter and the listeners are replaced on every call, since the markers were
        // recreated.
        this.mapa.setInfoWindowAdapter(new MapaInfoAdapter(this.mapaActivity.getLayoutInflater(), this.mapaActivity));			
        this.mapa.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            public void onInfoWindowClick(final Marker marcador) {
                // The info window is closed before the marker is selected.
                marcador.hideInfoWindow();
                mapaActivity.seleccionarMarcador(marcador, true, false);
            }
        }); 
        
        // Al pulsar un marcador se oculta el detalle
        this.mapa.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            // Returning false keeps the map's default handling, which moves the camera to the
            // marker and opens its info window.
            public boolean onMarkerClick(final Marker marcador) {
                mapaActivity.ocultarDetalle();
                return false;
            }
        }); 
                  
        // Runs after all markers exist.
        this.mapaActivity.centrarMapa();
	} 

}

/*
 * Runs a map search in the background and shows the results as map markers and as a list, drawing
 * any cached copy first. onPreExecute builds the request URL from the activity's section, category
 * and subcategory ids and the search text. It then reads a response stored in SharedPreferences
 * under that URL and draws it at once. doInBackground fetches and parses the live response and
 * stores its raw text under the same key when the parse gives a non-empty list. onPostExecute
 * hides the progress overlay, reports errors by toast, and redraws only when the live text differs
 * from the cached text.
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
import es.privitor.quadre_targobank.adapters.MapaListadoAdapter;
import es.privitor.quadre_targobank.constants.QuadreConstants;
import es.privitor.quadre_targobank.models.ResultadoGetModel;
import es.privitor.quadre_targobank.models.ResultadoModel;
import es.privitor.quadre_targobank.parsers.QuadreParser;
import es.privitor.quadre_targobank.utils.HttpUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Fields carry state between the UI-thread callbacks and doInBackground; an AsyncTask instance can
 * be executed only once, so each search needs a new task.
 */
public class BuscarTask extends AsyncTask<String, Integer, Integer> {
	
	private MapaActivity mapaActivity;
	private GoogleMap mapa;
	private ListView listListadoMapa;	
	/**
	 * Either "OFICINAS", which selects the offices URL, or a name filter appended as filtroNom;
	 * null or empty adds no filter.
	 */
	private String buscar;
	/**
	 * Built in onPreExecute; it is both the request address and the SharedPreferences key of the
	 * cached response.
	 */
	private String url;
	private ResultadoGetModel resultado;
	/**
	 * Set from the cache in onPreExecute, then replaced by the live parse in doInBackground;
	 * onPostExecute draws this field.
	 */
	private List<ResultadoModel> resultadosLocales;
    
    /**
     * Result codes returned by doInBackground and matched in onPostExecute.
     */
    private int ERROR_NINGUNO = 0;	
    private int ERROR_EXCEPCION = 1;
    private int ERROR_JSON = 2;
    
    /**
     * Raw cached text for url, kept so onPostExecute can skip a redraw when the live response is
     * identical.
     */
    private String resultadoCacheado;
	
	private LinearLayout layoutProgress;
	
	private Animation animateFadeIn;
	private Animation animateFadeOut;
		
	public BuscarTask(MapaActivity mapaActivity, GoogleMap mapa, ListView listListadoMapa, String buscar, LinearLayout layoutProgress) {
		this.mapaActivity = mapaActivity;
		this.mapa = mapa;
		this.listListadoMapa = listListadoMapa;
		this.buscar = buscar;
		this.url = null;
		
		this.layoutProgress = layoutProgress;
		
		// Loaded once per task; each callback that starts an animation sets its listener first.
		this.animateFadeIn = AnimationUtils.loadAnimation(this.mapaActivity, R.anim.fade_in);
		this.animateFadeOut = AnimationUtils.loadAnimation(this.mapaActivity, R.anim.fade_out);
	}
	
	protected void onPreExecute() {
		
		// The fade-in runs only when the progress layout is not already visible. Its listener sets
		// VISIBLE at the start, and at the end unless the task has finished by then.
		if(this.layoutProgress.getVisibility()!=View.VISIBLE) {
			
			this.animateFadeIn.setAnimationListener(new Animation.AnimationListener() {
			    public void onAnimationStart(Animation animation) {
                    layoutProgress.setVisibility(View.VISIBLE);
			    }
			    public void onAnimationRepeat(Animation animation) { }
			    public void onAnimationEnd(Animation animation) {
			           layoutProgress.setVisibility(getStatus() == Status.FINISHED ? View.GONE : View.VISIBLE);
			    }
			 });
			
			this.layoutProgress.setAnimation(animateFadeIn);
		}
		
		// Llamar al metodo padre.
		super.onPreExecute();
		
		// The offices URL is used as is; any other value, null included, builds the results URL.
		if(this.buscar!=null && this.buscar.equals("OFICINAS")) {
			this.url = QuadreConstants.getURL_OFICINAS(this.mapaActivity);
		} else {
			// Componer la URL.
			this.url = QuadreConstants.getURL_RESULTADOS(this.mapaActivity);
			// Missing category or subcategory ids drop their whole path segment, so with
			// idCategoria null the text "categorias/#idCategoria#/" is removed rather than left
			// with an empty id.
			this.url = this.url.replace("#idSeccion#", this.mapaActivity.idSeccion);
			if(this.mapaActivity.idCategoria!=null) {
				this.url = this.url.replace("#idCategoria#", this.mapaActivity.idCategoria);
			} else {
				this.url = this.url.replace("categorias/#idCategoria#/", "");
			}
			if(this.mapaActivity.idSubcategoria!=null) {
				this.url = this.url.replace("#idSubCategoria#", this.mapaActivity.idSubcategoria);
			} else {
				this.url = this.url.replace("subcategorias/#idSubCategoria#/", "");
			}
			if(this.buscar!=null && !this.buscar.equals("")) {
				// Encoding keeps the filter a single query value; a search of "a b" is sent as
				// filtroNom=a+b.
				this.url += "?filtroNom="+URLEncoder.encode(this.buscar);
			}
		}
		
		
		// Obtener el resultado cacheado.
		SharedPreferences settings = this.mapaActivity.getSharedPreferences("quadre", Context.MODE_PRIVATE);
		// The key is the full URL, so each combination of section, category, subcategory and
		// filter has its own cache entry.
		this.resultadoCacheado = settings.getString(this.url, null);
		if(this.resultadoCacheado!=null && !this.resultadoCacheado.equals("")) {
			
			try {
				// If the cached text fails to parse, resultadosLocales stays null on a fresh task
				// and the apply step shows the zero-results text and toast.
				this.resultadosLocales = QuadreParser.string2resultados(this.resultadoCacheado);
			} catch (JSONException e) {
				// Nada.
			}
			
			// Drawing here, before doInBackground starts, shows cached results while the network
			// call is still running.
			this.aplicarResultadosAListado(this.resultadosLocales);
		}
	}

	@Override
	protected Integer doInBackground(String... params) {

		// Instanciar la clase.
		HttpUtil httpUtil = new HttpUtil();
		
		try {
			// Obtener respuesta de la web.
			this.resultado = httpUtil.getS(this.url, this.mapaActivity);
			try {
				// Cleared before parsing, so the list taken from the cache is not kept if the live
				// parse throws.
				this.resultadosLocales = null;
				this.resultadosLocales = QuadreParser.string2resultados(resultado.getRespuesta().toString());
			} catch (JSONException e) {
				return this.ERROR_JSON;
			}

		} catch (Exception e) {
			// Any other failure, including a null response from getS, ends here and is shown as
			// the no-internet toast.
			return this.ERROR_EXCEPCION;
		}
		
		// Guardar en preferencias.
		if(this.url!=null && !this.url.equals("") && this.resultadosLocales!=null && !this.resultadosLocales.isEmpty()) {
			// Only a non-empty list is cached, so an empty answer never replaces an earlier entry;
			// commit() writes synchronously on this worker thread.
			SharedPreferences settings = this.mapaActivity.getSharedPreferences("quadre", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(this.url, this.resultado.getRespuesta().toString());
		    editor.commit();
		}
		
		// Si no se ha avandonado la ejecucion, salimos con exito.	
		return this.ERROR_NINGUNO;
	}
	
    /**
     * Runs on the UI thread once doInBackground returns its code.
     */
    protected void onPostExecute(Integer error) {
    	
        // Llamar al metodo padre.
        super.onPostExecute(error);
        
        // The overlay may already be hidden by the cached draw in aplicarResultadosAListado, in
        // which case no fade-out starts.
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
        
        if(error==this.ERROR_NINGUNO) {       	
        	if(this.resultado!=null && this.resultado.getRespuesta()!=null && !this.resultado.getRespuesta().equals("")) {
        		// Solo se vuelve a aplicar si la respuesta difiere de la cacheada.
        		if(this.resultadoCacheado==null || this.resultadoCacheado.equals("") || !this.resultadoCacheado.equals(this.resultado.getRespuesta().toString())) {
        			// Example: a first search has no cache, so the live list is drawn here;
        			// repeating it with unchanged server data skips this call and keeps the
        			// drawing made in onPreExecute.
        			this.aplicarResultadosAListado(this.resultadosLocales);
        		}
        	} 
        } else if(error==this.ERROR_EXCEPCION) {
            Toast.makeText(this.mapaActivity, R.string.comun_no_internet, Toast.LENGTH_LONG).show();
        } else if(error==this.ERROR_JSON) {
            Toast.makeText(this.mapaActivity, R.string.comun_error_json, Toast.LENGTH_LONG).show();
        }   
    }	
    
    /**
     * Replaces everything on the map and in the list with the given results; it can run twice per
     * task, once for the cached list and once for the live list, so it starts from a cleared
     * state.
     */
    private void aplicarResultadosAListado(List<ResultadoModel> resultadosLocales) {
        
        // A cached draw hides the progress overlay here, before the network call has finished.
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
    	
    	// Clearing the map removes every marker, so the selection is dropped and the activity's
    	// list reset before new markers are made.
    	this.mapaActivity.selectedMarker = null;
    	this.mapa.clear();
    	this.mapaActivity.resultados = new ArrayList<ResultadoModel>();    	
    	
    	if(resultadosLocales!=null && !resultadosLocales.isEmpty()) {
    		        // Recorremos la lista.
            if(this.mapaActivity.obtenerPosicionPropia()!=null) {
                // Distances are computed only when the device position is known; results with an
                // empty latitude or longitude keep their previous distance.
                for(ResultadoModel resultadoModel: resultadosLocales) {
                
                    // Calcular y asignar la distancia.
                    if(resultadoModel.getLatitud()!=null && !resultadoModel.getLatitud().equals("") && resultadoModel.getLongitud()!=null && !resultadoModel.getLongitud().equals("")) {
                        // Example: latitude "40.4" and longitude "-3.7" become a LatLng at those
                        // degrees, and calcularDistancia measures from it.
                        LatLng posicionResultado = new LatLng(Double.parseDouble(resultadoModel.getLatitud()), Double.parseDouble(resultadoModel.getLongitud()));
                        resultadoModel.setDistancia(this.mapaActivity.calcularDistancia(posicionResultado));
                    }
                }
                
                // Ordenamos la lista.
                Collections.sort(resultadosLocales); 
            }
            
    		// Guardamos en variable global 
    		this.mapaActivity.resultados = resultadosLocales;
    		
    		// Agregar los marcadores.
    		this.mostrarMarcadores(resultadosLocales);
  		
    		// Aplicar el adapter al listado.
    		MapaListadoAdapter mapaListadoAdapter = new MapaListadoAdapter(this.mapaActivity, resultadosLocales);
    		// The adapter and mapaActivity.resultados hold the same list, so a row position also
    		// indexes that row's model and marker.
    		this.listListadoMapa.setAdapter(mapaListadoAdapter);
    		
    		// Asignamos actiones a la seleccion de 1 resultado.
    		this.listListadoMapa.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		    // The model's marker was set in mostrarMarcadores, which runs before this listener
    		    // can fire.
    		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		    	// Seleccionar marcador con la posicion.
    		    	mapaActivity.seleccionarMarcador(mapaActivity.resultados.get(position).getMarker(), true, false);
    		    }
    		});
    		
    	} else {
            // The secondary counter is updated only when the search is not based on the device
            // position; the main counter always shows zero.
            if(!this.mapaActivity.utilizandoPosicionPropia) {
                this.mapaActivity.textNumeroResultadosPlus.setText(
                		"0 " +
                		this.mapaActivity.getString(R.string.mapaNumeroResultados1) +
                		"\n" +
                		this.mapaActivity.getString(R.string.mapaNumeroResultados2)
                		);                
            }
            this.mapaActivity.textNumeroResultados.setText(
            		"0 " + 
            		this.mapaActivity.getString(R.string.mapaNumeroResultados1) +
            		"\n" +
            		this.mapaActivity.getString(R.string.mapaNumeroResultados2)
            		);
            // Shown for an empty list and also for a null one, such as a cache that failed to
            // parse.
            Toast.makeText(this.mapaActivity, R.string.comun_no_resultados, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Adds one marker per result in two passes: entries whose esCentro is not "P" get the blue
     * pin, then those marked "P" get the white pin. It then updates the header texts and installs
     * the map's info-window and marker-click handlers.
     */
    private void mostrarMarcadores(List<ResultadoModel> resultados) {
    	// Obtener las imagenes de las marcas.
    	BitmapDescriptor bitmapDescriptorAzul = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.mapaActivity.getResources(), R.drawable.mapa_pin_azul));
    	BitmapDescriptor bitmapDescriptorBlanco = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.mapaActivity.getResources(), R.drawable.mapa_pin_blanco));
        
    	// Comprobamos el resto de resultados.
		for(int i=0; i<resultados.size(); i++) {
                        
            if((resultados.get(i).getEsCentro()==null || !resultados.get(i).getEsCentro().equals("P"))) {
	            // Each result reaching here must carry numeric latitude and longitude strings.
	            LatLng posicion = new LatLng(Double.parseDouble(resultados.get(i).getLatitud()), Double.parseDouble(resultados.get(i).getLongitud()));
	            MarkerOptions markerOptions = new MarkerOptions().position(posicion);
	            
	            // Asignamos su titulo.
	            markerOptions.title(resultados.get(i).getNombreResultado(this.mapaActivity));
	            
	            // Asignar icono azul.
	            markerOptions.icon(bitmapDescriptorAzul);       
	            
	            // Agregar el marcador.
	            Marker newMarker = this.mapa.addMarker(markerOptions);
	            // Storing the marker on the model lets list taps find the marker and
	            // getResultadoFromMarker find the model.
	            resultados.get(i).setMarker(newMarker);
            }	    		
    	}
		
		// Comprobamos posicion propia.
		for(int i=0; i<resultados.size(); i++) {						
			if(resultados.get(i).getEsCentro()!=null && resultados.get(i).getEsCentro().equals("P")) {				
				LatLng posicion = new LatLng(Double.parseDouble(resultados.get(i).getLatitud()), Double.parseDouble(resultados.get(i).getLongitud()));				
				MarkerOptions markerOptions = new MarkerOptions().position(posicion);
				
				// Asignamos su titulo.
	            markerOptions.title(resultados.get(i).getNombreResultado(this.mapaActivity));
				
				// Asignar icono blanco.
				markerOptions.icon(bitmapDescriptorBlanco);
				
				// Agregar el marcador.
			    Marker newMarker = this.mapa.addMarker(markerOptions);
			    resultados.get(i).setMarker(newMarker);
			}
		}
		
        // With a search text the header reads the text, then the "near" label and the place;
        // without one, only the label and the place.
        if(!this.mapaActivity.utilizandoPosicionPropia) {
            
            if(this.mapaActivity.editBusqueda.getText()!=null && !this.mapaActivity.editBusqueda.getText().toString().equals("")) {
            
                this.mapaActivity.textNumeroResultadosPlus.setText(
                		this.mapaActivity.editBusqueda.getText().toString() +
                		"\n" +
                		this.mapaActivity.getResources().getString(R.string.mapaCentrosCercaDe) + " " + this.mapaActivity.editDonde.getText().toString()
                		);
            
            } else {
                
                this.mapaActivity.textNumeroResultadosPlus.setText(
                		this.mapaActivity.getResources().getString(R.string.mapaCentrosCercaDe) + " " + this.mapaActivity.editDonde.getText().toString()
                		);
            }
        }
        
		// The count is the list size, so entries marked "P" are counted too.
		this.mapaActivity.textNumeroResultados.setText(
				resultados.size() + " " +
				this.mapaActivity.getString(R.string.mapaNumeroResultados1) + 
				"\n" + 
				this.mapaActivity.getString(R.string.mapaNumeroResultados2)
				);
        
        // Asignar adaptador al Info.
        this.mapa.setInfoWindowAdapter(new MapaInfoAdapter(this.mapaActivity.getLayoutInflater(), this.mapaActivity));

        // Aplicar la accion al clickar en la bocadilla.
        this.mapa.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			// Tapping the info window closes it and passes the marker on to the activity's
			// selection.
			@Override
			public void onInfoWindowClick(Marker marker) {
				
				// Ocultamos el marcador, que siempre se va a ver por ser el unico seleccionado.
				marker.hideInfoWindow();
								
				// Seleccionar marcador con la posicion.
		    	mapaActivity.seleccionarMarcador(marker, true, false);
				
			}
		});
        
        // Asignar una accion al seleccionar el marcador.
        this.mapa.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            // Groups the tapped result with every other result at exactly the same coordinates;
            // with two or more it shows the overlap list and returns true to consume the tap.
            // Example: three results sharing "40.1" and "-3.7" show the title "3 " plus the label,
            // and the default info window is suppressed.
            public boolean onMarkerClick(Marker marker) {
            	
            	// Ocultar el boton que ven el detalle.
            	mapaActivity.ocultarDetalle();
            	
            	if(mapaActivity.resultados!=null && !mapaActivity.resultados.isEmpty()) {
            		
            		// Obtenemos el resultado del marcador.
            		ResultadoModel resultadoMarker = MapaActivity.getResultadoFromMarker(mapaActivity.resultados, marker);
            		
            		// Creamos la lista de resultados iguales
            		mapaActivity.resultadosIguales = new ArrayList<ResultadoModel>();
            		
            		// Agregamos el resultado del marcador a la lista de resultados iguales.
            		mapaActivity.resultadosIguales.add(resultadoMarker);
            		
            		// Obtenemos el resto de resultados que son iguales.
            		for(ResultadoModel comparador: mapaActivity.resultados) {
            			
	            		// Matching on id skips the tapped result itself; coordinates are compared
	            		// as strings, so "40.10" and "40.1" count as different places.
	            		if(!comparador.getIdResultado().equals(resultadoMarker.getIdResultado())) {
	            			
            				// Comparamos.
            				if(
            						comparador.getLatitud().equals(resultadoMarker.getLatitud()) && 
            						comparador.getLongitud().equals(resultadoMarker.getLongitud())
            				) {
            					// Duplicates found here sit in the list after the tapped result,
            					// which is always first.
            					mapaActivity.resultadosIguales.add(comparador);
            				}
	            		}
            		}
            		
            		// Si la cantidad de resultados iguales es > 1 existen resultados solapados.
            		if(mapaActivity.resultadosIguales.size()>1) {
                		
                		// Hacer visible el layout.
                    	mapaActivity.layoutResultadosIguales.setVisibility(View.VISIBLE);
                		
                		// Mostrar el titulo.
                    	mapaActivity.textResultadosIgualesTitulo.setText(mapaActivity.resultadosIguales.size() + " " + mapaActivity.getString(R.string.mapaResultadosPosicion));
                		
                		// Aplicar el adapter al listado.
                		MapaListadoAdapter mapaListadoAdapter = new MapaListadoAdapter(mapaActivity, mapaActivity.resultadosIguales);
                		// The overlap list gets its own adapter, separate from the main list's.
                		mapaActivity.listResultadosIguales.setAdapter(mapaListadoAdapter);
                		
                		// Asignamos actiones a la seleccion de 1 resultado.
                		mapaActivity.listResultadosIguales.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                		    	// Seleccionar marcador con la posicion.
                		    	mapaActivity.seleccionarMarcador(mapaActivity.resultadosIguales.get(position).getMarker(), true, true);
                		    }
                		});
                		
                		// Retornamos true para indicar que ya se han hecho las acciones pertinentes.
                        return true;
            		}
            	}
            	
                // Retornamos falso para que realize la accion por defecto (info/seleccionar)
            	return false;
            }
        });
        
        
        // Centrar mapa.
        this.mapaActivity.centrarMapa();
    	
    }
}

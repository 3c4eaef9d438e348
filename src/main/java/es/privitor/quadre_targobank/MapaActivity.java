/*
 * Displays a map whose content depends on which mode key (TRAFFIC, TALLERES, GASOLINERAS,
 * FARMACIAS, OFICINAS or none) is in the launching intent's extras, and lets the user pick a
 * marker to see its detail panel, its distance, and call, mail, contact or directions actions.
 * onCreate binds the views and reads the extras, setUpMap obtains the GoogleMap asynchronously,
 * and the first onMapLoaded starts the task for the current mode. seleccionarMarcador hides every
 * other marker of the mode's list (talleres, farmacias or resultados) and fills the shared detail
 * views, while the back key and the ocultar methods take panels down and show the markers again. A
 * new search never changes the running screen: realizarBusquedaPlus starts a fresh instance with
 * the same mode and either the device or an alternative position, then finishes this one. The
 * reference position comes from obtenerPosicionPropia, which the distance, centring and directions
 * code all share.
 */
package es.privitor.quadre_targobank;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import es.privitor.quadre_targobank.models.FarmaciaModel;
import es.privitor.quadre_targobank.models.ResultadoModel;
import es.privitor.quadre_targobank.models.TallerModel;
import es.privitor.quadre_targobank.tasks.BuscarTask;
import es.privitor.quadre_targobank.tasks.DetalleFarmaciaTask;
import es.privitor.quadre_targobank.tasks.DetalleTask;
import es.privitor.quadre_targobank.tasks.FarmaciasTask;
import es.privitor.quadre_targobank.tasks.TalleresTask;

import java.io.IOException;
import java.util.List;

/**
 * The activity registers itself as the map's OnMapLoadedCallback in setUpMap; onMapLoaded clears
 * that registration at its end, so the mode's data load runs once per instance.
 */
public class MapaActivity extends QuadreBaseActivity implements OnMapLoadedCallback {

	/**
	 * Request code sent with the fine-location request in pedirPermisos.
	 */
	protected static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
	
	/**
	 * These three ids are compared with ResultadoModel.getIdResultado in mostrarDetalle and
	 * seleccionarMarcador to choose the own-medical or own-dental panel and to supply a default
	 * e-mail when the result has none.
	 */
	private final static String ID_RESULTADO_CENTRO_PROPIO_DENTAL_1 = "10800700001";
	private final static String ID_RESULTADO_CENTRO_PROPIO_DENTAL_2 = "10872822001";
	private final static String ID_RESULTADO_CENTRO_PROPIO_MEDICO = "10800853003";


	/**
	 * Radius in metres that meterToLatitude and meterToLongitude divide by to turn metre offsets
	 * into arc angles.
	 */
	private final static double EARTHRADIUS = 6366198; // Constant radius of the Earth
	/**
	 * Starts false in onCreate and becomes true in pedirPermisos, so onResume asks for location
	 * permission at most once per instance, even if the user denies it.
	 */
	private boolean permisosPedidos;

	/**
	 * Linear search that returns the first workshop whose marker equals the given one, or null
	 * when either argument is null or nothing matches; every element must have a marker, since
	 * equals is called on getMarker().
	 */
	public static TallerModel getTallerFromMarker (List<TallerModel> talleres, Marker marker) {
		
		if (talleres == null || marker == null)
			return null;
		
		for (TallerModel cursor : talleres) {
			if (cursor.getMarker().equals(marker))
				return cursor;
		}
		
		return null;
	}
	
	/**
	 * Same lookup as getTallerFromMarker over results; null inputs or no match give null, and each
	 * element needs a non-null marker.
	 */
	public static ResultadoModel getResultadoFromMarker (List<ResultadoModel> resultado, Marker marker) {
		
		if (resultado == null || marker == null)
			return null;
		
		for (ResultadoModel cursor : resultado) {
			if (cursor.getMarker().equals(marker))
				return cursor;
		}
		
		return null;
		
	}
	
	/**
	 * Same lookup over pharmacies, which also serve the GASOLINERAS mode; null inputs or no match
	 * give null.
	 */
	public static FarmaciaModel getFarmaciaFromMarker (List<FarmaciaModel> farmacias, Marker marker) {
		
		if (farmacias == null || marker == null)
			return null;
		
		for (FarmaciaModel cursor : farmacias) {
			if (cursor.getMarker().equals(marker))
				return cursor;
		}
		
		return null;
		
	}
	
	/**
	 * The back key closes only the topmost open layer, checked in a fixed order, and finishes the
	 * activity only when none is open. The own-medical and own-dental panels are tested before
	 * layoutDetalle because mostrarDetalle makes layoutDetalle visible together with them. Every
	 * branch returns true, so the system default back handling never runs; other keys go to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {   
	    if (keyCode == KeyEvent.KEYCODE_BACK )   {
	    	
	    	// layoutOpaco is the only layer tested for null here; the other layouts are bound in
	    	// onCreate.
	    	if(layoutOpaco!=null&&layoutOpaco.getVisibility()==View.VISIBLE){
	    		cerrarMenu(true);
	    		return true;
	    	}else if (layoutInformacion.getVisibility() == View.VISIBLE) {
				ocultarInformacion();
				return true;
			}else if (layoutResultadosIguales.getVisibility() == View.VISIBLE) {
				ocultarIguales();
				return true;
			} else if (layoutMedicos.getVisibility() == View.VISIBLE) {
				ocultarMedicos();
				return true;
			} else if (layoutDetallePropioDental.getVisibility() == View.VISIBLE) {
				ocultarDetalle();
				return true;
			} else if (layoutDetallePropioMedico.getVisibility() == View.VISIBLE) {
				ocultarDetalle();
				return true;
			} else if (layoutFarmaciaDetalle.getVisibility() == View.VISIBLE) {
	    		ocultarFarmaciaDetalle();
	    		return true;
	    	} else if (layoutDetalle.getVisibility() == View.VISIBLE) {
	    		ocultarDetalle();
	    		return true;
	    	} else if (layoutListado.getVisibility() == View.VISIBLE) {
	    		mostrarMapa();
	    		return true;
	    	} else if (buttonCerrar.getVisibility() == View.VISIBLE) {
	    		esconderBusqueda();
	    		
	    		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
	    	    inputManager.hideSoftInputFromWindow(editBusqueda.getWindowToken(), 0);
	    		
	    		return true;
	    	} else {
	    		// finish followed at once by overridePendingTransition makes the exit use the
	    		// from_left and to_right animations instead of the default.
	    		finish();
	    		overridePendingTransition(R.anim.from_left, R.anim.to_right);
	    		return true;
	    	}
	 
	    }

	    return super.onKeyDown(keyCode, event);    
	}
	
	/**
	 * Kept so the anonymous listeners can reach fields and call methods such as
	 * realizarBusquedaPlus without qualifying this.
	 */
	private MapaActivity activity;
	private SupportMapFragment supportMapFragment;
	private GoogleMap mapa;
	private LocationManager locationManager;
	private LocationListener locListener;
	
	/**
	 * Recycled in onDestroy when it is set and not yet recycled.
	 */
	public Bitmap bitmap;
	
	private ImageButton buttonBuscar;
	public EditText editBusqueda;
	private Button buttonBuscarBuscar;
	
	private TextView textTituloBuscar;
	private TextView editBuscarEn;
	
	private ImageButton buttonCerrar;
	
	public LinearLayout layoutResultados;
	
	private RelativeLayout layoutButtonDetalleEmail;
	private RelativeLayout layoutButtonDetalleTelefono;
	private ImageButton buttonDetalleAgregar;
	
	private TextView textDetalleNombre;
	private TextView textDetalleDireccion;
	private TextView textButtonDetalleTelefono;
	private TextView textButtonDetalleEmail;
	private TextView textMedicosTitulo;
	
	private ListView  listMedicos;
	private Button buttonMedicos;
	private Button buttonInformacionGeneral;
	
	public TextView textNumeroResultados;
	public TextView textNumeroResultadosPlus;
	
	public Button buttonListado;
	public Button buttonMapa;
	private Button buttonCentrar;

	public WebView webView;

	private ListView listListadoMapa;
	public TextView textDistancia;
	
	public ListView listResultadosIguales;
	public TextView textResultadosIgualesTitulo;
	
	/**
	 * Result list used when the mode is neither TALLERES, GASOLINERAS, FARMACIAS nor TRAFFIC;
	 * centrarMapa and seleccionarMarcador index into it, so it must be set before a marker is
	 * selected in that mode.
	 */
	public List<ResultadoModel> resultados;
	
	public List<ResultadoModel> resultadosIguales;
	
	
	/**
	 * Workshop list used only in TALLERES mode.
	 */
	public List<TallerModel> talleres;
	
	/**
	 * Pharmacy list, shared by the GASOLINERAS and FARMACIAS modes.
	 */
	public List<FarmaciaModel> farmacias;

	private RelativeLayout layoutListado;
	public LinearLayout layoutResultadosIguales;
	private LinearLayout layoutResultadosPlus;
	public LinearLayout layoutInformacion;
	private LinearLayout layoutFarmaciaDetalle;
	public LinearLayout layoutDetalle;
	public LinearLayout layoutMedicos;
	private LinearLayout layoutDetallePropioMedico;
	private LinearLayout layoutDetallePropioDental;
	private LinearLayout layoutProgress;
	public LinearLayout layoutDistancia;
	
	/*****  IDENTIFICADORES PARA BUSCAR DATOS DEL PROPIO MÉDICO *****/
	private TextView textDetallePropioMedicoNombre;
	private ImageView buttonDetallePropioMedicoAgregar;
	private TextView textDetallePropioMedicoDireccion;
	private Button buttonDetallePropioMedicoTlf;
	private Button buttonDetallePropioMedicoEmail;
	private Button buttonDetallePropioMedicoCita;
	private Button buttonDetallePropioMedicoInformacion;
	

	private TextView textDetallePropioDentalNombre;
	private ImageView buttonDetallePropioDentalAgregar;
	private TextView textDetallePropioDentalDireccion;
	private Button buttonDetallePropioDentalTlf;
	private Button buttonDetallePropioDentalEmail;
	private Button buttonDetallePropioDentalInformacion;
	
	public Button buttonTrafficGoogle;
	/**
	 * Cleared in onCreate and set by seleccionarMarcador; while it is set, centrarMapa frames only
	 * this marker and each location update recomputes its distance.
	 */
	public Marker selectedMarker;
	
	/**
	 * Kept so onDestroy can dismiss the GPS dialog if it is still on screen.
	 */
	private AlertDialog alert;
	public ImageButton buttonMedicosCerrar;
	private Button buttonCerrarResultadosPlus;
	private ImageButton buttonResultadosIgualesCerrar;

	private Button buttonDetallePropioMedicoWeb;
	private Button buttonDetallePropioDentalWeb;
	private TextView textCerca;
	public EditText editDonde;
	private TextView textFiltrar;
	
	/** Propiedad usada para guardar el resultado de obtener una posición alternativa a la actual. */
	private Location posicionAlternativa;
	/** Propiedad usada como flag para saber si realizar las búsquedas con la posicioón propia. */
	public boolean utilizandoPosicionPropia;
	
	/**
	 * Binds every view, wires the listeners and reads the extras CERCA_DE, POSICION_PROPIA,
	 * LATITUD, LONGITUD, BUSCAR and BUSCAR_EN; the map itself is requested here but only arrives
	 * later in onMapReady.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		permisosPedidos = false;
		activity = this;
		
		setContentView(R.layout.mapa_layout);
		
		selectedMarker = null;
		
		cargarVistasQuadre();
		
		//// DETALLE DEL PROPIO MEDICO
		layoutDetallePropioMedico = (LinearLayout)findViewById(R.id.layoutDetallePropioMedico);
		
		textDetallePropioMedicoNombre = (TextView)findViewById(R.id.textDetallePropioMedicoNombre);
		buttonDetallePropioMedicoAgregar = (ImageView)findViewById(R.id.buttonDetallePropioMedicoAgregar);
		textDetallePropioMedicoDireccion = (TextView)findViewById(R.id.textDetallePropioMedicoDireccion);
		buttonDetallePropioMedicoTlf = (Button)findViewById(R.id.buttonDetallePropioMedicoTlf);
		buttonDetallePropioMedicoEmail = (Button)findViewById(R.id.buttonDetallePropioMedicoEmail);
		buttonDetallePropioMedicoCita = (Button)findViewById(R.id.buttonDetallePropioMedicoCita);
		buttonDetallePropioMedicoWeb  = (Button)findViewById(R.id.buttonDetallePropioMedicoWeb);
		buttonDetallePropioMedicoInformacion = (Button)findViewById(R.id.buttonDetallePropioMedicoInformacion);

		layoutDetallePropioDental = (LinearLayout)findViewById(R.id.layoutDetallePropioDental);
		
		textDetallePropioDentalNombre = (TextView)findViewById(R.id.textDetallePropioDentalNombre);
		buttonDetallePropioDentalAgregar = (ImageView)findViewById(R.id.buttonDetallePropioDentalAgregar);
		textDetallePropioDentalDireccion = (TextView)findViewById(R.id.textDetallePropioDentalDireccion);
		buttonDetallePropioDentalTlf = (Button)findViewById(R.id.buttonDetallePropioDentalTlf);
		buttonDetallePropioDentalEmail = (Button)findViewById(R.id.buttonDetallePropioDentalEmail);
		buttonDetallePropioDentalWeb  = (Button)findViewById(R.id.buttonDetallePropioDentalWeb);
		buttonDetallePropioDentalInformacion = (Button)findViewById(R.id.buttonDetallePropioDentalInformacion);

		// idioma equal to "ca" selects the CA page for both web buttons; any other value,
		// including null, selects the ES page. Both buttons open the same address for a given
		// language.
		if (idioma != null && idioma.equals("ca")) {

			buttonDetallePropioMedicoWeb.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://clinicas.example/CA/inicio.shtml"));
					MapaActivity.this.startActivity(i);
				}
			});
	
			buttonDetallePropioDentalWeb.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://clinicas.example/CA/inicio.shtml"));
					MapaActivity.this.startActivity(i);
				}
			});

		} else {
			
			buttonDetallePropioMedicoWeb.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://clinicas.example/ES/inicio.shtml"));
					MapaActivity.this.startActivity(i);
				}
			});
	
			buttonDetallePropioDentalWeb.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://clinicas.example/ES/inicio.shtml"));
					MapaActivity.this.startActivity(i);
				}
			});
			
		}
		
		// The information buttons of both own-centre panels are always hidden on start.
		buttonDetallePropioMedicoInformacion.setVisibility(View.GONE);
		buttonDetallePropioDentalInformacion.setVisibility(View.GONE);

		
		//// DETALLE DEL MARCADOR ////
		
		buttonDetalleAgregar = (ImageButton)findViewById(R.id.buttonDetalleAgregar);
		textDetalleDireccion = (TextView)findViewById(R.id.textDetalleDireccion);
		layoutButtonDetalleTelefono = (RelativeLayout)findViewById(R.id.layoutButtonDetalleTelefono);
		textButtonDetalleTelefono = (TextView)findViewById(R.id.textButtonDetalleTelefono);
		layoutButtonDetalleEmail = (RelativeLayout)findViewById(R.id.layoutButtonDetalleEmail);
		textButtonDetalleEmail = (TextView)findViewById(R.id.textButtonDetalleEmail);
		textMedicosTitulo = (TextView)findViewById(R.id.textMedicosTitulo);
		listMedicos = (ListView)findViewById(R.id.listMedicos);
		buttonMedicos = (Button)findViewById(R.id.buttonMedicos);
		buttonInformacionGeneral = (Button)findViewById(R.id.buttonInformacionGeneral);
		textDetalleNombre = (TextView)findViewById(R.id.textDetalleNombre);
		layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
		
		listResultadosIguales = (ListView)findViewById(R.id.listResultadosIguales);
		textResultadosIgualesTitulo = (TextView)findViewById(R.id.textResultadosIgualesTitulo);
		layoutResultadosIguales = (LinearLayout)findViewById(R.id.layoutResultadosIguales);
		buttonResultadosIgualesCerrar = (ImageButton)findViewById(R.id.buttonResultadosIgualesCerrar);
		buttonResultadosIgualesCerrar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ocultarIguales();
			}
		});
		layoutResultadosPlus = (LinearLayout)findViewById(R.id.layoutResultadosPlus);
		textNumeroResultadosPlus = (TextView)findViewById(R.id.textNumeroResultadosPlus);
		buttonCerrarResultadosPlus = (Button)findViewById(R.id.buttonCerrarResultadosPlus);
		// Closing the alternative-position bar repeats the search at the device position. The 0, 0
		// coordinates are never sent, because with utilizandoPosicionPropia true
		// realizarBusquedaPlus writes no LATITUD or LONGITUD.
		buttonCerrarResultadosPlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hay que realizar la búsqueda con la situación actual.
				activity.utilizandoPosicionPropia = true;
				activity.realizarBusquedaPlus(0, 0);
				
			}
		});
		

		textFiltrar = (TextView)findViewById(R.id.textFiltrar);
		textCerca   = (TextView)findViewById(R.id.textCerca);
		editDonde   = (EditText)findViewById(R.id.editDonde);
		
		if(this.getIntent()!=null&&this.getIntent().getExtras()!=null&&(this.getIntent().getExtras().getString("CERCA_DE"))!=null){
			editDonde.setText((this.getIntent().getExtras().getString("CERCA_DE")));	
		}
		
		// getBoolean defaults to true, so a missing POSICION_PROPIA means the device position;
		// only an explicit false switches to the alternative Location. A missing LATITUD or
		// LONGITUD reads as 0.0. The bar showing the alternative place is visible only in that
		// case.
		if (getIntent()!=null&&(getIntent().getExtras()!=null)&&(!getIntent().getExtras().getBoolean("POSICION_PROPIA", true))) {
			// Se usa la posición recibida en lugar de la propia del usuario.
			utilizandoPosicionPropia = false;
			// This Location carries only the received coordinates; it is what
			// obtenerPosicionPropia returns while utilizandoPosicionPropia stays false.
			posicionAlternativa = new Location("");
			posicionAlternativa.setLatitude(getIntent().getExtras().getDouble("LATITUD"));
			posicionAlternativa.setLongitude(getIntent().getExtras().getDouble("LONGITUD"));
			layoutResultadosPlus.setVisibility(View.VISIBLE);
		} else {
			utilizandoPosicionPropia = true;
			layoutResultadosPlus.setVisibility(View.GONE);
		}
		
		layoutFarmaciaDetalle = (LinearLayout)findViewById(R.id.layoutFarmaciaDetalle);
		
		buttonTrafficGoogle = (Button)findViewById(R.id.buttonTrafficGoogle);
		// Opens the maps app with the traffic layer. When an alternative position was received,
		// obtenerPosicionPropia returns it, and its coordinates become the destination in the URL;
		// otherwise only the traffic layer is requested. The result of obtenerPosicionDispositivo
		// is not used.
		buttonTrafficGoogle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				obtenerPosicionDispositivo();
				
				Location posicion = obtenerPosicionPropia();
				
				String cadenaFallback = "http://maps.google.com/maps?layer=t";
						
				if (posicionAlternativa != null) {
					cadenaFallback = "http://maps.google.com/maps?f=d&daddr=" + posicion.getLatitude() + " ," + posicion.getLongitude() + "&dirflg=d&layer=t";
				}
				
				Intent intent = new Intent(Intent.ACTION_VIEW,
				         Uri.parse(cadenaFallback));
				// setClassName targets that exact package and activity, so the Intent is not
				// offered to other map apps.
				intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
				MapaActivity.this.startActivity(intent);
				
			}
		});

		buttonListado = (Button)findViewById(R.id.buttonListado);
		buttonListado.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mostrarListado(true);
			}
		});
		
		// Zooms to level 12 on the reference position; when no position is known the click does
		// nothing.
		buttonCentrar = (Button)findViewById(R.id.buttonCentrar);
		buttonCentrar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Location loc = obtenerPosicionPropia();

				if(loc!=null){
					LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
					
					CameraUpdate cp = CameraUpdateFactory.newLatLngZoom(latLng, 12);
					mapa.animateCamera(cp);
				}
			}
		});

		buttonMedicosCerrar = (ImageButton)findViewById(R.id.buttonMedicosCerrar);
		buttonMedicosCerrar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ocultarMedicos();
			}
		});
		layoutInformacion = (LinearLayout)findViewById(R.id.layoutInformacion);
		webView = (WebView)findViewById(R.id.webView);
		layoutMedicos = (LinearLayout)findViewById(R.id.layoutMedicos);
		
		layoutListado = (RelativeLayout)findViewById(R.id.layoutListado);
		listListadoMapa = (ListView)findViewById(R.id.listListadoMapa);
		
		layoutResultados = (LinearLayout)findViewById(R.id.layoutResultados);
		layoutDistancia = (LinearLayout)findViewById(R.id.layoutDistancia);
		// Opens directions from the reference position to the selected item, and does nothing with
		// no selection or in TRAFFIC mode. The model is looked up by mode, while the coordinates
		// are taken from whichever of talleres and resultados (checked in that order) is
		// non-empty, otherwise from the pharmacy.
		layoutDistancia.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (selectedMarker == null) {
					return;
				}
				
				if (isTraffic()) {
					return;
				}
				
				TallerModel taller = null;
				ResultadoModel resultado = null;
				FarmaciaModel farmacia = null;
				
				if (isTalleres()) {
					taller = getTallerFromMarker(talleres, selectedMarker);
				} else if (isGasolineras()||isFarmacias()) {
					farmacia = getFarmaciaFromMarker(farmacias, selectedMarker);
				}
				else {
					resultado = getResultadoFromMarker (resultados, selectedMarker);
				}
				
				// Poner el origen en el inicio y el destino como final
				Intent intent=new Intent(Intent.ACTION_VIEW);
				
				String daddr = null;
				if (talleres != null && !talleres.isEmpty()) {
					daddr = taller.getLatitud() + "," + taller.getLongitud();
				} else if (resultados != null && !resultados.isEmpty()) {
					daddr = resultado.getLatitud() + "," + resultado.getLongitud();
				} else {
					daddr = farmacia.getLatitud() + "," + farmacia.getLongitud();
				}	
				
		        
		        if (daddr != null) {
		        	
		        	Location loc = obtenerPosicionPropia();
		        	
		        	// Without a reference position the URL carries only the destination, leaving
		        	// the start point to the handling app; with one, for example 40.1,-3.5, saddr
		        	// is set to "40.1,-3.5".
		        	if (loc == null) {
		        		intent.setData(Uri.parse("http://maps.google.com/maps?daddr="+daddr+"&view=map"));
		        	} else {
			        	String saddr = loc.getLatitude() + "," + loc.getLongitude();	        	
			        	intent.setData(Uri.parse("http://maps.google.com/maps?saddr="+saddr+"&daddr="+daddr+"&view=map"));	        		
		        	}
		        	
		        	MapaActivity.this.startActivity(intent);
		        }
				
			}
		});
		textDistancia = (TextView)findViewById(R.id.textDistancia);
		
		buttonMapa = (Button)findViewById(R.id.buttonMapa);
		buttonMapa.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				mostrarMapa();
			}
		});
		
		layoutDetalle = (LinearLayout)findViewById(R.id.layoutDetalle);
		

		// The fragment must be found before setUpMapIfNeeded, because setUpMap calls getMapAsync
		// on it.
		supportMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
		
		setUpMapIfNeeded();
		
		buttonBuscar = (ImageButton)findViewById(R.id.buttonBuscar);
		buttonBuscar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mostrarBusqueda();
			}
		});
		
		buttonCerrar = (ImageButton)findViewById(R.id.buttonCerrar);
		buttonCerrar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				esconderBusqueda();
			}
		});
		
		editBusqueda = (EditText)findViewById(R.id.editBusqueda);
		
		// The BUSCAR text prefills the field; the same extra is what onMapLoaded passes to
		// BuscarTask in the default mode.
		if(this.getIntent()!=null&&this.getIntent().getExtras()!=null&&(this.getIntent().getExtras().getString("BUSCAR"))!=null){
			editBusqueda.setText((this.getIntent().getExtras().getString("BUSCAR")));	
		}
		
		editBuscarEn = (TextView)findViewById(R.id.editBuscarEn);
		
		if(editBuscarEn!=null && this.getIntent()!=null&&this.getIntent().getExtras()!=null&&(this.getIntent().getExtras().getString("BUSCAR_EN"))!=null){
			editBuscarEn.setText((this.getIntent().getExtras().getString("BUSCAR_EN")));	
		}
		
		buttonBuscarBuscar = (Button)findViewById(R.id.buttonBuscarBuscar);
		// A non-empty place text is geocoded to at most 10 matches: one match relaunches the
		// search there at once, several open a choice dialog, none shows a no-results toast, and
		// an IOException shows the no-internet toast. An empty text relaunches at the device
		// position, where the Double.MIN_VALUE coordinates are never written.
		buttonBuscarBuscar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(editDonde.getText() != null && !editDonde.getText().toString().equals("")){
						
					Geocoder geocoder = new Geocoder(MapaActivity.this);

			        if (Geocoder.isPresent()){
			        	
			        	try {
			        	
				            // getFromLocationName is called on the click's thread, so the click
				            // handler waits for the geocoder's answer.
				            List<Address> addresses = geocoder.getFromLocationName(editDonde.getText().toString(), 10);
				            
				            if (addresses != null && !addresses.isEmpty()) {

				            	if(addresses.size()==1){
				            		MapaActivity.this.utilizandoPosicionPropia = false;
				            		realizarBusquedaPlus(addresses.get(0).getLatitude(),addresses.get(0).getLongitude());
				            	}else{
			            			
				            		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MapaActivity.this,android.R.style.Theme_Holo_Light_Dialog));
				            		builder.setIcon(R.drawable.ic_launcher);
				            		builder.setTitle(getString(R.string.mapaSeleccione));
	
			            			
				            		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				            		        MapaActivity.this,
				            		        android.R.layout.select_dialog_singlechoice);

				            		// Each line is prefixed with ", " and the first separator is
				            		// then removed: lines "Calle A 1" and "Madrid" build ", Calle
				            		// A 1, Madrid", which becomes "Calle A 1, Madrid". An address
				            		// with no lines gives an empty entry.
				            		for (Address addressCursor : addresses) {
				            			String addressString = "";
				            			
				            			
				            			for (int i = 0 ; i <= addressCursor.getMaxAddressLineIndex() ; i++) {
				            				addressString += ", " + addressCursor.getAddressLine(i);
				            			}
				            			
				            			arrayAdapter.add(addressString.replaceFirst(", ", ""));
				            		}
	
				                    builder.setNegativeButton(
				                    		getString(R.string.comun_no),
				                            new DialogInterface.OnClickListener() {

					                            @Override
					                            public void onClick(DialogInterface dialog, int which) {
					                                dialog.dismiss();
					                            }
				
				                            });
	
				            		// The adapter entries were added in the same order as
				            		// addresses, so the clicked index which picks the matching
				            		// Address.
				            		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
				            			@Override
				            			public void onClick(DialogInterface dialog, int which) {
				            				MapaActivity.this.utilizandoPosicionPropia = false;
				                            realizarBusquedaPlus(addresses.get(which).getLatitude(),addresses.get(which).getLongitude());
				            				dialog.dismiss();

				            			}
				            		});
					                   
	
				                    builder.show();
	
	
				            	}
				            }else{
				            	Toast.makeText(MapaActivity.this, R.string.comun_no_resultados,
				                        Toast.LENGTH_LONG).show();
				            }
			        	}catch (IOException ex) {
			        		ex.printStackTrace();
			                Toast.makeText(MapaActivity.this, R.string.comun_no_internet, Toast.LENGTH_LONG).show();
			        	}
			        }else{
			            Toast.makeText(MapaActivity.this,
			                    "Sorry! Geocoder service not Present.",
			                    Toast.LENGTH_LONG).show();
			        }

				
				}else{
					
					MapaActivity.this.utilizandoPosicionPropia = true;
					realizarBusquedaPlus(Double.MIN_VALUE,Double.MIN_VALUE);
				}
			}
		});
		
		
		textTituloBuscar = (TextView)findViewById(R.id.textTituloBuscar);
		textNumeroResultados = (TextView)findViewById(R.id.textNumeroResultados);

		// GASOLINERAS and FARMACIAS hide search, list, map and traffic buttons; TRAFFIC shows the
		// traffic button and hides list and map; every other mode keeps the layout's defaults.
		if (isGasolineras()||isFarmacias()) {
			buttonBuscar.setVisibility(View.GONE);
			buttonListado.setVisibility(View.GONE);
			buttonMapa.setVisibility(View.GONE);
			buttonTrafficGoogle.setVisibility(View.GONE);
		}else{
			if (isTraffic()) {
				buttonTrafficGoogle.setVisibility(View.VISIBLE);
				buttonListado.setVisibility(View.GONE);
				buttonMapa.setVisibility(View.GONE);				
			}
		}
	}
	
	
	 /**
	  * mapa is assigned only inside the asynchronous onMapReady, so a call made from onResume
	  * before the map is ready registers another callback.
	  */
	 private void setUpMapIfNeeded() {
	        // Do a null check to confirm that we have not already instantiated the map.
	        if (mapa == null) {
	            // Try to obtain the map from the SupportMapFragment.
	            setUpMap();
	        }
	    }
	
	    /**
	     * onMapReady stores the map, enables the my-location layer only when a location permission
	     * is held, turns off the built-in location button, compass and zoom controls in favour of
	     * the activity's own centre button, and registers the activity for the first map load,
	     * which starts the data tasks. TRAFFIC mode also switches on the traffic layer.
	     */
	    private void setUpMap() {
	        	
	        	supportMapFragment.getMapAsync(new OnMapReadyCallback() {

					@Override
					public void onMapReady(GoogleMap map) {
						mapa = map;
						
						if (comprobarPermisos()) {

							mapa.setMyLocationEnabled(true);
						}
						
						mapa.getUiSettings().setMyLocationButtonEnabled(false);
			                mapa.getUiSettings().setCompassEnabled(false);
			                mapa.getUiSettings().setZoomControlsEnabled(false);
			                mapa.setOnMapLoadedCallback(activity);
			                
			                if (MapaActivity.this.isTraffic()) {
			                	mapa.setTrafficEnabled(true);
			                }
					}

				});

	    }

	    /**
	     * Starts the load for the current mode once the map has rendered. TRAFFIC starts no task
	     * and only centres and fills the header texts; GASOLINERAS and FARMACIAS start
	     * FarmaciasTask only when a reference position exists, differing in its last argument;
	     * OFICINAS and the default mode start BuscarTask, the default mode only when extras exist.
	     */
	    @Override
	    public void onMapLoaded() {

	    	// While the fade-in runs the progress panel is hidden. A task started below replaces
	    	// this fade-in with its own, so reaching its end means nothing is loading: it stays
	    	// hidden.
	    	if (layoutProgress.getVisibility() != View.VISIBLE) {
	    		animateFadeIn.setAnimationListener(new Animation.AnimationListener() {
	    			@Override
	    			public void onAnimationEnd(Animation animation) {
	    				layoutProgress.clearAnimation();
	    				layoutProgress.setVisibility(View.GONE);
	    			}

	    			@Override
	    			public void onAnimationStart(Animation animation) {
	    				layoutProgress.setVisibility(View.GONE);
	    			}

	    			@Override
	    			public void onAnimationRepeat(Animation animation) {
	    			}

	    		});
	    		
	    		layoutProgress.setAnimation(animateFadeIn);
	       	} 
    		
	    	if (isTraffic()) {
	    		this.centrarMapa();
	    		
	    		textNumeroResultados.setText(R.string.mapaNumeroResultados2);
	    		
	    		// getExtras is not null-checked here because isTraffic already returned true,
	    		// which requires non-null extras.
	    		editBuscarEn.setText(getIntent().getExtras().getString("TEXT_CABECERA"));
	    		if (!utilizandoPosicionPropia) {
	    			textNumeroResultadosPlus.setText(getIntent().getExtras().getString("CERCA_DE"));
	    		}
	    	} else if (isTalleres()) {
	    		new TalleresTask(this, mapa, listListadoMapa,layoutProgress).execute(new String[]{""});
	    	} else if (isGasolineras()) {
	    		Location loc = obtenerPosicionPropia();
	    		
	    		if(loc!=null){
				
	    			new FarmaciasTask(this, mapa, String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()),layoutProgress,false).execute(new String[]{""});
	    		}
	    	} else if(isFarmacias()){
	    		Location loc = obtenerPosicionPropia();
	    		
	    		if(loc!=null){
				
	    			new FarmaciasTask(this, mapa, String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()),layoutProgress,true).execute(new String[]{""});
	    		}
	    		
	    	}else if (isOficinas()) {
	    		new BuscarTask(this, mapa, listListadoMapa, "OFICINAS",layoutProgress).execute(new String[]{""});
	    	} else {
	    		if (getIntent() != null && getIntent().getExtras() != null) {
	    			new BuscarTask(this, mapa, listListadoMapa, getIntent().getExtras().getString("BUSCAR"),layoutProgress).execute(new String[]{""});
				}
	    	}
	        // Removing the callback makes the load above one-shot; later callbacks are installed
	        // only by seleccionarMarcador.
	        mapa.setOnMapLoadedCallback(null);

	    }

	/**
	 * Every new search goes through a fresh instance: the header, category ids and search text are
	 * copied only when TEXT_CABECERA is present, the mode key and position are added, and this
	 * instance finishes so back from the new one does not return here.
	 */
	private void realizarBusquedaPlus(double latitude, double longitude) {
		Intent intent = new Intent(this, MapaActivity.class);
		Bundle bundle = new Bundle();
		
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("TEXT_CABECERA") != null) {
			
			bundle.putString("TEXT_CABECERA", getIntent().getExtras().getString("TEXT_CABECERA"));
			bundle.putString("BUSCAR_EN", getIntent().getExtras().getString("BUSCAR_EN"));
			
			bundle.putString("ID_SECCION", idSeccion);
			bundle.putString("ID_CATEGORIA", idCategoria);
			bundle.putString("ID_SUBCATEGORIA", idSubcategoria);
			
			if (editBusqueda.getText() != null && !editBusqueda.getText().toString().equals("")) {
				 bundle.putString("BUSCAR", editBusqueda.getText().toString());
			}
		}
		
		// The current mode key is written to the new intent.
		if(isTraffic()){
			// The keys are tested in this order and only the first match is written, so the new
			// instance runs in a single mode.
			bundle.putString("TRAFFIC", "TRAFFIC");
		}else if(isOficinas()){
			bundle.putString("OFICINAS", "OFICINAS");
		}else if(isTalleres()){
			bundle.putString("TALLERES", "TALLERES");
		}else if(isGasolineras()){
			bundle.putString("GASOLINERAS", "GASOLINERAS");
		}else if(isFarmacias()){
			bundle.putString("FARMACIAS", "FARMACIAS");
		}
		
		// With an alternative position the new instance receives it and the place text; for
		// example a geocoded 40.4, -3.7 becomes its posicionAlternativa, and its onCreate shows
		// the alternative-position bar.
		if (!utilizandoPosicionPropia) {
			bundle.putDouble("LONGITUD", longitude);
			bundle.putDouble("LATITUD", latitude);
			bundle.putString("CERCA_DE", editDonde.getText().toString());
			bundle.putBoolean("POSICION_PROPIA", false);
		} else {
			bundle.putBoolean("POSICION_PROPIA", true);
		}
		
		intent.putExtras(bundle);
		// NO_ANIMATION makes the swap between the finishing and the new instance appear as one
		// screen refreshing.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivity(intent);
		this.finish();
		
	}

	/**
	 * Each start, when a location permission is held, asks the user to turn on location settings
	 * if the GPS provider is disabled; without permission nothing is shown.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		if (comprobarPermisos()) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 
		    if ( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) 
		    { 
		        createGpsDisabledAlert(); 
		    } 
		}

	}

	/**
	 * Asks for permission once per instance and, when a permission is held, registers a
	 * network-provider listener that only refreshes the selected marker's distance. Updates come
	 * at most every 60000 ms, and after a move of 5000 m in GASOLINERAS or FARMACIAS, 100 m
	 * otherwise. A new listener is built on every resume, and onPause removes it.
	 */
	@Override
	protected void onResume() {
		
		super.onResume();
		setUpMapIfNeeded();
		
		
		// The permission request answers asynchronously, so the check below still fails in the
		// same call; the listener is registered on a later onResume once permission is granted.
		if(!comprobarPermisos()&&!permisosPedidos){
			pedirPermisos();
		}
		
		if (comprobarPermisos()) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 
		    
		    locListener = new LocationListener(){
		        

				@Override
				public void onLocationChanged(Location location) {
					
					if (selectedMarker != null) {
						actualizarDistancia(selectedMarker);
					}
				}

				@Override
				public void onProviderDisabled(String provider) {

				}

				@Override
				public void onProviderEnabled(String provider) {

				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {

				}
		       
		    };
		    
			// Registration is skipped when the device has no network provider, leaving distances
			// fixed until the next selection.
			if (isGasolineras()||isFarmacias()) {
				if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 5000, locListener);
				}
			} else {
				if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, locListener);
				}
			}

		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Location updates stop while the screen is away; onResume registers them again.
		if (locListener != null) {
			// locListener is only ever set together with locationManager in onResume, so
			// locationManager is non-null here.
			locationManager.removeUpdates(locListener);
		}
	}

	/**
	 * The dialog cannot be dismissed by back or outside touch; yes opens the location settings, no
	 * cancels, and the cancel listener does nothing more.
	 */
	private void createGpsDisabledAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MapaActivity.this,android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle(this.getString(R.string.confirm_gps_title))
		.setMessage(this.getString(R.string.confirm_gps_msg))
		.setCancelable(false)
		.setPositiveButton(this.getString(R.string.comun_si),
		new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) { 
				showGpsOptions();
			}
		});
			builder.setNegativeButton(this.getString(R.string.comun_no),
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					dialog.cancel();
				}
			});

		alert = builder.create();
		alert.setOnCancelListener(new OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {

		}
		});
		alert.show();
	}

	private void showGpsOptions() {
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

	}
	
	/**
	 * Falls back from the network provider's last known fix to the GPS provider's, then to the
	 * map's my-location dot; without permission it returns null. It relies on locationManager from
	 * onStart or onResume and, for the last step, on mapa being ready. Any step may still yield
	 * null.
	 */
	public Location obtenerPosicionDispositivo() {
		Location loc;
		
		if (comprobarPermisos()) {
					
			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			
			if (loc == null) {
				loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				
				if (loc == null) {
					loc = mapa.getMyLocation();
				}
			}
		} else {
			loc = null;
		}

		return loc;
	}
	

	/**
	 * Returns the device position while utilizandoPosicionPropia is true, otherwise the Location
	 * built in onCreate from LATITUD and LONGITUD.
	 */
	public Location obtenerPosicionPropia() {
		if (utilizandoPosicionPropia) {
			return obtenerPosicionDispositivo();
		} else {
			return posicionAlternativa;
		}
	}
	
	
	/**
	 * Straight-line distance in metres from the reference position to the point, via
	 * Location.distanceTo; Float.MAX_VALUE marks a missing reference position.
	 */
	public float calcularDistancia(LatLng latLng) {
		
		Location loc = obtenerPosicionPropia();
		
		if (loc == null) {
			return Float.MAX_VALUE;
		}
		
		Location locPin = new Location("");
		locPin.setLatitude(latLng.latitude);
		locPin.setLongitude(latLng.longitude);
		
		return locPin.distanceTo(loc);
		
	}
	
	
	/**
	 * The Float.MAX_VALUE marker hides the distance panel; a real distance only updates the text,
	 * and making the panel visible is left to mostrarDistancia, so later location updates do not
	 * show a hidden panel again.
	 */
	public void actualizarDistancia (Marker marker) {
		
		float distancia = calcularDistancia(marker.getPosition());
		if (distancia == Float.MAX_VALUE) {
			layoutDistancia.setVisibility(View.GONE);
		} else {
			textDistancia.setText(formatearDistancia(distancia));		
		}
	}
	
	
	/**
	 * Shows the panel before filling it, so a missing position in actualizarDistancia can still
	 * hide it.
	 */
	public void mostrarDistancia(Marker marker) {
		layoutDistancia.setVisibility(View.VISIBLE);
		actualizarDistancia(marker);
	}
	
	
	/**
	 * From 1000 m upward the value is rounded to whole kilometres, below that to whole metres:
	 * 1499 gives "1 km", 2500 gives "3 km", and 999.6 stays in the metre branch and gives "1000
	 * m".
	 */
	public String formatearDistancia(float distancia) {
		
		if (distancia >= 1000) {
			return Math.round((distancia / 1000)) + " km";
		} else {
			return Math.round(distancia) + " m";
		}
		
	}
	
	/**
	 * Dismissing the GPS dialog here keeps its window from outliving the activity.
	 */
	@Override
	protected void onDestroy() {
		if (alert != null && alert.isShowing()) {
			alert.hide();
			alert.dismiss();
		}
		
		//No liberar la memoria gráfica si ya se ha reciclado
		if(bitmap!=null&&(!bitmap.isRecycled())){
			
			// bitmap is set to null after recycling, so a second pass finds nothing left to free.
			bitmap.recycle();
		    bitmap = null;
		}
		
		
		super.onDestroy();
	}
	

	/**
	 * Converts an east-west distance in metres to degrees of longitude at the given latitude,
	 * since a parallel's radius is cos(latitude) times EARTHRADIUS. For 709 m: 709 / 6366198 ≈
	 * 0.000111 rad ≈ 0.00638° at the equator, and about 0.01276° at 60° where cos is 0.5. Near the
	 * poles the cosine approaches 0 and the result grows without bound.
	 */
	private static double meterToLongitude(double meterToLong, double latitude) {
        double latArc = Math.toRadians(latitude); // Latitude to arc
        double radius = Math.cos(latArc)*EARTHRADIUS; // Calculate the radius at the given latitude
        double rada = meterToLong/radius; // The arc in radians for the given distance
        return Math.toDegrees(rada); // Return the degrees
    }
   
    //Calculate arc for meters for the latitude (same along the latitude)
    private static double meterToLatitude(double meterToLat) {
        // For 709 m: 709 / 6366198 ≈ 0.000111 rad, about 0.00638° of latitude anywhere.
        double rad = meterToLat/EARTHRADIUS; // The arc in radians for the given distance
        return Math.toDegrees(rad); // Return the degrees
    }
 
    //Returns a coordinate in a given distance from original location.
    private static LatLng move(LatLng latLng,double toNorth, double toEast) {
        double lngDif = meterToLongitude(toEast, latLng.latitude);
        double latDif = meterToLatitude(toNorth);
        return new LatLng(latLng.latitude + latDif, latLng.longitude + lngDif);
    }
	
	/**
	 * Frames the camera on the selected marker alone, or on at most the first 8 markers of the
	 * mode's list; with no selection the reference position is added too. With no points it
	 * returns. A 709 m offset box is then added around the centre, so the bounds span at least
	 * 1418 m north-south and east-west, which keeps a single point from zooming in fully.
	 */
	public void centrarMapa() {
		
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		boolean puntos = false;
		
		// Remirar los marcadores para incluirlos en los límites.
		
		if(selectedMarker!=null){
			
			builder.include(selectedMarker.getPosition());
			puntos = true;
		}else if (this.isTraffic()) {
			// Sin marcadores que incluir
		} else if (isTalleres()) {
            // The list must already be non-null in this mode, because size() is called on it.
            for (int i=0 ; i < talleres.size() && i < 8; i++) {

            	Marker marker = talleres.get(i).getMarker();
            	if (marker != null) {
		        	builder.include(marker.getPosition());
		        	puntos = true;
            	}
            }
		} else if(isGasolineras()){
			for(int i = 0 ; i < farmacias.size()&&i<8 ; i++){
				Marker marker = farmacias.get(i).getMarker();
				if(marker != null){
					builder.include(marker.getPosition());
					puntos = true;
				}
			}
		}else if(isFarmacias()){
			for(int i = 0 ; i < farmacias.size()&&i<8 ; i++){
				Marker marker = farmacias.get(i).getMarker();
				if(marker != null){
					builder.include(marker.getPosition());
					puntos = true;
				}
			}
		}else {
            for (int i=0 ;i < resultados.size() && i < 8; i++) {
            	Marker marker = resultados.get(i).getMarker();
            	if (marker != null) {
		        	builder.include(marker.getPosition());
		        	puntos = true;
            	}
            }
		}
		
		// Sólo se incluye la posición propia cuando no hay marcador seleccionado
		if (selectedMarker == null) {
			Location loc = obtenerPosicionPropia();
			
			if (loc != null) {
				builder.include(new LatLng(loc.getLatitude(), loc.getLongitude()));
				puntos = true;
			} 
		}
		
		if (puntos == false) return;
		
		// The centre is taken from the bounds built so far, before the two padding corners below
		// are added.
		LatLng center = builder.build().getCenter();
		
		LatLng northeast = move(center, 709,709);
		LatLng southwest = move(center, -709, -709);
		builder.include(southwest);
		builder.include(northeast);
		
		LatLngBounds bounds = builder.build();
		
		Display display = getWindowManager().getDefaultDisplay();
		// Padding is the shorter screen side divided by 6 in integer arithmetic, so Math.round
		// receives an int: a 1080 x 1920 portrait display gets 180 px.
		int MARGIN = 6;
		int padding = 0;
		int width = display.getWidth();  // deprecated
	    int height = display.getHeight();  // deprecated
		
	    if (width <= height) {
	    	padding = Math.round (width / MARGIN);
	    } else {
	    	padding = Math.round (height / MARGIN);	    	
	    }
	    
		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
		mapa.animateCamera(cu);
	}
	
	/**
	 * Opens the search bar. The free-text field and its label appear only in OFICINAS mode, while
	 * the place field and its label always appear. The result bars, list, map, traffic and centre
	 * buttons are hidden while searching.
	 */
	public void mostrarBusqueda() {
		
		buttonBuscar.setVisibility(View.GONE);
		if (isOficinas()) {
			editBusqueda.setVisibility(View.VISIBLE);
			editBusqueda.requestFocus();
			
			textFiltrar.setVisibility(View.VISIBLE);

		}
		
		editBuscarEn.setVisibility(View.VISIBLE);
		buttonBuscarBuscar.setVisibility(View.VISIBLE);
		textTituloBuscar.setVisibility(View.VISIBLE);
		buttonCerrar.setVisibility(View.VISIBLE);
		
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.showSoftInput(editBusqueda, 0); 
		
		layoutResultados.setVisibility(View.GONE);
		layoutResultadosPlus.setVisibility(View.GONE);
		buttonListado.setVisibility(View.GONE);
		buttonTrafficGoogle.setVisibility(View.GONE);
		this.ocultarButtonCentrar();	
		buttonMapa.setVisibility(View.GONE);
		
		textCerca.setVisibility(View.VISIBLE);
		
		editDonde.setVisibility(View.VISIBLE);
	}
	
	public void mostrarButtonCentrar(){
		
		buttonCentrar.setVisibility(View.VISIBLE);
	}
	

	public void ocultarButtonCentrar(){
		
		buttonCentrar.setVisibility(View.GONE);
	}
	/**
	 * Closes the search bar and restores the result bars, including the alternative-position bar
	 * when one is in use. buttonBuscar comes back only in GASOLINERAS, FARMACIAS, TALLERES and
	 * TRAFFIC modes. The navigation buttons follow the list: with the list open only the map
	 * button shows; otherwise the traffic or list button shows according to mode, together with
	 * the centre button.
	 */
	public void esconderBusqueda() {
		if (isGasolineras()||isFarmacias()||isTalleres()||isTraffic()) {
			buttonBuscar.setVisibility(View.VISIBLE);
		}
		
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.hideSoftInputFromWindow(editBusqueda.getWindowToken(), 0) ;
		buttonCerrar.setVisibility(View.GONE);
		editBuscarEn.setVisibility(View.GONE);
		editBusqueda.setVisibility(View.GONE);
		buttonBuscarBuscar.setVisibility(View.GONE);
		textTituloBuscar.setVisibility(View.GONE);
		layoutResultados.setVisibility(View.VISIBLE);
		if (!utilizandoPosicionPropia) {
			layoutResultadosPlus.setVisibility(View.VISIBLE);
		}
		
		if (layoutListado.getVisibility() == View.VISIBLE) {
			buttonMapa.setVisibility(View.VISIBLE);
			buttonListado.setVisibility(View.GONE);
			buttonTrafficGoogle.setVisibility(View.GONE);
			this.ocultarButtonCentrar();
		}else{
			buttonMapa.setVisibility(View.GONE);
			
			if (isTraffic()) {
				buttonTrafficGoogle.setVisibility(View.VISIBLE);
			} else if (isTalleres()) {
				buttonListado.setVisibility(View.VISIBLE);				
			}
			
			this.mostrarButtonCentrar();
		}
		
		
		textFiltrar.setVisibility(View.GONE);
		textCerca.setVisibility(View.GONE);
		editDonde.setVisibility(View.GONE);
	}
	
	/**
	 * The list slides away only when it was open; otherwise it is hidden immediately. Then the
	 * buttons for the map view are restored by mode, with the list button left hidden in
	 * GASOLINERAS and FARMACIAS.
	 */
	public void mostrarMapa() {
		if (layoutListado.getVisibility() == View.VISIBLE) {
			ocultarListado(true);
		}else{
			ocultarListado(false);
		}
		if (isGasolineras()||isFarmacias()) {
			buttonListado.setVisibility(View.GONE);
		}else{
			if (isTraffic()) {
				buttonTrafficGoogle.setVisibility(View.VISIBLE);
			} else {
				buttonListado.setVisibility(View.VISIBLE);
			}
		}
		
		this.mostrarButtonCentrar();
		
	}
	
	/**
	 * Shows again every pharmacy marker that seleccionarMarcador hid, and removes any pending
	 * map-loaded callback, so a centring queued by seleccionarMarcador does not run after the
	 * panel closes. Every pharmacy must have a marker.
	 */
	public void ocultarFarmaciaDetalle() {
		
		for (int i = 0 ; i < farmacias.size() ; i++) {
			farmacias.get(i).getMarker().setVisible(true);
		}
		
		mostrarMapa();
		layoutFarmaciaDetalle.setVisibility(View.GONE);
		layoutDistancia.setVisibility(View.GONE);
		layoutResultados.setVisibility(View.VISIBLE);
		if (!utilizandoPosicionPropia) {
			layoutResultadosPlus.setVisibility(View.VISIBLE);
		}
		mapa.setOnMapLoadedCallback(null);
	}
	
	/**
	 * layoutDetalle is always made visible; a result whose id matches an own-centre constant also
	 * gets the own-medical or own-dental panel on top, and the else branch sets layoutDetalle
	 * again.
	 */
	public void mostrarDetalle(ResultadoModel resultado) {
		
		layoutDetalle.setVisibility(View.VISIBLE);
		
		if (resultado.getIdResultado() != null && resultado.getIdResultado().equals(ID_RESULTADO_CENTRO_PROPIO_MEDICO)) {
			layoutDetallePropioMedico.setVisibility(View.VISIBLE);
		} else if (resultado.getIdResultado() != null &&
				(resultado.getIdResultado().equals(ID_RESULTADO_CENTRO_PROPIO_DENTAL_1)
				|| resultado.getIdResultado().equals(ID_RESULTADO_CENTRO_PROPIO_DENTAL_2))
				) {
			layoutDetallePropioDental.setVisibility(View.VISIBLE);
		} else {
			layoutDetalle.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows every marker of each non-empty list again, each of which must have a marker, then
	 * restores the map view and search state, hides all detail and distance panels and drops any
	 * pending centring callback.
	 */
	public void ocultarDetalle() {
		
		if (talleres != null && !talleres.isEmpty()) {
			for (int i = 0 ; i < talleres.size() ; i++) {
				talleres.get(i).getMarker().setVisible(true);
			}
		}
		
		if (resultados != null && !resultados.isEmpty()) {
			for (int i = 0 ; i < resultados.size() ; i++) {
				resultados.get(i).getMarker().setVisible(true);
			}
		}
		
		if (farmacias != null && !farmacias.isEmpty()) {
			for (int i = 0 ; i < farmacias.size() ; i++) {
				farmacias.get(i).getMarker().setVisible(true);
			}
		}
		mostrarMapa();
		esconderBusqueda();
		layoutDetalle.setVisibility(View.GONE);
		
		layoutDetallePropioMedico.setVisibility(View.GONE);
		layoutDetallePropioDental.setVisibility(View.GONE);
		layoutDistancia.setVisibility(View.GONE);
		layoutResultados.setVisibility(View.VISIBLE);
		if (!utilizandoPosicionPropia) {
			layoutResultadosPlus.setVisibility(View.VISIBLE);
		}
		mapa.setOnMapLoadedCallback(null);
	}
	
	/**
	 * esconderBusqueda may show buttonBuscar again, so it is hidden afterwards.
	 */
	public void ocultarBotonBusqueda() {
		esconderBusqueda();
		buttonBuscar.setVisibility(View.GONE);
	}
		
	/**
	 * Selecting a marker closes search and list, records the marker, and shows its distance;
	 * TRAFFIC stops there. Otherwise every other marker of the mode's list is hidden and the model
	 * found by marker fills the shared detail views, with DetalleFarmaciaTask or DetalleTask
	 * loading the rest. The navigation bars are hidden. With centrarCamara the camera framing
	 * waits for the next map load through a one-shot callback.
	 */
	public void seleccionarMarcador (final Marker marker, boolean centrarCamara, final boolean focus) {
		ocultarBotonBusqueda();
		mostrarMapa();
		selectedMarker = marker;

		actualizarDistancia(selectedMarker);
		this.mostrarDistancia(selectedMarker);
		
		if (isTraffic()) {
			return;
		}
		
		final ResultadoModel resultado;
		final TallerModel taller;
		final FarmaciaModel farmacia;
		
		if (isTalleres()) {
			resultado = null;
			farmacia = null;
			taller = getTallerFromMarker (talleres, selectedMarker);
			
			// Quitar todos los marcadores menos el seleccionado
			for (TallerModel tallerCursor : talleres) {
				// Markers are compared with equals, so only the model holding this marker stays
				// visible.
				if (!tallerCursor.getMarker().equals(selectedMarker)) {
					tallerCursor.getMarker().setVisible(false);
				} else {
					tallerCursor.getMarker().setVisible(true);
				}
			}
			
			textDetalleNombre.setText(taller.getNombre(this));
			
		} else if (isGasolineras()||isFarmacias()) {
			resultado = null;
			taller = null;
			farmacia = getFarmaciaFromMarker(farmacias, selectedMarker);
			
			// Quitar todos los marcadores menos el seleccionado
			for (FarmaciaModel farmaciaCursor : farmacias) {
				if (!farmaciaCursor.getMarker().equals(selectedMarker)) {
					farmaciaCursor.getMarker().setVisible(false);
				} else {
					farmaciaCursor.getMarker().setVisible(true);				}
			}
			
			textDetalleNombre.setText(farmacia.getNombre());

		} else {
			taller = null;
			farmacia = null;
			resultado = getResultadoFromMarker(resultados, selectedMarker);
			textDetalleNombre.setText(resultado.getNombreResultado(this));
			textDetallePropioMedicoNombre.setText(resultado.getNombreResultado(this));
			textDetallePropioDentalNombre.setText(resultado.getNombreResultado(this));
			
			// Quitar todos los marcadores menos el seleccionado
			for (ResultadoModel resultadoCursor : resultados) {
				if (!resultadoCursor.getMarker().equals(selectedMarker)) {
					resultadoCursor.getMarker().setVisible(false);
				} else {
					resultadoCursor.getMarker().setVisible(true);				}
			}
			
			if (layoutResultadosIguales.getVisibility() == View.VISIBLE) {
				layoutResultadosIguales.setVisibility(View.GONE);
			}
		}
		
		
		// One listener serves the three add-contact buttons, and reads taller or resultado
		// captured from this selection. The postal text is the address, then a newline and the
		// postcode, then the town after a space when a newline already exists or after a newline
		// otherwise: "C/ Mayor 1", "28001", "Madrid" gives "C/ Mayor 1\n28001 Madrid". Empty or
		// literal "null" postcode or town values are skipped.
		OnClickListener listenerAgregar = new OnClickListener() {
			@Override
			public void onClick(View v) {

	    		Intent intentInsert = new Intent(Intent.ACTION_INSERT);
	    		intentInsert.setType(ContactsContract.Contacts.CONTENT_TYPE);
	    		
	    		if (isTraffic()) {
	    			return;
	    		}
	    		
	    		String name = null;
	    		String phone = null;
	    		String email = null;
	    		String postal = null;
	    		
	    		if (isTalleres()) {
		    		name = taller.getNombre(MapaActivity.this);
		    		phone = taller.getTelefono();
		    		
					postal = taller.getDireccion(activity);
					if (taller.getCp() != null && !taller.getCp().equals("") && !taller.getCp().equals("null")) {
						postal = postal + "\n" + taller.getCp();
					}
					if (taller.getPoblacion() != null && !taller.getPoblacion().equals("") && !taller.getPoblacion().equals("null")) {
						if (postal.contains("\n")) {
							postal = postal + " ";
						} else {
							postal = postal + "\n";
						}
						postal = postal + taller.getPoblacion();
					}
					
	    		} else if (isOficinas()) {
					// In OFICINAS mode the contact name gets the mapaContactoOficina prefix.
					name = getResources().getString(R.string.mapaContactoOficina) + " " + resultado.getNombreResultado(MapaActivity.this);
					phone = resultado.getTlf();
					
					email = resultado.geteMail();
					
					postal = resultado.getDireccion();
					if (resultado.getCp() != null && !resultado.getCp().equals("") && !resultado.getCp().equals("null")) {
						postal = postal + "\n" + resultado.getCp();
					}
					if (resultado.getPoblacion() != null && !resultado.getPoblacion().equals("") && !resultado.getPoblacion().equals("null")) {
						if (postal.contains("\n")) {
							postal = postal + " ";
						} else {
							postal = postal + "\n";
						}
						postal = postal + resultado.getPoblacion();
					}

	    		} else {
		    		name = resultado.getNombreResultado(MapaActivity.this);
		    		phone = resultado.getTlf();
		    		
					email = resultado.geteMail();
					
					postal = resultado.getDireccion();
					if (resultado.getCp() != null && !resultado.getCp().equals("") && !resultado.getCp().equals("null")) {
						postal = postal + "\n" + resultado.getCp();
					}
					if (resultado.getPoblacion() != null && !resultado.getPoblacion().equals("") && !resultado.getPoblacion().equals("null")) {
						if (postal.contains("\n")) {
							postal = postal + " ";
						} else {
							postal = postal + "\n";
						}
						postal = postal + resultado.getPoblacion();
					}

	    		}
	    		
				intentInsert.putExtra(ContactsContract.Intents.Insert.NAME, name);
	    		
	    		intentInsert.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
	    		
	    		intentInsert.putExtra(android.provider.ContactsContract.Intents.Insert.EMAIL, email);
		
	    		intentInsert.putExtra(android.provider.ContactsContract.Intents.Insert.POSTAL, postal);
	    		
	       		startActivity(intentInsert);
			}
		};
		
		
		buttonDetallePropioMedicoAgregar.setOnClickListener(listenerAgregar);
		buttonDetallePropioDentalAgregar.setOnClickListener(listenerAgregar);
		buttonDetalleAgregar.setOnClickListener(listenerAgregar);
		
		if (isTraffic()) return;
		
		if (isTalleres()) {
			
			textDetalleNombre.setText(taller.getNombre(this));
			
			String direccionCompleta = taller.getDireccion(activity);
			if (taller.getCp() != null && !taller.getCp().equals("") && !taller.getCp().equals("null")) {
				direccionCompleta = direccionCompleta + "\n" + taller.getCp();
			}
			if (taller.getPoblacion() != null && !taller.getPoblacion().equals("") && !taller.getPoblacion().equals("null")) {
				if (direccionCompleta.contains("\n")) {
					direccionCompleta = direccionCompleta + " ";
				} else {
					direccionCompleta = direccionCompleta + "\n";
				}
				direccionCompleta = direccionCompleta + taller.getPoblacion();
			}

			textDetalleDireccion.setText(direccionCompleta);
			
			if (taller.getTelefono() != null && !taller.getTelefono().equals("")) {
				layoutButtonDetalleTelefono.setVisibility(View.VISIBLE);
				textButtonDetalleTelefono.setText(taller.getTelefono());
	
				// Dialling falls back to an add-contact screen prefilled with the menu_contacto
				// prefix, the workshop name and the number when no app handles ACTION_DIAL.
				OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						String number = taller.getTelefono();
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + Uri.encode(number)));
						
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Intent intentInsert = new Intent(Intent.ACTION_INSERT);
							intentInsert.setType(ContactsContract.Contacts.CONTENT_TYPE);
				    		intentInsert.putExtra(ContactsContract.Intents.Insert.NAME, getString(R.string.menu_contacto) + " - " +taller.getNombre(MapaActivity.this));
				    		intentInsert.putExtra(ContactsContract.Intents.Insert.PHONE, number);
				    		startActivity(intentInsert);
						}
					}
				};
				
				layoutButtonDetalleTelefono.setOnClickListener(listener);
				
			} else {
				layoutButtonDetalleTelefono.setVisibility(View.GONE);
			}
				
			// The hours views are found on each selection, and only this workshop branch changes
			// their visibility.
			TextView textHorarios = (TextView)findViewById(R.id.textHorarios);
			LinearLayout layoutHorarios = (LinearLayout)findViewById(R.id.layoutHorarios);
			// A hours value that is null, empty or the literal "null" hides the hours row.
			if(taller.getHorarios(this) != null && !taller.getHorarios(this).equals("") && !taller.getHorarios(this).equals("null")) {					
				layoutHorarios.setVisibility(View.VISIBLE);
				textHorarios.setText(taller.getHorarios(this));
			} else {
				layoutHorarios.setVisibility(View.GONE);
			}
			
			layoutButtonDetalleEmail.setVisibility(View.GONE);
			layoutDetalle.setVisibility(View.VISIBLE);
			
		} else if (isGasolineras()||isFarmacias()) {
			textDetalleDireccion.setText(farmacia.getDireccion());
			
			// The pharmacy's remaining details are loaded by DetalleFarmaciaTask, which receives
			// the progress panel to show while it runs.
			new DetalleFarmaciaTask(this, farmacia,layoutProgress).execute(new String[]{""});
			
			layoutFarmaciaDetalle.setVisibility(View.VISIBLE);
		} else {
			
			// A result with postcode "00000" and address exactly "  0 " shows the mapa24H text
			// instead of an address, and the own-centre panels keep their previous address text.
			if (resultado != null && resultado.getCp() != null && resultado.getCp().equals("00000")  && resultado.getDireccion() != null &&  resultado.getDireccion().equals("  0 ")) {
				textDetalleDireccion.setText(R.string.mapa24H);
			} else {
				String direccionCompleta = resultado.getDireccion();
				if (resultado.getCp() != null && !resultado.getCp().equals("") && !resultado.getCp().equals("null")) {
					direccionCompleta = direccionCompleta + "\n" + resultado.getCp();
				}
				if (resultado.getPoblacion() != null && !resultado.getPoblacion().equals("") && !resultado.getPoblacion().equals("null")) {
					if (direccionCompleta.contains("\n")) {
						direccionCompleta = direccionCompleta + " ";
					} else {
						direccionCompleta = direccionCompleta + "\n";
					}
					direccionCompleta = direccionCompleta + resultado.getPoblacion();
				}
	
				textDetalleDireccion.setText(direccionCompleta);
				
				textDetallePropioMedicoDireccion.setText(direccionCompleta);
				textDetallePropioDentalDireccion.setText(direccionCompleta);
			}
			
			// Which model supplies the phone is chosen by whether resultados is non-empty;
			// otherwise the pharmacy captured for this selection is used.
			if (resultados != null && !resultados.isEmpty()) {
				
				
				if (resultado.getTlf() != null && !resultado.getTlf().equals("")) {
	        		layoutButtonDetalleTelefono.setVisibility(View.VISIBLE);
	        		textButtonDetalleTelefono.setText(resultado.getTlf());
					
					// One listener dials the result's number from the generic detail and from both
					// own-centre panels, with the same add-contact fallback when no dialer exists.
					OnClickListener listenerTelefono = new OnClickListener() {
						@Override
						public void onClick(View v) {
							String number = resultado.getTlf();
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_DIAL);
							intent.setData(Uri.parse("tel:" + Uri.encode(number)));
							
							try { 
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Intent intentInsert = new Intent(Intent.ACTION_INSERT);
								intentInsert.setType(ContactsContract.Contacts.CONTENT_TYPE);
					    		intentInsert.putExtra(ContactsContract.Intents.Insert.NAME, getString(R.string.menu_contacto) + " - " +resultado.getNombreResultado(MapaActivity.this));
					    		intentInsert.putExtra(ContactsContract.Intents.Insert.PHONE, number);
					    		startActivity(intentInsert);
							}
						}
					};

					layoutButtonDetalleTelefono.setOnClickListener(listenerTelefono);
					
					buttonDetallePropioMedicoTlf.setVisibility(View.VISIBLE);
					buttonDetallePropioMedicoTlf.setText(resultado.getTlf());
					buttonDetallePropioMedicoTlf.setOnClickListener(listenerTelefono);
					
					buttonDetallePropioDentalTlf.setVisibility(View.VISIBLE);
					buttonDetallePropioDentalTlf.setText(resultado.getTlf());
					buttonDetallePropioDentalTlf.setOnClickListener(listenerTelefono);
						
	        	} else {
	        		layoutButtonDetalleTelefono.setVisibility(View.GONE);
	        		buttonDetallePropioMedicoTlf.setVisibility(View.GONE);
	        		buttonDetallePropioDentalTlf.setVisibility(View.GONE);
	        	}
			} else {
				if (farmacia.getTelefono() != null && !farmacia.getTelefono().equals("")) {
					layoutButtonDetalleTelefono.setVisibility(View.VISIBLE);
					textButtonDetalleTelefono.setText(farmacia.getTelefono());
	
					OnClickListener listener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							String number = farmacia.getTelefono();
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_DIAL);
							intent.setData(Uri.parse("tel:" + Uri.encode(number)));
							
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Intent intentInsert = new Intent(Intent.ACTION_INSERT);
								intentInsert.setType(ContactsContract.Contacts.CONTENT_TYPE);
					    		intentInsert.putExtra(ContactsContract.Intents.Insert.NAME, getString(R.string.menu_contacto) + " - " +farmacia.getNombre());
					    		intentInsert.putExtra(ContactsContract.Intents.Insert.PHONE, number);
					    		startActivity(intentInsert);
							}
						}
					};
					
					layoutButtonDetalleTelefono.setOnClickListener(listener);
					
				} else {
					layoutButtonDetalleTelefono.setVisibility(View.GONE);
				}
			}
			
			
			if (resultados != null && !resultados.isEmpty()) {
				
				// An own centre without e-mail gets its default address written into the model
				// itself, so later selections of the same result already find it set.
				if (resultado.geteMail() == null || resultado.geteMail().isEmpty()) {
					if (resultado.getIdResultado() != null && resultado.getIdResultado().equals(ID_RESULTADO_CENTRO_PROPIO_MEDICO)) {
						resultado.seteMail("medico@clinicas.example");
					} else if (resultado.getIdResultado() != null &&
							(resultado.getIdResultado().equals(ID_RESULTADO_CENTRO_PROPIO_DENTAL_1)
							|| resultado.getIdResultado().equals(ID_RESULTADO_CENTRO_PROPIO_DENTAL_2))
							) {
						resultado.seteMail("dental@clinicas.example");
					}
					
				}
				
				if (resultado.geteMail() != null && !resultado.geteMail().equals("")) {
					
					OnClickListener listenerEmail = new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The message/rfc822 type limits the chooser to mail apps; a device
							// without any gets a short toast instead of an exception.
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("message/rfc822");
							i.putExtra(Intent.EXTRA_EMAIL  , new String[]{resultado.geteMail()});
							try {					    
								startActivity(Intent.createChooser(i, ""));
							} catch (ActivityNotFoundException ex) {
								Toast.makeText(MapaActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
							}
						}
					};
					
					layoutButtonDetalleEmail.setVisibility(View.VISIBLE);
					textButtonDetalleEmail.setText("e-mail");
					layoutButtonDetalleEmail.setOnClickListener(listenerEmail);
					
					buttonDetallePropioMedicoEmail.setVisibility(View.VISIBLE);
					buttonDetallePropioMedicoEmail.setText("e-mail");
					buttonDetallePropioMedicoEmail.setOnClickListener(listenerEmail);
					
					buttonDetallePropioDentalEmail.setVisibility(View.VISIBLE);
					buttonDetallePropioDentalEmail.setText("e-mail");
					buttonDetallePropioDentalEmail.setOnClickListener(listenerEmail);
				
				} else {
					layoutButtonDetalleEmail.setVisibility(View.GONE);
					buttonDetallePropioMedicoEmail.setVisibility(View.GONE);
	        		buttonDetallePropioDentalEmail.setVisibility(View.GONE);
				}
				
			} else {
				if (farmacia.getMail() != null && !farmacia.getMail().equals("")) {
					
					layoutButtonDetalleEmail.setVisibility(View.VISIBLE);
					textButtonDetalleEmail.setText("e-mail");
	
					layoutButtonDetalleEmail.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("message/rfc822");
							i.putExtra(Intent.EXTRA_EMAIL  , new String[]{farmacia.getMail()});
							
							try {
								startActivity(Intent.createChooser(i, ""));
							} catch (ActivityNotFoundException ex) {
								Toast.makeText(MapaActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
							}
						}
					});
					
				} else {
					layoutButtonDetalleEmail.setVisibility(View.GONE);
				}
			}
			
			// The doctors panel replaces the detail; closing it through ocultarMedicos selects the
			// same marker again to rebuild the detail.
			buttonMedicos.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ocultarDetalle();
					layoutMedicos.setVisibility(View.VISIBLE);
				}
			});
			
			boolean oficina = isOficinas();
			
			// DetalleTask fills listMedicos and the doctors title for this result id and receives
			// the doctors and general-information buttons; the oficina flag and the section,
			// category and subcategory ids are passed along.
			new DetalleTask(listMedicos, resultado.getIdResultado(), textMedicosTitulo, buttonMedicos,
					buttonInformacionGeneral, oficina, idSeccion, idCategoria, idSubcategoria,layoutProgress).execute(new String[] {""});
			
			mostrarDetalle(resultado);
		}
		
		// While a detail is open, the result bars and every navigation button are hidden; the
		// ocultar methods bring them back.
		layoutResultados.setVisibility(View.GONE);
		layoutResultadosPlus.setVisibility(View.GONE);
		this.ocultarButtonCentrar();
		buttonTrafficGoogle.setVisibility(View.GONE);
		buttonListado.setVisibility(View.GONE);	
		buttonMapa.setVisibility(View.GONE);
		
		if (centrarCamara) {
			// The centring waits for the next completed map render and then removes itself, so it
			// runs once.
			mapa.setOnMapLoadedCallback(new OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					centrarMapa();
					mapa.setOnMapLoadedCallback(null);
				}
			});
		}
	}
	
	/**
	 * Closing the list of equal results also closes the detail and re-shows all markers.
	 */
	private void ocultarIguales() {
		layoutResultadosIguales.setVisibility(View.GONE);
		ocultarDetalle();
	}
	/**
	 * Reselects selectedMarker without moving the camera so the detail panel it closed over is
	 * rebuilt.
	 */
	private void ocultarMedicos() {
		layoutMedicos.setVisibility(View.GONE);
		this.seleccionarMarcador(selectedMarker, false, false);
	}

	/**
	 * Same return path as ocultarMedicos, from the information panel.
	 */
	private void ocultarInformacion() {
		layoutInformacion.setVisibility(View.GONE);
		this.seleccionarMarcador(selectedMarker, false, false);
	}
	
	/**
	 * The list becomes visible and the centre, list and traffic buttons disappear when the
	 * slide-in starts; the map button appears only once it ends.
	 */
	private void mostrarListado(boolean animacion) {
		
		animateFromBottom.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				buttonMapa.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationStart(Animation animation) {
				layoutListado.setVisibility(View.VISIBLE);
				MapaActivity.this.ocultarButtonCentrar();
				buttonListado.setVisibility(View.GONE);
				buttonTrafficGoogle.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

		});
		layoutListado.startAnimation(animateFromBottom);
	}
	
	
	
	/**
	 * Animated hiding keeps the list visible until the slide-out ends; clearAnimation then drops
	 * the finished animation so later visibility changes take effect directly.
	 */
	private void ocultarListado(boolean animacion) {

		if(animacion){
			
			animateToBottom.setAnimationListener(new Animation.AnimationListener() {
	
				@Override
				public void onAnimationEnd(Animation animation) {
					layoutListado.setVisibility(View.GONE);
					layoutListado.clearAnimation();
				}
	
				@Override
				public void onAnimationStart(Animation animation) {
					layoutListado.setVisibility(View.VISIBLE);
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
	
			});
			layoutListado.startAnimation(animateToBottom);
		}else{
			layoutListado.setVisibility(View.GONE);
			layoutListado.clearAnimation();
		}
	}
	
	/**
	 * A mode holds only when its extra is present and equals the key's own name; missing extras
	 * give false. The mode keys are independent extras, and each caller tests them in its own
	 * order.
	 */
	public boolean isFarmacias(){
		
		return getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("FARMACIAS") != null && getIntent().getExtras().getString("FARMACIAS").equals("FARMACIAS");
	}
	
	public boolean isGasolineras() {
		
		return getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("GASOLINERAS") != null && getIntent().getExtras().getString("GASOLINERAS").equals("GASOLINERAS");
	}
	
	public boolean isOficinas() {
		return getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("OFICINAS") != null && getIntent().getExtras().getString("OFICINAS").equals("OFICINAS");
	}
	
	public boolean isTalleres() {
		return getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("TALLERES") != null && getIntent().getExtras().getString("TALLERES").equals("TALLERES");
	}
	
	public boolean isTraffic() {
		return getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("TRAFFIC") != null && getIntent().getExtras().getString("TRAFFIC").equals("TRAFFIC");
	}
	
	/**
	 * Either fine or coarse location permission counts as granted.
	 */
	public boolean comprobarPermisos(){
		return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * permisosPedidos is set before the request so onResume does not ask again; only the fine
	 * permission is requested, although comprobarPermisos also accepts coarse.
	 */
	private void pedirPermisos(){
		
		permisosPedidos = true;

		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				MY_PERMISSIONS_REQUEST_LOCATION);
	}
	
}

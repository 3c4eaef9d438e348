/*
 * Shows a Google map on which the user can mark where the car is, keeps that spot in the "quadre"
 * shared preferences, and shows its address and its distance from the user's own position.
 * onCreate wires the detail panel buttons and asks for the map. Once the map is ready and loaded,
 * cargarMarca restores the saved spot and centrarMapa frames it together with the user. Location
 * updates registered in onResume and removed in onPause refresh the distance text and the shown
 * address. obtenerPosicionPropia supplies the own position; it needs locationManager set by
 * onStart or onResume, and the map set for its last fallback.
 */
package es.privitor.quadre_targobank;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The marker in selectedMarker is the single car spot. The Poner and Quitar buttons swap
 * visibility so that only the action that fits the current state is offered.
 */
public class MiCocheActivity extends QuadreBaseActivity implements OnMapLoadedCallback {
	
	/** Permisos pedidos? */
	private boolean permisosPedidos;
	
	/** Petición de permisos */
	protected final static int MY_PERMISSIONS_REQUEST_LOCATION = 99;
	
	/** Dialogo 'Activar GPS'. Se guarda para poder ocultarse */
	private AlertDialog alert;
	
	/** Capa de panel detalle */
    public LinearLayout layoutDetalleMicoche;
    
    /** Capa de distancia */
    public LinearLayout layoutDistancia;
    
    /** Capa de progress */
    private LinearLayout layoutProgress;
    
    /** Localizador */
    private LocationManager locationManager;
    /**
     * Created anew on each onResume while a location permission is granted, and removed again in
     * onPause; it stays null when permission was never granted, so onPause skips removal.
     */
    private LocationListener locationListener;
    
    /** Mapa */
	private GoogleMap mapa;
	
	/** Fragment de mapa */
	private SupportMapFragment supportMapFragment;
	
	/** TextView distancia */
	public TextView textDistancia;
	
    /** TextView detalle */
    private TextView textDetallePropioMicoche;
    
    /** Marcador seleccionado */
    public Marker selectedMarker;
    
    /** Botón detalle, para añadir la dirección a contactos */
    private ImageButton buttonDetallePropioMiCoche;
    
    /** Botón detalle poner */
    private Button buttonDetalleMiCochePoner;
    
    /** Botón detalle quitar */
    private Button buttonDetalleMiCocheQuitar;
    
    /** TextView detalle direccion */
    private TextView textDetalleMiCocheDireccion;
    
    /** Referencia a la actividad, usada como callback del mapa */
    private MiCocheActivity activity;

	/////////////////////////////
	//    B A S E   C L A S S
	/////////////////////////////
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first closes the inherited menu overlay when it is showing, and only otherwise
	    // leaves the screen; both branches consume the key.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        if (layoutOpaco != null && layoutOpaco.getVisibility() == View.VISIBLE) {
	            cerrarMenu(true);
	            return true;
	        }
	        else {
	        	// The exit uses the left-to-right slide, so leaving looks like a return.
	        	finish();
	        	overridePendingTransition(R.anim.from_left, R.anim.to_right);
	            return true;
	        }
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		// Reset for each new instance, so the permission prompt in onResume is shown at most once
		// per instance.
		permisosPedidos = false;
		// Kept so the anonymous map callback in setUpMap can register this activity, because
		// inside that callback this refers to the callback itself.
		activity = this;
		
		//Inicializar idioma
		SharedPreferences settings = getSharedPreferences("quadre", MODE_PRIVATE);
		// A language saved under IDIOMA overrides the device locale; with no saved value the
		// resources are left as they are.
		String language = settings.getString("IDIOMA", null);
		if (language != null) {
			
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			// Lower-cased with Locale.US so the conversion does not depend on the current locale's
			// casing rules.
			conf.locale = new Locale(language.toLowerCase(Locale.US));
			res.updateConfiguration(conf, dm);
		}
		
		// The layout is inflated only after the locale is updated, so its strings resolve in the
		// chosen language.
		setContentView(R.layout.mi_coche_layout);
		
		////////////////////////////////////////////////////////////////////////////////////////
		/////////    L E Y E N D A   M A R C A D O R
		////////////////////////////////////////////////////////////////////////////////////////
		
		layoutDetalleMicoche = (LinearLayout) findViewById(R.id.layoutDetalleMicoche);
        
        ////////////////////////////////////////////////////////////////////////////////////////
        /////////    T E X T   D E T A L L E
        ////////////////////////////////////////////////////////////////////////////////////////
        
        textDetallePropioMicoche = (TextView) findViewById(R.id.textDetallePropioMicoche);
        
        ////////////////////////////////////////////////////////////////////////////////////////
        /////////    B U T T O N   C O N T A C T O
        ////////////////////////////////////////////////////////////////////////////////////////
        
        buttonDetallePropioMiCoche = (ImageButton) findViewById(R.id.buttonDetallePropioMiCoche);
        
        ////////////////////////////////////////////////////////////////////////////////////////
        /////////    T E X T   D I R E C C I O N 
        ////////////////////////////////////////////////////////////////////////////////////////
        
        textDetalleMiCocheDireccion = (TextView) findViewById(R.id.textDetalleMiCocheDireccion);
        
        ////////////////////////////////////////////////////////////////////////////////////////
        /////////    B U T T O N   P O N E R
        ////////////////////////////////////////////////////////////////////////////////////////
        
        buttonDetalleMiCochePoner = (Button) findViewById(R.id.buttonDetalleMiCochePoner);
        
        ////////////////////////////////////////////////////////////////////////////////////////
        /////////    B U T T O N   Q U I T A R
        ////////////////////////////////////////////////////////////////////////////////////////
        
        buttonDetalleMiCocheQuitar = (Button) findViewById(R.id.buttonDetalleMiCocheQuitar);
        
        ////////////////////////////////////////////////////////////////////////////////////////
        /////////    L I S T E N E R S   D E   B U T T O N
        ////////////////////////////////////////////////////////////////////////////////////////
        
        buttonDetallePropioMiCoche.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	// Opens the system screen for adding a contact, prefilled with the screen title as
            	// name and the shown car address as postal address.
            	Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            	intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            	
            	String address = textDetalleMiCocheDireccion.getText().toString();
            	
            	intent.putExtra(Intents.Insert.NAME, getString(R.string.miCocheLocalizar));
            	intent.putExtra(Intents.Insert.POSTAL, address);
            	
            	startActivity(intent);
            }
        });
        
        // Passing null makes ponerMarca use the user's current position. If no position is known,
        // nothing happens.
        buttonDetalleMiCochePoner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	LatLng current_position = null;
    			
    			// The current_position variable is always null here, so the marker lands on the
    			// own position.
    			ponerMarca(current_position);
            }
        });
        
        // Removes the car marker and clears the saved spot; see quitarMarca.
        buttonDetalleMiCocheQuitar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	quitarMarca();
            }
        });
        
        
        ////////////////////////////////////////////////////////////////////////////////////////
        /////////    M E N U S
        ////////////////////////////////////////////////////////////////////////////////////////
        
        selectedMarker = null;
		
		// The header text is set only after the shared views have been loaded, and only if the
		// layout has a header.
		cargarVistasQuadre();
		
		if ( textCabecera != null ) {
			textCabecera.setText(R.string.miCocheLocalizar); 
		}
		
		////////////////////////////////////////////////////////////////////////////////////////
        /////////    F L E C H A
        ////////////////////////////////////////////////////////////////////////////////////////
		
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		
		layoutDistancia = (LinearLayout) findViewById(R.id.layoutDistancia);
		layoutDistancia.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	// Tapping the distance bubble does nothing until a car marker exists.
            	if (selectedMarker == null) return;
            	
            	Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            	// The destination is the marker's "lat,lng" pair. The start point is added only
            	// when an own position is known; otherwise the maps app chooses the origin.
            	String dst = selectedMarker.getPosition().latitude + "," + selectedMarker.getPosition().longitude;
            	Location pos = obtenerPosicionPropia();
            	if (pos == null) {
            		intent.setData(Uri.parse("http://maps.google.com/maps?daddr=" + dst + "&view=map"));
            	}
            	else {
            		String src = pos.getLatitude() + "," + pos.getLongitude();
            		intent.setData(Uri.parse("http://maps.google.com/maps?saddr=" + src + "&daddr=" + dst + "&view=map"));
            	}
            	
            	startActivity(intent);
            }
		});
		
		////////////////////////////////////////////////////////////////////////////////////////
        /////////    M A P A   G O O G L E 
        ////////////////////////////////////////////////////////////////////////////////////////
		
		textDistancia = (TextView) findViewById(R.id.textDistancia);
		
		// The map loads asynchronously; mapa stays null until onMapReady runs, so code that uses
		// mapa must run after that.
		supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        setUpMapIfNeeded();
	}
	
	/**
	 * Also called from onResume. The null check avoids a second getMapAsync once the map has been
	 * received.
	 */
	private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mapa == null) {
            // Try to obtain the map from the SupportMapFragment.
        	setUpMap();
        }
    }
	
    private void setUpMap() {
    	
    	// On ready, the map keeps the blue own-location dot only when a location permission is
    	// granted. It hides its own location, compass and zoom buttons, and waits for the first
    	// full load through onMapLoaded.
    	supportMapFragment.getMapAsync(new OnMapReadyCallback() {
			
			@Override
			public void onMapReady(GoogleMap googleMap) {
				
				mapa = googleMap;
		    	if ( comprobarPermisos() ) mapa.setMyLocationEnabled(true);
		        mapa.getUiSettings().setMyLocationButtonEnabled(false);
		        mapa.getUiSettings().setCompassEnabled(false);
		        mapa.getUiSettings().setZoomControlsEnabled(false);
		        mapa.setOnMapLoadedCallback(activity);
			}
		});
	}
    
    /**
     * Runs once after the first map load. It restores the saved car spot, frames the camera, then
     * unregisters itself so later tile loads do not move the camera again.
     */
    @Override
    public void onMapLoaded() {
    	
    	// The progress layer is only animated when it is not already visible. It stays hidden
    	// while fading in, and after it: the car is placed below, before the animation ends.
    	if ( layoutProgress.getVisibility() != View.VISIBLE ) {
    		
    		animateFadeIn.setAnimationListener(new Animation.AnimationListener() {    			

    			@Override
    			public void onAnimationStart(Animation animation) {
    				layoutProgress.setVisibility(View.GONE);
    			}

    			@Override
    			public void onAnimationRepeat(Animation animation) {}

    			@Override
    			public void onAnimationEnd(Animation animation) {
    				layoutProgress.clearAnimation();
    				layoutProgress.setVisibility(View.GONE);
    			}
    		});
    		layoutProgress.setAnimation(animateFadeIn);
    	}
    	
    	SharedPreferences settings = getSharedPreferences("quadre", MODE_PRIVATE);
		String language = settings.getString("IDIOMA", null);
		if (language == null) {
			language = Locale.getDefault().getLanguage();
		}
		
		// The marker is restored before centring, so centrarMapa can include the car in the
		// bounds.
		cargarMarca();
		centrarMapa();
		mapa.setOnMapLoadedCallback(null);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Runs on every start. When permission is granted and the GPS provider is off, it offers
    	// to open the location settings.
    	if (comprobarPermisos()) {
	    	//Obtener LocationManager
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			
			//Comprobar GPS
			if (!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
				createGpsDisabledAlert();
			}
    	}
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		setUpMapIfNeeded();
		
		// The prompt is shown only once per instance. If the user denies it, later resumes do not
		// ask again.
		if (!comprobarPermisos() && !permisosPedidos) {
			pedirPermisos();
		}
		
		if (comprobarPermisos()) {
			
			//Obtener LocationManager
    		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    		
    		// On each network fix, the distance bubble is refreshed, and the address panel shows
    		// either the car's address or, with no car marked, the user's own address.
    		locationListener = new LocationListener() {
    			
    			@Override public void onProviderDisabled(String provider) {}
    			@Override public void onProviderEnabled(String provider) {}
    			@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    			
    			@Override
    			public void onLocationChanged(Location location) {
    				
    				//Actualizar bocadillo de distancia
    				actualizarDistancia(selectedMarker);
    				
    				if (selectedMarker == null) {
    					pintarPosicionPropia();
    				}
    				else {
    					pintarPosicion(selectedMarker.getPosition());
    				}
    			}
    		};
    		
    		// Network-provider updates at most every 60000 ms and only after a move of 100 m; the
    		// GPS provider is read only as a last-known fallback in obtenerPosicionPropia.
    		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, locationListener);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Location updates stop while the screen is away; onResume registers them again.
		if (locationListener != null) {
			// The listener is unregistered while the screen is paused, so no updates arrive in the
			// background.
			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * The dialog cannot be dismissed by Back or by touching outside it; Yes opens the location
	 * settings and No cancels it. It is kept in alert so that onDestroy can close it.
	 */
	private void createGpsDisabledAlert() {
    	
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
    			new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
    	alertDialogBuilder
    			.setTitle(getString(R.string.confirm_gps_title))
    			.setMessage(getString(R.string.confirm_gps_msg))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.comun_si),  new DialogInterface.OnClickListener() {
					        
					@Override
					public void onClick(DialogInterface dialog, int id) {
						showGpsOptions();
					}
				});
    	alertDialogBuilder.setNegativeButton(getString(R.string.comun_no),  new DialogInterface.OnClickListener()  {
	        
			@Override
			public void onClick(DialogInterface dialog, int id) {
			    // The cancel listener set below does nothing, so cancelling only closes the
			    // dialog.
			    dialog.cancel();
			}
		});

		alert = alertDialogBuilder.create();
		
		alert.setOnCancelListener(new OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {}
		});

		alert.show();
    }
    
    /**
     * Only opens the system location settings; the GPS check runs again in onStart when the user
     * comes back.
     */
    private void showGpsOptions() {
		Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(gpsOptionsIntent);
	}
	
	/**
	 * Obtener posición propia: devolverá la mejor posición posible en base a los datos actuales
	 */
	public Location obtenerPosicionPropia() {
		
		// Sources are tried in order: last network fix, then last GPS fix, then the map's own
		// location dot. The result is null when permission is missing or no source has a fix.
		Location posicionPropia = null;
		
		if ( comprobarPermisos() ) {
			posicionPropia = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if ( posicionPropia == null ) {
				posicionPropia = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (posicionPropia == null) {
					// This fallback needs mapa to be set already, so it relies on onMapReady
					// having run.
					posicionPropia = mapa.getMyLocation();
				}
			}
		}
		
		return posicionPropia;
	}
	
	/**
	 * Despite the km name, Location.distanceTo returns meters; Float.MAX_VALUE is the marker for
	 * "no own position".
	 */
	public float calcularDistancia(LatLng posMarker) {
		
		Location posPropia = obtenerPosicionPropia();
		if (posPropia == null) return Float.MAX_VALUE;
		
		Location locMarker = new Location("");
		locMarker.setLatitude(posMarker.latitude);
		locMarker.setLongitude(posMarker.longitude);
		
		float km = locMarker.distanceTo(posPropia);
		return km;
	}
	
	public void actualizarDistancia(Marker marker) {
		
		// With no marker there is nothing to measure, so the bubble is left untouched.
		if (marker == null) return;
		
		float km = calcularDistancia(marker.getPosition());
		// With no known own position, the bubble is hidden instead of showing a made-up distance.
		if (km == Float.MAX_VALUE) {
			layoutDistancia.setVisibility(View.GONE);
		}
		else {
			String sdistancia = formatearDistancia(km);
			textDistancia.setText(sdistancia);
		}
	}
	
	/**
	 * The bubble is made visible before the update, so a missing own position can still hide it
	 * again.
	 */
	public void mostrarDistancia(Marker marker) {
		
		layoutDistancia.setVisibility(View.VISIBLE);
		actualizarDistancia(marker);
	}
	
	/**
	 * Takes meters. From 1000 upward it shows whole kilometres, so 1530 becomes Math.round(1.53f)
	 * = 2, shown as "2 km". Below that it shows whole meters, so 742.6 becomes "743 m".
	 */
	public String formatearDistancia(float km) {
		
		String sdistancia;
		if (km >= 1000) {
			sdistancia = Math.round(km / 1000f) + " km";
		}
		else {
			km = Math.round(km);
			sdistancia = Math.round(km) + " m";
		}
		return sdistancia;
	}
	
	@Override
	protected void onDestroy() {
		
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// closed first.
		if ( alert != null && alert.isShowing() ) {
			alert.hide();
			alert.dismiss();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Used as the sphere radius in meters: dividing a meter offset by it gives an angle in
	 * radians.
	 */
	private static final double EARTHRADIUS = 6366198;
	/**
	 * The east-west circle gets smaller with latitude, so the radius is scaled by cos(latitude).
	 * At latitude 60, cos is 0.5, so 709 m east becomes 709 / 3183099 rad, about 0.01276 degrees.
	 */
	private static double meterToLongitude(double meterToEast, double latitude) {
		double latArc  = Math.toRadians(latitude);
		double radius = Math.cos(latArc) * EARTHRADIUS;
		double rad = meterToEast / radius;
		return Math.toDegrees(rad);
	}

	/**
	 * A north offset does not depend on longitude. For example, 709 m becomes 709 / 6366198 rad,
	 * about 0.00638 degrees.
	 */
	private static double meterToLatitude(double meterToNorth) {
		double rad = meterToNorth / EARTHRADIUS;
		return Math.toDegrees(rad);
	}
	
	/**
	 * Moves a point by meter offsets; negative values move it south or west. The longitude step
	 * uses the start latitude.
	 */
	private static LatLng move(LatLng startLL, double toNorth, double toEast) {
		
	    double lonDiff = meterToLongitude( toEast, startLL.latitude );
	    double latDiff = meterToLatitude( toNorth );
	    
	    return new LatLng( startLL.latitude + latDiff, startLL.longitude + lonDiff );
	}
	
	/**
	 * Frames the own position and the car marker, whichever of the two exist; with neither, the
	 * camera is left where it is.
	 */
	public void centrarMapa() {
		
		LatLng center = null;
		LatLngBounds.Builder bld = new LatLngBounds.Builder();
		boolean contenidoCinturon = false;

		//Posición propia
		Location posicionPropia = obtenerPosicionPropia();
		if ( posicionPropia != null ) {
			LatLng latlng = new LatLng(posicionPropia.getLatitude(), posicionPropia.getLongitude());
			bld.include(latlng);
			
			contenidoCinturon = true;
		}
		
		//Coche
		if (selectedMarker != null) {
			bld.include(selectedMarker.getPosition());
			contenidoCinturon = true;
		}
		
		//Calcular cinturon
		if (!contenidoCinturon) return;
		
		//Ampliar el cinturon en las diagonales alrededor del centro
    	center = bld.build().getCenter();
    	// The corners are pushed 709 m (500 * 1.418) north-east and south-west of the box's
    	// centre. Even a single point, or two points close together, therefore get a box at least
    	// about 1.4 km wide, and the map does not zoom in to its maximum.
    	LatLng northeast = move(center, 500 * 1.418, 500 * 1.418);
    	LatLng southwest = move(center, -500 * 1.418, -500 * 1.418);
    	
    	bld.include(northeast);
    	bld.include(southwest);
		
    	//Margen segun la dimension menor de la pantalla
    	LatLngBounds bounds = bld.build();
    	// The padding is a sixth of the shorter screen side. For example, 1080 x 1920 gives 1080 /
    	// 6 = 180 px on each edge, the same in portrait and landscape.
    	Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		
		int margenHorizontal;
		if (width > height) {
			margenHorizontal = height;
		}
		else {
			margenHorizontal = width;
		}
		margenHorizontal = Math.round(margenHorizontal / 6);

		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, margenHorizontal);
		mapa.animateCamera(cu);
	}
	
	/**
	 * Marks the given marker as the car and shows its distance. The camera is centred on the next
	 * map load rather than right away.
	 */
	public void seleccionarMarcador(Marker marker) {
		
		selectedMarker = marker;
		actualizarDistancia(selectedMarker);
		mostrarDistancia(selectedMarker);
		
		mapa.setOnMapLoadedCallback(new OnMapLoadedCallback() {
			
			@Override
			public void onMapLoaded() {
				
				centrarMapa();
				
				//Desregistrar, ya que no es necesario ejecutar este evento cada 
				//vez que se cambia la posición
				mapa.setOnMapLoadedCallback(null);
			}
		});
	}
	
	private void ponerMarca(LatLng ll) {
		
		// A null position means the user's current position. If none is known, the method returns
		// before changing any view or stored value.
		if (ll == null) {
			Location posicionPropia = obtenerPosicionPropia();
			if (posicionPropia == null) return;
			ll = new LatLng(posicionPropia.getLatitude(), posicionPropia.getLongitude());
		}
		
		buttonDetalleMiCochePoner.setVisibility(View.GONE);
		buttonDetalleMiCocheQuitar.setVisibility(View.VISIBLE);
		
		MarkerOptions options = new MarkerOptions().position(ll);
		// The new marker replaces the reference in selectedMarker; any earlier marker object is
		// not removed here.
		selectedMarker = mapa.addMarker(options);
		
		// The address is geocoded into the detail texts before saving, so the stored title and
		// description are the ones just looked up.
		pintarPosicion(selectedMarker.getPosition());
		mostrarDistancia(selectedMarker);
		
		//Mostrar el boton de contacto
		buttonDetallePropioMiCoche.setVisibility(View.VISIBLE);
		
		//Datos
		SharedPreferences settings = getSharedPreferences("quadre", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Latitude and longitude are stored as strings, and cargarMarca parses them back with
		// Double.
		editor.putString("MI_COCHE_LATITUD", String.valueOf(ll.latitude));
	    editor.putString("MI_COCHE_LONGITUD", String.valueOf(ll.longitude));
	    editor.putString("MI_COCHE_TITULO", textDetallePropioMicoche.getText().toString());
	    editor.putString("MI_COCHE_DESCRIPCION", textDetalleMiCocheDireccion.getText().toString());
	    editor.commit();
	}
	
	/**
	 * The distance bubble and the button swap happen even when no marker exists, and the panel
	 * switches to the user's own address.
	 */
	private void quitarMarca() {
		
		layoutDistancia.setVisibility(View.GONE);
		pintarPosicionPropia();
		
		buttonDetalleMiCochePoner.setVisibility(View.VISIBLE);
		buttonDetalleMiCocheQuitar.setVisibility(View.GONE);
		
		Marker m = selectedMarker;
		// With no marker there is nothing to remove, so the saved spot is left as it is.
		if (m == null) return;
		
		m.remove();
		selectedMarker = null;
		
		//Ocultar el boton de contacto
		buttonDetallePropioMiCoche.setVisibility(View.INVISIBLE);
		
		//Datos
		SharedPreferences settings = getSharedPreferences("quadre", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// In SharedPreferences, putString with a null value removes the key, so the getString
		// calls in cargarMarca fall back to null and no marker is restored.
		editor.putString("MI_COCHE_LATITUD", null);
	    editor.putString("MI_COCHE_LONGITUD", null);
	    editor.putString("MI_COCHE_TITULO", null);
	    editor.putString("MI_COCHE_DESCRIPCION", null);
	    editor.commit();
	}
	
	/**
	 * Restores the car spot saved by ponerMarca. It does nothing unless both coordinates are
	 * stored.
	 */
	private void cargarMarca() {
		
		//Datos
		SharedPreferences settings = getSharedPreferences("quadre", MODE_PRIVATE);
		
		String MICOCHE_LATITUD = settings.getString("MI_COCHE_LATITUD", null);
	    String MICOCHE_LONGITUD = settings.getString("MI_COCHE_LONGITUD", null);
	    String MICOCHE_TITULO = settings.getString("MI_COCHE_TITULO", null);
	    String MICOCHE_DESCRIPCION = settings.getString("MI_COCHE_DESCRIPCION", null);
	    
	    if (MICOCHE_LATITUD == null || MICOCHE_LONGITUD == null) {
	    	return;
	    }
	    
	    LatLng ll = new LatLng(new Double(MICOCHE_LATITUD), new Double(MICOCHE_LONGITUD));
	    // ponerMarca geocodes the address again and saves it. The saved title and description are
	    // then written back into the texts, replacing the fresh lookup.
	    ponerMarca(ll);
	    
	    textDetallePropioMicoche.setText(MICOCHE_TITULO);
        textDetalleMiCocheDireccion.setText(MICOCHE_DESCRIPCION);
	}
	
	/**
	 * Reverse-geocodes one result. The while loop runs at most once because of the break. When
	 * there is no result or the lookup throws an IOException, both texts are set to empty strings.
	 */
	private void pintarPosicion(LatLng ll) {
		
		String strg = "";
		
		//DIRECCION
		Geocoder gc = new Geocoder(this, Locale.getDefault());
		String description = "";
		try {
			// Asks for at most one address; the result can be null or empty when nothing matches.
			List<Address> geoResults = gc.getFromLocation(ll.latitude, ll.longitude, 1);
			while (geoResults != null && geoResults.size()>0) {
				description = geoResults.get(0).getSubAdminArea();
				strg = "";
	            for (int i=0; i<geoResults.get(0).getMaxAddressLineIndex()+1; i++){
	                strg += "\n" + geoResults.get(0).getAddressLine(i);
	            }
	            //Quitar el salto de linea inicial
	            if (strg.startsWith("\n")) strg = strg.replaceFirst("\n","");
	            
	            // The detail panel becomes visible only when an address was found; on failure, its
	            // visibility is left as it was.
	            layoutDetalleMicoche.setVisibility(View.VISIBLE);
	            break;
	        }
		}
		catch (IOException ex) {
			ex.printStackTrace();
	    }

		textDetalleMiCocheDireccion.setText(strg);
		textDetallePropioMicoche.setText(description);
	}
	
	/**
	 * Shows the user's own address. With no known position, the texts keep their previous content.
	 */
	private void pintarPosicionPropia() {
		LatLng ll;
		Location posicionPropia = obtenerPosicionPropia();
		if (posicionPropia == null) return;
		ll = new LatLng(posicionPropia.getLatitude(), posicionPropia.getLongitude());
		pintarPosicion(ll);
	}
	
	/**
	 * Either the fine or the coarse location permission is enough to count as granted.
	 */
	public boolean comprobarPermisos() {
	    
	    return  ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
	            == PackageManager.PERMISSION_GRANTED ||
	            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
	            == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Only the fine permission is requested. The flag is set first, so onResume does not ask again
	 * before the answer arrives.
	 */
	private void pedirPermisos() {
		
		permisosPedidos = true;
		
		ActivityCompat.requestPermissions(this, 
	            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
	            MY_PERMISSIONS_REQUEST_LOCATION
	    );
	}
}

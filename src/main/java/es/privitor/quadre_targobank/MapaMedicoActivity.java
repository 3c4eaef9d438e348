/*
 * Shows one fixed medical centre on a Google map with a detail panel, and offers actions on it:
 * directions, dialling, email, adding a contact, opening web pages and an information screen. The
 * map is requested in setUpMap, and the panel and marker are filled in onMapLoaded after the first
 * render. onMapLoaded then selects the marker and centres the camera. Location permission is
 * checked before any location use: network updates are registered in onResume and removed in
 * onPause, and each update refreshes the distance label for selectedMarker. The saved "IDIOMA"
 * preference, or the device language when it is unset, picks between the Catalan ("ca") texts and
 * the Spanish ones.
 */
package es.privitor.quadre_targobank;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import es.privitor.quadre_targobank.constants.QuadreConstants;
import es.privitor.quadre_targobank.models.ResultadoModel;

import java.util.List;
import java.util.Locale;

public class MapaMedicoActivity extends QuadreBaseActivity implements GoogleMap.OnMapLoadedCallback {

	/**
	 * Earth radius in metres, used by meterToLatitude and meterToLongitude to turn metre offsets
	 * into degrees.
	 */
	private static final double EARTHRADIUS = 6366198;
	
	/**
	 * Request code passed with the location permission request in pedirPermisos.
	 */
	protected static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
	
	/**
	 * Holds this activity so that the anonymous OnMapReadyCallback can register it as the
	 * OnMapLoadedCallback, because inside that callback this is the anonymous class.
	 */
	private MapaMedicoActivity activity;
	
	/**
	 * The only position placed on the map: the marker, the directions destination and the centring
	 * all use it.
	 */
	private LatLng latLngMedico;
	private TextView textDetallePropioMedicoNombre;
	private ImageView buttonDetallePropioMedicoAgregar;
	private TextView textDetallePropioMedicoDireccion;
	private Button buttonDetallePropioMedicoTlf;
	private Button buttonDetallePropioMedicoWeb;
	private Button buttonDetallePropioMedicoCita;
	private Button buttonDetallePropioMedicoInformacion;
	private Button buttonDetallePropioMedicoEmail;
	private LinearLayout layoutProgress;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private AlertDialog alert;
	public LinearLayout layoutInformacion;
	public WebView webView;
	public LinearLayout layoutDistancia;
	public TextView textDistancia;
	private SupportMapFragment supportMapFragment;
	private GoogleMap mapa;
	public boolean utilizandoPosicionPropia;
	public List<ResultadoModel> resultados;
	/**
	 * Null until onMapLoaded adds the marker, so the directions click and actualizarDistancia do
	 * nothing before the map has loaded.
	 */
	public Marker selectedMarker;
	public Bitmap bitmap;
	/**
	 * Set by pedirPermisos so that onResume asks for permission at most once per activity
	 * instance; onCreate resets it.
	 */
	private boolean permisosPedidos;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is handled in order: close the side menu if its overlay is visible, else hide the
	    // information panel, else leave with a slide-out transition; each case consumes the key.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if (layoutOpaco != null && layoutOpaco.getVisibility() == View.VISIBLE) {
	    		cerrarMenu(true);
	    		return true;
	    	} else if (layoutInformacion.getVisibility() == View.VISIBLE) {
				ocultarInformacion();
				return true;
			}
	        finish();
	        overridePendingTransition(R.anim.from_left, R.anim.to_right);
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		permisosPedidos = false;
		activity = this;
		
		// Applies the saved language to the resources before setContentView, so that the layout
		// inflates with localized strings.
		String idioma = getSharedPreferences("quadre", Context.MODE_PRIVATE).getString("IDIOMA", null);
		if(idioma != null){
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			android.content.res.Configuration conf = res.getConfiguration();
			conf.locale = new Locale(idioma.toLowerCase(Locale.US));
			res.updateConfiguration(conf, dm);
		}
		
		setContentView(R.layout.mapa_medico_layout);
		
		latLngMedico = new LatLng(41.392908, 2.153556);
		textDetallePropioMedicoNombre = (TextView) findViewById(R.id.textDetallePropioMedicoNombre);
		buttonDetallePropioMedicoAgregar = (ImageView) findViewById(R.id.buttonDetallePropioMedicoAgregar);
		textDetallePropioMedicoDireccion = (TextView) findViewById(R.id.textDetallePropioMedicoDireccion);
		buttonDetallePropioMedicoTlf = (Button) findViewById(R.id.buttonDetallePropioMedicoTlf);
		buttonDetallePropioMedicoEmail = (Button) findViewById(R.id.buttonDetallePropioMedicoEmail);
		buttonDetallePropioMedicoCita = (Button) findViewById(R.id.buttonDetallePropioMedicoCita);
		buttonDetallePropioMedicoWeb = (Button) findViewById(R.id.buttonDetallePropioMedicoWeb);
		buttonDetallePropioMedicoInformacion = (Button) findViewById(R.id.buttonDetallePropioMedicoInformacion);
		
		selectedMarker = null;
		
		Bundle bundle = getIntent().getExtras();
		// Stores a null "BUSCAR_EN" in the intent's extras, so the information button later
		// forwards null under that key.
		bundle.putString("BUSCAR_EN", null);
		getIntent().putExtras(bundle);
		
		cargarVistasQuadre();
		
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		
		utilizandoPosicionPropia = true;
		
		layoutInformacion = (LinearLayout) findViewById(R.id.layoutInformacion);
		webView = (WebView) findViewById(R.id.webView);
		layoutDistancia = (LinearLayout) findViewById(R.id.layoutDistancia);
		layoutDistancia.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no marker yet (map not loaded), the click does nothing.
				if (selectedMarker == null) {
					return;
				}
				
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				
				String destino = latLngMedico.latitude + "," + latLngMedico.longitude;
				
				// Without a known own position, only the destination is sent and the maps app
				// picks the start point; otherwise both saddr and daddr are given.
				Location posicionPropia = obtenerPosicionPropia();
				if (posicionPropia == null) {
					intent.setData(Uri.parse("http://maps.google.com/maps?daddr=" + destino + "&view=map"));
				} else {
					String origen = posicionPropia.getLatitude() + "," + posicionPropia.getLongitude();
					intent.setData(Uri.parse("http://maps.google.com/maps?saddr=" + origen + "&daddr=" + destino + "&view=map"));
				}
				startActivity(intent);
			}
		});
		textDistancia = (TextView) findViewById(R.id.textDistancia);
		
		supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		setUpMapIfNeeded();
	}
	
	/**
	 * Called from onCreate and onResume; once onMapReady has stored mapa, the map is not requested
	 * again.
	 */
	private void setUpMapIfNeeded() {
        if (mapa == null) {
            setUpMap();
        }
    }

    private void setUpMap() {
    	supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
            	mapa = googleMap;
            	// Enabling the my-location layer needs a location permission, so it is only
            	// switched on when one is granted; the map's own location button, compass and zoom
            	// controls are hidden.
            	if (comprobarPermisos()) {
					mapa.setMyLocationEnabled(true);
				}
        		mapa.getUiSettings().setMyLocationButtonEnabled(false);
        		mapa.getUiSettings().setCompassEnabled(false);
        		mapa.getUiSettings().setZoomControlsEnabled(false);
        		// Makes onMapLoaded run once the map has rendered; onMapLoaded unregisters it at
        		// its end.
        		mapa.setOnMapLoadedCallback(activity);
            }
        });
    }
    
    @Override
    public void onMapLoaded() {
    	// If the progress layout is hidden, the fade-in keeps it GONE. The centre's marker is placed
    	// below, before the fade-in ends, so nothing is left loading and it stays hidden.
    	if (layoutProgress.getVisibility() != View.VISIBLE) {
			animateFadeIn.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationEnd(Animation animation)
				{
					layoutProgress.clearAnimation();
					layoutProgress.setVisibility(View.GONE);
				}

				public void onAnimationRepeat(Animation animation) {}

				public void onAnimationStart(Animation animation)
				{
					layoutProgress.setVisibility(View.GONE);
				}
			});
			layoutProgress.setAnimation(animateFadeIn);
    	}
    	
    	// With no saved language, the device language decides; only "ca" selects the Catalan
    	// texts, and every other value gets the Spanish ones.
    	String idioma = getSharedPreferences("quadre", Context.MODE_PRIVATE).getString("IDIOMA", null);
    	if (idioma ==  null) {
			idioma = Locale.getDefault().getLanguage();
		}
    	
    	// One white-pin descriptor serves as the marker icon in both language branches.
    	Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.mapa_pin_blanco);
		BitmapDescriptor bmd = BitmapDescriptorFactory.fromBitmap(bm);
    	if (idioma != null && idioma.equals("ca")) {
    		textDetallePropioMedicoNombre.setText("CENTRE MÈDIC");
    		buttonDetallePropioMedicoAgregar.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
    				intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
    				intent.putExtra(ContactsContract.Intents.Insert.NAME, "CENTRE MÈDIC");
    				intent.putExtra(ContactsContract.Intents.Insert.PHONE, "930000000");
    				intent.putExtra(ContactsContract.Intents.Insert.EMAIL, "centro@clinica.example");
    				intent.putExtra(ContactsContract.Intents.Insert.POSTAL, "Carrer Exemple 1, Barcelona");
    				startActivity(intent);
    			}
    		});
    		textDetallePropioMedicoDireccion.setText("Carrer Exemple 1, Barcelona");
    		buttonDetallePropioMedicoWeb.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://centro.clinica.example/CA/inicio.shtml"));
    				startActivity(intent);
    			}
    		});
    		MarkerOptions mo = new MarkerOptions().position(latLngMedico);
    		mo.title("CENTRE MÈDIC");
    		mo.icon(bmd);
    		selectedMarker = mapa.addMarker(mo);
    	} else {
    		textDetallePropioMedicoNombre.setText("CENTRO MÉDICO");
    		buttonDetallePropioMedicoAgregar.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
    				intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
    				intent.putExtra(ContactsContract.Intents.Insert.NAME, "CENTRO MÉDICO");
    				intent.putExtra(ContactsContract.Intents.Insert.PHONE, "930000000");
    				intent.putExtra(ContactsContract.Intents.Insert.EMAIL, "centro@clinica.example");
    				intent.putExtra(ContactsContract.Intents.Insert.POSTAL, "Calle Ejemplo 1, Barcelona");
    				startActivity(intent);
    			}
    		});
    		textDetallePropioMedicoDireccion.setText("Calle Ejemplo 1, Barcelona");
    		buttonDetallePropioMedicoWeb.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://centro.clinica.example/ES/inicio.shtml"));
    				startActivity(intent);
    			}
    		});
    		
    		MarkerOptions mo = new MarkerOptions().position(latLngMedico);
    		mo.title("CENTRO MÉDICO");
    		mo.icon(bmd);
    		selectedMarker = mapa.addMarker(mo);
    	}
    	// The phone button, email, appointment and information actions are the same in both
    	// languages, so they are set up after the branch.
    	buttonDetallePropioMedicoTlf.setText("930000000");
    	buttonDetallePropioMedicoTlf.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + Uri.encode("930000000")));
				try
				{
					startActivity(intent);
				}
				catch(ActivityNotFoundException anfe)
				{
				    intent = new Intent(ContactsContract.Intents.Insert.ACTION);
				    intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
				    intent.putExtra(ContactsContract.Intents.Insert.NAME, "Banco Ejemplo - ");
				    intent.putExtra(ContactsContract.Intents.Insert.PHONE, "930000000");
				    startActivity(intent);
				}
			}
		});
    	buttonDetallePropioMedicoEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"centro@clinica.example"});
				i.putExtra(Intent.EXTRA_SUBJECT, "");
				i.putExtra(Intent.EXTRA_TEXT,"");
				// The chooser lets the user pick a mail app; if none can be started, a toast is
				// shown instead.
				try {
				    startActivity(Intent.createChooser(i, "Send mail..."));
				} catch (android.content.ActivityNotFoundException ex) {
				    Toast.makeText(MapaMedicoActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
			}
		});
    	buttonDetallePropioMedicoCita.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://cita.clinica.example/citaonline/"));
				startActivity(intent);
			}
		});
    	buttonDetallePropioMedicoInformacion.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			// Opens the information screen, passing on the header texts from this intent and
    			// the information and specialities URLs for the current language.
    			Intent intent = new Intent(MapaMedicoActivity.this, CentrosPropiosActivity.class);
    			Bundle bundle = new Bundle();
    			bundle.putString("TEXT_CABECERA", getIntent().getExtras().getString("TEXT_CABECERA"));
    			bundle.putString("TEXT_SUBTITULO", getIntent().getExtras().getString("TEXT_SUBTITULO"));
    			bundle.putString("BUSCAR_EN", getIntent().getExtras().getString("BUSCAR_EN"));
    			
    			String idioma = getSharedPreferences("quadre", Context.MODE_PRIVATE).getString("IDIOMA", null);
    			if (idioma ==  null) {
					idioma = Locale.getDefault().getLanguage();
				}
    			
    			if ("ca".equals(idioma)) {
    				bundle.putString("URL_INFORMACION", QuadreConstants.getURL_CENTRO_MEDICO_INFO_CA(MapaMedicoActivity.this));
    				bundle.putString("URL_ESPECIALIDADES", QuadreConstants.getURL_CENTRO_MEDICO_ESPEC_CA(MapaMedicoActivity.this));
    			} else {
    				bundle.putString("URL_INFORMACION", QuadreConstants.getURL_CENTRO_MEDICO_INFO_ES(MapaMedicoActivity.this));
    				bundle.putString("URL_ESPECIALIDADES", QuadreConstants.getURL_CENTRO_MEDICO_ESPEC_ES(MapaMedicoActivity.this));
    			}
    			

    			intent.putExtras(bundle);
    			startActivity(intent);
    			overridePendingTransition(R.anim.from_right, R.anim.to_left);
    		}
    	});
    	
    	seleccionarMarcador(selectedMarker);
    	centrarMapa();
    	mapa.setOnMapLoadedCallback(null);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Each time the activity starts with a permission granted, a dialog offers the location
    	// settings if the GPS provider is off.
    	if (comprobarPermisos()) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				createGpsDisabledAlert();
			}
		}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	setUpMapIfNeeded();
    	
    	// Asks for permission only if none is granted and it has not been asked already in this
    	// instance.
    	if (!comprobarPermisos() && !permisosPedidos) {
			pedirPermisos();
		}
		
		if (comprobarPermisos()) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// A new listener is made on each resume; onPause removes the one registered last.
			locationListener = new LocationListener() {
			    public void onLocationChanged(Location location) {
			    	actualizarDistancia(selectedMarker);
			    }
			    public void onProviderDisabled(String provider) {}

			    public void onProviderEnabled(String provider) {}

			    public void onStatusChanged(String provider, int status, Bundle extras) {}
			};
			
			// Updates come from the network provider only, and only if the device has it: at most
			// every 60000 ms and after 100 m of movement.
			if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
			    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, locationListener);
			}
    	}
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		// Location updates stop while the screen is away; onResume registers them again.
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	private void createGpsDisabledAlert() {
		// The dialog cannot be dismissed by back or an outside touch; "yes" opens the location
		// settings and "no" cancels it.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle(getString(R.string.confirm_gps_title)).setMessage(getString(R.string.confirm_gps_msg)).setCancelable(false).setPositiveButton(getString(R.string.comun_si), new DialogInterface.OnClickListener() {

			public void onClick(final DialogInterface dialog, final int id) {
				showGpsOptions();
			}
		});
		builder.setNegativeButton(getString(R.string.comun_no), new DialogInterface.OnClickListener() {

			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		// Kept in a field so that onDestroy can dismiss it if it is still showing.
		alert = builder.create();
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {}
		});
		alert.show();
	}

	private void showGpsOptions() {
		Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(gpsOptionsIntent);
	}
	
	/**
	 * Returns null without a location permission; otherwise it tries the network provider's last
	 * fix, then the GPS provider's, then the map's my-location. It can still return null if all
	 * three have none.
	 */
	public Location obtenerPosicionPropia() {
		Location posicionPropia = null;
    	if (comprobarPermisos()) {
    		String locationProvider = LocationManager.NETWORK_PROVIDER;
			posicionPropia = locationManager.getLastKnownLocation(locationProvider);
			if (posicionPropia == null) {
				locationProvider = LocationManager.GPS_PROVIDER;
				posicionPropia = locationManager.getLastKnownLocation(locationProvider);
				if (posicionPropia == null) {
					// Used only when neither provider has a last fix; it relies on the my-location
					// layer enabled in onMapReady.
					posicionPropia = mapa.getMyLocation();	
				}
			}
    	} else {
    		return null;
    	}
		
		return posicionPropia;
	}
	
	/**
	 * Distance in metres from the own position to the given point, or Float.MAX_VALUE as a "no
	 * position" marker when none is known.
	 */
	public float calcularDistancia(LatLng latLngDestino) {
		Location posicionPropia = obtenerPosicionPropia();
		if (posicionPropia == null) {
			return Float.MAX_VALUE;
		}
		
		// The provider name is irrelevant here; the Location only carries coordinates for
		// distanceTo.
		Location destino = new Location("");
		destino.setLatitude(latLngDestino.latitude);
		destino.setLongitude(latLngDestino.longitude);
		float distancia = destino.distanceTo(posicionPropia);
		
		return distancia;
	}
	
	/**
	 * Refreshes the distance text for the marker, or hides the distance layout when no own
	 * position is known; a null marker changes nothing.
	 */
	public void actualizarDistancia(Marker marker) {
		if (marker == null) {
			return;
		}
		float distancia = calcularDistancia(marker.getPosition());
		if (distancia == Float.MAX_VALUE) {
			layoutDistancia.setVisibility(View.GONE);
		} else {
			textDistancia.setText(formatearDistancia(distancia));
		}
	}
	
	/**
	 * Makes the distance layout visible first, so that actualizarDistancia can hide it again when
	 * no position is available.
	 */
	public void mostrarDistancia(Marker marker) {
		layoutDistancia.setVisibility(View.VISIBLE);
		actualizarDistancia(marker);
	}
	
	/**
	 * From 1000 m on, whole kilometres are shown after Math.round: 1499 m gives "1 km" and 2500 m
	 * gives "3 km". Below that, metres are shown: 999.6 gives "1000 m", since the branch is
	 * decided before rounding.
	 */
	public String formatearDistancia(float distancia) {
		String distanciaTxt = null;
		if (distancia >= 1000) {
			distanciaTxt = (Math.round(distancia / 1000)) + " km";
		} else {
			distanciaTxt = (Math.round(distancia)) + " m";
		}
		return distanciaTxt;
	}
	
	@Override
	protected void onDestroy() {
		// The GPS dialog is dismissed before the activity is destroyed, so it does not outlive its
		// window.
		if (alert != null && alert.isShowing()) {
			alert.hide();
			alert.dismiss();
		}
		
		if(bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
			bitmap = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * A degree of longitude shrinks with cos(latitude): at 41.39° the parallel radius is about
	 * 6366198 × 0.750 ≈ 4.78e6 m, so 709 m east is about 0.0085°.
	 */
	private static double meterToLongitude(double meterToEast, double latitude) {
        double longitudeRadius = EARTHRADIUS * Math.cos(
                Math.toRadians(latitude)
        );
        return Math.toDegrees(meterToEast / longitudeRadius);
    }

    /**
     * Metres north divided by the radius gives radians; for example, 709 m is about 0.0064°.
     */
    private static double meterToLatitude(double meterToNorth) {
        return Math.toDegrees(meterToNorth / EARTHRADIUS);
    }

    /**
     * Shifts a point by the given metres north and east; negative values move south or west.
     */
    private static LatLng move(LatLng latLng, double toNorth, double toEast) {
        double lngOffset = meterToLongitude(toEast, latLng.latitude);
        double latOffset = meterToLatitude(toNorth);
        return new LatLng(latLng.latitude + latOffset, latLng.longitude + lngOffset);
    }
	
	/**
	 * Fits the camera to the selected marker, or when none is selected to the first results'
	 * markers plus the own position. The bounds are then widened around their centre so that they
	 * never shrink to a single point.
	 */
	public void centrarMapa() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		// Si hay un marcador seleccionado, lo incluimos y eso es todo
		if (selectedMarker == null) {
			// At most the first 8 results are included; results without a marker are skipped.
			for (int i=0; i<resultados.size() && i<8; i++) {
				ResultadoModel resultado = resultados.get(i);
				Marker marker = resultado.getMarker();
				if (marker != null) {
					builder.include(marker.getPosition());
				}
			}

			// Posicion propia
			Location posicionPropia = obtenerPosicionPropia();
			if (posicionPropia != null) {
				builder.include(new LatLng(posicionPropia.getLatitude(), posicionPropia.getLongitude()));
			}
		} else {
			builder.include(selectedMarker.getPosition());
		}
		
		// A single included point gives zero-size bounds whose centre is that point; the corners
		// added next give them extent.
		LatLng center = builder.build().getCenter();
		// Adds corners 709 m north-east and south-west of the centre, so the view spans at least
		// about 1418 m in each direction.
		LatLng northeast = move(center, 709, 709);
	    LatLng southwest = move(center, -709, -709);
	    builder.include(southwest);
	    builder.include(northeast);
		
		LatLngBounds bounds = builder.build();
		
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// The padding is a sixth of the shorter screen side, using integer division: a 1080×1920
		// display gives 180 px on each edge.
		int size = width <= height ? width : height;
		// newLatLngBounds without a size needs the map laid out, which is why centring is done
		// from map-loaded callbacks.
		CameraUpdate cameraUpdate =  CameraUpdateFactory.newLatLngBounds(bounds, Math.round(size / 6));
		mapa.animateCamera(cameraUpdate);
	}

	/**
	 * Stores the marker, shows and refreshes its distance, and schedules a recentring for the next
	 * time the map finishes loading.
	 */
	public void seleccionarMarcador(Marker marker) {
		selectedMarker = marker;
		actualizarDistancia(selectedMarker);
		mostrarDistancia(selectedMarker);
		
        // The callback removes itself after one centring, so later map loads do not move the
        // camera again.
        mapa.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback () {
			public void onMapLoaded() {
				centrarMapa();
				mapa.setOnMapLoadedCallback(null);
			}
		});
	}
	
	/**
	 * Re-selecting the current marker brings the distance layout back and schedules a recentring
	 * once the panel is gone.
	 */
	private void ocultarInformacion() {
		layoutInformacion.setVisibility(View.GONE);
		seleccionarMarcador(selectedMarker);
	}
	
	public boolean comprobarPermisos() {
		// Either fine or coarse location counts as permission, while pedirPermisos asks only for
		// fine.
		return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
	
	private void pedirPermisos() {
		permisosPedidos = true;
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, MY_PERMISSIONS_REQUEST_LOCATION);
	}
}

/*
 * Shows one fixed dental centre on a Google map, with a detail panel whose name, address, contact
 * data and web link switch between Catalan and Spanish. The language comes from the saved IDIOMA
 * preference or, failing that, the device language. onCreate applies the locale, binds views and
 * asks for the map; onMapReady configures it and registers the activity as load callback, and
 * onMapLoaded then fills the panel, adds the marker, selects it and centres the camera. A location
 * permission gates the my-location layer, a GPS-off prompt in onStart, and network location
 * updates that onResume registers and onPause removes. Each update recomputes the straight-line
 * distance from the device to the selected marker, shown in a strip that opens a maps route when
 * tapped.
 */
package es.privitor.quadre_targobank;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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

/**
 * Implementing OnMapLoadedCallback lets onMapReady pass the activity itself as the first-load
 * callback; seleccionarMarcador later registers its own one-shot callbacks on the same map.
 */
public class MapaDentalActivity extends QuadreBaseActivity implements GoogleMap.OnMapLoadedCallback {

    //Elementos para el progress
    private LinearLayout layoutProgress;

    /**
     * Views of the centre's detail panel; onCreate binds them and onMapLoaded fills them with
     * language-specific text and click handlers.
     */
    private Button buttonDetallePropioDentalTlf;
    private Button buttonDetallePropioDentalEmail;
    private Button buttonDetallePropioDentalInformacion;
    private TextView textDetallePropioDentalNombre;
    private ImageView buttonDetallePropioDentalAgregar;
    private TextView textDetallePropioDentalDireccion;
    private Button buttonDetallePropioDentalWeb;

    /**
     * Set in onStart and onResume, and only when a location permission is held;
     * obtenerPosicionPropia reads it under the same permission check.
     */
    private LocationManager locationManager;
    /**
     * Created anew on each onResume that has permission. It stays null when permission was never
     * granted, which is what onPause checks before unregistering.
     */
    private LocationListener locationListener;
    /**
     * Released in onDestroy if it is set and not already recycled.
     */
    public Bitmap bitmap;

    /**
     * Request code passed to requestPermissions to identify this request in the permission result.
     */
    protected static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    /**
     * Self reference so that anonymous callbacks, such as the one in setUpMap, can hand the
     * activity to the map as its load callback.
     */
    private MapaDentalActivity activity;

    /**
     * Earth radius in metres, the divisor of the metre-to-degree conversions below; 709 m converts
     * to about 0.00638 degrees of latitude.
     */
    private static final double EARTHRADIUS = 6366198;

    /**
     * Read only by centrarMapa when no marker is selected. It then takes the markers of at most
     * the first eight entries, so it must be non-null in that case.
     */
    public List<ResultadoModel> resultados;
    /**
     * Marker whose distance is shown and which centrarMapa frames; onMapLoaded sets it to the
     * centre's marker.
     */
    public Marker selectedMarker;
    public WebView webView;
    public LinearLayout layoutInformacion;
    public LinearLayout layoutDistancia;
    public TextView textDistancia;

    /**
     * Centre position, used as the marker position, the route destination and the distance target.
     */
    private LatLng latLngDental;
    /**
     * Kept so onDestroy can dismiss the GPS dialog if it is still showing.
     */
    private AlertDialog alert;

    public boolean utilizandoPosicionPropia;

    /**
     * Null until getMapAsync delivers the map; setUpMapIfNeeded requests the map only while this
     * is null.
     */
    private GoogleMap mapa;
    private SupportMapFragment supportMapFragment;

    /**
     * Reset on each onCreate, so the location prompt from onResume appears at most once per
     * activity instance, even if the user refuses.
     */
    private boolean permisosPedidos;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the innermost layer first: the overlay menu, then the information panel, and
        // only then the screen itself with a reverse slide. Returning true skips the default back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (layoutOpaco != null && layoutOpaco.getVisibility() == View.VISIBLE) {
                cerrarMenu(true);
                return true;
            } else if (layoutInformacion.getVisibility() == View.VISIBLE) {
                // Hiding the panel also reselects the current marker, so the distance strip shows
                // again and a re-centring is queued.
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

        // The override applies only when IDIOMA was saved. The value is lowercased into a Locale
        // and pushed into the resource configuration before setContentView, so the layout inflates
        // with that language's strings.
        SharedPreferences sharedPreferences = getSharedPreferences("quadre", MODE_PRIVATE);
        String idioma = sharedPreferences.getString("IDIOMA", null);

        if (idioma != null) {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            conf.locale = new Locale(idioma.toLowerCase(Locale.US));
            res.updateConfiguration(conf, dm);
        }

        setContentView(R.layout.mapa_dental_layout);

        //Direccion dental por defecto
        latLngDental = new LatLng(41.391169, 2.169456);

        textDetallePropioDentalNombre = (TextView) findViewById(R.id.textDetallePropioDentalNombre);
        buttonDetallePropioDentalAgregar = (ImageView) findViewById(R.id.buttonDetallePropioDentalAgregar);
        textDetallePropioDentalDireccion = (TextView) findViewById(R.id.textDetallePropioDentalDireccion);
        buttonDetallePropioDentalTlf = (Button) findViewById(R.id.buttonDetallePropioDentalTlf);
        buttonDetallePropioDentalEmail = (Button) findViewById(R.id.buttonDetallePropioDentalEmail);
        buttonDetallePropioDentalWeb = (Button) findViewById(R.id.buttonDetallePropioDentalWeb);
        buttonDetallePropioDentalInformacion = (Button) findViewById(R.id.buttonDetallePropioDentalInformacion);

        selectedMarker = null;

        // BUSCAR_EN is written as null into a copy of the extras, and the copy is merged back, so
        // the information screen later receives a null BUSCAR_EN. This expects the launching
        // intent to carry extras.
        Bundle extras = getIntent().getExtras();
        extras.putString("BUSCAR_EN", null);
        getIntent().putExtras(extras);

        cargarVistasQuadre();

        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);

        utilizandoPosicionPropia = true;

        layoutInformacion = (LinearLayout) findViewById(R.id.layoutInformacion);

        webView = (WebView) findViewById(R.id.webView);

        layoutDistancia = (LinearLayout) findViewById(R.id.layoutDistancia);
        // A tap builds a maps URL with the centre as daddr, e.g. daddr=41.391169,2.169456. When an
        // own position is known it is added as saddr; otherwise only the destination is sent.
        // Nothing happens before a marker is selected.
        layoutDistancia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedMarker == null) {
                    return;
                }

                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

                String daddr = latLngDental.latitude + "," + latLngDental.longitude;

                Location location = obtenerPosicionPropia();

                if (location == null) {
                    intent.setData(Uri.parse("http://maps.google.com/maps?daddr=" + daddr + "&view=map"));
                } else {
                    String saddr = location.getLatitude() + "," + location.getLongitude();
                    intent.setData(Uri.parse("http://maps.google.com/maps?saddr=" + saddr + "&daddr=" + daddr + "&view=map"));
                }

                startActivity(intent);
            }
        });

        textDistancia = (TextView) findViewById(R.id.textDistancia);

        //Map
        supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // onResume repeats this call; it requests the map only while mapa is still null.
        setUpMapIfNeeded();
    }

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mapa == null) {
            setUpMap();
        }
    }

    /***
     * Obtiene el mapa de forma asíncrona y configura sus controles y el listener de carga
     */
    private void setUpMap() {
        // Once the map arrives, the my-location dot is enabled only with a permission, the
        // built-in location button, compass and zoom controls are hidden, and onMapLoaded is set
        // to run when loading completes.
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mapa = googleMap;

                if (comprobarPermisos()) {
                    mapa.setMyLocationEnabled(true);
                }

                mapa.getUiSettings().setMyLocationButtonEnabled(false);
                mapa.getUiSettings().setCompassEnabled(false);
                mapa.getUiSettings().setZoomControlsEnabled(false);

                mapa.setOnMapLoadedCallback(activity);
            }
        });
    }

    @Override
    public void onMapLoaded() {
        if (layoutProgress.getVisibility() != View.VISIBLE) {
            // If the progress layout is not visible, it stays hidden while the fade-in runs. The
            // centre's marker is placed below, before the animation ends, so it stays hidden.
            animateFadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    layoutProgress.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layoutProgress.clearAnimation();
                    layoutProgress.setVisibility(View.GONE);
                }
            });
            layoutProgress.setAnimation(animateFadeIn);
        }

        // Unlike onCreate, this falls back to the device language when IDIOMA is missing. Only
        // "ca" selects the Catalan texts; every other value gets the Spanish ones.
        String idioma;
        SharedPreferences sharedPreferences = getSharedPreferences("quadre", MODE_PRIVATE);
        idioma = sharedPreferences.getString("IDIOMA", null);

        if (idioma == null) {
            idioma = Locale.getDefault().getLanguage();
        }

        // A single white pin icon, decoded from resources, serves the marker in either language
        // branch.
        BitmapDescriptor iconMarker = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.mapa_pin_blanco));

        if (idioma != null && idioma.equals("ca")) {
            textDetallePropioDentalNombre.setText("CENTRE DENTAL");
            // Opens the contacts insert screen prefilled with name, phone, email and postal
            // address; the user confirms the contact there.
            buttonDetallePropioDentalAgregar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_INSERT);
                    i.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    i.putExtra(ContactsContract.Intents.Insert.NAME, "CENTRE DENTAL");
                    i.putExtra(ContactsContract.Intents.Insert.PHONE, "930000000");
                    i.putExtra(ContactsContract.Intents.Insert.EMAIL, "contacto@clinica-dental.example");

                    i.putExtra(ContactsContract.Intents.Insert.POSTAL, "Carrer Exemple 10, Barcelona");

                    startActivity(i);
                }
            });
            textDetallePropioDentalDireccion.setText("Carrer Exemple 10, Barcelona");
            buttonDetallePropioDentalWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse("https://centros.clinica-dental.example/CA/inicio.shtml"));
                    startActivity(browse);
                }
            });

            //Metemos un marker
            MarkerOptions mo = new MarkerOptions().position(latLngDental);
            mo.title("CENTRE DENTAL");
            mo.icon(iconMarker);
            // The added marker becomes selectedMarker, which seleccionarMarcador and centrarMapa
            // below rely on.
            selectedMarker = mapa.addMarker(mo);
        } else {
            // Mirrors the Catalan branch with the Spanish name, address and web page.
            textDetallePropioDentalNombre.setText("CENTRO DENTAL");
            buttonDetallePropioDentalAgregar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_INSERT);
                    i.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    i.putExtra(ContactsContract.Intents.Insert.NAME, "CENTRO DENTAL");
                    i.putExtra(ContactsContract.Intents.Insert.PHONE, "930000000");
                    i.putExtra(ContactsContract.Intents.Insert.EMAIL, "contacto@clinica-dental.example");

                    i.putExtra(ContactsContract.Intents.Insert.POSTAL, "Calle Ejemplo 10, Barcelona");

                    startActivity(i);
                }
            });
            textDetallePropioDentalDireccion.setText("Calle Ejemplo 10, Barcelona");
            buttonDetallePropioDentalWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse("https://centros.clinica-dental.example/ES/inicio.shtml"));
                    startActivity(browse);
                }
            });

            //Metemos un marker
            MarkerOptions mo = new MarkerOptions().position(latLngDental);
		    mo.title("CENTRO DENTAL");
		    mo.icon(iconMarker);
		    selectedMarker = mapa.addMarker(mo);
        }

        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        // The number is URI-encoded into a tel: URI.
        buttonDetallePropioDentalTlf.setText("930000000");
        buttonDetallePropioDentalTlf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent callIntent = new Intent();
                callIntent.setAction(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:"+Uri.encode("930000000")));
                try {
                    startActivity(callIntent);
                } catch (ActivityNotFoundException e) {
                    //Si no tenemos algun dialer, mostramos la añadida de contactos
                    Intent i = new Intent(Intent.ACTION_INSERT);
                    // Without a dialer app, the contacts insert screen is offered with the number
                    // instead.
                    i.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    i.putExtra(ContactsContract.Intents.Insert.NAME, "Banco Ejemplo - ");
                    i.putExtra(ContactsContract.Intents.Insert.PHONE, "930000000");

                    startActivity(i);
                }
            }
        });

        buttonDetallePropioDentalEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message/rfc822 type makes the chooser offer mail apps. The recipient is
                // fixed and the subject and body are empty; if no app can handle it, a toast is
                // shown.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                emailIntent.setType("message/rfc822");

                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contacto@clinica-dental.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(MapaDentalActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        buttonDetallePropioDentalInformacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The information screen gets the header and subtitle copied from this screen's
                // launch extras, BUSCAR_EN (null since onCreate), and the info and specialties
                // URLs from QuadreConstants for the language, with the same device-language
                // fallback.
                Intent i = new Intent(MapaDentalActivity.this, CentrosPropiosActivity.class);

                Bundle extras = new Bundle();

                extras.putString("TEXT_CABECERA", getIntent().getExtras().getString("TEXT_CABECERA"));
                extras.putString("TEXT_SUBTITULO", getIntent().getExtras().getString("TEXT_SUBTITULO"));
                extras.putString("BUSCAR_EN", getIntent().getExtras().getString("BUSCAR_EN"));

                SharedPreferences sharedPreferences = getSharedPreferences("quadre", MODE_PRIVATE);
                String idioma = sharedPreferences.getString("IDIOMA", null);

                if (idioma == null) {
                    idioma = Locale.getDefault().getLanguage();
                }

                if ("ca".equals(idioma)) {
                    extras.putString("URL_INFORMACION", QuadreConstants.getURL_CENTRO_DENTAL_INFO_CA(MapaDentalActivity.this));
                    extras.putString("URL_ESPECIALIDADES", QuadreConstants.getURL_CENTRO_DENTAL_ESPEC_CA(MapaDentalActivity.this));
				} else {
					extras.putString("URL_INFORMACION", QuadreConstants.getURL_CENTRO_DENTAL_INFO_ES(MapaDentalActivity.this));
					extras.putString("URL_ESPECIALIDADES", QuadreConstants.getURL_CENTRO_DENTAL_ESPEC_ES(MapaDentalActivity.this));
				}

                i.putExtras(extras);
                startActivity(i);
                overridePendingTransition(R.anim.from_right, R.anim.to_left);

            }
        });

        // seleccionarMarcador registers a one-shot load callback, but the final statement of this
        // method sets the load callback to null, replacing it. On first load the camera therefore
        // moves only through the direct centrarMapa call, framed on the centre's marker.
        seleccionarMarcador(selectedMarker);
        centrarMapa();

        mapa.setOnMapLoadedCallback(null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so coming back from the settings with GPS still off shows the
        // dialog again.
        if (comprobarPermisos()) {
            //GPS
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER))
                createGpsDisabledAlert();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        setUpMapIfNeeded();

        // Asks once per instance. Permission is checked again before registering updates, so a
        // grant made in the dialog takes effect when onResume runs after the dialog closes.
        if (!comprobarPermisos() && !permisosPedidos) {
            pedirPermisos();
        }

        if (comprobarPermisos()) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            //Este listener se llama cuando cambia la localizacion, para actualizar la distancia
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    actualizarDistancia(selectedMarker);
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {}

                public void onProviderEnabled(String provider) {}

                public void onProviderDisabled(String provider) {}
            };

            List<String> allProviders = locationManager.getAllProviders();

            // Only the network provider is registered, at most every 60000 ms and 100 m of
            // movement; GPS fixes are read only as last-known positions. On a device without a
            // network provider, no updates arrive.
            if (allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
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

    private void createGpsDisabledAlert(){
        // Non-cancelable dialog: yes opens the location settings, no cancels it; the cancel
        // listener does nothing.
        AlertDialog.Builder builder =  new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(getString(R.string.confirm_gps_title)).setMessage(getString(R.string.confirm_gps_msg)).setCancelable(false).setPositiveButton(getString(R.string.comun_si),
            new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){
                    showGpsOptions();
                    return;
                }
            }
        );

        builder.setNegativeButton(getString(R.string.comun_no),
            new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){
                    dialog.cancel();
                }
            }
        );

        alert =  builder.create();
        alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        alert.show();

    }

    private void showGpsOptions() {
        Intent gpsOptionsIntent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(gpsOptionsIntent);
    }

    /**
     * Returns the first non-null of the last network fix, the last GPS fix and the map's
     * my-location position. It returns null without a permission or when all three are empty. It
     * needs locationManager set and, for the last step, mapa set.
     */
    public Location obtenerPosicionPropia() {
        Location location = null;

        if (comprobarPermisos()) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = mapa.getMyLocation();
                }
            }
        }

        return location;
    }

    /**
     * Gives the straight-line distance in metres from the device to the point, using
     * Location.distanceTo. Float.MAX_VALUE signals that no own position exists.
     */
    public float calcularDistancia(LatLng latLng) {
        Location myLocation = obtenerPosicionPropia();

        if (myLocation == null) {
            //Devolvemos un valor muy grande cuando no hay localizacion propia
            return Float.MAX_VALUE;
        }

        Location poiLocation = new Location("");
        poiLocation.setLatitude(latLng.latitude);
        poiLocation.setLongitude(latLng.longitude);

        return poiLocation.distanceTo(myLocation);
    }

    public void actualizarDistancia(Marker marker) {
        if (marker == null) {
            return;
        }

        float distancia = calcularDistancia(marker.getPosition());

        // A missing position hides the strip. Nothing here shows it again; mostrarDistancia does
        // that.
        if (distancia == Float.MAX_VALUE) {
            layoutDistancia.setVisibility(View.GONE);
        } else {
            textDistancia.setText(formatearDistancia(distancia));
        }
    }

    /**
     * The strip is made visible before the update so that a missing position can still hide it;
     * reversing the two calls would leave it visible with stale text.
     */
    public void mostrarDistancia(Marker marker) {
        layoutDistancia.setVisibility(View.VISIBLE);
        actualizarDistancia(marker);
    }

    public String formatearDistancia(float distancia) {
        String distanciaString;

        // Rounds to whole units: 1499 m gives "1 km" and 1500 m gives "2 km". Below the threshold,
        // 999.6 rounds to "1000 m".
        if (distancia >= 1000) {
            distanciaString = Math.round(distancia / 1000.0f) + " km";
        } else {
            distanciaString = Math.round(distancia) + " m";
        }

        return distanciaString;
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog window is not left attached to the destroyed activity.
        if (alert != null && alert.isShowing()) {
            alert.hide();
            alert.dismiss();
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        super.onDestroy();
    }

    /**
     * Translates meters to the longitude of the location according to the latitude of the location.
     */
    private static double meterToLongitude(double meter, double fromLatitude) {
        // A degree of longitude shrinks with latitude, so the metres are divided by the radius of
        // the parallel, R·cos(lat). At latitude 41.391169, cos is about 0.750, so 709 m is about
        // 1.48e-4 rad, or 0.0085 degrees.
        double latArc = Math.toRadians(fromLatitude);
        double radius = Math.cos(latArc) * EARTHRADIUS;
        double rad = meter / radius;

        return Math.toDegrees(rad);
    }

    /**
     * Translates meters to the latitude of a location.
     */
    private static double meterToLatitude(double meter) {
        // A degree of latitude has the same length everywhere: 709 / 6366198 ≈ 1.11e-4 rad ≈
        // 0.00638 degrees.
        double rad = meter / EARTHRADIUS;
        return Math.toDegrees(rad);
    }

    /**
     * Moves a latLng coordinate by an amount of meters in north and east direction.
     */
    private static LatLng move(LatLng from, double metersNorth, double metersEast) {
        // The two offsets are added as separate degree shifts, with the longitude scale taken at
        // the starting latitude; this approximation suits small distances.
        double lon = meterToLongitude(metersEast, from.latitude);
        double lat = meterToLatitude(metersNorth);

        return new LatLng(from.latitude + lat, from.longitude + lon);
    }

    public void centrarMapa() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // With no selected marker, the frame covers the markers of up to the first eight results
        // plus the own position; otherwise it covers only the selected marker.
        // LatLngBounds.Builder.build throws when nothing was included, so at least one point must
        // be present.
        if (selectedMarker == null) {
            for (int i = 0; i < resultados.size() && i < 8; i++) {
                Marker marker = resultados.get(i).getMarker();

                if (marker != null) {
                    builder.include(marker.getPosition());
                }
            }

            //Incluimos mi localizacion
            Location miLocalizacion = obtenerPosicionPropia();
            if (miLocalizacion != null) {
                builder.include(new LatLng(miLocalizacion.getLatitude(), miLocalizacion.getLongitude()));
            }
        } else {
            builder.include(selectedMarker.getPosition());
        }

        LatLngBounds bounds = builder.build();
        LatLng center = bounds.getCenter();

        // Metres added in each direction around the bounds centre, so even a single point gets a
        // box about 1418 m wide. Bounds already wider than this are unchanged, since the box only
        // adds points.
        double modulo = 709;

        LatLng northeast = move(center, modulo, modulo);
        LatLng southwest = move(center, -modulo, -modulo);

        builder.include(southwest);
        builder.include(northeast);

        bounds = builder.build();
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        int minSize = Math.min(width, height);

        // The division is an integer one before rounding: 1080 px gives 180 px of padding, and
        // 1000 px gives 166 px.
        int padding = Math.round(minSize / 6);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);

        // A bounds update with padding needs the map to be laid out; the calls to this method come
        // from map-loaded callbacks.
        mapa.animateCamera(cameraUpdate);
    }

    /**
     * Stores the marker, refreshes and shows the distance, and queues one re-centring for the next
     * map-loaded event. The map holds a single load callback, so a later registration replaces
     * this one.
     */
    public void seleccionarMarcador(final Marker marker) {
        selectedMarker = marker;
        actualizarDistancia(selectedMarker);
        mostrarDistancia(selectedMarker);

        //Centrar mapa
        mapa.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                centrarMapa();
                mapa.setOnMapLoadedCallback(null);
            }
        });
    }

    private void ocultarInformacion() {
        // Hiding the panel is followed by reselecting the same marker, which restores the distance
        // strip.
        layoutInformacion.setVisibility(View.GONE);
        seleccionarMarcador(selectedMarker);
    }

    /**
     * Either fine or coarse location counts as granted, though pedirPermisos asks only for fine.
     */
    public boolean comprobarPermisos() {
        return (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
            (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private void pedirPermisos() {
        // The flag is set before the request because onResume runs again after the permission
        // dialog closes and would otherwise ask again.
        permisosPedidos = true;

        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
            MY_PERMISSIONS_REQUEST_LOCATION);
    }
}

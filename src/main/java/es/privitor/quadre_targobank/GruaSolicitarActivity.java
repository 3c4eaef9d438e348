/*
 * On Continue, takes the device's last known position, reverse-geocodes it to a street address and
 * submits a MECHANIC service request with the user profile received in the extras, then opens
 * GruaFinActivity on success. Lifecycle methods manage location access: onResume asks for fine
 * location once, comenzar obtains the LocationManager only while a location permission is held,
 * and onStart shows a dialog when GPS is off. obtenerPosicionPropia depends on comenzar having run
 * first. onDestroy dismisses the GPS dialog kept in the alert field.
 */
package es.privitor.quadre_targobank;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.draderen.raccsdk.domain.entities.profile.UserProfile;
import com.draderen.raccsdk.domain.entities.service.Service;
import com.draderen.raccsdk.domain.entities.service.ServiceCategory;
import com.draderen.raccsdk.repositories.service.CloudServiceRepository;

import java.util.List;
import java.util.Locale;

public class GruaSolicitarActivity extends QuadreBaseActivity {

    protected static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    private Button buttonContinuar;
    private Button buttonCancelar;
    private LocationManager locationManager;
    private AlertDialog alert;
    /**
     * Set once pedirPermisos has run, so onResume prompts at most once per activity instance even
     * though closing the permission dialog resumes the activity again.
     */
    private boolean permisosPedidos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permisosPedidos = false;
        setContentView(R.layout.grua_solicitar_layout);

        cargarVistasQuadre();

        buttonContinuar = (Button) findViewById(R.id.buttonContinuar);
        buttonContinuar.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {

                // Read before the try block; a null position is turned into an exception so it
                // reaches the same error toast as a failed address lookup.
                final Location ubicacion = obtenerPosicionPropia();

                try {

                    if (ubicacion == null) {
                        throw new Exception();
                    }

                    UserProfile userProfile = (UserProfile) getIntent().getExtras().getSerializable("USER_PROFILE");

                    // The fixed client id and category MECHANIC go into the request along with the
                    // coordinates; the address is added below.
                    Service serviceServiceReq = new Service();
                    serviceServiceReq.setClientID(6);
                    serviceServiceReq.setCategoryID(ServiceCategory.MECHANIC);
                    serviceServiceReq.setUserLat(ubicacion.getLatitude());
                    serviceServiceReq.setUserLong(ubicacion.getLongitude());

                    Geocoder geocoder = new Geocoder(GruaSolicitarActivity.this, Locale.getDefault());
                    // Asks for at most one match; Geocoder may throw IOException when its service
                    // is unavailable, and the outer catch turns that into the error toast.
                    List<Address> addressList = geocoder.getFromLocation(ubicacion.getLatitude(), ubicacion.getLongitude(), 1);
                    if (addressList != null && !addressList.isEmpty()) {
                        String userAddress = "";
                        // Address lines from index 0 up to getMaxAddressLineIndex inclusive are
                        // joined, each preceded by a newline; two lines "line A" and "line B" give
                        // "\nline A\nline B".
                        for (int i = 0; i <= addressList.get(0).getMaxAddressLineIndex(); i++) {
                            userAddress = userAddress + "\n" + addressList.get(0).getAddressLine(i);
                        }
                        // Only the leading newline is dropped, leaving "line A\nline B"; with no
                        // address lines the index is -1, the loop is skipped, and an empty string
                        // is stored.
                        if (userAddress.contains("\n")) {
                            userAddress = userAddress.replaceFirst("\n", "");
                        }
                        serviceServiceReq.setUserAddress(userAddress);
                    } else {
                        // An empty geocoder result is treated like a missing position.
                        throw new Exception();
                    }

                    // The callbacks run only after start() is called on the built request;
                    // anything thrown while building it lands in the catch below instead.
                    CloudServiceRepository.getInstance().requestService(
                            getApplicationContext(),
                            serviceServiceReq,
                            userProfile,
                            new CloudServiceRepository.ServiceSuccessReponse() {

                                @Override
                                public void success(Service serviceServiceRes) {
                                    // Only the section id and header text go forward; neither the
                                    // profile nor the returned service reaches the final screen.
                                    Intent intent = new Intent(GruaSolicitarActivity.this, GruaFinActivity.class);
                                    Bundle b = new Bundle();
                                    b.putString("ID_SECCION", getIntent().getExtras().getString("ID_SECCION"));
                                    b.putString("TEXT_CABECERA", getIntent().getExtras().getString("TEXT_CABECERA"));
                                    intent.putExtras(b);
                                    startActivity(intent);

                                    finish();
                                    // The slide direction depends on whether this layout contains
                                    // layoutOpaco: if it is present, from_right/to_left is used,
                                    // otherwise from_left/to_right.
                                    if (findViewById(R.id.layoutOpaco) != null) {
                                        overridePendingTransition(R.anim.from_right, R.anim.to_left);
                                    } else {
                                        overridePendingTransition(R.anim.from_left, R.anim.to_right);
                                    }
                                }
                            },
                            new CloudServiceRepository.FailureResponse() {

                                @Override
                                public void failure(Exception exception, int code) {
                                    Log.d(GruaActivity.class.getName(), "FALLO");
                                    // Failure keeps this screen open and shows the exception's
                                    // message, so Continue can be pressed again.
                                    Toast.makeText(GruaSolicitarActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            },
                            new CloudServiceRepository.CancelResponse() {

                                @Override
                                public void cancel() {
                                    Log.d(GruaActivity.class.getName(), "CANCEL");
                                }
                            }
                    ).start();

                } catch (Exception e) {
                    e.printStackTrace();
                    // A missing position, an empty geocoder result and geocoder errors all show
                    // this same message.
                    Toast.makeText(GruaSolicitarActivity.this, R.string.comun_error_json, Toast.LENGTH_LONG).show();
                }
            }
        });

        buttonCancelar = (Button) findViewById(R.id.buttonCancelar);
        buttonCancelar.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.from_left, R.anim.to_right);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without permission nothing happens here; the following onResume is where the permission
        // request is made.
        if (comprobarPermisos()) {
            // onStart se ejecuta antes que onResume, así que el LocationManager puede no existir aún
            comenzar();
            // Only the GPS provider is checked, so the dialog can appear even when a network
            // position is available.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                createGpsDisabledAlert();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (comprobarPermisos()) {
            comenzar();
        } else {
            // Once a request has been made, this branch calls comenzar, which rechecks the
            // permission; if access is still missing, locationManager stays unset and the user is
            // not prompted again.
            if (permisosPedidos) {
                comenzar();
            } else {
                pedirPermisos();
            }

        }
    }

    /**
     * Gets the LocationManager only while a permission is held; because onStart and onResume both
     * call it, the field is refreshed on each.
     */
    private void comenzar() {
        if (comprobarPermisos()) {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private void createGpsDisabledAlert() {
        // The dialog cannot be dismissed with Back or outside taps; Yes opens the system location
        // settings, and No cancels it and leaves the GPS state unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        builder
                .setTitle(getString(R.string.confirm_gps_title))
                .setMessage(getString(R.string.confirm_gps_msg))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.comun_si),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showGpsOptions();

                            }
                        }
                );
        builder.setNegativeButton(getString(R.string.comun_no), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int which) {

                dialogInterface.cancel();
            }
        });
        // Kept in a field so onDestroy can dismiss it if the activity ends while it is showing.
        this.alert = builder.create();
        this.alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        this.alert.show();
    }

    private void showGpsOptions() {
        Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(gpsOptionsIntent);
    }

    /**
     * Returns the last cached fix, preferring the network provider and falling back to GPS. The
     * result is null without a location permission or when neither provider has a fix cached. No
     * fresh update is requested, so the fix may be old.
     */
    public Location obtenerPosicionPropia() {
        Location ubicacion = null;
        if (comprobarPermisos()) {
            ubicacion = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (ubicacion == null) {
                ubicacion = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        }
        return ubicacion;
    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still on screen before the activity is destroyed keeps it
        // from outliving the window it belongs to.
        if (this.alert != null) {
            if (this.alert.isShowing()) {
                this.alert.hide();
                this.alert.dismiss();
            }
        }
        super.onDestroy();
    }

    public boolean comprobarPermisos() {
        // Either fine or coarse access counts as permission.
        return ((android.content.pm.PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) || (android.content.pm.PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)));
    }

    private void pedirPermisos() {
        // Only fine location is requested, though comprobarPermisos also accepts coarse; the flag
        // is set before the request so the resume that follows the permission dialog already sees
        // it.
        permisosPedidos = true;
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                MY_PERMISSIONS_REQUEST_LOCATION);
    }
}

/*
 * Checks an identity document number and then hands the user off to an external video-call app,
 * but only during weekday office hours. onCreate applies the saved language, builds the layout,
 * hides the info panel if the user earlier chose not to see it again, and redirects to
 * VideollamadaDialogActivity outside hours. The next button saves that choice, runs
 * validarIdentificacion on the typed text, and either shows an error dialog or launches the
 * external app, falling back to its store page. State kept between runs lives in the "quadre"
 * shared preferences.
 */
package es.privitor.quadre_targobank;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

public class VideollamadaActivity extends QuadreBaseActivity {

    private EditText editDni;

    private Button buttonSiguiente;
    private LinearLayout layoutVideollamadaInformacion;

    private ToggleButton toggleVideollamadaRecordar;

    // Gestion del boton Volver/Back para cerrar menu o volver a la activity anterior.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here only when the base class's layoutOpaco view exists. A visible
        // overlay means the menu is open, so back closes it; otherwise the screen finishes with a
        // left-to-right slide. Returning true stops the default back handling in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (layoutOpaco != null) {
                if (layoutOpaco.getVisibility() == View.VISIBLE) {
                    cerrarMenu(true);
                } else {
                    finish();
                    overridePendingTransition(R.anim.from_left, R.anim.to_right);
                }
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved language code is applied to the resource configuration before setContentView,
        // so the inflated layout and later getString calls use that language; with no saved code
        // the device locale stays.
        String idioma = getSharedPreferences("quadre", MODE_PRIVATE).getString(
                "IDIOMA", null);
        if (idioma != null) {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(idioma.toLowerCase());
            res.updateConfiguration(conf, dm);
        }
        setContentView(R.layout.videollamada_layout);

        cargarVistasQuadre();

        editDni = (EditText)findViewById(R.id.editDni);

        layoutVideollamadaInformacion = (LinearLayout)findViewById(R.id.layoutVideollamadaInformacion);
        // Only the key's presence matters: any stored value hides the information panel.
        if (getSharedPreferences("quadre", MODE_PRIVATE).getString(
                "VIDEOLLAMADA_OCULTAR", null) != null) {
            layoutVideollamadaInformacion.setVisibility(View.GONE);
        }

        toggleVideollamadaRecordar = (ToggleButton)findViewById(R.id.toggleVideollamadaRecordar);

        buttonSiguiente = (Button)findViewById(R.id.buttonSiguiente);
        buttonSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The toggle is read at click time, so the choice is saved even when the
                // identifier then fails validation. commit writes synchronously before the next
                // step runs.
                if (toggleVideollamadaRecordar.isChecked()) {
                    SharedPreferences.Editor editor = getSharedPreferences("quadre", MODE_PRIVATE).edit();
                    editor.putString("VIDEOLLAMADA_OCULTAR", "VIDEOLLAMADA_OCULTAR");
                    editor.commit();
                }

                boolean dniValido = validarIdentificacion(editDni.getText().toString());

                // An invalid identifier keeps the user on this screen behind a non-cancelable
                // dialog whose only button dismisses it.
                if(!dniValido){
                    new AlertDialog.Builder(new ContextThemeWrapper(VideollamadaActivity.this,
                            android.R.style.Theme_Holo_Light_Dialog))
                            .setMessage(R.string.dni_invalido)
                            .setNegativeButton(R.string.comun_si,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .setCancelable(false).create().show();
                }else{
                    // Any exception while looking up or starting the app's launch intent falls
                    // through to opening its store details page instead.
                    try{
                        PackageManager manager = getPackageManager();
                        Intent i = manager.getLaunchIntentForPackage("com.google.android.talk");
                        startActivity(i);
                    }catch(Exception e){
                        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.talk");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }


            }


        });

        Calendar calendar = Calendar.getInstance();
        // Video calls are offered only Monday to Friday from 8:00 to 19:59 device local time. For
        // example, Friday 20:00 gives hour 20, which is >= 20, and Tuesday 7:59 gives hour 7 < 8,
        // so both open the out-of-hours screen and finish this one. The rest of onCreate still
        // runs after finish().
        if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY || calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY ||
                calendar.get(Calendar.HOUR_OF_DAY)<8 || calendar.get(Calendar.HOUR_OF_DAY)>= 20){
            startActivity(new Intent(VideollamadaActivity.this,VideollamadaDialogActivity.class));
            finish();
        }

        TextView tvVideoInstruc1 = (TextView)findViewById(R.id.tvVideoInstruc1);
        String texto = tvVideoInstruc1.getText().toString();
        Spannable spn = new SpannableString(texto);
        // The red span runs from a fixed character offset to the end, so the offset depends on the
        // translated text shown: 85 by default, 76 for Catalan. The string must be at least that
        // long or setSpan throws.
        int inicioSpan = 85;
        if(getResources().getConfiguration().locale.getLanguage().equals("ca")) {
            inicioSpan = 76;
        }
        spn.setSpan(new ForegroundColorSpan(Color.RED), inicioSpan, texto.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvVideoInstruc1.setText(spn);

    }

    /**
     * Valida de identificación españolas. Se usa para control de
     * NIF, CIF, NIE, DNI
     * @param identificacion identificación española de entrada a validar.
     * @return verdadero válido / falso no válido
     */
    private boolean validarIdentificacion(String identificacion) {

        boolean validacion = false;

        // Null or empty input returns false without matching.
        if (identificacion != null && !identificacion.equals("")) {

            // Upper-casing first lets lowercase letters match the [A-Z] classes, so "12345678z"
            // passes as "12345678Z".
            identificacion = identificacion.toUpperCase();

            // Three whole-string shapes are accepted, each allowing one optional '-' or '.' before
            // and after the digits. The first is X, an optional 0, seven digits and a letter; the
            // second is any letter, seven digits and a digit or letter; the third is eight digits
            // and a letter. Only the shape is matched: no check character is computed, and any
            // space makes the match fail.
            validacion = Pattern.matches("^(X(-|\\.)?0?\\d{7}(-|\\.)?[A-Z]|[A-Z](-|\\.)?\\d{7}(-|\\.)?[0-9A-Z]|\\d{8}(-|\\.)?[A-Z])$",
                    identificacion);
        }

        return validacion;

    }


}

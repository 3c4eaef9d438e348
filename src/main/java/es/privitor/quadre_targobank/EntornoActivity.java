/*
 * Environment screen where the user types a server base URL and toggles the
 * development-notifications flag, then tests the URL before saving either setting. A test fetches
 * the sections catalogue from the typed base on a background task and parses it. URL_BASE and
 * NOTIFICACIONES_DESARROLLO are written to the "quadre" preferences only when both the request and
 * the parse succeed. Any edit to the field or the toggle enables the apply button again, and a
 * successful save disables it.
 */
package es.privitor.quadre_targobank;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import es.privitor.quadre_targobank.constants.QuadreConstants;
import es.privitor.quadre_targobank.models.ResultadoGetModel;
import es.privitor.quadre_targobank.parsers.QuadreParser;
import es.privitor.quadre_targobank.utils.HttpUtil;

import java.util.Locale;

import org.json.JSONException;

public class EntornoActivity extends QuadreBaseActivity{

    private EditText editUrlBase;
    private Button buttonCambiarUrl;
    private LinearLayout layoutProgress;
    private ToggleButton toggleEntorno;
    private LinearLayout layoutToggle;

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // With the inherited menu overlay open, back only closes it; otherwise the screen
            // finishes with the slide animation. Both paths consume the key.
            if(layoutOpaco != null && layoutOpaco.getVisibility() == View.VISIBLE) {
                cerrarMenu(true);
                return true;
            }

            this.finish();
            overridePendingTransition(R.anim.from_left, R.anim.to_right);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences preferences = getSharedPreferences("quadre", MODE_PRIVATE);
        String idioma = preferences.getString("IDIOMA", null);
        if(idioma != null) {
            // change locale settings in the app.
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // Lowercasing with Locale.US keeps the language code free of the current locale's case
            // rules.
            conf.locale = new Locale(idioma.toLowerCase(Locale.US));
            res.updateConfiguration(conf, dm);
        }

        setContentView(R.layout.entorno_layout);

        cargarVistasQuadre();

        textCabecera.setText(getResources().getString(R.string.ajustesEntorno));
        layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
        layoutProgress.setVisibility(View.GONE);

        // A missing or empty saved URL falls back to QuadreConstants.HOST, so the field always
        // starts with a base to edit.
        String urlBase = preferences.getString("URL_BASE", null);
        editUrlBase = (EditText) findViewById(R.id.editUrlBase);
        if(urlBase != null && !urlBase.equals("")) {
            editUrlBase.setText(urlBase);
        }else{
            editUrlBase.setText(QuadreConstants.HOST);
        }
        // The watcher is added only after setText, so filling the field above does not enable the
        // button. It refers to buttonCambiarUrl, which is assigned below but is only needed once
        // the user types.
        editUrlBase.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                buttonCambiarUrl.setEnabled(true);
            }
        });

        buttonCambiarUrl = (Button)findViewById(R.id.buttonCambiarUrl);
        buttonCambiarUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The single String argument is never read by the task.
                new SeccionesPruebaTask().execute("");
            }
        });

        layoutToggle = (LinearLayout) findViewById(R.id.layoutToggle);
        // A click anywhere on the row flips the toggle, which then runs the same change listener
        // as a direct tap.
        layoutToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEntorno.setChecked(!toggleEntorno.isChecked());
            }
        });

        toggleEntorno = (ToggleButton)findViewById(R.id.toggleEntorno);
        // The saved flag is set before the listener is attached, so loading it does not count as a
        // change.
        toggleEntorno.setChecked(preferences.getBoolean("NOTIFICACIONES_DESARROLLO", false));
        toggleEntorno.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonCambiarUrl.setEnabled(true);
            }
        });

    }

    private class SeccionesPruebaTask extends AsyncTask<String, Long, Integer> {

        /**
         * Codes returned by doInBackground and compared in onPostExecute.
         */
        private int ERROR_NINGUNO = 0;
        private int ERROR_EXCEPCION = 1;
        private int ERROR_JSON = 2;

        private ResultadoGetModel resultado;

        protected void onPreExecute(){
            layoutProgress.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {

            //Primero recuperamos el catalogo de secciones

            HttpUtil httpUtil = new HttpUtil();
            try {
                resultado = null;

                // The request URL is URL_SECCIONES[2] with each occurrence of HOST replaced by the
                // typed text. For example, if HOST were "A" and the entry "A/secciones", typing
                // "B" would request "B/secciones". The parsed sections are discarded; the call
                // only checks that the reply parses.
                resultado = httpUtil.getS(QuadreConstants.URL_SECCIONES[2].replace(QuadreConstants.HOST, editUrlBase.getText().toString()),EntornoActivity.this);


                //Intentamos parsear el resultado de secciones
                try {

                    QuadreParser.string2secciones(resultado.getRespuesta().toString());

                }catch (JSONException e){
                    return ERROR_JSON;
                }

            } catch(Exception e){
                // Any other failure maps here, including a null result from getS, which throws
                // when getRespuesta() is called on it.
                return ERROR_EXCEPCION;
            }

            return ERROR_NINGUNO;
        }

        protected void onPostExecute(Integer result){
            super.onPostExecute(result);

            layoutProgress.setVisibility(View.GONE);

            // All three failure branches show the same toast. The empty-response check comes
            // before the JSON one, so a blank reply never reaches the save branch even if parsing
            // it raised nothing.
            if(result == ERROR_EXCEPCION){
                Toast.makeText(EntornoActivity.this, R.string.ajustesEntornoIncorrecto, Toast.LENGTH_LONG).show();
            }else if(resultado == null || resultado.getRespuesta() == null || resultado.getRespuesta().toString().equals("")){
                Toast.makeText(EntornoActivity.this, R.string.ajustesEntornoIncorrecto, Toast.LENGTH_LONG).show();
            }else if(result == ERROR_JSON){
                Toast.makeText(EntornoActivity.this, R.string.ajustesEntornoIncorrecto, Toast.LENGTH_LONG).show();
            }else{
                // Only a successful test gets here. The button stays disabled until the next edit,
                // and the current URL and toggle are saved together with a synchronous commit.
                buttonCambiarUrl.setEnabled(false);
                Toast.makeText(EntornoActivity.this, R.string.ajustesEntornoActualizado, Toast.LENGTH_LONG).show();

                SharedPreferences preferences = getSharedPreferences("quadre", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("URL_BASE", editUrlBase.getText().toString());
                editor.putBoolean("NOTIFICACIONES_DESARROLLO", toggleEntorno.isChecked());
                editor.commit();

            }
        }
    }
}

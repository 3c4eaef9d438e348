/*
 * Screen with two tab-like buttons that switch between two WebViews. Each WebView loads a URL
 * passed in the launching intent's extras, under URL_INFORMACION and URL_ESPECIALIDADES. The
 * disabled button marks the page being shown, and the information page is shown first. The saved
 * language is applied before the layout is inflated.
 */
package es.privitor.quadre_targobank;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Locale;

public class CentrosPropiosActivity extends QuadreBaseActivity {

    private Button buttonInformacion;
    private Button buttonEspecialidades;
    private WebView webInformacion;
    private WebView webEspecialidades;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = getSharedPreferences("quadre", MODE_PRIVATE);
        String idioma = preferences.getString("IDIOMA",null);
        // The locale is changed before setContentView so the inflated views use the chosen
        // language.
        if(idioma != null) {
            // change locale settings in the app.
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(idioma.toLowerCase());
            res.updateConfiguration(conf, dm);
        }

        setContentView(R.layout.centros_propios_layout);

        cargarVistasQuadre();

        buttonInformacion = (Button)findViewById(R.id.buttonInformacion);
        // This listener uses buttonEspecialidades and both WebViews, which are assigned further
        // down. That works because a click can only arrive after onCreate has finished.
        buttonInformacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonInformacion.setEnabled(false);
                buttonEspecialidades.setEnabled(true);

                webInformacion.setVisibility(View.VISIBLE);
                webEspecialidades.setVisibility(View.GONE);
            }
        });

        buttonEspecialidades = (Button)findViewById(R.id.buttonEspecialidades);
        buttonEspecialidades.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the information handler: each click disables its own button, enables
                // the other one and swaps which WebView is visible.
                buttonEspecialidades.setEnabled(false);
                buttonInformacion.setEnabled(true);

                webInformacion.setVisibility(View.GONE);
                webEspecialidades.setVisibility(View.VISIBLE);
            }
        });

        webInformacion = (WebView)findViewById(R.id.webInformacion);
        // JavaScript and zoom controls are enabled on each page. The custom client keeps
        // navigation from links inside the view instead of handing it to another app.
        webInformacion.getSettings().setJavaScriptEnabled(true);
        webInformacion.getSettings().setBuiltInZoomControls(true);
        webInformacion.setWebViewClient(new MyWebViewClient());
        // The starting intent must carry extras; otherwise getExtras() returns null and onCreate
        // fails here.
        webInformacion.loadUrl(getIntent().getExtras().getString("URL_INFORMACION"));

        webEspecialidades = (WebView)findViewById(R.id.webEspecialidades);
        webEspecialidades.getSettings().setJavaScriptEnabled(true);
        webEspecialidades.getSettings().setBuiltInZoomControls(true);
        webEspecialidades.setWebViewClient(new MyWebViewClient());
        webEspecialidades.loadUrl(getIntent().getExtras().getString("URL_ESPECIALIDADES"));

        // The initial state matches a click on buttonInformacion: the information page is visible
        // and its button is disabled.
        buttonInformacion.setEnabled(false);
        webInformacion.setVisibility(View.VISIBLE);
        webEspecialidades.setVisibility(View.GONE);
    }

    private class MyWebViewClient extends WebViewClient
    {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default handling cancels the load on certificate errors
            super.onReceivedSslError(view, handler, error);
        }
    }
}

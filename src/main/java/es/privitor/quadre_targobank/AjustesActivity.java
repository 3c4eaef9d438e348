/*
 * Settings screen that applies the saved language before inflating its layout, then wires four
 * actions. It shares a recommendation through any app that accepts ACTION_SEND, switches between
 * Spanish and Catalan, opens a bundled legal page in an overlay panel, and shows the installed
 * version name. The language choice is stored under IDIOMA in the "quadre" preferences, and the
 * user is then sent back to MenuActivity. The back key closes, in order, the inherited menu
 * overlay, then the information panel, and only then the activity itself.
 */
package es.privitor.quadre_targobank;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class AjustesActivity extends QuadreBaseActivity{

    private LinearLayout layoutInformacion;
    private TextView textVersion;
    private WebView webView;
    private ImageButton buttonInformacionCerrar;
    private LinearLayout layoutRecomendar;
    private LinearLayout layoutLegal;
    private LinearLayout layoutIdioma;

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event){
        // The checks go from the menu overlay to the information panel to the activity, so one
        // press closes one layer; with both open, only the overlay closes. Back is always consumed
        // here.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(layoutOpaco != null && layoutOpaco.getVisibility() == View.VISIBLE) {
                cerrarMenu(true);
            }else if(layoutInformacion.getVisibility() == View.VISIBLE){
                layoutInformacion.setVisibility(View.GONE);
            }else{
                this.finish();
                // Called right after finish() so leaving uses these animations instead of the
                // default transition.
                overridePendingTransition(R.anim.from_left, R.anim.to_right);
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = getSharedPreferences("quadre", MODE_PRIVATE);
        String idioma = preferences.getString("IDIOMA",null);
        // Without a saved IDIOMA the device locale stays in effect. The configuration must be
        // updated before setContentView so the inflated layout and every getString on this screen
        // already resolve in the chosen language.
        if(idioma != null) {
            // change locale settings in the app.
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(idioma.toLowerCase());
            res.updateConfiguration(conf, dm);
        }

        setContentView(R.layout.ajustes_layout);

        cargarVistasQuadre();

        layoutRecomendar = (LinearLayout)findViewById(R.id.layoutRecomendar);
        layoutRecomendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The body resource is parsed as HTML into styled text for EXTRA_TEXT. The chooser
                // lets the user pick any app that handles text/html; if there is none, the catch
                // shows a toast instead of letting the exception escape.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/html");
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.ajustesRecomendarTitulo));
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getResources().getString(R.string.ajustesRecomendarCuerpo)));

                try {
                    startActivity(Intent.createChooser(intent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(AjustesActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        layoutIdioma = (LinearLayout)findViewById(R.id.layoutIdioma);
        layoutIdioma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog offers exactly two languages: the positive button stores "es" and the
                // negative one stores "ca". Both handlers are otherwise identical.
                AlertDialog.Builder alertDialogBuilder =
                        new AlertDialog.Builder(new ContextThemeWrapper(AjustesActivity.this, android.R.style.Theme_Holo_Light_Dialog));

                alertDialogBuilder.setMessage("Idioma:")
                        .setPositiveButton(R.string.ajustes_espanyol, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //ES
                                SharedPreferences preferences = getSharedPreferences("quadre", MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("IDIOMA", "es");
                                // A RESET marker is written next to the language. commit() writes
                                // synchronously, so both values are stored before MenuActivity is
                                // started below.
                                editor.putString("RESET", "RESET");
                                editor.commit();

                                Intent i = new Intent(AjustesActivity.this, MenuActivity.class);
                                // CLEAR_TOP removes any activities stacked above an existing
                                // MenuActivity. Finishing this one afterwards keeps the settings
                                // screen from staying under the menu.
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);

                                AjustesActivity.this.finish();
                            }
                        })
                        .setNegativeButton(R.string.ajustes_catalan, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences preferences = getSharedPreferences("quadre", MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("IDIOMA", "ca");
                                editor.putString("RESET", "RESET");
                                editor.commit();

                                Intent i = new Intent(AjustesActivity.this, MenuActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);

                                // Same sequence as the Spanish branch, with "ca" as the only
                                // difference.
                                AjustesActivity.this.finish();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }
        });

        webView = (WebView)findViewById(R.id.webView);

        layoutInformacion = (LinearLayout)findViewById(R.id.layoutInformacion);

        layoutLegal = (LinearLayout)findViewById(R.id.layoutLegal);
        layoutLegal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the overlay and loads the legal page from the app's assets. The close
                // button or the back key hides the panel again; the WebView keeps the loaded page.
                layoutInformacion.setVisibility(View.VISIBLE);
                webView.loadUrl("file:///android_asset/aviso_legal_es.html");
            }
        });

        //Recuperamos la version de la aplicacion
        try {
            // Flag 0 requests no extra package data, since only versionName is read. If the lookup
            // throws, the stack trace is printed and textVersion is never assigned, so the
            // layout's own text stays.
            PackageInfo thePackage = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String versionName = thePackage.versionName;

            textVersion = (TextView)findViewById(R.id.textVersion);

            textVersion.setText(versionName);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        TextView textIdioma = (TextView)findViewById(R.id.textIdioma);
        // Any value other than "ca", including no saved value, is shown as Spanish.
        if(idioma != null && idioma.equals("ca")){
            textIdioma.setText(R.string.comun_catalan);
        }else{
            textIdioma.setText(R.string.comun_espanyol);
        }

        buttonInformacionCerrar = (ImageButton)findViewById(R.id.buttonInformacionCerrar);
        buttonInformacionCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the panel; the activity stays open.
                layoutInformacion.setVisibility(View.GONE);
            }
        });

    }
}

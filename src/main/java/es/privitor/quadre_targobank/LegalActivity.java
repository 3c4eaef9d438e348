package es.privitor.quadre_targobank;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

/**
 * With a "GRUA" string extra this shows the lopd page; otherwise it shows the legal notice. The
 * mode decides the title, the page, the hidden button and whether acceptance is stored.
 */
public class LegalActivity extends Activity {
	private Button buttonAceptar;
	private Button buttonCerrar;
	private TextView textTitulo;
	private WebView web;
	private Button oculto;
	
	
	
	
	// To catch the Back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    // Back closes the same way as a plain close, so no acceptance is stored.
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	        cerrarActivity();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.legal_layout);

        textTitulo = (TextView)findViewById(R.id.textTitulo);
        
        web = (WebView)findViewById(R.id.web);
        

        if (isGrua()) { // Si es grua, abrimos la webview con el html de lopd
        	textTitulo.setText(R.string.grua_lopd_titulo);
        	String url = getString(R.string.grua_lopd_html);
        	web.loadUrl(url);
        } else {
        	textTitulo.setText(R.string.ajustesNotaLegal);
        	String url = getString(R.string.legal_html);
            web.loadUrl(url);
            
            // The "oculto" button is wired only in legal-notice mode. A long press opens
            // EntornoActivity with an empty bundle.
            oculto = (Button) findViewById(R.id.oculto);
            oculto.setOnLongClickListener(new Button.OnLongClickListener() {
            	
    			public boolean onLongClick(View v) {
    				
    				Intent intent = new Intent(LegalActivity.this, EntornoActivity.class);
    				Bundle b = new Bundle();
    				intent.putExtras(b);
    				startActivity(intent);
    				
    				return true;
    			}
    		});
        }
    	
        buttonAceptar = (Button)findViewById(R.id.buttonAceptar);
        buttonAceptar.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				
				// Si es grua, cerramos sin más

				if (!isGrua()) { // Si no es grua, grabamos en prefs que ya ha aceptado el aviso legal
					// Stores "LEGAL" under key "LEGAL" in the private "quadre" preferences.
					// commit() writes synchronously before the activity closes.
					SharedPreferences settings = getSharedPreferences("quadre", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefs = settings.edit();
					prefs.putString("LEGAL", "LEGAL");
					prefs.commit();
				}

				cerrarActivity();
				
			}
		});
        
        buttonCerrar = (Button)findViewById(R.id.buttonCerrar);
        buttonCerrar.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(LegalActivity.this, android.R.style.Theme_Holo_Light_Dialog));
                builder.setMessage(R.string.aviso_cerrar_app);
                builder.setPositiveButton(R.string.comun_si,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // "Yes" moves the whole task to the back and finishes this
                                // activity instead of returning to the caller.
                                moveTaskToBack(true);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.comun_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

			}
		});
    }
    
    /**
     * Método que retorna si la actividad se ha abierto desde la grúa
     * @return true si el intent trae el extra GRUA, false en caso contrario
     */
    private boolean isGrua() {
        // True only when "GRUA" is present as a String extra. isLegal is the exact negation of
        // this.
        return getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("GRUA") != null;
    }
    
    /**
     * Método que retorna si la actividad se ha abierto como aviso legal
     * @return true si el intent no trae el extra GRUA, false en caso contrario
     */
    private boolean isLegal() {
        return getIntent() == null || getIntent().getExtras() == null || getIntent().getExtras().getString("GRUA") == null;
    }
    
    private void cerrarActivity() {
    	finish();
    	overridePendingTransition(R.anim.from_left, R.anim.to_right);
    }

}

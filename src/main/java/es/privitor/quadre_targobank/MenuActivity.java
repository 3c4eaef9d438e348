/*
 * Shows the main menu in the saved language. On the first start, marked by no "LEGAL" preference,
 * it also opens the legal-notice screen over the menu. When it comes back to the front, a "RESET"
 * value in the preferences makes it clear the flag and start a fresh copy of itself.
 */
package es.privitor.quadre_targobank;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.util.Locale;

public class MenuActivity extends QuadreBaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences quadrePreferences = getSharedPreferences("quadre", Context.MODE_PRIVATE);
		String idioma = quadrePreferences.getString("IDIOMA", null);
		if(idioma != null){
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			android.content.res.Configuration conf = res.getConfiguration();
			conf.locale = new Locale(idioma.toLowerCase());
			res.updateConfiguration(conf, dm);
		}
		
		setContentView(R.layout.menu_layout);
		
		cargarVistasQuadre();
		
		if (quadrePreferences.getString("LEGAL", null) == null) {
			Intent intent = new Intent(this, LegalActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("TEXT_CABECERA", getResources().getString(R.string.ajustesNotaLegal));
			intent.putExtras(bundle);
			startActivity(intent);
			// The transition direction depends on whether this layout has a layoutOpaco view.
			if (findViewById(R.id.layoutOpaco) != null) {
				overridePendingTransition(R.anim.from_left, R.anim.to_right);
			} else {
				overridePendingTransition(R.anim.from_right, R.anim.to_left);
			}
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		/* Reiniciar la actividad si se ha marcado un reset */
		SharedPreferences quadrePreferences = getSharedPreferences("quadre", Context.MODE_PRIVATE);
		if (quadrePreferences.getString("RESET", null) != null) {
			// The flag is cleared with a synchronous commit before the relaunch; otherwise the new
			// instance would see it in its own onResume and restart again.
			if (quadrePreferences.getString("RESET", null).equals("RESET")) {
				SharedPreferences.Editor editor = quadrePreferences.edit();
				editor.putString("RESET", null);
				editor.commit();
				
				Intent intent = new Intent(this, getClass());
				startActivity(intent);
				finish();
			}
		}
	}
}

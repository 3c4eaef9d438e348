/*
 * Lists two workshop options on a screen that also carries the base side menu. Choosing the first
 * opens TalleresConcertadosActivity, and choosing the other opens MapaActivity as a workshop
 * search. Either way it passes the chosen label as the heading and forwards the section id.
 */
package es.privitor.quadre_targobank;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class TalleresActivity extends QuadreBaseActivity {

	private ListView listOpciones;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Unlike the base class, Back is handled even when the layout has no overlay, and then it
		// always finishes with the slide-back transition.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (layoutOpaco != null && layoutOpaco.getVisibility() == View.VISIBLE)
				cerrarMenu(true);
			else {
				finish();
				overridePendingTransition(R.anim.from_left, R.anim.to_right);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before cargarVistasQuadre looks up its views.
		setContentView(R.layout.talleres_layout);
		cargarVistasQuadre();

		listOpciones = (ListView) findViewById(R.id.listOpciones);

		final List<String> opciones = new ArrayList<String>();
		// The order matters, because the click handler maps position 0 to partner workshops and
		// any other position to the map.
		opciones.add(getString(R.string.talleres_concertados).toUpperCase());
		opciones.add(getString(R.string.talleres_lunas).toUpperCase());

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_item, opciones);
		listOpciones.setAdapter(adapter);
		listOpciones.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

				Bundle bun = new Bundle();
				Intent intent = null;

				if (position == 0) intent = new Intent(TalleresActivity.this, TalleresConcertadosActivity.class);
				else {
					intent = new Intent(TalleresActivity.this, MapaActivity.class);
					// The map screen gets the TALLERES flag, and BUSCAR_EN, which the base class
					// shows as the heading there.
					bun.putString("TALLERES", "TALLERES");
					bun.putString(BUSCAR_EN, opciones.get(position));
				}

				bun.putString(TEXT_CABECERA, opciones.get(position));
				// Reads this screen's own extras directly, so it must be started with extras
				// present.
				bun.putString("ID_SECCION", getIntent().getExtras().getString("ID_SECCION"));

				intent.putExtras(bun);
				startActivity(intent);

				// The transition direction depends on whether this layout contains the menu
				// overlay.
				if (findViewById(R.id.layoutOpaco) != null) overridePendingTransition(R.anim.from_right, R.anim.to_left);
				else overridePendingTransition(R.anim.from_left, R.anim.to_right);
			}
		});
	}
}

package es.privitor.quadre_targobank;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

/**
 * The partner workshops. Like GruaFinActivity, the phone numbers in the text become tel: links.
 */
public class TalleresConcertadosActivity extends QuadreBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talleres_concertados_layout);

		cargarVistasQuadre();

		TextView textTalleres = (TextView) findViewById(R.id.textTalleresConcertados);
		Linkify.addLinks(textTalleres, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
		textTalleres.setMovementMethod(LinkMovementMethod.getInstance());
	}
}

package es.privitor.quadre_targobank;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

/**
 * How to declare a claim. Like GruaFinActivity, the phone numbers in the text become tel: links.
 */
public class DeclararActivity extends QuadreBaseActivity {

	/**
	 * The text this screen shows.
	 */
	protected int texto() {
		return R.string.declarar_texto;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.declarar_layout);

		cargarVistasQuadre();

		TextView textDeclarar = (TextView) findViewById(R.id.textDeclarar);
		textDeclarar.setText(texto());
		Linkify.addLinks(textDeclarar, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
		textDeclarar.setMovementMethod(LinkMovementMethod.getInstance());
	}
}

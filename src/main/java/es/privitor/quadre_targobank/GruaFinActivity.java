/*
 * Shows grua_fin_layout, loads the shared header views through cargarVistasQuadre, and makes phone
 * numbers in grua_fin_text tappable so that a tap opens a tel: URI.
 */
package es.privitor.quadre_targobank;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

public class GruaFinActivity extends QuadreBaseActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.grua_fin_layout);
		
		cargarVistasQuadre();

		TextView lblFooterPhone = (TextView) findViewById(R.id.grua_fin_text);
        if(lblFooterPhone != null){
          	// The match filter skips digit runs too short to be phone numbers, and the transform
          	// filter strips separators before the tel: link is built.
          	Linkify.addLinks(lblFooterPhone, Patterns.PHONE, "tel:",Linkify.sPhoneNumberMatchFilter ,Linkify.sPhoneNumberTransformFilter);
  		  	lblFooterPhone.setMovementMethod(LinkMovementMethod.getInstance());
  		}
	}
}

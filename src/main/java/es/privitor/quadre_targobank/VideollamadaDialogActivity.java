package es.privitor.quadre_targobank;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The out-of-hours notice of the video call, shown as a dialog; its button closes it.
 */
public class VideollamadaDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videollamada_dialog_layout);

		findViewById(R.id.buttonCerrar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

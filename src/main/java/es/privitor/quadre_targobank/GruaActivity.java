/*
 * Collects phone and DNI, builds a UserProfile from them with a fixed client id and the chosen
 * language, and hands it to CloudProfileRepository.requestSMS. On success it opens GruaSmsActivity
 * with the profile and this screen's own section and header extras. On failure it shows the
 * exception's message. The privacy notice depends on a flag kept on QuadreApplication, which every
 * screen of the process shares.
 */
package es.privitor.quadre_targobank;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.draderen.raccsdk.domain.entities.profile.UserProfile;
import com.draderen.raccsdk.repositories.profile.CloudProfileRepository;

import java.util.Locale;

/**
 * First step of the tow truck request: phone and DNI. Continuing asks the SDK to send the SMS
 * code, then GruaSmsActivity checks it. The service's privacy notice opens once per process.
 */
public class GruaActivity extends QuadreBaseActivity {

	private EditText editTelefono;
	private EditText editDni;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grua_layout);

		cargarVistasQuadre();

		QuadreApplication aplicacion = (QuadreApplication) getApplication();
		// The flag is cleared before LegalActivity starts, so coming back here or reopening the
		// screen in the same process does not show the notice again.
		if (aplicacion.mostrarAvisoGrua) {
			aplicacion.mostrarAvisoGrua = false;
			Intent intent = new Intent(this, LegalActivity.class);
			Bundle bundle = new Bundle();
			// LegalActivity receives the key "GRUA" in its extras; the value is the same text.
			bundle.putString("GRUA", "GRUA");
			intent.putExtras(bundle);
			startActivity(intent);
		}

		editTelefono = (EditText) findViewById(R.id.editTelefono);
		editDni = (EditText) findViewById(R.id.editDni);

		Button buttonContinuar = (Button) findViewById(R.id.buttonContinuar);
		buttonContinuar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String telefono = editTelefono.getText().toString().trim();
				String dni = editDni.getText().toString().trim();
				// The check runs after trim, so a field holding only spaces counts as empty and no
				// request is sent.
				if (telefono.equals("") || dni.equals("")) {
					Toast.makeText(GruaActivity.this, R.string.grua_datos_obligatorios, Toast.LENGTH_LONG).show();
					return;
				}

				// Takes the language saved under "IDIOMA" when present, otherwise the device's
				// language code, for example "es".
				String idioma = getSharedPreferences(QUADRE_SETTINGS, MODE_PRIVATE).getString("IDIOMA", null);
				final UserProfile userProfile = new UserProfile();
				// The same client id as the service request in GruaSolicitarActivity.
				userProfile.setClientID(6);
				userProfile.setLanguage(idioma != null ? idioma : Locale.getDefault().getLanguage());
				userProfile.setPhone(telefono);
				userProfile.setDni(dni);

				// The call builds the request, and start() at the end runs it; nothing is sent
				// until start() is called.
				CloudProfileRepository.getInstance().requestSMS(
						getApplicationContext(),
						userProfile,
						new CloudProfileRepository.VoidSuccessResponse() {
							@Override
							public void success() {
								Intent intent = new Intent(GruaActivity.this, GruaSmsActivity.class);
								Bundle b = new Bundle();
								b.putSerializable("USER_PROFILE", userProfile);
								// The section id and header text are copied from the intent that
								// opened this screen, so GruaSmsActivity gets the same values.
								b.putString("ID_SECCION", getIntent().getExtras().getString("ID_SECCION"));
								b.putString("TEXT_CABECERA", getIntent().getExtras().getString("TEXT_CABECERA"));
								intent.putExtras(b);
								startActivity(intent);
								overridePendingTransition(R.anim.from_right, R.anim.to_left);
							}
						},
						new CloudProfileRepository.FailureResponse() {
							@Override
							public void failure(Exception e, int status) {
								// Only the exception's message is shown; the status code is not
								// used.
								Toast.makeText(GruaActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
							}
						},
						null).start();
			}
		});
	}
}

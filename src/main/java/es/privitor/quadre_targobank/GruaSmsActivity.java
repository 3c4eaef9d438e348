/*
 * Verifies the user with the code typed into editSms. On Validar, the profile passed in as
 * USER_PROFILE and the code are sent through verifyUser. On success, the verified profile moves on
 * to GruaSolicitarActivity together with the section id and header text from this activity's own
 * extras. A failed verification shows the error's message and keeps the screen open, a cancelled
 * one is only logged, and Cancelar closes the screen with a left-to-right slide.
 */
package es.privitor.quadre_targobank;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.draderen.raccsdk.domain.entities.profile.UserProfile;
import com.draderen.raccsdk.repositories.profile.CloudProfileRepository;

public class GruaSmsActivity extends QuadreBaseActivity {

    private Button buttonValidar;
    private Button buttonCancelar;
    private EditText editSms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grua_sms_layout);

        cargarVistasQuadre();

        editSms = (EditText) findViewById(R.id.editSms);

        buttonValidar = (Button) findViewById(R.id.buttonValidar);
        buttonValidar.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {

                // Read from the launching intent on each click, so the caller must supply
                // USER_PROFILE as a Serializable extra.
                UserProfile userProfile = (UserProfile) getIntent().getExtras().getSerializable("USER_PROFILE");

                // The callbacks registered here only take effect once start() is called on the
                // returned request at the end of this chain.
                CloudProfileRepository.getInstance().verifyUser(
                        getApplicationContext(),
                        userProfile,
                        editSms.getText().toString(),
                        new CloudProfileRepository.SingleProfileSuccessReponse() {

                            @Override
                            public void success(UserProfile userProfile) {

                                // The profile handed to this callback, not the one read from the
                                // extras, is forwarded to the next step.
                                Intent intent = new Intent(GruaSmsActivity.this, GruaSolicitarActivity.class);
                                Bundle b = new Bundle();
                                b.putString("ID_SECCION", getIntent().getExtras().getString("ID_SECCION"));
                                b.putString("TEXT_CABECERA", getIntent().getExtras().getString("TEXT_CABECERA"));
                                b.putSerializable("USER_PROFILE", userProfile);
                                intent.putExtras(b);
                                startActivity(intent);

                                // Finishing removes code entry from the back stack, so Back on the
                                // next screen does not return here; the slide direction depends on
                                // whether this layout contains layoutOpaco.
                                finish();
                                if (findViewById(R.id.layoutOpaco) != null) {
                                    overridePendingTransition(R.anim.from_right, R.anim.to_left);
                                } else {
                                    overridePendingTransition(R.anim.from_left, R.anim.to_right);
                                }

                            }
                        },
                        new CloudProfileRepository.FailureResponse() {

                            @Override
                            public void failure(Exception exception, int code) {
                                Log.d(GruaActivity.class.getName(), "FALLO");
                                Toast.makeText(GruaSmsActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        },
                        new CloudProfileRepository.CancelResponse() {

                            @Override
                            public void cancel() {
                                // Cancellation only logs; no message is shown and the screen stays
                                // as it was.
                                Log.d(GruaActivity.class.getName(), "CANCEL");
                            }
                        }
                ).start();
            }
        });

        buttonCancelar = (Button) findViewById(R.id.buttonCancelar);
        buttonCancelar.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                // finish comes before overridePendingTransition so that the slide applies to this
                // screen's exit.
                finish();
                overridePendingTransition(R.anim.from_left, R.anim.to_right);
            }
        });
    }
}

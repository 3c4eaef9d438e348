package es.privitor.quadre_targobank;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import es.privitor.quadre_targobank.tasks.SeccionesTask;

/**
 * Launcher. Shows the splash while SeccionesTask loads the sections and the unread count; the task
 * then opens MenuActivity and finishes this screen.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_layout);

		new SeccionesTask(this).execute();
	}
}

package es.privitor.quadre_targobank;

/**
 * The app as Robolectric runs it in tests (Robolectric uses a "Test" + application class it
 * finds): a phone creates the manifest's content providers when the process starts, Robolectric
 * only on first use, so this creates Picasso's provider at start as the phone would.
 */
public class TestQuadreApplication extends QuadreApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        getContentResolver().acquireContentProviderClient(getPackageName() + ".com.squareup.picasso").close();
    }
}

package es.privitor.quadre_targobank;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the "URL" extra: a page address (http:// or https://) is loaded as a page, any other text
 * is shown as HTML, as DetalleTask passes a centre's information.
 */
public class WebViewActivity extends QuadreBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);

		cargarVistasQuadre();

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient());
		String contenido = getIntent().getExtras() != null ? getIntent().getExtras().getString("URL") : null;
		if (contenido == null) {
			contenido = "";
		}
		if (contenido.startsWith("http://") || contenido.startsWith("https://")) {
			webView.loadUrl(contenido);
		} else {
			webView.loadDataWithBaseURL(null, contenido, "text/html", "UTF-8", null);
		}
	}
}

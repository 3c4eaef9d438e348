/*
 * Runs HTTP GET requests through one static client, context and cookie store shared by every
 * instance, so cookies carry over between calls until shutdown. peticion creates the three objects
 * lazily. It saves a bare application/pdf response to external storage and opens it in a viewer,
 * and stores any other body as UTF-8 text in a ResultadoGetModel. shutdown closes the connection
 * manager on a background task and clears the client. The next request then builds a new client
 * and an empty cookie store.
 */
package es.privitor.quadre_targobank.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import es.privitor.quadre_targobank.R;
import es.privitor.quadre_targobank.bls.ComunBL;
import es.privitor.quadre_targobank.models.ResultadoGetModel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
	/**
	 * Created together with localContext and cookieStore whenever it is null.
	 */
	private static DefaultHttpClient httpclient = null;
	private static HttpContext localContext;
	private static CookieStore cookieStore;
	/** The file name in a Content-Disposition header, quoted or not. */
	private static final Pattern FILENAME = Pattern.compile("filename=\"?([^\";]+)");

	public ResultadoGetModel getS(String urlServicio, Context context) throws Exception{
		// Passes no fallback name, so a PDF here is named only by a Content-Disposition header.
		return peticion(urlServicio,context,null);
	}

	/**
	 * Network failures propagate to the caller as exceptions.
	 */
	public ResultadoGetModel peticion(String urlServicio, Context context, String nombrePdf) throws Exception{

		ComunBL.escribirLog("Peticion GET: "+urlServicio, "peticion");
		ResultadoGetModel model = new ResultadoGetModel();
		HttpGet httpget = new HttpGet(urlServicio);

	    if(httpclient == null){

	    	httpclient = new DefaultHttpClient();

	    	localContext = new BasicHttpContext();
	    	cookieStore = new BasicCookieStore();

	    }
		String responseBody = null;

		// The shared cookie store is attached on every call, so cookies set by one response are
		// sent with later requests.
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		HttpResponse response = httpclient.execute(httpget,localContext);
		HttpEntity entity = response.getEntity();


		if(entity != null) {
			// The string includes any charset, so "application/pdf; charset=..." fails this test.
			// A response without a Content-Type counts as application/octet-stream.
			if(ContentType.getOrDefault(entity).toString().equals("application/pdf")){

				Header[] headers = response.getAllHeaders();
				// nombrePdf is used unless a Content-Disposition header gives a name. For example,
				// "attachment; filename=informe.pdf" or filename="informe.pdf" yields "informe.pdf".
				// getName() drops any directory part.
				String nombre = nombrePdf;
				// If several headers match, the last one gives the name.
				for (int i = 0; i <headers.length ;i++) {
					Matcher filename = FILENAME.matcher(headers[i].getValue());
					if(headers[i].getName().equalsIgnoreCase("Content-disposition") && filename.find()){
						ComunBL.escribirLog("NOMBRE PDF", filename.group(1));
						nombre = new File(filename.group(1)).getName();
					}
				}
				// For a PDF the returned model has no response text set.
				consumirPdf(entity, context, nombre);
			}else{
				// UTF-8 applies only when the entity declares no charset of its own.
				responseBody = EntityUtils.toString(entity, "UTF-8");
		        model.setRespuesta(new StringBuilder(responseBody));
		        // Releases the connection so the shared client can reuse it.
		        entity.consumeContent();
			}
		}
		// The model carries no text when there was no entity or the body was a PDF.
		return model;
	}

	private void consumirPdf(HttpEntity entity, final Context context, String nombre) throws Exception{
		ComunBL.escribirLog("Almacenando PDF en: "+ nombre, "consumirPDF");
		// The whole file is read into memory before writing.
		byte [] response = EntityUtils.toByteArray(entity);
		// The file goes to the root of external storage, overwriting any file with the same name,
		// and try-with-resources closes it even if writing fails.
		try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(Environment.getExternalStorageDirectory().getPath()+File.separator+nombre))) {
			outputStream.write(response);
			outputStream.flush();
		}

		File file = new File(Environment.getExternalStorageDirectory().getPath()+File.separator+nombre);

		if(file.exists()){
			Intent intento = new Intent(Intent.ACTION_VIEW);
			intento.setDataAndType(Uri.fromFile(file),"application/pdf");
			intento.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			try {
				// Context must be an Activity, because the fallback below casts it to one.
				context.startActivity(intento);
			} catch(ActivityNotFoundException e){
				// The request runs off the UI thread, so the dialog is built and shown on it.
				((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					// Sin visor de PDF: ofrecer instalar uno desde Google Play
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(R.string.google_play);
					builder.setPositiveButton(context.getResources().getString(R.string.comun_si), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// Opens the store page of a PDF reader app.
							intent.setData(Uri.parse("market://details?id=com.adobe.reader"));
							((Activity) context).startActivity(intent);
						}
					});
					// A null listener just dismisses the dialog.
					builder.setNegativeButton(context.getResources().getString(R.string.comun_no), null);
					AlertDialog alert = builder.create();
					alert.show();
				}
				});
			}
		}
		entity.consumeContent();

	}

	/**
	 * Shutting down the connection manager can block on network I/O, so it runs off the UI thread.
	 */
	private static class ShutdownTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			if( httpclient!= null && httpclient.getConnectionManager()!=null ){
				httpclient.getConnectionManager().shutdown();
			}
			// With the client cleared, the next request builds a new context and cookie store too,
			// so earlier cookies are lost.
			httpclient = null;
			return 0;
		}

	}

	public static void shutdown(){
		new ShutdownTask().execute(new String[0]);
	}
}

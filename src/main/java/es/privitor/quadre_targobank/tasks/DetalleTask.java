/*
 * Loads the detail of one element for the map screen and fills the MapaActivity detail panel with
 * it. onPreExecute hides every detail part, fades in the progress panel and builds the request URL
 * from a template. If the "quadre" SharedPreferences already hold a response under that URL, it
 * parses and shows it at once. doInBackground fetches and parses the same URL and stores the raw
 * response back under the URL as key. onPostExecute fades the progress out, reports failures with
 * a toast and redraws only when the fresh response differs from the cached one.
 * aplicarResultadosAListado does the drawing and starts DownloadImageTask for the center logo,
 * whose bitmap is kept in MapaActivity.bitmap.
 */
package es.privitor.quadre_targobank.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.privitor.quadre_targobank.MapaActivity;
import es.privitor.quadre_targobank.R;
import es.privitor.quadre_targobank.WebViewActivity;
import es.privitor.quadre_targobank.adapters.MedicosListadoAdapter;
import es.privitor.quadre_targobank.constants.QuadreConstants;
import es.privitor.quadre_targobank.models.DetalleModel;
import es.privitor.quadre_targobank.models.ResultadoGetModel;
import es.privitor.quadre_targobank.parsers.QuadreParser;
import es.privitor.quadre_targobank.utils.HttpUtil;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;

public class DetalleTask extends AsyncTask<String, Integer, Integer> {
	
	/**
	 * Parsed detail, set on the UI thread from the cache in onPreExecute and replaced on the
	 * worker thread in doInBackground; aplicarResultadosAListado draws whichever value is current.
	 */
	private DetalleModel detalle;
	private ResultadoGetModel resultado;
	/**
	 * Raw response read from the cache in onPreExecute; onPostExecute compares the fresh response
	 * with it to skip redrawing identical data.
	 */
	private String resultadoCacheado;
	/**
	 * Codes returned by doInBackground and matched in onPostExecute: 0 success, 1 any non-JSON
	 * exception during the fetch, 2 parse failure.
	 */
	private int ERROR_NINGUNO = 0;
	private int ERROR_EXCEPCION = 1;
	private int ERROR_JSON = 2;
	private ListView listListado;
	private String idElemento;
	private TextView textMedicosTitulo;
	private Button buttonMedicos;
	private Button buttonInformacionGeneral;
	private Button buttonDetalleCita;
	private Button buttonDetallePropioMedicoCita;
	private Button buttonDetallePropioDentalCita;
	private ImageView imageLogoCentro;
	/**
	 * Null until onPreExecute builds it; the finished URL is also the SharedPreferences key for
	 * the cached response.
	 */
	private String url;
	/**
	 * When true, the office detail template is used and the section, category and subcategory ids
	 * are not applied.
	 */
	private boolean oficinas;
	private String idSeccion;
	private String idCategoria;
	private String idSubcategoria;
	private LinearLayout layoutProgress;
	private LinearLayout layoutDetalleSeparador1;
	private LinearLayout layoutDetalleSeparador2;
	private LinearLayout layoutHorarios;
	private Animation animateFadeIn;
	private Animation animateFadeOut;
	private Context context;

	
	/**
	 * The context of listListado must be a MapaActivity, because the appointment buttons,
	 * separators, schedule layout and logo are looked up through casts to it. Each task loads its
	 * own fade animations.
	 */
	public DetalleTask(ListView listListado, String idElemento, TextView textMedicosTitulo, Button buttonMedicos, Button buttonInformacionGeneral, boolean oficinas, String idSeccion, String idCategoria, String idSubcategoria, LinearLayout layoutProgress){
		this.listListado = listListado;
		this.idElemento = idElemento;
		this.textMedicosTitulo = textMedicosTitulo;
		this.buttonMedicos = buttonMedicos;
		this.buttonInformacionGeneral = buttonInformacionGeneral;
		this.url = null;
		this.oficinas = oficinas;
		this.idSeccion = idSeccion;
		this.idCategoria = idCategoria;
		this.idSubcategoria = idSubcategoria;
		this.layoutProgress = layoutProgress;
		this.animateFadeIn = AnimationUtils.loadAnimation(listListado.getContext(), R.anim.fade_in);
		this.animateFadeOut = AnimationUtils.loadAnimation(listListado.getContext(), R.anim.fade_out);
		this.buttonDetalleCita = (Button) ((MapaActivity)listListado.getContext()).findViewById(R.id.buttonDetalleCita);
		this.buttonDetallePropioMedicoCita = (Button) ((MapaActivity)listListado.getContext()).findViewById(R.id.buttonDetallePropioMedicoCita);
		this.buttonDetallePropioDentalCita = (Button) ((MapaActivity)listListado.getContext()).findViewById(R.id.buttonDetallePropioDentalCita);
		this.layoutDetalleSeparador1 = (LinearLayout) ((MapaActivity)listListado.getContext()).findViewById(R.id.layoutDetalleSeparador1);
		this.layoutDetalleSeparador2 = (LinearLayout) ((MapaActivity)listListado.getContext()).findViewById(R.id.layoutDetalleSeparador2);
		this.layoutHorarios = (LinearLayout) ((MapaActivity)listListado.getContext()).findViewById(R.id.layoutHorarios);
		this.imageLogoCentro = (ImageView) ((MapaActivity)listListado.getContext()).findViewById(R.id.imageLogoCentro);
		this.context = listListado.getContext();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Everything is hidden first so the previous element's panel is not left showing;
		// aplicarResultadosAListado turns parts back on.
		buttonMedicos.setVisibility(View.GONE);
		buttonInformacionGeneral.setVisibility(View.GONE);
		buttonDetalleCita.setVisibility(View.GONE);
		buttonDetallePropioMedicoCita.setVisibility(View.GONE);
		buttonDetallePropioDentalCita.setVisibility(View.GONE);
		layoutDetalleSeparador1.setVisibility(View.GONE);
		layoutDetalleSeparador2.setVisibility(View.GONE);
		layoutHorarios.setVisibility(View.GONE);
		imageLogoCentro.setVisibility(View.GONE);
		// The progress panel ends VISIBLE when the fade-in finishes, unless the task has finished by
		// then. It is only animated if it is not already visible.
		if(layoutProgress.getVisibility()!=View.VISIBLE){
			animateFadeIn.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation arg0) {
					layoutProgress.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				@Override
				public void onAnimationEnd(Animation arg0) {
					layoutProgress.setVisibility(getStatus() == Status.FINISHED ? View.GONE : View.VISIBLE);
				}
			});
			layoutProgress.setAnimation(animateFadeIn);
		}
		// A null category or subcategory removes its whole path segment, trailing slash included,
		// instead of leaving the placeholder. idSeccion and idElemento must be non-null, since
		// String.replace throws NullPointerException on a null replacement.
		if(oficinas){
			url = QuadreConstants.getURL_OFICINAS_DETALLE(listListado.getContext());
		} else {
			url = QuadreConstants.getURL_DETALLE(listListado.getContext());
			url = url.replace("#idSeccion#", idSeccion);
			if(idCategoria!=null){
				url = url.replace("#idCategoria#", idCategoria);
			} else {
				url = url.replace("categorias/#idCategoria#/", "");
			}
			if(idSubcategoria!=null){
				url = url.replace("#idSubCategoria#", idSubcategoria);
			} else {
				url = url.replace("subcategorias/#idSubCategoria#/", "");
			}
		}
		url = url.replace("#idElemento#", idElemento);
		// Because the complete URL is the key, the same element requested under a different
		// section or category is cached separately.
		resultadoCacheado = listListado.getContext().getSharedPreferences("quadre", Context.MODE_PRIVATE).getString(url, null);
		// A cached string that fails to parse is ignored and detalle stays as it was.
		// aplicarResultadosAListado then only fades the progress panel, and the network result is
		// awaited.
		if(resultadoCacheado!=null && !resultadoCacheado.equals("")){
			try {
				detalle = QuadreParser.string2detalle(resultadoCacheado);
			} catch (JSONException e) {}
			aplicarResultadosAListado();
		}
	}

	@Override
	protected Integer doInBackground(String... arg0) {
		
		HttpUtil httpUtil = new HttpUtil();
		try {
			resultado = null;
			// A null result or response throws NullPointerException on the next line, which the
			// inner catch does not take, so it ends as ERROR_EXCEPCION. Only a JSONException from
			// the parser gives ERROR_JSON.
			resultado = httpUtil.getS(url, context);
			try {
				detalle = QuadreParser.string2detalle(resultado.getRespuesta().toString());
			} catch (JSONException e) {
				return ERROR_JSON;
			}
		} catch (Exception e) {
			return ERROR_EXCEPCION;
		}
		// The response is stored only after it has parsed, so a malformed body never replaces a
		// cached one. commit() writes synchronously on this worker thread.
		if(url!=null && !url.equals("") && detalle!=null){
			SharedPreferences.Editor editPreferences = context.getSharedPreferences("quadre", Context.MODE_PRIVATE).edit();
			editPreferences.putString(url, resultado.getRespuesta().toString());
			editPreferences.commit();
		}
		return ERROR_NINGUNO;
	}

	@Override
	protected void onPostExecute(Integer resultado) {
		super.onPostExecute(resultado);
		// Fades the progress panel out only if it is visible; the listener sets it to GONE at the
		// end of the animation.
		if(layoutProgress.getVisibility()==View.VISIBLE){
			animateFadeOut.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation arg0) {
					layoutProgress.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				@Override
				public void onAnimationEnd(Animation arg0) {
					layoutProgress.setVisibility(View.GONE);
				}
			});
			layoutProgress.setAnimation(animateFadeOut);
		}
		if(resultado==ERROR_NINGUNO){
			// Redraws only if the fresh response is non-empty and differs from the cache. Example:
			// the cache held "A" and the server returns "A", so nothing is redrawn because
			// onPreExecute already showed it. If the server returns "B", or there was no cache, it
			// redraws.
			if(this.resultado!=null && this.resultado.getRespuesta()!=null && !this.resultado.getRespuesta().equals("") && (resultadoCacheado==null || resultadoCacheado.equals("") || !resultadoCacheado.equals(this.resultado.getRespuesta().toString()))){
				aplicarResultadosAListado();
			}
		} else if(resultado==ERROR_EXCEPCION){
			Toast.makeText(listListado.getContext(), R.string.comun_no_internet, Toast.LENGTH_LONG).show();
		} else if(resultado==ERROR_JSON){
			Toast.makeText(listListado.getContext(), R.string.comun_error_json, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Runs on the UI thread and can run twice per task: once with cached data and once with fresh
	 * data. Each call resets the visibility and listeners of the buttons, separators, schedule
	 * panel and logo, so the second call overrides the first. With detalle null, only the progress
	 * fade happens.
	 */
	private void aplicarResultadosAListado(){
		if(layoutProgress.getVisibility()==View.VISIBLE){
			animateFadeOut.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation arg0) {
					layoutProgress.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				@Override
				public void onAnimationEnd(Animation arg0) {
					layoutProgress.setVisibility(View.GONE);
				}
			});
			layoutProgress.setAnimation(animateFadeOut);
		}
		if(detalle!=null){
			// Only for section "CP" is the element list bound to listListado. For other sections
			// the list keeps its adapter, but the medics button visibility is still decided below
			// from the same element list.
			if("CP".equals(idSeccion)){
				if(detalle.getElementos()!=null && !detalle.getElementos().isEmpty()){
					MedicosListadoAdapter adapter = new MedicosListadoAdapter(listListado.getContext(), detalle.getElementos());
					listListado.setAdapter(adapter);
					buttonMedicos.setVisibility(View.VISIBLE);
				} else {
					buttonMedicos.setVisibility(View.GONE);
				}
			}
			textMedicosTitulo.setText(detalle.getTituloInfoListadoElementos(listListado.getContext()));
			buttonMedicos.setText(detalle.getTituloInfoListadoElementos(listListado.getContext()));
			if(detalle.getElementos()!=null && !detalle.getElementos().isEmpty()){
				buttonMedicos.setVisibility(View.VISIBLE);
			} else {
				buttonMedicos.setVisibility(View.GONE);
			}
			buttonInformacionGeneral.setText(detalle.getTituloInformacionEnHTML(listListado.getContext()));
			// The information button copies the launching intent's extras, adds "URL" holding the
			// HTML content value and opens WebViewActivity. Without content the button is hidden
			// and its listener is cleared.
			if(detalle.getContenidoInformacionHTML(listListado.getContext())!=null && !detalle.getContenidoInformacionHTML(listListado.getContext()).equals("")){
				buttonInformacionGeneral.setVisibility(View.VISIBLE);
				buttonInformacionGeneral.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		                Intent intent = new Intent()
		                        .setClass(((MapaActivity)listListado.getContext()), WebViewActivity.class);
		                Bundle extras = ((MapaActivity)listListado.getContext()).getIntent().getExtras();
		                extras.putString("URL", detalle.getContenidoInformacionHTML(listListado.getContext()));
		                intent.putExtras(extras);
		                ((MapaActivity)listListado.getContext()).startActivity(intent);
		        		((MapaActivity)listListado.getContext()).overridePendingTransition(R.anim.from_right, R.anim.to_left);
		            }
		        });
			} else {
				buttonInformacionGeneral.setVisibility(View.GONE);
				buttonInformacionGeneral.setOnClickListener(null);
			}
			final String url = detalle.getCitaPrevia();
			if(url!=null && !"".equals(url)){
				View.OnClickListener listener = new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	Intent intent = null;
		            	if(url.startsWith("http://") || url.startsWith("https://")){
		            		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		            	} else {
		            		intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+url));
		            	}
		        		listListado.getContext().startActivity(intent);
		            }
		        };
		        
		        // Mostrar los botones y setear el OnClickListener
				buttonDetalleCita.setVisibility(View.VISIBLE);
				buttonDetalleCita.setOnClickListener(listener);
				
				buttonDetallePropioMedicoCita.setVisibility(View.VISIBLE);
				buttonDetallePropioMedicoCita.setOnClickListener(listener);
				
				buttonDetallePropioDentalCita.setVisibility(View.VISIBLE);
				buttonDetallePropioDentalCita.setOnClickListener(listener);
				
			} else {
				buttonDetalleCita.setVisibility(View.GONE);
				buttonDetallePropioMedicoCita.setVisibility(View.GONE);
				buttonDetallePropioDentalCita.setVisibility(View.GONE);
			}
			
			// Separator 1 shows only when the medics and information buttons are both visible.
			// Separator 2 shows only when the appointment button is visible together with at least
			// one of them. Example: medics hidden, information and appointment visible gives only
			// separator 2. Only buttonDetalleCita stands for the appointment buttons here.
			if(buttonMedicos.getVisibility()==View.VISIBLE && buttonInformacionGeneral.getVisibility()==View.VISIBLE && buttonDetalleCita.getVisibility()==View.VISIBLE){
				layoutDetalleSeparador1.setVisibility(View.VISIBLE);
				layoutDetalleSeparador2.setVisibility(View.VISIBLE);
			} else if(buttonMedicos.getVisibility()!=View.VISIBLE && buttonInformacionGeneral.getVisibility()==View.VISIBLE && buttonDetalleCita.getVisibility()==View.VISIBLE){
				layoutDetalleSeparador1.setVisibility(View.GONE);
				layoutDetalleSeparador2.setVisibility(View.VISIBLE);
			} else if(buttonMedicos.getVisibility()==View.VISIBLE && buttonInformacionGeneral.getVisibility()!=View.VISIBLE && buttonDetalleCita.getVisibility()==View.VISIBLE){
				layoutDetalleSeparador1.setVisibility(View.GONE);
				layoutDetalleSeparador2.setVisibility(View.VISIBLE);
			}  else if(buttonMedicos.getVisibility()==View.VISIBLE && buttonInformacionGeneral.getVisibility()==View.VISIBLE && buttonDetalleCita.getVisibility()!=View.VISIBLE){
				layoutDetalleSeparador1.setVisibility(View.VISIBLE);
				layoutDetalleSeparador2.setVisibility(View.GONE);
			} else {
				layoutDetalleSeparador1.setVisibility(View.GONE);
				layoutDetalleSeparador2.setVisibility(View.GONE);
			}
			
			TextView textHorarios = (TextView) ((MapaActivity)listListado.getContext()).findViewById(R.id.textHorarios);
			// The schedule panel is shown only for text that is non-null, non-empty and not the
			// literal string "null".
			if(detalle.getHorarios(((MapaActivity)listListado.getContext()))!=null && !detalle.getHorarios(((MapaActivity)listListado.getContext())).equals("") && !detalle.getHorarios(((MapaActivity)listListado.getContext())).equals("null")){
				layoutHorarios.setVisibility(View.VISIBLE);
				textHorarios.setText(detalle.getHorarios(((MapaActivity)listListado.getContext())));
			} else {
				layoutHorarios.setVisibility(View.GONE);
			}
			
			// The logo stays hidden until DownloadImageTask's onPostExecute makes it visible; no
			// download starts for an empty or "null" value.
			imageLogoCentro.setVisibility(View.GONE);
			if(detalle.getLogoCentro()!=null && !detalle.getLogoCentro().equals("") && !detalle.getLogoCentro().equals("null")){
				new DownloadImageTask(imageLogoCentro).execute(detalle.getLogoCentro());
			}
			
		}
	}
	
	/**
	 * Inner class so it can reach listListado and through it the MapaActivity; the activity holds
	 * one logo bitmap at a time in its bitmap field.
	 */
	class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	    	// The ImageView is detached from the previous bitmap before that bitmap is recycled,
	    	// so the view is not left drawing a recycled bitmap.
	    	if(((MapaActivity)listListado.getContext()).bitmap!=null && !((MapaActivity)listListado.getContext()).bitmap.isRecycled()){
	    		bmImage.setImageBitmap(null);
	    		((MapaActivity)listListado.getContext()).bitmap.recycle();
	    		((MapaActivity)listListado.getContext()).bitmap = null;
	    	}
	    	super.onPreExecute();
	    }

	    @Override
	    protected Bitmap doInBackground(String... urls) {
	        // Only the first URL argument is used.
	        String urldisplay = urls[0];
	        Bitmap imagen = null;
	        try {
	            InputStream in = new URL(urldisplay).openStream();
	            imagen = BitmapFactory.decodeStream(in);
	            in.close();
	        } catch (Exception e) {
	            Log.e("Error", e.getMessage());
	            e.printStackTrace();
	        }
	        // Any failure leaves imagen null, so onPostExecute makes the view visible with no
	        // image and stores null as the activity's bitmap.
	        return imagen;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	    	((MapaActivity)listListado.getContext()).bitmap = result;
	    	// The view is made visible only here, after the download has finished or failed.
	    	bmImage.setVisibility(View.VISIBLE);
	        bmImage.setImageBitmap(result);
	    }
	}

}

/*
 * Shows a list screen for one section, optionally narrowed to a category, with a search box that
 * opens a map screen carrying the query. onCreate applies the stored language, inflates the
 * layout, picks a background by section code, wires the buttons and starts ListadoTask to fill the
 * list. mostrarBusqueda and esconderBusqueda slide the search box and the header in opposite
 * directions and switch the search widgets' visibility at animation start or end. onKeyDown makes
 * the back key close the topmost visible overlay first, in a fixed order, before it finishes the
 * activity.
 */
package es.privitor.quadre_targobank;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import es.privitor.quadre_targobank.tasks.ListadoTask;

import java.util.Locale;

/**
 * idSeccion, idCategoria, idSubcategoria, layoutOpaco, cerrarMenu and the four slide animations
 * are inherited from QuadreBaseActivity, not declared here.
 */
public class ListadoActivity extends QuadreBaseActivity  {
	
	/**
	 * Header area that slides out left when search opens and back in when it closes.
	 */
	private LinearLayout layouticonoSubtitulo;

	/**
	 * Container of the search widgets; it is brought to front during both slides so it draws above
	 * the header.
	 */
	private LinearLayout layoutCajaBuscar;
	
	private ListView listListado;
	
	private LinearLayout layoutInformacion;
	
	private ImageButton buttonInformacionCerrar;
	
	/**
	 * The back key hides this view when it is visible.
	 */
	public WebView webViewWellness;
	
	private ImageButton buttonBuscar;
	
	/**
	 * Its visibility also acts as the open-search flag: onKeyDown checks it to decide whether back
	 * closes the search.
	 */
	private ImageButton buttonCerrar;
	
	private TextView textTituloBuscar;
	
	private TextView editBuscarEn;
	
	private EditText editBusqueda;
	
	private Button buttonBuscarBuscar;
	
	/**
	 * When this is checked at close, buttonAvisoCerrar clears QuadreApplication.mostrarAviso so
	 * layoutAviso is not shown again.
	 */
	private ToggleButton toggleNoAvisar;
	
	/**
	 * Same role as toggleNoAvisar, but for layoutAvisoPsicologia and mostrarAvisoPsicologia.
	 */
	private ToggleButton toggleNoAvisarPsicologia;
	
	private LinearLayout layoutAviso;
	
	private LinearLayout layoutAvisoPsicologia;
	
	private ImageButton buttonAvisoCerrar;
	
	private ImageButton buttonAvisoCerrarPsicologia;
	
	private ImageView layoutListadoFondo;
	
	/**
	 * Handles only the back key and closes at most one thing per press, in this order: menu
	 * overlay, layoutAvisoPsicologia, layoutAviso, webViewWellness, layoutInformacion, then the
	 * search box. Only when none is open does it finish with a left-to-right exit transition.
	 * Other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// Only layoutOpaco is null-checked; the later views are dereferenced directly, so
			// onCreate must already have assigned them.
			if(layoutOpaco != null && layoutOpaco.getVisibility() == View.VISIBLE){
				cerrarMenu(true);
				return true;
			}else if(layoutAvisoPsicologia.getVisibility() == View.VISIBLE){
				// performClick runs the close listener, so a checked toggle still records the
				// do-not-show choice rather than the view just being hidden.
				buttonAvisoCerrarPsicologia.performClick();
				return true;
			}else if(layoutAviso.getVisibility() == View.VISIBLE){
				buttonAvisoCerrar.performClick();
				return true;
			}else if(webViewWellness.getVisibility()==View.VISIBLE){
				webViewWellness.setVisibility(View.GONE);
				return true;
			}
			
			else if(layoutInformacion.getVisibility()==View.VISIBLE){
				layoutInformacion.setVisibility(View.GONE);
				return true;
			}else if(buttonCerrar.getVisibility()==View.VISIBLE){
				// The keyboard is hidden right away here, and again when the hide animation
				// starts.
				esconderBusqueda();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editBusqueda.getWindowToken(), 0);
				return true;
			}else{
				finish();
				overridePendingTransition(R.anim.from_left, R.anim.to_right);
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A stored language code replaces the resources' locale before setContentView, so the
		// layout inflates with that language; for example, stored "ES" becomes locale "es".
		SharedPreferences prefs = getSharedPreferences("quadre", MODE_PRIVATE);
		String idioma = prefs.getString("IDIOMA",null);
		
		if(idioma!=null){
			Locale locale = null;

		    Resources targetResources = getResources();
		    DisplayMetrics dm = targetResources.getDisplayMetrics();
		    Configuration conf = targetResources.getConfiguration();
		    
		    locale = new Locale(idioma.toLowerCase());
		    
		    conf.locale = locale;
		    targetResources.updateConfiguration(conf, dm);
		}
		
		setContentView(R.layout.listado_layout);
		
		cargarVistasQuadre();
		
		layoutCajaBuscar = (LinearLayout) findViewById(R.id.layoutCajaBuscar);
		
		layouticonoSubtitulo = (LinearLayout) findViewById(R.id.layouticonoSubtitulo);
		
		webViewWellness = (WebView) findViewById(R.id.webViewWellness);
		
		layoutListadoFondo = (ImageView) findViewById(R.id.layoutListadoFondo);
		
		// The background is chosen by an exact match on the section code; any other code keeps the
		// layout's default image.
		if(idSeccion != null){
			if(idSeccion.equals("90"))
				layoutListadoFondo.setImageResource(R.drawable.fondo_listado_dental);
			else if(idSeccion.equals("5"))
				layoutListadoFondo.setImageResource(R.drawable.fondo_listado_concertadas);
			else if(idSeccion.equals("55"))
				layoutListadoFondo.setImageResource(R.drawable.fondo_listado_diagnosticas);
			else if(idSeccion.equals("1"))
				layoutListadoFondo.setImageResource(R.drawable.fondo_listado_urgencias);
			else if(idSeccion.equals("CW"))
				layoutListadoFondo.setImageResource(R.drawable.fondo_listado_wellness);
			else if(idSeccion.equals("NA"))
				layoutListadoFondo.setImageResource(R.drawable.fondo_listado_naturmedic);
			else if(idSeccion.equals("CP"))
				layoutListadoFondo.setImageResource(R.drawable.fondo_listado_centros_propios);
		}
		
		layoutInformacion = (LinearLayout) findViewById(R.id.layoutInformacion);
		
		listListado = (ListView) findViewById(R.id.listListado);
		
		View lvHeader = null;
		
		LayoutInflater inflaterLV = getLayoutInflater();
		
		// The header variant depends on whether a category was given.
		if(idCategoria != null){
			lvHeader = inflaterLV.inflate(R.layout.listview_header_subcategoria, null);
		}else{
			lvHeader = inflaterLV.inflate(R.layout.listview_header, null);
		}
		
		listListado.addHeaderView(lvHeader);
		
		buttonBuscar = (ImageButton) findViewById(R.id.buttonBuscar);
		
		buttonBuscar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("BUSQUEDA","BOTON MOSTRAR BUSQUEDA");
				mostrarBusqueda();
			}
		});
		
		buttonCerrar = (ImageButton) findViewById(R.id.buttonCerrar);
		
		buttonCerrar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("BUSQUEDA","BOTON CERRAR BUSQUEDA");
				esconderBusqueda();
			}
		});
		
		editBusqueda = (EditText) findViewById(R.id.editBusqueda);
		
		editBuscarEn = (TextView) findViewById(R.id.editBuscarEn);
		
		// Prefills the search-in text from the BUSCAR_EN extra when it is present.
		if(editBuscarEn != null && getIntent() != null && getIntent().getExtras()!=null){
			if(getIntent().getExtras().getString("BUSCAR_EN")!=null){
				editBuscarEn.setText(getIntent().getExtras().getString("BUSCAR_EN"));
			}
		}
		
		
		buttonBuscarBuscar = (Button) findViewById(R.id.buttonBuscarBuscar);
		
		buttonBuscarBuscar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intentMapa = null;
				
				// For section CP, category "1" opens MapaMedicoActivity and any other category
				// opens MapaDentalActivity; every other section opens MapaActivity.
				if("CP".equals(getIntent().getExtras().getString("ID_SECCION"))){
					if("1".equals(idCategoria)){
						intentMapa = new Intent(listListado.getContext(), MapaMedicoActivity.class);
					}else{
						intentMapa = new Intent(listListado.getContext(), MapaDentalActivity.class);
					}
				}else{
					intentMapa = new Intent(ListadoActivity.this, MapaActivity.class);
				}
				
				
				Bundle extras = new Bundle();
				if(getIntent() != null && getIntent().getExtras()!=null){
					if(getIntent().getExtras().getString("TEXT_CABECERA")!=null){
						extras.putString("TEXT_CABECERA", getIntent().getExtras().getString("TEXT_CABECERA"));
					}
				}
				// Each ID extra is copied from the intent only when the matching inherited field
				// is non-null.
				if(idSeccion != null){
					extras.putString("ID_SECCION", getIntent().getExtras().getString("ID_SECCION"));
				}
				if(idCategoria != null){
					extras.putString("ID_CATEGORIA", getIntent().getExtras().getString("ID_CATEGORIA"));
				}
				if(idSubcategoria != null){
					extras.putString("ID_SUBCATEGORIA", getIntent().getExtras().getString("ID_SUBCATEGORIA"));
				}
				// BUSCAR is added only for non-empty text, so an empty box passes no query;
				// BUSCAR_EN is always copied, even when it is null.
				if(editBusqueda.getText().toString() != null && !editBusqueda.getText().toString().equals(""))
					extras.putString("BUSCAR", editBusqueda.getText().toString());
				extras.putString("BUSCAR_EN", getIntent().getExtras().getString("BUSCAR_EN"));
				intentMapa.putExtras(extras);
				startActivity(intentMapa);
			}
		});
		
		textTituloBuscar = (TextView) findViewById(R.id.textTituloBuscar);
		
		LinearLayout layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		
		// Starts loading the list with an empty-string argument and hands the task layoutProgress
		// along with the list and IDs.
		new ListadoTask(listListado, idSeccion, idCategoria, layoutProgress).execute("");
		
		layoutAviso = (LinearLayout) findViewById(R.id.layoutAviso);
		
		layoutAvisoPsicologia = (LinearLayout) findViewById(R.id.layoutAvisoPsicologia);
		
		// Category "61" in section "RM" shows layoutAvisoPsicologia. With no category, sections 1,
		// RM, 5, 55, 90 and NA show layoutAviso. Each notice appears only while its
		// QuadreApplication flag is still true, so a dismissal with the toggle checked suppresses
		// it as long as that application instance keeps the flag.
		if (idSeccion != null && idCategoria != null && (idCategoria.equals("61") && idSeccion.equals("RM"))) {
			if (((QuadreApplication) getApplication()).mostrarAvisoPsicologia) {
				layoutAvisoPsicologia.setVisibility(View.VISIBLE);
			}
		} else if (idCategoria == null && idSeccion != null && (idSeccion.equals("1") || idSeccion.equals("RM") || idSeccion.equals("5") || idSeccion.equals("55") || idSeccion.equals("90") || idSeccion.equals("NA"))) {
			if (((QuadreApplication) getApplication()).mostrarAviso) {
				layoutAviso.setVisibility(View.VISIBLE);
			}
		}
		
		toggleNoAvisar = (ToggleButton) findViewById(R.id.toggleNoAvisar);
		
		toggleNoAvisarPsicologia = (ToggleButton) findViewById(R.id.toggleNoAvisarPsicologia);
		
		buttonAvisoCerrarPsicologia = (ImageButton) findViewById(R.id.buttonAvisoCerrarPsicologia);
		
		buttonAvisoCerrarPsicologia.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is cleared only when the toggle is checked; the notice is hidden either
				// way.
				if(toggleNoAvisarPsicologia.isChecked()){
					((QuadreApplication) getApplication()).mostrarAvisoPsicologia = false;
				}
				layoutAvisoPsicologia.setVisibility(View.GONE);
			}
		});
		
		buttonAvisoCerrar = (ImageButton) findViewById(R.id.buttonAvisoCerrar);
		
		buttonAvisoCerrar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(toggleNoAvisar.isChecked()){
					((QuadreApplication) getApplication()).mostrarAviso = false;
				}
				layoutAviso.setVisibility(View.GONE);
			}
		});
		
		// Section CP gets no search button.
		if("CP".equals(idSeccion)){
			buttonBuscar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Slides the search box in from the right while the header slides out left. The search widgets
	 * become visible when the slide starts; focus and the keyboard come only when it ends. The
	 * header is set GONE at its end so it stops taking space and touches.
	 */
	private void mostrarBusqueda(){
		// Clears any running animation on both views before new ones start.
		layoutCajaBuscar.clearAnimation();
		layouticonoSubtitulo.clearAnimation();
		
		AnimationListener animationSlideRightVerySlow = new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
				editBusqueda.setVisibility(View.VISIBLE);
				editBuscarEn.setVisibility(View.VISIBLE);
				buttonBuscarBuscar.setVisibility(View.VISIBLE);
				textTituloBuscar.setVisibility(View.VISIBLE);
				buttonCerrar.setVisibility(View.VISIBLE);
				
				layoutCajaBuscar.bringToFront();
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				editBusqueda.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editBusqueda,0); 
			}
		}; 
		
		AnimationListener animationSlideLeftVerySlow = new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
				layouticonoSubtitulo.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				layouticonoSubtitulo.setVisibility(View.GONE);
				layouticonoSubtitulo.clearAnimation();
			}
		}; 
		
		// Listeners are attached before startAnimation so their onAnimationStart callbacks fire
		// for this run.
		animateToLeftVerySlow.setAnimationListener(animationSlideLeftVerySlow);
		animateFromRightVerySlow.setAnimationListener(animationSlideRightVerySlow);
		
		layoutCajaBuscar.startAnimation(animateFromRightVerySlow);
		layouticonoSubtitulo.startAnimation(animateToLeftVerySlow);
	}
	
	/**
	 * Reverses mostrarBusqueda: the search box slides out right and the header slides back in from
	 * the left. The keyboard hides at start, and the search widgets go GONE only at the end, so
	 * they stay visible while sliding.
	 */
	private void esconderBusqueda(){
		
		layoutCajaBuscar.clearAnimation();
		layouticonoSubtitulo.clearAnimation();
		
		AnimationListener animationSlideRightVerySlow = new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editBusqueda.getWindowToken(), 0);
				layoutCajaBuscar.bringToFront();
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				buttonCerrar.setVisibility(View.GONE);
				editBuscarEn.setVisibility(View.GONE);
				editBusqueda.setVisibility(View.GONE);
				buttonBuscarBuscar.setVisibility(View.GONE);
				textTituloBuscar.setVisibility(View.GONE);
			}
		}; 
		
		AnimationListener animationSlideLeftVerySlow = new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// Needed because mostrarBusqueda left the header GONE, and a GONE view would not
				// show while it slides in.
				layouticonoSubtitulo.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				layouticonoSubtitulo.clearAnimation();
			}
		}; 
		
		animateFromLeftVerySlow.setAnimationListener(animationSlideLeftVerySlow);
		animateToRightVerySlow.setAnimationListener(animationSlideRightVerySlow);
		
		layoutCajaBuscar.startAnimation(animateToRightVerySlow);
		layouticonoSubtitulo.startAnimation(animateFromLeftVerySlow);
			
	}
	
}

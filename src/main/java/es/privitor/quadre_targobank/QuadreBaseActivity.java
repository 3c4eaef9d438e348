/*
 * Serves as the base for screens that share a slide-in side menu. In onCreate it applies a stored
 * language and preloads the slide and fade animations. A subclass then calls cargarVistasQuadre
 * after its own setContentView to wire the menu buttons, the overlay and the expandable menu list.
 * Opening and closing animate layoutPrincipal, layoutMenu and layoutOpaco together, and
 * layoutOpaco's visibility is the shared flag for whether the menu is open: the buttons, the back
 * key and onResume all read it. Menu contents combine fixed groups with sections parsed from a
 * server response cached in preferences.
 */
package es.privitor.quadre_targobank;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.analytics.tracking.android.EasyTracker;

import es.privitor.quadre_targobank.adapters.MenuExpandableAdapter;
import es.privitor.quadre_targobank.constants.QuadreConstants;
import es.privitor.quadre_targobank.models.MenuElementoModel;
import es.privitor.quadre_targobank.models.MenuGrupoModel;
import es.privitor.quadre_targobank.models.SeccionModel;
import es.privitor.quadre_targobank.parsers.QuadreParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * Subclasses must call cargarVistasQuadre after setting their layout, because every view field
 * stays null until then.
 */
public class QuadreBaseActivity extends FragmentActivity {

	/**
	 * Name of the private SharedPreferences file that holds the chosen language under "IDIOMA" and
	 * cached server responses keyed by their URL.
	 */
	public static final String			QUADRE_SETTINGS				= "quadre";
	/**
	 * Intent extra keys for the heading; when both are present, BUSCAR_EN replaces TEXT_CABECERA
	 * (see cargarVistasQuadre).
	 */
	public static final String			TEXT_CABECERA				= "TEXT_CABECERA";
	public static final String			BUSCAR_EN					= "BUSCAR_EN";
	
	/**
	 * Loaded once in onCreate and reused, so each open or close replaces the listener set on the
	 * shared Animation instead of adding one.
	 */
	protected Animation					animateToRight, animateToRightSlow, animateToRightVerySlow;
	protected Animation					animateFromLeft, animateFromLeftSlow, animateFromLeftVerySlow;
	protected Animation					animateToLeft, animateToLeftSlow, animateToLeftVerySlow;
	protected Animation					animateFromRight, animateFromRightSlow, animateFromRightVerySlow;
	protected Animation					animateToBottom, animateFromBottom;	
	public Animation					animateFadeIn, animateFadeOut;

	/**
	 * Language code from preferences, or null when none is stored, in which case the device locale
	 * is left as is.
	 */
	protected String					idioma;

	protected LinearLayout				layoutMenu;
	protected LinearLayout				layoutPrincipal;
	/**
	 * Overlay shown while the menu is open; VISIBLE means open, GONE means closed.
	 */
	protected LinearLayout				layoutOpaco;
	private Button						buttonMenu;
	private Button						buttonMenuOculto;
	private TextView					textSubtitulo;
	public ExpandableListView			expandbleLis;	
	protected TextView					textCabecera;
	protected List<SeccionModel>		secciones;
	/**
	 * Copied from the launching Intent's extras in cargarVistasQuadre; each stays null when its
	 * extra is absent.
	 */
	public String 						idSeccion, idCategoria, idSubcategoria;


	/**
	 * Looks views up by id, so it only works after setContentView. The lvExp list must exist
	 * because it is used without a null check, while the menu buttons and heading views are
	 * optional.
	 */
	protected void cargarVistasQuadre() {

		layoutOpaco = (LinearLayout) findViewById(R.id.layoutOpaco);
		layoutMenu = (LinearLayout) findViewById(R.id.layoutMenu);
		
		buttonMenu = (Button) findViewById(R.id.buttonMenu);
		if (buttonMenu != null) {
			buttonMenu.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Both menu buttons share this toggle: the overlay's visibility decides
					// between closing with animation and opening.
					if (layoutOpaco.getVisibility() == View.VISIBLE)
						cerrarMenu(true);
					else
						abrirMenu();
				}
			});
		}

		buttonMenuOculto = (Button) findViewById(R.id.buttonMenuOculto);
		if (buttonMenuOculto != null) {
			buttonMenuOculto.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (layoutOpaco.getVisibility() == View.VISIBLE)
						cerrarMenu(true);
					else
						abrirMenu();
				}
			});
		}

		layoutPrincipal = (LinearLayout) findViewById(R.id.layoutPrincipal);

		expandbleLis = (ExpandableListView) findViewById(R.id.lvExp);
		expandbleLis.setGroupIndicator(null);
		expandbleLis.setClickable(true);

		MenuExpandableAdapter menuAdapter = null;

		// The adapter's third argument is true only for layouts that have no buttonMenu.
		if (buttonMenu != null) {
			menuAdapter = new MenuExpandableAdapter(setData(), this, false);
		} else {
			menuAdapter = new MenuExpandableAdapter(setData(), this, true);
		}

		expandbleLis.setAdapter(menuAdapter);
		
		textCabecera = (TextView) findViewById(R.id.textCabecera);
		textSubtitulo = (TextView) findViewById(R.id.textSubtitulo);
		// The heading is set only when TEXT_CABECERA is present. BUSCAR_EN then overrides it, so
		// BUSCAR_EN on its own changes nothing.
		if (textCabecera != null && getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString(TEXT_CABECERA) != null) {
			textCabecera.setText(getIntent().getExtras().getString(TEXT_CABECERA));
			if (getIntent().getExtras().getString(BUSCAR_EN) != null) textCabecera.setText(getIntent().getExtras().getString(BUSCAR_EN));
		}
		if (textSubtitulo != null && getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("TEXT_SUBTITULO") != null)
			textSubtitulo.setText(getIntent().getExtras().getString("TEXT_SUBTITULO"));
		if (getIntent() != null && getIntent().getExtras() != null) idSeccion = getIntent().getExtras().getString("ID_SECCION");
		if (getIntent() != null && getIntent().getExtras() != null) idCategoria = getIntent().getExtras().getString("ID_CATEGORIA");
		if (getIntent() != null && getIntent().getExtras() != null) idSubcategoria = getIntent().getExtras().getString("ID_SUBCATEGORIA");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back closes an open menu first and a second press leaves the screen with the slide-back
		// transition. Screens without layoutOpaco fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && layoutOpaco != null) {
			if (layoutOpaco.getVisibility() == View.VISIBLE)
				cerrarMenu(true);
			else {
				finish();
				overridePendingTransition(R.anim.from_left, R.anim.to_right);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// IDIOMA
		SharedPreferences sharedPref = getSharedPreferences(QUADRE_SETTINGS, Context.MODE_PRIVATE);
		// Overrides the resource locale before any layout is inflated, so strings read later, such
		// as the menu labels in setData, use the stored language; for example "ES" becomes locale
		// "es".
		idioma = sharedPref.getString("IDIOMA", null);
		if (idioma != null) {
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = new Locale(idioma.toLowerCase());
			res.updateConfiguration(conf, dm);
		}

		// requestWindowFeature has to run before setContentView, which subclasses call after
		// super.onCreate returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		animateToRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.to_right);
		animateFromLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.from_left);
		animateFromRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.from_right);
		animateToLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.to_left);

		animateToRightSlow = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.to_right_slow);
		animateFromLeftSlow = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.from_left_slow);
		animateFromRightSlow = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.from_right_slow);
		animateToLeftSlow = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.to_left_slow);

		animateToLeftVerySlow = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.to_left_very_slow);
		animateFromLeftVerySlow = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.from_left_very_slow);
		animateToRightVerySlow = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.to_right_very_slow);
		animateFromRightVerySlow = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.from_right_very_slow);

		animateFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		animateFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

		animateFromBottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.from_bottom);
		animateToBottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.to_bottom);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics start and stop are paired with onStart and onStop so the tracker sees each
		// visible period.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the menu list when the screen comes back into view.
		if (expandbleLis != null) {
			((BaseAdapter) expandbleLis.getAdapter()).notifyDataSetChanged();
		}
		// A resumed screen always shows the menu closed, set directly without animation.
		if (layoutOpaco != null) cerrarMenu(false);
	}

	/**
	 * Slides the main content left slowly while the menu slides in from the right and the overlay
	 * fades in. The menu and hidden button are raised above the content when the animation starts,
	 * and the hidden button only becomes visible when it ends.
	 */
	protected void abrirMenu() {
		
		if (expandbleLis != null) {
			((BaseAdapter) expandbleLis.getAdapter()).notifyDataSetChanged();
		}
		
		animateToLeftSlow.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				layoutMenu.bringToFront();
				buttonMenuOculto.bringToFront();
				// Making the overlay VISIBLE here is what switches later toggles and the back key
				// to closing.
				layoutOpaco.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// not implemented
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				buttonMenuOculto.setVisibility(View.VISIBLE);
			}
		});

		layoutPrincipal.startAnimation(animateToLeftSlow);
		layoutMenu.startAnimation(animateFromRight);
		layoutOpaco.startAnimation(animateFadeIn);
	}

	/**
	 * With animation, reverses abrirMenu and leaves the overlay visible until the slide ends.
	 * Without animation, it stops any running animations and sets the closed state at once.
	 */
	protected void cerrarMenu(boolean animated) {
		if (animated) {
			animateFromLeft.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					layoutPrincipal.bringToFront();
					buttonMenuOculto.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// not implemented
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The menu counts as open until this runs, so a toggle during the closing
					// slide calls cerrarMenu again rather than abrirMenu.
					layoutOpaco.setVisibility(View.GONE);
				}
			});
			layoutPrincipal.startAnimation(animateFromLeft);
			layoutMenu.startAnimation(animateToRightSlow);
			layoutOpaco.startAnimation(animateFadeOut);
		} else {
			layoutPrincipal.clearAnimation();
			layoutMenu.clearAnimation();
			layoutOpaco.clearAnimation();
			buttonMenuOculto.setVisibility(View.INVISIBLE);
			layoutOpaco.setVisibility(View.GONE);
			layoutPrincipal.bringToFront();
		}
	}

	/**
	 * Reads the sections response cached under the sections URL. It returns the initial empty list
	 * when nothing is cached, the cache is an empty string, or parsing fails, which also shows a
	 * toast.
	 */
	private List<SeccionModel> obtenerSecciones() {

		List<SeccionModel> aux = new ArrayList<SeccionModel>();
		SharedPreferences sharedPref = getSharedPreferences(QUADRE_SETTINGS, Context.MODE_PRIVATE);

		String url = QuadreConstants.getURL_SECCIONES(getApplicationContext());
		String respuestaServidor = sharedPref.getString(url, null);
		if (respuestaServidor != null && !respuestaServidor.equals("")) {
			try {
				aux = QuadreParser.string2secciones(respuestaServidor);
			} catch (JSONException e) {
				Toast.makeText(this, "Error interpretando secciones de servidor", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		return aux;
	}

	/**
	 * The LinkedHashMap keeps insertion order, which is the order the groups are put. One counter
	 * numbers groups and elements alike. Arguments are evaluated left to right, so an element's
	 * string key is one above its numeric id: the first child takes id 1 and the key "2".
	 */
	private Map<MenuGrupoModel, List<MenuElementoModel>> setData() {

		Map<MenuGrupoModel, List<MenuElementoModel>> mapData = new LinkedHashMap<MenuGrupoModel, List<MenuElementoModel>>();

		long id = 0;

		// Stored in the field so subclasses can read the same sections.
		secciones = obtenerSecciones();

		// MENÚ CONTACTANOS
		
		List<MenuElementoModel> mList1Child = new ArrayList<MenuElementoModel>();

		MenuGrupoModel mGroup5 = new MenuGrupoModel(getResources().getString(R.string.menuContactanos), id++, R.drawable.menu_icono_contactos);
		mapData.put(mGroup5, mList1Child);
		// The list is reassigned here, so the group already put keeps its own empty list. The two
		// elements below go to a second group with the same title, put further down.
		mList1Child = new ArrayList<MenuElementoModel>();
		mList1Child.add(new MenuElementoModel(getString(R.string.menu_grua), id++, R.drawable.menu_grua, "", String.valueOf(id)));
		mList1Child.add(new MenuElementoModel(getString(R.string.menu_consulta), id++, R.drawable.menu_medico, "", String.valueOf(id)));
		mGroup5 = new MenuGrupoModel(getResources().getString(R.string.menuContactanos), id++, R.drawable.menu_icono_contactos);
		mapData.put(mGroup5, mList1Child);

		// MENÚ INICIO

		mList1Child = new ArrayList<MenuElementoModel>();
		MenuGrupoModel mGroup1 = new MenuGrupoModel(getResources().getString(R.string.menuInicio), id++, R.drawable.menu_icono_inicio);
		mapData.put(mGroup1, mList1Child);

		// MENU NOTIFICACIONES

		mList1Child = new ArrayList<MenuElementoModel>();
		MenuGrupoModel mGroup2 = new MenuGrupoModel(getResources().getString(R.string.menuNotificaciones), id++, R.drawable.menu_icono_notificaciones);
		mapData.put(mGroup2, mList1Child);

		// MENÚ CONTACTANOS
		
		mList1Child = new ArrayList<MenuElementoModel>();
		mList1Child.add(new MenuElementoModel(getResources().getString(R.string.menuOficinas), id++, R.drawable.menu_chincheta, "", String.valueOf(id)));
		mList1Child.add(new MenuElementoModel("900 000 000", id++, R.drawable.menu_telefono, getResources().getString(R.string.menuAtencion), String.valueOf(id)));
		mList1Child.add(new MenuElementoModel("(00 34) 900 000 000", id++, R.drawable.menu_telefono, getResources().getString(R.string.menuAtencionExtranjero), String.valueOf(id)));
		mList1Child.add(new MenuElementoModel(getResources().getString(R.string.menuvideollamada), id++, R.drawable.menu_camara, getResources().getString(R.string.menuvideollamadadesc), String.valueOf(id)));

		MenuGrupoModel mGroup6 = new MenuGrupoModel(getResources().getString(R.string.menuContactanos), id++, R.drawable.menu_icono_contactos);
		mapData.put(mGroup6, mList1Child);

		// MENÚ AUTO

		mList1Child = new ArrayList<MenuElementoModel>();
		mList1Child.add(new MenuElementoModel(getString(R.string.menu_grua), id++, R.drawable.menu_grua, "", String.valueOf(id)));
		mList1Child.add(new MenuElementoModel(getString(R.string.menu_declarar), id++, R.drawable.menu_declarar, "", String.valueOf(id)));
		mList1Child.add(new MenuElementoModel(getString(R.string.menu_talleres), id++, R.drawable.menu_talleres, "", String.valueOf(id)));
		mList1Child.add(new MenuElementoModel(getString(R.string.menu_gasolineras), id++, R.drawable.menu_gasolineras, "", String.valueOf(id)));
		mList1Child.add(new MenuElementoModel(getString(R.string.menu_mi_coche), id++, R.drawable.menu_mi_coche, "", String.valueOf(id)));
		mList1Child.add(new MenuElementoModel(getString(R.string.menu_trafico), id++, R.drawable.menu_trafico, "", String.valueOf(id)));
		MenuGrupoModel mGroup7 = new MenuGrupoModel(getString(R.string.menu_auto), id++, R.drawable.menu_icono_auto);
		mapData.put(mGroup7, mList1Child);

		// MENÚ SALUD

		mList1Child = new ArrayList<MenuElementoModel>();

		// Adds one child per cached section, keyed by the section's own id rather than the
		// counter. The pharmacy entry after the loop is always added, so this group is never
		// empty.
		if (secciones != null && !secciones.isEmpty()) {

			for (int i = 0; i < secciones.size(); i++) {
				mList1Child.add(new MenuElementoModel(secciones.get(i).getNombreSeccion(this), id++, -1, secciones.get(i).getDescripcionSeccion(this), secciones.get(i)
						.getIdSeccion()));
			}

		}

		mList1Child.add(new MenuElementoModel(getResources().getString(R.string.menuFarmacias), id++, -1, getResources().getString(R.string.menuLocalice), String.valueOf(id)));

		MenuGrupoModel mGroup3 = new MenuGrupoModel(getResources().getString(R.string.menuSalud), id++, R.drawable.menu_icono_salud);
		mapData.put(mGroup3, mList1Child);

		// MENÚ VISITAR

		mList1Child = new ArrayList<MenuElementoModel>();
		MenuGrupoModel mGroup4 = new MenuGrupoModel(getResources().getString(R.string.menuVisitar), id++, R.drawable.menu_icono_visitar);
		mapData.put(mGroup4, mList1Child);

		// MENÚ AJUSTES

		mList1Child = new ArrayList<MenuElementoModel>();
		MenuGrupoModel mGroup8 = new MenuGrupoModel(getResources().getString(R.string.menuAjustes), id++, R.drawable.menu_icono_ajustes);
		mapData.put(mGroup8, mList1Child);

		// MENÚ LEGAL

		mList1Child = new ArrayList<MenuElementoModel>();
		MenuGrupoModel mGroup9 = new MenuGrupoModel(getResources().getString(R.string.ajustesNotaLegal), id++, R.drawable.menu_legal);
		mapData.put(mGroup9, mList1Child);

		return mapData;
	}

	/**
	 * Sends a GET request with a 15 s connect timeout and a 10 s read timeout and returns the
	 * response body stream, which the caller must close. getInputStream throws IOException for
	 * HTTP error statuses. On Android the network call must run off the main thread.
	 */
	public InputStream downloadUrl(String myurl) throws IOException {

		URL url = new URL(myurl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(10000);
		conn.setConnectTimeout(15000);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);

		// Starts the query
		conn.connect();
		InputStream stream = conn.getInputStream();
		return stream;
	}
}

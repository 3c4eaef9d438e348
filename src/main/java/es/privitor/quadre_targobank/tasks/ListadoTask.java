/*
 * Loads a section's categories, or one category's subcategories, into a ListView, showing cached
 * data first and then refreshing it from the network. onPreExecute builds the URL, reads any JSON
 * cached under that URL in the "quadre" SharedPreferences and, if present, parses and shows it at
 * once. doInBackground fetches fresh JSON, or for section "CP" reads it from a string resource,
 * then parses it and caches it. onPostExecute shows the list again only when the fetched text
 * differs from the cached text. aplicarResultadosAListado binds the adapter and a click handler
 * that opens either a deeper ListadoActivity or a map activity, while a progress layout fades in
 * and out around the work.
 */
package es.privitor.quadre_targobank.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import es.privitor.quadre_targobank.ListadoActivity;
import es.privitor.quadre_targobank.MapaActivity;
import es.privitor.quadre_targobank.MapaDentalActivity;
import es.privitor.quadre_targobank.MapaMedicoActivity;
import es.privitor.quadre_targobank.QuadreBaseActivity;
import es.privitor.quadre_targobank.R;
import es.privitor.quadre_targobank.adapters.ListadoAdapter;
import es.privitor.quadre_targobank.adapters.SublistadoAdapter;
import es.privitor.quadre_targobank.constants.QuadreConstants;
import es.privitor.quadre_targobank.models.CategoriaModel;
import es.privitor.quadre_targobank.models.ResultadoGetModel;
import es.privitor.quadre_targobank.models.SubcategoriaModel;
import es.privitor.quadre_targobank.parsers.QuadreParser;
import es.privitor.quadre_targobank.utils.HttpUtil;

import java.util.List;

import org.json.JSONException;

/**
 * No parameters or progress values are used; the Integer result is one of the ERROR_ codes, but
 * onPostExecute decides what to show from resultado and never reads that code.
 */
public class ListadoTask extends AsyncTask<String, Integer, Integer> {

    // @formatter:off
    private int ERROR_NINGUNO       = 0;
    /**
     * Result codes from doInBackground: 0 on success, 1 when any exception escapes the fetch, 2
     * when the response can't be parsed as categories.
     */
    private int ERROR_EXCEPCION     = 1;
    private int ERROR_JSON          = 2;
    // @formatter:on

    private ListView listListado;
    
    private LinearLayout layoutProgress;
    /**
     * Taken from the ListView's own context in the constructor, so the list must live in a
     * QuadreBaseActivity or the cast there fails.
     */
    private QuadreBaseActivity context;
    private Animation animateFadeIn;
    private Animation animateFadeOut;

    /**
     * Built in onPreExecute; it is both the request address and the SharedPreferences key under
     * which the response JSON is cached.
     */
    private String url;
    /**
     * JSON read from the cache before the fetch; onPostExecute compares the fetched text with it
     * to skip a redundant redraw.
     */
    private String resultadoCacheado;
    private ResultadoGetModel resultado;
    private List<CategoriaModel> categorias;
    /**
     * Together with idCategoria this picks the mode: a null idCategoria lists the section's
     * categories, a non-null one lists that category's subcategories.
     */
    private String idSeccion;
    private String idCategoria;

    /**
     * Stays null when no parsed category has the id idCategoria, and aplicarResultadosAListado
     * then leaves the list untouched.
     */
    private List<SubcategoriaModel> subcategorias;

    public ListadoTask(ListView listListado, String idSeccion, String idCategoria, LinearLayout layoutProgress) {
        super();
        this.listListado = listListado;
        this.idSeccion = idSeccion;
        this.idCategoria = idCategoria;
        this.url = null;
        this.layoutProgress = layoutProgress;
        this.context = (QuadreBaseActivity) this.listListado.getContext();
        
        // Both animations are loaded once and reused; each time the progress layout is animated,
        // the new listener replaces the previous one on the same Animation object.
        this.animateFadeIn = AnimationUtils.loadAnimation(this.context, R.anim.fade_in);
        this.animateFadeOut = AnimationUtils.loadAnimation(this.context, R.anim.fade_out);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        // The layout is set VISIBLE when the fade-in starts, and kept so at its end only while the
        // task runs.
        if (this.layoutProgress.getVisibility() != View.VISIBLE) {
            animateFadeIn.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // If the task has already finished when the fade-in ends, the layout is hidden
                    // here so it does not stay up after the data arrived.
                    layoutProgress.setVisibility(getStatus() == Status.FINISHED ? View.GONE : View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    layoutProgress.setVisibility(View.VISIBLE);
                }
                
            });
            layoutProgress.setAnimation(animateFadeIn);
        }

        // Primer cojo las cacheadas, las muestro...si me llega alguna diferente la sustituyo

        if (idCategoria == null) {
            // Both branches build the same URL from the section id, so the request and the cache
            // key depend only on idSeccion; the category filter is applied after parsing.
            this.url = QuadreConstants.getURL_CATEGORIAS(this.listListado.getContext());
            this.url = this.url.replace("#idSeccion#", this.idSeccion);
        } else {
            this.url = QuadreConstants.getURL_CATEGORIAS(this.listListado.getContext());
            this.url = this.url.replace("#idSeccion#", this.idSeccion);
        }

        // A missing key yields null; null and the empty string both count as no cache.
        this.resultadoCacheado = this.listListado.getContext().getSharedPreferences("quadre", Context.MODE_PRIVATE).getString(this.url, null);
        // Si tengo resultado cacheado lo aplico
        if (this.resultadoCacheado != null && !this.resultadoCacheado.equals("")) {
            if (this.idCategoria == null) {
                // #1: Caso de que hayamos seleccionado una sección sin categorias (CW, CO, etc...)
                try {
                    // On a JSONException categorias keeps its earlier value, null on a first run,
                    // and the call below then shows nothing for this mode.
                    this.categorias = QuadreParser.string2categorias(this.resultadoCacheado);
                } catch (JSONException e) {
                    // TODO mostrar error interpretando los datos
                }
            } else {
                // #2: Caso de que hayamos seleccionado una sección con categorias (IG, EP, etc...)
                // Hago esto para el caso de que hayamos pulsado en una sección que tiene categorias

                try {
                    this.categorias = QuadreParser.string2categorias(this.resultadoCacheado);

                    // Scans every category without stopping, so when ids repeat the last match
                    // wins: with ids [A, B, A] and idCategoria A, the third entry's subcategories
                    // are used.
                    for (int i = 0; i < this.categorias.size(); i++) {
                        if (this.categorias.get(i).getIdCategoria().equals(this.idCategoria)) {
                            this.subcategorias = this.categorias.get(i).getSubcategorias();
                        }
                    }

                } catch (JSONException e) {
                    // TODO mostrar error interpretando los datos
                }
            }

            // Shows the cached list right away, before any network work starts on the background
            // thread.
            this.aplicarResultadosAListado();
        }

    }

    @Override
    protected Integer doInBackground(String... params) {

        HttpUtil httpUtil = new HttpUtil();
        try {
            // Cleared first so that onPostExecute sees null, and skips the redraw, when the fetch
            // throws before assigning it.
            this.resultado = null;

            if (this.idCategoria == null) {
                // #1: Caso de que hayamos seleccionado una sección sin categorias (CW, CO, etc...)
                if ("CP".equals(this.idSeccion)) {
                    // Section CP is served from a bundled string resource instead of the network;
                    // it still goes through the same parser and the same cache write below.
                    StringBuilder jsonCategorias = new StringBuilder(this.context.getString(R.string.centros_propios));
                    this.resultado = new ResultadoGetModel();
                    this.resultado.setRespuesta(jsonCategorias);
                } else {
                    // Any exception from the fetch, including a null result dereferenced just
                    // below, ends in the outer catch and returns ERROR_EXCEPCION.
                    this.resultado = httpUtil.getS(this.url, context);
                }
                try {
                    this.categorias = QuadreParser.string2categorias(this.resultado.getRespuesta().toString());
                } catch (JSONException e) {
                    // The assignment never happened, so categorias still holds whatever
                    // onPreExecute parsed from the cache.
                    return ERROR_JSON;
                }

            } else {
                // #2: Caso de que hayamos seleccionado una sección con categorias (IG, EP, etc...)
                // Hago esto para el caso de que hayamos pulsado en una sección que tiene categorias
                this.resultado = httpUtil.getS(this.url, context);

                try {
                    this.categorias = QuadreParser.string2categorias(this.resultado.getRespuesta().toString());

                    // Same last-match scan as in onPreExecute; if the fresh data has no matching
                    // category, subcategorias keeps the value found in the cache.
                    for (int i = 0; i < this.categorias.size(); i++) {
                        if (this.categorias.get(i).getIdCategoria().equals(this.idCategoria)) {
                            this.subcategorias = this.categorias.get(i).getSubcategorias();
                        }
                    }

                } catch (JSONException e) {
                    return ERROR_JSON;
                }
            }
        } catch (Exception e) {
            return ERROR_EXCEPCION;
        }

        // Siempre que haya recuperado algo lo cacheo
        if (this.url != null && !this.url.equals("") && this.categorias != null && !this.categorias.isEmpty()) {
            // Only a non-empty category list is cached, so an empty or unparsable response never
            // overwrites an earlier cached one; commit writes synchronously, here on the
            // background thread.
            SharedPreferences.Editor ed = this.context.getSharedPreferences("quadre", Context.MODE_PRIVATE).edit();
            ed.putString(this.url, this.resultado.getRespuesta().toString());
            ed.commit();
        }

        return ERROR_NINGUNO;
    }

    @Override
    protected void onPostExecute(Integer codigo) {
        super.onPostExecute(codigo);
        
        // Fades the progress layout out only if it is still showing, for example when there was no
        // cache and aplicarResultadosAListado has not run yet.
        if (this.layoutProgress.getVisibility() == View.VISIBLE) {
            animateFadeOut.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    layoutProgress.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    layoutProgress.setVisibility(View.VISIBLE);
                }
                
            });
            layoutProgress.setAnimation(animateFadeOut);
        }

        // Si he recuperado cosas y son diferentes a las cacheadas...sustituyo los datos
        if (this.resultado != null && this.resultado.getRespuesta() != null && !this.resultado.getRespuesta().equals("") && 
                (this.resultadoCacheado == null || this.resultadoCacheado.equals("") || !this.resultadoCacheado.equals(this.resultado.getRespuesta().toString()))) {
            // The result code is not read here: after a JSON error resultado is still set, and
            // categorias still holds the cached list, so the redraw reuses it.
            this.aplicarResultadosAListado();
        }
        
    }
    

    /**
     * Runs on the UI thread, once from onPreExecute with cached data and again from onPostExecute
     * with fresh data, so it can run twice per task; each call replaces the adapter and the click
     * listener set before.
     */
    private void aplicarResultadosAListado() {
        
        if (this.layoutProgress.getVisibility() == View.VISIBLE) {
            animateFadeOut.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    layoutProgress.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    layoutProgress.setVisibility(View.VISIBLE);
                }
                
            });
            layoutProgress.setAnimation(animateFadeOut);
        }
        
        if (this.idCategoria == null) {
            // #1: Caso de que hayamos seleccionado una sección sin categorias (CW, CO, etc...)
            if (this.categorias != null && !this.categorias.isEmpty()) {

                // The click handler below reads items through this adapter, so each handler stays
                // tied to the list that was bound with it.
                final ListadoAdapter listadoAdapter = new ListadoAdapter(this.listListado.getContext(), this.categorias);
                this.listListado.setAdapter(listadoAdapter);

                this.listListado.setOnItemClickListener(new OnItemClickListener() {

                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                        // Position 0 is the list header, so rows are shifted by one: a tap on
                        // position 3 reads adapter item 2.
                        if (position == 0) {
                            // Cabecera
                        } else {
                            CategoriaModel categoriaSeleccionada = listadoAdapter.getItem(position - 1);
                            // Si tiene subcategorias le mando al siguiente listado
                            if (categoriaSeleccionada.getSubcategorias() != null && !categoriaSeleccionada.getSubcategorias().isEmpty()) {
                                // A category that has subcategories opens another ListadoActivity,
                                // passing ID_SECCION, ID_CATEGORIA and the category name as
                                // BUSCAR_EN, plus the header and subtitle texts when the current
                                // intent carries them.
                                Intent intentListado = new Intent(listListado.getContext(), ListadoActivity.class);
                                Bundle bundleListado = new Bundle();
                                
                                if (((Activity)listListado.getContext()).getIntent() != null && 
                                        ((Activity)listListado.getContext()).getIntent().getExtras() != null && 
                                        ((Activity)listListado.getContext()).getIntent().getExtras().getString("TEXT_CABECERA") != null) {
                                    
                                    bundleListado.putString("TEXT_CABECERA", ((Activity)listListado.getContext()).getIntent().getExtras().getString("TEXT_CABECERA"));
                                }
                                
                                bundleListado.putString("BUSCAR_EN", categoriaSeleccionada.getNombreCategoria(listListado.getContext()));
                                bundleListado.putString("ID_SECCION", idSeccion);
                                bundleListado.putString("ID_CATEGORIA", categoriaSeleccionada.getIdCategoria());
                                
                                // Paso el subtítulo a los siguientes apartados
                                if (((Activity)listListado.getContext()).getIntent() != null && 
                                        ((Activity)listListado.getContext()).getIntent().getExtras() != null && 
                                        ((Activity)listListado.getContext()).getIntent().getExtras().getString("TEXT_SUBTITULO") != null) {
                                    bundleListado.putString("TEXT_SUBTITULO", ((Activity)listListado.getContext()).getIntent().getExtras().getString("TEXT_SUBTITULO"));
                                }
                                
                                intentListado.putExtras(bundleListado);

                                listListado.getContext().startActivity(intentListado);
								
								// Called right after startActivity, because
								// overridePendingTransition applies to the transition that was
								// just started; the layoutOpaco view's presence picks the
								// direction.
								if (((Activity)listListado.getContext()).findViewById(R.id.layoutOpaco) != null) {
                                    // Animación hacia la izquierda porque había dialog abierto
                                    ((Activity)listListado.getContext()).overridePendingTransition(R.anim.from_right, R.anim.to_left);
                                } else {
                                    // Animación hacia la derecha porque NO había dialog abierto
                                    ((Activity)listListado.getContext()).overridePendingTransition(R.anim.from_left, R.anim.to_right);
                                }
                                
                            } else {
                                // Si no tiene subcategorias será el mapa directamente
                                if (idSeccion != null && idSeccion.equals("CW")
                                        && categoriaSeleccionada.getIdCategoria() != null
                                        && categoriaSeleccionada.getIdCategoria().equals("0")) {
                                    // La categoría "0" de la sección CW no abre nada
                                } else {
                                    // For section CP the current context must be a ListadoActivity
                                    // whose intent has extras; there category "1" opens
                                    // MapaMedicoActivity and every other category opens
                                    // MapaDentalActivity, while other sections always open
                                    // MapaActivity.
                                    final Intent intentMapa;

                                    // Para la sección de Centros Propios desde los listados de categorías
                                    // vamos a un activity u otro si es médico o dental
                                    if ("CP".equals(((ListadoActivity) listListado.getContext()).getIntent().getExtras().getString("ID_SECCION"))) {
                                        if ("1".equals(categoriaSeleccionada.getIdCategoria())) {
                                            intentMapa = new Intent(listListado.getContext(), MapaMedicoActivity.class);
                                        } else {
                                            intentMapa = new Intent(listListado.getContext(), MapaDentalActivity.class);
                                        }
                                    } else {
                                        intentMapa = new Intent(listListado.getContext(), MapaActivity.class);
                                    }

                                    Bundle bundleMapa = new Bundle();
                                    
                                    // context and listListado.getContext() are the same activity,
                                    // since the constructor took context from the list, so both
                                    // checks read the same intent.
                                    if (context.getIntent() != null && 
                                            context.getIntent().getExtras() != null && 
                                            context.getIntent().getExtras().getString("TEXT_CABECERA") != null) {
                                        
                                        bundleMapa.putString("TEXT_CABECERA", ((Activity)listListado.getContext()).getIntent().getExtras().getString("TEXT_CABECERA"));
                                    }
                                    
                                    bundleMapa.putString("BUSCAR_EN", categoriaSeleccionada.getNombreCategoria(listListado.getContext()));
                                    // Unlike the deeper list, the map intent gets no
                                    // TEXT_SUBTITULO, only the header, search name and the two
                                    // ids.
                                    bundleMapa.putString("ID_SECCION", idSeccion);
                                    bundleMapa.putString("ID_CATEGORIA", categoriaSeleccionada.getIdCategoria());
                                    intentMapa.putExtras(bundleMapa);

                                    context.startActivity(intentMapa);
                                    
                                    if (((Activity)listListado.getContext()).findViewById(R.id.layoutOpaco) != null) {
                                        // Animación hacia la izquierda porque había dialog abierto
                                        ((Activity)listListado.getContext()).overridePendingTransition(R.anim.from_right, R.anim.to_left);
                                    } else {
                                        // Animación hacia la derecha porque NO había dialog abierto
                                        ((Activity)listListado.getContext()).overridePendingTransition(R.anim.from_left, R.anim.to_right);
                                    }
                                }
                            }
                        }
                    }

                });
            }
        } else {
            // #2: Caso de que hayamos seleccionado una sección con categorias (IG, EP, etc...)
            // Desde listado de sublistados
            if (this.subcategorias != null && !this.subcategorias.isEmpty()) {
                // In this mode every row leads to MapaActivity for the parent section and
                // category, and the row only chooses the search name and subcategory.
                final SublistadoAdapter sublistadoAdapter = new SublistadoAdapter(this.listListado.getContext(), this.subcategorias);
                this.listListado.setAdapter(sublistadoAdapter);

                this.listListado.setOnItemClickListener(new OnItemClickListener() {

                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                        Intent intentMapa = new Intent(listListado.getContext(), MapaActivity.class);
                        Bundle bundleMapa = new Bundle();

                        bundleMapa.putString("ID_SECCION", idSeccion);
                        bundleMapa.putString("ID_CATEGORIA", idCategoria);
                        
                        if (context.getIntent() != null && 
                                context.getIntent().getExtras() != null && 
                                context.getIntent().getExtras().getString("TEXT_CABECERA") != null) {
                            bundleMapa.putString("TEXT_CABECERA", context.getIntent().getExtras().getString("TEXT_CABECERA"));
                        }

                        if (position == 0) {
                        	// The header row searches the whole category: it reuses the BUSCAR_EN
                        	// passed to this screen and sends no ID_SUBCATEGORIA, so it relies on
                        	// the current intent having extras.
                        	bundleMapa.putString("BUSCAR_EN", context.getIntent().getExtras().getString("BUSCAR_EN"));
                		} else {
	                        // Same one-row header offset as the category list: position 1 reads
	                        // subcategory 0.
	                        SubcategoriaModel subcategoriaSeleccionada = sublistadoAdapter.getItem(position - 1);
	                        bundleMapa.putString("BUSCAR_EN", subcategoriaSeleccionada.getNombreSubcategoria(listListado.getContext()));
	                        bundleMapa.putString("ID_SUBCATEGORIA", subcategoriaSeleccionada.getIdSubcategoria());
                		}

                        intentMapa.putExtras(bundleMapa);

                        // Uses the same transition rule as the category clicks, applied right
                        // after the activity is started.
                        listListado.getContext().startActivity(intentMapa);

                        if (((Activity)listListado.getContext()).findViewById(R.id.layoutOpaco) != null) {
                            // Animación hacia la izquierda porque había dialog abierto
                            ((Activity)listListado.getContext()).overridePendingTransition(R.anim.from_right, R.anim.to_left);
                        } else {
                            // Animación hacia la derecha porque NO había dialog abierto
                            ((Activity)listListado.getContext()).overridePendingTransition(R.anim.from_left, R.anim.to_right);
                        }
                    }

                });
            }
        }
    }
}

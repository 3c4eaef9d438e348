/*
 * Builds every service address from one host plus a path. Each address is kept in three
 * environment variants, and the getURL_ methods pick the production one and may swap its host for
 * one saved in preferences. Callers read the saved host anew on each call, so a change made in
 * EntornoActivity takes effect on the next request without a restart.
 */
package es.privitor.quadre_targobank.constants;

import android.content.Context;

/**
 * Addresses of the Quadre web services. Each array holds the development, pre-production and
 * production address, in that order; the app reads element 2. The getURL_ methods use the host
 * saved as URL_BASE in the "quadre" preferences (EntornoActivity) in place of the default host.
 */
public class QuadreConstants {

	/**
	 * The only place the default host appears. The url helper prefixes it, and conEntorno searches
	 * for this exact text to swap it.
	 */
	public static final String HOST = "ws.agrupacio.es";

	public static final String[] URL_SECCIONES = url("/quadre/secciones");
	/**
	 * The #...# markers are kept literally in the address; neither url nor conEntorno fills them.
	 */
	public static final String[] URL_CATEGORIAS = url("/quadre/secciones/#idSeccion#/categorias");
	public static final String[] URL_RESULTADOS = url("/quadre/secciones/#idSeccion#/categorias/#idCategoria#/subcategorias/#idSubCategoria#/libradores");
	public static final String[] URL_DETALLE = url("/quadre/secciones/#idSeccion#/categorias/#idCategoria#/subcategorias/#idSubCategoria#/libradores/#idElemento#");
	public static final String[] URL_OFICINAS = url("/quadre/oficinas");
	public static final String[] URL_OFICINAS_DETALLE = url("/quadre/oficinas/#idElemento#");
	/**
	 * The query part is built into the template, so the latitude and longitude markers sit after
	 * the "?".
	 */
	public static final String[] URL_FARMACIAS = url("/quadre/lugares/farmacias?lat=#latitud#&lng=#longitud#");
	public static final String[] URL_GASOLINERAS = url("/quadre/lugares/gasolineras?lat=#latitud#&lng=#longitud#");
	public static final String[] URL_FARMACIA_DETALLE = url("/quadre/lugares/detalle?reference=#reference#");
	public static final String[] URL_TALLERES = url("/quadre/talleres.xml");
	public static final String[] URL_REGISTRO = url("/quadre/notificaciones/registro");
	public static final String[] URL_NOTIFICACIONES = url("/quadre/notificaciones");
	public static final String[] URL_NOTIFICACION_LEIDA = url("/quadre/notificaciones/leida");
	public static final String[] URL_CENTRO_MEDICO_INFO_ES = url("/quadre/centros/medico/informacion_es.html");
	public static final String[] URL_CENTRO_MEDICO_INFO_CA = url("/quadre/centros/medico/informacion_ca.html");
	public static final String[] URL_CENTRO_MEDICO_ESPEC_ES = url("/quadre/centros/medico/especialidades_es.html");
	public static final String[] URL_CENTRO_MEDICO_ESPEC_CA = url("/quadre/centros/medico/especialidades_ca.html");
	public static final String[] URL_CENTRO_DENTAL_INFO_ES = url("/quadre/centros/dental/informacion_es.html");
	public static final String[] URL_CENTRO_DENTAL_INFO_CA = url("/quadre/centros/dental/informacion_ca.html");
	public static final String[] URL_CENTRO_DENTAL_ESPEC_ES = url("/quadre/centros/dental/especialidades_es.html");
	public static final String[] URL_CENTRO_DENTAL_ESPEC_CA = url("/quadre/centros/dental/especialidades_ca.html");

	/**
	 * For the path "/quadre/oficinas" it gives three entries: the host with "desarrollo." in
	 * front, the host with "pre." in front, and the bare host, all on http and in that order.
	 */
	private static String[] url(String ruta) {
		return new String[] { "http://desarrollo." + HOST + ruta, "http://pre." + HOST + ruta, "http://" + HOST + ruta };
	}

	/**
	 * Element 2 of urls, with the saved URL_BASE host in place of the default one when it is set
	 * and not empty.
	 */
	private static String conEntorno(String[] urls, Context context) {
		// The preferences file is "quadre", read in private mode; without a saved URL_BASE the
		// default is null and the unchanged production address is returned.
		String urlBase = context.getSharedPreferences("quadre", Context.MODE_PRIVATE).getString("URL_BASE", null);
		if (urlBase == null || urlBase.equals("")) {
			return urls[2];
		}
		// String.replace swaps every literal occurrence of HOST. The production entry holds the
		// host once, so only the host part changes and the scheme and path stay.
		return urls[2].replace(HOST, urlBase);
	}

	/**
	 * Each getter reads the preferences on every call, so its result may differ between calls
	 * after the saved host changes.
	 */
	public static String getURL_SECCIONES(Context context) {return conEntorno(URL_SECCIONES, context);}

	public static String getURL_CATEGORIAS(Context context) {return conEntorno(URL_CATEGORIAS, context);}

	public static String getURL_RESULTADOS(Context context) {return conEntorno(URL_RESULTADOS, context);}

	public static String getURL_DETALLE(Context context) {return conEntorno(URL_DETALLE, context);}

	public static String getURL_OFICINAS(Context context) {return conEntorno(URL_OFICINAS, context);}

	public static String getURL_OFICINAS_DETALLE(Context context) {return conEntorno(URL_OFICINAS_DETALLE, context);}

	public static String getURL_NOTIFICACIONES(Context context) {return conEntorno(URL_NOTIFICACIONES, context);}

	public static String getURL_NOTIFICACION_LEIDA(Context context) {return conEntorno(URL_NOTIFICACION_LEIDA, context);}

	public static String getURL_CENTRO_MEDICO_INFO_ES(Context context) {return conEntorno(URL_CENTRO_MEDICO_INFO_ES, context);}

	public static String getURL_CENTRO_MEDICO_INFO_CA(Context context) {return conEntorno(URL_CENTRO_MEDICO_INFO_CA, context);}

	public static String getURL_CENTRO_MEDICO_ESPEC_ES(Context context) {return conEntorno(URL_CENTRO_MEDICO_ESPEC_ES, context);}

	public static String getURL_CENTRO_MEDICO_ESPEC_CA(Context context) {return conEntorno(URL_CENTRO_MEDICO_ESPEC_CA, context);}

	public static String getURL_CENTRO_DENTAL_INFO_ES(Context context) {return conEntorno(URL_CENTRO_DENTAL_INFO_ES, context);}

	public static String getURL_CENTRO_DENTAL_INFO_CA(Context context) {return conEntorno(URL_CENTRO_DENTAL_INFO_CA, context);}

	public static String getURL_CENTRO_DENTAL_ESPEC_ES(Context context) {return conEntorno(URL_CENTRO_DENTAL_ESPEC_ES, context);}

	public static String getURL_CENTRO_DENTAL_ESPEC_CA(Context context) {return conEntorno(URL_CENTRO_DENTAL_ESPEC_CA, context);}
}

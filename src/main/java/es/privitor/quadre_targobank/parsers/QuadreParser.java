/*
 * Maps JSON response strings from the backend, and from a places search and a place-details call,
 * into model objects. Each public string2X method parses the string, takes one top-level array and
 * converts every element through a private jsonX2X helper. Fields read with plain getString are
 * required: a missing one throws a JSONException that aborts the whole call. Fields wrapped in a
 * try with an empty catch are optional and keep the model's default when absent. Nested lists are
 * also read inside such tries, so a bad child truncates that list without failing its parent.
 */
package es.privitor.quadre_targobank.parsers;

import es.privitor.quadre_targobank.models.CategoriaModel;
import es.privitor.quadre_targobank.models.CategoriaPromocionesModel;
import es.privitor.quadre_targobank.models.DetalleElementoModel;
import es.privitor.quadre_targobank.models.DetalleModel;
import es.privitor.quadre_targobank.models.FarmaciaModel;
import es.privitor.quadre_targobank.models.PromocionModel;
import es.privitor.quadre_targobank.models.ResultadoModel;
import es.privitor.quadre_targobank.models.SeccionModel;
import es.privitor.quadre_targobank.models.SubcategoriaModel;
import es.privitor.quadre_targobank.models.SubcategoriaPromocionesModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuadreParser {
	/**
	 * Builds one detail element. The "id" is optional, but all four texts (ES and CA, titles 1 and
	 * 2) are required. Inside string2detalle, a missing text ends the element loop there.
	 */
	private static DetalleElementoModel jsonDetalleElemento2DetalleElemento (JSONObject elemento) throws JSONException {
		DetalleElementoModel dem = new DetalleElementoModel();
		
		try {
			dem.setIdElemento(elemento.getString("id"));
		} catch (JSONException e) {	}
		
		dem.setTitulo1_es(elemento.getString("text1ES"));
		dem.setTitulo2_es(elemento.getString("text2ES"));
		
		dem.setTitulo1_ca(elemento.getString("text1CA"));
		dem.setTitulo2_ca(elemento.getString("text2CA"));
		
		return dem;
	}
	
	/**
	 * Every promotion field is required. One missing key throws and is caught by the subcategory's
	 * list loop, which keeps the promotions read so far.
	 */
	private static PromocionModel jsonPromocion2Promocion (JSONObject promocion) throws JSONException {
		PromocionModel promocionModel = new PromocionModel();
		
		promocionModel.setIdPromocion(promocion.getString("idPromocion"));
		promocionModel.setNombrePromocionES(promocion.getString("nombrePromocionES"));
		promocionModel.setNombrePromocionCA(promocion.getString("nombrePromocionCA"));
		promocionModel.setDescripcionPromocionES(promocion.getString("descripcionPromocionES"));
		promocionModel.setDescripcionPromocionCA(promocion.getString("descripcionPromocionCA"));
		promocionModel.setUrlImagenES(promocion.getString("urlImagenES"));
		promocionModel.setUrlImagenCA(promocion.getString("urlImagenCA"));
		promocionModel.setUrlWebES(promocion.getString("urlWebES"));
		promocionModel.setUrlWebCA(promocion.getString("urlWebCA"));
		promocionModel.setUrlPdfES(promocion.getString("urlPdfES"));
		promocionModel.setUrlPdfCA(promocion.getString("urlPdfCA"));
		
		return promocionModel;
	}
	
	/**
	 * Converts one entry of "listaLibradores". "poblacion" and "citaPrevia" are optional; every
	 * other key read here throws if absent.
	 */
	private static ResultadoModel jsonResultado2Resultado (JSONObject resultado) throws JSONException {
		ResultadoModel rm = new ResultadoModel();

		rm.setIdResultado(resultado.getString("id"));
		rm.setNombreResultado_ca(resultado.getString("nombreCA"));
		rm.setNombreResultado_es(resultado.getString("nombreES"));
		rm.setTipoVisualizacion(resultado.getString("tipoVisualizacion"));
		// The address is taken only from the Spanish key "direccionES".
		rm.setDireccion(resultado.getString("direccionES"));
		rm.setTlf(resultado.getString("telefono"));
		// "esCentro" is kept as text, for example "true", not as a boolean.
		rm.setEsCentro(resultado.getString("esCentro"));
		rm.setCp(resultado.getString("cp"));
		try {
			rm.setPoblacion(resultado.getString("poblacion"));
		} catch (JSONException e) {}
		rm.setLatitud(resultado.getString("latitud"));
		rm.setLongitud(resultado.getString("longitud"));
		rm.seteMail(resultado.getString("email"));
		
		try {
			rm.setCitaPrevia(resultado.getString("citaPrevia"));
		} catch (JSONException e) { }
		
		return rm;
	}
	
	/**
	 * Only id and both names are required. The two "infoEnPantalla" texts use lowercase-suffixed
	 * keys and may be absent.
	 */
	private static SubcategoriaModel jsonSubcategoria2Subcategoria (JSONObject subcategoria) throws JSONException {
		SubcategoriaModel m = new SubcategoriaModel();
		m.setIdSubcategoria(subcategoria.getString("id"));
		m.setNombreSubcategoria_es(subcategoria.getString("nombreES"));
		m.setNombreSubcategoria_ca(subcategoria.getString("nombreCA"));
		
		try {
			m.setInfoEnPantalla_es(subcategoria.getString("infoEnPantalla_es"));
		} catch (JSONException e) { }
		
		try {
			m.setInfoEnPantalla_ca(subcategoria.getString("infoEnPantalla_ca"));
		} catch (JSONException e) { }
		
		return m;
	}
	
	/**
	 * The nested list is set on the model only when "listaPromociones" is present. Without it, the
	 * list stays at the model's default.
	 */
	private static SubcategoriaPromocionesModel jsonSubcategoriaPromocionesModel2subcategoriaPromocionesModel (JSONObject subcategoria) throws JSONException {
		/*
		{
		    "idSubCategoria":"1",
		    "nombreSubCategoriaES":"PLAN PROMOCIONES SUBCAT 1",
		    "nombreSubCategoriaCA":"PLAN PROMOCIONES SUBCAT 1 CATALÀ",
		    "descripcionSubCategoriaES":"PLAN PROMOCIONES SUBCAT 1, nº resultados: 2, listaPromociones: '</b>SUMA PROMO 1</b><br><br>Cuerpo promo 1<br><br>Condiciones 1', '</b>SUMA PROMO 1</b><br><br>Cuerpo promo 1<br><br>Condiciones 1'",
		    "descripcionSubCategoriaCA":"PLAN PROMOCIONES SUBCAT 1 CATALÀ, nº resultados: 3, listaPromociones: '</b>SUMA PROMO 1</b><br><br>Cuerpo promo 1<br><br>Condiciones 1', '</b>SUMA PROMO 1</b><br><br>Cuerpo promo 1<br><br>Condiciones 1'",
		    "listaPromociones": [
		        {
		            PromocionModel
		        },
		        {
		            PromocionModel
		        }
		    ]
		}
		*/
		SubcategoriaPromocionesModel spm = new SubcategoriaPromocionesModel();
		
		spm.setIdSubCategoria(subcategoria.getString("idSubCategoria"));
		spm.setNombreSubCategoriaES(subcategoria.getString("nombreSubCategoriaES"));
		spm.setNombreSubCategoriaCA(subcategoria.getString("nombreSubCategoriaCA"));
		spm.setDescripcionSubCategoriaES(subcategoria.getString("descripcionSubCategoriaES"));
		spm.setDescripcionSubCategoriaCA(subcategoria.getString("descripcionSubCategoriaCA"));
		
		try {
			JSONArray promociones = subcategoria.getJSONArray("listaPromociones");
			if (promociones != null) {
				// A fresh list is created before filling, so the loop's add goes into a list owned
				// by this model.
				spm.setListaPromociones(new ArrayList<PromocionModel>());
				for (int i = 0; i < promociones.length(); i++) {
					PromocionModel pm = jsonPromocion2Promocion(promociones.getJSONObject(i));
					spm.getListaPromociones().add(pm);
				}
			}
		} catch (JSONException e) {	}
		
		return spm;
	}
	
	/**
	 * The second sample in the block comment, with no "listaSubCategoriasPromociones", is valid.
	 * The category is then returned with only id and names set.
	 */
	private static CategoriaPromocionesModel jsonCategoriaPromocionesModel2categoriaPromocionesModel (JSONObject categoria) throws JSONException {
		/*
		{
		    "idCategoria":"1",
		    "nombreCategoriaES":"SUBCAT 1",
		    "nombreCategoriaCA":"SUBCAT 1 CATALÀ",
		    "listaSubCategoriasPromociones": [
		        {
		            SubcategoriaPromocionesModel
		        },
		        {
		            SubcategoriaPromocionesModel
		        }
		    ]
		}
		
		{
		    "idCategoria":"3",
		    "nombreCategoriaES":"SUBCAT 3",
		    "nombreCategoriaCA":"SUBCAT 3 CATALÀ"
		}
		*/
		CategoriaPromocionesModel cpm = new CategoriaPromocionesModel();
		cpm.setIdCategoria(categoria.getString("idCategoria"));
		cpm.setNombreCategoriaES(categoria.getString("nombreCategoriaES"));
		cpm.setNombreCategoriaCA(categoria.getString("nombreCategoriaCA"));
		
		try {
			JSONArray subcategorias = categoria.getJSONArray("listaSubCategoriasPromociones");
			if (subcategorias!= null) {
				// When a subcategory throws, the ones already added are kept and the rest are
				// dropped, but the category is still returned.
				cpm.setListaSubCategoriasPromociones(new ArrayList<SubcategoriaPromocionesModel>());
				for (int i=0; i<subcategorias.length(); i++) {
					SubcategoriaPromocionesModel scm = jsonSubcategoriaPromocionesModel2subcategoriaPromocionesModel(subcategorias.getJSONObject(i));
					cpm.getListaSubCategoriasPromociones().add(scm);
				}
			}
		} catch (JSONException e) {	}
		
		return cpm;
	}
	
	/**
	 * Entry point for the promotions tree: categories, then subcategories, then promotions. A
	 * missing "listaCategoriasPromociones" or a bad category field throws and no partial list is
	 * returned.
	 */
	public static List<CategoriaPromocionesModel> string2categoriasPromociones (String respuesta) throws JSONException {
		List<CategoriaPromocionesModel> result = new ArrayList<CategoriaPromocionesModel>();
		JSONObject json = new JSONObject(respuesta);
		JSONArray array = json.getJSONArray("listaCategoriasPromociones");
		
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				CategoriaPromocionesModel cpm = jsonCategoriaPromocionesModel2categoriaPromocionesModel (array.getJSONObject(i));
				result.add(cpm);
			}
		}
		
		return result;
	}
	
	/**
	 * Both "descAmpliada" texts are required here, while the "infoEnPantalla" texts and the
	 * subcategory list are optional.
	 */
	private static CategoriaModel jsonCategoria2Categoria (JSONObject categoria) throws JSONException {
		CategoriaModel c = new CategoriaModel();
		c.setIdCategoria(categoria.getString("id"));
		c.setNombreCategoria_es(categoria.getString("nombreES"));
		c.setNombreCategoria_ca(categoria.getString("nombreCA"));
		c.setDescAmpliada_ca(categoria.getString("descAmpliadaCA"));
		c.setDescAmpliada_es(categoria.getString("descAmpliadaES"));
		
		try {
			c.setInfoEnPantalla_es(categoria.getString("infoEnPantalla_es"));
		} catch (JSONException e) { }
		
		try {
			c.setInfoEnPantalla_ca(categoria.getString("infoEnPantalla_ca"));
		} catch (JSONException e) { }
		
		// As with promotions, a missing "listaSubCategorias" leaves the model's default list, and
		// a failing subcategory cuts the list short at that point.
		try {
			JSONArray subcategorias = categoria.getJSONArray("listaSubCategorias");
			if (subcategorias!= null) {
				c.setSubcategorias(new ArrayList<SubcategoriaModel>());
				for (int i=0; i<subcategorias.length(); i++) {
					SubcategoriaModel s = jsonSubcategoria2Subcategoria(subcategorias.getJSONObject(i));
					c.getSubcategorias().add(s);
				}
			}
		} catch (JSONException e) {
		}
		
		return c;
	}
	
	/**
	 * Reads one places-search result into a FarmaciaModel. The phone is not in this payload and is
	 * filled later by string2farmaciaDetalle using the same instance. Coordinates are read as
	 * strings from geometry.location; Android's org.json coerces a number to its text form, so
	 * 41.5 becomes "41.5".
	 */
	public static FarmaciaModel jsonFarmacia2farmacia (JSONObject farmacia) throws JSONException {
		FarmaciaModel f = new FarmaciaModel();
		
		/*
		{
            "formatted_address" : "Redacted",
            "formatted_phone_number" : "Redacted",
            "geometry" : {
               "location" : {
                  "lat" : ...,
                  "lng" : ...
               },
               "viewport" : {
                  "northeast" : { ... },
                  "southwest" : { ... }
               }
            },
            "name" : "Redacted",
            "opening_hours" : {
               "open_now" : true
            },
            "reference" : "Redacted",
            "types" : [ "health", "pharmacy", "point_of_interest", "establishment" ]
         }
		 */
		f.setDireccion(farmacia.getString("formatted_address"));
		
		// "geometry" and "location" are each required. A result without them throws and aborts
		// string2farmacias.
		f.setLatitud(farmacia.getJSONObject("geometry").getJSONObject("location").getString("lat"));
		f.setLongitud(farmacia.getJSONObject("geometry").getJSONObject("location").getString("lng"));
		f.setNombre(farmacia.getString("name"));
		f.setReference(farmacia.getString("reference"));
		
		return f;
	}
	
	/**
	 * Mutates and returns the FarmaciaModel it is given, adding the phone from the details
	 * response's "result" object. It expects a model already built by jsonFarmacia2farmacia.
	 */
	public static FarmaciaModel string2farmaciaDetalle (String respuesta, FarmaciaModel f) throws JSONException {
		JSONObject json = new JSONObject (respuesta);
		JSONObject result = json.getJSONObject("result");
		f.setTelefono(result.getString("formatted_phone_number"));
		
		return f;
	}
	
	/*
	 * {
   		"id" : 1,
   		"nombreES" : "Redacted",
   		"nombreCA" : "Redacted",
   		"tipoVisualizacion" : "CENTROSHOSPITALARIOS",
   		"direccionES" : "Redacted",
   		"telefono" : "Redacted",
   		"cp" : "Redacted",
   		"poblacion" : "Redacted",
   		"latitud" : "Redacted",
   		"longitud" : "Redacted",
   		"email" : "Redacted",
   		"citaPrevia" : "Redacted",
   		"esCentro" : "true", //Expresado como cadena de texto
   		"tituloInfoHtmlES" : "Redacted",
   		"tituloInfoHtmlCA" : "Redacted",
   		"contenidoInfoHtmlES" : "Redacted",
   		"contenidoInfoHtmlCA" : "Redacted"
	}
	 */
	public static DetalleModel string2detalle (String respuesta) throws JSONException {
		// Reads one detail object directly, with no wrapper key. The block above lists the
		// expected keys. "citaPrevia" is required here although it is optional in
		// jsonResultado2Resultado.
		DetalleModel d = new DetalleModel();
		JSONObject json = new JSONObject(respuesta);
		
		// A numeric "id" such as 1 is coerced to the string "1" by getString, matching the string
		// id used in the other models.
		d.setIdResultado(json.getString("id"));
		d.setNombreResultado_ca(json.getString("nombreCA"));
		d.setNombreResultado_es(json.getString("nombreES"));
		d.setTipoVisualizacion(json.getString("tipoVisualizacion"));
		d.setDireccion(json.getString("direccionES"));
		d.setTlf(json.getString("telefono"));
		d.setCp(json.getString("cp"));
		
		try {
			d.setPoblacion(json.getString("poblacion"));
		} catch (JSONException e) {	}
		
		d.setLatitud(json.getString("latitud"));
		d.setLongitud(json.getString("longitud"));
		d.setEmail(json.getString("email"));
		d.setCitaPrevia(json.getString("citaPrevia"));
		
		try {
			d.setTituloInformacionEnHTML_es(json.getString("tituloInfoHtmlES"));
		} catch (JSONException e) {}
		
		try {
			d.setTituloInformacionEnHTML_ca(json.getString("tituloInfoHtmlCA"));
		} catch (JSONException e) {}
		
		try {
			d.setContenidoInformacionHTML_es(json.getString("contenidoInfoHtmlES"));
		} catch (JSONException e) {}
		
		try {
			d.setContenidoInformacionHTML_ca(json.getString("contenidoInfoHtmlCA"));
		} catch (JSONException e) {}

		try {
			d.setTituloInfoListadoElementos_ca(json.getString("tituloInfoListadoElementosCA"));
		} catch (JSONException e) {}
		
		try {
			d.setTituloInfoListadoElementos_es(json.getString("tituloInfoListadoElementosES"));
		} catch (JSONException e) {}
		
		// Elements are appended to the model's own list, so its getter must return a list that can
		// be added to. A failing element stops the loop, but the remaining optional fields below
		// are still read.
		try {
			JSONArray elementos = json.getJSONArray("listaElementos");
			if (elementos != null) {
				for (int i=0; i<elementos.length(); i++) {
					JSONObject elemento = elementos.getJSONObject(i);
					d.getElementos().add(jsonDetalleElemento2DetalleElemento(elemento));
				}
			}
		} catch (JSONException e) { }
		
		// Schedules and logo are read after the element list so that a broken list does not
		// prevent them from being set.
		try {
			d.setHorarios_ca(json.getString("horariosCA"));
		} catch (JSONException e) {}
		
		try {
			d.setHorarios_es(json.getString("horariosES"));
		} catch (JSONException e) {}
		
		try {
			d.setLogoCentro(json.getString("logoCentro"));
		} catch (JSONException e) {}
		
		return d;
	}
	
	/*
	 * {
   "html_attributions" : [],
   "results" : [
      {
         "formatted_address" : "Redacted",
         "geometry" : {
            "location" : {
               "lat" : ...,
               "lng" : ...
            },
            "viewport" : {
               "northeast" : { ... },
               "southwest" : { ... }
            }
         },
         "name" : "Redacted",
         "opening_hours" : {
            "open_now" : true
         },
         "reference" : "Redacted",
         "types" : [ "health", "pharmacy", "point_of_interest", "establishment" ]
      },
	 */
	public static List<FarmaciaModel> string2farmacias (String respuesta) throws JSONException {
		// Parses a places-search response. Every entry of "results" becomes a FarmaciaModel
		// without a phone. A missing "results" key throws.
		List<FarmaciaModel> result = new ArrayList<FarmaciaModel>();
		JSONObject json = new JSONObject(respuesta);
		JSONArray array = json.getJSONArray("results");
		
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				FarmaciaModel f = jsonFarmacia2farmacia(array.getJSONObject(i));
				result.add(f);
			}
		}
		
		return result;
	}
	
	/**
	 * Results come from the "listaLibradores" array. An entry missing a required field throws and
	 * the caller gets no list at all.
	 */
	public static List<ResultadoModel> string2resultados (String respuesta) throws JSONException {
		List<ResultadoModel> result = new ArrayList<ResultadoModel>();
		JSONObject json = new JSONObject(respuesta);
		JSONArray array = json.getJSONArray("listaLibradores");
		
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				ResultadoModel r = jsonResultado2Resultado(array.getJSONObject(i));
				result.add(r);
			}
		}
		
		return result;
	}
	
	/*
	 *  {
        "id" : 1,
        "nombreES" : "DESCARTAS INDICACIONE",
        "nombreCA" : "DESCARTAR INDICACIONS",
        "descAmpliadaES" : "<p>Descarte nulo de complicaciones por inmunosupresi\u00f3n por debajo de l\u00edmites para ser transplantado.</p>",
        "descAmpliadaCA" : "<p>Descart nul de complicacions per immunosupressi\u00f3 per sota de l\u00edmits per ser transplantat.</p>",
      "infoEnPantalla_ca": "CONTEINGUT HTML DE LA PANTALLA DETALL",
    "infoEnPantalla_es": "CONTEINGUT HTML DE LA PANTALLA DETALL",
        "listaSubCategorias" : [
            {
                "id" : 1,
                "nombreES" : "Redacted",
                "nombreCA" : "Redacted"
            }, {
                "id" : 2,
                "nombreES" : "Redacted",
                "nombreCA" : "Redacted"
            }
        ]
    },
	 */
	public static List<CategoriaModel> string2categorias (String respuesta) throws JSONException {
		// Parses the "categorias" array; each category carries its own subcategory list when
		// present.
		List<CategoriaModel> result = new ArrayList<CategoriaModel>();
		JSONObject json = new JSONObject(respuesta);
		JSONArray array = json.getJSONArray("categorias");
		
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				CategoriaModel c = jsonCategoria2Categoria(array.getJSONObject(i));
				result.add(c);
			}
		}
		
		return result;
	}

	/*
	 * {
            "id" : 1,
            "nombreES" : "SECCION 1",
            "nombreCA" : "SECCIO 1",
            "descES" : "Secci\u00f3n 1 ES",
            "descCA" : "Secci\u00f3 1 CA"
        }
	 */
	private static SeccionModel jsonSeccion2Seccion (JSONObject seccion) throws JSONException {
		// All five section fields are required, and getString coerces the numeric "id" to text.
		SeccionModel sm = new SeccionModel();
		sm.setIdSeccion(seccion.getString("id"));
		sm.setNombreSeccion_ca(seccion.getString("nombreCA"));
		sm.setNombreSeccion_es(seccion.getString("nombreES"));
		sm.setDescripcionSeccion_es(seccion.getString("descES"));
		sm.setDescripcionSeccion_ca(seccion.getString("descCA"));
		
		return sm;
	}
	
	/**
	 * The order of "listaSecciones" is kept as given in the response.
	 */
	public static List<SeccionModel> string2secciones (String respuesta) throws JSONException {
		List<SeccionModel> result = new ArrayList<SeccionModel>();
		JSONObject json = new JSONObject(respuesta);
		JSONArray array = json.getJSONArray("listaSecciones");
		
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				SeccionModel sm = jsonSeccion2Seccion(array.getJSONObject(i));
				result.add(sm);
			}
		}
		
		return result;
	}
}

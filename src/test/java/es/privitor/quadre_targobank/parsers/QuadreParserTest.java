/*
 * Runs each QuadreParser method on a JSON string under Robolectric and checks the models it
 * returns. The tests show which missing keys make a whole call throw and which ones leave a field
 * null or a sublist empty. Language-dependent getters take a Context. The IDIOMA value in the
 * quadre preferences is written between calls on the same parsed model, so the language is chosen
 * when a getter is called, not when the JSON is parsed.
 */
package es.privitor.quadre_targobank.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import es.privitor.quadre_targobank.models.CategoriaModel;
import es.privitor.quadre_targobank.models.CategoriaPromocionesModel;
import es.privitor.quadre_targobank.models.DetalleModel;
import es.privitor.quadre_targobank.models.FarmaciaModel;
import es.privitor.quadre_targobank.models.ResultadoModel;
import es.privitor.quadre_targobank.models.SeccionModel;

import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuadreParserTest {

    /**
     * The application context whose quadre preferences the language-dependent getters read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * commit writes synchronously, so the new language is stored before the next getter reads it.
     */
    private void idioma(String idioma) {
        context.getSharedPreferences("quadre", Context.MODE_PRIVATE).edit().putString("IDIOMA", idioma).commit();
    }

    @Test
    public void seccionesEnElIdiomaElegido() throws Exception {
        // The first id is a JSON number and the second a string ("CP"). getIdSeccion returns "1",
        // so ids come back as strings.
        List<SeccionModel> secciones = QuadreParser.string2secciones("{\"listaSecciones\":["
                + "{\"id\":1,\"nombreES\":\"Hospitales\",\"nombreCA\":\"Hospitals\",\"descES\":\"Centros\",\"descCA\":\"Centres\"},"
                + "{\"id\":\"CP\",\"nombreES\":\"Centros propios\",\"nombreCA\":\"Centres propis\",\"descES\":\"\",\"descCA\":\"\"}]}");

        assertEquals(2, secciones.size());
        assertEquals("1", secciones.get(0).getIdSeccion());
        // The same section gives its Catalan name after "ca" is stored and its Spanish name after
        // "es".
        idioma("ca");
        assertEquals("Hospitals", secciones.get(0).getNombreSeccion(context));
        idioma("es");
        assertEquals("Centros propios", secciones.get(1).getNombreSeccion(context));
    }

    @Test(expected = JSONException.class)
    public void unaSeccionIncompletaDescartaTodas() throws Exception {
        // The only section lacks descCA, and the call throws instead of returning an empty or
        // partial list.
        QuadreParser.string2secciones("{\"listaSecciones\":[{\"id\":1,\"nombreES\":\"A\",\"nombreCA\":\"A\",\"descES\":\"\"}]}");
    }

    @Test
    public void categoriasConSusSubcategorias() throws Exception {
        // The second category has no listaSubCategorias key.
        List<CategoriaModel> categorias = QuadreParser.string2categorias("{\"categorias\":["
                + "{\"id\":7,\"nombreES\":\"Dental\",\"nombreCA\":\"Dental\",\"descAmpliadaES\":\"<p>d</p>\",\"descAmpliadaCA\":\"<p>d</p>\","
                + "\"listaSubCategorias\":[{\"id\":71,\"nombreES\":\"Ortodoncia\",\"nombreCA\":\"Ortodòncia\"},{\"id\":72,\"nombreES\":\"Implantes\",\"nombreCA\":\"Implants\"}]},"
                + "{\"id\":8,\"nombreES\":\"Óptica\",\"nombreCA\":\"Òptica\",\"descAmpliadaES\":\"\",\"descAmpliadaCA\":\"\"}]}");

        assertEquals(2, categorias.size());
        assertEquals("7", categorias.get(0).getIdCategoria());
        assertEquals(2, categorias.get(0).getSubcategorias().size());
        assertEquals("72", categorias.get(0).getSubcategorias().get(1).getIdSubcategoria());
        // A missing subcategory list gives an empty list, not null.
        assertTrue(categorias.get(1).getSubcategorias().isEmpty());
    }

    @Test(expected = JSONException.class)
    public void categoriaSinDescripcionAmpliadaEsUnError() throws Exception {
        // Without descAmpliadaES and descAmpliadaCA the category cannot be parsed, so the whole
        // call throws.
        QuadreParser.string2categorias("{\"categorias\":[{\"id\":7,\"nombreES\":\"Dental\",\"nombreCA\":\"Dental\"}]}");
    }

    @Test
    public void resultadosConCamposOpcionales() throws Exception {
        // The second result has no poblacion or citaPrevia and an empty email, yet both results
        // are parsed.
        List<ResultadoModel> resultados = QuadreParser.string2resultados("{\"listaLibradores\":["
                + "{\"id\":11,\"nombreES\":\"Clínica Sol\",\"nombreCA\":\"Clínica Sol\",\"tipoVisualizacion\":\"CENTROSHOSPITALARIOS\","
                + "\"direccionES\":\"C/ Mayor 1\",\"telefono\":\"931112233\",\"esCentro\":\"P\",\"cp\":\"08001\",\"poblacion\":\"Barcelona\","
                + "\"latitud\":\"41.38\",\"longitud\":\"2.17\",\"email\":\"sol@example.com\",\"citaPrevia\":\"http://cita.example\"},"
                + "{\"id\":12,\"nombreES\":\"Dr. Pi\",\"nombreCA\":\"Dr. Pi\",\"tipoVisualizacion\":\"MEDICOS\",\"direccionES\":\"C/ Nou 2\","
                + "\"telefono\":\"932223344\",\"esCentro\":\"N\",\"cp\":\"08002\",\"latitud\":\"41.40\",\"longitud\":\"2.19\",\"email\":\"\"}]}");

        assertEquals(2, resultados.size());
        assertEquals("P", resultados.get(0).getEsCentro());
        assertEquals("Barcelona", resultados.get(0).getPoblacion());
        // A missing poblacion is stored as null.
        assertNull(resultados.get(1).getPoblacion());
        assertEquals("41.40", resultados.get(1).getLatitud());
    }

    @Test(expected = JSONException.class)
    public void resultadoSinEsCentroEsUnError() throws Exception {
        // This result has every key of the second result above except esCentro. That makes
        // esCentro required, unlike poblacion.
        QuadreParser.string2resultados("{\"listaLibradores\":[{\"id\":11,\"nombreES\":\"A\",\"nombreCA\":\"A\",\"tipoVisualizacion\":\"X\","
                + "\"direccionES\":\"D\",\"telefono\":\"1\",\"cp\":\"1\",\"latitud\":\"1\",\"longitud\":\"1\",\"email\":\"\"}]}");
    }

    @Test
    public void detalleConElementosHorariosYLogo() throws Exception {
        // nombreCA differs from nombreES here, so the getNombreResultado check shows that the
        // Spanish text is chosen under "es".
        DetalleModel detalle = QuadreParser.string2detalle("{\"id\":11,\"nombreES\":\"Clínica Sol\",\"nombreCA\":\"Clínica Sol CA\","
                + "\"tipoVisualizacion\":\"CENTROSHOSPITALARIOS\",\"direccionES\":\"C/ Mayor 1\",\"telefono\":\"931112233\",\"cp\":\"08001\","
                + "\"latitud\":\"41.38\",\"longitud\":\"2.17\",\"email\":\"sol@example.com\",\"citaPrevia\":\"\","
                + "\"contenidoInfoHtmlES\":\"<p>Info</p>\",\"contenidoInfoHtmlCA\":\"<p>Informació</p>\",\"horariosES\":\"L-V 9-20\",\"horariosCA\":\"Dl-Dv 9-20\","
                + "\"logoCentro\":\"http://ws.agrupacio.es/logo.png\",\"listaElementos\":[{\"id\":1,\"text1ES\":\"Dr. A\",\"text2ES\":\"Cardiología\","
                + "\"text1CA\":\"Dr. A\",\"text2CA\":\"Cardiologia\"},{\"text1ES\":\"Dra. B\",\"text2ES\":\"Pediatría\"}]}");

        // The second element lacks its Catalan texts, which stops the list after the first.
        assertEquals(1, detalle.getElementos().size());
        idioma("ca");
        assertEquals("Dl-Dv 9-20", detalle.getHorarios(context));
        assertEquals("<p>Informació</p>", detalle.getContenidoInformacionHTML(context));
        idioma("es");
        assertEquals("Clínica Sol", detalle.getNombreResultado(context));
        assertEquals("http://ws.agrupacio.es/logo.png", detalle.getLogoCentro());
    }

    @Test(expected = JSONException.class)
    public void detalleSinCitaPreviaEsUnError() throws Exception {
        // With citaPrevia absent (and the HTML, hours and logo keys too), string2detalle throws
        // rather than returning a partial detail.
        QuadreParser.string2detalle("{\"id\":11,\"nombreES\":\"A\",\"nombreCA\":\"A\",\"tipoVisualizacion\":\"X\",\"direccionES\":\"D\","
                + "\"telefono\":\"1\",\"cp\":\"1\",\"latitud\":\"1\",\"longitud\":\"1\",\"email\":\"\"}");
    }

    @Test
    public void farmaciasYTelefonoDelDetalle() throws Exception {
        // lat and lng are JSON numbers.
        List<FarmaciaModel> farmacias = QuadreParser.string2farmacias("{\"results\":[{\"formatted_address\":\"Pl. Catalunya 1\","
                + "\"geometry\":{\"location\":{\"lat\":41.387,\"lng\":2.170}},\"name\":\"Farmacia Centro\",\"reference\":\"ref-1\"}]}");
        assertEquals(1, farmacias.size());
        // The numeric lat 41.387 comes back as the string "41.387".
        assertEquals("41.387", farmacias.get(0).getLatitud());

        // Takes the phone from result.formatted_phone_number and keeps the name from the list item
        // passed in.
        FarmaciaModel farmacia = QuadreParser.string2farmaciaDetalle("{\"result\":{\"formatted_phone_number\":\"933 000 111\"}}", farmacias.get(0));
        assertEquals("933 000 111", farmacia.getTelefono());
        assertEquals("Farmacia Centro", farmacia.getNombre());
    }

    @Test
    public void farmaciaSinGeometriaPierdeLaLista() {
        try {
            // This object has no geometry key, so fail() is reached only if parsing succeeds.
            QuadreParser.string2farmacias("{\"results\":[{\"formatted_address\":\"A\",\"name\":\"B\",\"reference\":\"r\"}]}");
            fail();
        } catch (JSONException e) {
            // The JSONException message names the missing geometry key.
            assertTrue(e.getMessage().contains("geometry"));
        }
    }

    @Test
    public void catalogoDePromociones() throws Exception {
        // The catalogue nests three levels: categories, subcategories, promotions.
        List<CategoriaPromocionesModel> categorias = QuadreParser.string2categoriasPromociones("{\"listaCategoriasPromociones\":["
                + "{\"idCategoria\":\"1\",\"nombreCategoriaES\":\"Salud\",\"nombreCategoriaCA\":\"Salut\",\"listaSubCategoriasPromociones\":["
                + "{\"idSubCategoria\":\"1\",\"nombreSubCategoriaES\":\"Dental\",\"nombreSubCategoriaCA\":\"Dental\",\"descripcionSubCategoriaES\":\"d\","
                + "\"descripcionSubCategoriaCA\":\"d\",\"listaPromociones\":[{\"idPromocion\":\"5\",\"nombrePromocionES\":\"Limpieza\","
                + "\"nombrePromocionCA\":\"Neteja\",\"descripcionPromocionES\":\"\",\"descripcionPromocionCA\":\"\",\"urlImagenES\":\"\","
                + "\"urlImagenCA\":\"\",\"urlWebES\":\"\",\"urlWebCA\":\"\",\"urlPdfES\":\"\",\"urlPdfCA\":\"\"}]}]},"
                + "{\"idCategoria\":\"3\",\"nombreCategoriaES\":\"Hogar\",\"nombreCategoriaCA\":\"Llar\"}]}");

        assertEquals(2, categorias.size());
        assertEquals("5", categorias.get(0).getListaSubCategoriasPromociones().get(0).getListaPromociones().get(0).getIdPromocion());
        // The second category has no listaSubCategoriasPromociones key and gets an empty list.
        assertTrue(categorias.get(1).getListaSubCategoriasPromociones().isEmpty());
    }
}

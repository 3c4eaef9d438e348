/*
 * Runs TalleresParser on XML under Robolectric and reads the resulting TallerModel objects. The
 * tests show that an empty element is read as an empty string and that latitud is parsed as a
 * number. A non-numeric latitud ends parsing with NumberFormatException. Language-dependent
 * getters read the IDIOMA preference when they are called.
 */
package es.privitor.quadre_targobank.parsers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import es.privitor.quadre_targobank.models.TallerModel;
import es.privitor.quadre_targobank.utils.QuadreUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalleresParserTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void talleresConCamposEnAmbosIdiomas() throws Exception {
        // The XML has a cabecera block, an empty cp element and an unknown nested extra element.
        // The second taller lacks most fields and has only the language-free horarios. Both
        // tallers still come back.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<talleres>\n"
                + "  <cabecera><version>2</version></cabecera>\n"
                + "  <taller><id>1</id><tipoVisualizacion>LUNAS</tipoVisualizacion><nombreES>Lunas Sants</nombreES><nombreCA>Vidres Sants</nombreCA>"
                + "<direccionES>C/ Sants 10</direccionES><direccionCA>C. Sants 10</direccionCA><telefono>934445566</telefono><cp/>"
                + "<poblacion>Barcelona</poblacion><latitud>41.375</latitud><longitud>2.135</longitud><horariosES>L-V 8-18</horariosES>"
                + "<horariosCA>Dl-Dv 8-18</horariosCA><extra><a>x</a></extra></taller>\n"
                + "  <taller><id>2</id><nombreES>Lunas Gràcia</nombreES><nombreCA>Vidres Gràcia</nombreCA><latitud>41.40</latitud>"
                + "<longitud>2.15</longitud><horarios>24h</horarios></taller>\n</talleres>";

        List<TallerModel> talleres = new TalleresParser().parse(QuadreUtils.string2is(xml));

        assertEquals(2, talleres.size());
        // The self-closing cp gives "" rather than null.
        assertEquals("", talleres.get(0).getCp());
        // latitud is parsed to a double; a delta of 0 requires the exact value 41.375.
        assertEquals(41.375, talleres.get(0).getLatitud(), 0);
        context.getSharedPreferences("quadre", Context.MODE_PRIVATE).edit().putString("IDIOMA", "ca").commit();
        assertEquals("Vidres Sants", talleres.get(0).getNombre(context));
        assertEquals("Dl-Dv 8-18", talleres.get(0).getHorarios(context));
        // Without hours in the chosen language, the hours with no language are shown.
        assertEquals("24h", talleres.get(1).getHorarios(context));
    }

    @Test(expected = NumberFormatException.class)
    public void unaLatitudQueNoEsUnNumeroEsUnError() throws Exception {
        // The NumberFormatException from the non-numeric latitud propagates out of parse
        // unwrapped.
        new TalleresParser().parse(QuadreUtils.string2is("<talleres><taller><id>1</id><latitud>norte</latitud></taller></talleres>"));
    }
}

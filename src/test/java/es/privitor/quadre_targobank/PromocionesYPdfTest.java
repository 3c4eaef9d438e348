/*
 * Tests two pieces that have no screen of their own. QuadreParser.string2categoriasPromociones
 * turns the CATALOGO JSON into categories holding subcategories holding promotions, which three
 * adapters render in the chosen language. HttpUtil.peticion fetches a server answer that is a PDF,
 * writes it to external storage, and then either starts a viewer or offers to install one. The
 * adapters get a bare Activity, and their rows are built with getView directly.
 */
package es.privitor.quadre_targobank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import es.privitor.quadre_targobank.adapters.ListadoPromocionesAdapter;
import es.privitor.quadre_targobank.adapters.PromocionesAdapter;
import es.privitor.quadre_targobank.adapters.SublistadoPromocionesAdapter;
import es.privitor.quadre_targobank.models.CategoriaPromocionesModel;
import es.privitor.quadre_targobank.parsers.QuadreParser;
import es.privitor.quadre_targobank.utils.HttpUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The promotions catalogue and a server answer that is a PDF: calls with no screen of their own. */
@RunWith(RobolectricTestRunner.class)
public class PromocionesYPdfTest {

    /**
     * Two categories. The first holds one subcategory with one promotion, with texts in both ES
     * and CA; the second has no subcategory list at all, and the parse must still succeed.
     */
    private static final String CATALOGO = "{\"listaCategoriasPromociones\":[{\"idCategoria\":\"1\",\"nombreCategoriaES\":\"Salud\","
            + "\"nombreCategoriaCA\":\"Salut\",\"listaSubCategoriasPromociones\":[{\"idSubCategoria\":\"1\",\"nombreSubCategoriaES\":\"Dental\","
            + "\"nombreSubCategoriaCA\":\"Dental\",\"descripcionSubCategoriaES\":\"Clínicas dentales\",\"descripcionSubCategoriaCA\":\"Clíniques dentals\","
            + "\"listaPromociones\":[{\"idPromocion\":\"5\",\"nombrePromocionES\":\"Limpieza gratuita\",\"nombrePromocionCA\":\"Neteja gratuïta\","
            + "\"descripcionPromocionES\":\"Una al año\",\"descripcionPromocionCA\":\"Una a l'any\",\"urlImagenES\":\"\",\"urlImagenCA\":\"\","
            + "\"urlWebES\":\"\",\"urlWebCA\":\"\",\"urlPdfES\":\"\",\"urlPdfCA\":\"\"}]}]},"
            + "{\"idCategoria\":\"3\",\"nombreCategoriaES\":\"Hogar\",\"nombreCategoriaCA\":\"Llar\"}]}";

    private final Context app = RuntimeEnvironment.getApplication();

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    @Test
    public void elCatalogoDePromocionesEnSuIdioma() throws Exception {
        // IDIOMA "ca" makes the adapters use the CA fields. Category position 1 must therefore
        // read "Llar", not "Hogar".
        app.getSharedPreferences("quadre", Context.MODE_PRIVATE).edit().putString("IDIOMA", "ca").commit();
        Activity pantalla = Robolectric.buildActivity(Activity.class).setup().get();
        ListView lista = new ListView(pantalla);
        List<CategoriaPromocionesModel> categorias = QuadreParser.string2categoriasPromociones(CATALOGO);

        View categoria = new ListadoPromocionesAdapter(pantalla, categorias).getView(1, null, lista);
        assertEquals("Llar", texto(categoria, R.id.textView1));
        // textView2 of a subcategory row carries its description, not its name.
        View subcategoria = new SublistadoPromocionesAdapter(pantalla, categorias.get(0).getListaSubCategoriasPromociones()).getView(0, null, lista);
        assertEquals("Clíniques dentals", texto(subcategoria, R.id.textView2));
        View promocion = new PromocionesAdapter(pantalla,
                categorias.get(0).getListaSubCategoriasPromociones().get(0).getListaPromociones()).getView(0, null, lista);
        assertEquals("Neteja gratuïta", texto(promocion, R.id.textView1));
        assertEquals("Una a l'any", texto(promocion, R.id.textView2));
    }

    @Test(expected = JSONException.class)
    public void unCatalogoSinCategoriasEsUnError() throws Exception {
        // The top-level listaCategoriasPromociones key is missing, so a JSONException is expected.
        // A different key with an empty list does not count as an empty catalogue.
        QuadreParser.string2categoriasPromociones("{\"categorias\":[]}");
    }

    @Test
    public void unPdfSeGuardaConElNombreDelServidorYSeAbre() throws Exception {
        Activity pantalla = Robolectric.buildActivity(Activity.class).setup().get();

        // The third argument is a fallback file name. With descarga=1 in the query, the file must
        // be saved as condiciones.pdf instead of otro.pdf.
        new HttpUtil().peticion("http://ws.agrupacio.es/quadre/documentos/condiciones.pdf?descarga=1", pantalla, "otro.pdf");

        File pdf = new File(Environment.getExternalStorageDirectory(), "condiciones.pdf");
        // ISO-8859-1 maps each byte to one char, so the binary file's "%PDF" header can be
        // compared as text.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        Intent visor = shadowOf(pantalla).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visor.getAction());
        assertEquals("application/pdf", visor.getType());
        // The viewer intent must point at the saved file's absolute path, with the application/pdf
        // type.
        assertEquals(pdf.getAbsolutePath(), visor.getData().getPath());
    }

    @Test
    public void sinVisorDePdfOfreceInstalarUno() throws Exception {
        Activity pantalla = Robolectric.buildActivity(Activity.class).setup().get();
        // Only a market-scheme ACTION_VIEW handler is installed, so no PDF viewer resolves.
        // Without descarga, the file keeps the name otro.pdf.
        Anfitrion.instalarApp(Intent.ACTION_VIEW, "market");

        new HttpUtil().peticion("http://ws.agrupacio.es/quadre/documentos/condiciones.pdf", pantalla, "otro.pdf");

        assertTrue(new File(Environment.getExternalStorageDirectory(), "otro.pdf").exists());
        AlertDialog oferta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.google_play), shadowOf(oferta).getMessage().toString());
        // The positive button must open the store page of a PDF reader.
        oferta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Anfitrion.esperar(() -> shadowOf(pantalla).peekNextStartedActivity() != null, 2000);
        assertEquals("market://details?id=com.adobe.reader", shadowOf(pantalla).getNextStartedActivity().getDataString());
    }
}

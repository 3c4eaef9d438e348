/*
 * Checks the SDK binder that turns a JSON services payload into Service entities and an XML
 * pull-parser stream into a crane status. The JSON tests cover a full entry, an entry that has
 * only an id, and a payload without the "services" key. The XML tests go through grua, which wraps
 * a string in a parser before handing it to the binder.
 */
package com.draderen.raccsdk.repositories.service.binder;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import com.draderen.raccsdk.domain.entities.service.CraneState;
import com.draderen.raccsdk.domain.entities.service.CraneStatus;
import com.draderen.raccsdk.domain.entities.service.Service;

import java.io.StringReader;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/**
 * Robolectric is needed because Xml.newPullParser is an Android API that the plain JVM lacks.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceEntityBinderTest {

    @Test
    public void serviciosConValoresPorDefecto() throws Exception {
        // The second entry carries only its id, so every other field it exposes must come from the
        // binder's defaults.
        List<Service> servicios = ServiceEntityBinder.convertJSONToServices(new JSONObject("{\"services\":["
                + "{\"id\":17,\"serviceId\":\"EXP-2026-17\",\"created\":1790000000,\"category\":1,\"latitude\":41.38,\"longitude\":2.17,"
                + "\"address\":\"C/ Mayor 1\",\"status\":1,\"rating_status\":0},{\"id\":18}]}"));

        assertEquals(2, servicios.size());
        assertEquals(17, servicios.get(0).getServiceID());
        assertEquals("EXP-2026-17", servicios.get(0).getServiceExpedient());
        // A delta of 0 demands an exact match, so the latitude must pass through unchanged.
        assertEquals(41.38, servicios.get(0).getUserLat(), 0);
        // A missing category becomes -1 and a missing address becomes an empty string, not null.
        assertEquals(-1, servicios.get(1).getCategoryID());
        assertEquals("", servicios.get(1).getUserAddress());
    }

    /**
     * The key is spelled "service" rather than "services", so the binder must throw JSONException
     * instead of returning an empty list.
     */
    @Test(expected = JSONException.class)
    public void sinListaDeServiciosEsUnError() throws Exception {
        ServiceEntityBinder.convertJSONToServices(new JSONObject("{\"service\":[]}"));
    }

    /**
     * The parser is handed over before any next() call, so the binder starts reading from the
     * start of the document.
     */
    private static CraneStatus grua(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        return ServiceEntityBinder.convertXmlPullParserToCraneStatus(parser);
    }

    @Test
    public void estadoDeLaGrua() throws Exception {
        CraneStatus estado = grua("<estado><expedient_code>EXP-2026-17</expedient_code><customer_lat_long>41.38,2.17</customer_lat_long>"
                + "<assistance_lat_long>41.40,2.20</assistance_lat_long><eta>12</eta><status>ACTIVE</status></estado>");

        assertEquals("EXP-2026-17", estado.getExpedientCode());
        // The crane position comes from assistance_lat_long, not customer_lat_long. 41.40 is the
        // first half of "41.40,2.20", so the pair is split at the comma with the latitude first.
        assertEquals(41.40, estado.getCraneLat(), 0);
        // The ETA is kept as the text "12" and is not turned into a number.
        assertEquals("12", estado.getETAInMin());
        // The XML status ACTIVE maps to CraneState.ASSIGNED, so the XML and enum names are not
        // expected to match.
        assertEquals(CraneState.ASSIGNED, estado.getState());
    }

    /**
     * customer_lat_long holds "41.38" with no comma, so splitting it gives a single element and
     * reading a second one throws.
     */
    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void unEstadoMalFormadoEsUnError() throws Exception {
        grua("<estado><eta>5</eta><status>FINISHED</status><customer_lat_long>41.38</customer_lat_long>"
                + "<expedient_code>X</expedient_code></estado>");
    }
}

/*
 * A Robolectric shadow for android.location.Geocoder that answers from a fixed table of four
 * places instead of a geocoding service. getFromLocationName matches the query as a
 * case-insensitive substring of each place's name, and getFromLocation picks the first place close
 * to a position. Both turn table rows into Address objects through direccion. No state is kept
 * between calls apart from the constant table.
 */
package es.privitor.quadre_targobank;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's geocoder, as the host gives it (robolectric.properties registers it): a small
 * gazetteer of places, looked up by name and by position.
 */
@Implements(Geocoder.class)
public class GeocoderDelAnfitrion {

    /**
     * Row order matters: a name query returns matches in this order, so "Sant Joan" gives Despí
     * before Abadesses, and a position query returns the first row in range.
     */
    private static final Object[][] LUGARES = {
        // name, street line, postcode, town, province, latitude, longitude
        {"Plaça de Catalunya", "Plaça de Catalunya 1", "08002", "Barcelona", "Barcelona", 41.3870, 2.1700},
        {"Girona", "Plaça del Vi 1", "17004", "Girona", "Girona", 41.9831, 2.8249},
        {"Sant Joan Despí", "Plaça de l'Ajuntament 1", "08970", "Sant Joan Despí", "Barcelona", 41.3680, 2.0570},
        {"Sant Joan de les Abadesses", "Plaça Major 1", "17860", "Sant Joan de les Abadesses", "Girona", 42.2340, 2.2850},
    };

    @Implementation
    protected static boolean isPresent() {
        // Answers true so that app code checking Geocoder.isPresent() goes on to geocode under
        // Robolectric.
        return true;
    }

    private static Address direccion(Object[] lugar) {
        Address address = new Address(Locale.getDefault());
        address.setFeatureName((String) lugar[0]);
        address.setAddressLine(0, (String) lugar[1]);
        // The second line joins postcode and town with a space, for example "08002 Barcelona", so
        // the two lines form the "Plaça de Catalunya 1\n08002 Barcelona" address that GruaTest
        // expects.
        address.setAddressLine(1, lugar[2] + " " + lugar[3]);
        address.setPostalCode((String) lugar[2]);
        address.setLocality((String) lugar[3]);
        address.setSubAdminArea((String) lugar[4]);
        address.setCountryCode("ES");
        // The casts hold because the table's coordinates are double literals, which autobox to
        // Double in the Object array.
        address.setLatitude((Double) lugar[5]);
        address.setLongitude((Double) lugar[6]);
        return address;
    }

    /** The places whose name contains the text, ignoring case. */
    @Implementation
    protected List<Address> getFromLocationName(String nombre, int maximo) {
        List<Address> encontradas = new ArrayList<>();
        for (Object[] lugar : LUGARES) {
            // The size check caps results at maximo, so a zero or negative maximo gives an empty
            // list. An empty query matches every row, because contains("") is true.
            if (encontradas.size() < maximo && ((String) lugar[0]).toLowerCase(Locale.ROOT).contains(nombre.toLowerCase(Locale.ROOT))) {
                encontradas.add(direccion(lugar));
            }
        }
        return encontradas;
    }

    /** The nearest place, within about 2 km. */
    @Implementation
    protected List<Address> getFromLocation(double latitud, double longitud, int maximo) {
        List<Address> encontradas = new ArrayList<>();
        for (Object[] lugar : LUGARES) {
            // The 0.02 degree box is about 2 km of latitude. Because of break, at most one address
            // is returned whatever maximo is, and a maximo of zero or less returns none.
            if (Math.abs((Double) lugar[5] - latitud) < 0.02 && Math.abs((Double) lugar[6] - longitud) < 0.02 && maximo > 0) {
                encontradas.add(direccion(lugar));
                break;
            }
        }
        return encontradas;
    }
}

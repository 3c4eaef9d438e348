/*
 * Round-trips a string through the SDK's AES-128 helpers using a text key, and checks the
 * closest-match lookup on a list with one item.
 */
package com.draderen.raccsdk.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's cipher and string helpers, with Android's security providers. */
@RunWith(RobolectricTestRunner.class)
public class UtilidadesTest {

    @Test
    public void loCifradoConUnaClaveDeTextoSeDescifraConLaMisma() throws Exception {
        String cifrado = EncryptionUtils.encryptAES128("clave", "hola");

        assertEquals("hola", EncryptionUtils.decryptAES128("clave", cifrado));
    }

    @Test
    public void elUnicoNombreDeLaListaSeEncuentra() {
        // With a single candidate equal to the query, the index must be 0.
        assertEquals(0, StringUtils.getClosestMatchIndex("Barcelona", Arrays.asList("Barcelona")));
    }
}

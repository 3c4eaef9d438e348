/*
 * Part of the replacement servers (stubs/servidor): request and answer helpers shared by the
 * Quadre backend and the tow-truck SDK's hosts.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

final class Http {

    /** The data files, relative to the project's root. */
    static final Path DATOS = Paths.get("stubs", "servidor", "datos");

    private Http() {
    }

    static String leerDatos(String nombre) throws IOException {
        return new String(Files.readAllBytes(DATOS.resolve(nombre)), StandardCharsets.UTF_8);
    }

    static String cuerpo(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Decodes "a=1&b=2" (a query or a form body). */
    static Map<String, String> parametros(String texto) {
        Map<String, String> parametros = new HashMap<>();
        if (texto == null || texto.isEmpty()) {
            return parametros;
        }
        for (String par : texto.split("&")) {
            int igual = par.indexOf('=');
            String clave = igual < 0 ? par : par.substring(0, igual);
            String valor = igual < 0 ? "" : par.substring(igual + 1);
            parametros.put(URLDecoder.decode(clave, StandardCharsets.UTF_8), URLDecoder.decode(valor, StandardCharsets.UTF_8));
        }
        return parametros;
    }

    static Map<String, String> consulta(HttpExchange ex) {
        return parametros(ex.getRequestURI().getRawQuery());
    }

    static void responder(HttpExchange ex, int estado, String tipo, byte[] datos) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(estado, datos.length == 0 ? -1 : datos.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(datos);
        }
    }

    static void json(HttpExchange ex, int estado, Object json) throws IOException {
        responder(ex, estado, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void texto(HttpExchange ex, int estado, String tipo, String texto) throws IOException {
        responder(ex, estado, tipo + "; charset=utf-8", texto.getBytes(StandardCharsets.UTF_8));
    }
}

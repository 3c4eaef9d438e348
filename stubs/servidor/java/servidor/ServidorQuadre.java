/*
 * Replacement for the Quadre backend at http://ws.agrupacio.es (QuadreConstants), which can't be
 * reached here. It answers from the data files in stubs/servidor/datos and from the state it
 * keeps (which device has read which message), computing each answer from the request.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServidorQuadre {

    private final HttpServer servidor;
    /** Message ids read, per device. */
    private final Map<String, Set<Integer>> leidos = new HashMap<>();

    public ServidorQuadre(InetSocketAddress direccion) throws IOException {
        servidor = HttpServer.create(direccion, 0);
        servidor.createContext("/quadre/", this::atender);
    }

    public void arrancar() {
        servidor.start();
    }

    private void atender(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        try {
            if (ruta.equals("/quadre/secciones")) {
                Http.texto(ex, 200, "application/json", Http.leerDatos("secciones.json"));
            } else if (ruta.equals("/quadre/notificaciones")) {
                Http.json(ex, 200, listaNotificaciones(Http.consulta(ex)));
            } else if (ruta.equals("/quadre/notificaciones/leida")) {
                Http.json(ex, 200, marcarLeida(Http.consulta(ex)));
            } else if (ruta.equals("/quadre/banner.png")) {
                Http.responder(ex, 200, "image/png", Files.readAllBytes(Http.DATOS.resolve("banner.png")));
            } else {
                Http.texto(ex, 404, "text/plain", "No existe " + ruta);
            }
        } catch (JSONException | RuntimeException e) {
            Http.texto(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private static JSONObject respuesta(int resultado, String descripcion) throws JSONException {
        return new JSONObject().put("resultado", resultado).put("descripcion", descripcion);
    }

    /** Missing data answers 1 (device), 2 (company) or 3 (language); then 4 with messages, 5 none. */
    private synchronized JSONObject listaNotificaciones(Map<String, String> p) throws IOException, JSONException {
        String dispositivo = p.get("id_dispositivo");
        String empresa = p.get("id_empresa");
        String idioma = p.get("id_idioma");
        if (dispositivo == null || dispositivo.isEmpty()) {
            return respuesta(1, "Falta el dispositivo");
        }
        if (empresa == null || empresa.isEmpty()) {
            return respuesta(2, "Falta la empresa");
        }
        if (idioma == null || idioma.isEmpty()) {
            return respuesta(3, "Falta el idioma");
        }
        // The app sends "es_CA" for Catalan and the device's locale otherwise.
        String lengua = idioma.equals("es_CA") ? "ca" : "es";
        Set<Integer> leidosDispositivo = leidos.getOrDefault(dispositivo, new HashSet<>());
        JSONArray mensajes = new JSONArray();
        JSONArray todos = new JSONObject(Http.leerDatos("notificaciones.json")).getJSONArray("mensajes");
        for (int i = 0; i < todos.length(); i++) {
            JSONObject m = todos.getJSONObject(i);
            if (!m.getString("id_empresa").equals(empresa)) {
                continue;
            }
            int id = m.getInt("id_mensaje");
            mensajes.put(new JSONObject()
                    .put("id_mensaje", id)
                    .put("titulo", m.getJSONObject("titulo").getString(lengua))
                    .put("cuerpo", m.getJSONObject("cuerpo").getString(lengua))
                    .put("url", m.getString("url"))
                    .put("fecha", m.getString("fecha"))
                    .put("leido", leidosDispositivo.contains(id) ? 1 : 0));
        }
        if (mensajes.length() == 0) {
            return respuesta(5, "No hay mensajes");
        }
        return respuesta(4, mensajes.length() + " mensajes").put("mensajes", mensajes);
    }

    /** 0 when marked; 1 or 2 when the device or company is missing, 6 for an unknown message. */
    private synchronized JSONObject marcarLeida(Map<String, String> p) throws IOException, JSONException {
        String dispositivo = p.get("id_dispositivo");
        String empresa = p.get("id_empresa");
        if (dispositivo == null || dispositivo.isEmpty()) {
            return respuesta(1, "Falta el dispositivo");
        }
        if (empresa == null || empresa.isEmpty()) {
            return respuesta(2, "Falta la empresa");
        }
        int id;
        try {
            id = Integer.parseInt(p.get("id_mensaje"));
        } catch (NumberFormatException e) {
            return respuesta(6, "Mensaje desconocido");
        }
        JSONArray todos = new JSONObject(Http.leerDatos("notificaciones.json")).getJSONArray("mensajes");
        for (int i = 0; i < todos.length(); i++) {
            JSONObject m = todos.getJSONObject(i);
            if (m.getInt("id_mensaje") == id && m.getString("id_empresa").equals(empresa)) {
                leidos.computeIfAbsent(dispositivo, d -> new HashSet<>()).add(id);
                return respuesta(0, "Mensaje " + id + " leído");
            }
        }
        return respuesta(6, "Mensaje desconocido");
    }
}

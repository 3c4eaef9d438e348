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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServidorQuadre {

    private static final Pattern LUGARES = Pattern.compile("/quadre/lugares/(farmacias|gasolineras)");
    /** How far a place may be from the point asked about, in km. */
    private static final double RADIO_KM = 5;
    private static final Pattern DOCUMENTOS = Pattern.compile("/quadre/documentos/(\\w+\\.pdf)");
    private static final Pattern CATEGORIAS = Pattern.compile("/quadre/secciones/([^/]+)/categorias");
    private static final Pattern LIBRADORES = Pattern.compile(
            "/quadre/secciones/([^/]+)(?:/categorias/([^/]+))?(?:/subcategorias/([^/]+))?/libradores(?:/([^/]+))?");
    private static final Pattern OFICINAS = Pattern.compile("/quadre/oficinas(?:/([^/]+))?");
    private static final Pattern CENTROS = Pattern.compile("/quadre/centros/(medico|dental)/(informacion|especialidades)_(es|ca)\\.html");
    private static final Pattern LOGOS = Pattern.compile("/quadre/logos/(\\w+\\.png)");
    /** The fields of a provider that a list carries; its detail carries them all. */
    private static final String[] CAMPOS_LISTA = {"id", "nombreES", "nombreCA", "tipoVisualizacion", "direccionES", "telefono",
            "esCentro", "cp", "poblacion", "latitud", "longitud", "email", "citaPrevia"};

    private final HttpServer servidor;
    /** The push registration (the form fields it was posted with) of each device. */
    private final Map<String, JSONObject> registros = new HashMap<>();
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
        Matcher m;
        try {
            if (ruta.equals("/quadre/secciones")) {
                Http.texto(ex, 200, "application/json", Http.leerDatos("secciones.json"));
            } else if (ruta.equals("/quadre/notificaciones")) {
                Http.json(ex, 200, listaNotificaciones(Http.consulta(ex)));
            } else if (ruta.equals("/quadre/notificaciones/registro")) {
                registro(ex);
            } else if (ruta.equals("/quadre/notificaciones/leida")) {
                Http.json(ex, 200, marcarLeida(Http.consulta(ex)));
            } else if (ruta.equals("/quadre/talleres.xml")) {
                Http.texto(ex, 200, "application/xml", Http.leerDatos("talleres.xml"));
            } else if (ruta.equals("/quadre/banner.png")) {
                Http.responder(ex, 200, "image/png", Files.readAllBytes(Http.DATOS.resolve("banner.png")));
            } else if ((m = LUGARES.matcher(ruta)).matches()) {
                Map<String, String> p = Http.consulta(ex);
                Http.json(ex, 200, lugaresCerca(m.group(1), Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng"))));
            } else if (ruta.equals("/quadre/lugares/detalle")) {
                detalleLugar(ex, Http.consulta(ex).get("reference"));
            } else if ((m = DOCUMENTOS.matcher(ruta)).matches() && Files.exists(Http.DATOS.resolve(m.group(1)))) {
                // Asked for as a download, the document comes with the name to save it under.
                if (Http.consulta(ex).containsKey("descarga")) {
                    ex.getResponseHeaders().set("Content-disposition", "attachment; filename=\"" + m.group(1) + "\"");
                }
                Http.responder(ex, 200, "application/pdf", Files.readAllBytes(Http.DATOS.resolve(m.group(1))));
            } else if ((m = CATEGORIAS.matcher(ruta)).matches()) {
                JSONObject todas = new JSONObject(Http.leerDatos("categorias.json"));
                Http.json(ex, 200, new JSONObject().put("categorias", todas.optJSONArray(m.group(1)) != null ? todas.getJSONArray(m.group(1)) : new JSONArray()));
            } else if ((m = LIBRADORES.matcher(ruta)).matches()) {
                libradores(ex, "libradores.json", m.group(1), m.group(2), m.group(3), m.group(4));
            } else if ((m = OFICINAS.matcher(ruta)).matches()) {
                libradores(ex, "oficinas.json", null, null, null, m.group(1));
            } else if ((m = CENTROS.matcher(ruta)).matches()) {
                JSONObject centros = new JSONObject(Http.leerDatos("centros.json"));
                Http.texto(ex, 200, "text/html", centros.getJSONObject(m.group(1)).getJSONObject(m.group(2)).getString(m.group(3)));
            } else if ((m = LOGOS.matcher(ruta)).matches() && Files.exists(Http.DATOS.resolve("logos").resolve(m.group(1)))) {
                Http.responder(ex, 200, "image/png", Files.readAllBytes(Http.DATOS.resolve("logos").resolve(m.group(1))));
            } else {
                Http.texto(ex, 404, "text/plain", "No existe " + ruta);
            }
        } catch (JSONException | RuntimeException e) {
            Http.texto(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /**
     * The providers of a section, category and subcategory (each only when given), filtered by
     * the filtroNom query in either language's name; or, with an id, that provider's detail.
     */
    private static void libradores(HttpExchange ex, String datos, String seccion, String categoria, String subcategoria, String id)
            throws IOException, JSONException {
        String filtro = Http.consulta(ex).getOrDefault("filtroNom", "").toLowerCase(Locale.ROOT);
        JSONArray todos = new JSONObject(Http.leerDatos(datos)).getJSONArray("libradores");
        JSONArray lista = new JSONArray();
        for (int i = 0; i < todos.length(); i++) {
            JSONObject l = todos.getJSONObject(i);
            if ((seccion != null && !seccion.equals(l.optString("seccion")))
                    || (categoria != null && !categoria.equals(l.optString("categoria")))
                    || (subcategoria != null && !subcategoria.equals(l.optString("subcategoria")))) {
                continue;
            }
            if (id != null) {
                if (id.equals(l.getString("id"))) {
                    Http.json(ex, 200, l);
                    return;
                }
            } else if (l.getString("nombreES").toLowerCase(Locale.ROOT).contains(filtro)
                    || l.getString("nombreCA").toLowerCase(Locale.ROOT).contains(filtro)) {
                JSONObject resumen = new JSONObject();
                for (String campo : CAMPOS_LISTA) {
                    if (l.has(campo)) {
                        resumen.put(campo, l.get(campo));
                    }
                }
                lista.put(resumen);
            }
        }
        if (id != null) {
            Http.texto(ex, 404, "text/plain", "No existe " + id);
        } else {
            Http.json(ex, 200, new JSONObject().put("listaLibradores", lista));
        }
    }

    /** Great-circle distance in km. */
    private static double distanciaKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The places of that kind within RADIO_KM of the point, nearest first. */
    private static JSONObject lugaresCerca(String tipo, double lat, double lng) throws IOException, JSONException {
        JSONArray todos = new JSONObject(Http.leerDatos("lugares.json")).getJSONArray(tipo);
        List<JSONObject> cerca = new ArrayList<>();
        for (int i = 0; i < todos.length(); i++) {
            JSONObject l = todos.getJSONObject(i);
            if (distanciaKm(lat, lng, l.getDouble("lat"), l.getDouble("lng")) <= RADIO_KM) {
                cerca.add(l);
            }
        }
        cerca.sort(Comparator.comparingDouble(l -> distanciaKm(lat, lng, l.optDouble("lat"), l.optDouble("lng"))));
        JSONArray results = new JSONArray();
        for (JSONObject l : cerca) {
            results.put(new JSONObject()
                    .put("formatted_address", l.getString("formatted_address"))
                    .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", l.getDouble("lat")).put("lng", l.getDouble("lng"))))
                    .put("name", l.getString("name"))
                    .put("reference", l.getString("reference")));
        }
        return new JSONObject().put("results", results).put("status", cerca.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    private static void detalleLugar(HttpExchange ex, String referencia) throws IOException, JSONException {
        JSONObject lugares = new JSONObject(Http.leerDatos("lugares.json"));
        for (String tipo : new String[] {"farmacias", "gasolineras"}) {
            JSONArray todos = lugares.getJSONArray(tipo);
            for (int i = 0; i < todos.length(); i++) {
                JSONObject l = todos.getJSONObject(i);
                if (l.getString("reference").equals(referencia)) {
                    Http.json(ex, 200, new JSONObject().put("status", "OK").put("result", new JSONObject()
                            .put("name", l.getString("name"))
                            .put("formatted_phone_number", l.getString("formatted_phone_number"))));
                    return;
                }
            }
        }
        Http.json(ex, 200, new JSONObject().put("status", "NOT_FOUND"));
    }

    private static JSONObject respuesta(int resultado, String descripcion) throws JSONException {
        return new JSONObject().put("resultado", resultado).put("descripcion", descripcion);
    }

    /**
     * A POST stores the device's push registration from its form fields (device, token, company and
     * language required; 400 without them); a GET with id_dispositivo answers it back.
     */
    private synchronized void registro(HttpExchange ex) throws IOException, JSONException {
        if (ex.getRequestMethod().equals("GET")) {
            JSONObject registro = registros.get(Http.consulta(ex).get("id_dispositivo"));
            Http.json(ex, registro == null ? 404 : 200, registro == null ? respuesta(1, "Dispositivo no registrado") : registro);
            return;
        }
        Map<String, String> campos = Http.parametros(Http.cuerpo(ex));
        for (String obligatorio : new String[] {"id_dispositivo", "gcm_token", "id_empresa", "id_idioma"}) {
            if (campos.getOrDefault(obligatorio, "").isEmpty()) {
                Http.json(ex, 400, respuesta(1, "Falta " + obligatorio));
                return;
            }
        }
        registros.put(campos.get("id_dispositivo"), new JSONObject(campos));
        Http.json(ex, 200, respuesta(0, "Dispositivo registrado"));
    }

    /**
     * Missing data answers 1 (device), 2 (company) or 3 (language); then 4 with messages, 5 none.
     * A device registered for development notifications gets the development messages only, any
     * other device the rest.
     */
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
        JSONObject registro = registros.get(dispositivo);
        boolean desarrollo = registro != null && "1".equals(registro.optString("desarrollo"));
        JSONArray mensajes = new JSONArray();
        JSONArray todos = new JSONObject(Http.leerDatos("notificaciones.json")).getJSONArray("mensajes");
        for (int i = 0; i < todos.length(); i++) {
            JSONObject m = todos.getJSONObject(i);
            if (!m.getString("id_empresa").equals(empresa) || m.optBoolean("desarrollo") != desarrollo) {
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

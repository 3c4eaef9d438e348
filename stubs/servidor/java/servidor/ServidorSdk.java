/*
 * Replacement for the tow-truck SDK's hosts (https://api.example, https://service-api.example,
 * https://extranet.example), which can't be reached here. It keeps users, SMS codes, tokens and
 * services in memory and computes each answer from them. The SMS that a phone would receive is
 * written to target/sms/<phone>.txt (and logged), where the user's part reads it.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServidorSdk {

    /** The suffix that the SDK signs a service's expedient with to name its crane status. */
    private static final String CLAVE_EXTRANET = "EXTRANET_KEY_PLACEHOLDER";
    private static final Path BUZON_SMS = Paths.get("target", "sms");
    private static final Pattern SERVICIO = Pattern.compile("/api/v1/services/(\\d+)/(~cancel/|~rate/)?");
    private static final Pattern ESTADO = Pattern.compile("/estado-servicio/([0-9A-F]{32})/xml");
    /** Service states, as the SDK's ServiceStatus numbers them. */
    private static final int ABIERTO = 0, CANCELADO = 4;

    private final HttpsServer servidor;
    private final SecureRandom azar = new SecureRandom();
    /** Last code sent, per phone. */
    private final Map<String, String> codigos = new HashMap<>();
    /** The phone (user id) of each token. */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<Integer, JSONObject> servicios = new LinkedHashMap<>();
    /** The phone that requested each service. */
    private final Map<Integer, String> duenos = new HashMap<>();
    private int ultimoServicio;

    public ServidorSdk(InetSocketAddress direccion, Path almacen, char[] clave) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(almacen.toFile())) {
            ks.load(in, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clave);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        servidor = HttpsServer.create(direccion, 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
        servidor.createContext("/", this::atender);
    }

    public void arrancar() {
        servidor.start();
    }

    private static JSONObject error(String campo, String mensaje) throws JSONException {
        return new JSONObject().put(campo, new JSONArray().put(mensaje));
    }

    private synchronized void atender(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        String metodo = ex.getRequestMethod();
        try {
            Matcher estado = ESTADO.matcher(ruta);
            if (estado.matches() && metodo.equals("GET")) {
                estadoGrua(ex, estado.group(1));
            } else if (ruta.equals("/api/v1/sendcode/") && metodo.equals("POST")) {
                enviarCodigo(ex, new JSONObject(Http.cuerpo(ex)));
            } else if (ruta.equals("/api/v1/login/") && metodo.equals("POST")) {
                entrar(ex, new JSONObject(Http.cuerpo(ex)));
            } else if (ruta.startsWith("/api/v1/services/")) {
                String usuario = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Token ", ""));
                if (usuario == null) {
                    Http.json(ex, 401, error("detail", "Credenciales no válidas."));
                } else {
                    servicios(ex, usuario, ruta, metodo);
                }
            } else {
                Http.json(ex, 404, error("detail", "No encontrado."));
            }
        } catch (JSONException | NumberFormatException e) {
            Http.texto(ex, 400, "application/json", "{\"detail\":[" + JSONObject.quote("Petición incorrecta: " + e.getMessage()) + "]}");
        }
    }

    private void enviarCodigo(HttpExchange ex, JSONObject peticion) throws IOException, JSONException {
        String telefono = peticion.optString("phone");
        if (telefono.isEmpty() || peticion.optString("dni").isEmpty()) {
            Http.json(ex, 400, error(telefono.isEmpty() ? "phone" : "dni", "Este campo es obligatorio."));
            return;
        }
        String codigo = String.format(Locale.ROOT, "%04d", azar.nextInt(10000));
        codigos.put(telefono, codigo);
        Files.createDirectories(BUZON_SMS);
        String sms = "Su código de verificación es " + codigo;
        Files.write(BUZON_SMS.resolve(telefono + ".txt"), sms.getBytes(StandardCharsets.UTF_8));
        System.out.println("[SMS a " + telefono + "] " + sms);
        Http.json(ex, 200, new JSONObject());
    }

    private void entrar(HttpExchange ex, JSONObject peticion) throws IOException, JSONException {
        String telefono = peticion.optString("phone");
        String codigo = codigos.get(telefono);
        if (codigo == null || !codigo.equals(peticion.optString("code"))) {
            Http.json(ex, 400, error("detail", "El código no es correcto."));
            return;
        }
        codigos.remove(telefono);
        byte[] bytes = new byte[20];
        azar.nextBytes(bytes);
        String token = hex(bytes);
        tokens.put(token, telefono);
        Http.json(ex, 200, new JSONObject().put("user_id", telefono).put("token", token));
    }

    private void servicios(HttpExchange ex, String usuario, String ruta, String metodo) throws IOException, JSONException {
        if (ruta.equals("/api/v1/services/") && metodo.equals("GET")) {
            JSONArray lista = new JSONArray();
            for (Map.Entry<Integer, JSONObject> s : servicios.entrySet()) {
                if (usuario.equals(duenos.get(s.getKey()))) {
                    lista.put(s.getValue());
                }
            }
            Http.json(ex, 200, new JSONObject().put("services", lista));
            return;
        }
        if (ruta.equals("/api/v1/services/~create/") && metodo.equals("POST")) {
            JSONObject peticion = new JSONObject(Http.cuerpo(ex));
            int id = ++ultimoServicio;
            JSONObject servicio = new JSONObject()
                    .put("id", id)
                    .put("serviceId", "EXP-" + (System.currentTimeMillis() / 1000) + "-" + id)
                    .put("created", (int) (System.currentTimeMillis() / 1000))
                    .put("category", peticion.getInt("category"))
                    .put("latitude", Double.parseDouble(peticion.getString("latitude")))
                    .put("longitude", Double.parseDouble(peticion.getString("longitude")))
                    .put("address", peticion.optString("address"))
                    .put("status", ABIERTO)
                    .put("rating_status", 0);
            servicios.put(id, servicio);
            duenos.put(id, usuario);
            Http.json(ex, 201, servicio);
            return;
        }
        Matcher m = SERVICIO.matcher(ruta);
        JSONObject servicio = m.matches() ? servicios.get(Integer.valueOf(m.group(1))) : null;
        if (servicio == null || !usuario.equals(duenos.get(servicio.getInt("id")))) {
            Http.json(ex, 404, error("detail", "No encontrado."));
        } else if (m.group(2) == null && metodo.equals("GET")) {
            Http.json(ex, 200, servicio);
        } else if ("~cancel/".equals(m.group(2)) && metodo.equals("POST")) {
            if (servicio.getInt("status") != ABIERTO) {
                Http.json(ex, 400, error("detail", "El servicio ya no se puede cancelar."));
                return;
            }
            servicio.put("status", CANCELADO);
            Http.json(ex, 200, new JSONObject());
        } else if ("~rate/".equals(m.group(2)) && metodo.equals("POST")) {
            JSONObject valoracion = new JSONObject(Http.cuerpo(ex));
            servicio.put("rating_status", Integer.parseInt(valoracion.getString("rating_status")))
                    .put("rating", Integer.parseInt(valoracion.get("rating").toString()))
                    .put("rating_message", valoracion.optString("rating_message"));
            Http.json(ex, 200, new JSONObject());
        } else {
            Http.json(ex, 405, error("detail", "Método no permitido."));
        }
    }

    /**
     * The crane of an open service comes towards the customer at 40 km/h from 6 km north of them,
     * starting when the service was created; a cancelled service's crane is no longer active.
     */
    private void estadoGrua(HttpExchange ex, String hash) throws IOException, JSONException {
        for (JSONObject servicio : servicios.values()) {
            if (!md5(servicio.getString("serviceId") + CLAVE_EXTRANET).equals(hash)) {
                continue;
            }
            double lat = servicio.getDouble("latitude");
            double lng = servicio.getDouble("longitude");
            double minutos = (System.currentTimeMillis() / 1000.0 - servicio.getInt("created")) / 60;
            double km = Math.max(0, 6 - minutos * 40 / 60);
            String estado = servicio.getInt("status") == CANCELADO ? "FINISHED" : "ACTIVE";
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<servicio>"
                    + "<expedient_code>" + servicio.getString("serviceId") + "</expedient_code>"
                    + "<customer_lat_long>" + lat + "," + lng + "</customer_lat_long>"
                    + "<assistance_lat_long>" + (lat + km / 111.0) + "," + lng + "</assistance_lat_long>"
                    + "<eta>" + (int) Math.ceil(km * 60 / 40) + "</eta>"
                    + "<status>" + estado + "</status></servicio>";
            Http.texto(ex, 200, "application/xml", xml);
            return;
        }
        Http.texto(ex, 404, "text/plain", "Servicio desconocido");
    }

    private static String md5(String texto) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8))).toUpperCase(Locale.ROOT);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }
}

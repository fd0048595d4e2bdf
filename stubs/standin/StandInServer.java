package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the outside servers the app calls, in one small program on 127.0.0.1: the
 * certificate service (its CA is {@link StandInCa}; face verification and certificate by face in
 * {@link CertService}, under /umsp/), that CA's OCSP responder (POST /ocsp) and the
 * frame backend (loadLoginInfo: a plain sign-in stand-in handing out an instant-messaging user
 * signature). Endpoints are registered in the constructor; unknown paths answer 404. Every reply
 * carries a fixed Content-Length.
 */
public final class StandInServer {

    /** The port; the app's string resources name the same one. */
    public static final int PORT = 18080;

    /** One reply: HTTP status, content type and body. */
    public record Reply(int status, String type, byte[] body) {
        public static Reply json(int status, String text) {
            return new Reply(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers one request; body is the whole request body. */
    public interface Endpoint {
        Reply answer(HttpExchange exchange, byte[] body) throws Exception;
    }

    private static final byte[] SIG_SECRET = "stand-in frame backend secret".getBytes(StandardCharsets.UTF_8);

    private final Map<String, Endpoint> routes = new HashMap<>();
    /** The CA of the certificate-service endpoints; its certificates name this server's /ocsp. */
    private final StandInCa ca;

    private StandInServer(int port) {
        ca = new StandInCa(port);
        // Keys are a path, or a path + "?" + its exact query.
        AppService.register(routes);
        routes.put("/ocsp", (ex, body) -> new Reply(200, "application/ocsp-response", StandInCa.ocspAnswer(body)));
        routes.put("/elinb/openimmgmt/openimmgmt.action?frameControlSubmitFunction=loadLoginInfo", StandInServer::loadLoginInfo);
        CertService cert = new CertService(ca);
        routes.put("/umsp/GetTaskGUID", cert::taskGuid);
        routes.put("/umsp/GetTaskGUIDWithoutLogin", cert::taskGuid);
        routes.put("/umsp/FaceCompare", cert::faceCompare);
        routes.put("/umsp/ApplyCertByFaceRecognitionRealTime", cert::apply);
        routes.put("/umsp/DownloadCert", cert::download);
        routes.put("/umsp/SetSuccessStatus", cert::setSuccessStatus);
        routes.put("/umsp/GetPersonalInfo", cert::personalInfo);
        EntryService.register(routes, cert);
    }

    /** Starts the server on port and keeps it running; a port may be given as args[0]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("stand-in server on http://127.0.0.1:" + port);
    }

    /**
     * Starts the server on PORT unless something already listens there (it may be one started by
     * another classloader, e.g. Robolectric's sandbox).
     */
    public static synchronized void ensureStarted() {
        try {
            start(PORT);
        } catch (BindException e) {
            // already running
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StandInServer s = new StandInServer(port);
        server.createContext("/", s::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            URI uri = ex.getRequestURI();
            Endpoint e = routes.get(uri.getPath() + "?" + uri.getRawQuery());
            if (e == null) {
                e = routes.get(uri.getPath());
            }
            Reply r;
            try {
                r = e == null ? Reply.json(404, "{\"error\":\"not found\"}") : e.answer(ex, body);
            } catch (Exception x) {
                r = Reply.json(500, JSON.toJSONString(Map.of("error", String.valueOf(x))));
            }
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            ex.getResponseBody().write(r.body());
        } finally {
            ex.close();
        }
    }

    /** Frame backend: {"userID": ...} -> the instant-messaging sign-in data for that user. */
    private static Reply loadLoginInfo(HttpExchange ex, byte[] body) throws Exception {
        JSONObject in = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        String userID = in == null ? null : in.getString("userID");
        if (userID == null || userID.isEmpty()) {
            return Reply.json(400, "{\"error\":\"userID missing\"}");
        }
        JSONObject o = new JSONObject();
        o.put("sdkAppID", 1400000000);
        o.put("accountType", "36862");
        o.put("userID", userID);
        o.put("userSig", userSig(userID));
        return Reply.json(200, o.toJSONString());
    }

    /** Base64 of HMAC-SHA256 over userID with the server's secret. */
    static String userSig(String userID) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SIG_SECRET, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(userID.getBytes(StandardCharsets.UTF_8)));
    }
}

package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.StandInServer.Reply;

/**
 * Stand-in for the certificate service's face-verification endpoints: task GUIDs, face comparison,
 * certificate apply / download / installed status and the verified identity. Requests are POST
 * forms; replies {"returnCode": 0 or an error code, "returnMsg", "result": {...}}. A session is the
 * cookie SID. The face comparison is a plain stand-in: it passes when a photo comes for a task GUID
 * this server issued (each GUID once) and then hands out a signature (HMAC over GUID, name and ID
 * number) that the apply endpoint checks.
 */
final class CertService {

    private static final byte[] SECRET = "stand-in face comparison secret".getBytes(StandardCharsets.UTF_8);

    /** One certificate request. */
    private static final class Req {
        String name, id, deviceID, certType;
        byte[] p10;
        X509Certificate cert;
        boolean installed;
    }

    private final StandInCa ca;
    private final Set<String> tasks = ConcurrentHashMap.newKeySet();
    /** signature -> {name, ID number} whose face comparison passed */
    private final Map<String, String[]> verified = new ConcurrentHashMap<>();
    /** session -> {name, ID number} verified in it */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final Map<String, Req> requests = new ConcurrentHashMap<>();

    CertService(StandInCa ca) {
        this.ca = ca;
    }

    /** {} -> {taskGUID}; starts a session when there is none. */
    Reply taskGuid(HttpExchange ex, byte[] body) {
        session(ex);
        String guid = UUID.randomUUID().toString();
        tasks.add(guid);
        return ok(Map.of("taskGUID", guid));
    }

    /** {taskGUID, personName, personID, photo, idPhoto} -> {signature}, or -16 (task not issued), -24 (no photo). */
    Reply faceCompare(HttpExchange ex, byte[] body) throws Exception {
        Map<String, String> f = form(body);
        String guid = f.getOrDefault("taskGUID", "");
        if (f.getOrDefault("photo", "").isEmpty()) {
            return fail(-24, "没有人脸照片");
        }
        if (!tasks.remove(guid)) {
            return fail(-16, "流水号无效");
        }
        String name = f.getOrDefault("personName", "");
        String id = f.getOrDefault("personID", "");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
        String sig = Base64.getEncoder().encodeToString(mac.doFinal((guid + "|" + name + "|" + id).getBytes(StandardCharsets.UTF_8)));
        verified.put(sig, new String[] {name, id});
        return ok(Map.of("signature", sig));
    }

    /** {personName, paperNO, p10, deviceID, signature, certType, ...} -> {requestNumber}; the signature must be of that person. */
    Reply apply(HttpExchange ex, byte[] body) throws Exception {
        Map<String, String> f = form(body);
        String[] who = verified.get(f.getOrDefault("signature", ""));
        if (who == null || !who[0].equals(f.get("personName")) || !who[1].equals(f.get("paperNO"))) {
            return fail(1, "人脸识别签名无效");
        }
        sessions.put(session(ex), who);
        return ok(Map.of("requestNumber", request(who[0], who[1], f.getOrDefault("deviceID", ""),
                f.getOrDefault("certType", ""), f.getOrDefault("p10", ""))));
    }

    /** Keeps a request for the person (name, ID number) and returns its number. */
    String request(String name, String id, String deviceID, String certType, String p10) {
        Req r = new Req();
        r.name = name;
        r.id = id;
        r.deviceID = deviceID;
        r.certType = certType;
        r.p10 = Base64.getMimeDecoder().decode(p10);
        String number = UUID.randomUUID().toString().replace("-", "");
        requests.put(number, r);
        return number;
    }

    /**
     * {requestNumber, p10 optional} -> {userCert, certChain (the CA certificate as PKCS#7), encCert "",
     * encKey "", encAlgorithm ""}; issued once per request to the verified person, SM2 when certType ends in
     * "_SM2", else RSA; issued anew for a p10 sent (the request downloaded for a new key pair).
     */
    Reply download(HttpExchange ex, byte[] body) throws Exception {
        Map<String, String> f = form(body);
        Req r = requests.get(f.getOrDefault("requestNumber", ""));
        if (r == null) {
            return fail(1, "申请不存在");
        }
        boolean sm2 = r.certType.endsWith("_SM2");
        synchronized (r) {
            if (r.cert == null || f.containsKey("p10")) {
                r.cert = ca.issueFromPkcs10(f.containsKey("p10") ? Base64.getMimeDecoder().decode(f.get("p10")) : r.p10, sm2, r.name, Map.of("1.2.156.10260.4.1.1", "SF" + r.id, "1.2.156.112570.12.102", r.deviceID));
            }
        }
        Map<String, Object> res = new HashMap<>();
        res.put("userCert", Base64.getEncoder().encodeToString(r.cert.getEncoded()));
        res.put("certChain", sm2 ? StandInCa.pkcs7(StandInCa.SM2_CA_CERT) : StandInCa.chainPkcs7());
        res.put("encCert", "");
        res.put("encKey", "");
        res.put("encAlgorithm", "");
        return ok(res);
    }

    /** {requestNumber, clientOSType, clientOSDesc, media} -> {}; the certificate must have been downloaded. */
    Reply setSuccessStatus(HttpExchange ex, byte[] body) throws Exception {
        Req r = requests.get(form(body).getOrDefault("requestNumber", ""));
        if (r == null || r.cert == null) {
            return fail(1, "证书未下载");
        }
        r.installed = true;
        return ok(Map.of());
    }

    /** {} -> {status 2, identityCode, name} of the identity verified in this session. */
    Reply personalInfo(HttpExchange ex, byte[] body) {
        String[] who = sessions.get(session(ex));
        if (who == null) {
            return fail(1, "尚未实名认证");
        }
        return ok(Map.of("status", 2, "identityCode", who[1], "name", who[0]));
    }

    /** The session id from the cookie SID; a new one is set when there is none. */
    static String session(HttpExchange ex) {
        for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : c.split(";")) {
                String p = part.trim().replace("\"", "");
                if (p.startsWith("SID=")) {
                    return p.substring(4);
                }
            }
        }
        String sid = UUID.randomUUID().toString();
        ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
        return sid;
    }

    static Map<String, String> form(byte[] body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    static Reply ok(Map<String, ?> result) {
        JSONObject o = new JSONObject();
        o.put("returnCode", 0);
        o.put("returnMsg", "成功");
        o.put("result", result);
        return Reply.json(200, o.toJSONString());
    }

    static Reply fail(int code, String msg) {
        JSONObject o = new JSONObject();
        o.put("returnCode", code);
        o.put("returnMsg", msg);
        return Reply.json(200, o.toJSONString());
    }
}

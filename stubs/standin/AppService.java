package standin;

import static standin.CertService.fail;
import static standin.CertService.form;
import static standin.CertService.ok;
import static standin.CertService.session;

import com.alderel.javasafeengine;
import com.alderel.sm2utils.JSm2Utils;
import com.sun.net.httpserver.HttpExchange;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.SignedData;

import standin.StandInServer.Endpoint;
import standin.StandInServer.Reply;

/**
 * Stand-in for the certificate service's application and account endpoints. Requests are POST
 * forms; replies {"returnCode": 0 or an error code, "returnMsg", "result": {...}}. GetAppInfo knows
 * a small fixed set of applications by appID. LoginEx / LogoutEx are a plain sign-in stand-in: an
 * account's first sign-in sets its password hash (Base64 SHA-1), later ones must give the same; the
 * session is the cookie SID. UploadCertRecord keeps the record of a certificate use when the app is
 * known and the signature is a PKCS#7 carrying the certificate of that serial that verifies over
 * the message.
 */
final class AppService {

    private static final String[] FIELDS = {"name", "visibility", "description", "contactPerson", "contactPhone",
            "contactEmail", "assignTime"};
    /** appID -> the FIELDS */
    private static final Map<String, String[]> APPS = Map.of(
            "00000000-0000-0000-0000-000000000001", new String[] {"移证通", "1", "移动数字证书", "王工", "021-60000001",
                    "app1@example.cn", "2019-01-01 00:00:00"},
            "00000000-0000-0000-0000-000000000002", new String[] {"上海诚信网", "1", "公共信用信息服务", "李工",
                    "021-60000002", "app2@example.cn", "2019-03-01 00:00:00"},
            "00000000-0000-0000-0000-000000000006", new String[] {"网上办事大厅", "1", "政务服务", "赵工",
                    "021-60000006", "app6@example.cn", "2020-06-01 00:00:00"},
            "00000000-0000-0000-0000-000000000007", new String[] {"社保卡服务", "0", "社会保障卡服务", "钱工",
                    "021-60000007", "app7@example.cn", "2021-01-01 00:00:00"});

    /** account name -> password hash */
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** session -> account signed in */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final List<Map<String, String>> records = Collections.synchronizedList(new ArrayList<>());

    static void register(Map<String, Endpoint> routes) {
        AppService s = new AppService();
        routes.put("/umsp/GetAppInfo", s::appInfo);
        routes.put("/umsp/LoginEx", s::login);
        routes.put("/umsp/LogoutEx", s::logout);
        routes.put("/umsp/UploadCertRecord", s::uploadCertRecord);
    }

    /** {appID} -> {appID, FIELDS...}, or 1 (unknown app). */
    private Reply appInfo(HttpExchange ex, byte[] body) {
        String id = form(body).getOrDefault("appID", "");
        String[] app = APPS.get(id);
        if (app == null) {
            return fail(1, "应用不存在");
        }
        Map<String, String> r = new HashMap<>();
        r.put("appID", id);
        for (int i = 0; i < FIELDS.length; i++) {
            r.put(FIELDS[i], app[i]);
        }
        return ok(r);
    }

    /** {AccountName, PwdHash} -> {accountName}, or 1 (missing or not a SHA-1 hash), 2 (wrong password). */
    private Reply login(HttpExchange ex, byte[] body) {
        Map<String, String> f = form(body);
        String name = f.getOrDefault("AccountName", "");
        String hash = f.getOrDefault("PwdHash", "");
        int len;
        try {
            len = Base64.getDecoder().decode(hash).length;
        } catch (IllegalArgumentException e) {
            len = 0;
        }
        if (name.isEmpty() || len != 20) {
            return fail(1, "账户名或密码摘要无效");
        }
        String known = accounts.putIfAbsent(name, hash);
        if (known != null && !known.equals(hash)) {
            return fail(2, "密码错误");
        }
        sessions.put(session(ex), name);
        return ok(Map.of("accountName", name));
    }

    /** {} -> {}, or 1016 when the session has no account signed in. */
    private Reply logout(HttpExchange ex, byte[] body) {
        return sessions.remove(session(ex)) == null ? fail(1016, "用户未登录") : ok(Map.of());
    }

    /**
     * {reqAppID, certSN, bizType, bizTime, message, msgSignature, msgSignatureAlgorithm} -> {recordID},
     * or 1 (unknown app), 3 (msgSignature is not a PKCS#7 of certSN's certificate over message).
     */
    private Reply uploadCertRecord(HttpExchange ex, byte[] body) {
        Map<String, String> f = form(body);
        if (!APPS.containsKey(f.getOrDefault("reqAppID", ""))) {
            return fail(1, "应用不存在");
        }
        boolean good;
        try {
            byte[] p7 = Base64.getMimeDecoder().decode(f.get("msgSignature"));
            byte[] cert = SignedData.getInstance(ContentInfo.getInstance(p7).getContent()).getCertificates()
                    .getObjectAt(0).toASN1Primitive().getEncoded();
            X509Certificate x509 = JSm2Utils.getX509CertFromBuffer(Base64.getEncoder().encodeToString(cert));
            good = x509.getSerialNumber().equals(new BigInteger(f.get("certSN"), 16))
                    && javasafeengine.verifyP7Signature(p7, f.get("message").getBytes(StandardCharsets.UTF_8), x509);
        } catch (Exception e) {
            good = false;
        }
        if (!good) {
            return fail(3, "签名无效");
        }
        records.add(f);
        return ok(Map.of("recordID", records.size()));
    }
}

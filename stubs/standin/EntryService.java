package standin;

import com.alderel.javasafeengine;
import com.alderel.sm2utils.JSm2Utils;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.pkcs.ContentInfo;
import org.spongycastle.asn1.pkcs.SignedData;

import static standin.CertService.fail;
import static standin.CertService.form;
import static standin.CertService.ok;

import standin.StandInServer.Reply;

/**
 * Stand-in for the servers behind the SDK entry (com.alderel.umplus.dao.MainActivity): the app
 * licence server (it always refuses), the app's sign-in (TPA: a plain sign-in stand-in handing out a
 * login request per account and, for it, a token), the certificate service's apply and request list
 * for a signed-in account (the requests are kept and downloaded by {@link CertService}), and a scan
 * service (the serviceUrl of a QR code) that accepts a scanned login / signature only when the
 * signature checks out against the posted cert. POST forms; replies as CertService's.
 */
final class EntryService {

    /** loginRequest -> account it was issued for (each used once) */
    private final Map<String, String> loginRequests = new ConcurrentHashMap<>();
    /** tokenID -> account */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** account -> its cert requests, as listed */
    private final Map<String, List<Map<String, String>>> certRequests = new ConcurrentHashMap<>();
    /** The certificate service: it keeps the requests and downloads their certs. */
    private final CertService certService;

    private EntryService(CertService certService) {
        this.certService = certService;
    }

    /** Puts this service's endpoints in the server's route table. */
    static void register(Map<String, StandInServer.Endpoint> routes, CertService certService) {
        EntryService s = new EntryService(certService);
        routes.put("/umsp/GetAppLicence", s::licence);
        routes.put("/umsp/GetTPALoginRequest", s::loginRequest);
        routes.put("/umsp/LoginFromTPA", s::login);
        routes.put("/umsp/UserLogout", s::logout);
        routes.put("/umsp/ApplyCert", s::apply);
        routes.put("/umsp/GetCertInfoList", s::list);
        routes.put("/umsp/ScanService", s::scan);
    }

    /** The licence server: no licence is ever granted. */
    Reply licence(HttpExchange ex, byte[] body) {
        return fail(10025, "应用未获授权许可");
    }

    /** {accountUID} -> {loginRequest} */
    Reply loginRequest(HttpExchange ex, byte[] body) {
        String account = form(body).getOrDefault("accountUID", "");
        if (account.isEmpty()) {
            return fail(1, "账户不能为空");
        }
        String request = UUID.randomUUID().toString();
        loginRequests.put(request, account);
        return ok(Map.of("loginRequest", request));
    }

    /** {accountUID, loginRequest, signature, appPackageName, ...} -> {tokenID: Base64 of "app&account&n"} */
    Reply login(HttpExchange ex, byte[] body) {
        Map<String, String> f = form(body);
        String account = f.getOrDefault("accountUID", "");
        if (!account.equals(loginRequests.remove(f.getOrDefault("loginRequest", "")))
                || f.getOrDefault("signature", "").isEmpty()) {
            return fail(2, "登录请求无效");
        }
        String token = Base64.getEncoder().encodeToString((f.getOrDefault("appPackageName", "") + "&" + account
                + "&" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8));
        tokens.put(token, account);
        return ok(Map.of("tokenID", token));
    }

    /** {tokenID} -> {} ends the sign-in */
    Reply logout(HttpExchange ex, byte[] body) {
        return tokens.remove(form(body).getOrDefault("tokenID", "")) == null ? fail(3, "登录令牌无效") : ok(Map.of());
    }

    /** {tokenID, commonName, paperType, paperNo, certType, p10, deviceID, ...} -> {requestNumber} */
    Reply apply(HttpExchange ex, byte[] body) {
        Map<String, String> f = form(body);
        String account = tokens.get(f.getOrDefault("tokenID", ""));
        if (account == null) {
            return fail(3, "登录令牌无效");
        }
        String number = certService.request(f.getOrDefault("commonName", ""), f.getOrDefault("paperNo", ""),
                f.getOrDefault("deviceID", ""), f.getOrDefault("certType", ""), f.getOrDefault("p10", ""));
        certRequests.computeIfAbsent(account, a -> new ArrayList<>()).add(Map.of("requestNumber", number,
                "commonName", f.getOrDefault("commonName", ""), "certType", f.getOrDefault("certType", ""),
                "paperNo", f.getOrDefault("paperNo", "")));
        return ok(Map.of("requestNumber", number));
    }

    /** {tokenID} -> {certList: [{requestNumber, commonName, certType, paperNo}]} */
    Reply list(HttpExchange ex, byte[] body) {
        String account = tokens.get(form(body).getOrDefault("tokenID", ""));
        if (account == null) {
            return fail(3, "登录令牌无效");
        }
        return ok(Map.of("certList", certRequests.getOrDefault(account, List.of())));
    }

    /**
     * The scan service: {bizSN, actionName, message, signature, cert}. A signature is a plain
     * SHA256withRSA signature of the message, or PKCS#7 signatures (comma-separated) of the message or
     * of its comma-separated parts; a decrypted message (EnvelopeDecrypt) must not be empty.
     */
    Reply scan(HttpExchange ex, byte[] body) throws Exception {
        Map<String, String> f = form(body);
        String message = f.getOrDefault("message", "");
        String signature = f.getOrDefault("signature", "");
        if ("EnvelopeDecrypt".equals(f.get("actionName"))) {
            return signature.isEmpty() ? fail(4, "解密结果为空") : ok(Map.of("bizSN", f.getOrDefault("bizSN", "")));
        }
        X509Certificate cert = JSm2Utils.getX509CertFromBuffer(f.getOrDefault("cert", ""));
        List<String> parts = List.of(message.split(","));
        boolean valid = !signature.isEmpty();
        for (String s : signature.split(",")) {
            byte[] sig = Base64.getDecoder().decode(s);
            byte[] content = content(sig);
            valid &= content == null ? javasafeengine.verifyMessage(message.getBytes(StandardCharsets.UTF_8), sig, cert)
                    : (message.equals(new String(content, StandardCharsets.UTF_8))
                            || parts.contains(new String(content, StandardCharsets.UTF_8)))
                            && javasafeengine.verifyP7Signature(sig, content, cert);
        }
        return valid ? ok(Map.of("bizSN", f.getOrDefault("bizSN", ""))) : fail(4, "签名验证失败");
    }

    /** The signed content of a PKCS#7 SignedData, null when sig is not one. */
    private static byte[] content(byte[] sig) {
        try {
            return ASN1OctetString.getInstance(SignedData.getInstance(ContentInfo.getInstance(sig).getContent())
                    .getContentInfo().getContent()).getOctets();
        } catch (RuntimeException e) {
            return null;
        }
    }
}

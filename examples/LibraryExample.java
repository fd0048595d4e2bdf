import com.alderel.Sdbi;
import com.alderel.shcaOcsp;
import com.alibaba.fastjson.JSONObject;
import com.zenvoria.essc.ca.base.HttpHelper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

import standin.StandInCa;
import standin.StandInServer;

/** The library calls, against the stand-in server on 127.0.0.1 (started here if it is not running). */
public class LibraryExample {

    public static void main(String[] args) throws Exception {
        StandInServer.ensureStarted();
        String server = "http://127.0.0.1:" + StandInServer.PORT;

        // Sdbi: a 64-bit block cipher with a 16-byte key.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        Sdbi sdbi = new Sdbi();
        byte[] encrypted = sdbi.SDBIEncryptData("证书口令".getBytes(StandardCharsets.UTF_8), key);
        System.out.println("Sdbi round trip: " + new String(sdbi.SDBIDecryptData(encrypted, key), StandardCharsets.UTF_8));

        // shcaOcsp: a certificate from the stand-in CA, whose AIA names the server's OCSP responder.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        X509Certificate cert = new StandInCa(StandInServer.PORT).issue(generator.generateKeyPair().getPublic(), "张三", Map.of());
        String certBase64 = Base64.getEncoder().encodeToString(cert.getEncoded());
        System.out.println("OCSP check: " + shcaOcsp.check(certBase64, StandInCa.CA_CERT_BASE64));

        // HttpHelper: the frame backend's sign-in data for a user.
        JSONObject request = new JSONObject();
        request.put("userID", "user-1");
        System.out.println("submitFunction: " + HttpHelper.submitFunction(server + "/elinb/openimmgmt/openimmgmt.action", "loadLoginInfo", request));
        System.exit(0);
    }
}

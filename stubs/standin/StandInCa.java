package standin;

import com.alderel.sm2utils.JSm2Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERUTF8String;
import org.spongycastle.asn1.ocsp.CertID;
import org.spongycastle.asn1.ocsp.OCSPRequest;
import org.spongycastle.asn1.ocsp.Request;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.AccessDescription;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.AuthorityInformationAccess;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.spongycastle.cert.ocsp.CertificateID;
import org.spongycastle.cert.ocsp.CertificateStatus;
import org.spongycastle.cert.ocsp.OCSPRespBuilder;
import org.spongycastle.cert.ocsp.RespID;
import org.spongycastle.cert.ocsp.UnknownStatus;
import org.spongycastle.cms.CMSAbsentContent;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

/**
 * Stand-in for the certificate authority behind the certificate service the app calls, and for
 * its OCSP responder. A real small CA: one fixed RSA key pair and self-signed certificate (made
 * once, embedded below, valid until the end of 2046; the app ships the same CA certificate) sign
 * X.509 v3 user certificates. Each carries an AIA extension whose first entry is the OCSP address
 * {@code http://127.0.0.1:<port>/ocsp}, and the extra extensions asked for, each as a DER UTF8String
 * (identity "SF" + ID number in 1.2.156.10260.4.1.1, device ID in 1.2.156.112570.12.102).
 * SM2 requests get SM2 certificates, signed SM3withSM2 by a second fixed CA key (made the same way).
 * The responder answers as the CA whose name hash the request's first CertID carries (the SM2 CA
 * signs SM3withSM2, the RSA CA SHA256withRSA, each sending its own certificate), by serial number
 * alone: good for a serial either CA issued, unknown otherwise.
 */
public final class StandInCa {

    /** The CA certificate, DER in Base64. */
    public static final String CA_CERT_BASE64 = "MIIDMTCCAhmgAwIBAgIBATANBgkqhkiG9w0BAQsFADA6MRkwFwYDVQQDDBBTdGFuZC1pbiBUZXN0IENBMRAwDgYDVQQKDAdz"
            + "dGFuZGluMQswCQYDVQQGEwJDTjAeFw0yNjAxMDEwMDAwMDBaFw00NjEyMzEyMzU5NTlaMDoxGTAXBgNVBAMMEFN0YW5kLWlu"
            + "IFRlc3QgQ0ExEDAOBgNVBAoMB3N0YW5kaW4xCzAJBgNVBAYTAkNOMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA"
            + "rwF7cA8Ij9Hr+ddo24h8gf+iNQ3F6RJMKOKqQOv94/Rsv4x2bZRXHbo+ASNpW7+VitfXlNQF3aR6s9Eg69ij786yP1u00sez"
            + "xraeUhD7KV7luedygZXtl3QCNnbrkGdxhD+Ao0xn2vlKCRLvP/ZhbV+9ARjun4nEVqNR2kaR6Y7/1PZ3GSFd9+ZN6cAMtjT2"
            + "kXZ/b1bwnN/5wA0r7OTbe8zIDKL5CYjESYfdJSk8q+mVXjtoNN4np+YqoASDy5LEdobE3L4Y+5dzE1qVIwV/PLCf/cq6Q4LT"
            + "bb60mpc1MfMnGVxIJYpVzTnWkdV6s4tQZML0CVP07iSOKp7LcfWRoQIDAQABo0IwQDAPBgNVHRMBAf8EBTADAQH/MA4GA1Ud"
            + "DwEB/wQEAwIBhjAdBgNVHQ4EFgQU0jlGwaO2Vb1GFJyWTnHQRK/DUi0wDQYJKoZIhvcNAQELBQADggEBABC5xsE55WVRJ6wm"
            + "LMudzrdWZz2YoWFUuFY3tGNQYpnmUVczRnGB3omhzPu+VaLI19POQL42ApPFi1TPAgVqSuai8JOlxKZD6jd3YovdZgekCH2O"
            + "RnZKQ8f8SiljSZP0f2nkRBHypbVw80lMHqhyFBYevxDTlXjsB5WNIHKZHFUA6kAWmhIG7Q9Y9uWnKVkcjb8a80H9ChbhR+MC"
            + "1TNowAWLRYMxROJFn5y+53pRn27EsQYWOqKbXFW0HrkBs5xgjYSVuNoXuXL9AQqPil7YUJhWUdkDoruagzxIJIgnLBnKXGHM"
            + "IVnAbTl6HP1ywq3doVmcpP5CTX/E7iTWC/Mfz/Y=";

    /** The CA private key, PKCS#8 DER in Base64. */
    private static final String CA_KEY_BASE64 = "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQCvAXtwDwiP0ev512jbiHyB/6I1DcXpEkwo4qpA6/3j9Gy/"
            + "jHZtlFcduj4BI2lbv5WK19eU1AXdpHqz0SDr2KPvzrI/W7TSx7PGtp5SEPspXuW553KBle2XdAI2duuQZ3GEP4CjTGfa+UoJ"
            + "Eu8/9mFtX70BGO6ficRWo1HaRpHpjv/U9ncZIV335k3pwAy2NPaRdn9vVvCc3/nADSvs5Nt7zMgMovkJiMRJh90lKTyr6ZVe"
            + "O2g03ien5iqgBIPLksR2hsTcvhj7l3MTWpUjBX88sJ/9yrpDgtNtvrSalzUx8ycZXEglilXNOdaR1Xqzi1BkwvQJU/TuJI4q"
            + "nstx9ZGhAgMBAAECggEAAXyj7Ke/CxBFtsykCh30r1rReS2L13spoR0MZOLwaDj32dCG4s9UZmbyPwqayv4Tpl9nOC8tOdTr"
            + "ezbBFqnjei6NlITaImKSmiML8S7uYFuLXH8NObFBOJTCbk2oOpTLacwLku+bsAhHTxCNbnPgn+gU5DMO13WJYNJQSChKdfNW"
            + "y67xFXh/Rko8KKj7WAK4Owh429IyXpVATTT5WnwgPXluhsGUWDrdID3A9x9I/LCatUQbdlJ3CDPMgJlmPKbh9zNL4g8Bf+0K"
            + "3cat+NhnbJ5k6FWh+NGplJ/U6v57tZDwCyvPIi40/1GBlXoMnwQZotlXH/5ipjkUsH3HvzSMgQKBgQDRplfLvo6+LNbcDXKg"
            + "I0ZlgEY/2q4C9+FMU02mAWbDpr2rfGoFj8EM0A8KIgn8xaJr7RPNDTQqr60BWeTpeCS5nBim+uQJvk+BmqvWOF96IMu7PIQR"
            + "qDRlqdXUAsG3tphI+cXljf1cISebeRptkqz+EOaZSkLeTy9UaUdtKvye4QKBgQDVsmAiVAM9IQCVZYE7RKhI8Ol+v8P+yR3h"
            + "FLE+KKZrdmJp+ajxQ7hS0zWMAfGY0SxXcuf/L2YCwS/1SB9kDPlhvQdZzcnTgIBjWGu8k95NgrvgbQGrL7CEyzhPY5xFgxpz"
            + "aLpsIwR1tZwPXqr43nJD+8UmCVeJzGWl/tkcte0KwQKBgFGiUwd78PsuXI+dEOg4NB4r367XiPCQ8wKUYWTloM1IbQyMSoBV"
            + "5JcHoQOSE4+AqWkbDJ3IqWqBs30WMuOSK8K2fIbwpMECgNT3lDe7Bbp5cLs8qjRx6c04X5HJbQMLL6sizyM+scwhANoyQs8t"
            + "0PyxOgmwd+82qDhXMj/ZADshAoGBANQJfiIRwnTxPib+5M/uPBzEDqtZlBxHaoJfic7nftm6ScRlmSBr1YU5VTRq6VJ8msba"
            + "mSA347xv/CohOiSISxqT+as96jkWlE3++kfPYRD/23PANZuqYjghfOopKHJAuAozrGaICHDTltoZUQRHlJGoS+KF+nocee/P"
            + "g5ZdXasBAoGBAIK/fO59y/SYtpSzUKdxafHbAw8Ft/95dodi9WmpSE4cLcQVKan3ms0iGS79rv4IrZrbZ83wPdaDUMj4o13+"
            + "n3ZBXMgNkF+aUxb/YmjA1weSnT78Y3+XJDr39o70BguWrYTIZZxMQBEUDtBmPNb40oP6Ho7zmwhPzBcG9cCVUekV";

    /** The SM2 CA certificate (self-signed SM3withSM2, valid until the end of 2046), DER in Base64. */
    public static final String SM2_CA_CERT_BASE64 = "MIIBjjCCATSgAwIBAgIBATAKBggqgRzPVQGDdTA+MR0wGwYDVQQDDBRTdGFuZC1pbiBUZXN0IFNNMiBDQTEQMA4GA1UECgwHc3Rh"
            + "bmRpbjELMAkGA1UEBhMCQ04wHhcNMjYwMTAxMDAwMDAwWhcNNDYxMjMxMjM1OTU5WjA+MR0wGwYDVQQDDBRTdGFuZC1pbiBUZXN0"
            + "IFNNMiBDQTEQMA4GA1UECgwHc3RhbmRpbjELMAkGA1UEBhMCQ04wWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATPYpvyK5zmgfyJ"
            + "Ka4U+ckU4xq7CZM4EQY0x5l4+3ROVxU4Cqfj4B2W2yp1b4SSI9C1uI98z1Gkwi5Y5NlJ/nRXoyMwITAPBgNVHRMBAf8EBTADAQH/"
            + "MA4GA1UdDwEB/wQEAwIBBjAKBggqgRzPVQGDdQNIADBFAiEAmMIL/kDsZ+WyHoxl4+rLnleO5rHf07r8G9Rhe12TMW4CIDkNRN1j"
            + "gP/LA73VlZcPoJ15S1xYhhKR3sCxxGGQkOcp";

    /** The SM2 CA private key d, hex. */
    private static final BigInteger SM2_CA_KEY = new BigInteger("468cd42ad39228df927f55f076d28e30ef184f410056d127dc27607230b9ec23", 16);

    public static final X509Certificate CA_CERT;
    public static final X509Certificate SM2_CA_CERT;
    private static final X509CertificateHolder SM2_CA_HOLDER;
    private static final X509CertificateHolder CA_HOLDER;
    /** SHA-1 of the SM2 CA's name, as an OCSP CertID carries it. */
    private static final byte[] SM2_CA_NAME_HASH;
    private static final PrivateKey CA_KEY;
    private static final long DAY = 24L * 3600 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Serials this CA issued (one set for all instances, which share the CA key; one per class loader). */
    private static final Set<BigInteger> ISSUED = ConcurrentHashMap.newKeySet();

    static {
        try {
            byte[] der = Base64.getDecoder().decode(CA_CERT_BASE64);
            CA_CERT = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            CA_HOLDER = new X509CertificateHolder(der);
            SM2_CA_CERT = JSm2Utils.getX509CertFromBuffer(SM2_CA_CERT_BASE64);
            SM2_CA_HOLDER = new X509CertificateHolder(Base64.getDecoder().decode(SM2_CA_CERT_BASE64));
            SM2_CA_NAME_HASH = MessageDigest.getInstance("SHA-1").digest(SM2_CA_HOLDER.getSubject().getEncoded());
            CA_KEY = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(CA_KEY_BASE64)));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final String ocspUrl;

    /** A CA whose certificates name http://127.0.0.1:port/ocsp as their OCSP address. */
    public StandInCa(int port) {
        ocspUrl = "http://127.0.0.1:" + port + "/ocsp";
    }

    /** Issues a certificate for subjectKey with subject CN=subjectCN. extraExtensions: OID -> text. */
    public X509Certificate issue(PublicKey subjectKey, String subjectCN, Map<String, String> extraExtensions) throws Exception {
        return issue(cn(subjectCN), SubjectPublicKeyInfo.getInstance(subjectKey.getEncoded()), extraExtensions, false);
    }

    /**
     * Issues a certificate with subject CN=subjectCN for the key of a PKCS#10 request (DER) after
     * checking its signature. sm2: the request must be SM3withSM2 signed, and the SM2 CA signs.
     */
    public X509Certificate issueFromPkcs10(byte[] pkcs10Der, boolean sm2, String subjectCN, Map<String, String> extraExtensions) throws Exception {
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(pkcs10Der);
        boolean valid = sm2 ? JSm2Utils.SM3_WITH_SM2.equals(csr.getSignatureAlgorithm().getAlgorithm().getId())
                && JSm2Utils.verify(csr.getSubjectPublicKeyInfo().getPublicKeyData().getBytes(),
                        csr.toASN1Structure().getCertificationRequestInfo().getEncoded(ASN1Encoding.DER), csr.getSignature())
                : csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()));
        if (!valid) {
            throw new IllegalArgumentException("PKCS#10 signature does not verify");
        }
        return issue(cn(subjectCN), csr.getSubjectPublicKeyInfo(), extraExtensions, sm2);
    }

    private static X500Name cn(String subjectCN) {
        return new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, subjectCN).build();
    }

    private X509Certificate issue(X500Name subject, SubjectPublicKeyInfo key, Map<String, String> extraExtensions, boolean sm2) throws Exception {
        BigInteger serial;
        do {
            serial = new BigInteger(64, RANDOM);
        } while (!ISSUED.add(serial));
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new X509v3CertificateBuilder((sm2 ? SM2_CA_HOLDER : CA_HOLDER).getSubject(), serial,
                new Date(now - DAY), new Date(now + 730 * DAY), subject, key);
        b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))));
        for (Map.Entry<String, String> e : extraExtensions.entrySet()) {
            b.addExtension(new ASN1ObjectIdentifier(e.getKey()), false, new DERUTF8String(e.getValue()));
        }
        if (sm2) {
            return JSm2Utils.getX509CertFromBuffer(Base64.getEncoder().encodeToString(b.build(sm2Signer()).getEncoded()));
        }
        return new JcaX509CertificateConverter().getCertificate(b.build(signer()));
    }

    /** The certificates given, then the CA certificate, as a certs-only PKCS#7 SignedData (DER) in Base64. */
    public static String chainPkcs7(X509Certificate... certs) throws Exception {
        List<X509Certificate> all = new ArrayList<>(List.of(certs));
        all.add(CA_CERT);
        return pkcs7(all.toArray(new X509Certificate[0]));
    }

    /** Just the certificates given as a certs-only PKCS#7 SignedData (DER) in Base64. */
    public static String pkcs7(X509Certificate... certs) throws Exception {
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addCertificates(new JcaCertStore(List.of(certs)));
        return Base64.getEncoder().encodeToString(g.generate(new CMSAbsentContent()).toASN1Structure().getEncoded(ASN1Encoding.DER));
    }

    /**
     * The OCSP responder: the DER OCSPResponse for a DER OCSPRequest. Status successful with a
     * BasicOCSPResponse signed by the CA asked about, or malformedRequest when the bytes do not parse.
     */
    public static byte[] ocspAnswer(byte[] request) throws Exception {
        BasicOCSPRespBuilder b;
        boolean sm2;
        try {
            ASN1Sequence list = OCSPRequest.getInstance(request).getTbsRequest().getRequestList();
            sm2 = Arrays.equals(Request.getInstance(list.getObjectAt(0)).getReqCert().getIssuerNameHash().getOctets(), SM2_CA_NAME_HASH);
            b = new BasicOCSPRespBuilder(new RespID((sm2 ? SM2_CA_HOLDER : CA_HOLDER).getSubject()));
            for (int i = 0; i < list.size(); i++) {
                CertID id = Request.getInstance(list.getObjectAt(i)).getReqCert();
                boolean good = ISSUED.contains(id.getSerialNumber().getValue());
                b.addResponse(new CertificateID(id), good ? CertificateStatus.GOOD : new UnknownStatus());
            }
        } catch (RuntimeException e) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
        }
        Object basic = b.build(sm2 ? sm2Signer() : signer(), new X509CertificateHolder[] {sm2 ? SM2_CA_HOLDER : CA_HOLDER}, new Date());
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
    }

    private static ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(CA_KEY);
    }

    private static ContentSigner sm2Signer() {
        return new ContentSigner() {
            private final ByteArrayOutputStream tbs = new ByteArrayOutputStream();

            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new AlgorithmIdentifier(new ASN1ObjectIdentifier(JSm2Utils.SM3_WITH_SM2));
            }

            public OutputStream getOutputStream() {
                return tbs;
            }

            public byte[] getSignature() {
                try {
                    return JSm2Utils.sign(SM2_CA_KEY, tbs.toByteArray());
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}

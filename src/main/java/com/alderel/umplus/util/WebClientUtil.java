/*
 * Sends form POSTs over http or https and returns the reply as UTF-8 text. httpPost attaches
 * cookies saved from earlier replies to the same URI and stores the new reply's cookies, so calls
 * share one session through the static CookieManager. When mCertChainList has entries, https
 * connections trust only those certificates; an empty list leaves the platform's default trust.
 */
package com.alderel.umplus.util;

import org.spongycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class WebClientUtil {

	/** Base64 DER certificates trusted for https (the SDK loads them from assets/CertChain.properties). */
	public static List<String> mCertChainList = new ArrayList<String>();

	/** Cookies the services set, sent back on later calls (the login session). */
	private static final CookieManager cookies = new CookieManager();

	/** Posts params as a form to url and returns the reply text. */
	public static String httpPost(String url, Map<String, String> params, int timeout) throws Exception {
		// Pairs are URL-encoded and joined with &, in the map's iteration order, so {name: "a b",
		// id: "7"} may give "name=a+b&id=7". A null key or value makes URLEncoder throw.
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		URI uri = new URI(url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (conn instanceof HttpsURLConnection && !mCertChainList.isEmpty()) {
			((HttpsURLConnection) conn).setSSLSocketFactory(trustChain());
		}
		// timeout is in milliseconds and applies both to connecting and to each read; 0 means
		// waiting without limit.
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		for (Map.Entry<String, List<String>> e : cookies.get(uri, new HashMap<String, List<String>>()).entrySet()) {
			for (String v : e.getValue()) {
				conn.addRequestProperty(e.getKey(), v);
			}
		}
		try {
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			// Reached only when getInputStream succeeds. On an error status it throws, so that
			// reply's cookies are not kept and the exception goes to the caller.
			cookies.put(uri, conn.getHeaderFields());
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				reply.write(buf, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static javax.net.ssl.SSLSocketFactory trustChain() throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// A keystore must be loaded before entries can be added; null, null makes an empty
		// in-memory one, rebuilt on every call.
		ks.load(null, null);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		for (int i = 0; i < mCertChainList.size(); i++) {
			ks.setCertificateEntry("ca" + i,
					cf.generateCertificate(new ByteArrayInputStream(Base64.decode(mCertChainList.get(i)))));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx.getSocketFactory();
	}
}

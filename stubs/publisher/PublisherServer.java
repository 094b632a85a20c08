/*
 * Stand-in for the publisher's servers (CDN, OrderServlet, UserCenterServlet), which can't be had
 * here: one HTTPS server on loopback. No URL in the code changes: start() points the JVM's
 * standard settings at it (https.proxyHost/https.proxyPort, whose CONNECT tunnels it serves, and
 * javax.net.ssl.trustStore holding its certificate); close() takes them back.
 */
package publisher;

import com.teltenor.game.sdk.SignUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public class PublisherServer extends Dispatcher implements AutoCloseable {
    public static final String CDN = "https://cdn.example";

    /** The CDN's files by path, with the query where a URL has one; put more, or other versions, before asking for them. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final MockWebServer server = new MockWebServer();
    private final File trustStore;

    private PublisherServer() throws Exception {
        put("/publisher_1/privancy.txt", "{\"title\":\"隐私政策（CDN）\",\"content\":\"本游戏会收集设备、账号和支付信息，用于登录、支付和客服。\","
                + "\"links\":[{\"text\":\"[cdn][1]《用户协议》\",\"link\":\"" + CDN + "/publisher_1/agreement.html\"},"
                + "{\"text\":\"[cdn][2]《隐私政策》\",\"link\":\"" + CDN + "/publisher_1/privacy.html\"}]}");
        put("/publisher_1/version.txt", "version=1.0.1\nimperative=false\nurl=" + CDN + "/publisher_1/app-1.0.1.apk\n"
                + "minVersion=0.9.0\ntip1=新版本 1.0.1\ntip2=修复了若干问题");
        // the game's package as aapt made it for this build (package com.ransi.sgsj)
        files.put("/publisher_1/app-1.0.1.apk", Files.readAllBytes(Paths.get("target/aapt/resources.ap_")));

        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("cdn.example")
                .addSubjectAlternativeName("open.sample-publisher.example")
                .build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate).build();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("publisher", certificate.certificate());
        trustStore = File.createTempFile("publisher", ".p12");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            store.store(out, "publisher".toCharArray());
        }
        server.useHttps(serverCertificates.sslSocketFactory(), true);
        server.setDispatcher(this);
    }

    public static PublisherServer start() throws Exception {
        PublisherServer publisher = new PublisherServer();
        publisher.server.start(InetAddress.getLoopbackAddress(), 0);
        System.setProperty("https.proxyHost", publisher.server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(publisher.server.getPort()));
        System.setProperty("javax.net.ssl.trustStore", publisher.trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "publisher");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return publisher;
    }

    public void put(String path, String text) {
        files.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() throws IOException {
        for (String key : new String[] {"https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore",
                "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"}) {
            System.clearProperty(key);
        }
        server.shutdown();
        trustStore.delete();
    }

    /** The first request on a connection is the client's CONNECT: TLS follows. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if ("CONNECT".equals(request.getMethod())) {
            return peek();
        }
        if (path.equals("/servlet/OrderServlet")) {
            Map<String, String> form = form(request);
            String paySign = form.remove("paySign");
            boolean signed = SignUtils.MD5Encode(SignUtils.format(form)).equals(paySign);
            return json(signed ? "{\"code\":\"1\",\"code_msg\":\"下单成功\"}" : "{\"code\":\"2\",\"code_msg\":\"签名错误\"}");
        }
        if (path.equals("/servlet/UserCenterServlet")) {
            return json("{\"code\":\"1\",\"code_msg\":\"已收到 " + form(request).get("userName") + "\"}");
        }
        byte[] file = files.get(path);
        if (file == null) {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setBody(new Buffer().write(file));
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }

    private static Map<String, String> form(RecordedRequest request) {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}

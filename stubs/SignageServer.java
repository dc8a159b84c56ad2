// Stand-in for the signage server at https://signage.example (MainActivity.TARGET_URL), which is not here.
// Run as root from the project root: java stubs/SignageServer.java
// It makes a throwaway certificate for signage.example with keytool (target/signage-server.p12 for itself,
// target/signage-trust.p12 for the player), writes target/hosts mapping signage.example to 127.0.0.1 once it
// listens, and serves HTTPS on 127.0.0.1:443: HEAD and GET get 200 and a short page, each request is printed.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignageServer {
    static final String HOST = "signage.example";
    static final String PASSWORD = "changeit";
    static final byte[] PAGE = "<!DOCTYPE html><html><body><h1>signage.example stand-in</h1></body></html>"
            .getBytes(StandardCharsets.UTF_8);

    public static void main(String[] args) throws Exception {
        Path dir = Files.createDirectories(Path.of("target"));
        Path keys = dir.resolve("signage-server.p12"), cert = dir.resolve("signage.cer");
        Path trust = dir.resolve("signage-trust.p12"), hosts = dir.resolve("hosts");
        for (Path p : new Path[] {keys, cert, trust, hosts}) Files.deleteIfExists(p);
        keytool("-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-validity", "2", "-dname", "CN=" + HOST,
                "-ext", "SAN=dns:" + HOST, "-keystore", keys.toString(), "-storepass", PASSWORD);
        keytool("-exportcert", "-alias", HOST, "-keystore", keys.toString(), "-storepass", PASSWORD,
                "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", HOST, "-file", cert.toString(),
                "-keystore", trust.toString(), "-storepass", PASSWORD);

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            System.out.println("[signage] " + method + " " + exchange.getRequestURI());
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            if (method.equals("GET")) {
                exchange.sendResponseHeaders(200, PAGE.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(PAGE);
                }
            } else {
                exchange.sendResponseHeaders(method.equals("HEAD") ? 200 : 405, -1);
            }
            exchange.close();
        });
        server.start();
        Files.writeString(hosts, "127.0.0.1 " + HOST + "\n");
        System.out.println("[signage] serving https://" + HOST + " on 127.0.0.1:443");
    }

    static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + String.join(" ", args));
        }
    }
}

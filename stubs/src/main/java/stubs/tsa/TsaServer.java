/*
 * Stand-in for the remote time-stamping authorities the signature engine calls: the Cryptomathic RFC 3161 TSA
 * (over HTTP, and over its TCP framing: a 4-byte length, one flag byte, the DER message) and the InfoCert
 * time-stamp REST API with its OAuth2 client-credentials token endpoint. Listens on 127.0.0.1 only; the tokens
 * are real RFC 3161 tokens made by TimeStampAuthority.
 */
package stubs.tsa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoints (HTTP): {@value #TSA_PATH} (RFC 3161, open), {@value #TOKEN_PATH} (OAuth2 client credentials, HTTP
 * Basic), {@value #INFOCERT_PATH} (RFC 3161, bearer token required), {@value #CRL_PATH} (the CA's CRL).
 * TCP: RFC 3161 in the Cryptomathic framing.
 */
public class TsaServer implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(TsaServer.class);

    public static final String TSA_PATH = "/tsa";
    public static final String TOKEN_PATH = "/oauth/token";
    public static final String INFOCERT_PATH = "/infocert/tsa";
    public static final String CRL_PATH = "/crl/tsa-ca.crl";

    public static final int DEFAULT_HTTP_PORT = 8319;
    public static final int DEFAULT_TCP_PORT = 8318;
    public static final String DEFAULT_CLIENT_ID = "tkm-client";
    public static final String DEFAULT_CLIENT_SECRET = "tkm-secret";

    /** Lifetime of an access token, in seconds. */
    static final int TOKEN_LIFETIME = 3600;

    private static final String TIMESTAMP_QUERY = "application/timestamp-query";
    private static final byte TSA_MSG = 0x00;
    private static final byte FINAL_MSG_REP = 0x05;

    private final String clientId;
    private final String clientSecret;
    private final Map<String, Instant> accessTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer httpServer;
    private final ServerSocket tcpServer;
    private final TimeStampAuthority authority;

    /**
     * Starts both listeners on 127.0.0.1 (port 0: any free port, see the getters).
     */
    public TsaServer(int httpPort, int tcpPort, String clientId, String clientSecret)
            throws IOException, GeneralSecurityException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        authority = new TimeStampAuthority(getHttpUrl() + CRL_PATH);
        tcpServer = new ServerSocket(tcpPort, 50, loopback);

        httpServer.createContext(TSA_PATH, exchange -> handle(exchange, false));
        httpServer.createContext(INFOCERT_PATH, exchange -> handle(exchange, true));
        httpServer.createContext(TOKEN_PATH, this::handleToken);
        httpServer.createContext(CRL_PATH, this::handleCrl);
        httpServer.setExecutor(executor);
        httpServer.start();
        executor.execute(this::acceptTcp);
        LOGGER.info("TSA listening on {} (HTTP) and {}:{} (TCP)", getHttpUrl(), loopback.getHostAddress(),
                getTcpPort());
    }

    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    public int getTcpPort() {
        return tcpServer.getLocalPort();
    }

    /** http://127.0.0.1:port, to which the paths above are added. */
    public String getHttpUrl() {
        return "http://127.0.0.1:" + getHttpPort();
    }

    public X509Certificate getCaCertificate() {
        return authority.getCaCertificate();
    }

    public X509Certificate getTsaCertificate() {
        return authority.getTsaCertificate();
    }

    @Override
    public void close() throws IOException {
        httpServer.stop(0);
        tcpServer.close();
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange, boolean bearerRequired) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            } else if (bearerRequired && !validBearer(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer error=\"invalid_token\"");
                send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}".getBytes(StandardCharsets.UTF_8));
            } else if (!String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith(TIMESTAMP_QUERY)) {
                send(exchange, 415, "text/plain", TIMESTAMP_QUERY.getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] response = authority.respond(exchange.getRequestBody().readAllBytes());
                send(exchange, 200, "application/timestamp-reply", response);
            }
        }
    }

    private boolean validBearer(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        Instant expiry = accessTokens.get(authorization.substring("Bearer ".length()).trim());
        return expiry != null && expiry.isAfter(Instant.now());
    }

    private void handleToken(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            } else if (!validClient(exchange.getRequestHeaders().getFirst("Authorization"))) {
                LOGGER.warn("Token request with wrong client credentials");
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"tsa\"");
                send(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}".getBytes(StandardCharsets.UTF_8));
            } else if (!"client_credentials".equals(form.get("grant_type"))) {
                send(exchange, 400, "application/json",
                        "{\"error\":\"unsupported_grant_type\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] bytes = new byte[32];
                random.nextBytes(bytes);
                String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                accessTokens.put(token, Instant.now().plusSeconds(TOKEN_LIFETIME));
                LOGGER.info("Access token issued to {} (scope {})", clientId, form.get("scope"));
                String json = String.format("{\"access_token\":\"%s\",\"token_type\":\"Bearer\",\"expires_in\":%d}",
                        token, TOKEN_LIFETIME);
                send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private boolean validClient(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()),
                    StandardCharsets.UTF_8);
            return pair.equals(clientId + ":" + clientSecret);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private void handleCrl(HttpExchange exchange) throws IOException {
        try (exchange) {
            send(exchange, 200, "application/pkix-crl", authority.currentCrl().getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void acceptTcp() {
        while (!tcpServer.isClosed()) {
            try {
                Socket socket = tcpServer.accept();
                executor.execute(() -> serveTcp(socket));
            } catch (IOException e) {
                if (!tcpServer.isClosed()) {
                    LOGGER.warn("TCP accept failed", e);
                }
            }
        }
    }

    /** One or more messages: length (4 bytes, counting the flag), flag 0x00 (tsaMsg), DER request. */
    private void serveTcp(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                int length = in.readInt();
                byte flag = in.readByte();
                byte[] request = new byte[length - 1];
                in.readFully(request);
                // Any flag other than tsaMsg ends the connection with no reply in this stub,
                // whereas the RFC 3161 TCP protocol also defines polling messages (pollReq,
                // pollRep, negPollRep) and an errorMsgRep reply, none of which are handled here.
                if (flag != TSA_MSG) {
                    LOGGER.warn("TCP message with flag {} ignored", flag);
                    return;
                }
                byte[] response = authority.respond(request);
                out.writeInt(response.length + 1);
                out.writeByte(FINAL_MSG_REP);
                out.write(response);
                out.flush();
            }
        } catch (EOFException e) {
            LOGGER.debug("TCP client closed the connection");
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("TCP exchange failed: {}", e.toString());
        }
    }

    /**
     * Runs the stand-in until killed: {@code [httpPort [tcpPort [clientId [clientSecret]]]]}; writes the CA and TSA
     * certificates (PEM) to stubs/work/tsa/ under the current directory.
     */
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_HTTP_PORT;
        int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_TCP_PORT;
        String id = args.length > 2 ? args[2] : DEFAULT_CLIENT_ID;
        String secret = args.length > 3 ? args[3] : DEFAULT_CLIENT_SECRET;
        TsaServer server = new TsaServer(httpPort, tcpPort, id, secret);
        Path dir = Path.of("stubs", "work", "tsa");
        Files.createDirectories(dir);
        writePem(dir.resolve("ca.crt"), server.getCaCertificate());
        writePem(dir.resolve("tsa.crt"), server.getTsaCertificate());
        LOGGER.info("CA and TSA certificates written to {}", dir.toAbsolutePath());
    }

    private static void writePem(Path file, Object object) throws IOException {
        try (Writer writer = Files.newBufferedWriter(file); JcaPEMWriter pem = new JcaPEMWriter(writer)) {
            pem.writeObject(object);
        }
    }
}

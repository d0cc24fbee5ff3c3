/*
 * Stand-in for the vendor's registration authority (RA) server, the REST API the program's RA client calls
 * (com.ixlalor.certeurope.ra.client.user, ra.api.common): HTTPS (JDK com.sun.net.httpserver) with a server certificate
 * from the test CA and client-certificate authentication wanted, not required; plus plain HTTP serving the test CA's
 * CRL at the distribution point of the card's certificate. It knows the virtual card's token (stubs/work/card.properties),
 * sends OTPs by writing them to its log, checks them, hands out auth tokens and the SO PIN, keeps renew requests, makes
 * the renewal contract, keeps and checks the signed contract, and answers the client configuration by version.
 *
 * Options: --work DIR (stubs/work) --port N (8443) --crl-port N (8081) --deprecated V1,V2 --update-version V
 *          --update-url URL --renewable STATUS (RENEWABLE)
 */
package stubs.ra;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(RaServer.class);

    private static final long OTP_VALIDITY_MS = 10 * 60 * 1000L;
    private static final int OTP_MAX_TRIES = 3;
    private static final long AUTH_TOKEN_VALIDITY_MS = 30 * 60 * 1000L;
    private static final String PASSWORD = "changeit";
    private static final String SUPPORTED = "SUPPORTED";
    private static final String DEPRECATED = "DEPRECATED";
    private static final Set<String> TOKEN_STATUSES = Set.of("CREATED", "MIGRATED", "INITIALIZED",
            "INITIALIZED_FAILED", "ISSUANCE_FAILED", "ISSUED", "ACTIVATED", "REVOKED", "RECYCLED");

    /** The OTP errors, as the program's activation screens read them from a 401 answer. */
    static final String OTP_INVALID = "Invalid token serial number or OTP";
    static final String OTP_EXPIRED = "Expired OTP";
    static final String OTP_TOO_MANY_TRIES = "Invalid OTP, too many tries";

    private final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger requestIds = new AtomicInteger(1000);
    private final Map<String, TokenRecord> tokens = new ConcurrentHashMap<>();
    private final Map<String, AuthToken> authTokens = new ConcurrentHashMap<>();
    private final Path workDir;
    private final X509Certificate ca;
    private final Set<String> deprecatedVersions;
    private final String updateVersion;
    private final String updateUrl;
    private final String renewable;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpsServer https;
    private HttpServer http;

    private static class AuthToken {
        final String serial;
        final long expires;

        AuthToken(String serial, long expires) {
            this.serial = serial;
            this.expires = expires;
        }
    }

    /** An answer other than 2xx: its status and message. */
    private static class RaException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        RaException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    public static void main(String[] args) throws Exception {
        start(args);
    }

    /** Starts the RA with the options of the command line; {@link #stop()} ends it. */
    public static RaServer start(String... args) throws IOException, GeneralSecurityException {
        Map<String, String> options = new HashMap<>(Map.of("--work", "stubs/work", "--port", "8443", "--crl-port",
                "8081", "--deprecated", "", "--update-version", "", "--update-url", "", "--renewable", "RENEWABLE"));
        for (int i = 0; i < args.length; i += 2) {
            if (!options.containsKey(args[i]) || i + 1 == args.length) {
                throw new IllegalArgumentException("usage: RaServer " + options.keySet().stream().sorted()
                        .map(o -> o + " VALUE").collect(Collectors.joining(" ")));
            }
            options.put(args[i], args[i + 1]);
        }
        RaServer server = new RaServer(options);
        server.listen(Integer.parseInt(options.get("--port")), Integer.parseInt(options.get("--crl-port")));
        return server;
    }

    private RaServer(Map<String, String> options) throws IOException, GeneralSecurityException {
        workDir = Path.of(options.get("--work"));
        try (InputStream in = Files.newInputStream(workDir.resolve("ca.crt"))) {
            ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        deprecatedVersions = Arrays.stream(options.get("--deprecated").split(",")).map(String::trim)
                .filter(v -> !v.isEmpty()).collect(Collectors.toSet());
        updateVersion = options.get("--update-version").isEmpty() ? null : options.get("--update-version");
        updateUrl = options.get("--update-url").isEmpty() ? null : options.get("--update-url");

        renewable = options.get("--renewable");
        loadCards();
    }

    /**
     * Knows the cards the card script made and this RA does not know yet: stubs/work/card.properties with the
     * certificate card1.crt, card2.properties with card2.crt...
     */
    private synchronized void loadCards() throws IOException, GeneralSecurityException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(workDir, "card*.properties")) {
            for (Path file : files) {
                Properties card = new Properties();
                try (InputStream in = Files.newInputStream(file)) {
                    card.load(in);
                }
                String serial = card.getProperty("token.serial").trim();
                if (tokens.containsKey(serial)) {
                    continue;
                }
                TokenRecord token = new TokenRecord(serial, card.getProperty("token.uuid"),
                        card.getProperty("token.status", "ISSUED"), card.getProperty("contact"),
                        card.getProperty("so.pin.hex"), renewable, String.valueOf(requestIds.incrementAndGet()));
                String n = file.getFileName().toString().replaceAll("[^0-9]", "");
                Path certificate = workDir.resolve("card" + (n.isEmpty() ? "1" : n) + ".crt");
                if (Files.exists(certificate)) {
                    try (InputStream in = Files.newInputStream(certificate)) {
                        token.certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                                .generateCertificate(in);
                    }
                }
                tokens.put(serial, token);
                LOGGER.info("Token {} (uuid {}, status {}, OTP contact {}, renewable status {}, certificate {})",
                        serial, token.uuid, token.status, token.contact, token.renewable,
                        token.certificate == null ? "unknown" : token.certificate.getSubjectX500Principal());
            }
        }
    }

    /** The token of a serial number, looking for new cards when it is not known. */
    private TokenRecord token(String serial) throws IOException, GeneralSecurityException {
        if (!tokens.containsKey(serial)) {
            loadCards();
        }
        return tokens.get(serial);
    }

    private void listen(int port, int crlPort) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(workDir.resolve("ra-server.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", ca);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trustStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), random);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = sslContext.getDefaultSSLParameters();
                parameters.setWantClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        https.createContext("/", this::handle);
        https.setExecutor(executor);
        https.start();

        http = HttpServer.create(new InetSocketAddress(loopback, crlPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        LOGGER.info("RA listening on https://localhost:{}/ (CRL on http://localhost:{}/crl/ca.crl)",
                https.getAddress().getPort(), http.getAddress().getPort());
    }

    public int getPort() {
        return https.getAddress().getPort();
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            reply = exchange instanceof HttpsExchange ? route(exchange, method, path) : crl(method, path);
        } catch (RaException e) {
            reply = json(e.status, Map.of("status", e.status, "message", e.getMessage()));
        } catch (Exception e) {
            LOGGER.error("{} {} failed", method, path, e);
            reply = json(500, Map.of("status", 500, "message", String.valueOf(e.getMessage())));
        }
        LOGGER.info("{} {} -> {}", method, path, reply.status);
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        exchange.sendResponseHeaders(reply.status, reply.body == null ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (reply.body != null) {
                out.write(reply.body);
            }
        }
    }

    private Reply crl(String method, String path) throws IOException {
        if (!"GET".equals(method) || !"/crl/ca.crl".equals(path)) {
            throw new RaException(404, "Not found");
        }
        return new Reply(200, "application/pkix-crl", Files.readAllBytes(workDir.resolve("ca.crl")));
    }

    private Reply route(HttpExchange exchange, String method, String path) throws Exception {
        switch (method + " " + path) {
        case "GET /":
            return root();
        case "POST /user/authorize":
            return authorize(exchange);
        case "GET /user/token":
            return json(200, userToken(caller(exchange)));
        case "PATCH /user/token":
            return updateStatus(caller(exchange), body(exchange));
        case "PATCH /user/token/otp-contact":
            return updateContact(caller(exchange), body(exchange));
        case "GET /user/token/admin-secrets":
            return adminSecrets(byAuthToken(exchange.getRequestHeaders().getFirst("X-Auth-Token")));
        case "GET /user/token/renewable":
            return json(200, Map.of("status", caller(exchange).renewable));
        case "GET /user/token/token-request":
            return tokenRequest(caller(exchange));
        case "GET /user/token/token-request/renew-request":
            return renewRequest(caller(exchange));
        case "POST /user/token-requests":
            return addRenewRequest(caller(exchange), body(exchange));
        case "GET /user/documents":
            return documents(caller(exchange));
        default:
            break;
        }
        String[] parts = path.split("/");
        if ("POST".equals(method) && path.matches("/user/otp-request/[A-Za-z0-9]+")) {
            return requestOtp(body(exchange));
        } else if ("GET".equals(method) && path.matches("/user/documents/[^/]+")) {
            return document(caller(exchange), parts[3]);
        } else if ("POST".equals(method) && path.matches("/user/documents/[a-z]+")) {
            return signedDocument(caller(exchange), parts[3], exchange.getRequestBody().readAllBytes());
        } else if ("GET".equals(method) && path.matches("/tools/client-configurations/[^/]+")) {
            return clientConfiguration(parts[3]);
        }
        throw new RaException(404, "Not found");
    }

    /** The links of the user API and of the tools API; the OTP request resource carries a fresh request id. */
    private Reply root() {
        String otpRequestId = new BigInteger(80, random).toString(36);
        otpRequestId = ("0000000000000000" + otpRequestId).substring(otpRequestId.length());
        Map<String, Object> links = new LinkedHashMap<>();
        links.put("@otpRequest", "/user/otp-request/" + otpRequestId);
        links.put("@authorize", "/user/authorize");
        links.put("@token", "/user/token");
        links.put("@tokenRequests", "/user/token-requests");
        links.put("@documents", "/user/documents");
        links.put("@clientConfigurations", "/tools/client-configurations");
        return json(200, links);
    }

    private Reply requestOtp(JsonNode request) throws IOException, GeneralSecurityException {
        TokenRecord token = token(request.path("tokenSn").asText().trim());
        if (token == null || !token.uuid.equalsIgnoreCase(request.path("tokenUuid").asText().trim())) {
            throw new RaException(404, "Unknown token");
        }
        synchronized (token) {
            token.otp = String.format("%06d", random.nextInt(1_000_000));
            token.otpCreated = System.currentTimeMillis();
            token.otpTries = 0;
            LOGGER.info("OTP for token {}: {} (sent to {})", token.serial, token.otp, token.contact);
        }
        return json(200, contactInfo(token));
    }

    private Reply authorize(HttpExchange exchange) throws IOException, GeneralSecurityException {
        String serial = String.valueOf(exchange.getRequestHeaders().getFirst("X-Auth-TokenSN")).trim();
        String otp = String.valueOf(exchange.getRequestHeaders().getFirst("X-Auth-OTP")).trim();
        TokenRecord token = token(serial);
        if (token == null) {
            throw new RaException(401, OTP_INVALID);
        }
        synchronized (token) {
            if (token.otp == null) {
                throw new RaException(401, OTP_INVALID);
            }
            if (System.currentTimeMillis() - token.otpCreated > OTP_VALIDITY_MS) {
                token.otp = null;
                throw new RaException(401, OTP_EXPIRED);
            }
            if (!token.otp.equals(otp)) {
                if (++token.otpTries >= OTP_MAX_TRIES) {
                    token.otp = null;
                    throw new RaException(401, OTP_TOO_MANY_TRIES);
                }
                throw new RaException(401, OTP_INVALID);
            }
            token.otp = null;
        }
        String authToken = UUID.randomUUID().toString();
        long expires = System.currentTimeMillis() + AUTH_TOKEN_VALIDITY_MS;
        authTokens.put(authToken, new AuthToken(token.serial, expires));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("authToken", authToken);
        answer.put("expirationDate", Instant.ofEpochMilli(expires).toString());
        return json(200, answer);
    }

    /** The token of the caller: by its auth token when it sends one, else by its TLS client certificate. */
    private TokenRecord caller(HttpExchange exchange) {
        String authToken = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        if (authToken != null) {
            return byAuthToken(authToken);
        }
        X509Certificate certificate;
        try {
            certificate = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
            certificate.checkValidity();
            certificate.verify(ca.getPublicKey());
        } catch (SSLPeerUnverifiedException e) {
            throw new RaException(401, "Authentication required");
        } catch (GeneralSecurityException e) {
            throw new RaException(403, "Certificate not accepted: " + e.getMessage());
        }
        List<TokenRecord> known = tokens.values().stream().filter(t -> certificate.equals(t.certificate))
                .collect(Collectors.toList());
        if (known.isEmpty() && tokens.size() == 1 && tokens.values().iterator().next().certificate == null) {
            known = List.copyOf(tokens.values());
        }
        if (known.size() != 1) {
            throw new RaException(403, "No token for " + certificate.getSubjectX500Principal());
        }
        known.get(0).certificate = certificate;
        return known.get(0);
    }

    private TokenRecord byAuthToken(String authToken) {
        AuthToken auth = authToken == null ? null : authTokens.get(authToken);
        if (auth == null || auth.expires < System.currentTimeMillis()) {
            throw new RaException(401, "Invalid or expired auth token");
        }
        return tokens.get(auth.serial);
    }

    private Map<String, Object> userToken(TokenRecord token) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("sn", token.serial);
        answer.put("status", token.status);
        answer.put("uuid", token.uuid);
        answer.put("contactInfo", contactInfo(token));
        answer.put("@adminSecrets", "/user/token/admin-secrets");
        answer.put("@renewable", "/user/token/renewable");
        answer.put("@tokenRequest", "/user/token/token-request");
        answer.put("$vendorProfile", Map.of("name", "IDPrime MD840"));
        return answer;
    }

    private Map<String, Object> contactInfo(TokenRecord token) {
        Map<String, Object> contact = new LinkedHashMap<>();
        contact.put("contact", token.contact);
        contact.put("contactType", token.contactType());
        return contact;
    }

    private Reply updateStatus(TokenRecord token, JsonNode request) {
        String status = request.path("status").asText();
        if (!TOKEN_STATUSES.contains(status)) {
            throw new RaException(400, "Unknown token status: " + status);
        }
        LOGGER.info("Token {}: status {} -> {}", token.serial, token.status, status);
        token.status = status;
        return new Reply(204, null, null);
    }

    private Reply updateContact(TokenRecord token, JsonNode request) {
        String contact = request.path("contact").asText().trim();
        if (contact.length() < 6) {
            throw new RaException(400, "Invalid contact");
        }
        LOGGER.info("Token {}: OTP contact {} -> {}", token.serial, token.contact, contact);
        token.contact = contact;
        return new Reply(204, null, null);
    }

    private Reply adminSecrets(TokenRecord token) {
        Map<String, Object> secrets = new LinkedHashMap<>();
        secrets.put("sopin", token.soPinHex);
        secrets.put("signpuk", null);
        return json(200, secrets);
    }

    /** The request the token was issued for: the holder and company as its certificate names them. */
    private Reply tokenRequest(TokenRecord token) {
        if (token.holderInfo == null) {
            Map<String, String> subject = token.certificate == null ? Map.of() : names(token.certificate);
            String cn = subject.getOrDefault("CN", "");
            int space = cn.indexOf(' ');
            Map<String, Object> holder = new LinkedHashMap<>();
            holder.put("firstname", subject.getOrDefault("GIVENNAME", space > 0 ? cn.substring(0, space) : cn));
            holder.put("lastname", subject.getOrDefault("SURNAME", space > 0 ? cn.substring(space + 1) : ""));
            holder.put("address", subject.getOrDefault("STREET", ""));
            holder.put("postalCode", subject.getOrDefault("POSTALCODE", ""));
            holder.put("city", subject.getOrDefault("L", ""));
            holder.put("country", subject.getOrDefault("C", "FR"));
            holder.put("email", subject.getOrDefault("E", "email".equals(token.contactType()) ? token.contact : ""));
            holder.put("cell", subject.getOrDefault("TELEPHONENUMBER",
                    "phone".equals(token.contactType()) ? token.contact : ""));
            holder.put("otpContact", token.contact);
            Map<String, Object> company = new LinkedHashMap<>();
            company.put("name", subject.getOrDefault("O", ""));
            company.put("siren", subject.getOrDefault("ORGANIZATIONIDENTIFIER", subject.getOrDefault("OU", ""))
                    .replaceAll("[^0-9]", ""));
            if (token.certificate == null) {
                return json(200, request(token.tokenRequestId, "CLOSED", holder, company));
            }
            token.holderInfo = holder;
            token.companyInfo = company;
        }
        return json(200, request(token.tokenRequestId, "CLOSED", token.holderInfo, token.companyInfo));
    }

    private Reply renewRequest(TokenRecord token) {
        if (token.renewRequestId == null && "RENEW_TO_SIGN".equals(token.renewable)) {
            // the company asked for the renewal: a request for the holder and company the token was issued for
            tokenRequest(token);
            token.renewRequestId = String.valueOf(requestIds.incrementAndGet());
            token.renewRequestStatus = "CREATED";
            token.renewHolderInfo = token.holderInfo;
            token.renewCompanyInfo = token.companyInfo;
        }
        if (token.renewRequestId == null) {
            throw new RaException(404, "No renew request for token " + token.serial);
        }
        return json(200, request(token.renewRequestId, token.renewRequestStatus, token.renewHolderInfo,
                token.renewCompanyInfo));
    }

    private static Map<String, Object> request(String id, String status, Map<String, Object> holder,
            Map<String, Object> company) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("id", id);
        request.put("status", status);
        request.put("holderInfo", holder);
        request.put("companyInfo", company);
        return request;
    }

    @SuppressWarnings("unchecked")
    private Reply addRenewRequest(TokenRecord token, JsonNode request) {
        if (!"RENEWABLE".equals(token.renewable) && !"RENEW_TO_SIGN".equals(token.renewable)) {
            throw new RaException(409, "Token " + token.serial + " is not renewable: " + token.renewable);
        }
        if (!token.tokenRequestId.equals(request.path("parentId").asText())) {
            throw new RaException(400, "Unknown parent request: " + request.path("parentId").asText());
        }
        if (!request.path("holderInfo").isObject() || !request.path("companyInfo").isObject()) {
            throw new RaException(400, "Holder and company information required");
        }
        token.renewHolderInfo = mapper.convertValue(request.get("holderInfo"), Map.class);
        token.renewCompanyInfo = mapper.convertValue(request.get("companyInfo"), Map.class);
        token.renewRequestId = String.valueOf(requestIds.incrementAndGet());
        token.renewRequestStatus = "CREATED";
        token.renewable = "RENEW_TO_SIGN";
        LOGGER.info("Token {}: renew request {} for {} / {}", token.serial, token.renewRequestId,
                token.renewHolderInfo, token.renewCompanyInfo);
        return json(200, Integer.valueOf(token.renewRequestId));
    }

    private static String contractName(TokenRecord token) {
        return "contrat-renouvellement-" + token.serial.replaceAll("[^A-Za-z0-9]", "") + ".pdf";
    }

    private Reply documents(TokenRecord token) {
        Map<String, Object> contract = new LinkedHashMap<>();
        contract.put("name", contractName(token));
        contract.put("uri", "/user/documents/" + contractName(token));
        contract.put("profileType", "RENEW");
        return json(200, Map.of("collection", List.of(contract)));
    }

    private Reply document(TokenRecord token, String name) throws IOException {
        if (!contractName(token).equals(name)) {
            throw new RaException(404, "No document " + name);
        }
        boolean renewing = token.renewHolderInfo != null;
        if (!renewing && token.holderInfo == null) {
            tokenRequest(token);
        }
        return new Reply(200, "application/octet-stream", ContractPdf.make(token,
                renewing ? token.renewHolderInfo : token.holderInfo,
                renewing ? token.renewCompanyInfo : token.companyInfo));
    }

    private Reply signedDocument(TokenRecord token, String type, byte[] pdf) throws IOException {
        if (!"renew".equals(type) || token.renewRequestId == null) {
            throw new RaException(409, "No " + type + " request waiting for a signed document");
        }
        Path kept = workDir.resolve("signed").resolve(type + "-" + contractName(token).replace(".pdf", "") + "-"
                + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".pdf");
        Files.createDirectories(kept.getParent());
        Files.write(kept, pdf);
        List<String> signers;
        try {
            signers = ContractPdf.verify(pdf, ca);
        } catch (IOException e) {
            LOGGER.warn("{}: signature invalid: {}", kept, e.getMessage());
            throw new RaException(400, "Invalid signature: " + e.getMessage());
        }
        if (signers.isEmpty()) {
            LOGGER.warn("{}: signature invalid: the document is not signed", kept);
            throw new RaException(400, "The document is not signed");
        }
        LOGGER.info("{}: signature valid, signed by {}", kept, signers);
        token.renewRequestStatus = "VALIDATION_PENDING";
        token.renewable = "RENEWED";
        return new Reply(204, null, null);
    }

    private Reply clientConfiguration(String version) {
        if (!version.matches("[0-9]+(\\.[0-9A-Za-z]+)*")) {
            throw new RaException(404, "Unknown client version: " + version);
        }
        Map<String, Object> configuration = new LinkedHashMap<>();
        boolean deprecated = deprecatedVersions.contains(version);
        configuration.put("status", deprecated ? DEPRECATED : SUPPORTED);
        configuration.put("updateVersion", deprecated ? updateVersion : null);
        configuration.put("updateUrl", !deprecated ? null
                : updateUrl != null ? updateUrl : "https://localhost:" + getPort() + "/downloads/");
        return json(200, configuration);
    }

    /** The attributes of a certificate's subject, by their short upper-case names (CN, O, GIVENNAME...). */
    private static Map<String, String> names(X509Certificate certificate) {
        Map<String, String> names = new HashMap<>();
        for (RDN rdn : X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()).getRDNs()) {
            for (AttributeTypeAndValue attribute : rdn.getTypesAndValues()) {
                String name = BCStyle.INSTANCE.oidToDisplayName(attribute.getType());
                ASN1Encodable value = attribute.getValue();
                names.putIfAbsent((name == null ? attribute.getType().getId() : name).toUpperCase(),
                        value instanceof ASN1String ? ((ASN1String) value).getString() : value.toString());
            }
        }
        return names;
    }

    private JsonNode body(HttpExchange exchange) throws IOException {
        JsonNode body = mapper.readTree(exchange.getRequestBody());
        if (body == null || !body.isObject()) {
            throw new RaException(400, "JSON object expected");
        }
        return body;
    }

    private Reply json(int status, Object value) {
        try {
            return new Reply(status, "application/json", mapper.writeValueAsBytes(value));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in for the event-stream service ("matrix" in Constants), part of StubServer.
 *
 * GET /2012-02-09/{AccountSid}/{ClientName}?AccessToken=T[&feature=F]... over HTTPS is a long
 * poll: a chunked 200 with one JSON message per chunk and a one-space chunk every second (so a
 * client that went away is noticed); it ends when its token expires. POST to the same path
 * publishes a message; the one it knows is the reject of an offered call. The certificate is the
 * self-signed one for localhost in the keystore named by the "stub.keystore" system property.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs an HTTPS server on an ephemeral loopback port. Each request is checked against its account
 * and token claims before use. A GET registers a Stream in the shared list. It then writes that
 * stream's queued JSON messages, or a single space after each idle second, until the token's
 * expiry or close(). send() and the presence announcements feed those queues. A client counts as
 * available while any of its streams asked for publishPresence. Opening and closing a stream hold
 * the StubServer's monitor. In that lock they send a roster to presenceEvents streams and announce
 * a client's arrival or departure to its account's other presenceEvents streams. A POST is
 * accepted only as a matching call reject, which ends that offer with 603 Decline.
 */
class EventStreamService {

    /** One open long poll of a client. */
    static class Stream {
        final String account, client;
        final Set<String> features;
        /** When its token expires; the stream ends then. */
        final long expires;
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        Stream(String account, String client, Set<String> features, long expires) {
            this.account = account;
            this.client = client;
            this.features = features;
            this.expires = expires;
        }
    }

    private final StubServer server;
    private final HttpsServer https;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Stream> streams = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    EventStreamService(StubServer server) throws Exception {
        this.server = server;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", this::handle);
        https.setExecutor(executor);
        https.start();
    }

    int port() {
        return https.getAddress().getPort();
    }

    void close() {
        closed = true;
        https.stop(0);
        executor.shutdownNow();
    }

    /** Queues a message on the client's streams that have the feature; returns how many. */
    int send(String account, String client, String feature, String json) {
        int n = 0;
        for (Stream s : streams) {
            if (s.account.equals(account) && s.client.equals(client) && s.features.contains(feature)) {
                s.queue.add(json);
                n++;
            }
        }
        return n;
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        String query = ex.getRequestURI().getRawQuery();
        Set<String> features = new HashSet<>();
        String token = null;
        for (String pair : query != null ? query.split("&") : new String[0]) {
            if (pair.startsWith("AccessToken=")) {
                token = pair.substring(12);
            } else if (pair.startsWith("feature=")) {
                features.add(pair.substring(8));
            }
        }
        int status = 200;
        try {
            if (path.length != 4 || !"2012-02-09".equals(path[1])) {
                throw new StubServer.TokenException(404, 0, "Not Found");
            }
            StubServer.Claims claims = new StubServer.Claims(token);
            StubServer.Account account = server.accounts.get(path[2]);
            if (account == null) {
                throw new StubServer.TokenException(404, 0, "No such account");
            }
            claims.check(account);
            if (claims.clientName() != null && !claims.clientName().equals(path[3])) {
                throw new StubServer.TokenException(401, 0, "Token of another client");
            }
            if ("GET".equals(ex.getRequestMethod())) {
                stream(ex, new Stream(account.sid, path[3], features, claims.exp * 1000));
                return;
            }
            status = publish(path[3], new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (StubServer.TokenException e) {
            status = e.httpStatus;
            StubServer.log(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + ": " + status + " " + e.getMessage());
        }
        ex.sendResponseHeaders(status, -1);
        ex.close();
    }

    private int publish(String client, String body) {
        try {
            JSONObject message = new JSONObject(body);
            JSONObject payload = message.getJSONObject("rt.payload");
            StubServer.Offer o = server.offers.get(payload.getString("CallSid"));
            if (!"publish".equals(message.getString("rt.message")) || !"reject".equals(payload.getString("Response"))
                    || o == null || !o.client.equals(client) || !o.rejectChannel.equals(message.getString("rt.subchannel"))) {
                return 400;
            }
            server.endOffer(o, 603, "Decline", "603 declined by " + client);
            return 200;
        } catch (JSONException e) {
            return 400;
        }
    }

    private void stream(HttpExchange ex, Stream s) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        synchronized (server) {
            boolean wasAvailable = available(s.account, s.client);
            streams.add(s);
            StubServer.log("stream of " + s.client + " opened with " + s.features);
            if (s.features.contains("presenceEvents")) {
                JSONArray roster = new JSONArray();
                for (String name : availableClients(s.account)) {
                    if (!name.equals(s.client)) {
                        roster.put(json("From", name, "Available", "true"));
                    }
                }
                s.queue.add(json("EventType", "roster", "Roster_v2", roster).toString());
            }
            if (!wasAvailable && available(s.account, s.client)) {
                announce(s, true);
            }
        }
        try {
            while (!closed && System.currentTimeMillis() < s.expires) {
                String message = s.queue.poll(1, TimeUnit.SECONDS);
                out.write((message != null ? message : " ").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            synchronized (server) {
                streams.remove(s);
                StubServer.log("stream of " + s.client + " closed");
                if (s.features.contains("publishPresence") && !available(s.account, s.client)) {
                    announce(s, false);
                }
            }
            ex.close();
        }
    }

    private boolean available(String account, String client) {
        return availableClients(account).contains(client);
    }

    private Set<String> availableClients(String account) {
        Set<String> names = new HashSet<>();
        for (Stream s : streams) {
            if (s.account.equals(account) && s.features.contains("publishPresence")) {
                names.add(s.client);
            }
        }
        return names;
    }

    /** Tells the account's other clients that want presence that this client came or went. */
    private void announce(Stream from, boolean available) {
        String message = json("EventType", "presence", "From", from.client, "Available",
                String.valueOf(available)).toString();
        List<String> told = new ArrayList<>();
        for (Stream s : streams) {
            if (s.account.equals(from.account) && !s.client.equals(from.client) && s.features.contains("presenceEvents")) {
                s.queue.add(message);
                told.add(s.client);
            }
        }
        StubServer.log(from.client + (available ? " available" : " unavailable") + ", told " + told);
    }

    private static JSONObject json(Object... keyValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keyValues.length; i += 2) {
                o.put((String) keyValues[i], keyValues[i + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

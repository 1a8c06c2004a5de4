/*
 * Stand-in for the two services the client talks to and does not hold: the call-control SIP
 * server ("chunder" in Constants) and, in EventStreamService, the event-stream service
 * ("matrix"). Tests and the example start it in-process on free localhost ports. It also mints
 * capability tokens, as an account owner's server does.
 *
 * SIP here is plain TCP text (RFC 3261 framing, Content-Length bodies): INVITE with
 * X-Twilio-Token (answered by the application, or offered to the client named by the To
 * parameter) or X-Twilio-Bridge (an offered call being accepted), ACK, BYE, CANCEL and INFO
 * with application/dtmf-relay. Each call is recorded, and each event printed as one line.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements Closeable {

    /** What the server recorded of a call. */
    public static class CallRecord {
        public final String sid;
        /** The X-Twilio-* headers of the caller's INVITE. */
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /** X-Twilio-Params, decoded. */
        public final Map<String, String> params = new LinkedHashMap<>();
        public final List<String> digits = new CopyOnWriteArrayList<>();
        /** The client that accepted an offered call. */
        public volatile String answeredBy;
        /** How the call ended; null while it is offered or up. */
        public volatile String ended;

        CallRecord(String sid) {
            this.sid = sid;
        }

        @Override
        public String toString() {
            return sid + " params=" + params + " digits=" + digits + " answeredBy=" + answeredBy + " ended=" + ended;
        }
    }

    static class Account {
        final String sid, authToken;
        final Set<String> applications;

        Account(String sid, String authToken, Set<String> applications) {
            this.sid = sid;
            this.authToken = authToken;
            this.applications = applications;
        }
    }

    /** A token that does not verify: its HTTP status and the SIP fault code. */
    static class TokenException extends Exception {
        final int httpStatus, code;

        TokenException(int httpStatus, int code, String message) {
            super(message);
            this.httpStatus = httpStatus;
            this.code = code;
        }
    }

    /** The claims of a well-formed token; check() verifies them against an account. */
    static class Claims {
        final String iss, signed, signature;
        final long exp;
        /** Parameters of each scope:client:PRIVILEGE scope. */
        final Map<String, Map<String, String>> scopes = new HashMap<>();

        Claims(String token) throws TokenException {
            String[] parts = token == null ? new String[0] : token.split("\\.");
            if (parts.length != 3) {
                throw new TokenException(400, 31204, "Token is not a valid JWT token");
            }
            try {
                JSONObject header = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
                JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                if (!"HS256".equals(header.optString("alg"))) {
                    throw new JSONException("alg");
                }
                iss = payload.getString("iss");
                exp = payload.getLong("exp");
                for (String scope : payload.optString("scope").split(" ")) {
                    String[] uri = scope.split("[:?]", 4);
                    if (uri.length < 3 || !"scope".equals(uri[0]) || !"client".equals(uri[1])) {
                        continue;
                    }
                    scopes.put(uri[2], decodeParams(uri.length > 3 ? uri[3] : ""));
                }
            } catch (IllegalArgumentException | JSONException e) {
                throw new TokenException(400, 31204, "Token is not a valid JWT token");
            }
            signed = parts[0] + "." + parts[1];
            signature = parts[2];
        }

        void check(Account account) throws TokenException {
            if (!account.sid.equals(iss) || !sign(signed, account.authToken).equals(signature)) {
                throw new TokenException(401, 31204, "Token is not a valid JWT token");
            }
            if (exp * 1000 <= System.currentTimeMillis()) {
                throw new TokenException(401, 31205, "JWT token expired");
            }
        }

        String clientName() {
            Map<String, String> incoming = scopes.get("incoming");
            return incoming != null ? incoming.get("clientName") : null;
        }
    }

    /** A call offered to a client, waiting to be accepted, rejected or cancelled. */
    static class Offer {
        final CallRecord record;
        final Leg caller;
        final String account, client, bridgeToken = "BT" + hex(16), rejectChannel = "RC" + hex(16);
        boolean done;
        ScheduledFuture<?> timeout;

        Offer(CallRecord record, Leg caller, String account, String client) {
            this.record = record;
            this.caller = caller;
            this.account = account;
            this.client = client;
        }
    }

    private static final SecureRandom random = new SecureRandom();

    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, Offer> offers = new ConcurrentHashMap<>();
    public final List<CallRecord> calls = new CopyOnWriteArrayList<>();
    private final List<Leg> legs = new CopyOnWriteArrayList<>();
    private final ServerSocket sipSocket;
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
    final EventStreamService streams;
    private volatile long offerTimeoutMillis = 30000;

    public StubServer() throws Exception {
        sipSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        streams = new EventStreamService(this);
        Thread acceptor = new Thread(this::acceptLegs, "stub-sip");
        acceptor.setDaemon(true);
        acceptor.start();
        log("SIP on localhost:" + sipPort() + ", event stream on https://localhost:" + httpsPort());
    }

    public int sipPort() {
        return sipSocket.getLocalPort();
    }

    public int httpsPort() {
        return streams.port();
    }

    public void addAccount(String sid, String authToken, String... applicationSids) {
        accounts.put(sid, new Account(sid, authToken, new HashSet<>(Arrays.asList(applicationSids))));
    }

    /** How long an offered call waits to be accepted before the caller gets 408. */
    public void setOfferTimeout(long millis) {
        offerTimeoutMillis = millis;
    }

    /** A capability token of the account, signed with its auth token. */
    public String token(String accountSid, long expiresAtSeconds, String... scopes) {
        try {
            JSONObject payload = new JSONObject().put("iss", accountSid).put("exp", expiresAtSeconds)
                    .put("scope", String.join(" ", scopes));
            String signed = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + b64(payload.toString().getBytes(StandardCharsets.UTF_8));
            return signed + "." + sign(signed, accounts.get(accountSid).authToken);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void close() throws IOException {
        timers.shutdownNow();
        sipSocket.close();
        for (Leg leg : legs) {
            leg.socket.close();
        }
        streams.close();
    }

    static void log(String line) {
        System.out.println("[server] " + line);
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    static String sign(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return b64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parses k=v&k=v with URL-encoded values. */
    static Map<String, String> decodeParams(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                params.put(eq < 0 ? pair : pair.substring(0, eq),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private void acceptLegs() {
        try {
            while (true) {
                Leg leg = new Leg(sipSocket.accept());
                legs.add(leg);
                Thread t = new Thread(leg, "stub-sip-leg");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Takes an offer out of play; false if it already was. */
    private synchronized boolean close(Offer o) {
        if (o.done) {
            return false;
        }
        o.done = true;
        offers.remove(o.record.sid);
        o.caller.offer = null;
        if (o.timeout != null) {
            o.timeout.cancel(false);
        }
        return true;
    }

    /** Ends an offer that nobody accepted: the caller gets the status, the client's streams a cancel. */
    synchronized void endOffer(Offer o, int status, String reason, String ended) {
        if (!close(o)) {
            return;
        }
        if (status != 0) {
            o.caller.respond(o.caller.invite, status, reason);
        }
        streams.send(o.account, o.client, "incomingCalls", "{\"EventType\":\"cancel\",\"CallSid\":\"" + o.record.sid + "\"}");
        o.record.ended = ended;
        log("call " + o.record.sid + " " + ended);
    }

    /** One SIP message: start line, headers, body. */
    static class SipMessage {
        String startLine, body = "";
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        static SipMessage read(InputStream in) throws IOException {
            SipMessage m = new SipMessage();
            String line;
            do {
                m.startLine = readLine(in);
            } while (m.startLine != null && m.startLine.isEmpty());
            if (m.startLine == null) {
                return null;
            }
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    m.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            byte[] body = in.readNBytes(Integer.parseInt(m.headers.getOrDefault("Content-Length", "0")));
            m.body = new String(body, StandardCharsets.UTF_8);
            return m;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1 && b != '\n') {
                if (b != '\r') {
                    line.write(b);
                }
            }
            return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
        }

        boolean isRequest() {
            return !startLine.startsWith("SIP/2.0");
        }

        String method() {
            return startLine.split(" ")[0];
        }

        String header(String name) {
            return headers.get(name);
        }
    }

    /** One connection from the engine: one call leg. */
    class Leg implements Runnable {
        final Socket socket;
        final String tag = hex(4);
        SipMessage invite;
        CallRecord record;
        String name = "caller";
        Leg peer;
        Offer offer;
        boolean answered, ended;

        Leg(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                InputStream in = socket.getInputStream();
                SipMessage m;
                while ((m = SipMessage.read(in)) != null) {
                    if (m.isRequest()) {
                        handle(m);
                    }
                }
            } catch (IOException e) {
                // the connection ended
            }
            synchronized (StubServer.this) {
                if (offer != null) {
                    endOffer(offer, 0, null, "dropped by " + name);
                }
                if (record != null && answered && !ended) {
                    end("dropped by " + name);
                }
            }
            legs.remove(this);
        }

        private void handle(SipMessage m) {
            String method = m.method();
            synchronized (StubServer.this) {
                switch (method) {
                case "INVITE":
                    invite = m;
                    invite(m);
                    break;
                case "ACK":
                    break;
                case "BYE":
                    respond(m, 200, "OK");
                    end("BYE from " + name);
                    break;
                case "CANCEL":
                    respond(m, 200, "OK");
                    if (offer != null) {
                        endOffer(offer, 487, "Request Terminated", "cancelled by " + name);
                    }
                    break;
                case "INFO":
                    respond(m, 200, "OK");
                    if (record != null && "application/dtmf-relay".equals(m.header("Content-Type"))) {
                        String digit = decodeParams(m.body.replace("\r\n", "&").replace(" ", "")).get("Signal");
                        record.digits.add(digit);
                        log("call " + record.sid + " digit " + digit);
                    }
                    break;
                default:
                    // Any method not handled here gets a 405 with no Allow header, whereas RFC
                    // 3261 requires a UAS to list its supported methods in an Allow header on a
                    // 405 response.
                    respond(m, 405, "Method Not Allowed");
                }
            }
        }

        private void invite(SipMessage m) {
            String bridge = m.header("X-Twilio-Bridge");
            if (bridge != null) {
                bridge(m, bridge);
                return;
            }
            Claims claims;
            Account account;
            try {
                claims = new Claims(m.header("X-Twilio-Token"));
                account = accounts.get(claims.iss);
                if (account == null) {
                    throw new TokenException(401, 31204, "Token is not a valid JWT token");
                }
                claims.check(account);
            } catch (TokenException e) {
                fault(m, e.code, e.getMessage());
                return;
            }
            Map<String, String> outgoing = claims.scopes.get("outgoing");
            String appSid = outgoing != null ? outgoing.get("appSid") : null;
            String user = m.startLine.split(" ")[1].replaceFirst("^sips?:", "").split("@")[0];
            if (appSid == null || !appSid.equals(user) || !account.sid.equals(m.header("X-Twilio-Accountsid"))) {
                fault(m, 31204, "Token is not a valid JWT token");
                return;
            }
            if (!account.applications.contains(appSid)) {
                respond(m, 404, "Not Found");
                log("INVITE for unknown application " + appSid + ": 404");
                return;
            }
            record = new CallRecord("CA" + hex(16));
            for (Map.Entry<String, String> h : m.headers.entrySet()) {
                if (h.getKey().toLowerCase().startsWith("x-twilio-")) {
                    record.headers.put(h.getKey(), h.getValue());
                }
            }
            record.params.putAll(decodeParams(m.headers.getOrDefault("X-Twilio-Params", "")));
            calls.add(record);
            if (claims.clientName() != null) {
                name = claims.clientName();
            }
            String to = record.params.get("To");
            log("call " + record.sid + " from " + name + " to " + appSid + " params " + record.params);
            if (to == null) {
                answer(m);
                log("call " + record.sid + " answered by application " + appSid);
                return;
            }
            offer = new Offer(record, this, account.sid, to);
            try {
                JSONObject parameters = new JSONObject().put("From", "client:" + name).put("To", "client:" + to)
                        .put("AccountSid", account.sid).put("CallSid", record.sid).put("ApiVersion", "2010-04-01");
                String json = new JSONObject().put("EventType", "invite").put("CallSid", record.sid)
                        .put("Token", offer.bridgeToken).put("RejectChannel", offer.rejectChannel)
                        .put("Parameters", parameters).toString();
                if (streams.send(account.sid, to, "incomingCalls", json) == 0) {
                    offer = null;
                    respond(m, 480, "Temporarily Unavailable");
                    record.ended = "480 " + to + " is not listening";
                    log("call " + record.sid + " " + record.ended);
                    return;
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            offers.put(record.sid, offer);
            respond(m, 180, "Ringing");
            log("call " + record.sid + " offered to " + to);
            final Offer o = offer;
            o.timeout = timers.schedule(() -> endOffer(o, 408, "Request Timeout", "408 no answer from " + to),
                    offerTimeoutMillis, TimeUnit.MILLISECONDS);
        }

        private void bridge(SipMessage m, String bridgeToken) {
            Offer o = null;
            for (Offer candidate : offers.values()) {
                if (candidate.bridgeToken.equals(bridgeToken)) {
                    o = candidate;
                }
            }
            if (o == null || !close(o)) {
                fault(m, 31104, "Invalid bridge token");
                return;
            }
            record = o.record;
            name = o.client;
            record.answeredBy = o.client;
            peer = o.caller;
            o.caller.peer = this;
            answer(m);
            o.caller.answer(o.caller.invite);
            log("call " + record.sid + " accepted by " + o.client);
        }

        private void answer(SipMessage m) {
            answered = true;
            respond(m, 200, "OK", "Contact: <sip:server@localhost:" + sipPort() + ";transport=tcp>");
        }

        private void end(String how) {
            if (ended) {
                return;
            }
            ended = true;
            if (record != null && record.ended == null) {
                record.ended = how;
                log("call " + record.sid + " ended: " + how);
            }
            if (peer != null && !peer.ended) {
                peer.ended = true;
                peer.bye();
            }
        }

        private void fault(SipMessage m, int code, String message) {
            respond(m, 403, "Forbidden",
                    "X-Twilio-Error: " + code + " " + URLEncoder.encode(message, StandardCharsets.UTF_8).replace("+", "%20"));
            log("INVITE refused: " + code + " " + message);
        }

        void respond(SipMessage req, int status, String reason, String... extra) {
            StringBuilder sb = new StringBuilder("SIP/2.0 ").append(status).append(' ').append(reason).append("\r\n");
            for (String h : new String[] { "Via", "From", "Call-ID", "CSeq" }) {
                sb.append(h).append(": ").append(req.header(h)).append("\r\n");
            }
            String to = req.header("To");
            sb.append("To: ").append(to).append(to.contains("tag=") ? "" : ";tag=" + tag).append("\r\n");
            for (String h : extra) {
                sb.append(h).append("\r\n");
            }
            write(sb.append("Content-Length: 0\r\n\r\n").toString());
        }

        private void bye() {
            String from = invite.header("From");
            write("BYE " + invite.header("Contact").replaceAll("[<>]", "") + " SIP/2.0\r\n"
                    + "Via: SIP/2.0/TCP localhost:" + sipPort() + ";branch=z9hG4bK" + hex(6) + "\r\n"
                    + "From: " + invite.header("To") + ";tag=" + tag + "\r\nTo: " + from + "\r\n"
                    + "Call-ID: " + invite.header("Call-ID") + "\r\nCSeq: 1 BYE\r\nContent-Length: 0\r\n\r\n");
            log("call " + record.sid + " BYE sent to " + name);
        }

        private synchronized void write(String message) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(message.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                log("write to " + name + " failed: " + e.getMessage());
            }
        }
    }
}

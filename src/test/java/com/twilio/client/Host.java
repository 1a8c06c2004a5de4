/*
 * Stands in for Android and the servers under Robolectric so that tests can drive the library. It
 * provides a lazily created StubServer with one account, tokens with incoming and outgoing scopes,
 * the service bound to the app, a fake active network, and an AudioTrack listener that records
 * every write. start runs prepare and then Twilio.initialize, and waits until the library is ready
 * and its sounds are loaded; stop shuts the library down and destroys the service. Tests poll
 * conditions with await, which keeps the main looper running. They count played sounds by matching
 * recorded writes against pieces of raw resources.
 */
package com.twilio.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.twilio.client.impl.Constants;
import com.twilio.client.impl.MediaManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.StubServer;

/**
 * The host's part that Android and a device would do for the library, under Robolectric: the
 * stand-in servers, the service and its binding, the network, and audio playback progress.
 */
public class Host {
    public static final String ACCOUNT = "AC0123456789abcdef0123456789abcdef";
    public static final String APP = "AP0123456789abcdef0123456789abcdef";

    /**
     * Created on first use and never reset, so its calls and settings carry over from one test to
     * the next in the same process.
     */
    private static StubServer server;

    /** The audio each AudioTrack write delivered, in order. */
    public static final List<byte[]> audio = new CopyOnWriteArrayList<>();

    /**
     * Set by prepare and cleared by stop, and null when no service is up.
     */
    public static ServiceController<TwilioClientService> service;

    /** A device's audio system reports playback progress after each write. */
    private static final ShadowAudioTrack.OnAudioDataWrittenListener audioListener = (track, data, format) -> {
        // Cloned so that any later reuse of the passed array cannot change what was recorded.
        audio.add(data.clone());
        // For example, a 4096-byte write sleeps 4096 * 1000 / 176400 = 23 ms.
        try {
            // A write returns once the track has room: at the pace of playback (44100 Hz, 4 bytes a frame).
            Thread.sleep(data.length * 1000L / (44100 * 4));
            // Invokes AudioTrack's private static event hook by reflection so that the track's
            // position callbacks fire after each write.
            Method postEvent = AudioTrack.class.getDeclaredMethod("postEventFromNative", Object.class, int.class,
                    int.class, int.class, Object.class);
            postEvent.setAccessible(true);
            postEvent.invoke(null, new WeakReference<>(track), 4 /* NATIVE_EVENT_NEW_POS */, 0, 0, null);
        } catch (Exception e) {
            // Any failure is rethrown unchecked on the writing thread rather than being swallowed.
            throw new IllegalStateException(e);
        }
    };

    /**
     * The first call creates the server and registers ACCOUNT with its auth token and APP; later
     * calls return the same instance.
     */
    public static StubServer server() throws Exception {
        if (server == null) {
            server = new StubServer();
            server.addAccount(ACCOUNT, "auth-token", APP);
        }
        return server;
    }

    /** The server's record of the latest call. */
    public static StubServer.CallRecord lastCall() throws Exception {
        // Throws if the server has no call yet, because the index would be -1.
        return server().calls.get(server().calls.size() - 1);
    }

    /** A token of the account that expires in an hour. */
    public static String token(String... scopes) throws Exception {
        return server().token(ACCOUNT, System.currentTimeMillis() / 1000 + 3600, scopes);
    }

    public static String incoming(String clientName) {
        // For example, incoming("bob") gives "scope:client:incoming?clientName=bob".
        return "scope:client:incoming?clientName=" + clientName;
    }

    public static String outgoing(String appSid) {
        return "scope:client:outgoing?appSid=" + appSid;
    }

    /** Points the library at an event stream and a SIP server on these ports of this machine. */
    public static void pointAt(int httpsPort, int sipPort) throws Exception {
        // "matrix" gets host:port for the event stream, "chunder" the SIP host, and "chunder-port"
        // its port.
        Map<String, String> params = new HashMap<String, String>();
        params.put("matrix", "localhost:" + httpsPort);
        params.put("chunder", "localhost");
        params.put("chunder-port", String.valueOf(sipPort));
        // setDevParams is private to Constants, so it is called by reflection, as a static method
        // with a null target.
        Method setDevParams = Constants.class.getDeclaredMethod("setDevParams", Map.class);
        setDevParams.setAccessible(true);
        setDevParams.invoke(null, params);
    }

    /** Everything but the call to Twilio.initialize. */
    public static Application prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        pointAt(server().httpsPort(), server().sipPort());
        // A connected Wi-Fi network, so the library sees the network as up.
        setNetwork(ConnectivityManager.TYPE_WIFI);

        // Removing the listener first keeps it registered only once, even when prepare runs again
        // in the same process.
        ShadowAudioTrack.removeAudioDataListener(audioListener);
        ShadowAudioTrack.addAudioDataListener(audioListener);
        // Sounds of an earlier start may still be finishing.
        do {
            // Repeats until a 100 ms pause passes with no new writes, so that leftover audio is
            // not counted by the next test.
            audio.clear();
            Thread.sleep(100);
        } while (!audio.isEmpty());

        // Creates the service and makes binding to it on the app hand back its binder, as Android
        // would.
        service = Robolectric.buildService(TwilioClientService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TwilioClientService.class),
                service.get().onBind(null));
        return app;
    }

    /** Starts the library as an app does, and waits until it is initialized. */
    public static void start() throws Exception {
        Application app = prepare();
        // A one-element array lets the anonymous listener pass its error back to this method.
        final Exception[] error = new Exception[1];
        Twilio.initialize(app, new Twilio.InitListener() {
            public void onInitialized() {
            }

            public void onError(Exception e) {
                error[0] = e;
            }
        });
        // Stops waiting on either success or an error, so a failed initialize is rethrown here
        // instead of timing out.
        await("initialized", () -> Twilio.isInitialized() || error[0] != null);
        if (error[0] != null) {
            throw error[0];
        }
        // As a device would have, given a moment: the sounds are loaded before the first call.
        Object pool = field(MediaManager.getInstance(), "soundPool");
        // Reads private fields by reflection and waits until every sound in the pool has its
        // samples, so that tests counting played audio see whole sounds.
        await("sounds loaded", () -> ((Map<?, ?>) field(pool, "sounds")).values().stream()
                .allMatch(sound -> field(sound, "samples") != null));
    }

    public static void stop() {
        try {
            // Guarded so that stop also works after a test that already shut down or never
            // initialized.
            if (Twilio.isInitialized()) {
                Twilio.shutdown();
            }
        } finally {
            // Runs in finally so the service is destroyed even if shutdown throws.
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not at its superclasses, so
            // the field must be declared there.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the stand-in engine has logged so far. */
    public static String engineLog() {
        try {
            // The path comes from the useragent.log system property; if the property is unset,
            // Paths.get throws NullPointerException.
            return new String(Files.readAllBytes(Paths.get(System.getProperty("useragent.log"))), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The samples of a raw sound, in the pieces that the sound pool writes. */
    public static Set<ByteBuffer> pieces(String sound) {
        Application app = RuntimeEnvironment.getApplication();
        byte[] samples;
        try (InputStream in = app.getResources().openRawResource(
                app.getResources().getIdentifier(sound, "raw", app.getPackageName()))) {
            // The first 44 bytes are dropped, and the rest are compared as samples.
            in.skip(44);
            samples = in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Set<ByteBuffer> pieces = new HashSet<ByteBuffer>();
        // The piece size is the length of the first recorded write, or 1024 before any write, and
        // a shorter tail is left out. For example, 5000 bytes of samples in 1024-byte pieces gives
        // 4 pieces, and the last 904 bytes are dropped.
        int size = audio.isEmpty() ? 1024 : audio.get(0).length;
        for (int i = 0; i + size <= samples.length; i += size) {
            // slice makes each buffer cover exactly size bytes from position 0, so equals and
            // hashCode compare just those bytes against a wrapped write.
            pieces.add(ByteBuffer.wrap(samples, i, size).slice());
        }
        return pieces;
    }

    /** How many AudioTrack writes carried samples of the raw sound. */
    public static int played(String sound) {
        Set<ByteBuffer> pieces = pieces(sound);
        int n = 0;
        for (byte[] data : audio) {
            // A write counts only if its bytes equal one whole piece exactly, so a write that
            // straddles piece boundaries, or holds another sound, is not counted.
            if (pieces.contains(ByteBuffer.wrap(data))) {
                n++;
            }
        }
        return n;
    }

    /** Makes a network of the type (or none, for -1) the active one. */
    public static void setNetwork(int type) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A negative type gives null, which leaves no active network.
        NetworkInfo info = type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void await(String what, BooleanSupplier condition) {
        // The deadline is checked only between polls, so the condition's last check can come
        // slightly after 20 seconds.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            // Idling the main looper runs the tasks posted to it, which is how main-thread
            // callbacks get delivered while the test thread waits.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One more idle after success, so tasks posted together with the satisfying change also
        // run before the caller goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}

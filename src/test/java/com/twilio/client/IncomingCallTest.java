/*
 * Robolectric tests of calls from alice to bob. setUp starts the host and registers a receiver
 * that collects bob's incoming intents. It then creates both devices with incoming and outgoing
 * scopes and waits until bob is listening. ring places a call and returns bob's pending connection
 * from the newest intent. Each test then accepts, rejects, ignores or cancels that connection and
 * checks both sides' callbacks, the stub server's call record, and which sounds were written to
 * AudioTrack.
 */
package com.twilio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    /**
     * Filled by the receiver on the main looper while the test thread reads its size, hence a
     * copy-on-write list.
     */
    private final List<Intent> intents = new CopyOnWriteArrayList<Intent>();
    private Events aliceEvents, bobEvents;
    private Device alice, bob;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter("incoming"), Context.RECEIVER_NOT_EXPORTED);

        aliceEvents = new Events();
        alice = Twilio.createDevice(Host.token(Host.incoming("alice"), Host.outgoing(Host.APP)), aliceEvents);
        bobEvents = new Events();
        bob = Twilio.createDevice(Host.token(Host.incoming("bob"), Host.outgoing(Host.APP)), bobEvents);
        // FLAG_MUTABLE so that the device and connection extras can be added when the intent is
        // sent.
        bob.setIncomingIntent(PendingIntent.getBroadcast(app, 0, new Intent("incoming").setPackage(app.getPackageName()),
                PendingIntent.FLAG_MUTABLE));
        bobEvents.await("onStartListening");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** alice calls bob; returns bob's pending connection, listened to by bobEvents. */
    private Connection ring() {
        // The count taken beforehand lets the wait spot the new intent even while earlier ones are
        // still in the list.
        int before = intents.size();
        // Clearing both logs lets the caller wait for lines that belong to this call alone.
        aliceEvents.lines.clear();
        bobEvents.lines.clear();
        alice.connect(Collections.singletonMap("To", "bob"), aliceEvents);
        Host.await("the incoming intent", () -> intents.size() > before);
        Intent intent = intents.get(intents.size() - 1);
        // The parceled device extra comes back as the very same bob object.
        assertSame(bob, intent.getParcelableExtra(Device.EXTRA_DEVICE));
        Connection connection = intent.getParcelableExtra(Device.EXTRA_CONNECTION);
        // Set before returning so that bob's callbacks for this call reach bobEvents.
        connection.setConnectionListener(bobEvents);
        return connection;
    }

    @Test
    public void acceptedCallConnectsBothSidesUntilBobHangsUp() throws Exception {
        Connection connection = ring();
        assertEquals(Connection.State.PENDING, connection.getState());
        assertTrue(connection.isIncoming());
        assertEquals("client:alice", connection.getParameters().get(Connection.IncomingParameterFromKey));
        assertEquals("client:bob", connection.getParameters().get(Connection.IncomingParameterToKey));
        // The call SID from the offer must match the server's record once the call is accepted.
        String callSid = connection.getParameters().get(Connection.IncomingParameterCallSIDKey);
        assertNotNull(callSid);

        connection.accept();
        bobEvents.await("onConnected");
        aliceEvents.await("onConnected");
        StubServer.CallRecord call = Host.lastCall();
        assertEquals(callSid, call.sid);
        // The server records which client answered.
        assertEquals("bob", call.answeredBy);

        connection.disconnect();
        bobEvents.await("onDisconnected");
        aliceEvents.await("onDisconnected");
        assertEquals("BYE from bob", call.ended);
    }

    @Test
    public void anOfferEndsByRejectIgnoreOrCancel() throws Exception {
        // Each reject is a post on the stream's pooled connections: a third must reach alice too.
        for (int i = 0; i < 3; i++) {
            Connection rejected = ring();
            rejected.reject();
            // reject ends bob's side at once with no wait, while alice learns of it later with
            // 31002.
            assertEquals(Connection.State.DISCONNECTED, rejected.getState());
            aliceEvents.await("onDisconnected 31002 Connection declined");
        }

        // A 1-second offer timeout makes the ignored offer expire quickly. ignore leaves the offer
        // unanswered rather than declining it, so alice sees 31003 instead of 31002.
        Host.server().setOfferTimeout(1000);
        Connection ignored = ring();
        ignored.ignore();
        assertEquals(Connection.State.DISCONNECTED, ignored.getState());
        aliceEvents.await("onDisconnected 31003 Connection timeout");
        // Restored because the server outlives this test, and the short timeout would otherwise
        // affect the cancel case and later tests.
        Host.server().setOfferTimeout(30000);

        Connection cancelled = ring();
        // alice hanging up cancels the offer while it is still ringing.
        alice.disconnectAll();
        bobEvents.await("onDisconnected");
        assertEquals(Connection.State.DISCONNECTED, cancelled.getState());
        aliceEvents.await("onDisconnected");
    }

    @Test
    public void anAcceptThatCannotBePlacedEndsTheConnection() throws Exception {
        // Without the outgoing scope the bridging call has no application to name.
        bobEvents.lines.clear();
        // The new token drops the outgoing scope, and the restart's onStartListening is awaited
        // before ringing.
        bob.updateCapabilityToken(Host.token(Host.incoming("bob")));
        bobEvents.await("onStartListening");
        Connection connection = ring();
        connection.accept();
        bobEvents.await("onDisconnected 31000 App SID cannot be null when making a call");
        assertEquals(Connection.State.DISCONNECTED, connection.getState());

        // alice's call is still up after bob's failure, so she has to end it herself.
        alice.disconnectAll();
        aliceEvents.await("onDisconnected");
    }

    @Test
    public void theRingLoopsUntilAnsweredAndAnEndedCallPlaysTheDisconnectSound() throws Exception {
        Connection connection = ring();
        // once is the number of distinct pieces in one pass of the ring, so more matching writes
        // than that means the ring has started over.
        int once = Host.pieces("incoming").size();
        Host.await("the ring to loop", () -> Host.played("incoming") > once);

        connection.accept();
        // Sampled right after accept, as the baseline for checking that the ring stops.
        int rung = Host.played("incoming");
        bobEvents.await("onConnected");
        aliceEvents.await("onConnected");
        // Gives a ring that is still running 200 ms to add writes. One write past rung is
        // tolerated for a write already in progress.
        Thread.sleep(200);
        assertTrue("the ring stopped", Host.played("incoming") <= rung + 1);

        connection.disconnect();
        bobEvents.await("onDisconnected");
        aliceEvents.await("onDisconnected");
        // Both calls had a call handle: each plays the disconnect sound.
        int whole = Host.pieces("disconnect").size();
        // Each disconnect sound contributes each of its whole pieces once, so two sounds give
        // exactly 2 * whole matching writes.
        Host.await("two disconnect sounds", () -> Host.played("disconnect") == 2 * whole);
    }

    @Test
    public void rejectAndCancelStopTheRing() throws Exception {
        // Runs the same check twice: once with bob rejecting and once with alice cancelling.
        for (boolean reject : new boolean[] { true, false }) {
            Connection connection = ring();
            Host.await("the ring", () -> Host.played("incoming") > 0);
            if (reject) {
                connection.reject();
            } else {
                alice.disconnectAll();
            }
            bobEvents.await("onDisconnected");
            int rung = Host.played("incoming");
            Thread.sleep(200);
            assertTrue("the ring stopped", Host.played("incoming") <= rung + 1);
            aliceEvents.await(reject ? "onDisconnected 31002 Connection declined" : "onDisconnected");
            // Clears recorded audio so that the second round's ring count starts from zero.
            Host.audio.clear();
        }
    }

    @Test
    public void disabledSoundsDoNotPlayAndCallsGoOn() throws Exception {
        // Each side's own sounds are switched off: alice's outgoing and disconnect sounds, and
        // bob's incoming and disconnect sounds.
        alice.setOutgoingSoundEnabled(false);
        alice.setDisconnectSoundEnabled(false);
        bob.setIncomingSoundEnabled(false);
        bob.setDisconnectSoundEnabled(false);

        Connection connection = ring();
        connection.accept();
        aliceEvents.await("onConnected");
        connection.disconnect();
        aliceEvents.await("onDisconnected");
        bobEvents.await("onDisconnected");
        // Allows 300 ms for any late sound to be written before checking that nothing was written
        // at all.
        Thread.sleep(300);
        assertEquals(Collections.emptyList(), Host.audio);
    }
}

/*
 * Runs one whole call under Robolectric, the way an app would. Host.prepare sets up the servers
 * and the service binding, Twilio.initialize starts the library, and two devices start listening.
 * bob answers through a broadcast receiver that his incoming PendingIntent triggers. alice then
 * calls bob and sends five digits, bob hangs up, and the stub server's record shows what reached
 * it. Unlike the other tests, this one calls initialize itself and shuts both the library and the
 * host down at the end.
 */
package com.twilio.client;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/**
 * The library in its host, used as an app uses it: alice calls bob, bob accepts, alice sends
 * digits, bob hangs up. Run with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Set by the receiver on the main looper and read by the test thread only after awaits that
     * run that looper.
     */
    private Connection bobsCall;

    @Test
    public void call() throws Exception {
        // The host's part: the stand-in servers, the service binding, the network.
        Application app = Host.prepare();

        // The app's part.
        Twilio.initialize(app, new Twilio.InitListener() {
            public void onInitialized() {
                System.out.println("app: onInitialized");
            }

            public void onError(Exception e) {
                System.out.println("app: onError " + e.getMessage());
            }
        });
        // Polls isInitialized while running the main looper. onError only prints, so a failed
        // start shows up here as a timeout.
        Host.await("initialized", Twilio::isInitialized);

        final Events alice = new Events("alice", false);
        final Events bob = new Events("bob", false);
        Device aliceDevice = Twilio.createDevice(Host.token(Host.incoming("alice"), Host.outgoing(Host.APP)), alice);
        Device bobDevice = Twilio.createDevice(Host.token(Host.incoming("bob"), Host.outgoing(Host.APP)), bob);
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // The extra holds bob's side of the call. Setting his listener before accept lets
                // bob's Events record onConnected and onDisconnected.
                bobsCall = intent.getParcelableExtra(Device.EXTRA_CONNECTION);
                System.out.println("bob: incoming call " + bobsCall.getParameters());
                bobsCall.setConnectionListener(bob);
                bobsCall.accept();
            }
        }, new IntentFilter("incoming"), Context.RECEIVER_NOT_EXPORTED);
        // Mutable so that extras such as the connection can be filled in when the intent is sent;
        // setPackage keeps the broadcast inside this app.
        bobDevice.setIncomingIntent(PendingIntent.getBroadcast(app, 0,
                new Intent("incoming").setPackage(app.getPackageName()), PendingIntent.FLAG_MUTABLE));
        // Only bob's listening matters here, because he is the one being called.
        bob.await("onStartListening");

        // "To" names the client being called, and alice's token carries the outgoing scope for
        // APP.
        Connection call = aliceDevice.connect(Collections.singletonMap("To", "bob"), alice);
        alice.await("onConnected");
        call.sendDigits("1234#");
        StubServer.CallRecord record = Host.lastCall();
        // "1234#" is five digits, and the server adds each one to the record as it arrives.
        Host.await("the digits", () -> record.digits.size() == 5);
        // bob hangs up, and both sides are expected to disconnect.
        bobsCall.disconnect();
        alice.await("onDisconnected");
        bob.await("onDisconnected");

        System.out.println("server recorded: " + record);
        Twilio.shutdown();
        Host.stop();
    }
}

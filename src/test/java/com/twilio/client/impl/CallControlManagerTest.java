/*
 * Robolectric tests of CallControlManager start-up and of the command thread in
 * CallCommandHandlerImpl. The first test makes the manager's start fail on an engine that is
 * already running and checks that the failure releases the engine, so the next getInstance
 * succeeds. The second checks that a posted command runs and that a handler destroyed at once ends
 * its thread.
 */
package com.twilio.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.twilio.client.impl.useragent.UserAgent;
import com.twilio.client.impl.useragent.config.LoggingConfig;
import com.twilio.client.impl.useragent.config.MediaConfig;
import com.twilio.client.impl.useragent.config.UserAgentConfig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallControlManagerTest {

    @Test
    public void aFailedStartReleasesTheEngineForTheNextStart() throws Exception {
        // The engine fails to start: here, because it is already running.
        UserAgent.get().init(new UserAgentConfig(null), new LoggingConfig(), new MediaConfig(false, 0, 0, 0, 0));
        try {
            CallControlManager.getInstance();
            fail("started");
        } catch (TwilioClientException e) {
            assertEquals("Error during initialization: User agent already initialized", e.getMessage());
        }

        // This second call succeeds only if the failed start above shut the engine down again.
        CallControlManager manager = CallControlManager.getInstance();
        assertNotNull(manager.defaultAccount);
        // The manager is destroyed so that later tests start without one.
        CallControlManager.destroy();
    }

    @Test
    public void theCommandThreadRunsACommandPostedAtOnceAndEndsWhenDestroyedAtOnce() throws Exception {
        UserAgent.get();
        CountDownLatch ran = new CountDownLatch(1);
        CallCommandHandlerImpl handler = new CallCommandHandlerImpl();
        // The latch is counted down only when the thread runs the command, and the wait gives up
        // after five seconds.
        handler.postCommand(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        handler.destroy();

        CallCommandHandlerImpl destroyed = new CallCommandHandlerImpl();
        // Destroying the handler straight after creating it must still end its thread within the
        // five-second join.
        destroyed.destroy();
        destroyed.join(5000);
        assertFalse(destroyed.isAlive());
    }
}

/*
 * Contract for a package-private command queue: commands are posted as Runnables, and destroy
 * releases the handler.
 */
package com.twilio.client.impl;

interface CallCommandHandler {
    void postCommand(Runnable command);
    void destroy();
}

/*
 * A Robolectric test of chunked reading in HttpLongPollThread. It overrides handleMessage to
 * collect each chunk and feeds handleMessages a hand-built chunked body.
 */
package com.twilio.client.impl.net;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpLongPollThreadTest {

    @Test
    public void aChunkSizeCountsTheBytesOfItsText() throws Exception {
        final List<String> messages = new ArrayList<String>();
        HttpLongPollThread thread = new HttpLongPollThread(Uri.parse("https://localhost/"), null, null) {
            boolean handleMessage(String message) {
                return messages.add(message);
            }
        };
        thread.setTransferEncoding(LongPollConnection.TransferEncoding.CHUNKED);
        // Here ë, ú and ñ each take two bytes in UTF-8, so the 20-character message is 23 bytes
        // and its chunk size is written as hex 17. A reader that counted characters would read
        // three characters past the message.
        String message = "{\"From\":\"Zoë Núñez\"}";
        String body = Integer.toHexString(message.getBytes(StandardCharsets.UTF_8).length) + "\r\n" + message
                + "\r\n1\r\n \r\n0\r\n\r\n";

        thread.handleMessages(new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)));
        assertEquals(Arrays.asList(message, " "), messages);
    }
}

/*
 * Sends a validated string of DTMF characters on a connection's call, one at a time, playing each
 * tone locally as it goes out. The constructor accepts only 0-9, *, # and w. run() converts the
 * string to Digit constants and walks them in order: each digit goes through the call with its
 * tone held for 200 ms, and each w pauses for 500 ms. An interrupt stops the remaining digits, and
 * a session error ends the sequence with a log entry. The testing flag skips both sleeps.
 */
package com.twilio.client.impl;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import com.twilio.client.impl.session.SessionException;
import com.twilio.client.impl.useragent.Call;

/**
 * Sends DTMF digits on a connection's call and plays the matching tones
 * locally with a ToneGenerator.
 *
 */
public class SendDigitsCommand implements Runnable {
    private static final String PUBLIC_LOG_TAG = "Connection";

    /**
     * One generator at full volume is created when the class loads and is shared by every instance.
     */
    private final static ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
    
    /**
     * Pairs each accepted character with its ToneGenerator tone; WAIT has no tone or digit text
     * and only pauses.
     */
    private enum Digit {
        D0 (ToneGenerator.TONE_DTMF_0, "0"),
        D1 (ToneGenerator.TONE_DTMF_1, "1"),
        D2 (ToneGenerator.TONE_DTMF_2, "2"),
        D3 (ToneGenerator.TONE_DTMF_3, "3"),
        D4 (ToneGenerator.TONE_DTMF_4, "4"),
        D5 (ToneGenerator.TONE_DTMF_5, "5"),
        D6 (ToneGenerator.TONE_DTMF_6, "6"),
        D7 (ToneGenerator.TONE_DTMF_7, "7"),
        D8 (ToneGenerator.TONE_DTMF_8, "8"),
        D9 (ToneGenerator.TONE_DTMF_9, "9"),
        POUND (ToneGenerator.TONE_DTMF_P, "#"),
        STAR (ToneGenerator.TONE_DTMF_S, "*"),
        WAIT (0, null),
        ;

        final int toneType;
        final String digitStr;

        Digit(int toneType, String digitStr) {
            this.toneType = toneType;
            this.digitStr = digitStr;
        }
    }
    
    InternalConnection connection = null;
    String digits = null;
    boolean isTesting = false;

    /**
     * Construct a SendDigitsCommand that sends the given digits on the
     * connection's current call.
     * @param inConnection
     * @param inDigitsString
     */
    public SendDigitsCommand(InternalConnection inConnection, String inDigitsString) {
        this(inConnection, inDigitsString, false);
    }
    
    /**
     * Package-private, so only code in this package can set the testing flag; the public
     * constructor always passes false.
     */
    SendDigitsCommand(InternalConnection inConnection, String inDigitsString, boolean inIsTesting) {
        if (inConnection == null) {
            throw new IllegalArgumentException("Connection must be non-null when sending digits");
        }        
        if (inConnection.getCallHandle() == null) {
            throw new IllegalArgumentException("CallHandle must be non-null when sending digits");
        }
        if (inDigitsString == null) {
            throw new IllegalArgumentException("Digits string must be non-null");
        }
        
        // Ensure only *, #, w (wait), or 0-9 are in this string.
        if (!inDigitsString.matches("^[0-9\\*\\#w]+$")) {
            // The pattern also needs at least one character, so an empty string is rejected as
            // well.
            throw new IllegalArgumentException("Digits string must only contain 0-9, *, or # characters");
        }
        
        connection = inConnection;
        digits = inDigitsString;
        isTesting = inIsTesting;
    }

    public void run() {
        // The handle is read again at run time; the constructor only checked that it was set when
        // the command was built.
        Call theCall = ((Call)connection.getCallHandle());

        try {
            // For "1w#" this yields D1, WAIT, POUND: 1 is sent with a 200 ms tone, then a 500 ms
            // pause, then # with its tone.
            Digit[] digitsArray = parseDigits(digits);
            
            for (Digit d : digitsArray) {
                // An interrupt stops the digits not sent yet.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                // For validated input every entry is set; this check skips any slot parseDigits
                // leaves unmapped.
                if (d != null) {
                    if (d != Digit.WAIT) {
                        // A SessionException here leaves the loop at once, before this digit's
                        // tone starts, so no later digits are sent.
                        theCall.dialDTMF(d.digitStr);
                        
                        toneGen.startTone(d.toneType);
                        if (!isTesting) {
                            try {
                                // An interrupt shortens this pause and ends the loop.
                                Thread.sleep(200);
                            } catch (InterruptedException e) { 
                                // Keep the interrupt: we want to stop it now.
                                Thread.currentThread().interrupt();
                            }
                        }
                        // Runs even after an interrupted sleep, so the shared generator is stopped
                        // before the loop exits on the next check.
                        toneGen.stopTone();
                    } else if (!isTesting) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) { 
                            // Keep the interrupt: we want to stop it now.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
        } catch (SessionException e) {
            Log.e(PUBLIC_LOG_TAG, "Failed to send digits due to error code: " + e.getStatusCode() + ", message: "
                    + e.getLocalizedMessage());
        }
    }
    
    private Digit[] parseDigits(String digits) {
        // One slot per character, so slot i holds the constant for character i.
        Digit[] digitsArray = new Digit[(digits != null) ? digits.length() : 0];
        char digitsChars[] = digits.toCharArray();
        for (int i=0; i < digitsChars.length; ++i) {
            switch(digitsChars[i]) {
            case '*':
                digitsArray[i] = Digit.STAR;
                break;
            case '#':
                digitsArray[i] = Digit.POUND;
                break;
            case 'w':
                digitsArray[i] = Digit.WAIT;
                break;
            case '0':
                digitsArray[i] = Digit.D0;
                break;
            case '1':
                digitsArray[i] = Digit.D1;
                break;
            case '2':
                digitsArray[i] = Digit.D2;
                break;
            case '3':
                digitsArray[i] = Digit.D3;
                break;
            case '4':
                digitsArray[i] = Digit.D4;
                break;
            case '5':
                digitsArray[i] = Digit.D5;
                break;
            case '6':
                digitsArray[i] = Digit.D6;
                break;
            case '7':
                digitsArray[i] = Digit.D7;
                break;
            case '8':
                digitsArray[i] = Digit.D8;
                break;
            case '9':
                digitsArray[i] = Digit.D9;
                break;
            }
        }

        return digitsArray;
    }
}

package com.twilio.client.impl.sound;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

/**
 * Provides verification and parsing of the RIFF/WAVE header.
 * It validates that the file conforms to the format type supported by
 * libvoice, i.e. LPCM, 2 channels, 44100Hz, signed 16bit/sample, and
 * little-endian format.
 *
 */
class WaveFile {
	/**
	 * The only audio format supported is LPCM
	 */
	private static final int AUDIO_FORMAT_LPCM = 1;
	/**
	 * The number of audio channels expected is 2 (stereo)
	 */
	private static final int NUM_CHANNELS = 2;
	/**
	 * The required sample rate is 44100Hz
	 */
	private static final int SAMPLE_RATE = 44100;
	/**
	 * The number of bits/sample expected for the WAVE is 16
	 */
	private static final int BITS_PER_SAMPLE = 16;
	/**
	 * Offset in the WAVE header where the string "RIFF" should be located
	 */
	private static final int OFF_CHUNK_ID = 0;
	/**
	 * Offset in the WAVE header where the string "WAVE" should be located
	 */
	private static final int OFF_FORMAT = 8;
	/**
	 * Offset in the WAVE header where the string "fmt " should be located
	 */
	private static final int OFF_FMT_SUBCHUNK_ID = 12;
	/**
	 * Offset in the WAVE header where the size (as a 32 bit little-endian)
	 * of the fmt subchunk is located
	 */
	private static final int OFF_FMT_SUBCHUNK_SIZE = 16;
	/**
	 * Offset in the WAVE header where the audio format (as a short little-endian)
	 * is located
	 */
	private static final int OFF_AUDIO_FORMAT = 20;
	/**
	 * Offset in the WAVE header where the number of channels (as a short little-endian)
	 * is located
	 */
	private static final int OFF_NUM_CHANNELS = 22;
	/**
	 * Offset in the WAVE header where the sample rate (as a 32 bit little-endian)
	 * is located
	 */
	private static final int OFF_SAMPLE_RATE = 24;
	/**
	 * Offset in the WAVE header where the bits/sample value (as a short little-endian)
	 * is located
	 */
	private static final int OFF_BITS_PER_SAMPLE = 34;
	/**
	 * Offset in the WAVE header where the string "data" is located
	 */
	private static final int OFF_DATA_SUBCHUNK_ID = 36;
	/**
	 * Offset in the WAVE header where the length of the data subchunk (as a 32bit little-endian)
	 * is located
	 */
	private static final int OFF_DATA_SUBCHUNK_SIZE = 40;
	/**
	 * Total size of the WAVE file header
	 */
	private static final int WAVE_HEADER_SIZE = 44;
	/**
	 * Total size of the WAVE file 'fmt ' (format) subchunk
	 */
	private static final int FMT_SUBCHUNK_SIZE = 16;

	/**
	 * Read first by validateHeaders and then by readData. This class never closes it, so the
	 * caller keeps ownership.
	 */
	private final InputStream is;

	/**
	 * Class which describes any error when parsing a WAVE file
	 *
	 */
	static class WaveFileException extends Exception {
		WaveFileException(String description) {
			super(description);
		}
	}

	/**
	 * -1 means the header has not been parsed yet. readData refuses to run until validateHeaders
	 * has set this.
	 */
	private int dataLength = -1;
	private byte data[];

	WaveFile(InputStream is) {
		this.is = is;
	}

	/**
	 * Helper used to generate 4 byte identifiers for strings used in
	 * the wave header, i.e. "RIFF"
	 * @param str String to convert to a 4 byte identifier
	 * @return Big-endian 32bit integer representing the input string
	 */
	private final int genId(String str) {
		// The byte order here always matches the one read32BE uses on this host, so the ID checks
		// hold on either native order. For "RIFF" on a little-endian host the result is
		// 0x52494646.
		if (ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN) {
			return (str.charAt(3) & 0xff) << 24|
					(str.charAt(2) & 0xff) << 16|
					(str.charAt(1) & 0xff) << 8 |
					(str.charAt(0) & 0xff);
		} else {
			return (str.charAt(0) & 0xff) << 24|
					(str.charAt(1) & 0xff) << 16|
					(str.charAt(2) & 0xff) << 8 |
					(str.charAt(3) & 0xff);
		}
	}

	private final int read32(byte[] buffer, int offset, boolean bigEndian) {
		if (bigEndian) {
			return (buffer[offset] & 0xff) << 24|
					(buffer[offset + 1] & 0xff) << 16|
					(buffer[offset + 2] & 0xff) << 8 |
					(buffer[offset + 3] & 0xff);
		} else {
			return (buffer[offset + 3] & 0xff) << 24|
					(buffer[offset + 2] & 0xff) << 16|
					(buffer[offset + 1] & 0xff) << 8 |
					(buffer[offset] & 0xff);
		}
	}

	/**
	 * On a little-endian host, the bytes 44 AC 00 00 give 0xAC44 = 44100.
	 */
	private final int read32LE(byte[] buffer, int offset) {
		return read32(buffer, offset, ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN);
	}

	private final int read32BE(byte[] buffer, int offset) {
		return read32(buffer, offset, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * The result is signed, so a field of 0x8000 or more comes back negative and fails every
	 * equality check against the positive constants.
	 */
	private final short read16(byte[] buffer, int offset, boolean bigEndian) {
		if (bigEndian) {
			return (short)(
					(buffer[offset] & 0xff) << 8 |
					(buffer[offset + 1] & 0xff));
		} else {
			return (short)(
					(buffer[offset + 1] & 0xff) << 8 |
					(buffer[offset] & 0xff));
		}
	}

	private final short read16LE(byte[] buffer, int offset) {
		return read16(buffer, offset, ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN);
	}

	void validateHeaders() throws IOException, Exception {
		byte[] buffer = new byte[WAVE_HEADER_SIZE];
		// A single read must return all 44 bytes. A shorter read, or -1 at end of stream, raises
		// IOException. Afterwards the stream sits at the first sample byte, which readData relies
		// on.
		int actualLen = is.read(buffer);
		if (actualLen != WAVE_HEADER_SIZE) {
			throw new IOException("WAVE data too short, got only " + actualLen + " bytes");
		}
		// The fixed offsets mean only the canonical 44-byte layout is accepted: a 'fmt ' subchunk
		// of size 16 followed directly by 'data'. The RIFF size at offset 4, the byte rate and the
		// block align are not checked.
		if (read32BE(buffer, OFF_CHUNK_ID) != genId("RIFF")) {
			throw new WaveFileException("RIFF chunk ID invalid");
		}

		if (read32BE(buffer, OFF_FORMAT) != genId("WAVE")) {
			throw new WaveFileException("WAVE format ID invalid");
		}

		if (read32BE(buffer, OFF_FMT_SUBCHUNK_ID) != genId("fmt ")) {
			throw new WaveFileException("'fmt ' subchunk ID invalid");
		}
		if (read32LE(buffer, OFF_FMT_SUBCHUNK_SIZE) != FMT_SUBCHUNK_SIZE) {
			throw new WaveFileException("'fmt ' subchunk size invalid");
		}
		if (read16LE(buffer, OFF_AUDIO_FORMAT) != AUDIO_FORMAT_LPCM) {
			throw new WaveFileException("Unsupported audio format (must be LPCM)");
		}
		if (read16LE(buffer, OFF_NUM_CHANNELS) != NUM_CHANNELS) {
			throw new WaveFileException("Unsupported number of channels (must be " + NUM_CHANNELS + ")");
		}
		if (read32LE(buffer, OFF_SAMPLE_RATE) != SAMPLE_RATE) {
			throw new WaveFileException("Unsupported sample rate (must be " + SAMPLE_RATE + "Hz)");
		}
		if (read16LE(buffer, OFF_BITS_PER_SAMPLE) != BITS_PER_SAMPLE) {
			throw new WaveFileException("Unsupported bits/sample value (must be " + BITS_PER_SAMPLE + ")");
		}
		if (read32BE(buffer, OFF_DATA_SUBCHUNK_ID) != genId("data")) {
			throw new WaveFileException("'data' subchunk ID invalid");
		}
		// This is read as a signed int, so a size of 2^31 or more comes out negative.
		dataLength = read32LE(buffer, OFF_DATA_SUBCHUNK_SIZE);
	}

	private void readData() throws IOException {
		if (dataLength == -1) {
			throw new IllegalStateException("Must call validateHeaders() before readData()");
		}
		// A size of 0 yields an empty array without reading from the stream.
		data = new byte[dataLength];
		// A single read may return fewer bytes than requested, so keep reading until done or EOF
		int actualLen = 0;
		while (actualLen < dataLength) {
			int count = is.read(data, actualLen, dataLength - actualLen);
			// -1 marks end of stream. Stop here so the shortfall is reported below.
			if (count < 0) {
				break;
			}
			actualLen += count;
		}
		if (actualLen != dataLength) {
			throw new IOException("Data length too short, only got " + actualLen + " bytes");
		}
	}

	/**
	 * The samples are read from the stream on the first call only, and later calls return the same
	 * array. validateHeaders must have succeeded first.
	 */
	byte[] getData() throws IOException {
		if (data == null) {
			readData();
		}
		return data;
	}
}

/*
 * Builds a minimal 16-bit stereo 22050 Hz WAV in memory, writes it to a temporary file and checks
 * the fields WavHeaderReader extracts.
 */
package com.ixdavan.media;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WavHeaderReaderTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsTheHeaderOfAWavFile() throws Exception {
		// 44 header bytes plus 8 data bytes, little-endian as RIFF requires.
		ByteBuffer b = ByteBuffer.allocate(44 + 8).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own field: 4 for WAVE, 24 for the fmt chunk, 8
		// for the data chunk header and 8 data bytes, so 36 + 8.
		b.put("RIFF".getBytes()).putInt(36 + 8).put("WAVE".getBytes()).put("fmt ".getBytes());
		// fmt chunk: size 16, PCM encoding 1, 2 channels, rate, byte rate 22050 × 4, block align 4
		// (2 channels × 2 bytes), 16 bits.
		b.putInt(16).putShort((short) 1).putShort((short) 2).putInt(22050).putInt(22050 * 4)
				.putShort((short) 4).putShort((short) 16);
		b.put("data".getBytes()).putInt(8);
		File file = tmp.newFile("a.wav");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(b.array());
		}

		WavHeader header = new WavHeaderReader().extractWavHeader(file);

		assertEquals(16, header.format);
		assertEquals(1, header.encoding);
		assertEquals(2, header.channels);
		assertEquals(22050, header.sampleRate);
		assertEquals(16, header.bitsPerSample);
		// The header ends after the 44 bytes written before the data.
		assertEquals(44, header.headerLength);
	}
}

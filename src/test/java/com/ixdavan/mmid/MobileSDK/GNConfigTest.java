/*
 * Checks GNConfig's single-instance init and its property rules. It then checks that the debug log
 * fills during an operation and is removed when logging is switched off.
 */
package com.ixdavan.mmid.MobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GNConfigTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void initAndProperties() throws Exception {
		GNConfig config = GNTestSupport.freshConfig(GNTestSupport.CLIENT_ID);
		// init with the same client id returns the instance already made; a different id throws
		// while one exists.
		assertSame(config, GNConfig.init(GNTestSupport.CLIENT_ID, RuntimeEnvironment.getApplication()));
		assertThrows(RuntimeException.class, () -> GNConfig.init("999-X", RuntimeEnvironment.getApplication()));
		assertEquals("c12345.web.cddbp.net", config.getProtectedProperty("webservices.hostname"));

		// Unknown keys fail on both set and get, and clientId can't be changed after init.
		assertThrows(RuntimeException.class, () -> config.setProperty("no.such.key", "1"));
		assertThrows(RuntimeException.class, () -> config.getProperty("no.such.key"));
		assertThrows(RuntimeException.class, () -> config.setProperty("clientId", "1-2"));

		// Keys are matched without regard to case, and boolean values accept forms such as True,
		// false and yes; yes is stored as 1.
		config.setProperty("Content.Review", "True");
		assertTrue(config.getBooleanProperty("content.review"));
		config.setProperty("content.review", "false");
		assertFalse(config.getBooleanProperty("content.review"));
		config.setProperty("content.coverart", "yes");
		assertEquals("1", config.getProperty("content.coverart"));

		// Spaces around entries are trimmed; a list naming small instead becomes the full
		// upper-case list shown below.
		config.setProperty("content.coverart.sizepreference", " LARGE ,XLARGE");
		assertEquals("LARGE,XLARGE", config.getProperty("content.coverart.sizepreference"));
		config.setProperty("content.coverart.sizepreference", "LARGE,small");
		assertEquals("SMALL,MEDIUM,THUMBNAIL,LARGE,XLARGE", config.getProperty("content.coverart.sizepreference"));
	}

	@Test
	public void debugLogOnAndOff() throws Exception {
		GNConfig config = GNTestSupport.freshConfig(GNTestSupport.CLIENT_ID);
		File dir = new File(tmp.getRoot(), "log");
		// The log directory is set before logging is switched on; debug.log is then written inside
		// it.
		config.setProperty("debugLog", dir.getPath());
		config.setProperty("debugEnabled", "1");

		AtomicReference<GNFingerprintResult> result = new AtomicReference<>();
		GNOperations.fingerprintMIDStreamFromPcm(result::set, config,
				new GNSampleBuffer(GNTestSupport.music(1, 7, 8000, 1), 1, 8000));
		// Waiting for the result ensures the operation has written its log entry before the file
		// is read.
		assertNotNull(GNTestSupport.await(result));

		File log = new File(dir, "debug.log");
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("<<<<<Fingerprinting pcm stream>>>>>"));
		// Switching logging off deletes debug.log.
		config.setProperty("debugEnabled", "0");
		assertFalse(log.exists());
	}
}

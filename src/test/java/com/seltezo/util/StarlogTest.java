/*
 * Tests how Starlog picks its level from system properties and how it appends to a log file. get
 * returns a logger only when the requested level is on, and null otherwise.
 */
package com.seltezo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StarlogTest {
	private static final String[] KEYS = {
			"logger", "logger.com", "logger.com.seltezo", "logger.com.seltezo.util", "logger.StarlogTest", "logfile", };

	@AfterEach
	void clearProperties() {
		// Clears every property a test may set, so the next test starts from the default levels.
		for (String key : KEYS)
			System.clearProperty(key);
	}

	@Test
	void levelComesFromClassThenLongestPackageThenGlobal() {
		assertNotNull(Starlog.get(Starlog.STATUS));
		assertNull(Starlog.get(Starlog.EXTRA));

		System.setProperty("logger", "WARNING");
		assertNotNull(Starlog.get(Starlog.WARNING));
		assertNull(Starlog.get(Starlog.TODO));

		System.setProperty("logger.com", "EXTREME");
		// Among package keys the longest wins, so logger.com.seltezo gives DEBUG over logger.com.
		System.setProperty("logger.com.seltezo", "DEBUG");
		assertNotNull(Starlog.get(Starlog.DEBUG));
		assertNull(Starlog.get(Starlog.EXTREME));

		System.setProperty("logger.com.seltezo.util", "ERROR");
		assertNotNull(Starlog.get(Starlog.ERROR));
		assertNull(Starlog.get(Starlog.WARNING));

		// A key with the simple class name overrides every package key.
		System.setProperty("logger.StarlogTest", "EXTREME");
		assertNotNull(Starlog.get(Starlog.EXTREME));

		// An unreadable value leaves STATUS on and EXTRA off, the same as with no property set.
		System.setProperty("logger.StarlogTest", "loud");
		assertNotNull(Starlog.get(Starlog.STATUS));
		assertNull(Starlog.get(Starlog.EXTRA));
	}

	@Test
	void logfileIsAppendedTo() throws Exception {
		File file = File.createTempFile("starlog", ".log");
		Files.writeString(file.toPath(), "before\n");
		System.setProperty("logfile", file.getPath());

		Starlog log = Starlog.get(Starlog.ERROR);
		log.log("first");
		log.logf("second %d%n", 2);
		log.log(new IllegalStateException("third"));

		String text = Files.readString(file.toPath());
		// Earlier content stays. log writes a line, logf applies the format as given, and a logged
		// exception starts with its toString.
		assertTrue(text.startsWith("before\nfirst\nsecond 2\njava.lang.IllegalStateException: third"), text);
		file.delete();
	}
}

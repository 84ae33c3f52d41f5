/*
 * Tests the stored colour schemes against a throwaway preferences node. The first listing seeds
 * the default schemes, schemes round-trip through put and get, and a scheme node with no keys
 * reads back default colours.
 */
package com.seltezo.knotwize;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.Arrays;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ColorSchemeTest {
	private static final String PATH = "/knotwize tests/schemes";

	/**
	 * Removing the node after each test gives every test an empty node, so the first list call in
	 * each one seeds the defaults afresh.
	 */
	@AfterEach
	void removeNode() throws Exception {
		Preferences.userRoot().node(PATH).removeNode();
	}

	/**
	 * Sorted so the comparison does not depend on the order in which list returns names.
	 */
	private static String[] sortedList() {
		String[] names = ColorScheme.list(PATH);
		Arrays.sort(names);
		return names;
	}

	@Test
	void firstListingSeedsTheDefaultsOnce() {
		assertArrayEquals(new String[] { "Grape Ape", "Haunted Mine", "July 4th", "Monochrome", "Pittsburgh Pride" },
				sortedList());
		ColorScheme july = ColorScheme.get(PATH, "July 4th");
		assertEquals(Color.RED, july.getMain());
		assertEquals(2, july.getBackgroundStyle());

		// Deleting one scheme leaves four, so listing does not reseed the defaults once the node
		// already holds schemes. Deleting a name that is absent changes nothing.
		ColorScheme.delete(PATH, "July 4th");
		assertFalse(ColorScheme.exists(PATH, "July 4th"));
		assertEquals(4, sortedList().length);
		ColorScheme.delete(PATH, "No such scheme");
		assertEquals(4, sortedList().length);
	}

	@Test
	void putAndGetRoundTrip() {
		assertNull(ColorScheme.get(PATH, "Mine"));
		new ColorScheme("Mine", new Color(0x123456), new Color(0x654321), new Color(0xabcdef), 3).put(PATH);

		assertTrue(ColorScheme.exists(PATH, "Mine"));
		ColorScheme mine = ColorScheme.get(PATH, "Mine");
		assertEquals("Mine", mine.getName());
		assertEquals(new Color(0x123456), mine.getMain());
		assertEquals(new Color(0x654321), mine.getContrast());
		assertEquals(new Color(0xabcdef), mine.getBorder());
		assertEquals(3, mine.getBackgroundStyle());
	}

	@Test
	void missingKeysFallBackToDefaults() {
		// Creating the subnode with no keys makes the scheme exist while every value read from it
		// falls back to its default.
		Preferences.userRoot().node(PATH).node(ColorScheme.PREFS_SCHEME_SUBNODE + "/Bare");
		ColorScheme bare = ColorScheme.get(PATH, "Bare");
		assertEquals(new Color(0x00FF00), bare.getMain());
		assertEquals(new Color(0x00FFFF), bare.getContrast());
		assertEquals(Color.BLACK, bare.getBorder());
		assertEquals(1, bare.getBackgroundStyle());
	}
}

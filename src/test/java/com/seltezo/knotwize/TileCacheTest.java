/*
 * Tests TileCache loading tile images by resource prefix. It checks the error for a missing image,
 * the layout of forward, reverse and empty slots, and how image bands are tinted with three
 * colours.
 */
package com.seltezo.knotwize;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class TileCacheTest {
	private static final Color RED = new Color(200, 0, 0), GREEN = new Color(0, 200, 0), BLUE = new Color(0, 0, 200);

	@Test
	void missingImageThrows() {
		RuntimeException e = assertThrows(RuntimeException.class, () -> new TileCache("nosuch-", 20, RED, GREEN, BLUE));
		// The message names the resource path, built from resources/ followed by the prefix.
		assertTrue(e.getMessage().startsWith("No resource: resources/nosuch-"), e.getMessage());
	}

	@Test
	void reverseSlotsShareTheForwardImagesAndTheEmptyTilesAreClear() {
		TileCache cache = new TileCache("wall-", 20, RED, GREEN, BLUE);
		for (int i = 0; i < 16; i++) {
			assertNotNull(cache.getTile(i));
			// Slot i + 17 holds the same object as slot i for each of the 16 images.
			assertSame(cache.getTile(i), cache.getTile(i + 17));
		}
		// Slot 16 and its reverse slot 33 share one fully transparent tile of the requested size.
		BufferedImage empty = (BufferedImage) cache.getTile(16);
		assertSame(empty, cache.getTile(33));
		assertEquals(20, empty.getWidth());
		assertEquals(0, empty.getRGB(10, 10));
		// The centre pixel of a wall- tile comes out as RED, fully opaque.
		assertEquals(0xffc80000, ((BufferedImage) cache.getTile(5)).getRGB(10, 10));
	}

	@Test
	void bandsTintWithHighlightMainAndShadow() {
		// The tint- test images hold R=128 G=255 B=255 everywhere: half the highlight, all of the
		// main colour and of the shadow; each channel takes the largest.
		TileCache cache = new TileCache("tint-", 64, RED, BLUE, GREEN);
		// The 100 in blue is half of BLUE's 200, so BLUE acts as the highlight here, while RED and
		// GREEN count in full.
		for (int i : new int[] { 0, 7, 15 })
			assertEquals(new Color(200, 200, 100), new Color(((BufferedImage) cache.getTile(i)).getRGB(32, 32)));
	}
}

/*
 * Tests the saver's timed checks without a window. It covers picking a random edge, keeping the
 * line count and mirrored edges as the grid changes, rebuilding the grid for a new width, and
 * choosing the background colour from the stored style. NODE is the saver's preference node, which
 * the other tests also use and wipe first, as clearSettings does here.
 */
package com.seltezo.knotwize;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HypKnotikTest {
	static final String NODE = "/beekeeper labs/screen savers/hypknotik";
	private Preferences prefs;

	@BeforeEach
	void clearSettings() throws Exception {
		Preferences.userRoot().node(NODE).removeNode();
		prefs = Preferences.userRoot().node(NODE);
	}

	@Test
	void randomEdgesAreInteriorAndNotYetPresent() {
		KnotGrid grid = new KnotGrid(3, 2);
		// A 3 by 2 grid has seven interior edges: three horizontal at y = 1 and four vertical at x
		// = 1 and x = 2. With six of them added, (2,0,false) is the only one left, whatever the
		// seed.
		for (GridEdge edge : List.of(new GridEdge(0, 1, true), new GridEdge(1, 1, true), new GridEdge(2, 1, true),
				new GridEdge(1, 0, false), new GridEdge(1, 1, false), new GridEdge(2, 1, false)))
			grid.addEdge(edge);
		for (long seed = 0; seed < 50; seed++)
			assertEquals(new GridEdge(2, 0, false), HypKnotik.createRandomEdge(grid, new Random(seed)));
	}

	@Test
	void checksRunOnTheirIntervalsAndKeepTheLineCount() throws Exception {
		HypKnotik saver = new HypKnotik();
		saver.windowWidth = 600;
		saver.windowHeight = 480;
		saver.initTestScreen(0, null);
		Field edges = HypKnotik.class.getDeclaredField("edges");
		edges.setAccessible(true);
		KnotGrid grid = saver.grid;
		// The count is written as 12 · 9 / 12, that is 9 lines, the same number the loop below
		// expects to keep.
		assertEquals(12 * 9 / 12, ((List<?>) edges.get(saver)).size());

		for (long now = 1000; now < 5000; now += saver.waitTime) {
			// A change is due exactly at now and not due one millisecond before the next waitTime
			// step.
			assertTrue(saver.checkTileChange(now));
			assertFalse(saver.checkTileChange(now + saver.waitTime - 1));
			List<?> lines = (List<?>) edges.get(saver);
			assertEquals(9, lines.size());
			// The grid holds exactly the lines and their mirrors.
			Set<GridEdge> mirrored = new HashSet<>();
			for (Object line : lines)
				mirrored.addAll(grid.getEdgeMirrors((GridEdge) line, KnotGrid.MirrorType.QUAD));
			// grid.edges is compared as a set, so mirror images that coincide count once.
			assertEquals(mirrored, grid.edges);
		}
		// Changes at an unchanged window size reuse the same grid object.
		assertSame(grid, saver.grid);

		saver.windowWidth = 300;
		// Halving the width makes the next change build a new grid six cells wide.
		assertTrue(saver.checkTileChange(5000));
		assertEquals(6, saver.grid.width);

		assertFalse(saver.checkTileCache(HypKnotik.TILE_SIZE_INTERVAL - 1));
		assertTrue(saver.checkTileCache(HypKnotik.TILE_SIZE_INTERVAL));
		assertEquals(HypKnotik.TILE_SIZE_INTERVAL, saver.lastTileSize);
	}

	@Test
	void backgroundStylePicksTheColour() {
		// Expected saturation and brightness for each style. Style 1 has no entry because it is
		// black and is checked on its own below.
		float[][] saturationBrightness = { { 0.2f, 1 }, null, { 1, 0.3f }, { 1, 0.5f } };
		for (int style : new int[] { 0, 2, 3 }) {
			prefs.putInt(HypKnotik.PREFS_BKG_KEY, style);
			HypKnotik saver = new HypKnotik();
			assertTrue(saver.checkBackground(HypKnotik.BACKGROUND_COLOR_INTERVAL));
			Color c = saver.bkgColor;
			float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
			assertEquals(saturationBrightness[style][0], hsb[1], 0.01);
			assertEquals(saturationBrightness[style][1], hsb[2], 0.01);
		}

		prefs.putInt(HypKnotik.PREFS_BKG_KEY, 1);
		HypKnotik black = new HypKnotik();
		assertFalse(black.checkBackground(HypKnotik.BACKGROUND_COLOR_INTERVAL - 1));
		assertTrue(black.checkBackground(HypKnotik.BACKGROUND_COLOR_INTERVAL));
		assertEquals(Color.black, black.bkgColor);
		// The black background is set once, and a later due check reports no change.
		assertFalse(black.checkBackground(2 * HypKnotik.BACKGROUND_COLOR_INTERVAL));

		prefs.putInt(HypKnotik.PREFS_BKG_KEY, 4);
		HypKnotik unknown = new HypKnotik();
		// Style 4 matches no case: the check reports nothing and bkgColor stays null.
		assertFalse(unknown.checkBackground(HypKnotik.BACKGROUND_COLOR_INTERVAL));
		assertNull(unknown.bkgColor);
	}
}

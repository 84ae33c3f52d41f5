/*
 * Checks the Swing view of a knot grid: its preferred size, how it lays out forward and reverse
 * tiles, and which areas it asks to repaint when an edge changes. The anonymous subclass records
 * repaint rectangles instead of scheduling them, so edge changes can be checked synchronously.
 */
package com.seltezo.knotwize;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;

import org.junit.jupiter.api.Test;

class GridDisplayTest {
	private final KnotGrid grid = new KnotGrid(10, 8);
	private final TileCache cache = new TileCache("wall-", 20, Color.RED, Color.GREEN, Color.BLUE);
	private final List<Rectangle> repainted = new ArrayList<>();
	private final GridDisplay display = new GridDisplay(grid, cache) {
		@Override
		public void repaint(long tm, int x, int y, int w, int h) {
			repainted.add(new Rectangle(x, y, w, h));
		}
	};

	@Test
	void sizesItselfToTheGrid() {
		display.setBorder(BorderFactory.createEmptyBorder(1, 2, 3, 4));
		// Ten by eight cells of 20 pixels, plus the border insets: 2 + 4 across and 1 + 3 down.
		assertEquals(new Dimension(200 + 6, 160 + 4), display.getPreferredSize());
	}

	@Test
	void paintsForwardAndReverseTilesAsACheckerboard() {
		BufferedImage forward = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		BufferedImage reverse = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		reverse.getGraphics().fillRect(0, 0, 20, 20);
		// Slots 0 to 16 get the black forward image and slots 17 to 33 the white reverse one, so
		// each pixel shows which half a cell drew from.
		Arrays.fill(cache.tiles, 0, 17, forward);
		Arrays.fill(cache.tiles, 17, 34, reverse);
		display.setSize(display.getPreferredSize());

		BufferedImage out = new BufferedImage(200, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		display.paintComponent(g);
		g.dispose();

		// Cell (0,0), and cell (9,7) at pixel 185,145, use forward tiles, while their neighbours
		// (1,0) and (0,1) use reverse ones. The half alternates with the parity of x + y.
		assertEquals(0xff000000, out.getRGB(5, 5));
		assertEquals(0xffffffff, out.getRGB(25, 5));
		assertEquals(0xffffffff, out.getRGB(5, 25));
		assertEquals(0xff000000, out.getRGB(185, 145));
	}

	@Test
	void repaintsTheTwoCellsOfAChangedEdge() {
		grid.addEdge(new GridEdge(2, 3, true));
		grid.addEdge(new GridEdge(2, 3, false));
		grid.removeEdge(new GridEdge(2, 3, true));
		// A horizontal edge at (2,3) repaints cells (2,2) and (2,3), a strip 20 wide and 40 high
		// at 40,40. A vertical edge at (2,3) repaints cells (1,3) and (2,3). Removing an edge
		// repaints the same area as adding it.
		assertEquals(Arrays.asList(new Rectangle(40, 40, 20, 40), new Rectangle(20, 60, 40, 20),
				new Rectangle(40, 40, 20, 40)), repainted);
	}
}

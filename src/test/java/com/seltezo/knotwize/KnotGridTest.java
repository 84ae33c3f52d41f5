/*
 * Tests the cell bit masks of KnotGrid as edges come and go, and how edges are mirrored about the
 * board centre. The masks seen here use 1 for the left side, 2 for the top, 4 for the right and 8
 * for the bottom, with the outer border already set.
 */
package com.seltezo.knotwize;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class KnotGridTest {
	private final KnotGrid grid = new KnotGrid(3, 3);

	@Test
	void addEdgeSetsBothCellsAndReportsAClosedCell() {
		// The corner cell starts with its left and top border, 1 + 2, while an inner cell starts
		// at 0.
		assertEquals(1 + 2, grid.grid[0][0]);
		assertEquals(0, grid.grid[1][1]);

		assertFalse(grid.addEdge(new GridEdge(1, 1, true)));
		// The horizontal edge at (1,1) is the bottom of cell (1,0), adding 8, and the top of cell
		// (1,1), adding 2.
		assertEquals(2 + 8, grid.grid[1][0]);
		assertEquals(2, grid.grid[1][1]);

		assertFalse(grid.addEdge(new GridEdge(1, 1, false)));
		assertEquals(1 + 4, grid.grid[0][1]);
		assertEquals(2 + 1, grid.grid[1][1]);

		assertFalse(grid.addEdge(new GridEdge(1, 2, true)));
		// The fourth side makes cell (1,1) 1 + 2 + 4 + 8 = 15, and only this add reports a closed
		// cell.
		assertTrue(grid.addEdge(new GridEdge(2, 1, false)));
		assertEquals(15, grid.grid[1][1]);
	}

	@Test
	void repeatedAddAndAbsentRemoveChangeNothing() {
		grid.addEdge(new GridEdge(1, 1, true));
		grid.addEdge(new GridEdge(1, 1, true));
		assertEquals(2 + 8, grid.grid[1][0]);
		assertEquals(2, grid.grid[1][1]);
		assertEquals(1, grid.edges.size());

		// (2,1,false) was never added, so cell (1,1) and the right border of cell (2,1) stay as
		// they were.
		grid.removeEdge(new GridEdge(2, 1, false));
		assertEquals(2, grid.grid[1][1]);
		assertEquals(4, grid.grid[2][1]);

		grid.removeEdge(new GridEdge(1, 1, true));
		assertEquals(2, grid.grid[1][0]);
		assertEquals(0, grid.grid[1][1]);
		assertTrue(grid.edges.isEmpty());
	}

	@Test
	void mirrorsFollowTheBoardCentre() {
		KnotGrid board = new KnotGrid(6, 4);
		// On a 6 by 4 board, the opposite of a horizontal edge is at (6 - 1 - x, 4 - y) = (4,3),
		// and of a vertical edge at (6 - x, 4 - 1 - y) = (5,2). QUAD adds the two single-axis
		// flips.
		GridEdge horizontal = new GridEdge(1, 1, true);
		GridEdge vertical = new GridEdge(1, 1, false);

		assertEquals(List.of(horizontal), board.getEdgeMirrors(horizontal, KnotGrid.MirrorType.NONE));
		assertEquals(Arrays.asList(horizontal, new GridEdge(4, 3, true)),
				board.getEdgeMirrors(horizontal, KnotGrid.MirrorType.OPPOSITE));
		assertEquals(Arrays.asList(horizontal, new GridEdge(4, 3, true), new GridEdge(4, 1, true),
				new GridEdge(1, 3, true)), board.getEdgeMirrors(horizontal, KnotGrid.MirrorType.QUAD));
		assertEquals(Arrays.asList(vertical, new GridEdge(5, 2, false), new GridEdge(5, 1, false),
				new GridEdge(1, 2, false)), board.getEdgeMirrors(vertical, KnotGrid.MirrorType.QUAD));
	}
}

/*
 * Tests GridHelper placing components into a GridBagLayout panel. The position moves on by each
 * added span, methods without the m prefix return copies while m-prefixed ones change the helper
 * itself, and space either skips a cell or adds a strut.
 */
package com.seltezo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class GridHelperTest {
	private final JPanel panel = new JPanel();
	private final GridHelper helper = new GridHelper(panel);

	private GridBagConstraints at(JLabel label) {
		return ((GridBagLayout) panel.getLayout()).getConstraints(label);
	}

	@Test
	void positionMovesByTheAddedSpan() {
		JLabel a = new JLabel(), b = new JLabel(), c = new JLabel(), d = new JLabel();
		// size(2,1) applies to b only. c, added through the original helper, gets width 1 but
		// still starts at column 3, so the position is shared while the size is not.
		helper.add(a).size(2, 1).add(b);
		helper.add(c).advance().add(d);

		assertEquals(0, at(a).gridx);
		assertEquals(1, at(b).gridx);
		assertEquals(2, at(b).gridwidth);
		assertEquals(3, at(c).gridx);
		assertEquals(1, at(c).gridwidth);
		// advance moves to column 0 of the next row.
		assertEquals(0, at(d).gridx);
		assertEquals(1, at(d).gridy);
	}

	@Test
	void copiesLeaveTheOriginalAloneAndMCallsChangeIt() {
		JLabel a = new JLabel(), b = new JLabel(), c = new JLabel(), d = new JLabel();
		GridHelper copy = helper.motion(3).weight(1, 0).insets(1, 2, 3, 4);
		// The copy has the new weight and insets, while the original keeps 0.
		assertEquals(0, helper.weightx);
		assertEquals(0, helper.insets.left);
		assertEquals(2, copy.insets.left);

		helper.add(a).add(b);
		assertEquals(1, at(b).gridx);

		helper.mMotion(3).mWeight(1, 0).add(c).add(d);
		// With motion 3 set through mMotion, d lands at column 2, row 1 after c, and carries a
		// weight of 1.
		assertEquals(2, at(d).gridx);
		assertEquals(1, at(d).gridy);
		assertEquals(1, at(d).weightx);
	}

	@Test
	void spaceSkipsACellAndStrutsTakeOne() {
		JLabel a = new JLabel(), b = new JLabel(), c = new JLabel();
		helper.add(a).space().add(b).space(20).add(c);

		assertEquals(2, at(b).gridx);
		assertEquals(4, at(c).gridx);
		// space() adds no component, while space(20) adds a strut that takes cell 3, so the panel
		// holds a, b, the strut and c.
		assertEquals(4, panel.getComponentCount());
	}

	@Test
	void advanceWithBothAxesThrows() {
		assertThrows(IllegalArgumentException.class, () -> helper.mMotion(1).advance());
	}
}

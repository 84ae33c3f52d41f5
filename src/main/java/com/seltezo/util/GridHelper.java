package com.seltezo.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

/**
* The GridHelper class makes GridBagLayout easier to use.
* Both container and GridBagConstraints are stored inside. The methods
* without the "m" prefix return a modified copy, so changes are
* non-destructive and can be applied to a single add. The copies share
* the container and the current grid position.
*/

public class GridHelper extends GridBagConstraints {
	/**
	* Represents the current position in the grid.
	*/
	public static class GridLocation {
		int y;
		int x;
		public GridLocation(int y, int x) {
			this.y = y;
			this.x = x;
		}
	}
	/**
	* Direction in which the position moves after each add:
	* 1 = both axes, 2 = along the x axis, 3 = along the y axis.
	*/
	int motion = 2;

	/**
	* When set, added components are wrapped in a colored bevel border
	* to make the layout visible.
	*/
	boolean debug = defaultDebug;
	static boolean defaultDebug = false;
	Container container;
	GridLocation location;
	Color borderColor, ltBorderColor;

	/**
	* Hue used for the debug border color of the next helper.
	*/
	static float nextHue = 0;

	/**
	* Lays out a new JPanel.
	*/
	public GridHelper() {
		this(new JPanel());
	}
	
	public Container getContainer() {
		return container;
	}
	public static synchronized boolean getDefaultDebug() {
		return defaultDebug;
	}

	public static synchronized void setDefaultDebug(boolean newDefaultDebug) {
		defaultDebug = newDefaultDebug;
	}

	public GridHelper(Container container) {
		super(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
			this.container = container;
			location = new GridLocation(0, 0);
			container.setLayout(new GridBagLayout());
		// Ensure that separate GridHelpers have different colors
		synchronized (GridHelper.class) {
			ltBorderColor = Color.getHSBColor(nextHue, 1f, 1f);
			// Each new helper shifts the hue by 0.357, so consecutive helpers get visibly
			// different debug borders. getHSBColor uses only the fractional part of the hue, so
			// the growing value keeps cycling.
			nextHue += 0.357;
		}
		borderColor = ltBorderColor.darker();
	}

	/*
	* Copies the constraints; the container and position are shared.
	*/
	public GridHelper(GridHelper that) {
		// gridx and gridy start at 0 because add() overwrites them from the shared location before
		// every add.
		super(0, 0, that.gridwidth, that.gridheight, that.weightx, that.weighty,
		that.anchor, that.fill, (Insets)that.insets.clone(), that.ipadx, that.ipady);

		this.container = that.container;
		// The location object is shared, not copied, so an add made through a copy from weight()
		// or size() still advances the position seen by this helper and by every other copy.
		this.location = that.location;
		this.motion = that.motion;
		this.debug = that.debug;
		this.borderColor = that.borderColor;
		this.ltBorderColor = that.ltBorderColor;

	}

	/**
	* Adds the component at the current position and moves on.
	* When debug == true the component is wrapped in a colored border.
	*/
	public GridHelper add(Component component) {
		// The position is taken only at add time; pos(), advance() and endColumn() change
		// location, never gridx or gridy directly.
		gridx = location.x;
		gridy = location.y;

		if (debug) {
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(component, BorderLayout.CENTER);
			panel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED,
				ltBorderColor, borderColor));
			component = panel;
		}
		
		// GridBagLayout stores a clone of the constraints, so later changes to this helper do not
		// move components already added.
		container.add(component, this);
		
		// The position moves by the span of the component just added: a component 2 cells wide
		// added at x = 1 leaves the next add at x = 3.
		if (motion == 1 || motion == 2) {
			location.x += gridwidth;
		}
		if (motion == 1 || motion == 3) {
			location.y += gridheight;
		}
		return this;
	}
	/**
	* Adds a strut of the given size and weight along the motion axis.
	* With zero size and weight, just skips a cell.
	*/
	public GridHelper space(int width, double weight) {
		// With zero size and zero weight no component is added, so the skipped cell stays empty.
		if (width == 0 && weight == 0.0) {
			if (motion == 1 || motion == 2) {
				location.x += gridwidth;
			}
			if (motion == 1 || motion == 3) {
				location.y += gridheight;
			}
		} else if (motion == 2) {
			// The strut is added through a copy, so the weight applies to this one cell only. Any
			// motion other than 2 falls through to the vertical strut.
			weight(weight, 0).add(Box.createHorizontalStrut(width));
		} else {
			weight(0, weight).add(Box.createVerticalStrut(width));
		}
		return this;
	}
	/* skips a cell */
	public GridHelper space() {
		return space(0, 0.0);
	}
	/* strut of the given width, no weight */
	public GridHelper space(int width) {
		return space(width, 0.0);
	}
	/* 0 width, weight 1 */
	public GridHelper stretch() {
		return space(0, 1.0);
	}
	/* 0 width, given weight */
	public GridHelper stretch(double weight) {
		return space(0, weight);
	}
	
	/**
	* Moves to the start of the next row (or column), optionally adding
	* a gutter strut with the given size and weight first.
	*/
	public GridHelper advance(int gutter, double weight) {
		if (motion == 1) {
			// Motion 1 has no single axis to reset, so there is no next row or column.
			throw new IllegalArgumentException("Can't advance with motion = BOTH");
		} else if (motion == 2) {
			// Motion 2 ends a row, so the gutter is a vertical strut placed at the current
			// position before the move.
			if (gutter > 0 || weight > 0) weight(0, weight)
			.add(Box.createVerticalStrut(gutter));

			location.y++;
			location.x = 0;
		} else {
			if (gutter > 0 || weight > 0) weight(weight, 0)
			.add(Box.createHorizontalStrut(gutter));

			location.y = 0;
			location.x++;
		}
		return this;
	}
	/**
	* Moves to the start of the next row (or column) without a gutter.
	*/
	public GridHelper advance() {
		return advance(0, 0);
	}
	public GridHelper advance(int spaceWidth) {
		return advance(spaceWidth, 0);
	}
	/**
	* Moves to the top of the next column, optionally adding a
	* horizontal strut first.
	*/
	public GridHelper endColumn(int gutterSize) {
		// add() may move the position, but the reset below overrides that move either way.
		if (gutterSize > 0) {
			add(Box.createHorizontalStrut(gutterSize));
		}
		location.y = 0;
		location.x++;
		return this;
	}
	public GridHelper endColumn() {
		return endColumn(0);
	}
	public GridHelper pos(int x, int y) {
		location.x = x;
		location.y = y;
		return this;
	}
	public GridHelper mSize(int newGridwidth, int newGridheight) {
		gridwidth = newGridwidth;
		gridheight = newGridheight;
		return this;
	}
	public GridHelper size(int newGridwidth, int newGridheight) {
	    // Only the copy gets the new span, while the m-prefixed methods change this helper and so
	    // affect all later adds through it.
	    return new GridHelper(this).mSize(newGridwidth, newGridheight);
	}
	
	public GridHelper mWeight(double newWeightX, double newWeightY) {
		weightx = newWeightX;
		weighty = newWeightY;
		return this;
	}
	public GridHelper weight(double newWeightX, double newWeightY) {
		return new GridHelper(this).mWeight(newWeightX, newWeightY);
	}
	
	public GridHelper mAnchor(int newAnchor) {
		anchor = newAnchor;
		return this;
	}
	public GridHelper anchor(int newAnchor) {
		return new GridHelper(this).mAnchor(newAnchor);
	}
	
	public GridHelper mFill(int newFill) {
		fill = newFill;
		return this;
	}
	public GridHelper fill(int newFill) {
		return new GridHelper(this).mFill(newFill);
	}
	
	public GridHelper mInsets(int top, int left, int bottom, int right) {
		// The copy constructor clones insets, so calling mInsets on a copy leaves the original's
		// insets unchanged.
		insets.set(top, left, bottom, right);
		return this;
	}
	public GridHelper insets(int top, int left, int bottom, int right) {
		return new GridHelper(this).mInsets(top, left, bottom, right);
	}
	
	public GridHelper mPad(int newIpadx, int newIpady) {
		ipadx = newIpadx;
		ipady = newIpady;
		return this;
	}
	public GridHelper pad(int newIpadx, int newIpady) {
        return new GridHelper(this).mPad(newIpadx, newIpady);
    }
	public GridHelper mMotion(int newMotion) {
		motion = newMotion;
		return this;
	}
	public GridHelper motion(int newMotion) {
		return new GridHelper(this).mMotion(newMotion);
	}
	public GridHelper mDebug(boolean newDebug) {
		debug = newDebug;
		return this;
	}
	public GridHelper debug(boolean newDebug) {
		return new GridHelper(this).mDebug(newDebug);
	}
}

package com.seltezo.knotwize;

import com.seltezo.util.GridHelper;
import com.seltezo.util.Starlog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.TimerTask;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.UIManager;

/**
 * HypKnotik:  a screen saver that draws a grid of knot tiles whose edges
 * change over time.
 */
public class HypKnotik extends PureJavaScreenSaver {

	public static class ColorButton extends JButton implements Icon {
		/**
		 * A single chooser is shared by all ColorButtons; each click loads it with that button's
		 * colour before showing it.
		 */
		private static JColorChooser	chooser	= new JColorChooser(Color.white);

		private Color					color;

		public Color getColor()
		{
			return color;
		}

		public void setColor(Color c)
		{
			color = c;
			revalidate();
			repaint();
		}

		public ColorButton(final String name, Color initial, final Runnable changeAction)
		{
			super(name);
			// The button draws its own colour swatch as its icon.
			setIcon(this);

			color = initial;
			chooser.setDragEnabled(true);

			final ActionListener okListener = new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					Color oldColor = color;
					color = chooser.getColor();
					// Reference comparison: any colour picked with OK normally counts as a change,
					// even if its value is the same.
					if (color != oldColor) {
						revalidate();
						if (changeAction != null)
							changeAction.run();
					}
				}
			};
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					chooser.setColor(color);
					JDialog dialog =
							JColorChooser.createDialog(ColorButton.this, name,
														true, //modal
														chooser, okListener,
														null); //no cancel listener
					dialog.setVisible(true);
				}
			});
		}

		public int getIconHeight()
		{
			return 12;
		}

		public int getIconWidth()
		{
			return 12;
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			g.setColor(color);
			g.fillRect(x, y, 12, 12);
		}
	}

	public final String PREFS_NODE = "/beekeeper labs/screen savers/hypknotik";

	/** Key in {@link #PREFS_NODE} pointing to int style mask bits for the
	 * 		display styles to use over the lifetime of the screen saver.  See
	 * 		{@link #ALL_STYLES} and {@link #ALL_PREFIXES} for details. */
	public static final String PREFS_STYLE_KEY = "display styles";

	/** Key in {@link #PREFS_NODE} pointing to an integer index into
	 * 		{@link #ALL_BACKGROUNDS}. */
	public static final String PREFS_BKG_KEY = "background style";

	/** Key in {@link #PREFS_NODE} pointing to an integer update speed setting,
	 * 		from which the time between each flip is derived. */
	public static final String PREFS_UPDATE_KEY = "update speed";

	/** Key in {@link #PREFS_NODE} pointing to the main color.  See
	 * 		{@link #mainColor} for details. */
	public static final String PREFS_MAIN_COLOR_KEY = "main color";

	/** Key in {@link #PREFS_NODE} pointing to the contrast color.  See
	 * 		{@link #contrastColor} for details. */
	public static final String PREFS_CONTRAST_COLOR_KEY = "contrast color";

	/** Key in {@link #PREFS_NODE} pointing to the border color.  See
	 * 		{@link #borderColor} for details. */
	public static final String PREFS_BORDER_COLOR_KEY = "border color";

	/** Key in {@link #PREFS_NODE} pointing to a string naming the currently
	 * 		selected color scheme or the string "&lt;&lt;Custom&gt;&gt;".  See
	 * 		{@link #mainColor}, {@link #contrastColor}, and {@link #borderColor}
	 * 		for details. */
	public static final String PREFS_CURRENT_SCHEME_KEY = "current scheme";

	/** Default delay between drawing.  This corresponds to an update speed
	 * 		slider setting of 40 out of 50. */
	public static final int DEFAULT_WAIT_TIME = 200;

	/** Default edge length of tiles in full screen mode. */
	public static final int DEFAULT_TILE_SIZE = 50;

	/** Default edge length of small tiles. */
	public static final int DEFAULT_TINY_TILE_SIZE = 15;

	/** Number of grid cells per edge added when a grid is created. */
	public static final int DEFAULT_BREAK_RATIO = 12;

	/** The amount of time in milliseconds between background color
	 * 		changes. */
	static final long BACKGROUND_COLOR_INTERVAL = 1200;

	/** Fraction of a complete cycle through the color wheel to take between
	 * 		each background change. */
	private static final float HUE_INCREMENT = 0.003f;

	/** The amount of time in milliseconds between random variations to the
	 * 		size of the tiles. */
	static final long TILE_SIZE_INTERVAL = 30000;

	/** Names of the display styles; bit i of the style mask selects style i. */
	static final String[] ALL_STYLES = {
			"Flat", "Hot Wheels", "Fiesta", "Pipe", "Dueling Pipes", };

	/** Order must match order of names in {@link #ALL_STYLES} */
	private static final String[] ALL_PREFIXES = {
			"wall-", "lower-", "bevel-", "tube-", "sine-", };

	/** Styles for the background.  {@link #bkgColor} will be set based on
	 * 		the selected index into this array. */
	static final String[] ALL_BACKGROUNDS = {
			"Pastel", "Black", "Dark", "Medium", };

	private static final Starlog	PROGRESS	= Starlog.get(Starlog.STATUS);

	int baseTileSize;

	long waitTime = DEFAULT_WAIT_TIME;
	private int breakRatio = DEFAULT_BREAK_RATIO;
	/** Hue of the background; only its fractional part is used. */
	private float hue;
	/** Background color cycles through the spectrum. */
	Color bkgColor;
	private int backgroundStyleIndex;

	@Override
	public void initFullScreen(long startTime, Window gfxComponent)
	{
		// Set the tile size and variability before genTiles, which reads them; genTiles must run
		// before createGrid, which divides the window by tileSize.
		baseTileSize = DEFAULT_TILE_SIZE;
		variability = 0.1;
		genTiles();
		resetDrawTiles();
		createGrid();
		lastTileSize = startTime;
		this.imgComponent = gfxComponent;
	}

	/**
	 * Initialized for full-screen mode, but draws the boards with tiles of the
	 * same size.
	 */
	@Override
	public void initTestScreen(long startTime, Window gfxComponent)
	{
		baseTileSize = DEFAULT_TILE_SIZE;
		// Zero variability makes every tile exactly baseTileSize.
		variability = 0;
		genTiles();
		resetDrawTiles();
		createGrid();
		lastTileSize = startTime;
		this.imgComponent = gfxComponent;
	}

	public HypKnotik()
	{
		breakRatio = DEFAULT_BREAK_RATIO;
		Preferences prefs = Preferences.userRoot().node(PREFS_NODE);
		// Each 10 slider steps halve the delay: the default 40 gives 3200 / 2^4 = 200 ms, 50 gives
		// 100 ms and 0 gives 3200 ms.
		waitTime = (long) (3200 / Math.pow(2, prefs.getInt(PREFS_UPDATE_KEY, 40) / 10.));

		//These are elements of the control panel that decide which of each 
		//element will be drawn during the lifetime of the program.
		dispStylesMask = prefs.getInt(PREFS_STYLE_KEY, (1 << ALL_PREFIXES.length) - 1);
		int numStyles = 0;
		for (int i = 0; i < ALL_PREFIXES.length; i++)
			if ((dispStylesMask & (1 << i)) != 0)
				++numStyles;
		selectedStyles = new String[numStyles];
		// Fills from the highest bit down so that selectedStyles keeps the order of ALL_PREFIXES.
		for (int i = ALL_PREFIXES.length - 1; i >= 0; --i)
			if ((dispStylesMask & (1 << i)) != 0)
				selectedStyles[--numStyles] = ALL_PREFIXES[i];
		backgroundStyleIndex = prefs.getInt(PREFS_BKG_KEY, 0);

		//Colors used to render the tiles.
		mainColor = new Color(prefs.getInt(PREFS_MAIN_COLOR_KEY, 0xf97ff8));
		contrastColor = new Color(prefs.getInt(PREFS_CONTRAST_COLOR_KEY, 0x0066ff));
		borderColor = new Color(prefs.getInt(PREFS_BORDER_COLOR_KEY, 0xc758f4));

		hue = rand.nextFloat();
	}

	/* **************************** START MAIN **************************** */

	public static void main(String[] args)
	{
		new HypKnotik().runSaver(args);
	}

	/* ****************************** SPRITES ***************************** */

	long lastTileChange = 0;
	private Random rand = new Random();

	/* ****************************** CONTROL ***************************** */
	/*
	 *  The tileCache holds the basic tile images.
	 *  
	 *  drawTiles holds those tiles rendered over the current background, so
	 *  this is all that gets written.  It is cleared when the tiles are
	 *  regenerated or when the background changes.
	 */

	private long lastBackground;
	/**  Time that tiles last changed size. */
	long lastTileSize;
	int tileSize;
	/** Stores the last used tile style prefix, so we can avoid re-using
	 * 		the same one.  Will be null before the first use of genTiles. */
	private String lastPrefix;
	private TileCache tileCache;
	/**
	 * 2 * 17 slots: 17 tile ids per checkerboard parity (see paintWindow).
	 */
	private Image[] drawTiles = new Image[2 * 17];
	KnotGrid grid;
	private LinkedList<GridEdge> edges;

	Component imgComponent;
	boolean checkBackground(long now)
	{
		// Runs at most once per BACKGROUND_COLOR_INTERVAL, however often the timer fires.
		if (now < lastBackground + BACKGROUND_COLOR_INTERVAL)
			return false;

		// hue grows without bound; getHSBColor uses only its fractional part, so the colour wraps
		// around the wheel.
		hue += HUE_INCREMENT;
		Color oldColor = bkgColor;
		// Any index outside 0..3 leaves bkgColor unchanged, so no redraw is triggered.
		switch (backgroundStyleIndex) {
			case 0  :
				bkgColor = Color.getHSBColor(hue, 0.2f, 1f);
				break;
			case 1  :
				bkgColor = Color.black;
				break;
			case 2  :
				bkgColor = Color.getHSBColor(hue, 1f, 0.3f);
				break;
			case 3  :
				bkgColor = Color.getHSBColor(hue, 1f, 0.5f);
				break;
		}
		lastBackground = now;
		// Reference comparison: only the shared Color.black instance matches. Each HSB colour is a
		// new object and always counts as a change.
		if (bkgColor == oldColor)
			return false;

		resetDrawTiles();
		return true;
	}

	void resetDrawTiles()
	{
		for (int i = 0; i < drawTiles.length; i++) {
			if (drawTiles[i] != null) {
				drawTiles[i].flush();
				drawTiles[i] = null;
			}
		}
	}

	/** The tile size will be in the range starting at
	 * 		<code>(1 - variability) * baseTileSize</code> and ending at
	 * 		<code>(1 + variability) * baseTileSize</code>, */
	private double variability = 0.1;

	void genTiles()
	{
		double min = 1 - variability;
		// Picks a size evenly in [(1 - v), (1 + v)) times the base, so base 50 with v 0.1 gives
		// 45..54 after truncation.
		tileSize = (int) (baseTileSize * (min + 2 * variability * rand.nextDouble()));
		String prefix = selectedStyles[0];
		// With more than one style, the same prefix is never used twice in a row. With a single
		// style, lastPrefix is left unchanged.
		if (selectedStyles.length > 1) {
			do
				prefix = selectedStyles[rand.nextInt(selectedStyles.length)];
			while (prefix.equals(lastPrefix));
			lastPrefix = prefix;
		}

		tileCache = new TileCache(prefix, tileSize, mainColor, contrastColor, borderColor);
	}

	/**
	 * Picks a random edge that is not yet in the grid.
	 * 
	 * @return An edge not in the grid.
	 */
	public static GridEdge createRandomEdge(KnotGrid grid, Random rand)
	{
		// Loops until it finds an edge not yet in the grid; if every edge is already present, this
		// never returns.
		while (true) {
			boolean horizontal = rand.nextBoolean();
			int offset = (horizontal ? 0 : 1);
			int x = rand.nextInt(grid.width - offset) + offset;
			// Horizontal edges take y in 1..height-1 and x in 0..width-1; vertical edges
			// take x in 1..width-1 and y in 0..height-1, so an edge never lies on the outer
			// border. On a grid 1 cell wide or high, nextInt gets a bound of 0 and throws.
			int y = rand.nextInt(grid.height - (horizontal ? 1 : 0)) + (horizontal ? 1 : 0);
			GridEdge edge = new GridEdge(x, y, horizontal);
			if (!grid.edges.contains(edge))
				return edge;
		}
	}

	private void addMirroredEdge()
	{
		while (true) {
			GridEdge edge = createRandomEdge(grid, rand);
			boolean collided = false; 
			List<GridEdge> lineMirrors = grid.getEdgeMirrors(edge, KnotGrid.MirrorType.QUAD);
			// Adds every mirror image, even after a collision, so the rollback below can remove
			// the whole set. A collision is recorded when addEdge returns true for any mirror.
			for (GridEdge mirror : lineMirrors)
				collided |= grid.addEdge(mirror);
			if (!collided) {
				// edges works as a FIFO: checkTileChange removes the oldest entry first, so the
				// grid keeps a fixed number of mirrored lines.
				edges.add(edge);
				return;
			}
			// Rolls back the partial mirror set and tries a fresh random edge. Only the original
			// edge goes into edges, so its mirrors can be found again when it is removed.
			for (GridEdge mirror : lineMirrors)
				grid.removeEdge(mirror);
		}
	}

	private synchronized boolean createGrid()
	{
		//This is the size of the new grid that we need.
		int size[] = new int[] { windowWidth / tileSize, windowHeight / tileSize, };
		// Keeps the existing grid when the cell counts are unchanged, so a new tile size that
		// rounds to the same grid does not reset the pattern.
		if (grid != null && size[0] == grid.width && size[1] == grid.height)
			return false;

		grid = new KnotGrid(size[0], size[1]);
		edges = new LinkedList<GridEdge>();
		// One mirrored line for each breakRatio cells, so a 20 x 12 grid gets 240 / 12 = 20 lines.
		int numLines = grid.width * grid.height / breakRatio;
		for (int i = 0; i < numLines; i++)
			addMirroredEdge();
		return true;
	}

	boolean checkTileCache(long now)
	{
		if (now < lastTileSize + TILE_SIZE_INTERVAL)
			return false;

		genTiles();
		resetDrawTiles();
		createGrid();
		lastTileSize = now;
		return true;
	}

	boolean checkTileChange(long now)
	{
		if (now < lastTileChange + waitTime)
			return false;

		// A fresh grid from createGrid counts as the change for this tick. In that case
		// lastTileChange is not advanced, so the next call also passes the time check.
		if (!createGrid()) {
			// Removes the oldest line and all of its mirrors, then adds one new line, so the line
			// count stays the same.
			GridEdge removed = edges.removeFirst();
			List<GridEdge> edgesToRemove = grid.getEdgeMirrors(removed, KnotGrid.MirrorType.QUAD);
			for (GridEdge edgeToRemove : edgesToRemove)
				grid.removeEdge(edgeToRemove);
			addMirroredEdge();
			lastTileChange = now;
		}
		return true;
	}

	int drawCount = 0;
	int renderCount = 0;
	int createCount = 0;
	int altCreateCount = 0;
	private static final int ACCELERATION_PRIORITY = 1;

	void drawTile(Graphics g, int tileId, int x, int y)
	{
		++drawCount;
		Image tile = tileCache.getTile(tileId);
		
		Image image = drawTiles[tileId];
		if (image == null) {
			++renderCount;
			BufferedImage alt =
					imgComponent.getGraphicsConfiguration().createCompatibleImage(tileSize, tileSize,
																				BufferedImage.OPAQUE);
			alt.setAccelerationPriority(ACCELERATION_PRIORITY);
			++createCount;
			Graphics2D ig = alt.createGraphics();
			ig.setColor(bkgColor);
			ig.fillRect(0, 0, tileSize, tileSize);
			ig.drawImage(tile, 0, 0, null);
			ig.dispose();
			image = alt;
		}
		g.drawImage(image, x, y, null);
		
		// Caches the tile composited over the current background so later draws of the same id are
		// a single blit; resetDrawTiles clears the cache when the background or tile set changes.
		drawTiles[tileId] = image;
		
		if (PROGRESS != null
				&& printStats
				&& drawCount % 10000 == 0)
		{
			PROGRESS.logf("%d draws:  %f (%d) renders; %f+%f (%d+%d) creates%n",
							drawCount, (float) renderCount / drawCount, renderCount,
							(float) createCount / drawCount,
							(float) altCreateCount / drawCount, createCount,
							altCreateCount);
		}
	}

	@Override
	public boolean runRenderChecks(long now)
	{
		boolean changed = false;

		// All three checks always run; the non-short-circuit |= makes sure none is skipped once an
		// earlier one reports a change.
		changed |= checkTileCache(now);

		changed |= checkTileChange(now);

		changed |= checkBackground(now);

		return changed;
	}

	@Override
	public void scheduleRenderChecks(long now)
	{
		// Three tasks at the same period, each starting at a different first-interval offset. Each
		// calls the full runRenderChecks, and the time guards inside decide what actually changes.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run()
			{
				runRenderChecks();
			}
		}, new Date(now + TILE_SIZE_INTERVAL), waitTime);

		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run()
			{
				runRenderChecks();
			}
		}, new Date(now + waitTime), waitTime);

		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run()
			{
				runRenderChecks();
			}
		}, new Date(now + BACKGROUND_COLOR_INTERVAL), waitTime);
	}
	
	@Override
	public synchronized void paintWindow(Graphics g)
	{
		g.setColor(bkgColor);
		g.fillRect(0, 0, windowWidth, windowHeight);
		if (grid == null)
			return;
		//Center the grid in the available area.
		int left = (windowWidth - grid.width * tileSize) / 2;
		int top = (windowHeight - grid.height * tileSize) / 2;
		for (int y = 0; y < grid.height; y++) {
			int x = left;
			for (int i = 0; i < grid.width; i++) {
				// Tiles in a checkerboard pattern use the second half of drawTiles: ids 0..16 draw
				// as-is, and the others are shifted by 17, so drawTiles holds 34 slots.
				int offset = (i + y) % 2 == 0 ? 0 : 17;
				drawTile(g, grid.grid[i][y] + offset, x, top);
				x += tileSize;
			}
			top += tileSize;
		}
	}

	/* *********************** CONFIGURATION DIALOG *********************** */
	private static final String	CUSTOM_SCHEME_NAME	= "<<Custom>>";
	public class ConfigPane extends JPanel {

		ColorScheme customScheme;

		private JRadioButton[] bkgButtons;
		private JComboBox schemeSelect;
		private ColorButton mainColorButton;
		private ColorButton borderColorButton;
		private ColorButton contrastColorButton;
		Runnable colorChangeAction = new Runnable() {
			public void run()
			{
				updateCustomScheme();
			}
		};
		private JCheckBox[] styleButtons;
		private JSlider slider;

		public ConfigPane(final Runnable closeAction)
		{
			super(new BorderLayout(15, 15));
			Preferences prefs = Preferences.userRoot().node(PREFS_NODE);
			int dispStylesMask = prefs.getInt(PREFS_STYLE_KEY, (1 << ALL_STYLES.length) - 1);
			int wait = prefs.getInt(PREFS_UPDATE_KEY, 40);
			String currentScheme = prefs.get(PREFS_CURRENT_SCHEME_KEY, "Grape Ape");

			JPanel buttonBox = buildButtonBox(closeAction, prefs);
			JPanel stylePanel = buildStylePanel(dispStylesMask);
			// The style and background panels must be built before the scheme panel, whose setup
			// reads bkgButtons and the colour buttons.
			JPanel bkgPanel = buildBkgPanel(backgroundStyleIndex);
			JPanel colorPanel = buildColorPanel();
			JPanel schemePanel = buildSchemePanel(currentScheme);
			JPanel speedPanel = buildSpeedPanel(wait);

			setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
			add(buttonBox, BorderLayout.EAST);
			
			JPanel all = new JPanel();
			add(all, BorderLayout.CENTER);
			
			GridHelper layoutHelper = new GridHelper(all);
			layoutHelper.mWeight(1, 0);
			layoutHelper.add(stylePanel).space(20).add(bkgPanel)
						.advance().advance(15, 0);
			layoutHelper.size(3, 1).add(colorPanel)
						.advance().advance(15, 0);
			layoutHelper.size(3, 1).add(schemePanel)
						.advance().advance(15, 0);
			layoutHelper.size(3, 1).add(speedPanel)
						.advance().advance(0, 1);
		}

		private String[] getSchemeList()
		{
			String[] allNames = ColorScheme.list(PREFS_NODE);
			Arrays.sort(allNames);
			// Custom always comes first, ahead of the sorted stored names.
			String[] names = new String[allNames.length + 1];
			names[0] = CUSTOM_SCHEME_NAME;
			System.arraycopy(allNames, 0, names, 1, allNames.length);
			return names;
		}

		private JPanel buildButtonBox(final Runnable closeAction, final Preferences prefs)
		{
			JPanel buttonBox = new JPanel();
			JButton okButton = new JButton("OK");
			JButton cancelButton = new JButton("Cancel");
			GridHelper buttonHelper = new GridHelper(buttonBox);
			buttonHelper.mMotion(3);
			buttonHelper.weight(1, 0).space(5).add(okButton);
			buttonHelper.space(15).add(cancelButton).stretch();

			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					int dispStylesMask = 0;
					for (int i = 0; i < styleButtons.length; i++)
						if (styleButtons[i].isSelected())
							dispStylesMask += 1 << i;
					// An empty mask is rejected so that the saver always has at least one style to
					// draw.
					if (dispStylesMask == 0) {
						JOptionPane.showMessageDialog(ConfigPane.this, "You must select at least one display style");
						return;
					}
					int backgroundStyleIndex = 0;
					for (int i = 0; i < bkgButtons.length; i++)
						if (bkgButtons[i].isSelected())
							backgroundStyleIndex = i;
					prefs.putInt(PREFS_STYLE_KEY, dispStylesMask);
					prefs.putInt(PREFS_BKG_KEY, backgroundStyleIndex);
					prefs.putInt(PREFS_UPDATE_KEY, slider.getValue());
					prefs.putInt(PREFS_MAIN_COLOR_KEY, mainColorButton.getColor().getRGB());
					prefs.putInt(PREFS_CONTRAST_COLOR_KEY, contrastColorButton.getColor().getRGB());
					prefs.putInt(PREFS_BORDER_COLOR_KEY, borderColorButton.getColor().getRGB());
					prefs.put(PREFS_CURRENT_SCHEME_KEY, (String) schemeSelect.getSelectedItem());
					closeAction.run();
				}
			});
			
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					closeAction.run();
				}
			});
			return buttonBox;
		}

		private JPanel buildSchemePanel(final String currentScheme)
		{
			schemeSelect = new JComboBox(getSchemeList());
			JButton addSchemeButton = new JButton("Add");
			JButton deleteSchemeButton = new JButton("Delete");
			final JPanel schemePanel = new JPanel();
			GridHelper schemePanelHelper = new GridHelper(schemePanel);
			
			schemePanelHelper.weight(1, 0).add(schemeSelect);
			schemePanelHelper.space(8).add(addSchemeButton).space(8).add(deleteSchemeButton);
			schemePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
																	"Color schemes"));

			// Builds customScheme from the current buttons before the listener is attached. It
			// must run after the colour and background panels are built, because it reads their
			// buttons.
			updateCustomScheme();
			schemeSelect.setSelectedItem(currentScheme);
			
			schemeSelect.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e)
						{
							synchronized (HypKnotik.this) {
								// automaticAction stops programmatic updates from being read as
								// user edits, which would switch the selection to Custom.
								if (automaticAction)
									return;

								String selectedScheme =
										(String) schemeSelect.getSelectedItem();
								ColorScheme scheme = customScheme;
								if (!selectedScheme.equals(CUSTOM_SCHEME_NAME))
									scheme = ColorScheme.get(PREFS_NODE, selectedScheme);
								automaticAction = true;
								// The scheme's stored background index must be within 0..3, or
								// this throws.
								bkgButtons[scheme.getBackgroundStyle()].setSelected(true);
								mainColorButton.setColor(scheme.getMain());
								contrastColorButton.setColor(scheme.getContrast());
								borderColorButton.setColor(scheme.getBorder());
								automaticAction = false;
							}
						}
					});


			addSchemeButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e)
						{
							String scheme =
									JOptionPane.showInputDialog(schemePanel,
																"Scheme name: ");
							// A null result means the dialog was cancelled; an empty name is
							// ignored.
							if (scheme != null && scheme.length() != 0) {
								new ColorScheme(scheme,
												customScheme.getMain(),
												customScheme.getContrast(),
												customScheme.getBorder(),
												customScheme.getBackgroundStyle()).put(PREFS_NODE);

								synchronized (HypKnotik.this) {
									automaticAction = true;
									// Rebuilds the list so the new name appears in sorted position
									// after Custom.
									schemeSelect.setModel(new DefaultComboBoxModel(getSchemeList()));
									schemeSelect.setSelectedItem(scheme);
									automaticAction = false;
								}
							}
						}
					});

			deleteSchemeButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e)
						{
							synchronized (HypKnotik.this) {
								String scheme = (String) schemeSelect.getSelectedItem();
								// The Custom entry is not a stored scheme and cannot be deleted.
								if (scheme.equals(CUSTOM_SCHEME_NAME))
									return;
								
								ColorScheme.delete(PREFS_NODE, scheme);
								schemeSelect.removeItem(scheme);
								schemeSelect.setSelectedItem(CUSTOM_SCHEME_NAME);
								updateCustomScheme();
							}
						}
					});
			return schemePanel;
		}

		private JPanel buildColorPanel()
		{
			mainColorButton =
					new ColorButton("Main", mainColor, colorChangeAction);
			borderColorButton =
					new ColorButton("Border", borderColor, colorChangeAction);
			contrastColorButton =
					new ColorButton("Contrast", contrastColor, colorChangeAction);


			
			JPanel colorPanel = new JPanel();
			GridHelper colorPanelHelper = new GridHelper(colorPanel);
			colorPanelHelper.mWeight(1, 0);
			colorPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
																	"Colors"));

			//Arrange the buttons as:
			// main  contrast border
			colorPanelHelper.add(mainColorButton).space(8)
							.add(contrastColorButton).space(8)
							.add(borderColorButton);
			return colorPanel;
		}

		private JPanel buildSpeedPanel(int wait)
		{
			// Same 0..50 scale that the constructor converts into waitTime.
			slider = new JSlider(0, 0, 50, wait);
			JPanel speedPanel = new JPanel(new BorderLayout());
			speedPanel.add(slider, BorderLayout.CENTER);
			speedPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Update speed"));
			return speedPanel;
		}
		
		private JPanel buildBkgPanel(int bkgIndex)
		{
			JPanel bkgPanel = new JPanel();
			GridHelper listHelper = new GridHelper(bkgPanel);
			listHelper.mMotion(3);
			ButtonGroup group = new ButtonGroup();
			bkgButtons = new JRadioButton[ALL_BACKGROUNDS.length];
			ActionListener useCustomList = new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					synchronized (HypKnotik.this) {
						if (automaticAction)
							return;
						if (((JRadioButton) e.getSource()).isSelected())
							updateCustomScheme();
					}
				}
			};

			for (int i = 0; i < ALL_BACKGROUNDS.length; i++) {
				JRadioButton button = new JRadioButton(ALL_BACKGROUNDS[i], bkgIndex == i);
				button.addActionListener(useCustomList);
				bkgButtons[i] = button;
				group.add(button);
				listHelper.add(button);
			}

			//Reserve space based on the width of the border title.
			FontRenderContext context =
					new FontRenderContext(new AffineTransform(), false, false);
			Font labelFont = UIManager.getFont("TitledBorder.font");
			// Keeps the column at least as wide as the titled border's text so the title is not
			// cut off.
			int advance =
					(int) labelFont.getStringBounds("Background style",
													context).getWidth() + 5;
			listHelper.stretch().advance(advance, 1);
			bkgPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Background style"));
			return bkgPanel;
		}

		private JPanel buildStylePanel(int dispStylesMask)
		{
			JPanel stylePanel = new JPanel();
			GridHelper styleHelper = new GridHelper(stylePanel);
			styleHelper.mMotion(3).mWeight(1, 0);
			styleButtons = new JCheckBox[ALL_STYLES.length];
			for (int i = 0; i < ALL_STYLES.length; i++) {
				JCheckBox box = new JCheckBox(ALL_STYLES[i],
												(dispStylesMask & (1 << i)) != 0);
				styleButtons[i] = box;
				styleHelper.add(box);
			}

			//Reserve space based on the width of the border title.
			FontRenderContext context =
					new FontRenderContext(new AffineTransform(), false, false);
			Font labelFont = UIManager.getFont("TitledBorder.font");
			int advance =
					(int) labelFont.getStringBounds("Display style", context).getWidth() + 5;
			styleHelper.stretch().advance(advance, 1);
			stylePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
																	"Display style"));
			return stylePanel;
		}

		private void updateCustomScheme()
		{
			// Selecting Custom here would otherwise fire the scheme listener and reload the
			// colours it is capturing.
			automaticAction = true;
			// Any manual colour or background change turns the selection into Custom.
			schemeSelect.setSelectedItem(CUSTOM_SCHEME_NAME);
			for (int i = 0; i < bkgButtons.length; i++)
				if (bkgButtons[i].isSelected()) {
					customScheme =
							new ColorScheme(CUSTOM_SCHEME_NAME,
											mainColorButton.getColor(),
											contrastColorButton.getColor(),
											borderColorButton.getColor(), i);
					break;
				}
			automaticAction = false;
		}
	}

	@Override
	public void initConfigurationDialog(JDialog dialog, final Runnable closeAction)
	{
		dialog.setTitle("HypKnotik Settings");
		ConfigPane panel = new ConfigPane(closeAction);
		dialog.getContentPane().add(panel);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e)
			{
				closeAction.run();
			}
		});
	}

	/**
	 * Initializes for the small preview window.
	 */
	@Override
	public void initPreview(long startTime, Window gfxComponent)
	{
		baseTileSize = 22;
		variability = 0.1;
		
		genTiles();
		resetDrawTiles();
		createGrid();
		lastTileSize = startTime;
		this.imgComponent = gfxComponent;
	}
	
	private int dispStylesMask;
	private String[] selectedStyles;
	/** Main tile color from the current (active) color scheme. */
	private Color mainColor;
	/** Contrast tile color from the current (active) color scheme. */
	private Color contrastColor;
	/** Border tile color from the current (active) color scheme. */
	private Color borderColor;

	protected boolean automaticAction;
}

/*
 * Builds 34 tile images at construction and serves them by index. Each distinct tile name is
 * loaded once from "resources/<prefix><name>Bottom.png" and recolored by mapping its highlight,
 * main and shadow level bands to the three given colors. It is then scaled to tileSize and rotated
 * per slot into indices 0-15. The matching "-rev" image, or the forward image when none exists, is
 * rotated into indices 17-32. Indices 16 and 33 hold a fully transparent tile.
 */
package com.seltezo.knotwize;

import com.seltezo.util.ImageUtil;
import com.seltezo.util.Starlog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

public class TileCache {
	private int tileSize;
	private String prefix;

	// 0. base / open
	// 1. left
	// 2. right
	// 3. left/down
	// 4. top
	// 5. top/bottom
	// 6. right/down
	// 7. top/right
	// 8. down
	// 9. left/up
	// 10. bottom/right
	// 11. left/right/down
	// 12. up/right
	// 13. left/top/right
	// 14. bottom/right/top/left
	// 15. snap/wipeout

	private static final String[] tileFiles = {
		"base",
		"wall",
		"wall",
		"corner",

		"wall",
		"hall",
		"corner",
		"trap",

		"wall",
		"corner",
		"hall",
		"trap",

		"corner",
		"trap",
		"trap",
		"snap"};


	/**
	 * Quarter-turn count per slot, used as an index into rotMatrices; for example, slot 1 ("wall")
	 * uses 3 and slot 4 ("wall") uses 1.
	 */
	private static final int[] rotations = {
		0, 3, 0, 0,
		1, 3, 1, 3,
		2, 3, 0, 2,
		2, 1, 0, 0};

		
	/**
	 * Each row is {m00, m10, m01, m11} for the AffineTransform float[] constructor; row 1 maps (x,
	 * y) to (-y, x), one quarter turn.
	 */
	private static final float[][] rotMatrices = {
		{1, 0, 0, 1},
		{0, 1, -1, 0},
		{-1, 0, 0, -1},
		{0, -1, 1, 0}
	};


	private static final Starlog ERROR = Starlog.get(Starlog.ERROR);
	

	private void initTiles() {
		// The tiles graphics are for convex corners.
		// e.g.    ###
		//       ####
		//      ###
		//
		// For drawing concave corners, we just flip
		// them to the reverse, except for "base" and
		// "snap".  Wipeout corners are drawn in forward
		// orientation.
		
		Set<String> files = new HashSet<String>();
		// A set is used so that a file shared by several slots, such as "wall" in four of them, is
		// loaded only once.
		for (int i = 0; i < 16; ++i) {
			files.add(tileFiles[i]);
		}

		try {
			for (String tileFile : files) {
				String tilePath = "resources/" + prefix + tileFile + "Bottom.png";
				URL tileURL = TileCache.class.getResource(tilePath);
				// A missing forward image is fatal, while a missing reverse image is optional.
				if (tileURL == null) {
					if (ERROR != null) {
						ERROR.logf("Can't find resource: %s%n", tilePath);
					}
					throw new RuntimeException("No resource: " + tilePath);
				}
				
				String revPath = "resources/" + prefix + tileFile + "Bottom-rev.png";
				URL revURL = TileCache.class.getResource(revPath);

				BufferedImage unrot = doLoad(tileURL);
				for (int i = 0; i < 16; ++i) {
					if (tileFiles[i].equals(tileFile)) {
						BufferedImage img = doRotate(i, unrot);
						tiles[i] = img;
						if (revURL == null) {
							// If the reverse files don't exist,
							// they'd just be the same as the forward images.
							//
							tiles[i + 17] = img;
						}
					}
				}
				
				if (revURL != null) {
					BufferedImage revUnrot = doLoad(revURL);
					for (int i = 0; i < 16; ++i) {
						if (tileFiles[i].equals(tileFile)) {
							tiles[i + 17] = doRotate(i, revUnrot);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// Slots 16 and 33 share one transparent tileSize-square image.
		BufferedImage empty = new BufferedImage(tileSize, tileSize, BufferedImage.TYPE_INT_ARGB_PRE);
		Color transparent = new Color(0, true);
		Graphics2D g = empty.createGraphics();
		g.setColor(transparent);
		g.fillRect(0, 0, tileSize, tileSize);
		g.dispose();

		tiles[16] = empty;
		tiles[33] = empty;
	}

	/**
	 * Rotates about the image centre, which assumes a square image. With rotation 0 the input
	 * itself is returned, so slots with the same file and no rotation share one image object.
	 */
	private BufferedImage doRotate(int tile, BufferedImage img) {
		int rot = rotations[tile];
		if (rot > 0) {
			int size = img.getWidth();

			BufferedImage rotated = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB_PRE);

			AffineTransform at = new AffineTransform();
			at.translate(size / 2.0, size / 2.0);
			at.concatenate(new AffineTransform(rotMatrices[rot]));
			at.translate(-size / 2.0, -size / 2.0);

			Graphics2D g = rotated.createGraphics();
			g.drawImage(img, at, null);
			g.dispose();

			img = rotated;
		}
		return img;
	}

	private BufferedImage doLoad(URL url) throws IOException {
		BufferedImage source = null;
		try {
			source = ImageIO.read(url);
		} catch (IOException e) {
			if (ERROR != null) {
				ERROR.logf("Trying to read resource: %s%n", url);
			}
			throw e;
		}

		// The colors must already be set, because the constructor calls initTiles only after
		// assigning them.
		final int h = source.getHeight();
		final int w = source.getWidth();
		
		// The first three bands of the "source" image file give
		// the levels of highlight, main color and shadow, and the
		// fourth band is the alpha.

		int[] highlightLevels = ImageUtil.getPixelBand(source, 0);
		int[] mainLevels = ImageUtil.getPixelBand(source, 1);
		int[] shadowLevels = ImageUtil.getPixelBand(source, 2);
		
		int[] alphachannel = ImageUtil.getPixelBand(source, 3);

		BufferedImage dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);

		int[] result = new int[w * h];

		int highR = highlight.getRed();
		int highG = highlight.getGreen();
		int highB = highlight.getBlue();

		int medR = mainColor.getRed();
		int medG = mainColor.getGreen();
		int medB = mainColor.getBlue();

		int lowR = shadow.getRed();
		int lowG = shadow.getGreen();
		int lowB = shadow.getBlue();

		for (int i = 0; i < result.length; ++i) {
			// Each channel takes the largest of the three scaled contributions; e.g. highlight red
			// 200 at level 128 gives 200*128/255 = 100.
			int r = Math.max(highR * highlightLevels[i] / 255, Math.max(medR * mainLevels[i] / 255, lowR * shadowLevels[i] / 255));
			int g = Math.max(highG * highlightLevels[i] / 255, Math.max(medG * mainLevels[i] / 255, lowG * shadowLevels[i] / 255));
			int b = Math.max(highB * highlightLevels[i] / 255, Math.max(medB * mainLevels[i] / 255, lowB * shadowLevels[i] / 255));
			if (r > 255 || b > 255 || g > 255) {
				throw new IllegalStateException();
			}
			// Alpha goes in the top byte; setRGB takes non-premultiplied ARGB, and the
			// premultiplied destination converts it.
			result[i] = (alphachannel[i] << 24) | (r << 16) | (g << 8) | b;
		}
		dest.setRGB(0, 0, w, h, result, 0, w);

		// Recoloring happens at the source resolution, and scaling to tileSize comes last.
		return ImageUtil.scaleBufferedImage(dest, tileSize, tileSize);
	}




	/**
	 * Indices 0-15 are forward tiles, 16 is empty, 17-32 are reverse tiles, and 33 is empty, so a
	 * reverse tile sits 17 slots after its forward tile.
	 */
	Image[] tiles = new Image[34];

	private Color shadow;

	private Color mainColor;

	private Color highlight;

	public int getTileSize() {
		return tileSize;
	}

	/**
	 * Only indices 0-33 are valid; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public Image getTile(int i) {
		return tiles[i];
	}

	public TileCache(String prefix, int tileSize, Color mainColor, Color highlight, Color shadow) {
		this.prefix = prefix;
		this.tileSize = tileSize;
		this.mainColor = mainColor;
		this.highlight = highlight;
		this.shadow = shadow;
		initTiles();
	}
}

/*
 * Tests the image helpers: perspective transforms built from a matrix or its inverse, then
 * composed and inverted; area-average downsizing that weighs colour by alpha; scaling that keeps a
 * flat colour; and buffering an image whose size arrives late.
 */
package com.seltezo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class ImageUtilTest {
	/**
	 * Pixels are given row by row, so in a 2 by 2 image the third value is pixel (0,1).
	 */
	private static BufferedImage image(int w, int h, int... argb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, w, h, argb, 0, w);
		return img;
	}

	@Test
	void perspectiveTransformComposesAndInverts() {
		BufferedImage src = image(2, 2, 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff);
		ImageUtil.PerspectiveTransform scale =
				ImageUtil.PerspectiveTransform.fromStandardMatrix(new double[] { 2, 0, 0, 0, 2, 0, 0, 0, 1 });
		ImageUtil.PerspectiveTransform shift =
				ImageUtil.PerspectiveTransform.fromStandardMatrix(new double[] { 1, 0, 1, 0, 1, 0, 0, 0, 1 });

		// Scaled by 2, then moved one pixel right.
		BufferedImage out = scale.compose(shift).transform(src, 5, 4);
		// Source pixel (x,y) lands at (2x + 1, 2y): red at (1,0), green at (3,0), blue at (1,2)
		// and white at (3,2).
		assertEquals(0xffff0000, out.getRGB(1, 0));
		assertEquals(0xff00ff00, out.getRGB(3, 0));
		assertEquals(0xff0000ff, out.getRGB(1, 2));
		assertEquals(0xffffffff, out.getRGB(3, 2));
		// Half a pixel left of the image blends with transparency.
		assertEquals(0x7fff0000, out.getRGB(0, 0));

		BufferedImage fromInverse = ImageUtil.PerspectiveTransform
				.fromInverseMatrix(new double[] { 0.5, 0, 0, 0, 0.5, 0, 0, 0, 1 }).transform(src, 4, 4);
		// Building from the inverse of scale must give the same pixels as scale itself.
		assertEquals(scale.transform(src, 4, 4).getRGB(2, 2), fromInverse.getRGB(2, 2));

		// A transform composed with its own inverse gives the identity to within 1e-9.
		double[] identity = shift.compose(scale).compose(shift.compose(scale).invert()).matrix;
		assertArrayEquals(new double[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 }, identity, 1e-9);
	}

	@Test
	void areaAverageDownsizingWeighsColourByAlpha() {
		int[] out = new int[2];
		// Three samples become two, so each output covers 1.5 inputs: (30 + 60/2) / 1.5 = 40 and
		// (60/2 + 90) / 1.5 = 80.
		ImageUtil.rescaleBandRow(new int[] { 30, 60, 90 }, out);
		assertArrayEquals(new int[] { 40, 80 }, out);

		BufferedImage half = ImageUtil.downsizeBufferedImage(
				image(2, 2, 0xffff0000, 0x000000ff, 0xffff0000, 0x000000ff), 1, 1);
		int argb = half.getRGB(0, 0);
		assertEquals(127, argb >>> 24);
		assertTrue((argb >> 16 & 0xff) >= 250, Integer.toHexString(argb));
		assertEquals(0, argb & 0xffff);
	}

	@Test
	void scalingDownAndUpKeepsTheColour() {
		int[] pixels = new int[16];
		java.util.Arrays.fill(pixels, 0xff0ac81e);
		BufferedImage src = image(4, 4, pixels);

		BufferedImage down = ImageUtil.scaleBufferedImage(src, 2, 2);
		assertEquals(2, down.getWidth());
		assertEquals(0xff0ac81e, down.getRGB(1, 1));

		BufferedImage up = ImageUtil.scaleBufferedImage(src, 8, 8);
		assertEquals(8, up.getHeight());
		assertEquals(0xff0ac81e, up.getRGB(5, 5));
		// Band 1 is the second band, and its tenth sample is 0xc8, the green byte of the fill.
		assertEquals(0xc8, ImageUtil.getPixelBand(up, 1)[9]);
	}

	@Test
	void bufferingWaitsForTheSizeOfAnImageStillLoading() {
		MemoryImageSource pixels = new MemoryImageSource(3, 2, new int[6], 0, 3);
		// Its properties arrive first, its size a little later, as a decoder may send them.
		Image loading = Toolkit.getDefaultToolkit().createImage(new ImageProducer() {
			public void startProduction(ImageConsumer ic) {
				new Thread(() -> {
					ic.setProperties(new Hashtable<>());
					try { Thread.sleep(300); } catch (InterruptedException e) {}
					pixels.startProduction(ic);
				}).start();
			}
			// The remaining producer methods do nothing.
			public void addConsumer(ImageConsumer ic) {}
			public boolean isConsumer(ImageConsumer ic) { return false; }
			public void removeConsumer(ImageConsumer ic) {}
			public void requestTopDownLeftRightResend(ImageConsumer ic) {}
		});
		BufferedImage buffered = ImageUtil.buffered(loading);
		// The buffered copy has the 3 by 2 size that arrived late.
		assertEquals(3, buffered.getWidth());
		assertEquals(2, buffered.getHeight());
	}
}

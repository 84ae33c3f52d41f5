/*
 * Image helpers that work on packed ARGB int arrays. A PerspectiveTransform keeps a 3x3 matrix and
 * its inverse, and transform() passes the inverse to perspectiveTransform. That method maps each
 * output pixel back into the source image and blends the four neighbouring source pixels
 * bilinearly. buffered() uses insureDimensionsAvailable() to turn any Image into a BufferedImage,
 * and it is how getARGBPixels gets its pixel data. scaleBufferedImage chooses smooth shrinking or
 * bicubic enlarging, while downsizeBufferedImage runs two passes of rescaleARGBRow, which weights
 * colours by alpha and area-averages each band with rescaleBandRow.
 */
package com.seltezo.util;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.WritableRaster;

/*
* Image processing utilities.
*/
public class ImageUtil {
    /*
    * A perspective transform, kept as a 3x3 matrix together with its inverse.
    */
    public static class PerspectiveTransform {
        /**
         * Row-major 3x3 matrix of nine values. Source x, y and the divisor z come from rows 0, 1
         * and 2 applied to (x, y, 1).
         */
        double[] matrix;
        /**
         * Inverse of matrix. transform() samples through it, so it maps output pixel coordinates
         * back to source coordinates.
         */
        double[] imatrix;

        // Use the factory methods fromStandardMatrix() and fromInverseMatrix().
        private PerspectiveTransform(double[] matrix, double[] imatrix) {
            this.matrix = matrix;
            this.imatrix = imatrix;
        }

        /**
         * The matrix is given in the forward direction, so the inverse used for sampling is
         * computed from it.
         */
        public static PerspectiveTransform fromStandardMatrix(double[] m) {
            return new PerspectiveTransform(m, invertPerspectiveMatrix(m));
        }
        
        /**
         * The inverse is given directly, and the forward matrix is derived from it. Useful when
         * the output-to-source mapping is what is known.
         */
        public static PerspectiveTransform fromInverseMatrix(double[] im) {
            return new PerspectiveTransform(invertPerspectiveMatrix(im), im);
        }

        /**
         * Output pixels that map outside the source, or onto fully transparent pixels, come out as
         * 0.
         */
        public BufferedImage transform(Image img, int outW, int outH) {
            return perspectiveTransform(img, imatrix, outW, outH);
        }

        /**
         * Computes m.matrix times this.matrix in row-major order, so the result applies this
         * transform first and m second. The inverse is recomputed from the product instead of
         * being multiplied from the two inverses.
         */
        public PerspectiveTransform compose(PerspectiveTransform m) {
            double[] newMatrix = new double[9];
            double[] a = this.matrix, b = m.matrix;
            newMatrix[0] = a[0]*b[0] + a[3]*b[1] + a[6]*b[2];
            newMatrix[1] = a[1]*b[0] + a[4]*b[1] + a[7]*b[2];
            newMatrix[2] = a[2]*b[0] + a[5]*b[1] + a[8]*b[2];
            newMatrix[3] = a[0]*b[3] + a[3]*b[4] + a[6]*b[5];
            newMatrix[4] = a[1]*b[3] + a[4]*b[4] + a[7]*b[5];
            newMatrix[5] = a[2]*b[3] + a[5]*b[4] + a[8]*b[5];
            newMatrix[6] = a[0]*b[6] + a[3]*b[7] + a[6]*b[8];
            newMatrix[7] = a[1]*b[6] + a[4]*b[7] + a[7]*b[8];
            newMatrix[8] = a[2]*b[6] + a[5]*b[7] + a[8]*b[8];
            return new PerspectiveTransform(newMatrix, invertPerspectiveMatrix(newMatrix));

        }

        /**
         * Swaps the two arrays without copying them, so the result shares its arrays with this
         * object.
         */
        public PerspectiveTransform invert() {
            return new PerspectiveTransform(imatrix, matrix);
        }

        public String toString() {
            return "Perspective: {" +
                "{" + matrix[0] + "," + matrix[1] + "," + matrix[2] + "}" +
                "{" + matrix[3] + "," + matrix[4] + "," + matrix[5] + "}" +
                "{" + matrix[6] + "," + matrix[7] + "," + matrix[8] + "}";

        }
    }

    /*
    * Returns the inverse of the 3x3 perspective transform matrix.
    */
    public static double[] invertPerspectiveMatrix(double[] a) {
        double a1 = a[0], b1 = a[1], c1 = a[2];
        double a2 = a[3], b2 = a[4], c2 = a[5];
        double a3 = a[6], b3 = a[7], c3 = a[8];

        // Adjugate (transposed cofactors) in row-major order. Dividing it by the determinant gives
        // the inverse.
        double[] b = {
            (b2*c3-c2*b3), (c1*b3-b1*c3), (b1*c2-c1*b2),
            (c2*a3-a2*c3), (a1*c3-c1*a3), (c1*a2-a1*c2),
            (a2*b3-b2*a3), (b1*a3-a1*b3), (a1*b2-b1*a2)
        };
        // invDet is the reciprocal of the determinant. For example, a uniform scale by 2, {2,0,0,
        // 0,2,0, 0,0,1}, has adjugate diagonal {2,2,4} and determinant 4, giving {0.5,0.5,1}. A
        // singular matrix makes invDet infinite.
        double invDet = 1 / (a1 * (b2*c3-c2*b3) - b1 * (a2*c3-c2*a3) + c1 * (a2*b3-b2*a3));
        // Scales every adjugate entry by invDet in place, so the returned array is the inverse.
        for (int i = 0; i < b.length; i++)
        b[i] *= invDet;
        return b;
    }

    /**
     * transform must map output coordinates to source coordinates (an inverse matrix). The source
     * is read as non-premultiplied ARGB, and the result is a TYPE_INT_ARGB image of outW by outH.
     */
    public static BufferedImage perspectiveTransform(Image src, double[] transform,
        int outW, int outH) {
            // Must run before the width and height are read: for a non-BufferedImage, buffered()
            // waits until the dimensions are known, so getWidth(null) below does not return -1.
            int[] inPixels = getARGBPixels(src);
            int inW = src.getWidth(null);
            int inH = src.getHeight(null);
            int[] outPixels = new int[outW * outH];
            int inX = 0, inY = 0, pixIdx = 0;
            double x, y, z;
            // Moving one output column to the right adds column 0 of the matrix to (x, y, z). The
            // inner loop therefore needs additions and one division per pixel.
            double xIncr = transform[0], yIncr = transform[3];
            double zIncr = transform[6];
            double zRecip = 0;
            // Each output row starts from x = 0, so only the yi terms and the constants go into
            // the start values.
            for (int yi = 0; yi < outH; yi++) {
                x = transform[1] * yi + transform[2];
                y = transform[4] * yi + transform[5];
                z = transform[7] * yi + transform[8];
                zRecip = 1 / z;
                for (int xi = 0; xi < outW; xi++) {
                    inX = (int) Math.floor(x * zRecip);
                    inY = (int) Math.floor(y * zRecip);
                    // Accepts -1 so that pixels just left of or above the image still blend with
                    // their in-image neighbours and fade out at the edge instead of being cut off.
                    if (inX >= -1 && inY >= -1 && inX < inW && inY < inH) {
                        double dX = x * zRecip - inX;
                        double dY = y * zRecip - inY;
                        // Bilinear weights in 1/32768 fixed point:
                        // p11 upper-left, p12 lower-left, p21 upper-right, p22 lower-right
                        int p11 = (int) (32768 * (1-dX) * (1-dY));
                        int p12 = (int) (32768 * (1-dX) * dY);
                        int p21 = (int) (32768 * dX * (1-dY));
                        // Takes the remainder rather than rounding, so the four weights always sum
                        // to exactly 32768. For dX 0.25 and dY 0.5 the weights are 12288, 12288,
                        // 4096 and 4096.
                        int p22 = 32768 - p11 - p12 - p21;
                        // Index of the upper-left neighbour. It can be negative or past the row
                        // end when inX or inY is -1 or on the last row or column, so such indexes
                        // are only read through getPixelOrTransparent.
                        int p00 = inY * inW + inX;
                        int ARGBUL, ARGBUR, ARGBLL, ARGBLR;
                        // The direct reads are used only when all four neighbours are inside the
                        // image. At the edges getPixelOrTransparent treats off-image neighbours as
                        // transparent.
                        if (inX >= 0 && inY >= 0 && inX < inW - 1 && inY < inH -1) {
                            ARGBUL = inPixels[p00];
                            ARGBUR = inPixels[p00 + 1];
                            ARGBLL = inPixels[p00 + inW];
                            ARGBLR = inPixels[p00 + inW + 1];
                        } else {
                            ARGBUL = getPixelOrTransparent(inPixels, p00, inX, inY, inW, inH);
                            ARGBUR = getPixelOrTransparent(inPixels, p00 + 1, inX + 1, inY, inW, inH);
                            ARGBLL = getPixelOrTransparent(inPixels, p00 + inW, inX, inY + 1, inW, inH);
                            ARGBLR = getPixelOrTransparent(inPixels, p00 + inW + 1, inX + 1, inY + 1, inW, inH);
                        }
                        // Alpha is taken from bits 24 to 31. The mask undoes the sign extension
                        // that >> applies to opaque pixels.
                        int alphaUL = (ARGBUL >> 24) & 255;
                        int alphaUR = (ARGBUR >> 24) & 255;
                        int alphaLL = (ARGBLL >> 24) & 255;
                        int alphaLR = (ARGBLR >> 24) & 255;
                        // The weights sum to 32768, so totalAlpha is alpha times 32768, and
                        // >> 15 brings it back to 0..255. Each channel sum stays below
                        // 255*255*32768 = 2,130,706,432, which fits in an int.
                        int totalAlpha = alphaUL * p11 + alphaLL * p12 +
                            alphaUR * p21 + alphaLR * p22;

                            // When all four neighbours are transparent, the colour division would
                            // divide by zero, so the pixel is written as 0.
                            if (totalAlpha == 0) {
                                outPixels[pixIdx++] = 0;
                            } else {
                                // Alpha-weighted average of each color channel
                                outPixels[pixIdx++] =
                                    (((ARGBUL & 0xFF) * p11 * alphaUL +
                                    (ARGBLL & 0xFF) * p12 * alphaLL +
                                    (ARGBUR & 0xFF) * p21 * alphaUR +
                                    (ARGBLR & 0xFF) * p22 * alphaLR) / totalAlpha) |
                                    (((ARGBUL >> 8) & 0xFF) * p11 * alphaUL +
                                    ((ARGBLL >> 8) & 0xFF) * p12 * alphaLL +
                                    ((ARGBUR >> 8) & 0xFF) * p21 * alphaUR +
                                    ((ARGBLR >> 8) & 0xFF) * p22 * alphaLR) / totalAlpha << 8 |
                                    (((ARGBUL >> 16) & 0xFF) * p11 * alphaUL +
                                    ((ARGBLL >> 16) & 0xFF) * p12 * alphaLL +
                                    ((ARGBUR >> 16) & 0xFF) * p21 * alphaUR +
                                    ((ARGBLR >> 16) & 0xFF) * p22 * alphaLR) / totalAlpha << 16 |
                                    totalAlpha >> 15 << 24;
                            }
                    } else {
                        // Source point is outside the image, so the output pixel is fully
                        // transparent.
                        outPixels[pixIdx++] = 0;
                    }
                    // Moves to the next output column using the increments taken from column 0 of
                    // the matrix.
                    y += yIncr;
                    z += zIncr;
                    zRecip = 1 / z;
                    x += xIncr;
                }
            }
            BufferedImage out = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_ARGB);
            out.setRGB(0, 0, outW, outH, outPixels, 0, outW);
            return out;
        }

        /**
         * Checks x and y rather than p. At the right edge, p00 + 1 is a valid index into the next
         * row, and only the coordinate test keeps that pixel out of the blend.
         */
        private static int getPixelOrTransparent(int [] pixels, int p, int x, int y, int w, int h) {
            if (x < 0 || y < 0 || x >= w || y >= h)
            return 0;

            else return pixels[p];
        }

        /**
         * Returns width * height packed ARGB values in row-major order, converted to the default
         * RGB colour model by getRGB.
         */
        public static int[] getARGBPixels(Image img) {
            BufferedImage buff = buffered(img);
            int w = buff.getWidth(), h = buff.getHeight();
            int [] pixels = new int [w * h];
            buff.getRGB(0, 0, w, h, pixels, 0, w);
            return pixels;
        }

        /**
         * Reads one raster band as raw samples. Which channel a band number stands for depends on
         * the image's type.
         */
        public static int[] getPixelBand(BufferedImage buff, int band) {
            int w = buff.getWidth(), h = buff.getHeight();
            int [] pixels = new int [w * h];
            WritableRaster raster = buff.getRaster();
            raster.getSamples(0, 0, w, h, band, pixels);
            return pixels;
        }

        /**
         * A BufferedImage is returned as it is, not copied, so writes to the result reach the
         * caller's image.
         */
        public static BufferedImage buffered(Image img) {
            BufferedImage buff;
            if (img instanceof BufferedImage) {
                buff = (BufferedImage)img;
            } else {
                // The new image's size comes from getWidth(null) and getHeight(null), which return
                // -1 until the image has reported its dimensions.
                insureDimensionsAvailable(img);
                buff = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                Graphics gfx = buff.getGraphics();
                gfx.drawImage(img, 0, 0, null);
                gfx.dispose();
            }
            return buff;
        }

        /**
         * Blocks the calling thread until the image reports both width and height, or until
         * loading aborts. A BufferedImage already knows its size, so it returns at once.
         */
        public static void insureDimensionsAvailable(Image img) {
            if (img instanceof BufferedImage) {
                return;
            }
            // One-element array, so the anonymous observer can change the flag and lock on it. It
            // starts true and is cleared only if waiting is needed.
            final boolean [] ready = {true};
            ImageObserver observer = new ImageObserver() {
                public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
                    // Wakes the waiter on abort as well, so a failed load cannot block forever.
                    if (((flags & ImageObserver.ABORT) != 0) ||
                        (flags & (ImageObserver.WIDTH | ImageObserver.HEIGHT)) == (ImageObserver.WIDTH | ImageObserver.HEIGHT)) {
                            synchronized (ready) {
                                ready[0] = true;
                                ready.notify();
                            }
                        }
                        // Returning false tells the image to stop sending updates once loading has
                        // finished or aborted.
                        return (flags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0;
                    }

                };
                // The check and the wait happen under the same lock that the observer needs, so
                // its notify cannot fall between them and be missed.
                synchronized (ready) {
                    if (img.getWidth(observer) == -1 || img.getHeight(observer) == -1) {
                        ready[0] = false;
                        // Interrupts are swallowed and the loop waits again, so only the ready
                        // flag ends the wait.
                        while (!ready[0])
                        try {ready.wait();} catch(InterruptedException e) {}
                    }
                }
            }

            public static BufferedImage scaleBufferedImage(BufferedImage img, int w, int h) {
                // Shrinking along either axis picks the smooth path. For example, 100x100 to
                // 50x200 is shrunk, and only sizes at least as large on both axes are upsized.
                if (w < img.getWidth() || h < img.getHeight()) {

                    return buffered(img.getScaledInstance(w, h, Image.SCALE_SMOOTH));

                } else {

                    return upsizeBufferedImage(img, w, h);
                }
            }
                public static BufferedImage upsizeBufferedImage(BufferedImage img, int w, int h) {
                    // Draws the whole source stretched to w by h with bicubic interpolation into a
                    // premultiplied ARGB image.
                    BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
                    Graphics2D g = b.createGraphics();
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    g.drawImage(img, 0, 0, w, h, 0, 0, img.getWidth(), img.getHeight(), null);
                    g.dispose();
                    return b;
                }

                /**
                * Downsamples by area-averaging each column and then each row,
                * weighting the color channels by alpha.
                */
                public static BufferedImage downsizeBufferedImage(BufferedImage img, int outW, int outH) {
                    BufferedImage out = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_ARGB_PRE);
                    int inW = img.getWidth();
                    int inH = img.getHeight();
                    // Intermediate image after the vertical pass, stored column by column, so each
                    // reduced column is one contiguous run starting at x * outH.
                    int [] pixels = new int [inW * outH];
                    int [] rgb;
                    int [] line = new int[inH];
                    int [] lineReduced = new int[outH];
                    // First pass: each source column of inH pixels is reduced to outH pixels.
                    for (int x = 0; x < inW; x++) {
                        img.getRGB(x, 0, 1, inH, line, 0, 1);
                        rescaleARGBRow(line, lineReduced);
                        System.arraycopy(lineReduced, 0, pixels, x * outH, outH);
                    }
                    rgb = new int[outW * outH];
                    line = new int[inW];
                    lineReduced = new int[outW];
                    for (int y = 0; y < outH; y++) {
                        // Second pass: collects output row y from the column-major buffer by
                        // stepping outH entries per source column, then reduces that row of inW
                        // pixels to outW.
                        for (int srci = 0, sample = y; srci < inW; srci++, sample+= outH) {
                            line[srci] = pixels[sample];
                        }
                        rescaleARGBRow(line, lineReduced);
                        System.arraycopy(lineReduced, 0, rgb, y * outW, outW);
                    }

                    // setRGB takes non-premultiplied ARGB and converts it into the premultiplied
                    // output image.
                    out.setRGB(0, 0, outW, outH, rgb, 0, outW);

                    return out;
                }

                /**
                * Source and destination arrays must both be ARGB packed values
                * in a 1-dimensional array.
                * The scaled values are written into out.
                * Color channels are weighted by alpha before rescaling.
                */

                public static void rescaleARGBRow(int [] in, int [] out) {
                    // Bands 0, 1 and 2 hold blue, green and red, matching shifts 0, 8 and 16.
                    int channels = 3;
                    int [][] inBands = new int[channels][in.length];
                    int [] inAChannel = new int[in.length];
                    int [][] outBands = new int [channels] [out.length];
                    int [] outAChannel = new int [out.length];

                    // out is built with |= below, so it is cleared first.
                    for (int i = 0; i < out.length; i++)
                    out[i] = 0;

                    for (int x = 0; x < in.length; x++) {
                        inAChannel[x] = (in[x] >> 24) & 0xff;
                    }

                    for (int b = 0, shift = 0; shift < 24; b++, shift += 8) {
                        for (int x = 0; x < in.length; x++) {
                            // Premultiplies each colour by alpha (at most 255 * 255), so
                            // transparent pixels add no colour to the average.
                            inBands[b][x] = ((in[x] >> shift) & 0xff) * inAChannel[x];
                        }
                    }

                    for (int b = 0; b < channels; b++) {
                        rescaleBandRow(inBands[b], outBands[b]);
                    }
                    // Alpha is averaged without weighting, and it is the divisor used later to
                    // recover the colours.
                    rescaleBandRow(inAChannel, outAChannel);


                    for (int x = 0; x < out.length; x++) {
                        int outA = outAChannel[x];
                        // Area averages of values no larger than 255 stay within 0..255. The
                        // exception guards that range before alpha is packed into the top byte.
                        if (outA > 0xff)
                        throw new IllegalStateException();
                        // With zero average alpha, no colour can be recovered, so the pixel is
                        // written as fully transparent.
                        if (outA == 0) {
                            out[x] = 0;
                        } else {
                            for (int c = 0, shift = 0; shift < 24; c++, shift += 8) {
                                out[x] |= (outA << 24);
                                // Removes the alpha weighting. For opaque red next to transparent
                                // black reduced to one pixel, alpha is 510 / 2 = 127 and red is
                                // 65025 / 2 = 32512. Dividing gives 256, which the clamp below
                                // limits to 255.
                                int val = outBands[c][x] / outA;
                                if (val > 255)
                                val = 255;
                                out[x] |= val << shift ;
                            }
                        }
                    }
                }

                /**
                * Resamples a single band by area averaging: each output value
                * covers in.length / out.length input values.
                */
                public static void rescaleBandRow(int [] in, int [] out) {
                    // in must be non-empty, because the result is divided by inLimit. Each input
                    // value supplies outLimit units and each output value uses inLimit units, so
                    // both sides total in.length * out.length.
                    int inLimit = in.length;
                    int outLimit = out.length;
                    int inp = 0;
                    // Remaining share of the current input value
                    int avail = outLimit;
                    for (int x = 0; x < out.length; x++) {
                        int sum = 0;
                        int accum = inLimit;
                        // Uses up whole remaining shares of input values while they fit in this
                        // output's quota. avail is then reset to a full share for the next input
                        // value.
                        while (avail <= accum) {
                            sum += avail * in[inp];
                            accum -= avail;
                            avail = outLimit;
                            inp++;
                        }

                        // Takes part of the next input value to fill the quota. When the quota is
                        // already met exactly, accum is 0 and inp, which may equal in.length, is
                        // not read.
                        if (accum > 0) {
                            sum += accum * in[inp];
                        }

                        // Whatever this output did not use of the current input value is left for
                        // the next output.
                        avail -= accum;

                        // Rounds to the nearest value. For three inputs and two outputs, the
                        // results are (2*in0 + in1 + 1) / 3 and (in1 + 2*in2 + 1) / 3.
                        out[x] = (sum + (inLimit - 1) / 2) / inLimit;
                    }
                }

            }

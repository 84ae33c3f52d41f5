/*
 * Starts the saver with command-line arguments and checks real screen pixels. It covers full
 * screen, unknown commands, the resizable test window, stepped test mode, preview into a host
 * window and periodic draw statistics. Each test stores a black background and captures standard
 * output to read what the saver prints. Afterwards it strips the saver's listeners, leaves
 * full-screen mode and disposes every window. The preview test reads a native window id through
 * internal X11 AWT classes, so it runs only under that toolkit.
 */
package com.seltezo.knotwize;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sun.awt.AWTAccessor;
import sun.awt.X11.XBaseWindow;

/** The modes that draw, started as the program starts them; the default main colour over black. */
class SaverModesTest {
	/**
	 * Both values include full alpha, because the colours Robot reads back are opaque.
	 */
	private static final int MAIN = 0xfff97ff8, BLACK = 0xff000000;
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private HypKnotik saver;

	@BeforeEach
	void start() throws Exception {
		Preferences.userRoot().node(HypKnotikTest.NODE).removeNode();
		Preferences.userRoot().node(HypKnotikTest.NODE).putInt(HypKnotik.PREFS_BKG_KEY, 1);
		saver = new HypKnotik();
		System.setOut(new PrintStream(out, true));
	}

	@AfterEach
	void closeWindows() throws Exception {
		System.setOut(stdout);
		// Stops the saver's scheduled work before its windows are taken down.
		saver.timer.cancel();
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				// The saver's own listeners end the process, so they go before the window does.
				for (WindowListener l : w.getWindowListeners())
					w.removeWindowListener(l);
				for (KeyListener l : w.getKeyListeners())
					w.removeKeyListener(l);
				for (MouseListener l : w.getMouseListeners())
					w.removeMouseListener(l);
				for (MouseMotionListener l : w.getMouseMotionListeners())
					w.removeMouseMotionListener(l);
			}
			// Leaving full-screen mode before disposing hands the screen back to the desktop.
			GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(null);
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	private static void assertPixel(int x, int y, int argb) throws Exception {
		Robot robot = new Robot();
		int seen = 0;
		// Polls up to 50 times at 100 ms, about five seconds, until the pixel matches. Hex strings
		// make a failure readable.
		for (int i = 0; i < 50 && seen != argb; i++, Thread.sleep(100))
			seen = robot.getPixelColor(x, y).getRGB();
		assertEquals(Integer.toHexString(argb), Integer.toHexString(seen));
	}

	private static JFrame testWindow() throws Exception {
		// An empty task on the event thread waits out pending events, so windows the saver opened
		// are registered and showing.
		SwingUtilities.invokeAndWait(() -> { });
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof JFrame && "Hypknotik".equals(((JFrame) w).getTitle()))
				return (JFrame) w;
		return fail("no test window");
	}

	private static void typeKey(Component c) throws Exception {
		// Dispatched synchronously on the event thread, so the saver has handled the key by the
		// time typeKey returns.
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
				new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'x')));
	}

	@Test
	void fullScreenDrawsTheCentredGridAndAnimates() throws Exception {
		saver.runSaver(new String[] { "/s" });
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration().getBounds();
		assertEquals(screen.width, saver.windowWidth);
		assertEquals(screen.height, saver.windowHeight);
		// The grid holds as many whole tiles as fit across the screen.
		assertEquals(screen.width / saver.tileSize, saver.grid.width);
		assertPixel(screen.width / 2, screen.height / 2, MAIN);
		assertPixel(0, screen.height / 2, BLACK);

		long lastChange = saver.lastTileChange;
		Thread.sleep(3 * saver.waitTime);
		// After three waits, at least one timed tile change has happened.
		assertNotEquals(lastChange, saver.lastTileChange);
	}

	@Test
	void unknownCommandIsPrintedAndShowsFullScreen() throws Exception {
		saver.runSaver(new String[] { "/bogus" });
		// An unknown command is printed, and the saver then draws full screen as usual.
		assertTrue(out.toString().startsWith("Unknown command: /bogus"), out.toString());
		assertNotNull(saver.grid);
		assertPixel(saver.windowWidth / 2, saver.windowHeight / 2, MAIN);
	}

	@Test
	void testWindowIsTitledResizableAndAnimates() throws Exception {
		saver.runSaver(new String[] { "/test" });
		JFrame frame = testWindow();
		assertTrue(frame.isResizable());
		// The test window opens at 400 by 300, and windowWidth follows its content pane rather
		// than the frame.
		assertEquals(new Dimension(400, 300), frame.getSize());
		assertEquals(frame.getContentPane().getWidth(), saver.windowWidth);
		Point centre = frame.getContentPane().getLocationOnScreen();
		// An offset of 200,150 from the pane's corner, half the frame size, lands near the centre
		// of the drawing.
		assertPixel(centre.x + 200, centre.y + 150, MAIN);

		int draws = saver.drawCount;
		Thread.sleep(3 * saver.waitTime);
		assertTrue(saver.drawCount > draws);
	}

	@Test
	void steppedTestRedrawsOnlyWhenAKeyMakesAChangeDue() throws Exception {
		saver.runSaver(new String[] { "/test:100" });
		JFrame frame = testWindow();
		// After the first wait the stepped mode has stopped drawing on its own, and the second
		// wait shows no timed draws remain.
		Thread.sleep(3 * saver.waitTime);
		int draws = saver.drawCount;
		Thread.sleep(3 * saver.waitTime);
		assertEquals(draws, saver.drawCount);

		// The first key makes no draw, and the second redraws every cell of the grid, width times
		// height tiles.
		typeKey(frame);
		assertEquals(draws, saver.drawCount);
		typeKey(frame);
		assertEquals(draws + saver.grid.width * saver.grid.height, saver.drawCount);

		saver.runSaver(new String[] { "/test:x" });
		// A step value that is not a number ends in a NumberFormatException that is written to
		// standard output.
		assertTrue(out.toString().contains("NumberFormatException"), out.toString());
	}

	@Test
	void previewFillsTheHostWindow() throws Exception {
		Frame host = new Frame();
		Canvas canvas = new Canvas();
		canvas.setPreferredSize(new Dimension(150, 100));
		host.add(canvas);
		host.pack();
		host.setVisible(true);
		SwingUtilities.invokeAndWait(() -> { });
		// The canvas's X11 window id is passed as the preview target, the way a host would pass
		// its own window.
		long id = ((XBaseWindow) AWTAccessor.getComponentAccessor().getPeer(canvas)).getWindow();

		saver.runSaver(new String[] { "/p:" + id });
		// The preview takes the 150 by 100 size of the canvas.
		assertEquals(150, saver.windowWidth);
		assertEquals(100, saver.windowHeight);
		Point p = canvas.getLocationOnScreen();
		assertPixel(p.x + 75, p.y + 50, MAIN);

		saver.runSaver(new String[] { "/p" });
		assertTrue(out.toString().contains("NumberFormatException"), out.toString());
	}

	@Test
	void printStatsLogsEveryTenThousandDraws() throws Exception {
		// Both flags are given in one argument list, so a single run prints stats and uses the
		// stepped test window.
		saver.runSaver(new String[] { "/printStats", "/test:200" });
		JFrame frame = testWindow();
		// Keys are typed until the count reaches 10000, and the output then holds exactly one
		// stats line.
		while (saver.drawCount < 10000)
			typeKey(frame);
		assertTrue(out.toString().startsWith("10000 draws:  "), out.toString());
		assertEquals(1, out.toString().split("draws:").length - 1);
	}
}

/*
 * Abstract base for a screen saver that runs in one of four modes chosen by command-line
 * arguments: full screen, a preview embedded in a host window given by a native handle, a
 * configuration dialog, or a resizable test window. Each display mode builds a window and creates
 * a two-buffer BufferStrategy. It records the drawable size in windowWidth/windowHeight, calls the
 * subclass's init hook, and then starts rendering. Subclasses decide whether to repaint through
 * runRenderChecks, schedule later checks through scheduleRenderChecks, and draw through
 * paintWindow, which render() calls. Every exit path runs a mode-specific cleanup Runnable through
 * doExit, which ends the JVM.
 */
package com.seltezo.knotwize;

import com.seltezo.util.Starlog;

import java.awt.AWTException;
import java.awt.BufferCapabilities;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.ImageCapabilities;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;

import sun.awt.EmbeddedFrame;
import sun.awt.windows.WEmbeddedFrame;

public abstract class PureJavaScreenSaver {
	/**
	 * Both loggers may be null, and every use below is guarded by a null check, so a null logger
	 * simply disables that level of output.
	 */
	private static final Starlog ERROR = Starlog.get(Starlog.ERROR);
	private static final Starlog VERBOSE = Starlog.get(Starlog.EXTRA);

	/**
	 * Set by each display mode and cleared to null by the exit runnables; render() does nothing
	 * while it is null.
	 */
	private BufferStrategy bufferStrategy;
	protected int windowWidth, windowHeight;
	protected Timer timer = new Timer();
	/**
	 * Translation applied to every frame's graphics; only test mode sets it, to the frame's
	 * left/top insets, and it stays 0 otherwise.
	 */
	private int xOffset, yOffset;

	/**
	 * Milliseconds added to fakeTimer per typed key in test mode, parsed from "/test:N"; a value
	 * of 0 or less selects the real-time render loop instead.
	 */
	private long fakeTimerAdvance;
	private long fakeTimer = System.currentTimeMillis();

	protected boolean printStats;


	/**
	 * Uses an undecorated, modeless dialog owned by an invisible frame as the full-screen window.
	 * Any click or key, any mouse move after the first, and any iconify or deactivation ends the
	 * program. currentTime is captured once so initFullScreen and startRenderLoop share the same
	 * start time.
	 */
	protected void showFullScreen() {
		final long currentTime = System.currentTimeMillis();
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		final GraphicsDevice device = env.getDefaultScreenDevice();
		GraphicsConfiguration gc = device.getDefaultConfiguration();

		Frame backgroundFrame = new Frame(gc);

		final Dialog mainFrame = new Dialog(backgroundFrame, "Hypknotik", false, gc);
		mainFrame.setUndecorated(true);

		// The buffer strategy is disposed before leaving full-screen mode and disposing the
		// dialog; the field is nulled so a pending render() returns instead of drawing.
		final Runnable onExit = new Runnable() {
			public void run() {
				maybeDisposeBufferStrategy(bufferStrategy);
				bufferStrategy = null;
				device.setFullScreenWindow(null);
				mainFrame.dispose();
			}
		};


		// Ignore the first mouse move event; exit on any
		// later one.
		//
		mainFrame.addMouseMotionListener(new MouseMotionAdapter() {
			int count = 0;
			public void mouseMoved(MouseEvent e) {
				if (count++ == 0) {
					return;
				}
				doExit(onExit);
			}
		});

		mainFrame.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (VERBOSE != null) {
					VERBOSE.logf("Mouse pressed: exiting.%n");
				}
				doExit(onExit);
			}
		});

		mainFrame.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (VERBOSE != null) {
					VERBOSE.logf("Key pressed: exiting.%n");
				}
				doExit(onExit);
			}
		});

		// Only logs the change; unlike the listener below, it never exits.
		mainFrame.addWindowStateListener(new WindowStateListener() {
			public void windowStateChanged(WindowEvent e) {
				if (VERBOSE != null) {
					VERBOSE.logf("State change -- from %d to %d%n", e.getOldState(), e.getNewState());
				}
			}
		});

		mainFrame.addWindowListener(new WindowAdapter() {
			public void windowIconified(WindowEvent e) {
				if (VERBOSE != null) {
					VERBOSE.logf("Window iconified -- exiting.%n");
				}
				doExit(onExit);
			}
			
			// Losing focus, e.g. by switching to another application, ends the saver.
			public void windowDeactivated(WindowEvent e) {
				if (VERBOSE != null) {
					VERBOSE.logf("Window deactivated -- exiting.%n");
				}
				doExit(onExit);
			}
			
		});

		mainFrame.requestFocus();

		setTransparentCursor(mainFrame);
		// Operating-system paint events are ignored; all drawing is done actively through render()
		// and the buffer strategy.
		mainFrame.setIgnoreRepaint(true);

		device.setFullScreenWindow(mainFrame);
		mainFrame.setAlwaysOnTop(true);
		mainFrame.toFront();

		// Asks for accelerated front and back buffers; a null flip-contents value means blitting
		// rather than page flipping.
		BufferCapabilities requestedCaps = new BufferCapabilities(
				new ImageCapabilities(true),
				new ImageCapabilities(true),
				null);

		try {
			// If these capabilities are refused, the AWTException path asks for two buffers with
			// whatever capabilities AWT can provide.
			mainFrame.createBufferStrategy(2, requestedCaps);
		} catch (AWTException e) {
			if (ERROR != null) {
				ERROR.logf("Could not get desired buffer strategy: falling back to default%n");
			}
			mainFrame.createBufferStrategy(2);
		}

		// Read after setFullScreenWindow, so the size is the full-screen window's size.
		windowWidth = mainFrame.getWidth();
		windowHeight = mainFrame.getHeight();

		bufferStrategy = mainFrame.getBufferStrategy();
		initFullScreen(currentTime, mainFrame);
		startRenderLoop(currentTime);
	}

	
	/**
	 * Opens a decorated 400x300 JFrame instead of a full-screen window; closing it exits. With a
	 * positive fakeTimerAdvance, time advances only on key presses, which allows stepping through
	 * frames.
	 */
	protected void showTestMode() {
		final long currentTime = System.currentTimeMillis();
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice device = env.getDefaultScreenDevice();
		GraphicsConfiguration gc = device.getDefaultConfiguration();

		final JFrame mainFrame = new JFrame("Hypknotik", gc);

		// to catch if the user clicks on a titlebar X or using alt-F4:
		//
		final Runnable onExit = new Runnable() {
			public void run() {
				maybeDisposeBufferStrategy(bufferStrategy);
				bufferStrategy = null;
				mainFrame.dispose();
			}
		};


		mainFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (VERBOSE != null) {
					VERBOSE.logf("Test window closing: exiting%n");
				}

				doExit(onExit);
			}
		});


		// to catch when the user resizes the window:
		//
		mainFrame.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// A resize updates the drawable size and redraws at once, because repaint events
				// are ignored.
				windowWidth = mainFrame.getContentPane().getWidth();
				windowHeight = mainFrame.getContentPane().getHeight();

				render();
			}
		});


		// The preferred size covers the whole frame, so the content pane is smaller by the insets.
		mainFrame.setPreferredSize(new Dimension(400, 300));
		mainFrame.pack();
		mainFrame.setVisible(true);
		mainFrame.requestFocus();

		mainFrame.setIgnoreRepaint(true);
		BufferCapabilities requestedCaps = new BufferCapabilities(
			new ImageCapabilities(true),
			new ImageCapabilities(true),
			null);

		try {
			mainFrame.createBufferStrategy(2, requestedCaps);
		} catch (AWTException e) {
			if (ERROR != null) {
				ERROR.logf("Could not get desired buffer strategy: falling back to default%n");
			}
			mainFrame.createBufferStrategy(2);
		}

		// The frame's buffer strategy spans the title bar and borders, so drawing is shifted by
		// the insets to land in the content area.
		xOffset = mainFrame.getInsets().left;
		yOffset = mainFrame.getInsets().top;

		windowWidth = mainFrame.getContentPane().getWidth();
		windowHeight = mainFrame.getContentPane().getHeight();
		bufferStrategy = mainFrame.getBufferStrategy();
		initTestScreen(currentTime, mainFrame);
		// Example: "/test:40" gives fakeTimerAdvance 40, so each typed key moves fakeTimer 40 ms
		// forward and redraws only if runRenderChecks returns true.
		if (fakeTimerAdvance <= 0) {
			startRenderLoop(currentTime);
		} else {
			// We're not running the automatic render loop: the program
			// will advance fake time one "step" for each keystroke.
			//
			runRenderChecks(fakeTimer);
			// The first frame is painted regardless of what the checks return.
			render();

			mainFrame.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					fakeTimer += fakeTimerAdvance;
					if (runRenderChecks(fakeTimer)) {
						render();
					}
				}
			});
		}
	}


	/**
	 * By default test mode initializes exactly as full screen does; subclasses may override this.
	 */
	public void initTestScreen(long time, Window window) {
		initFullScreen(time, window);
	}


	public abstract void initFullScreen(long time, Window window);

	public abstract void initPreview(long time, Window window);

	/**
	 * The onExit passed in disposes the dialog and then ends the JVM through doExit.
	 */
	public abstract void initConfigurationDialog(JDialog dialog, Runnable onExit);

	
	/// Returns `true` if the window ought to be repainted.
	//
	public abstract boolean runRenderChecks(long time);

	
	/// Schedule whatever render checks need to be run.
	//
	public abstract void scheduleRenderChecks(long time);

	
	public abstract void paintWindow(Graphics g);


	/**
	 * All-zero ARGB pixels are fully transparent, so the 32x32 cursor is invisible; its hotspot is
	 * the centre.
	 */
	private void setTransparentCursor(Window window) {
		BufferedImage cursorImg = new BufferedImage(
			32, 32, 
			BufferedImage.TYPE_INT_ARGB);
		
		int[] pixels = new int[32 * 32];
		cursorImg.setRGB(0, 0, 32, 32, pixels, 0, 32);

		// Create a new blank cursor:
		Cursor blankCursor = 
			Toolkit.getDefaultToolkit().createCustomCursor(
			cursorImg, new Point(16, 16), "transparent");

		window.setCursor(blankCursor);
	}
	

	/**
	 * Same check-then-render step as the keyed test path, but using wall-clock time.
	 */
	protected void runRenderChecks() {
		long time = System.currentTimeMillis();
		if (runRenderChecks(time)) {
			render();
		}
	}


	/**
	 * Runs one check, paints unconditionally, then hands all later timing to the subclass's
	 * scheduleRenderChecks.
	 */
	private void startRenderLoop(long time) {
		runRenderChecks(time);
		render();
		scheduleRenderChecks(time);
	}

	
	/**
	 * Synchronized with doExit, so cleanup cannot dispose the buffer strategy in the middle of a
	 * frame. It also keeps renders from the resize listener and from other threads from
	 * overlapping.
	 */
	private synchronized void render() {
		if (bufferStrategy == null) {
			return;
		}
		
		do {
			// The following loop ensures that the contents of the drawing
			// buffer are consistent in case the underlying surface was
			// recreated:
			
			do {
				// Get a new graphics context every time through the loop
				// to make sure the strategy is validated:
				
				Graphics bsg = bufferStrategy.getDrawGraphics();
				
				bsg.translate(xOffset, yOffset);
				paintWindow(bsg);
				bsg.dispose();

			// Repeat the rendering if the drawing buffer contents 
			// were restored:
				
			} while (bufferStrategy.contentsRestored());

			// Display the buffer:
			bufferStrategy.show();

			// Repeat the rendering if the drawing buffer was lost
			// (this can be caused e.g. by minimizing the application,
			// exiting the full screen mode, etc.)
		} while (bufferStrategy.contentsLost());
	}
	
	/**
	 * Switches to the Windows look and feel before the dialog is built. A failure becomes a
	 * RuntimeException, which runSaver catches and logs.
	 */
	protected void showConfigurationDialog(String windowId) {

		// A dummy frame serves as the dialog's parent.
		//
		Frame frame = new Frame("dummy");

		try {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		final JDialog dialog = new JDialog(frame, "Settings");
		final Runnable onExit = new Runnable() {
			public void run() {
				maybeDisposeBufferStrategy(bufferStrategy);
				bufferStrategy = null;
				dialog.dispose();
			}
		};

		Runnable exitRunnable = new Runnable() {
			public void run() {
				doExit(onExit);
			}
		};

		initConfigurationDialog(dialog, exitRunnable);

		dialog.pack();
		dialog.setResizable(false);
		// The dialog is modeless, so this returns at once; the program then ends only through the
		// exit runnable given to the subclass.
		dialog.setVisible(true);
	}


	/**
	 * windowId is parsed as a decimal native window handle for the embedded frame. A null or
	 * non-numeric id throws NumberFormatException, which runSaver catches and logs.
	 */
	protected void showPreview(String windowId) {
		final long currentTime = System.currentTimeMillis();

		if (VERBOSE != null) {
			VERBOSE.logf("Displaying preview in window: %s%n", windowId);
		}

		final EmbeddedFrame frame = new WEmbeddedFrame(Long.parseLong(windowId));

		// The size comes from the embedded frame before the buffer strategy is created.
		windowWidth = frame.getWidth();
		windowHeight = frame.getHeight();

		frame.setIgnoreRepaint(true);
		frame.createBufferStrategy(2);
		bufferStrategy = frame.getBufferStrategy();

		// to catch if the user hits alt-F4, say.
		final Runnable onExit = new Runnable() {
			public void run() {
				maybeDisposeBufferStrategy(bufferStrategy);
				bufferStrategy = null;
				frame.dispose();			
			}
		};

		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (VERBOSE != null) {
					VERBOSE.logf("Preview window closing: exiting%n");
				}
				doExit(onExit);
			}
		});

		initPreview(currentTime, frame);
		startRenderLoop(currentTime);
	}


	/**
	 * Runs the mode's cleanup, then terminates with status 0; it never returns normally.
	 */
	private synchronized void doExit(Runnable onExit) {
		onExit.run();
		if (VERBOSE != null) {
			VERBOSE.logf("Exiting.%n");
		}
		System.exit(0);
	}

	
	/**
	 * A null strategy is skipped. A missing dispose method is only logged, while any other
	 * reflection failure is rethrown unchecked.
	 */
	private void maybeDisposeBufferStrategy(BufferStrategy bs) {
		if (bs == null) {
			return;
		}

		// bufferStrategy.dispose() is missing in older Java versions,
		// so it is looked up by reflection.

		try {
			Method m = bs.getClass().getMethod("dispose");
			m.invoke(bs);
			if (VERBOSE != null) {
				VERBOSE.log("Succesfully disposed buffer strategy.");
			}
		} catch (NoSuchMethodException e) {
			if (VERBOSE != null) {
				VERBOSE.log("Couldn't dispose buffer strategy: old Java version.");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	

	/**
	 * Parses arguments, installs a logging handler for uncaught exceptions, and dispatches to one
	 * display mode; any Throwable is logged rather than propagated.
	 */
	public void runSaver(String[] rawArgs) {
		try {
			ArrayList<String> args = new ArrayList<String>();
			for (int i = 0; i < rawArgs.length; ++i) {
				String arg = rawArgs[i];

				// An argument may arrive as e.g. "/p:12341234" or
				// "/c:12341234".
				//
				// Split the single argument into two, if present.
				//
				// (The "test" mode argument is left whole.)
				//
				int split = arg.indexOf(':');
				// Example: "/p:12341234" becomes "/p" and "12341234"; "/test:40" stays whole;
				// split <= 0 covers both no colon (-1) and a leading colon (0).
				if (arg.equals("/printStats")) {
					printStats = true;
				} else if (arg.startsWith("/test") || split <= 0) {
					args.add(arg);
				} else {
					args.add(arg.substring(0, split));
					args.add(arg.substring(split + 1));
				}
			}

			// With no arguments, full-screen mode "/s" is used, and windowID is null when no
			// second argument follows.
			String command = args.size() < 1 ? "/s" : args.get(0);
			String windowID = args.size() < 2 ? null : args.get(1);

			Thread.setDefaultUncaughtExceptionHandler(
				new Thread.UncaughtExceptionHandler() {
					public void uncaughtException(Thread t, Throwable e) {
						if (ERROR != null) {
							ERROR.log(e);
						}
					}
				});

			if (command.equals("/s")) {
				if (VERBOSE != null) {
					VERBOSE.logf("Showing full screen screensaver%n");
				}
				showFullScreen();
			} else if (command.equals("/p")) {
				if (VERBOSE != null) {
					VERBOSE.logf("Showing preview screensaver%n");
				}
				showPreview(windowID);
			} else if (command.equals("/c")) {
				if (VERBOSE != null) {
					VERBOSE.logf("Showing screensaver config dialog%n");
				}
				showConfigurationDialog(windowID);
			} else if (command.startsWith("/test")) {
				if (VERBOSE != null) {
					VERBOSE.logf("Showing screensaver in test mode%n");
				}
				// "/test" without a colon leaves fakeTimerAdvance at 0, which selects the
				// real-time loop.
				int idx = command.indexOf(":");
				if (idx > 0) {
					fakeTimerAdvance = Long.parseLong(command.substring(idx + 1));
				}
				showTestMode();
			} else {
				// An unrecognized command is reported on stdout and falls back to full screen.
				System.out.println("Unknown command: " + command);
				showFullScreen();
			}
		} catch (Throwable e) {
			if (ERROR != null) {
				ERROR.log(e);
			}
		}
	}
}

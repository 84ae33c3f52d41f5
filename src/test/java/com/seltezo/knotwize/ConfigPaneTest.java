/*
 * Drives the settings dialog through its buttons on the Swing event thread and checks what reaches
 * the saver's preference node. Each test wipes that node, then builds the dialog into a fresh
 * JDialog with a callback that counts closes. Controls are found by type and button text. Clicks
 * that open modal dialogs go through clickIntoDialog and then clickOk, which must be paired so the
 * latch one sets is the one the other awaits. The last test reads the saved settings back through
 * a new saver and renders a frame to see them take effect.
 */
package com.seltezo.knotwize;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The settings dialog as initConfigurationDialog builds it, closed by an action of the test's own. */
class ConfigPaneTest {
	private final JDialog dialog = new JDialog();
	private Preferences prefs;
	/**
	 * Incremented by the close callback, and it stays 0 while a warning keeps the dialog open.
	 */
	private int closed;
	/** Counted down when the click that opened the current modal dialog has returned. */
	private CountDownLatch modalClick;

	@BeforeEach
	void build() throws Exception {
		// Removing and recreating the node gives each test an empty store, which the assertions on
		// keys().length rely on.
		Preferences.userRoot().node(HypKnotikTest.NODE).removeNode();
		prefs = Preferences.userRoot().node(HypKnotikTest.NODE);
		HypKnotik saver = new HypKnotik();
		SwingUtilities.invokeAndWait(() -> saver.initConfigurationDialog(dialog, () -> closed++));
	}

	@AfterEach
	void dispose() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Disposes every window, including any modal dialog a failed test left open.
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	/**
	 * Depth-first search that returns the first match. When text is given, the match is cast to
	 * AbstractButton, so text works only for button types. A null text matches the first component
	 * of the type.
	 */
	private static <T extends Component> T find(Container in, Class<T> type, String text) {
		for (Component c : in.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private <T extends Component> T find(Class<T> type, String text) {
		return find(dialog.getContentPane(), type, text);
	}

	private void click(String button) throws Exception {
		SwingUtilities.invokeAndWait(() -> find(AbstractButton.class, button).doClick());
	}

	/** Clicks a button that opens a modal dialog, and returns that dialog once it shows. */
	private JDialog clickIntoDialog(String button) throws Exception {
		// The click runs through invokeLater because doClick on a button that opens a modal dialog
		// does not return until that dialog closes. With invokeAndWait the test thread would block
		// there.
		CountDownLatch returned = modalClick = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			find(AbstractButton.class, button).doClick();
			returned.countDown();
		});
		// Polls up to 100 times at 50 ms, about five seconds, for any showing JDialog other than
		// the settings dialog.
		for (int i = 0; i < 100; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w != dialog && w.isShowing() && w instanceof JDialog)
					return (JDialog) w;
		// fail is generic, so it can end the method in place of a JDialog.
		return fail("no dialog from " + button);
	}

	private void clickOk(JDialog modal) throws Exception {
		SwingUtilities.invokeAndWait(() -> find(modal.getContentPane(), AbstractButton.class, "OK").doClick());
		// Clicking OK closes the modal dialog, which lets the earlier click return and count down
		// the latch. Waiting here keeps the next step from racing it.
		assertTrue(modalClick.await(5, TimeUnit.SECONDS));
	}

	private JComboBox<?> schemes() {
		// The scheme list is the first combo box in the pane.
		return find(JComboBox.class, null);
	}

	private Color colorOf(String button) {
		return find(HypKnotik.ColorButton.class, button).getColor();
	}

	@Test
	void listsAndButtonsStandInColumns() throws Exception {
		SwingUtilities.invokeAndWait(dialog::pack);
		// Each pair is the top and bottom of one column: both share the same x, and the bottom one
		// sits lower.
		for (String[] column : new String[][] { { "OK", "Cancel" }, { "Flat", "Dueling Pipes" }, { "Pastel", "Medium" } }) {
			AbstractButton top = find(AbstractButton.class, column[0]), bottom = find(AbstractButton.class, column[1]);
			assertEquals(top.getX(), bottom.getX());
			assertTrue(bottom.getY() > top.getY());
		}
	}

	@Test
	void okStoresTheSettingsAndCloses() throws Exception {
		click("Flat");
		click("Black");
		SwingUtilities.invokeAndWait(() -> find(JSlider.class, null).setValue(50));
		click("OK");

		assertEquals(1, closed);
		// Style choices are stored as one int mask, and after the Flat click the expected mask is
		// 0b11110. Background Black is stored as 1, and the slider value is stored as set.
		assertEquals(0b11110, prefs.getInt(HypKnotik.PREFS_STYLE_KEY, -1));
		assertEquals(1, prefs.getInt(HypKnotik.PREFS_BKG_KEY, -1));
		assertEquals(50, prefs.getInt(HypKnotik.PREFS_UPDATE_KEY, -1));
		// No colour button was touched, so these are the colours the dialog started with, and the
		// scheme is stored under the custom name.
		assertEquals(0xfff97ff8, prefs.getInt(HypKnotik.PREFS_MAIN_COLOR_KEY, -1));
		assertEquals(0xff0066ff, prefs.getInt(HypKnotik.PREFS_CONTRAST_COLOR_KEY, -1));
		assertEquals(0xffc758f4, prefs.getInt(HypKnotik.PREFS_BORDER_COLOR_KEY, -1));
		assertEquals("<<Custom>>", prefs.get(HypKnotik.PREFS_CURRENT_SCHEME_KEY, null));
	}

	@Test
	void withNoStyleOkWarnsAndStoresNothingAndCancelCloses() throws Exception {
		// Clicking every style toggles each one off, leaving no style selected.
		for (String style : HypKnotik.ALL_STYLES)
			click(style);
		JDialog warning = clickIntoDialog("OK");
		JOptionPane pane = find(warning.getContentPane(), JOptionPane.class, null);
		assertEquals("You must select at least one display style", pane.getMessage());
		clickOk(warning);
		assertEquals(0, closed);
		// The warning keeps the dialog open and nothing is written. Cancel then closes the dialog
		// without writing either.
		assertEquals(0, prefs.keys().length);

		click("Cancel");
		assertEquals(1, closed);
		assertEquals(0, prefs.keys().length);
	}

	@Test
	void pickingASchemeLoadsItAndAColourEditMakesItCustom() throws Exception {
		SwingUtilities.invokeAndWait(() -> schemes().setSelectedItem("July 4th"));
		assertEquals(Color.RED, colorOf("Main"));
		assertEquals(Color.BLUE, colorOf("Contrast"));
		assertEquals(Color.WHITE, colorOf("Border"));
		// Loading a scheme sets the three colour buttons and selects its background radio button,
		// here Dark.
		assertTrue(find(AbstractButton.class, "Dark").isSelected());

		JDialog chooser = clickIntoDialog("Main");
		SwingUtilities.invokeAndWait(() -> find(chooser.getContentPane(), JColorChooser.class, null).setColor(Color.GREEN));
		clickOk(chooser);
		assertEquals(Color.GREEN, colorOf("Main"));
		// A colour edit through the chooser switches the selection to the custom entry.
		assertEquals("<<Custom>>", schemes().getSelectedItem());
	}

	@Test
	void addAndDeleteChangeTheStoredSchemesButNotCustom() throws Exception {
		JDialog ask = clickIntoDialog("Add");
		SwingUtilities.invokeAndWait(() -> find(ask.getContentPane(), JTextField.class, null).setText("Mine"));
		clickOk(ask);
		assertTrue(ColorScheme.exists(HypKnotikTest.NODE, "Mine"));
		assertEquals("Mine", schemes().getSelectedItem());
		// Seven entries: the five seeded schemes, the new one and the custom entry.
		assertEquals(7, schemes().getItemCount());

		click("Delete");
		assertFalse(ColorScheme.exists(HypKnotikTest.NODE, "Mine"));
		assertEquals("<<Custom>>", schemes().getSelectedItem());
		assertEquals(6, schemes().getItemCount());

		// With the custom entry selected, Delete removes nothing: the item count stays at six and
		// the five stored schemes remain.
		click("Delete");
		assertEquals(6, schemes().getItemCount());
		assertEquals(5, ColorScheme.list(HypKnotikTest.NODE).length);
	}

	@Test
	void savedSettingsDriveTheNextSaver() throws Exception {
		for (String style : new String[] { "Flat", "Fiesta", "Dueling Pipes" })
			click(style);
		SwingUtilities.invokeAndWait(() -> schemes().setSelectedItem("July 4th"));
		click("Black");
		SwingUtilities.invokeAndWait(() -> find(JSlider.class, null).setValue(50));
		click("OK");

		HypKnotik saver = new HypKnotik();
		// A stored slider value of 50 becomes a waitTime of 100.
		assertEquals(100, saver.waitTime);
		Field styles = HypKnotik.class.getDeclaredField("selectedStyles");
		styles.setAccessible(true);
		// Three styles were toggled off, leaving the two whose prefixes are lower- and tube-.
		assertArrayEquals(new String[] { "lower-", "tube-" }, (String[]) styles.get(saver));

		saver.windowWidth = 420;
		saver.windowHeight = 300;
		saver.initTestScreen(0, new Frame());
		// Running the checks at BACKGROUND_COLOR_INTERVAL makes the background check due, so
		// bkgColor is set before painting.
		saver.runRenderChecks(HypKnotik.BACKGROUND_COLOR_INTERVAL);
		BufferedImage out = new BufferedImage(420, 300, BufferedImage.TYPE_INT_RGB);
		saver.paintWindow(out.getGraphics());
		// The centre of the 420 by 300 image is drawn in the July 4th main colour, while a point 2
		// pixels from the left edge shows the black background.
		assertEquals(Color.RED.getRGB(), out.getRGB(210, 150));
		assertEquals(Color.BLACK.getRGB(), out.getRGB(2, 150));
	}
}

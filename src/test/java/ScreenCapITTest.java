/*
 * Integration tests that start the screen-capture app once through its main method and drive it as
 * a user would, using java.awt.Robot keystrokes and mouse drags or by firing the action listeners
 * of its button and tray items directly. The static app, clipboard and robot are shared by every
 * test, and start() must run first. Each test therefore leaves the capture screen closed for the
 * next one. Results are observed by polling with waitFor: whether the capture frame is showing,
 * what text the system clipboard holds, the uploaded image fetched back from its link and the
 * lines written to the browser log.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.sun.net.httpserver.HttpServer;

// runs under stubs/desktop: ScreenCapIT as main() joins it, driven by java.awt.Robot
public class ScreenCapITTest {
	static final ScreenCapIT app = ScreenCapIT.thisScreenCapIT;
	static final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	static Robot robot;

	@BeforeClass
	public static void start() throws Exception {
		ScreenCapIT.main(new String[0]);
		robot = new Robot();
		// The robot pauses 40 ms after every generated event, so chords and drags reach the app
		// spaced out. The one-second sleep gives the app's windows time to appear before the first
		// test.
		robot.setAutoDelay(40);
		Thread.sleep(1000);
	}

	/**
	 * Polls every 100 ms until the condition holds or the time runs out. It checks once more after
	 * the deadline, so a condition that turns true during the last sleep still counts. A 5000 ms
	 * wait makes about 50 checks plus that final one.
	 */
	static boolean waitFor(BooleanSupplier condition, int ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return condition.getAsBoolean();
	}

	static boolean capShowing() {
		// capFrame is null-checked first, so this gives false instead of throwing while no capture
		// frame exists.
		return app.capFrame != null && app.capFrame.isShowing();
	}

	/**
	 * All keys go down in order and come up in reverse, so keys(CTRL, SHIFT, 4) holds both
	 * modifiers while 4 is pressed and releases them last.
	 */
	static void keys(int... codes) {
		for (int code : codes) {
			robot.keyPress(code);
		}
		for (int i = codes.length - 1; i >= 0; i--) {
			robot.keyRelease(codes[i]);
		}
	}

	// fires listeners on the event thread, as a click does
	static void fire(ActionListener[] listeners) {
		// invokeLater returns before the listeners run, which is why callers wait with waitFor
		// instead of asserting at once.
		SwingUtilities.invokeLater(() -> {
			for (ActionListener l : listeners) {
				l.actionPerformed(new ActionEvent(app, ActionEvent.ACTION_PERFORMED, ""));
			}
		});
	}

	static JButton mainButton() {
		// Assumes the content pane's first child is a JPanel whose first child is the button. Any
		// other layout fails here with a ClassCastException.
		return (JButton) ((JPanel) ScreenCapIT.mainFrame.getContentPane().getComponent(0)).getComponent(0);
	}

	static void opens(ActionListener[] listeners) throws InterruptedException {
		fire(listeners);
		assertTrue(waitFor(ScreenCapITTest::capShowing, 5000));
	}

	static void escCloses() throws InterruptedException {
		keys(KeyEvent.VK_ESCAPE);
		assertTrue(waitFor(() -> !capShowing(), 5000));
	}

	// the tray menu item, or the button where there is no tray
	static void openCaptureScreen() throws Exception {
		if (ScreenCapIT.trayIcon != null) {
			opens(ScreenCapIT.trayIcon.getPopupMenu().getItem(0).getActionListeners());
		} else {
			opens(mainButton().getActionListeners());
		}
		// An extra pause so the capture screen has settled before callers start sending mouse
		// input.
		Thread.sleep(300);
	}

	// closes a showing dialog, if there is one
	static boolean closeDialog() {
		// Disposes at most one showing JDialog. The boolean result lets it serve directly as a
		// waitFor condition.
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				w.dispose();
				return true;
			}
		}
		return false;
	}

	static String clipboardText() {
		try {
			// Any failure, such as the clipboard holding no text, gives null, and waitFor then
			// simply keeps polling.
			return (String) clipboard.getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			return null;
		}
	}

	// drags on the capture screen and waits for the link on the clipboard
	static String dragForLink(int x1, int y1, int x2, int y2) throws Exception {
		// The "before" text lets the wait below notice when the app replaces the clipboard
		// contents.
		clipboard.setContents(new StringSelection("before"), null);
		openCaptureScreen();
		robot.mouseMove(x1, y1);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// A midpoint move between press and release gives the app at least one drag event. For
		// (100,100) to (300,250) the pointer passes through (200,175).
		robot.mouseMove((x1 + x2) / 2, (y1 + y2) / 2);
		robot.mouseMove(x2, y2);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		assertTrue(waitFor(() -> !"before".equals(clipboardText()), 10000));
		assertFalse(capShowing());
		return clipboardText();
	}

	@Test
	public void hotkeyOpensCaptureScreenAndEscClosesIt() throws Exception {
		keys(KeyEvent.VK_4);
		// A bare 4 with no modifiers must not open the capture screen, even within 1.5 s.
		assertFalse(waitFor(ScreenCapITTest::capShowing, 1500));
		keys(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_4);
		assertTrue(waitFor(ScreenCapITTest::capShowing, 5000));
		escCloses();
		keys(KeyEvent.VK_CAPS_LOCK); // caps lock on
		try {
			keys(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_4);
			assertTrue(waitFor(ScreenCapITTest::capShowing, 5000));
			escCloses();
		} finally {
			// Pressing caps lock again restores it even when an assertion fails, so later
			// keystrokes are unaffected.
			keys(KeyEvent.VK_CAPS_LOCK);
		}
		// right ctrl with left shift
		app.new launcherKeyListener().nativeKeyPressed(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_PRESSED, NativeKeyEvent.CTRL_R_MASK | NativeKeyEvent.SHIFT_L_MASK, 0, NativeKeyEvent.VC_4, NativeKeyEvent.CHAR_UNDEFINED));
		assertTrue(waitFor(ScreenCapITTest::capShowing, 5000));
		escCloses();
	}

	@Test
	public void buttonTrayClickAndTrayItemOpenCaptureScreen() throws Exception {
		opens(mainButton().getActionListeners());
		escCloses();
		// Without a system tray only the button path is checked.
		if (ScreenCapIT.trayIcon != null) {
			opens(ScreenCapIT.trayIcon.getActionListeners());
			escCloses();
		}
	}

	@Test
	public void trayAboutShowsItsDialog() throws Exception {
		if (ScreenCapIT.trayIcon == null) {
			return; // no tray, no about
		}
		// Item 2 of the tray popup menu is expected to show a dialog. The test passes once one is
		// found showing and disposed within 5 s.
		fire(ScreenCapIT.trayIcon.getPopupMenu().getItem(2).getActionListeners());
		assertTrue(waitFor(ScreenCapITTest::closeDialog, 5000));
	}

	@Test
	public void dragUploadsRegionAndHandsLinkToClipboardAndBrowser() throws Exception {
		// The drag spans 300-100 by 250-100, so the image served back from the link must be 200 by
		// 150 pixels.
		String link = dragForLink(100, 100, 300, 250);
		assertTrue(link, link.startsWith("http://127.0.0.1:8089/"));
		BufferedImage image = ImageIO.read(new URL(link));
		assertEquals(200, image.getWidth());
		assertEquals(150, image.getHeight());
		Path browserLog = Path.of(System.getenv("STUB_BROWSER_LOG"));
		// The browser log may not exist yet or may be unreadable while being written. Such errors
		// count as not yet, and the test passes once any line equals the link.
		assertTrue(waitFor(() -> {
			try {
				return Files.readAllLines(browserLog).contains(link);
			} catch (Exception e) {
				return false;
			}
		}, 10000));
	}

	@Test
	public void clickWithoutDragUploadsNothing() throws Exception {
		clipboard.setContents(new StringSelection("before"), null);
		openCaptureScreen();
		robot.mouseMove(120, 120);
		// Press and release at one point give no area, so nothing may be uploaded or copied. The
		// screen stays open and no dialog appears, and Esc then closes it for the next test.
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		Thread.sleep(1000);
		ScreenCapIT.CapJPanel panel = (ScreenCapIT.CapJPanel) app.capFrame.getContentPane().getComponent(0);
		assertTrue(panel.capRegion.isEmpty());
		assertTrue(capShowing());
		assertEquals("before", clipboardText());
		assertFalse(closeDialog());
		escCloses();
	}

	@Test
	public void hostAnswerWithoutLinkGivesDefaultErrorURL() throws Exception {
		// Port 0 lets the system pick a free port. A length of 0 in sendResponseHeaders means the
		// body is sent with chunked encoding.
		HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		host.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write("upload refused, see http://imagehost.example/help\n".getBytes()); // holds a link but is none
			ex.close();
		});
		host.start();
		String port = System.getProperty("http.proxyPort");
		// The app's upload is routed through whatever http.proxyPort names, so pointing it at this
		// server makes it receive the upload. The old value is put back afterwards.
		System.setProperty("http.proxyPort", "" + host.getAddress().getPort());
		try {
			assertEquals(ScreenCapIT.defaultErrorURL, dragForLink(50, 50, 90, 90));
		} finally {
			System.setProperty("http.proxyPort", port);
			host.stop(0);
		}
	}

	@Test
	public void selectionRegionIsTheSameEitherWayAndEmptyWithoutArea() {
		ScreenCapIT.SelectionRegion forward = app.new SelectionRegion();
		ScreenCapIT.SelectionRegion backward = app.new SelectionRegion();
		// Corners (10,20) and (110,70) in either order give the rectangle at (10,20) sized 100 by
		// 50.
		forward.setStart(new Point(10, 20));
		forward.setEnd(new Point(110, 70));
		backward.setStart(new Point(110, 70));
		backward.setEnd(new Point(10, 20));
		assertEquals(new Rectangle(10, 20, 100, 50), forward.getRectangle());
		assertEquals(forward.getRectangle(), backward.getRectangle());
		assertFalse(forward.isEmpty());
		// With start (110,70) and end (110,90), both x values equal 110, so the width is 0 and the
		// region counts as empty. The end (30,70) that follows shares y 70 with the start, giving
		// height 0.
		backward.setEnd(new Point(110, 90)); // no width
		assertTrue(backward.isEmpty());
		backward.setEnd(new Point(30, 70)); // no height
		assertTrue(backward.isEmpty());
	}
}

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.NativeHookException;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener;

import net.iharder.Base64;

// v1.1.6

public class ScreenCapIT {
	public static String appIcon;

	public static final String version = "1.1.6";

	public static final String imagePostURL = "http://imagehost.example/";
	public static final String defaultErrorURL = "http://imagehost.example/?error";
	public static final boolean highQualityImage = true;
	public static final boolean isBetaShowBlue = false; // select/mark area to copy

	public static ScreenCapIT thisScreenCapIT = new ScreenCapIT();
	public static JFrame mainFrame = null;
	public static JFrame optionFrame = null;
	public JFrame capFrame = null;
	public JFrame uploadFrame = null;
	public static TrayIcon trayIcon = null;
	public static boolean displayMainFrame = false;
	public static boolean optDrawGrid = false;

	public static void main(String[] args) {
		appIcon = "/images/screencap-small.png";

		// use the system look and feel
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}

		// setup the main frame layout
		mainFrame = new JFrame("ScreenCap.IT");
		JPanel panel = new JPanel();
		JButton btnScreenCap = new JButton("ScreenCap.IT");
		// An instance of an inner class needs an enclosing object, and main is static, so the
		// shared thisScreenCapIT is used.
		btnScreenCap.addActionListener(thisScreenCapIT.new btnScreenCap_Action());
		panel.add(btnScreenCap);
		mainFrame.add(panel, BorderLayout.CENTER);
		mainFrame.setSize(150, 70); // set overall size of main frame
		mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// add to systray if possible. if not, show main frame as fallback
		if (thisScreenCapIT.createAndShowSysTray()) {
			displayMainFrame = false;
		} else {
			displayMainFrame = true;
		}
		
		// if we don't have a SysTray, display the main frame
		if (displayMainFrame) {
			mainFrame.setVisible(true);
		}

		// try registering global hot keys (ctrl+shift+4)
		try {
			GlobalScreen.registerNativeHook();
		} catch (NativeHookException ex) {
			System.err.println("There was a problem registering the native hook.");
			System.err.println(ex.getMessage());
			// Without the global hook the program exits with status 1, even when the tray icon or
			// main frame is already up.
			System.exit(1);
		}
		GlobalScreen.addNativeKeyListener(thisScreenCapIT.new launcherKeyListener());
	}

	// add system tray icon with pop up menu
	private boolean createAndShowSysTray() {
		// Every false return here makes main fall back to showing the main frame.
		if (!SystemTray.isSupported()) {
			System.out.println("SystemTray not supported.");
			return false;
		}
		// get the SystemTray instance
		SystemTray tray = SystemTray.getSystemTray();

		// load image
		URL imageURL = ScreenCapIT.class.getResource(appIcon);
		// check we found the image resource
		if (imageURL == null) {
			System.out.println("SystemTray icon image not found.");
			return false;
		}
		trayIcon = new TrayIcon(new ImageIcon(imageURL).getImage(), "ScreenCapIT");
		// let the system resize the image if needed
		trayIcon.setImageAutoSize(true);

		// add popup menus
		PopupMenu popup = new PopupMenu("ScreenCap.IT");
		
		MenuItem capItItem = new MenuItem("ScreenCapIT  (Ctrl+Shift+4)");
		popup.add(capItItem);
		capItItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				launchCapFrame();
			}
		});
		
		popup.addSeparator();
		
		MenuItem aboutItem = new MenuItem("About");
		popup.add(aboutItem);
		aboutItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(null, "ScreenCapIT : v" + version + "\n-----------------------------\nby Sample Works\n\n" + "Keep It Simple   :-)");
			}
		});
		
		popup.addSeparator();
		
		MenuItem exitItem = new MenuItem("Quit");
		popup.add(exitItem);
		exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});

		// add popup menu to trayIcon
		trayIcon.setPopupMenu(popup);

		// add trayIcon to system tray
		try {
			tray.add(trayIcon);
		} catch (AWTException e) {
			System.out.println("TrayIcon could not be added.");
			return false;
		}

		// add click action if menu is not used (single click)
		trayIcon.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				launchCapFrame();
			}
		});
		return true;
	}

	// TODO: need to add dialog for ScreenCapIT Options
	public void launchOptionFrame() {
		try {
			optionFrame = new JFrame("ScreenCap.IT Options");
			JPanel optPanel = new JPanel();
			JLabel optLabel = new JLabel("This nice label");
			optPanel.add(optLabel);

			optionFrame.add(optPanel, BorderLayout.NORTH);
			optionFrame.setSize(550, 600);
			optionFrame.setLocationRelativeTo(null);

			// set the icon
			Image dialogIcon = Toolkit.getDefaultToolkit().getImage(ScreenCapIT.class.getResource(appIcon));
			optionFrame.setIconImage(dialogIcon);

			optionFrame.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// TODO: finish UI to upload progress
	public void launchUploadFrame() {
		try {
			uploadFrame = new JFrame("UploadUpFrame");
			JPanel upPanel = new JPanel();
			upPanel.setLayout(new GridLayout(2, 2));
			upPanel.setBackground(new Color(20, 20, 20));

			JButton cancelButton = new JButton("Cancel");
			JProgressBar upProgress = new JProgressBar(0, 100);
			upProgress.setValue(0);
			upProgress.setStringPainted(true);
			upProgress.setSize(290, 20);

			upPanel.add(upProgress);
			upPanel.add(cancelButton);

			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					uploadFrame.dispose();
				}
			});
			
			Rectangle mSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			uploadFrame.setSize(300, 100); // set size of window
			// Keeps a 10 px margin inside the usable window area. With bounds of 1920x1040 the
			// frame sits at (1610, 930).
			uploadFrame.setLocation(mSize.width - 310, mSize.height - 110); // set location on screen
			uploadFrame.add(upPanel, BorderLayout.CENTER);
			uploadFrame.setUndecorated(true);
			uploadFrame.setVisible(true); // start it up

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// capture UI dialog
	public void launchCapFrame() {
		try {
			capFrame = new JFrame("Capture Frame");
			CapJPanel capPanel = new CapJPanel();

			// The frame matches the full screen size and the screenshot is drawn at 0,0. Panel
			// coordinates are therefore image pixels one to one, which lets capRegion index
			// straight into buffImg.
			capFrame.setSize(Toolkit.getDefaultToolkit().getScreenSize());
			capFrame.add(capPanel, BorderLayout.CENTER);
			capFrame.setUndecorated(true);

			capFrame.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			capFrame.setVisible(true);
			capFrame.setAlwaysOnTop(true);
			capFrame.setState(JFrame.MAXIMIZED_BOTH);

			capPanel.setFocusable(true);
			capPanel.requestFocus();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "KA-BOOM!, Sorry.\nMessage: " + e.getMessage(), "ScreenCapIT Error", JOptionPane.WARNING_MESSAGE);
		}
	}

	// keyboard event listener for ctrl+shift+4 and esc
	public class launcherKeyListener implements NativeKeyListener {
		public void nativeKeyPressed(NativeKeyEvent e) {

			switch (e.getKeyCode()) {

			// TODO: ctrl+shift+4 hard coded for now
			case NativeKeyEvent.VC_4: // '4' key
				// Lock states would otherwise set extra bits, and with Caps Lock on the hotkey
				// would never match.
				int mods = e.getModifiers() & ~(NativeKeyEvent.NUM_LOCK_MASK | NativeKeyEvent.CAPS_LOCK_MASK | NativeKeyEvent.SCROLL_LOCK_MASK); // lock keys don't count
				// Both Ctrl and Shift must be held, and no other modifier may be. Ctrl+Alt+Shift+4
				// is ignored.
				if ((mods & NativeKeyEvent.CTRL_MASK) != 0 && (mods & NativeKeyEvent.SHIFT_MASK) != 0 && (mods & ~(NativeKeyEvent.CTRL_MASK | NativeKeyEvent.SHIFT_MASK)) == 0) { // ctrl + shift, left or right
					launchCapFrame();
				}
				break;

			case NativeKeyEvent.VC_ESCAPE: // escape key
				// capFrame holds the most recent capture frame. Escape does nothing until one has
				// been opened.
				if (capFrame != null) {
					capFrame.dispose();
				}
				break;

			default:
				break;
			}

		}

		public void nativeKeyReleased(NativeKeyEvent e) {

		}

		public void nativeKeyTyped(NativeKeyEvent e) {

		}
	}

	// action to take when button (capture screen region) is pressed
	public class btnScreenCap_Action implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			launchCapFrame();
		}
	}

	public class btnWait_Action implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			launchCapFrame();
		}
	}

	/////////////////////////////////////////////
	// CAPTURE JPANEL - HANDLE SCREEN CAPTURING
	////////////////////////////////////////////
	public class CapJPanel extends JPanel implements MouseListener, MouseMotionListener, ClipboardOwner {

		private static final long serialVersionUID = -993793659321115302L;
		public BufferedImage buffImg = null;
		public SelectionRegion capRegion;

		private BufferedImage grid;
		private int screenX, screenY;
		private final int gridCols = 64;
		private final int gridRows = 64;
		private final Color gridColor = new Color(0, 0, 0, 100);

		public CapJPanel() {
			capRegion = new SelectionRegion();
			screenY = Toolkit.getDefaultToolkit().getScreenSize().height;
			screenX = Toolkit.getDefaultToolkit().getScreenSize().width;

			// hide main frame before capturing screen image (leaves it on desktop otherwise)
			try {
				// This runs on whichever thread opened the capture frame, either the event thread
				// or the native hook thread, and blocks it for the pause.
				if (displayMainFrame) {
					mainFrame.setVisible(false);
				}
				// small pause to let the mainframe disappear
				Thread.sleep(150);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				// take a screenshot to display
				Robot robot = new Robot();
				// Rectangle(width, height) starts at 0,0, so only the primary screen is captured.
				buffImg = robot.createScreenCapture(new Rectangle(screenX, screenY));
				this.addMouseListener(this);
				this.addMouseMotionListener(this);
			} catch (Exception e) {
				e.printStackTrace();
				// show error
				JOptionPane.showMessageDialog(null, "A person who never made a mistake never tried anything new. ~ Albert Einstein.\nMessage: " + e.getMessage(), "ScreenCapIT Error", JOptionPane.WARNING_MESSAGE);
			}
		}

		// draw a grid overlay on the screen image
		private BufferedImage createGridImage() {
			// The grid is built once per panel and then reused on every repaint. Each capture
			// creates a new panel, so it is rebuilt per capture.
			if (grid == null) {
				// create an image with transparency, same size as background
				grid = new BufferedImage(screenX, screenY, BufferedImage.TYPE_INT_ARGB);

				Graphics gImg = grid.getGraphics();
				// Rows and columns share one spacing taken from the width, so the cells are
				// square. Integer division leaves a strip at the right edge: 1366 / 64 = 21, and
				// 64 * 21 = 1344, leaving 22 px without lines. Lines past the image edge are
				// clipped.
				int defaultImageScale = screenX / gridCols;

				// create smoother lines
				((Graphics2D) gImg).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// draw the grid on the image
				gImg.setColor(gridColor); // set the color of the grid

				for (int i = 0; i < gridCols; i++) {
					int x = i * defaultImageScale;
					gImg.drawLine(x, 0, x, gridCols * defaultImageScale);
				}
				for (int i = 0; i < gridRows; i++) {
					int y = i * defaultImageScale;
					gImg.drawLine(0, y, gridRows * defaultImageScale, y);
				}
			}
			return grid;
		}

		// paint the screen capture frame
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			if (buffImg != null) {
				g.drawImage(buffImg, 0, 0, null); // show screen capture image of latest screen
				g.setColor(new Color(0, 0, 0, 100));
				
				// if true, show grid image
				if (optDrawGrid) {
					g.drawImage(createGridImage(), 0, 0, null);
				}
			}

			// draw the selected region
			g.setColor(new Color(51, 153, 255, 75));
			// Both points start at (0,0), so nothing is filled until a drag begins.
			g.fillRect(capRegion.getMinX(), capRegion.getMinY(), capRegion.getWidth(), capRegion.getHeight());
		}

		// send captured image to the upload server
		public void captureImage() {
			try {
				// A click without a drag gives zero width or height. The method returns before the
				// frame is disposed, so the capture frame stays open.
				if (capRegion.isEmpty()) {
					return; // do nothing if there is no region selected
				}

				// get selected region as a BufferedImage
				BufferedImage subImg = buffImg.getSubimage(capRegion.getMinX(), capRegion.getMinY(), capRegion.getWidth(), capRegion.getHeight());

				// copy to a byte array
				ByteArrayOutputStream fileData = new ByteArrayOutputStream();
				ImageIO.write(subImg, "png", fileData);
				byte[] fileBytes = fileData.toByteArray();
				subImg.flush();
				fileData.close();

				// The frame is disposed before the network round trip, so it is not left covering
				// the screen during the upload.
				capFrame.dispose(); // close capture window now, leaves it on screen otherwise

				// The upload body is built in three layers: PNG bytes are Base64 encoded, then URL
				// encoded, then deflate compressed. The server has to undo them in reverse order:
				// inflate, URL-decode, then Base64-decode.
				String fileDataBase64 = Base64.encodeBytes(fileBytes);

				// open url connection for message
				URL url = new URL(imagePostURL + "?v=" + version);
				URLConnection conn = url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestProperty("Content-Encoding", "deflate");
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				DeflaterOutputStream postOut = new DeflaterOutputStream(conn.getOutputStream());
				// URL encoding turns the Base64 characters '+', '/' and '=' into escapes, so
				// "a+b=" becomes "a%2Bb%3D". The result is pure ASCII, so the default charset used
				// by getBytes below cannot change the bytes.
				String postData = URLEncoder.encode(fileDataBase64, "UTF-8");
				postOut.write(postData.getBytes());
				postOut.flush();
				// Closing the deflater writes the end of the compressed stream. It must happen
				// before getInputStream, which completes the request and waits for the reply.
				postOut.close();

				// display return link from the server if there is one
				BufferedReader brIn = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String response = brIn.readLine();
				brIn.close();
				// NOT a URL, static error URL
				if (!response.startsWith("http://")) {
					response = defaultErrorURL;
				}
				// open default browser with return link
				Desktop.getDesktop().browse(URI.create(response));

				// copy return link to clipboard
				StringSelection stringSelection = new StringSelection(response);
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(stringSelection, this);

			} catch (Exception e) {
				e.printStackTrace();
				// show error dialog
				JOptionPane.showMessageDialog(null, "Sorry, I checked out early from work today.\nMessage: " + e.getMessage(), "ScreenCapIT Error", JOptionPane.WARNING_MESSAGE);
			}
		}

		////////////////////////////////////////////
		// mouse events
		////////////////////////////////////////////
		
		// selection of area to capture by mouse drag/click events
		public void mouseDragged(MouseEvent event) {
			// Update the end of the selection rectangle. 
			capRegion.setEnd(event.getPoint());
			repaint(); // Update the display.
		}

		public void mouseMoved(MouseEvent event) {
		} //ignore moves.

		public void mouseClicked(MouseEvent event) {
		} //ignore clicks.

		public void mouseEntered(MouseEvent event) {
		}

		public void mouseExited(MouseEvent event) {
		}

		public void mousePressed(MouseEvent event) { // Start a drag.
			capRegion.setStart(event.getPoint());
		}

		/**
		 * The crop and upload run synchronously inside this handler. The main frame is shown again
		 * only after captureImage returns or fails.
		 */
		public void mouseReleased(MouseEvent event) { // Finish a drag.
			capRegion.setEnd(event.getPoint());
			capFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); // temporarily change cursor
			captureImage(); // crop and upload image
			if (displayMainFrame) {
				mainFrame.setVisible(true);
			}
		}

		//Interface ClipboardOwner requires this method.
		public void lostOwnership(Clipboard clipboard, Transferable contents) {
		}

	} //  End CapJPanel class

	//////////////////////////////////////////////////////////////////////
	// TYPE SelectionRegion, to hold a capture region with 0-based pixel coordinates.
	//////////////////////////////////////////////////////////////////////
	public class SelectionRegion {
		/**
		 * setStart and setEnd keep the Point object passed in rather than copying its values.
		 */
		private Point p1 = new Point(), p2 = new Point();

		public void setStart(Point p) {
			p1 = p;
		}

		public void setEnd(Point p) {
			p2 = p;
		}

		/**
		 * The min and abs getters normalise a drag in any direction. With p1=(200,150) and
		 * p2=(50,300) the region is x=50, y=150, width=150, height=150.
		 */
		public int getMinX() {
			return (p1.x < p2.x) ? p1.x : p2.x;
		}

		public int getMinY() {
			return (p1.y < p2.y) ? p1.y : p2.y;
		}

		public int getWidth() {
			return Math.abs(p2.x - p1.x);
		}

		public int getHeight() {
			return Math.abs(p2.y - p1.y);
		}

		/**
		 * Width and height come from abs, so they are never negative. Only zero makes the region
		 * empty.
		 */
		public boolean isEmpty() {
			return (getWidth() <= 0) || (getHeight() <= 0);
		}

		public Rectangle getRectangle() {
			Rectangle r = new Rectangle();
			r.x = getMinX();
			r.y = getMinY();
			r.width = getWidth();
			r.height = getHeight();
			return r;
		}
	} //  End SelectionRegion class

} //  End ScreenCapIT class

/*
 * Shows a fixed-size window that paints a shared splash image, with the part of the version string
 * before its first dot written over it. Code outside this class fills the static splashImage and
 * imageLoaded fields. Until imageLoaded is true, paint draws nothing. The focus listener and the
 * update override make every repaint draw straight over the image.
 */
package SplashScreen;

import Constants.CL_Constants;

import Util.CL_Path;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JFrame;

/**
 * Classe correspondant au splash screen au lancement de l'application.
 */
public class CL_SplashScreen extends JFrame implements CL_Constants {

	private static final long	serialVersionUID	= -5734243938589578280L;
	public static Image			splashImage			= null;
	public static boolean		imageLoaded			= false;

	/**
	 * Constructeur de la classe. Initialise le titre, l'icône et le rafraîchissement de la fenêtre.
	 */
	public CL_SplashScreen() {
		setTitle("EasyBackup");
		setIconImage(Toolkit.getDefaultToolkit().getImage(CL_Path.getDefault() + "Images/" + "easybackup.gif"));
		setUndecorated(false);
		setResizable(false);

		this.addWindowFocusListener(new WindowFocusListener() {
			@Override
			public void windowGainedFocus(WindowEvent arg0) {
				repaint();
			}

			@Override
			public void windowLostFocus(WindowEvent arg0) {
				repaint();
			}
		});
	}

	/**
	 * Positionne la fenêtre au centre de l'écran en utilisant la taille indiquée.
	 * @param width - la largeur de la fenêtre
	 * @param height - la hauteur de la fenêtre
	 */
	public void positionAtCenter(int width, int height) {
		Dimension	screenSize;
		screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Example: a 600x400 window on a 1920x1080 screen gives x = 660 and y = 340.
		setBounds((screenSize.width - width) / 2, (screenSize.height - height) / 2, width, height);
	}

	@Override
	public void paint(Graphics g) {
		if (imageLoaded) {
			// The image is drawn with no observer, so it has to be fully loaded already; the
			// imageLoaded flag is what guards this.
			g.drawImage(splashImage, 0, 0, null);
			g.setColor(Color.WHITE);
			g.setFont(FONT_ARIAL_PLAIN_62);
			// The baseline is half the image height plus 50, so a 400-pixel-high image puts the
			// text at y = 250.
			g.drawString("2026.7.1".substring(0, "2026.7.1".indexOf(".")), 20, splashImage.getHeight(null) / 2 + 20 + 30);
		}
	}

	@Override
	public void update(Graphics g) {
		// Calls paint directly and skips the default background clear before painting.
		paint(g);
	}
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The first Displayable the MIDlet shows. Once shown it hands the display to the game canvas,
 * which runs its own loading page, intro and main menu.
 */
public final class MenuScreen extends Canvas {

	private SK_MIDlet midlet;
	private DoudizhuCanvas canvas;

	public MenuScreen(SK_MIDlet midlet, DoudizhuCanvas canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	protected void paint(Graphics g) {
	}

	protected void showNotify() {
		Display.getDisplay(midlet).setCurrent(canvas);
	}
}

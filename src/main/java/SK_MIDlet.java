/*
 * MIDlet entry point that keeps itself in a static instance, builds the game canvas and shows the
 * main menu; the static helpers each act through that instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SK_MIDlet extends MIDlet {

	// MIDlet入口
	public static SK_MIDlet instance;

	public DoudizhuCanvas canvas;
	public Display display;

	// 主菜单页面
	private MenuScreen mainScreen = null;

	public SK_MIDlet() {
		// Only the first construction sets up the canvas and menu.
		if (instance == null) {
			instance = this;
			canvas = new DoudizhuCanvas();
			mainScreen = new MenuScreen(this, canvas);
			// Display设置
			Display.getDisplay(instance).setCurrent(mainScreen);
		}
	}

	// 程序开始
	protected void startApp() {
	}

	// 暂停程序
	protected void pauseApp() {
	}

	// 摧毁程序
	protected void destroyApp(boolean unconditional) {
	}

	// 退出程序
	public static void quitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public static void sendRequest(String s) {
		try {
			instance.pauseApp();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike quitApp, a failing destroyApp here is caught so notifyDestroyed still runs.
	 */
	public static void forceQuit() {
		try {
			instance.destroyApp(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		instance.notifyDestroyed();
		instance = null;
	}
}

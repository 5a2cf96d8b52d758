import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * Runs the real MIDlet in MicroEmulator in-process and drives its canvas with the host's key
 * calls. SK_MIDlet registers only its first instance, so a test JVM holds one game.
 */
final class GameDriver {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static DoudizhuCanvas canvas;
	private static final ByteArrayOutputStream output = new ByteArrayOutputStream();

	/** Starts the game once per JVM and waits for its intro. */
	static DoudizhuCanvas start() {
		if (canvas == null) {
			final PrintStream console = System.out;
			System.setOut(new PrintStream(new java.io.OutputStream() {
				public void write(int b) {
					console.write(b);
					synchronized (output) {
						output.write(b);
					}
				}
			}, true));
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
					"--resizableDevice", "240", "320", "SK_MIDlet"});
			canvas = SK_MIDlet.instance.canvas;
			waitFor("the intro", new Condition() {
				public boolean holds() {
					return get("screen") == 1;
				}
			});
		}
		return canvas;
	}

	/** Starts the game and opens the main menu from the intro. */
	static DoudizhuCanvas startAtMenu() {
		start();
		if (get("screen") == 1) {
			waitFor("intro frame 110", new Condition() {
				public boolean holds() {
					return get("animFrame") >= 110;
				}
			});
			press(FIRE);
		}
		return canvas;
	}

	/** Brings the game back to the main menu from any page a test leaves it on. */
	static void toMenu() {
		startAtMenu();
		int screen = get("screen");
		if (screen == 124) {
			if (get("subMode") == 1)
				press(RIGHT_SOFT);
			press(RIGHT_SOFT);
			screen = get("screen");
		}
		if (screen == 3) {
			if (get("phase") == 11) {
				press(RIGHT_SOFT);
				press(RIGHT_SOFT);
			}
			if (get("phase") != 7)
				press(LEFT_SOFT);
			while (get("pauseMenuIndex") != 3)
				press(UP);
			press(FIRE);
			screen = get("screen");
		}
		if (screen == 58 || screen == 66)
			press(LEFT_SOFT);
		else if (screen != 2)
			press(RIGHT_SOFT);
		waitForScreen(2);
	}

	/** Moves the main menu cursor down to entry and opens it with fire. */
	static void openEntry(int entry) {
		while (get("menuIndex") != entry)
			press(DOWN);
		press(FIRE);
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition condition) {
		waitFor(what, condition, 20000);
	}

	static void waitFor(String what, Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			sleep(20);
		}
	}

	static void waitForScreen(final int screen) {
		waitFor("screen " + screen, new Condition() {
			public boolean holds() {
				return get("screen") == screen;
			}
		});
	}

	static void waitForPhase(final int phase) {
		waitFor("phase " + phase, new Condition() {
			public boolean holds() {
				return get("screen") == 3 && get("phase") == phase;
			}
		}, 60000);
	}

	/** Presses a key and holds it until the game loop has handled it, at most 300 ms. */
	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		long end = System.currentTimeMillis() + 300;
		byte[] keys = (byte[]) field("keyState");
		while (System.currentTimeMillis() < end && !allZero(keys))
			sleep(10);
		canvas.keyReleased(keyCode);
		// a tick, so the next paint has shown the new state
		sleep(160);
	}

	private static boolean allZero(byte[] keys) {
		for (int i = 0; i < keys.length; i++)
			if (keys[i] != 0)
				return false;
		return true;
	}

	static Object field(String name) {
		try {
			Field f = DoudizhuCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(canvas);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int get(String name) {
		return ((Integer) field(name)).intValue();
	}

	static void set(String name, Object value) {
		try {
			Field f = DoudizhuCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(canvas, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The state of the music's Player: Player.STARTED while it plays. */
	static int musicState() {
		try {
			Object music = field("musicPlayer");
			Field f = MidiPlayer.class.getDeclaredField("m_player");
			f.setAccessible(true);
			return ((Player) f.get(music)).getState();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Whether the host has ended the MIDlet and shows its launcher. */
	static boolean endedThroughTheHost(SK_MIDlet midlet) {
		return SK_MIDlet.instance == null && MIDletBridge.getMIDletContext(midlet) == null
				&& MIDletBridge.getCurrentMIDlet() instanceof Launcher;
	}

	static void assertNoMissingImage() {
		synchronized (output) {
			assertFalse(output.toString().contains("error in load Image"));
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}

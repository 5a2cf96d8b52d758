/*
 * Records every message text the host shows through a listener, then opens menu entry 4 twice. The
 * first time the right soft key returns to screen 2; the second time the left soft key ends the
 * game through the host.
 */
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MoreGamesTest {

	@Test
	public void moreGamesGoesBackOrHandsTheSiteToTheHostAndQuits() {
		final Vector messages = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.addElement(text);
			}
		});
		GameDriver.startAtMenu();
		SK_MIDlet midlet = SK_MIDlet.instance;
		GameDriver.openEntry(4);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(2, GameDriver.get("screen"));
		GameDriver.openEntry(4);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(GameDriver.endedThroughTheHost(midlet));
		// The host's message text must name the site; the test polls for it instead of asserting
		// right after the game has ended.
		GameDriver.waitFor("the host's message", new GameDriver.Condition() {
			public boolean holds() {
				return messages.toString().contains("http://wap.games.example");
			}
		});
	}
}

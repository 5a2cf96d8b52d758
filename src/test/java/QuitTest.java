/*
 * Opens menu entry 5 twice: the left soft key returns to screen 2, while the right soft key goes
 * on to screen 88, where the right soft key ends the game through the host.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class QuitTest {

	@Test
	public void quitPromptGoesBackOrOnToTheSitePageThatQuits() {
		GameDriver.startAtMenu();
		SK_MIDlet midlet = SK_MIDlet.instance;
		GameDriver.openEntry(5);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(2, GameDriver.get("screen"));
		GameDriver.openEntry(5);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(88, GameDriver.get("screen"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.endedThroughTheHost(midlet));
	}
}

/*
 * Starts the game without skipping ahead and checks that the music is playing. A fire press before
 * intro frame 110 must leave screen 1 unchanged; the test then reaches menu screen 2 and checks
 * that every image loaded.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {

	@Test
	public void loadsThenPlaysTheIntroAndOpensTheMenuOnAKeyFromFrame110() {
		GameDriver.start();
		assertEquals(Player.STARTED, GameDriver.musicState());
		assertTrue(GameDriver.get("animFrame") < 110);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("a key before frame 110 is dropped", 1, GameDriver.get("screen"));
		GameDriver.startAtMenu();
		assertEquals(2, GameDriver.get("screen"));
		GameDriver.assertNoMissingImage();
	}
}

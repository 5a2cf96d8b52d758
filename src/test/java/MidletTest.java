/*
 * Starts at the menu and sends a request, which must leave the same MIDlet current both in the
 * game and on the host; then it opens entry 1 and forces a quit, which must end the game through
 * the host.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MidletTest {

	@Test
	public void sendRequestKeepsTheGameAndForceQuitEndsItThroughTheHost() {
		GameDriver.startAtMenu();
		SK_MIDlet midlet = SK_MIDlet.instance;
		SK_MIDlet.sendRequest("ignored");
		assertSame(midlet, SK_MIDlet.instance);
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
		GameDriver.openEntry(1);
		assertEquals(4, GameDriver.get("screen"));
		SK_MIDlet.forceQuit();
		assertTrue(GameDriver.endedThroughTheHost(midlet));
	}
}

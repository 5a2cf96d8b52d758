/*
 * Checks that the coin balance survives a restart: a second CoinStorage saves 37 to the shared
 * store, quitApp and initMIDlet start a new MIDlet and canvas in the same emulator, and the memory
 * record store keeps the record for the new canvas to load.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

public class CoinsTest {

	@Test
	public void theNextStartLoadsTheSavedCoins() {
		GameDriver.start();
		assertEquals("nothing saved yet", 0, GameDriver.get("coins"));
		CoinStorage storage = new CoinStorage();
		storage.saveCoins(37);
		storage.close();
		DoudizhuCanvas first = GameDriver.canvas;
		SK_MIDlet.quitApp();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		GameDriver.canvas = SK_MIDlet.instance.canvas;
		assertNotSame(first, GameDriver.canvas);
		assertEquals(37, GameDriver.get("coins"));
	}
}

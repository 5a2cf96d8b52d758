/*
 * Plays card rounds on table screen 3 with GameDriver key presses, reading phases, screens and
 * counters from the game as plain numbers. Before each test a round is dealt from menu entry 0,
 * and after each test no image may have failed to load. The shared playToSettlement loop drives
 * the player seat until phase 13 and checks every computer seat's play with
 * CardRules.identifyCombo. The tests cover dealing, bidding, drawing onto a fresh Graphics,
 * refused plays, coin settlement and storage, the result page and the pause menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class RoundTest {

	/**
	 * Fire and the right soft key after menu entry 0 must leave the game on table screen 3 before
	 * any test runs.
	 */
	@Before
	public void dealARound() {
		GameDriver.toMenu();
		GameDriver.openEntry(0);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(3, GameDriver.get("screen"));
	}

	@After
	public void everyImageLoaded() {
		GameDriver.assertNoMissingImage();
	}

	/**
	 * An empty play list is a pass and is accepted; any non-empty list must be a combination that
	 * CardRules recognises.
	 */
	private static void assertLegal(Vector shown) {
		if (shown.size() > 0)
			assertNotNull("a computer seat played " + shown, CardRules.identifyCombo(shown));
	}

	/**
	 * With the player as landlord, leads its smallest card and passes otherwise until the round
	 * is settled; the computer seats' plays must be legal.
	 */
	private static void playToSettlement() {
		// Both callers reach this only after the player won the bid at 3, so the caller's score
		// formula uses a base of 3.
		assertEquals(0, DoudizhuCanvas.instance.landlordSeat);
		assertEquals(3, GameDriver.get("baseBid"));
		// The four-minute limit fails the test instead of looping forever if phase 13 is never
		// reached.
		long end = System.currentTimeMillis() + 240000;
		int shownPhase = -1;
		while (GameDriver.get("phase") != 13) {
			assertTrue("the round ends", System.currentTimeMillis() < end);
			int phase = GameDriver.get("phase");
			// In phase 1 the player acts: when seat 0 made the last play it must lead, so up marks
			// a card and fire plays it; otherwise the right soft key passes.
			if (phase == 1 && GameDriver.get("lastSeat") == 0) {
				GameDriver.press(GameDriver.UP);
				GameDriver.press(GameDriver.FIRE);
			} else if (phase == 1) {
				GameDriver.press(GameDriver.RIGHT_SOFT);
			} else if ((phase == 3 || phase == 4) && phase != shownPhase) {
				// Phases 3 and 4 belong to seats 1 and 2, and each is checked once on entry. The
				// list is cloned because the game keeps running while the test reads it.
				assertLegal((Vector) DoudizhuCanvas.seats[phase - 2].playedTiles.clone());
			}
			shownPhase = phase;
			GameDriver.sleep(20);
		}
		// Polling every 20 ms can miss the final plays before phase 13, so both computer seats are
		// checked once more.
		for (int seat = 1; seat < 3; seat++)
			assertLegal(DoudizhuCanvas.seats[seat].playedTiles);
	}

	@Test
	public void roundDealsBidsPlaysAndSettlesTheCoins() {
		// Each of the three seats is dealt 17 cards.
		for (int seat = 0; seat < 3; seat++)
			assertEquals(17, DoudizhuCanvas.seats[seat].tiles.size());
		// a device may pass a new Graphics to every paint: the table is drawn on that one
		Object background = GameDriver.field("backgroundImage");
		// The saved background is swapped for a solid green image, so the painted pixel shows
		// whether the table was drawn onto the Graphics that was passed in.
		Image green = Image.createImage(240, 320);
		Graphics g = green.getGraphics();
		g.setColor(0x00FF00);
		g.fillRect(0, 0, 240, 320);
		GameDriver.set("backgroundImage", green);
		final Image table = Image.createImage(240, 320);
		final boolean[] painted = {false};
		// The paint runs on the display's serial thread, the same thread a device would use to
		// call it.
		Display.getDisplay(SK_MIDlet.instance).callSerially(new Runnable() {
			public void run() {
				GameDriver.canvas.paint(table.getGraphics());
				painted[0] = true;
			}
		});
		GameDriver.waitFor("a paint on a new Graphics", new GameDriver.Condition() {
			public boolean holds() {
				return painted[0];
			}
		});
		GameDriver.set("backgroundImage", background);
		int[] pixel = new int[1];
		// Pixel (120, 100) must be the green background at full opacity, 0xFF00FF00 in ARGB.
		table.getRGB(pixel, 0, 1, 120, 100, 1, 1);
		assertEquals(0xFF00FF00, pixel[0]);
		// At the bid turn (phase 16), left and then right leave the choice on 3 before fire.
		// Winning the bid raises the player's hand from 17 to 20 cards.
		GameDriver.waitForPhase(16);
		TileRenderer player = DoudizhuCanvas.seats[0];
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("bid 3 wins at once", 3, player.bid);
		assertEquals(20, player.tiles.size());
		GameDriver.waitForPhase(1);

		// the smallest and the largest card form no combination: nothing is played
		assertEquals(17, player.highlight);
		// From 17, four rights over 20 cards go 18, 19, 0 and then 1, so the cursor wraps past the
		// end.
		for (int i = 0; i < 3; i++)
			GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals("the cursor wraps", 1, player.highlight);
		GameDriver.press(GameDriver.UP);
		assertEquals(2, player.markedIndices.size());
		// The refused selection leaves all 20 cards in hand and clears the marks, and the right
		// soft key cannot pass while the player leads.
		GameDriver.press(GameDriver.FIRE);
		assertEquals(20, player.tiles.size());
		assertEquals(0, player.markedIndices.size());
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals("no pass while leading", 1, GameDriver.get("phase"));
		// The card at index 19, the end of the hand, is the one that must be played. Down clears
		// the mark that up set, and the final up and fire play that card alone.
		int smallest = CardRules.tileAt(player.tiles, 19);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.DOWN);
		assertEquals(0, player.markedIndices.size());
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(19, player.tiles.size());
		assertEquals(smallest, CardRules.tileAt(player.playedTiles, 0));

		playToSettlement();
		// Settlement is zero-sum over the three seats. The landlord's change is two opponents
		// times base 3 times the multiplier, so a multiplier of 3 gives 18.
		int sum = 0;
		for (int seat = 0; seat < 3; seat++)
			sum += DoudizhuCanvas.seats[seat].coinChange;
		assertEquals(0, sum);
		assertEquals(2 * 3 * GameDriver.get("multiplier"), Math.abs(player.coinChange));
		int coins = GameDriver.get("coins");
		// Fire on the settled round moves to phase 11 and adds the player's change to the coins.
		// CoinStorage must read back the same total.
		GameDriver.press(GameDriver.FIRE);
		assertEquals(11, GameDriver.get("phase"));
		assertEquals(coins + player.coinChange, GameDriver.get("coins"));
		CoinStorage storage = new CoinStorage();
		assertEquals(coins + player.coinChange, storage.loadCoins());
		storage.close();

		// The left soft key on the result page resets landlordSeat to -1 and deals 17 cards again
		// on screen 3.
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals("the result page deals a new round", -1, DoudizhuCanvas.instance.landlordSeat);
		assertEquals(17, player.tiles.size());
		assertEquals(3, GameDriver.get("screen"));
	}

	@Test
	public void resultPageOpensTheItemList() {
		// Fire at the bid turn without moving the cursor must also reach the bid of 3 that
		// playToSettlement requires. After the result, the right soft key leads to screen 124.
		GameDriver.waitForPhase(16);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForPhase(1);
		playToSettlement();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(124, GameDriver.get("screen"));
	}

	@Test
	public void pauseMenuResumesOpensHelpAndSoundAndAsksBeforeTheMenu() {
		// Left before fire passes the bid, so a computer seat leads and the player's turn in phase
		// 1 allows the pause menu (phase 7) on the left soft key.
		GameDriver.waitForPhase(16);
		// the player passes the bid, so a computer seat leads and the player may pass in turn
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForPhase(1);
		assertTrue(GameDriver.get("lastSeat") != 0);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(7, GameDriver.get("phase"));
		// Entry n is reached with n down presses, so the cursor must start at the first entry each
		// time. The left soft key at the end of the loop reopens the pause menu.
		int[] pages = {4, 55};
		for (int entry = 1; entry <= 2; entry++) {
			for (int i = 0; i < entry; i++)
				GameDriver.press(GameDriver.DOWN);
			GameDriver.press(GameDriver.FIRE);
			assertEquals(pages[entry - 1], GameDriver.get("screen"));
			GameDriver.press(GameDriver.RIGHT_SOFT);
			assertEquals("back to the same table", 3, GameDriver.get("screen"));
			assertEquals("the back key is no pass", 1, GameDriver.get("phase"));
			GameDriver.press(GameDriver.LEFT_SOFT);
		}
		// Up from the first entry opens screen 58, whose right soft key returns to the table still
		// paused in phase 7.
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(58, GameDriver.get("screen"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(3, GameDriver.get("screen"));
		assertEquals(7, GameDriver.get("phase"));
		GameDriver.press(GameDriver.FIRE);
		assertEquals("resume", 1, GameDriver.get("phase"));
		// Up and fire in the reopened pause menu ask first; the left soft key then leaves for menu
		// screen 2 with its first entry selected.
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(2, GameDriver.get("screen"));
		assertEquals(0, GameDriver.get("menuIndex"));
	}
}

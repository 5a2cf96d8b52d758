/*
 * Drives the main menu and its pages with key presses on the running game and reads the canvas's
 * private fields by reflection. Before each test the driver brings the game back to the main menu
 * (screen 2), and after each it checks that no image failed to load. Entries 0 to 5 open screens
 * 123, 4, 44, 55, 77 and 66, and each test works from the state the shared canvas is in.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MenuTest {

	@Before
	public void atMenu() {
		GameDriver.toMenu();
	}

	@After
	public void everyImageLoaded() {
		GameDriver.assertNoMissingImage();
	}

	@Test
	public void menuWrapsBothWaysAndEveryEntryOpensItsPage() {
		// Opening and leaving entry 0 puts the cursor on entry 0, so up wraps to the last entry,
		// 5, and right wraps back to 0.
		GameDriver.openEntry(0);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.press(GameDriver.UP);
		assertEquals(5, GameDriver.get("menuIndex"));
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(0, GameDriver.get("menuIndex"));
		int[] pages = {123, 4, 44, 55, 77, 66};
		for (int entry = 0; entry < pages.length; entry++) {
			GameDriver.openEntry(entry);
			assertEquals(pages[entry], GameDriver.get("screen"));
			// the quit prompt goes back with the left soft key, every other page with the right
			GameDriver.press(entry == 5 ? GameDriver.LEFT_SOFT : GameDriver.RIGHT_SOFT);
			assertEquals(2, GameDriver.get("screen"));
		}
		// After the loop the cursor sits on entry 5, so left steps to 4.
		GameDriver.press(GameDriver.LEFT);
		assertEquals(4, GameDriver.get("menuIndex"));
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals("the left soft key opens an entry too", 77, GameDriver.get("screen"));
	}

	/** The wrapped lines, which the canvas fills when it paints the page, joined again. */
	private static String wrappedText() {
		// Joined with no separators, the lines equal the source text minus its newlines only if
		// wrapping drops nothing but the '\n' characters.
		String[] lines = (String[]) GameDriver.field("wrappedLines");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
			text.append(lines[i]);
		return text.toString();
	}

	@Test
	public void helpWrapsItsTextAndScrolls() {
		GameDriver.openEntry(1);
		String intro = (String) GameDriver.field("gameIntro");
		assertEquals(intro.replace("\n", ""), wrappedText());
		// how many lines the page holds depends on the machine's fonts: a text of 40 short lines
		// runs past it in any font
		StringBuffer longText = new StringBuffer();
		for (int i = 0; i < 40; i++)
			longText.append(i).append('\n');
		// The canvas rewraps on its next paint, so the test waits until the new line count shows.
		GameDriver.set("gameIntro", longText.toString());
		try {
			GameDriver.waitFor("the long text wrapped", new GameDriver.Condition() {
				public boolean holds() {
					return ((String[]) GameDriver.field("wrappedLines")).length > 40;
				}
			});
			// a held key scrolls a line every tick
			GameDriver.press(GameDriver.DOWN);
			assertTrue(GameDriver.get("helpScroll") > 0);
			// Eight presses scroll back more lines than one down press scrolled, so this checks
			// that the scroll stops at 0 and does not go negative.
			for (int i = 0; i < 8; i++)
				GameDriver.press(GameDriver.UP);
			assertEquals("scrolling up stops at the first line", 0, GameDriver.get("helpScroll"));
			// The page fits (screen height - 90) / font height lines, e.g. (320 - 90) / 16 = 14;
			// the last full page starts at the line count minus that.
			int fits = (DoudizhuCanvas.screenHeight - 90) / ((Font) GameDriver.field("proportionalFont")).getHeight();
			int lastPage = ((String[]) GameDriver.field("wrappedLines")).length - fits;
			GameDriver.set("helpScroll", lastPage);
			GameDriver.press(GameDriver.DOWN);
			assertEquals("scrolling down stops at the last full page", lastPage, GameDriver.get("helpScroll"));
		} finally {
			// The canvas is shared by every test in the JVM, so the intro text is restored even
			// when an assertion fails.
			GameDriver.set("gameIntro", intro);
		}
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(2, GameDriver.get("screen"));
	}

	@Test
	public void aboutShowsThePublisherAndDoesNotScrollPastItsEnd() {
		GameDriver.openEntry(2);
		assertEquals(((String) GameDriver.field("publisherInfo")).replace("\n", ""), wrappedText());
		// The publisher text fits on one page, so there is nothing to scroll.
		GameDriver.press(GameDriver.DOWN);
		assertEquals(0, GameDriver.get("helpScroll"));
	}

	@Test
	public void soundPageTurnsTheMusicOffAndOn() {
		GameDriver.openEntry(3);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.LEFT_SOFT);
		// A stopped Player returns to PREFETCHED, so this state means the music is off.
		assertEquals(Player.PREFETCHED, GameDriver.musicState());
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(Player.STARTED, GameDriver.musicState());
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(2, GameDriver.get("screen"));
	}

	@Test
	public void roleSelectCyclesAndGivesTheRolesItem() {
		GameDriver.openEntry(0);
		int role = GameDriver.get("roleIndex");
		GameDriver.press(GameDriver.DOWN);
		// The role cycles modulo 3 with down stepping back: role 0 goes to 2 on down, then to 0
		// and 1 on the two ups.
		assertEquals((role + 2) % 3, GameDriver.get("roleIndex"));
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.UP);
		assertEquals((role + 1) % 3, GameDriver.get("roleIndex"));
		int[] counts = (int[]) GameDriver.field("itemCounts");
		// A count of 4 shows that choosing the role sets its item to 1 and does not add to it.
		counts[(role + 1) % 3] = 4;
		GameDriver.press(GameDriver.FIRE);
		assertEquals(124, GameDriver.get("screen"));
		assertEquals("the role's item count is set to 1", 1, counts[(role + 1) % 3]);
	}

	@Test
	public void shopBuysOnlyWhatTheCoinsCover() {
		GameDriver.openEntry(0);
		// Fire on the role page leads to screen 124, where the left soft key opens the shop
		// (subMode 1).
		GameDriver.press(GameDriver.FIRE);
		int[] counts = (int[]) GameDriver.field("itemCounts");
		int[] before = (int[]) counts.clone();
		// The field returns the canvas's own array and coin value, so the writes here change the
		// game state directly.
		GameDriver.set("coins", 4);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(1, GameDriver.get("subMode"));
		GameDriver.press(GameDriver.UP);
		assertEquals("the shop wraps over four rows", 3, GameDriver.get("itemSelection"));
		GameDriver.press(GameDriver.DOWN);
		// Row 0 costs more than the 4 coins, so nothing is bought, yet the shop still closes
		// (subMode 0) and must be reopened.
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals("5 coins are not covered by 4", before[0], counts[0]);
		assertEquals(4, GameDriver.get("coins"));
		assertEquals(0, GameDriver.get("subMode"));
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.press(GameDriver.DOWN);
		// Row 1 costs 2: coins fall from 4 to 2 and that item's count rises by one.
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(before[1] + 1, counts[1]);
		assertEquals(2, GameDriver.get("coins"));
		GameDriver.press(GameDriver.LEFT_SOFT);
		// Leaving with the right soft key closes the shop without buying.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(0, GameDriver.get("subMode"));
		assertEquals(2, GameDriver.get("coins"));
	}

	@Test
	public void itemListUsesTheHighlightedItemAndDeals() {
		GameDriver.openEntry(0);
		int role = GameDriver.get("roleIndex");
		GameDriver.press(GameDriver.FIRE);
		int[] counts = (int[]) GameDriver.field("itemCounts");
		// Emptying the canvas's own counts makes the list empty once it is painted again.
		java.util.Arrays.fill(counts, 0);
		// the list counts its rows when it is painted
		GameDriver.sleep(200);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("fire on an emptied list uses nothing", "[0, 0, 0, 0, 0]", java.util.Arrays.toString(counts));
		assertEquals(124, GameDriver.get("screen"));
		// With only the role's item and item 3 held, the test expects two rows with item 3 on the
		// second.
		counts[role] = 1;
		counts[3] = 2;
		GameDriver.sleep(200);
		GameDriver.press(GameDriver.DOWN);
		assertEquals(1, GameDriver.get("itemSelection"));
		GameDriver.press(GameDriver.FIRE);
		assertEquals("the item on the second row is used", 1, counts[3]);
		assertEquals(1, counts[role]);
		// Using the item starts the game (screen 3), and the deal uses up dealItem while each hand
		// keeps 17 cards.
		assertEquals(3, GameDriver.get("screen"));
		assertEquals("the deal consumed the item", 0, DoudizhuCanvas.dealItem);
		for (int seat = 0; seat < 3; seat++)
			assertEquals(17, DoudizhuCanvas.seats[seat].tiles.size());
	}
}

/*
 * Tests the card rules on hands built by hand: which cards form a combination, which plays beat
 * which, computer answers and leads, bids, and the deal with each item. Seats, the landlord seat
 * and the bottom cards are static state on the running canvas, so the game is started first and
 * the tests overwrite that shared state. The deal helper reseeds the rules' private Random, so
 * deals with the same seed start from the same shuffle and can be compared card by card.
 */
import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CardRulesTest {

	// the seats and the landlord live on the canvas, so the game runs (on its intro) meanwhile
	@BeforeClass
	public static void startGame() {
		GameDriver.start();
	}

	/**
	 * Values go in the given order, but identifyCombo only counts them, so order does not change
	 * the result.
	 */
	private static Vector cards(int... values) {
		Vector tiles = new Vector();
		for (int i = 0; i < values.length; i++)
			tiles.addElement(new Integer(values[i]));
		return tiles;
	}

	/**
	 * Suits cycle 0..3 with the position, so up to four equal values get distinct cards; addCard
	 * sorts largest first, e.g. seat(1, 4, 14, 9) holds 14, 9, 4.
	 */
	private static TileRenderer seat(int index, int... values) {
		TileRenderer seat = new TileRenderer(index);
		for (int i = 0; i < values.length; i++)
			CardRules.addCard(seat, (i % 4) * 100 + values[i]);
		return seat;
	}

	/**
	 * A null kickers argument expects extraFlag 0; otherwise extraTiles is compared as it is,
	 * which cardsOf builds ascending.
	 */
	private static void assertCombo(int type, int length, int base, int[] kickers, CardCombo combo) {
		assertNotNull(combo);
		assertEquals(type, combo.type);
		assertEquals(length, combo.length);
		assertEquals(base, combo.base);
		if (kickers == null)
			assertEquals(0, combo.extraFlag);
		else
			assertArrayEquals(kickers, combo.extraTiles);
	}

	@Test
	public void identifiesEveryShape() {
		assertCombo(1, 1, 5, null, CardRules.identifyCombo(cards(5)));
		assertCombo(2, 2, 15, null, CardRules.identifyCombo(cards(15, 15)));
		assertCombo(3, 3, 9, null, CardRules.identifyCombo(cards(9, 9, 9)));
		assertCombo(5, 4, 7, null, CardRules.identifyCombo(cards(7, 7, 7, 7)));
		assertCombo(6, 2, 16, null, CardRules.identifyCombo(cards(16, 17)));
		assertCombo(1, 5, 10, null, CardRules.identifyCombo(cards(10, 11, 12, 13, 14)));
		assertCombo(2, 6, 3, null, CardRules.identifyCombo(cards(3, 3, 4, 4, 5, 5)));
		assertCombo(3, 6, 3, null, CardRules.identifyCombo(cards(3, 3, 3, 4, 4, 4)));
		assertCombo(3, 3, 3, new int[] {15}, CardRules.identifyCombo(cards(3, 3, 3, 15)));
		// Base is 8, not the lowest card: five cards fail the straight check because 6 is missing,
		// so the triple search finds the 8s and leaves 5, 5 as a pair kicker.
		assertCombo(3, 3, 8, new int[] {5, 5}, CardRules.identifyCombo(cards(5, 5, 8, 8, 8)));
		// Eight cards with no value held four times: k = 8 / 4 = 2, and the search from 15 down
		// finds the 3s and 4s, leaving 5 and 7 as one single each.
		assertCombo(3, 6, 3, new int[] {5, 7}, CardRules.identifyCombo(cards(3, 3, 3, 4, 4, 4, 5, 7)));
		assertCombo(3, 6, 3, new int[] {5, 5, 7, 7},
				CardRules.identifyCombo(cards(3, 3, 3, 4, 4, 4, 5, 5, 7, 7)));
		// Six cards with a value held four times: whatever remains, here 5 and 7, becomes the two
		// kickers.
		assertCombo(4, 4, 9, new int[] {5, 7}, CardRules.identifyCombo(cards(5, 7, 9, 9, 9, 9)));
		assertCombo(4, 4, 9, new int[] {5, 5, 7, 7},
				CardRules.identifyCombo(cards(5, 5, 7, 7, 9, 9, 9, 9)));
	}

	@Test
	public void refusesCardsThatFormNoCombination() {
		// isRun refuses any run of more than one value past the ace: 11 + 5 - 1 = 15 > 14.
		assertNull("a 2 in a straight", CardRules.identifyCombo(cards(11, 12, 13, 14, 15)));
		assertNull("a broken run", CardRules.identifyCombo(cards(3, 4, 5, 6, 8)));
		assertNull("a run of four", CardRules.identifyCombo(cards(3, 4, 5, 6)));
		// Consecutive pairs need k >= 3; here k = 2.
		assertNull("two consecutive pairs", CardRules.identifyCombo(cards(3, 3, 4, 4)));
		// 9 cards divide by neither 4 nor 5, and the three-triples check fails on the single 5.
		assertNull("a single and a pair as kickers",
				CardRules.identifyCombo(cards(3, 3, 3, 4, 4, 4, 5, 6, 6)));
		assertNull("a triple with two singles", CardRules.identifyCombo(cards(3, 3, 3, 5, 6)));
		// Four of a kind takes kickers only at 6 or 8 cards; this is 7.
		assertNull("four with a single and a pair", CardRules.identifyCombo(cards(5, 6, 6, 9, 9, 9, 9)));
		// For either four, the rest is the other four (count 4, not 2), so pairsOnly fails; the
		// triple search finds no run either.
		assertNull("four with one pair of pairs", CardRules.identifyCombo(cards(5, 5, 5, 5, 9, 9, 9, 9)));
	}

	private static CardCombo combo(int... values) {
		return CardRules.identifyCombo(cards(values));
	}

	@Test
	public void beatsOnlyTheSameShapeHigherOrWithABombOrTheRocket() {
		CardCombo straight = combo(3, 4, 5, 6, 7);
		assertTrue(CardRules.canBeat(new CardCombo(0, 0, 0), combo(3)));
		assertTrue(CardRules.canBeat(straight, combo(4, 5, 6, 7, 8)));
		assertFalse("lower base", CardRules.canBeat(combo(4, 5, 6, 7, 8), straight));
		assertFalse("other length", CardRules.canBeat(straight, combo(4, 5, 6, 7, 8, 9)));
		assertFalse("other shape", CardRules.canBeat(combo(5), combo(6, 6)));
		// Kicker counts differ (one single against one pair), so the higher base does not matter.
		assertFalse("other kickers", CardRules.canBeat(combo(3, 3, 3, 4), combo(5, 5, 5, 6, 6)));
		// Only the base is compared: the 3 kicker is lower than the 4, yet 5 beats 3.
		assertTrue(CardRules.canBeat(combo(3, 3, 3, 4), combo(5, 5, 5, 3)));
		assertTrue("a bomb on a higher other shape", CardRules.canBeat(combo(15, 15), combo(3, 3, 3, 3)));
		assertTrue(CardRules.canBeat(combo(3, 3, 3, 3), combo(4, 4, 4, 4)));
		assertFalse("a lower bomb", CardRules.canBeat(combo(4, 4, 4, 4), combo(3, 3, 3, 3)));
		// Four with kickers is type 4, so it is compared as a shape, and type 4 differs from the
		// standing bomb's type 5.
		assertFalse("four with kickers is no bomb", CardRules.canBeat(combo(3, 3, 3, 3), combo(4, 4, 4, 4, 5, 6)));
		assertTrue(CardRules.canBeat(combo(15, 15, 15, 15), combo(16, 17)));
		assertFalse(CardRules.canBeat(combo(16, 17), combo(15, 15, 15, 15)));
	}

	@Test
	public void answersWithTheLowestBeatingCombinationOrPasses() {
		// Seat 1 is the landlord, so it answers every play instead of passing on a partner's.
		DoudizhuCanvas.instance.landlordSeat = 1;
		TileRenderer landlord = seat(1, 14, 9, 9, 9, 6, 5, 4);
		// The standing play is a triple with one single, so findSameShape looks from 8 up: the 9s
		// are the first triple, and 4 is the smallest card outside it, which gives 9, 9, 9 with
		// kicker 4.
		HandAnalyzer answer = CardRules.findResponse(combo(7, 7, 7, 3), landlord, 0);
		assertCombo(3, 3, 9, new int[] {4}, answer.tileSource);
		assertEquals(cards(14, 6, 5), answer.resultTiles);
		// playCombo recomputes what the seat keeps and moves only the cards above that count, so
		// the hand ends as the kept cards.
		CardRules.playCombo(answer.tileSource, landlord);
		assertEquals(cards(14, 6, 5), landlord.tiles);
		assertEquals(cards(9, 9, 9, 4), landlord.playedTiles);
		// Each played value moves with its flag, so every shown card keeps its suit.
		assertEquals(4, landlord.playedFlags.size());

		// No single above 15 is held, and there is no bomb or rocket, so the seat passes.
		assertNull("no card beats it", CardRules.findResponse(combo(15), seat(1, 14, 4), 0));
		// No single beats the 2, so the search falls through to bombs from 3 up and finds the 6s.
		assertCombo(5, 4, 6, null, CardRules.findResponse(combo(15), seat(1, 14, 6, 6, 6, 6), 0).tileSource);
		// The landlord is now seat 0: seat 2 passes on seat 1's play because neither is the
		// landlord, but it answers the landlord's play.
		DoudizhuCanvas.instance.landlordSeat = 0;
		assertNull("the partner's play stands", CardRules.findResponse(combo(3), seat(2, 14, 4), 1));
		assertNotNull(CardRules.findResponse(combo(3), seat(2, 14, 4), 0));
	}

	@Test
	public void leadsItsLongestStraightOrElseItsSmallestCards() {
		// The 4 to 9 run gives type 1, length 6, base 4; the second 4 and the 2 stay out of the
		// lead.
		assertCombo(1, 6, 4, null, CardRules.chooseLeadCombo(seat(1, 15, 9, 8, 7, 6, 5, 4, 4)));
		// There is no straight, and the smallest value, 4, is held twice, so the lead is that
		// pair.
		assertCombo(2, 2, 4, null, CardRules.chooseLeadCombo(seat(1, 15, 9, 9, 4, 4)));
	}

	@Test
	public void weakHandPassesTheBidAndStrongHandBidsThree() {
		// No joker, no 2 and no value held four times, which the test expects to score no point
		// and pass with -1.
		DoudizhuCanvas.seats[1] = seat(1, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 3, 4, 5, 6, 7);
		CardRules.computeBid(1);
		assertEquals(-1, DoudizhuCanvas.seats[1].bid);
		// The two jokers alone give 4 points and the two 2s give 2 more, so points pass 4 and the
		// bid is 3 whatever the four 9s add.
		DoudizhuCanvas.seats[1] = seat(1, 17, 16, 15, 15, 9, 9, 9, 9, 8, 7, 6, 5, 4, 3, 3, 4, 5);
		CardRules.computeBid(1);
		assertEquals(3, DoudizhuCanvas.seats[1].bid);
	}

	// Deals with a seeded shuffle after emptying the hands, as a new round does, and returns
	// each seat's cards as flags*100 + value.
	private static int[][] deal(long seed, int item) throws Exception {
		// Replacing the private static Random makes every deal with the same seed shuffle the same
		// way, so the deals below differ only by their item.
		Field random = CardRules.class.getDeclaredField("random");
		random.setAccessible(true);
		random.set(null, new Random(seed));
		// addCard adds to whatever the hand holds, so without fresh seats a second deal would
		// leave 34 cards in a hand.
		for (int seat = 0; seat < 3; seat++)
			DoudizhuCanvas.seats[seat] = new TileRenderer(seat);
		DoudizhuCanvas.dealItem = item;
		CardRules.deal();
		// deal resets the item, so an item applies to one deal only.
		assertEquals(0, DoudizhuCanvas.dealItem);
		int[][] hands = new int[3][];
		for (int seat = 0; seat < 3; seat++) {
			TileRenderer hand = DoudizhuCanvas.seats[seat];
			hands[seat] = new int[hand.tiles.size()];
			for (int i = 0; i < hands[seat].length; i++)
				hands[seat][i] = CardRules.intAt(hand.tileFlags, i) * 100 + CardRules.tileAt(hand.tiles, i);
		}
		return hands;
	}

	@Test
	public void dealsTheWholeDeckLargestFirstAndAppliesTheItemOnce() throws Exception {
		int[][] plain = deal(7, 0);
		// Card codes run up to 417, so 500 slots index each card directly.
		boolean[] seen = new boolean[500];
		for (int seat = 0; seat < 3; seat++) {
			assertEquals(17, plain[seat].length);
			for (int i = 0; i < 17; i++) {
				assertFalse(seen[plain[seat][i]]);
				seen[plain[seat][i]] = true;
				// Only values (code % 100) are ordered; the suit does not break ties.
				if (i > 0)
					assertTrue("largest first", plain[seat][i - 1] % 100 >= plain[seat][i] % 100);
			}
		}
		for (int i = 0; i < 3; i++) {
			int card = DoudizhuCanvas.bottomCards[i];
			assertFalse(seen[card]);
			seen[card] = true;
		}
		// Together with the bottom cards, the 51 dealt cards must be the whole deck: each suit of
		// 3..15 plus both jokers.
		for (int value = 3; value <= 15; value++)
			for (int suit = 0; suit < 4; suit++)
				assertTrue(seen[suit * 100 + value]);
		assertTrue(seen[416] && seen[417]);

		// The deal's switch handles only items 1 and 2, so item 3 gives the same hands as item 0.
		assertArrayEquals("the bomb item leaves the deal alone", plain, deal(7, 3));

		// 偷牌: the player's smallest card goes to each other seat for that seat's largest
		int[][] stolen = deal(7, 1);
		// Index 16 is the player's smallest card before any swap; it leaves at the first swap.
		int[] player = (int[]) plain[0].clone();
		for (int seat = 1; seat < 3; seat++) {
			assertTrue(contains(stolen[0], plain[seat][0]));
			assertFalse(contains(stolen[seat], plain[seat][0]));
			assertEquals(17, stolen[seat].length);
		}
		assertFalse(contains(stolen[0], player[16]));

		// 换牌: the same 51 cards dealt again in the same counts
		int[][] mixed = deal(7, 2);
		// Counting each card code before and after shows the reshuffle keeps the same 51 cards.
		int[] before = new int[500], after = new int[500];
		for (int seat = 0; seat < 3; seat++) {
			assertEquals(17, mixed[seat].length);
			for (int i = 0; i < 17; i++) {
				before[plain[seat][i]]++;
				after[mixed[seat][i]]++;
			}
		}
		assertArrayEquals(before, after);
		// With seed 7 the second shuffle changes the player's hand; the test relies on this seed.
		assertFalse(java.util.Arrays.equals(plain[0], mixed[0]));
	}

	private static boolean contains(int[] cards, int card) {
		for (int i = 0; i < cards.length; i++)
			if (cards[i] == card)
				return true;
		return false;
	}
}

import java.util.Random;
import java.util.Vector;

/**
 * Rules of the game and the computer seats. Card values are 3..14 for 3 to A, 15 for the 2, 16
 * and 17 for the small and big joker. A card outside a hand is flags*100 + value, flags being its
 * row in the card sheet: suits 0..3, 4 for the jokers.
 */
public final class CardRules {

	private static Random random = new Random();

	public static int tileAt(Vector tiles, int index) {
		return ((Integer) tiles.elementAt(index)).intValue();
	}

	public static int intAt(Vector values, int index) {
		return tileAt(values, index);
	}

	public static int randomInt(int min, int max) {
		return min + random.nextInt(max - min);
	}

	/**
	 * Deals a shuffled deck, 17 cards a seat and 3 bottom cards, then applies the item handed over
	 * in dealItem: 1 swaps the player's smallest card with the largest of each other seat, 2
	 * shuffles the three hands together and deals them back in the same counts.
	 */
	public static void deal() {
		int[] deck = new int[54];
		for (int i = 0; i < 52; i++)
			deck[i] = (i / 13) * 100 + i % 13 + 3;
		deck[52] = 416;
		deck[53] = 417;
		shuffle(deck, deck.length);
		TileRenderer[] seats = DoudizhuCanvas.seats;
		for (int i = 0; i < 51; i++)
			addCard(seats[i / 17], deck[i]);
		for (int i = 0; i < 3; i++)
			DoudizhuCanvas.bottomCards[i] = deck[51 + i];

		switch (DoudizhuCanvas.dealItem) {
		case 1:
			for (int seat = 1; seat < 3; seat++) {
				int smallest = takeCard(seats[0], seats[0].tiles.size() - 1);
				addCard(seats[0], takeCard(seats[seat], 0));
				addCard(seats[seat], smallest);
			}
			break;

		case 2:
			int[] counts = new int[3];
			int total = 0;
			for (int seat = 0; seat < 3; seat++) {
				counts[seat] = seats[seat].tiles.size();
				while (seats[seat].tiles.size() > 0)
					deck[total++] = takeCard(seats[seat], 0);
			}
			shuffle(deck, total);
			total = 0;
			for (int seat = 0; seat < 3; seat++)
				for (int i = 0; i < counts[seat]; i++)
					addCard(seats[seat], deck[total++]);
			break;
		}
		DoudizhuCanvas.dealItem = 0;
	}

	private static void shuffle(int[] cards, int count) {
		for (int i = count - 1; i > 0; i--) {
			int j = randomInt(0, i + 1);
			int card = cards[i];
			cards[i] = cards[j];
			cards[j] = card;
		}
	}

	// Removes the card at index from the hand and returns it as flags*100 + value.
	private static int takeCard(TileRenderer seat, int index) {
		int card = tileAt(seat.tileFlags, index) * 100 + tileAt(seat.tiles, index);
		seat.tiles.removeElementAt(index);
		seat.tileFlags.removeElementAt(index);
		return card;
	}

	// Inserts a card given as flags*100 + value, keeping the hand largest first.
	public static void addCard(TileRenderer seat, int card) {
		int tile = card % 100;
		int i = 0;
		while (i < seat.tiles.size() && tileAt(seat.tiles, i) >= tile)
			i++;
		seat.tiles.insertElementAt(new Integer(tile), i);
		seat.tileFlags.insertElementAt(new Integer(card / 100), i);
	}

	public static void analyzeHand(TileRenderer seat) {
		HandAnalyzer analyzer = new HandAnalyzer(null, seat.tiles);
		analyzer.buildHand();
		seat.tileGroups = analyzer.tileGroups;
		seat.longRuns = analyzer.longRuns;
		seat.mediumRuns = analyzer.mediumRuns;
		seat.shortRuns = analyzer.shortRuns;
	}

	/**
	 * A computer seat's bid: jokers and bombs count two points, each 2 one point. No point passes
	 * (-1), one or two bid 1, three or four bid 2, more bid 3.
	 */
	public static void computeBid(int seatIndex) {
		TileRenderer seat = DoudizhuCanvas.seats[seatIndex];
		analyzeHand(seat);
		int[] counts = countValues(seat.tiles);
		int points = seat.tileGroups[4].size() * 2 + counts[15] + (counts[16] + counts[17]) * 2;
		seat.bid = points == 0 ? -1 : points < 3 ? 1 : points < 5 ? 2 : 3;
	}

	private static int[] countValues(Vector tiles) {
		int[] counts = new int[18];
		for (int i = 0; i < tiles.size(); i++)
			counts[tileAt(tiles, i)]++;
		return counts;
	}

	// True when the k values from base each have at least min cards; a run of more than one value
	// stops at the ace.
	private static boolean isRun(int[] counts, int base, int k, int min) {
		if (k > 1 && base + k - 1 > 14)
			return false;
		for (int v = base; v < base + k; v++)
			if (v > 17 || counts[v] < min)
				return false;
		return true;
	}

	private static int kickerCount(CardCombo combo) {
		return combo.extraFlag != 0 ? combo.extraTiles.length : 0;
	}

	private static CardCombo withKickers(CardCombo combo, int[] kickers) {
		combo.extraFlag = 1;
		combo.extraTiles = kickers;
		return combo;
	}

	// The cards of rest, ascending.
	private static int[] cardsOf(int[] rest) {
		int n = 0;
		for (int v = 0; v < rest.length; v++)
			n += rest[v];
		int[] cards = new int[n];
		n = 0;
		for (int v = 0; v < rest.length; v++)
			for (int i = 0; i < rest[v]; i++)
				cards[n++] = v;
		return cards;
	}

	/**
	 * The combination the cards form, or null. A triple takes one single or one pair as kickers,
	 * consecutive triples one single or one pair each, four of a kind two singles or two pairs.
	 */
	public static CardCombo identifyCombo(Vector tiles) {
		int n = tiles.size();
		int[] counts = countValues(tiles);
		if (n == 2 && counts[16] == 1 && counts[17] == 1)
			return new CardCombo(6, 2, 16);
		int low = 3;
		while (counts[low] == 0)
			low++;

		// every card in one run of equal groups: singles, pairs, triples or a bomb
		for (int width = 1; width <= 4; width++) {
			int k = n / width;
			if (n % width != 0 || !isRun(counts, low, k, width))
				continue;
			if (k == 1 || width == 3 || (width == 1 && k >= 5) || (width == 2 && k >= 3))
				return new CardCombo(width == 4 ? 5 : width, n, low);
		}

		for (int v = 3; v <= 15; v++)
			if (counts[v] == 4 && (n == 6 || n == 8)) {
				int[] rest = (int[]) counts.clone();
				rest[v] = 0;
				if (n == 6 || pairsOnly(rest))
					return withKickers(new CardCombo(4, 4, v), cardsOf(rest));
			}

		// triples with one single each (n = 4k) or one pair each (n = 5k)
		for (int size = 1; size <= 2; size++) {
			int k = n / (3 + size);
			if (n % (3 + size) != 0)
				continue;
			for (int base = 15; base >= 3; base--) {
				if (!isRun(counts, base, k, 3))
					continue;
				int[] rest = (int[]) counts.clone();
				for (int v = base; v < base + k; v++)
					rest[v] -= 3;
				if (size == 1 || pairsOnly(rest))
					return withKickers(new CardCombo(3, 3 * k, base), cardsOf(rest));
			}
		}
		return null;
	}

	private static boolean pairsOnly(int[] rest) {
		for (int v = 0; v < rest.length; v++)
			if (rest[v] != 0 && rest[v] != 2)
				return false;
		return true;
	}

	/**
	 * Whether played may be laid on standing: anything on no standing play, the rocket on
	 * anything, a bomb on anything but the rocket and higher bombs, otherwise the same shape and
	 * kickers with a higher base.
	 */
	public static boolean canBeat(CardCombo standing, CardCombo played) {
		if (standing.type == 0 || played.type == 6)
			return true;
		if (standing.type == 6)
			return false;
		if (played.type == 5)
			return standing.type != 5 || played.base > standing.base;
		return played.type == standing.type && played.length == standing.length
				&& kickerCount(played) == kickerCount(standing)
				&& played.base > standing.base;
	}

	/**
	 * A computer seat's lead: its longest straight, or else every card of its smallest value.
	 */
	public static CardCombo chooseLeadCombo(TileRenderer seat) {
		analyzeHand(seat);
		for (int i = seat.longRuns.length - 1; i >= 0; i--)
			if (seat.longRuns[i].size() > 0)
				return new CardCombo(1, i + 5, tileAt(seat.longRuns[i], 0));
		int tile = tileAt(seat.tiles, seat.tiles.size() - 1);
		int count = countValues(seat.tiles)[tile];
		return new CardCombo(count == 4 ? 5 : count, count, tile);
	}

	/**
	 * The lowest combination of the seat's hand that beats standing, built so that resultTiles
	 * hold what the seat keeps; null to pass. A seat does not beat its partner's play.
	 */
	public static HandAnalyzer findResponse(CardCombo standing, TileRenderer seat, int lastSeat) {
		int landlord = DoudizhuCanvas.instance.landlordSeat;
		if (seat.seatIndex != landlord && lastSeat != landlord)
			return null;
		int[] counts = countValues(seat.tiles);
		CardCombo combo = null;
		if (standing.type >= 1 && standing.type <= 4)
			combo = findSameShape(standing, counts);
		for (int v = standing.type == 5 ? standing.base + 1 : 3; combo == null && v <= 15; v++)
			if (counts[v] == 4)
				combo = new CardCombo(5, 4, v);
		if (combo == null && counts[16] == 1 && counts[17] == 1)
			combo = new CardCombo(6, 2, 16);
		if (combo == null || !canBeat(standing, combo))
			return null;
		HandAnalyzer response = new HandAnalyzer(combo, seat.tiles);
		response.buildHand();
		return response;
	}

	private static CardCombo findSameShape(CardCombo standing, int[] counts) {
		int width = standing.type == 4 ? 4 : standing.type;
		int k = standing.type == 4 ? 1 : standing.length / width;
		// four of a kind carries two kickers, each triple one, all singles or all pairs
		int groups = standing.type == 4 ? 2 : k;
		int size = kickerCount(standing) / groups;
		for (int base = standing.base + 1; base <= 17; base++) {
			if (!isRun(counts, base, k, width))
				continue;
			CardCombo combo = new CardCombo(standing.type, standing.length, base);
			if (size == 0)
				return combo;
			// the smallest cards outside the main part, a pair at most from each value
			int[] picked = new int[18];
			int left = groups;
			for (int v = 3; v <= 17 && left > 0; v++) {
				if (v >= base && v < base + k)
					continue;
				while (left > 0 && counts[v] - picked[v] >= size && (size == 1 || picked[v] == 0)) {
					picked[v] += size;
					left--;
				}
			}
			if (left == 0)
				return withKickers(combo, cardsOf(picked));
		}
		return null;
	}

	/**
	 * Moves the combination's cards, with their flags, from the seat's hand to the cards it shows
	 * on the table.
	 */
	public static void playCombo(CardCombo combo, TileRenderer seat) {
		HandAnalyzer kept = new HandAnalyzer(combo, seat.tiles);
		kept.buildHand();
		int[] played = countValues(seat.tiles);
		int[] keep = countValues(kept.resultTiles);
		seat.playedTiles.removeAllElements();
		seat.playedFlags.removeAllElements();
		for (int i = 0; i < seat.tiles.size();) {
			int tile = tileAt(seat.tiles, i);
			if (played[tile] > keep[tile]) {
				played[tile]--;
				seat.playedTiles.addElement(seat.tiles.elementAt(i));
				seat.playedFlags.addElement(seat.tileFlags.elementAt(i));
				seat.tiles.removeElementAt(i);
				seat.tileFlags.removeElementAt(i);
			} else {
				i++;
			}
		}
	}
}

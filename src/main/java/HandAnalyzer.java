/*
 * Splits a hand of tile values into repeat groups and straight runs. buildHand expands the
 * CardCombo into the tiles it uses, takes those out of the input tiles and passes the rest to
 * classifyTiles. classifyTiles buckets each value by its repeat count, then finds runs among the
 * values held once to three times, two or three times, and three times. Results sit in public
 * Vector arrays that are only appended to, so a second call adds to the first call's results.
 */
import java.util.Vector;

public final class HandAnalyzer {

	/**
	 * Indexed by repeat count: a value lands in tileGroups[k] when it appears k times in a row;
	 * index 5 also gets 16 when 16 and 17 are both singles.
	 */
	public Vector[] tileGroups;
	/**
	 * longRuns[i] holds the lowest value of each run of i+5 consecutive values among tiles held
	 * one to three times.
	 */
	public Vector[] longRuns;
	/**
	 * mediumRuns[i] holds run starts of i+3 consecutive values among tiles held two or three
	 * times.
	 */
	public Vector[] mediumRuns;
	/**
	 * shortRuns[i] holds run starts of i+2 consecutive values among tiles held three times.
	 */
	public Vector[] shortRuns;

	public HandAnalyzer(CardCombo combo, Vector tiles) {
		int i;

		tileGroups = new Vector[6];
		for (i = 0; i < tileGroups.length; i++)
			tileGroups[i] = new Vector();

		longRuns = new Vector[8];
		for (i = 0; i < longRuns.length; i++)
			longRuns[i] = new Vector();

		mediumRuns = new Vector[8];
		for (i = 0; i < mediumRuns.length; i++)
			mediumRuns[i] = new Vector();

		shortRuns = new Vector[5];
		for (i = 0; i < shortRuns.length; i++)
			shortRuns[i] = new Vector();

		m_pendingTiles = new Vector();
		m_inputTiles = new Vector();
		resultTiles = new Vector();

		tileSource = combo;
		m_inputTiles = tiles;
		// Without a combo nothing is removed, so the result starts as a copy of the input tiles,
		// while m_inputTiles keeps the caller's Vector itself.
		if (combo == null)
			for (i = 0; i < tiles.size(); i++)
				resultTiles.addElement(tiles.elementAt(i));

	}

	public HandAnalyzer() {
		tileGroups = new Vector[6];
		for (int i = 0; i < tileGroups.length; i++)
			tileGroups[i] = new Vector();

		longRuns = new Vector[8];
		for (int i = 0; i < longRuns.length; i++)
			longRuns[i] = new Vector();

		mediumRuns = new Vector[8];
		for (int i = 0; i < mediumRuns.length; i++)
			mediumRuns[i] = new Vector();

		shortRuns = new Vector[5];
		for (int i = 0; i < shortRuns.length; i++)
			shortRuns[i] = new Vector();
	}

	/**
	 * Equal values must sit next to each other, as in a sorted hand; e.g. 3,3,3,5 puts 3 in
	 * tileGroups[3] and 5 in tileGroups[1].
	 */
	public final void classifyTiles(Vector tiles) {
		for (int i = 0; i < tiles.size();) {
			int count = 1;
			int tile = CardRules.tileAt(tiles, i);
			if (i + 1 < tiles.size())
				do {
					if (tile != CardRules.tileAt(tiles, i + count))
						break;
					count++;
				} while (i + count < tiles.size());
			tileGroups[count].addElement(new Integer(tile));
			i += count;
		}

		// Each value has one entry per group, so this reaches 2 only when 16 and 17 are both
		// singles.
		int joker = 0;
		for (int i = 0; i < tileGroups[1].size(); i++) {
			int tile;
			if ((tile = CardRules.tileAt(tileGroups[1], i)) == 16
					|| tile == 17)
				joker++;
		}
		if (joker == 2)
			tileGroups[5].addElement(new Integer(16));

		// cache[i] gathers, sorted ascending, the values repeated at least i+1 and at most three
		// times, leaving out 15, 16 and 17 so they never join a run.
		Vector cache[] = new Vector[3];
		for (int i = 0; i < 3; i++) {
			cache[i] = new Vector();
			for (int j = i + 1; j < 4; j++)
				if (tileGroups[j].size() > 0) {
					for (int k = 0; k < tileGroups[j].size(); k++) {
						int tile;
						if ((tile = CardRules.tileAt(tileGroups[j], k)) == 15
								|| tile == 16 || tile == 17)
							continue;
						int insertIdx;
						for (insertIdx = 0; insertIdx < cache[i].size()
								&& tile >= CardRules.tileAt(cache[i], insertIdx); insertIdx++)
							;
						cache[i].insertElementAt(tileGroups[j].elementAt(k),
								insertIdx);
					}

				}
		}

		if (cache[0].size() > 0) {
			for (int i = 0; i < longRuns.length; i++) {
				// The bound keeps j+i+4 inside cache[0]; with 3..8 (six values), length 5 yields
				// starts 3 and 4, length 6 yields 3, and length 7 finds none and ends the loop.
				for (int j = 0; j < cache[0].size() - 4 - i; j++) {
					int tile = CardRules.tileAt(cache[0], j);
					boolean isRun = true;
					for (int k = 1; k < i + 5; k++)
						if (CardRules.tileAt(cache[0], j + k) - tile != k) {
							isRun = false;
							// The gap lies between j+k-1 and j+k, so no run can start before j+k;
							// after j++ the scan resumes there.
							j = (j + k) - 1;
							break;
						}

					if (isRun)
						longRuns[i].addElement(new Integer(tile));
				}

				if (longRuns[i].size() == 0)
					break;
			}

		}
		if (cache[1].size() > 0) {
			for (int i = 0; i < mediumRuns.length; i++) {
				// Same search with runs of at least three values, bounded so j+i+2 stays in range.
				for (int j = 0; j < cache[1].size() - 2 - i; j++) {
					int tile = CardRules.tileAt(cache[1], j);
					boolean isRun = true;
					for (int k = 1; k < i + 3; k++)
						if (CardRules.tileAt(cache[1], j + k) - tile != k) {
							isRun = false;
							j = (j + k) - 1;
							break;
						}

					if (isRun)
						mediumRuns[i].addElement(new Integer(tile));
				}

				if (mediumRuns[i].size() == 0)
					break;
			}

		}
		if (cache[2].size() > 0)
			for (int i = 0; i < shortRuns.length; i++) {
				for (int j = 0; j < cache[2].size() - 1 - i; j++) {
					int tile = CardRules.tileAt(cache[2], j);
					boolean isRun = true;
					for (int k = 1; k < i + 2; k++)
						if (CardRules.tileAt(cache[2], j + k) - tile != k) {
							isRun = false;
							j = (j + k) - 1;
							break;
						}

					if (isRun)
						shortRuns[i].addElement(new Integer(tile));
				}

				if (shortRuns[i].size() == 0)
					break;
			}

	}

	public final void buildHand() {
		if (tileSource != null) {
			resultTiles.removeAllElements();
			// Expands the combo into its tiles. Types 2 and 3 repeat length/2 or length/3 values;
			// types 4 and 5 give four copies of base.
			switch (tileSource.type) {
			case 1:
				for (int i = 0; i < tileSource.length; i++)
					m_pendingTiles.addElement(new Integer(tileSource.base + i));

				break;

			case 2:
				for (int i = 0; i < tileSource.length / 2; i++) {
					for (int j = 0; j < 2; j++)
						m_pendingTiles.addElement(new Integer(
								tileSource.base + i));

				}

				break;

			case 3:
				for (int i = 0; i < tileSource.length / 3; i++) {
					for (int j = 0; j < 3; j++)
						m_pendingTiles.addElement(new Integer(
								tileSource.base + i));

				}

				break;

			case 4:
				for (int i = 0; i < 4; i++)
					m_pendingTiles.addElement(new Integer(tileSource.base));

				break;

			case 5:
				for (int i = 0; i < 4; i++)
					m_pendingTiles.addElement(new Integer(tileSource.base));

				break;

			case 6:
				m_pendingTiles.addElement(new Integer(16));
				m_pendingTiles.addElement(new Integer(17));
				break;
			}
			// Extra tiles are appended after the combo's own values, in their own order.
			if (tileSource.extraFlag != 0 && tileSource.extraTiles != null) {
				for (int i = 0; i < tileSource.extraTiles.length; i++)
					m_pendingTiles.addElement(new Integer(
							tileSource.extraTiles[i]));
			}
		}
		if (m_pendingTiles.size() > 0) {
			// Only extras can break ascending order, since every combo type adds its values in
			// rising or equal order.
			if (tileSource.extraFlag != 0) {
				// keep the pending tiles sorted ascending
				Vector sorted = new Vector();
				for (int i = 0; i < m_pendingTiles.size(); i++) {
					int j = 0;
					int tile = CardRules.tileAt(m_pendingTiles, i);
					for (; j < sorted.size()
							&& tile >= CardRules.tileAt(sorted, j); j++)
						;
					sorted.insertElementAt(new Integer(tile), j);
				}

				m_pendingTiles = sorted;
			}
			// input tiles matching the last pending tile are consumed, the rest are kept
			for (int i = 0; i < m_inputTiles.size(); i++) {
				int tile = CardRules.tileAt(m_inputTiles, i);
				int lastPending = -1;
				// Once all pending tiles are consumed, -1 matches nothing and every remaining tile
				// is kept; e.g. input 6,5,4,3 against pending 3,4,5 keeps only 6.
				if (m_pendingTiles.size() > 0)
					lastPending = CardRules.tileAt(m_pendingTiles, m_pendingTiles.size() - 1);
				if (tile != lastPending)
					resultTiles.addElement(new Integer(tile));
				else
					m_pendingTiles.removeElementAt(m_pendingTiles.size() - 1);
			}

		}
		classifyTiles(resultTiles);
	}

	public CardCombo tileSource;
	private Vector m_pendingTiles = new Vector();
	private Vector m_inputTiles = new Vector();
	public Vector resultTiles = new Vector();
}

/*
 * Draws one seat's cards with MIDP Graphics, clipping each draw to a single card or back so only
 * one cell of a shared sprite sheet from DoudizhuCanvas shows. drawHand shows the local hand with
 * raised cards and a cursor, drawDeal animates dealing, drawPlayed places the seat's played cards
 * by seatIndex, and the pile methods stack side seats' card backs. Card values and their flags sit
 * in parallel Vectors read by index.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer {

	public TileRenderer(int seat) {
		tileGroups = new Vector[6];
		longRuns = new Vector[8];
		mediumRuns = new Vector[8];
		shortRuns = new Vector[5];
		state = 0;
		seatIndex = seat;
		tiles = new Vector();
		tileFlags = new Vector();
		for (int i = 0; i < tileGroups.length; i++)
			tileGroups[i] = new Vector();

		for (int i = 0; i < longRuns.length; i++)
			longRuns[i] = new Vector();

		for (int i = 0; i < mediumRuns.length; i++)
			mediumRuns[i] = new Vector();

		for (int i = 0; i < shortRuns.length; i++)
			shortRuns[i] = new Vector();

		markedIndices = new Vector();
		playedTiles = new Vector();
		playedFlags = new Vector();
		hiddenTiles = new Vector();
		selectedIndex = -1;
		highlight = 17;
	}

	/**
	 * At step n the own row shows cards 0..n and each side seat shows its last n backs; once n
	 * reaches a side seat's count, its full pile is drawn instead.
	 */
	public final void drawDeal(Graphics g, int n) {
		int xx = (DoudizhuCanvas.screenWidth - tiles.size() * 9) / 2;
		int yy = DoudizhuCanvas.screenHeight - 37 - 19;
		if (n < DoudizhuCanvas.seats[0].tiles.size()) {
			for (int i = 0; i <= n; i++)
				drawTile(g, xx + i * 9, yy, CardRules.tileAt(tiles, i),
						CardRules.tileAt(tileFlags, i),
						DoudizhuCanvas.cardImages[0]);

		}
		if (n < DoudizhuCanvas.seats[2].tiles.size()) {
			for (int i = DoudizhuCanvas.seats[2].tiles.size() - 1; i > (DoudizhuCanvas.seats[2].tiles
					.size() - 1)
					- n; i--) {
				yy = 170 + i * 3;
				if (i == tiles.size() - 1) {
					// The bottom back uses the full 28x8 image, mirrored (transform 2) on the left
					// side and set 6 px left of the strips.
					g.setClip(63 - 3 * (i + 2), yy, 28, 8);
					g.drawRegion(DoudizhuCanvas.cardImages[3], 0, 0, 28, 8, 2,
							63 - 3 * (i + 2), yy, 20);
				} else {
					g.setClip(63 - i * 3, yy, 23, 3);
					g.drawRegion(DoudizhuCanvas.cardImages[4], 0, 0, 23, 3, 2,
							63 - i * 3, yy, 20);
				}
			}

		} else {
			DoudizhuCanvas.seats[2].drawPileLeft(g);
		}
		if (n < DoudizhuCanvas.seats[1].tiles.size()) {
			for (int i = DoudizhuCanvas.seats[1].tiles.size() - 1; i > (DoudizhuCanvas.seats[1].tiles
					.size() - 1)
					- n; i--) {
				yy = 170 + i * 3;
				xx = 154 + i * 3;
				if (i == DoudizhuCanvas.seats[1].tiles.size() - 1) {
					g.setClip(xx, yy, 28, 8);
					g.drawImage(DoudizhuCanvas.cardImages[3], xx, yy, 20);
				} else {
					g.setClip(xx, yy, 23, 3);
					g.drawImage(DoudizhuCanvas.cardImages[4], xx, yy, 20);
				}
			}

		} else {
			DoudizhuCanvas.seats[1].drawPileRight(g);
		}
	}

	public final void drawHand(Graphics g) {
		// Cards step 9 px and only the last shows its full 26 px, so the row is (size-1)*9+26
		// wide; e.g. 17 cards on a 240 px screen start at x 35.
		int xx = (DoudizhuCanvas.screenWidth - (tiles.size() - 1) * 9 - 26) / 2;
		int yy = DoudizhuCanvas.screenHeight - 37 - 19;
		for (int i = 0; i < tiles.size(); i++) {
			int ty = yy;
			// A card rises 20 px for each markedIndices entry naming its index.
			for (int j = 0; j < markedIndices.size(); j++) {
				if (i != CardRules.tileAt(markedIndices, j))
					continue;
				ty -= 20;
			}

			drawTile(g, xx + i * 9, ty, CardRules.tileAt(tiles, i),
					CardRules.tileAt(tileFlags, i),
					DoudizhuCanvas.cardImages[0]);
		}

		// highlight is a 1-based card position; 0 or anything past the last card hides the cursor,
		// which rises 22 px over a raised card.
		if (highlight > 0 && highlight <= tiles.size()) {
			int nx = xx + (highlight - 1) * 9
					+ (9 - DoudizhuCanvas.cursorImage.getWidth()) / 2;
			int ny = yy - DoudizhuCanvas.cursorImage.getHeight() / 2;
			for (int i = 0; i < markedIndices.size(); i++) {
				if (highlight - 1 != CardRules.tileAt(markedIndices, i))
					continue;
				ny -= 22;
				break;
			}

			g.setClip(nx, ny, DoudizhuCanvas.cursorImage.getWidth(),
					DoudizhuCanvas.cursorImage.getHeight());
			g.drawImage(DoudizhuCanvas.cursorImage, nx, ny, 20);
		}
		g.setClip(DoudizhuCanvas.screenWidth - 30, DoudizhuCanvas.screenHeight - 18,
				30, 18);
		g.drawImage(DoudizhuCanvas.giveUpImage, DoudizhuCanvas.screenWidth - 30,
				DoudizhuCanvas.screenHeight - 18, 20);
		if (DoudizhuCanvas.landlordShown) {
			for (int i = 0; i < 3; i++)
				drawTile(g, 100 + i * 20, 10, DoudizhuCanvas.bottomCards[i] % 100,
						DoudizhuCanvas.bottomCards[i] / 100,
						DoudizhuCanvas.cardImages[0]);

		}
	}

	public final void drawPlayed(Graphics g) {
		int xx = 0;
		int yy = 0;
		int height = (DoudizhuCanvas.screenHeight - 148 - 38 - 20) / 4;
		switch (seatIndex) {
		case 0:
			xx = (DoudizhuCanvas.screenWidth - playedTiles.size() * 9) / 2;
			yy = DoudizhuCanvas.screenHeight - 74 - 19 - 10;
			break;

		case 1:
			// Right-aligns the row so its last card ends 62 px from the right edge.
			xx = (DoudizhuCanvas.screenWidth - 20 - 37) - 5 - (playedTiles.size() - 1)
					* 9 - 26;
			yy = 19 + 2 * height;
			break;

		case 2:
			xx = 62;
			yy = 19 + height * 3 + 37;
			break;
		}
		for (int i = 0; i < playedTiles.size(); i++)
			drawTile(g, xx + i * 9, yy, CardRules.tileAt(playedTiles, i),
					CardRules.tileAt(playedFlags, i),
					DoudizhuCanvas.cardImages[0]);

	}

	/**
	 * Sheet columns step 26 px from value 3 and rows 37 px per flag value, with 16 and 17 using
	 * columns 0 and 1; e.g. value 5, flags 2 shifts the sheet by -52, -74 so that cell lands in
	 * the clip.
	 */
	private static void drawTile(Graphics g, int xx, int yy, int tile,
			int flags, Image pic) {
		g.setClip(xx, yy, 26, 37);
		if (tile == 16 || tile == 17)
			tile -= 13;
		g.drawImage(pic, xx - (tile - 3) * 26, yy - 37 * flags, 0/* TOP|LEFT */);
	}

	public final void drawPileRight(Graphics g) {
		// Centres the stack on 18 cards at 3 px each; e.g. 17 cards start at 171, 10 cards at 182.
		int pileY = 170 + (18 - tiles.size()) * 3 / 2;
		for (int i = tiles.size() - 1; i >= 0; i--)
			if (i == tiles.size() - 1) {
				g.setClip(154 + i * 3, pileY + i * 3, 28, 8);
				g.drawImage(DoudizhuCanvas.cardImages[3], 154 + i * 3, pileY + i
						* 3, 20);
			} else {
				g.setClip(154 + i * 3, pileY + i * 3, 23, 3);
				g.drawImage(DoudizhuCanvas.cardImages[4], 154 + i * 3, pileY + i
						* 3, 20);
			}

	}

	public final void drawPileLeft(Graphics g) {
		int pileY = 170 + (18 - tiles.size()) * 3 / 2;
		for (int i = 0; i < tiles.size(); i++)
			if (i == tiles.size() - 1) {
				g.setClip(63 - 3 * (i + 2), pileY + i * 3, 28, 8);
				g.drawRegion(DoudizhuCanvas.cardImages[3], 0, 0, 28, 8, 2,
						63 - 3 * (i + 2), pileY + i * 3, 20);
			} else {
				g.setClip(63 - i * 3, pileY + i * 3, 23, 3);
				g.drawRegion(DoudizhuCanvas.cardImages[4], 0, 0, 23, 3, 2, 63 - i
						* 3, pileY + i * 3, 20);
			}

	}

	public Vector tiles;
	/**
	 * Flag value per card, parallel to tiles, choosing the sprite row.
	 */
	public Vector tileFlags;
	public Vector[] tileGroups;
	public Vector[] longRuns;
	public Vector[] mediumRuns;
	public Vector[] shortRuns;
	/**
	 * 1-based cursor position in the hand, starting at 17.
	 */
	public int highlight;
	public Vector markedIndices;
	public Vector hiddenTiles;
	public Vector playedTiles;
	public Vector playedFlags;
	public int seatIndex;
	public int state;
	public int selectedIndex;
	// The seat's bid, -1 for no bid.
	public int bid;
	// The seat's coin change for the round.
	public int coinChange;
}

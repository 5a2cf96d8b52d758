/**
 * A combination of cards. type: 1 singles (length 1, or a straight of 5 to 12), 2 pairs (length
 * 2, or 6 and more for consecutive pairs), 3 triples (length 3, or 6 and more for consecutive
 * triples), 4 four of a kind with two kickers, 5 a bomb, 6 the rocket; 0 is no standing play.
 * base is the lowest value of the main part and length its number of cards; extraTiles lists
 * the kickers when extraFlag is not 0.
 */
public final class CardCombo {

	public CardCombo(int type, int length, int base) {
		this.type = type;
		this.length = length;
		this.base = base;
	}

	public int type;
	public int length;
	public int base;
	public int extraFlag;
	public int[] extraTiles;
}

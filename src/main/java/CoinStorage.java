/*
 * Keeps the coin balance in a record store named "coins", which the constructor opens and creates
 * if needed. loadCoins reads record 1 as a single int, and saveCoins overwrites that record or
 * adds it when the store is empty, so the store holds one record. Every failure is printed and
 * swallowed, and a failed load reads as 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The saved coin balance: one record in the game's MIDP record store.
 */
public final class CoinStorage {

	public CoinStorage() {
		try {
			// If opening fails, m_store stays null; every later call then fails inside its own try
			// and is only printed.
			m_store = RecordStore.openRecordStore("coins", true);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	// Nothing saved yet reads as 0 coins.
	public int loadCoins() {
		try {
			// In a fresh store the first added record gets id 1, so the record that saveCoins adds
			// is the one read here.
			if (m_store.getNumRecords() > 0)
				return new DataInputStream(new ByteArrayInputStream(
						m_store.getRecord(1))).readInt();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return 0;
	}

	public void saveCoins(int coins) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeInt(coins);
			byte[] data = bytes.toByteArray();
			// Overwriting instead of adding keeps record 1 as the only record.
			if (m_store.getNumRecords() > 0)
				m_store.setRecord(1, data, 0, data.length);
			else
				m_store.addRecord(data, 0, data.length);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public void close() {
		try {
			m_store.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private RecordStore m_store;
}

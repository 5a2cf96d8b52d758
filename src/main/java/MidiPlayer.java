/*
 * Loads a MIDI resource into an MMAPI Player that loops; start and stop toggle playback, with
 * m_playing keeping repeated calls from reaching the player.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {

	public MidiPlayer(String path) {
		m_midiData = null;
		m_player = null;
		m_playing = false;
		try {
			m_midiData = getClass().getResourceAsStream(path);
			m_player = Manager.createPlayer(m_midiData, "audio/midi");
			if (m_player != null) {
				// A loop count of -1 makes the Player repeat indefinitely.
				m_player.setLoopCount(-1);
				m_player.realize();
				m_playing = false;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void stop() {
		if (m_player != null && m_playing)
			try {
				m_player.stop();
				m_playing = false;
			} catch (Exception exception) {
				exception.printStackTrace();
			}
	}

	public final void start() {
		if (m_player != null && !m_playing)
			try {
				m_player.start();
				m_playing = true;
			} catch (MediaException mediaexception) {
				mediaexception.printStackTrace();
			}
	}

	private InputStream m_midiData;
	private Player m_player;
	private boolean m_playing;
}

/*
 * Keeps MIDI tracks as byte arrays and plays them through a single shared Player. The constructor
 * reads each named resource into an array of the given size. loadTrack closes any previous Player,
 * then builds, realizes and prefetches one for the requested track. playTrack starts it, so a
 * track must be loaded before it is played. All state is static, and all exceptions from the
 * player are swallowed.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {
	private static Player player = null;
	private static byte midiData[][];
	private static ByteArrayInputStream currentStream = null;
	/**
	 * -1 means nothing has been started since the last stop; loadTrack skips rebuilding when asked
	 * for this id.
	 */
	static int currentTrack = -1;
	/**
	 * Set together with currentTrack, but stopTrack does not clear it, so it keeps the last
	 * started id.
	 */
	static int lastTrack = -1;

	MidiPlayer() {
	}

	MidiPlayer(final String resources[], final int sizes[]) throws IOException {
		midiData = new byte[resources.length][];
		for (byte i = 0; i < resources.length; i++)
			midiData[i] = this.readResource(resources[i], sizes[i]);
	}

	public final static void loadTrack(final int trackId) {
		if (currentTrack != trackId)
			try {
				if (player != null) {
					player.close();
					player = null;
				}
				currentStream = new ByteArrayInputStream(midiData[trackId]);
				player = Manager.createPlayer(currentStream, "audio/midi");
				player.realize();
				player.prefetch();
				currentStream = null;
			} catch (Exception e) {
			}
	}

	public final static void playTrack(final int trackId) {
		if (trackId >= 0 && trackId < midiData.length)
			try {
				// A track that ended on its own is started again.
				if (currentTrack == trackId && player.getState() == Player.STARTED)
					return;

				// Track 0 is set to loop without end (-1) and started; currentTrack changes only
				// if start does not throw.
				if (trackId == 0) {
					player.setLoopCount(-1);
					player.start();
					currentTrack = trackId;
					lastTrack = trackId;
				} else {
					// Other tracks start only if the player is not already running; ids 2 to 6
					// loop, the rest play once.
					if (player.getState() != Player.STARTED) {
						if (trackId == 2 || trackId == 3 || trackId == 4
								|| trackId == 5 || trackId == 6)
							player.setLoopCount(-1);
						player.start();
					}
					currentTrack = trackId;
					lastTrack = trackId;
				}
			} catch (Exception e) {
			}
	}

	public final static void stopTrack() {
		if (null != player && Player.STARTED == player.getState())
			try {
				// Cleared first, so a later loadTrack of the same id builds a fresh Player.
				currentTrack = -1;
				player.stop();
			} catch (Exception e) {
			}
	}

	private byte[] readResource(final String resourceName, final int size) throws IOException {
		 byte data[] = new byte[size];
		 DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourceName));
        try
        {
            // Reads until the array is full or the resource ends; size must match the resource
            // length.
            GameCanvas2.readFully(in, data, 0, size);
            return data;
        }
        finally
        {
        	// Closes the stream whether the read succeeds or throws.
        	in.close();
        	in = null;
        }
        
        
	}
}

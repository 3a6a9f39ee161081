/*
 * Drives MidiPlayer's static track state over the game's own music files. loadTrack prepares a
 * Player for a track number, and playTrack starts it and records currentTrack and lastTrack.
 * stopTrack clears currentTrack but keeps lastTrack. Because this state is static, the fixture
 * stops any track left by an earlier test, builds a MidiPlayer from the game's file list and
 * lengths, and resets both indexes to -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class MidiPlayerTest {

	@Before
	public void loadTheGamesTracks() throws Exception {
		Emulator.start(null);
		GameCanvas2 game = new GameCanvas2(null);
		MidiPlayer.stopTrack();
		new MidiPlayer(game.musicFiles, game.trackLengths);
		MidiPlayer.currentTrack = -1;
		MidiPlayer.lastTrack = -1;
	}

	private static Object player() throws Exception {
		return TestGame.getStatic(MidiPlayer.class, "player");
	}

	@Test
	public void loadingTheCurrentTrackAgainKeepsItsPlayer() throws Exception {
		MidiPlayer.loadTrack(1);
		MidiPlayer.playTrack(1);
		Object first = player();
		assertNotNull(first);
		assertEquals(1, MidiPlayer.currentTrack);
		MidiPlayer.loadTrack(1);
		// Loading the current track again keeps its Player, while another track replaces it.
		assertSame(first, player());
		MidiPlayer.loadTrack(7);
		assertNotSame(first, player());
	}

	@Test
	public void stoppedTrackCanPlayAgain() throws Exception {
		MidiPlayer.loadTrack(8);
		MidiPlayer.playTrack(8);
		MidiPlayer.stopTrack();
		assertEquals(-1, MidiPlayer.currentTrack);
		assertEquals(8, MidiPlayer.lastTrack);
		Object stopped = player();
		MidiPlayer.loadTrack(8);
		// After stopTrack, track 8 is no longer current, so loading it builds a new Player.
		assertNotSame(stopped, player());
		MidiPlayer.playTrack(8);
		assertEquals(8, MidiPlayer.currentTrack);
	}

	@Test
	public void aTrackThatEndedOnItsOwnPlaysAgain() throws Exception {
		MidiPlayer.loadTrack(8);
		MidiPlayer.playTrack(8);
		((Player) player()).stop(); // where it stops at the end of its tune
		MidiPlayer.loadTrack(8);
		MidiPlayer.playTrack(8);
		// The Player stopped on its own while currentTrack still names 8. Loading and playing
		// again must leave it STARTED.
		assertEquals(Player.STARTED, ((Player) player()).getState());
	}

	@Test
	public void tracksOutOfRangeAreIgnored() throws Exception {
		MidiPlayer.loadTrack(1);
		MidiPlayer.playTrack(1);
		// 9 and -1 are ignored: they change neither currentTrack nor lastTrack.
		MidiPlayer.playTrack(9);
		MidiPlayer.playTrack(-1);
		assertEquals(1, MidiPlayer.currentTrack);
		assertEquals(1, MidiPlayer.lastTrack);
	}
}

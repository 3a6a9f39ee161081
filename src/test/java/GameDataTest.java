/*
 * Writes settings and progress to the record store named gamedata and reads them back into a
 * freshly created game. Without a store, loading falls back to defaults. The fixture deletes any
 * store left over, so every test starts with no save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class GameDataTest {
	private GameCanvas2 game;

	@Before
	public void noSavedGame() throws Exception {
		game = TestGame.create();
		try {
			RecordStore.deleteRecordStore("gamedata");
		} catch (Exception none) {
		}
	}

	@Test
	public void savedSettingsAndProgressLoadBack() throws Exception {
		// These values cover zero, a negative, one byte's maximum, four distinct bytes and
		// Integer.MIN_VALUE, so a truncated or reordered byte shows up in the comparison.
		int[] ammo = { 0, 1, -1, 255, 0x12345678, Integer.MIN_VALUE };
		game.weaponMode = 4;
		game.hasSavedGame = true;
		game.routeActive = true;
		TestGame.set(game, "soundLevel", Integer.valueOf(0));
		System.arraycopy(ammo, 0, game.bestScores, 0, 6);
		game.saveGameData("gamedata");
		game.saveGameData("gamedata"); // the second save overwrites record 1

		GameCanvas2 loaded = TestGame.create();
		loaded.loadGameData("gamedata");
		assertEquals(4, loaded.weaponMode);
		assertTrue(loaded.hasSavedGame);
		assertFalse(loaded.driveAssist);
		assertTrue(loaded.routeActive);
		assertEquals(Integer.valueOf(0), TestGame.get(loaded, "soundLevel"));
		assertArrayEquals(ammo, loaded.bestScores);
		RecordStore store = RecordStore.openRecordStore("gamedata", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}

	@Test
	public void withoutASaveANewGameStarts() {
		game.driveAssist = false;
		game.bestScores[2] = 5;
		game.loadGameData("gamedata");
		// With no store, loading resets to defaults: driveAssist is turned on and best scores go
		// back to Integer.MIN_VALUE.
		assertTrue(game.driveAssist);
		assertEquals(Integer.MIN_VALUE, game.bestScores[2]);
	}
}

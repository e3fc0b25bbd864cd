/*
 * Checks the first start under the emulator: defaults and JAD-set values, no saved options yet,
 * and that track and sound changes made in the menu are written to the record store and read back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest {
	@Test
	public void firstStartTakesDefaultsAndJadAndKeepsMenuChanges() throws Exception {
		Game.start();
		assertEquals(1, Main.state);
		assertTrue(Main.soundEnabled);
		assertEquals("player", Main.playerName);
		assertEquals(6000, Main.highScores[5]);
		assertEquals(2000, Main.trackRecords[5]);
		assertEquals(2, Main.menuFrameSkip);
		assertTrue(Main.usePreflippedTiles);
		assertTrue(Main.deviceInfo.startsWith("MicroEmulator"));
		assertFalse(Main.loadRecordStore("options"));

		Game.press(Canvas.DOWN);
		Game.press(Canvas.DOWN);
		Game.press(Canvas.FIRE); // Track: 1
		Game.press(Canvas.DOWN);
		Game.press(Canvas.DOWN);
		Game.press(Canvas.FIRE); // Sound: Off
		assertNull(MusicPlayer.player);
		// Changes the fields so that loadOptions must restore the saved values.
		Main.selectedTrack = 0;
		Main.soundEnabled = true;
		assertTrue(Main.loadRecordStore("options"));
		Main.loadOptions();
		assertEquals(1, Main.selectedTrack);
		assertFalse(Main.soundEnabled);
	}
}

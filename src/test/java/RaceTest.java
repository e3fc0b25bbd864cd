/*
 * Runs a steered race on track 0, then checks the passcode's track digit and time, a new lap
 * record, the saved best race time, and that the results screen follows.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RaceTest {
	@Test
	public void aRaceFromTheMenuFinishesWithTimeAndRecordsSaved() throws Exception {
		Game.start();
		Game.press(Canvas.FIRE); // Race
		Game.race();
		assertTrue(Main.karts[0].finished);
		assertTrue(Main.passcode.startsWith("0"));
		int time = Integer.parseInt(Main.passcode.substring(1));
		assertTrue(time > 1000 && time < 6000);
		assertTrue(Main.trackRecords[0] < 2000);
		Main.highScores[0] = 6000;
		assertTrue(Main.loadRecordStore("options"));
		Main.loadOptions();
		assertEquals(time, Main.highScores[0]);
		Game.waitFor(3);
		assertEquals(3, Main.state);
	}
}

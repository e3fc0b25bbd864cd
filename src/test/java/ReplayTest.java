/*
 * Records a chase race, then replays it from the results screen and checks that it ends on the
 * same tick and passcode, with every kart at the same position and progress.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ReplayTest {
	@Test
	public void theReplayOfARaceEndsWhereTheRaceEnded() throws Exception {
		Game.start();
		Game.press(Canvas.DOWN);
		Game.press(Canvas.FIRE); // Chase
		Game.race();
		int tick = Main.tick;
		String passcode = Main.passcode;
		// Final positions go in 0-3, progress in 4-7.
		int[] ended = new int[8];
		for (int i = 0; i < 4; i++) {
			ended[i] = Main.karts[i].posX;
			ended[i + 4] = Main.karts[i].progress;
		}
		Game.waitFor(3);
		Game.press(Canvas.FIRE); // Replay
		assertEquals(3, Main.karts[0].state);
		Game.race();
		assertEquals(tick, Main.tick);
		assertEquals(passcode, Main.passcode);
		for (int i = 0; i < 4; i++) {
			assertEquals(ended[i], Main.karts[i].posX);
			assertEquals(ended[i + 4], Main.karts[i].progress);
		}
		Game.waitFor(3);
		assertEquals(3, Main.state);
	}
}

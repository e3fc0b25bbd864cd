/*
 * Steps a chase race by hand while holding the game loop's lock, checking each baby mode in turn:
 * caught by an AI kart and slowed, carried, running to a waypoint and lying free there, then
 * caught and kept by the player.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChaseTest {
	/**
	 * Ticks until the chase mode changes, for at most 2000 ticks.
	 */
	private static void tickWhile(int mode) {
		for (int i = 0; i < 2000 && Main.chaseMode == mode; i++) {
			Main.raceTick();
		}
	}

	@Test
	public void theBabyIsCaughtCarriedLetGoAndRunsToTheNextWaypoint() throws Exception {
		Game.start();
		Game.press(Canvas.DOWN);
		Game.press(Canvas.FIRE); // Chase
		synchronized (Game.canvas) {
			assertEquals(1, Main.chaseMode);
			assertEquals(Main.waypoints[3] << 5, Main.chaseX);
			Main.inputKeys = 4; // the player coasts on the grid: an AI kart catches the baby
			tickWhile(1);
			Kart holder = Main.karts[Main.chaseKartIndex];
			assertEquals(2, Main.chaseMode);
			assertNotSame(Main.karts[0], holder);
			assertEquals(60, holder.slowdownTicks);
			Main.raceTick();
			assertEquals(holder.posX, Main.chaseX);
			tickWhile(2);
			assertEquals(3, Main.chaseMode);
			assertEquals(Main.waypoints[Main.chaseWaypoint * 3], Main.chaseTargetX);
			tickWhile(3);
			assertEquals(1, Main.chaseMode);
			assertEquals(Main.chaseTargetX << 5, Main.chaseX);
			assertEquals(Main.chaseTargetY << 5, Main.chaseY);

			// Moving kart 0 onto the free baby makes it the holder.
			Main.karts[0].posX = Main.chaseX;
			Main.karts[0].posY = Main.chaseY;
			Main.raceTick();
			assertEquals(0, Main.chaseKartIndex);
			for (int i = 0; i < 1000; i++) {
				Main.raceTick();
			}
			assertEquals(2, Main.chaseMode);
			assertEquals(0, Main.chaseKartIndex);
		}
	}
}

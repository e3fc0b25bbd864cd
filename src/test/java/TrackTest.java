/*
 * Exercises track geometry and tile effects on built tracks: AI karts finishing three laps on all
 * six tracks, a ramp jump, oil, a bumper, walls against grass, and the lap counter. Most cases
 * place kart 1 at rest on a chosen tile and call its update or move directly, outside the game
 * loop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrackTest {
	// Builds the track and puts kart 1 at rest at pixel (x, y), facing angle
	private static Kart put(int track, int x, int y, int angle) {
		Main.selectedTrack = track;
		Main.startRace(false, 0);
		Kart k = Main.karts[1];
		k.posX = x << 5;
		k.posY = y << 5;
		k.velX = k.velY = 0;
		k.bounceTimer = 4;
		k.verticalSpeed = 0;
		k.angle = (short) angle;
		return k;
	}

	@Test
	public void bothAIsFinishTheirLapsOnEveryTrack() {
		for (int t = 0; t < 6; t++) {
			Main.selectedTrack = t;
			Main.startRace(false, 0);
			// Fixed seeds make the AI runs repeatable.
			for (int i = 1; i < 4; i++) {
				Main.karts[i].random.setSeed(i);
				Main.karts[i].jitter();
			}
			while (Main.tick < 5000 && (Main.karts[1].lapCount < 3 || Main.karts[2].lapCount < 3
					|| Main.karts[3].lapCount < 3)) {
				Main.raceTick();
			}
			assertTrue("track " + t, Main.karts[1].finished && Main.karts[2].finished && Main.karts[3].finished);
		}
	}

	@Test
	public void rampLaunchesAJumpThatLandsOnTheRoad() {
		// Pixel (488, 104) is the centre of tile (30, 6), inside track 1's special group at column
		// 30, rows 3 to 8.
		Kart k = put(1, 30 * 16 + 8, 6 * 16 + 8, 0);
		k.update();
		assertTrue(k.jumping);
		assertEquals(100, k.velX);
		assertEquals(26, k.angle);
		k.posX = (32 * 16 + 8) << 5;
		k.update();
		assertTrue(k.landingPending);
		assertEquals(432, k.angle);
		assertTrue(k.verticalSpeed >= 16);
		for (int i = 0; i < 60 && k.jumping; i++) {
			k.velX = k.velY = 0;
			k.update();
		}
		assertFalse(k.jumping);
		assertEquals(452, k.angle);
	}

	@Test
	public void oilSpinsTheKartWhateverItSteers() {
		// Inside track 0's 2x2 special group at column 22, row 32.
		Kart k = put(0, 22 * 16 + 8, 33 * 16 + 8, 0);
		k.update();
		assertTrue(k.spinCooldown > 0);
		assertEquals(20, k.bumpCooldown);
		k.move(1);
		assertEquals(512 - 30, k.angle);
	}

	@Test
	public void bumperKicksOnlyKartsMovingItsWay() {
		Kart k = put(3, 3 * 16 + 8, 18 * 16 + 8, 128);
		k.velX = -64;
		k.velY = -64;
		k.update();
		assertEquals(-64, k.velX);
		k.velX = 0;
		k.update();
		assertEquals(400, k.velX);
		assertEquals(-200, k.velY);
		assertEquals(78, k.angle);
	}

	@Test
	public void wallBouncesAndGrassSlows() {
		Kart k = put(0, 18, 300, 256);
		k.velX = -256;
		k.move(0);
		assertTrue(k.velX > 0);
		assertEquals(8, k.waitTimer);

		// Pixel (500, 96) lies on track 0's first straight; (384, 300) is off-road inside the
		// loop.
		Kart road = put(0, 500, 96, 0), grass = Main.karts[2];
		grass.posX = 384 << 5;
		grass.posY = 300 << 5;
		grass.angle = 0;
		for (int i = 0; i < 60; i++) {
			road.move(0);
			grass.move(0);
		}
		assertTrue(road.velX > grass.velX + 20);
	}

	@Test
	public void aLapCountsOnlyWhenCrossingTheLineForward() {
		Kart k = put(0, 384 - 60, 96, 0);
		k.trackIndex = 100;
		k.tickCounter = 0;
		k.updateSector();
		assertEquals(0, k.lapCount);
		assertEquals(100, k.trackIndex);
		k.posX = (384 + 4) << 5;
		// An index just short of a lap, followed by a position just past waypoint 0, counts one
		// lap and sets progress to a full lap.
		k.trackIndex = Main.segmentsPerLap - 16;
		k.updateSector();
		assertEquals(1, k.lapCount);
		assertEquals(Main.segmentsPerLap, k.progress);
	}
}

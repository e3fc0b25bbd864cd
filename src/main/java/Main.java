/*
 * Runs a top-down kart race on a full-screen canvas: a 50 ms game loop switches between menu,
 * race, results, paused and challenge screens, advances the race under the canvas lock, and
 * repaints every few frames. Starting a race builds a 48x40 tile map and a distance-indexed
 * waypoint loop from fixed tables, places four karts on a grid, and records the player's keys
 * after a three-byte header, so the same race can be replayed from its saved random seeds. Karts
 * query the map, track lookups and angle helpers kept here. Options, best race times and best laps
 * persist in the "options" record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

public final class Main extends Canvas implements Runnable {
	/**
	 * The canvas created last; restoreDisplay uses it to show the game again.
	 */
	private static Main instance;
	private NetbabyGrandPrix midlet;

	// 1 MENU, 2 RACE, 3 RESULTS, 4 PAUSED, 5 CHALLENGE
	public static int state, nextState = 1;
	/**
	 * Highlighted menu row, reset to 0 on every screen change.
	 */
	private static int cursor;

	/**
	 * The track digit followed by the race time in ticks, set when the player finishes; track 0 in
	 * 1234 ticks gives "01234".
	 */
	public static String passcode;
	public static boolean soundEnabled;
	public static int selectedTrack, selectedDriver;
	public static String challengerName, playerName;
	/**
	 * Repaint every Nth frame of the 50 ms loop, in the race and elsewhere.
	 */
	public static int gameFrameSkip, menuFrameSkip;
	public static boolean usePreflippedTiles;
	public static String baseUrl, deviceInfo;
	public static Thread gameThread, challengeThread;
	public static boolean challengeRunning;

	/**
	 * Raw bytes of record 1, read by loadRecordStore and parsed by loadOptions.
	 */
	private static byte[] optionsData;
	public static int credits;
	// Best race time and best lap per track, in ticks
	public static int[] highScores = new int[6];
	public static int[] trackRecords = new int[6];

	/**
	 * Index 0 is the player's kart or its replay; startRace replaces the whole array.
	 */
	public static Kart[] karts = new Kart[4];
	/**
	 * Race ticks since startRace; the first 60 are the countdown.
	 */
	public static int tick;
	public static boolean raceStarted;
	public static int totalLaps = 3;
	public static boolean kartCollisions;
	/**
	 * Held keys as bits: 1 left, 2 right, 4 down; raceTick copies this into replayData each tick.
	 */
	public static int inputKeys;
	/**
	 * Top-left world pixel of the 176x144 race view.
	 */
	public static int cameraX, cameraY;
	/**
	 * lastLapTick is the tick the current lap began; raceTime is the finishing time in ticks, -1
	 * until kart 0 completes totalLaps; finishWait counts ticks after kart 0 is finished.
	 */
	private static int lastLapTick, raceBestLap, raceTime, finishWait, position;
	private static boolean newRecord;

	// 48x40 tiles of 16 px: bits 0-7 the tile image, bit 8 the same tile mirrored
	private static short[] map = new short[48 * 40];
	/**
	 * Triples of x, y and the distance in pixels from waypoint 0 along the loop, built by
	 * buildTrack.
	 */
	public static short[] waypoints;
	/**
	 * segmentsPerLap is the loop length in pixels, so track indexes run from 0 up to it.
	 */
	public static int waypointCount, segmentsPerLap, aiTopSpeed;

	// Waypoint loops in pixels (x, y), waypoint 0 on the start line
	private final static short[][] TRACK_POINTS = {
		{ 384, 96, 624, 96, 680, 152, 680, 496, 624, 552, 144, 552, 88, 496, 88, 152, 144, 96 },
		{ 384, 96, 672, 96, 672, 320, 448, 320, 448, 544, 96, 544, 96, 96 },
		{ 448, 552, 112, 552, 112, 320, 320, 96, 656, 96, 656, 552 },
		{ 320, 96, 688, 96, 688, 544, 448, 544, 448, 352, 256, 352, 256, 544, 96, 544, 96, 96 },
		{ 288, 96, 544, 96, 672, 240, 672, 480, 544, 560, 224, 560, 96, 432, 96, 224, 224, 96 },
		{ 352, 104, 608, 104, 680, 176, 680, 480, 608, 552, 208, 552, 88, 432, 88, 176, 160, 104 }
	};
	// Special tiles as (id, column, row, width, height)
	private final static short[][] TRACK_TILES = {
		{ 57, 22, 32, 2, 2 },
		{ 4, 30, 3, 1, 6, 48, 36, 3, 1, 6 },
		{ 7, 16, 32, 1, 5, 66, 4, 24, 6, 2 },
		{ 79, 3, 18, 1, 2, 78, 8, 12, 1, 2 },
		{ 95, 39, 18, 1, 2, 94, 44, 24, 1, 2, 338, 24, 32, 1, 6 },
		{ 355, 30, 4, 1, 5, 58, 26, 32, 1, 2, 82, 18, 32, 2, 2 }
	};

	// 32 headings of (128 cos, -128 sin), 11.25 degrees apart
	public final static short[] directionTable = { 128, 0, 126, -25, 118, -49, 106, -71, 91, -91, 71, -106,
			49, -118, 25, -126, 0, -128, -25, -126, -49, -118, -71, -106, -91, -91, -106, -71, -118, -49,
			-126, -25, -128, 0, -126, 25, -118, 49, -106, 71, -91, 91, -71, 106, -49, 118, -25, 126, 0, 128,
			25, 126, 49, 118, 71, 106, 91, 91, 106, 71, 118, 49, 126, 25 };

	public static Image[] kartImages = new Image[4];
	public static Image shadowImage;
	/**
	 * tiles is a 256x256 sheet of 16 px tiles; tile id t sits at column t & 15, row t >> 4, so id
	 * 57 is at column 9, row 3. flippedTiles is the same sheet mirrored, which puts that column at
	 * 15 - 9 = 6.
	 */
	private static Image tiles, flippedTiles, babyImage;

	/**
	 * MIDI note numbers passed to playSound.
	 */
	public static int landingSound = 48, skidSound = 40, bounceSound = 72;

	/**
	 * Bytes 0-2 hold track, driver and chase flag; each later byte is one tick's inputKeys, so at
	 * most 5997 ticks are recorded.
	 */
	public static byte[] replayData = new byte[6000];
	private static int replayPosition, replayLength;
	/**
	 * Each kart's random seed from the last new race, reused on replay.
	 */
	private static int[] seedTimes = new int[4];

	/**
	 * chaseMode 0 means no baby, 1 lying free, 2 carried by kart chaseKartIndex, 3 running toward
	 * chaseTargetX/Y; chaseX and chaseY are in 1/32 px.
	 */
	public static int chaseMode, chaseX, chaseY;
	public static int chaseKartIndex, chaseWaypoint, chaseTargetX, chaseTargetY;

	/**
	 * 0 when the last challenge send succeeded; paint shows the outcome on screen 5.
	 */
	private static int challengeResult;
	// Offers OK on the number box only while it holds a number
	public final static Runnable challengeTask = new Runnable() {
		// Polls every 200 ms until restoreDisplay clears challengeRunning, so the command follows
		// the box's text within that delay.
		public void run() {
			while (challengeRunning) {
				if (ChallengeScreen.menu.size() > 0) {
					ChallengeScreen.menu.addCommand(ChallengeScreen.okCommand);
				} else {
					ChallengeScreen.menu.removeCommand(ChallengeScreen.okCommand);
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
		}
	};

	/**
	 * Loads the sprite and tile images; an IOException skips the remaining loads.
	 * usePreflippedTiles is read only here, so it must already be set for drawRace's mirrored path
	 * to find flippedTiles.
	 */
	public Main(NetbabyGrandPrix midlet) {
		this.midlet = midlet;
		instance = this;
		setFullScreenMode(true);
		try {
			tiles = Image.createImage("/tiles.png");
			for (int i = 0; i < 4; i++) {
				kartImages[i] = Image.createImage("/kart" + i + ".png");
			}
			shadowImage = Image.createImage("/shadow.png");
			babyImage = Image.createImage("/baby.png");
		} catch (IOException e) {
		}
		if (usePreflippedTiles) {
			// Mirrors the whole sheet once, so column c lands at column 15 - c.
			flippedTiles = Image.createImage(256, 256);
			DirectUtils.getDirectGraphics(flippedTiles.getGraphics()).drawImage(tiles, 0, 0, 0,
					DirectGraphics.FLIP_HORIZONTAL);
		}
	}

	public final static String detectDevice() {
		return System.getProperty("microedition.platform");
	}

	/**
	 * Returns true when record 1 of the named store exists; a missing store throws and yields
	 * false, as on first start.
	 */
	public final static boolean loadRecordStore(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			optionsData = rs.getRecord(1);
			rs.closeRecordStore();
			return optionsData != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads fields in exactly the order saveOptions writes them, so a change to one must be made
	 * in the other. Data ending early stops at the failing field: earlier fields keep their new
	 * values, later ones their old.
	 */
	public final static void loadOptions() {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(optionsData));
			soundEnabled = in.readBoolean();
			selectedTrack = in.readByte();
			selectedDriver = in.readByte();
			challengerName = in.readUTF();
			credits = in.readInt();
			for (int i = 0; i < 6; i++) {
				highScores[i] = in.readInt();
			}
			for (int i = 0; i < 6; i++) {
				trackRecords[i] = in.readInt();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Writes all options and both record tables, creating the store on first use; the first
	 * addRecord gets id 1, which later calls overwrite. Any failure is swallowed.
	 */
	private static void saveOptions() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(soundEnabled);
			out.writeByte(selectedTrack);
			out.writeByte(selectedDriver);
			out.writeUTF(challengerName);
			out.writeInt(credits);
			for (int i = 0; i < 6; i++) {
				out.writeInt(highScores[i]);
			}
			for (int i = 0; i < 6; i++) {
				out.writeInt(trackRecords[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("options", true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * 6000 ticks of 50 ms, shown as 5:00.0, so a race under five minutes sets a record.
	 */
	public final static void resetHighScores() {
		for (int i = 0; i < 6; i++) {
			highScores[i] = 6000;
		}
	}

	/**
	 * 2000 ticks, shown as 1:40.0.
	 */
	public final static void resetTrackRecord(int t) {
		trackRecords[t] = 2000;
	}

	public final static void setCredits(int n) {
		credits = n;
	}

	/**
	 * Pauses only during a race; music stops in any state.
	 */
	public final void pause() {
		if (state == 2) {
			nextState = 4;
		}
		MusicPlayer.stopTrack(0);
	}

	/**
	 * Ends challengeTask's polling loop and shows the game canvas again.
	 */
	public final static void restoreDisplay() {
		challengeRunning = false;
		Display.getDisplay(instance.midlet).setCurrent(instance);
	}

	/**
	 * Loads the MIDI resource named by id; id 3 reads /3.mid.
	 */
	public final static InputStream openMusicStream(boolean midi, int id) {
		return Main.class.getResourceAsStream("/" + id + ".mid");
	}

	private static void startMusic() {
		if (soundEnabled) {
			if (MusicPlayer.player == null) {
				MusicPlayer.loadMusic();
			}
			MusicPlayer.playTrack(0);
		}
	}

	/**
	 * Plays a MIDI note number for 80 ms at volume 60 when sound is on; a device error is ignored.
	 */
	public final static void playSound(int note) {
		if (soundEnabled) {
			try {
				Manager.playTone(note, 80, 60);
			} catch (MediaException e) {
			}
		}
	}

	/**
	 * Game loop of 50 ms frames. Screen changes and race ticks run under the canvas lock, which
	 * the synchronized key handlers share, so input never lands halfway through a tick.
	 */
	public final void run() {
		int frame = 0;
		while (true) {
			long start = System.currentTimeMillis();
			synchronized (this) {
				if (nextState != state) {
					// Entering the menu or results starts music; entering screen 5 sends the
					// challenge once, with the entry box's text and the current passcode.
					if (nextState == 1 || nextState == 3) {
						startMusic();
					}
					if (nextState == 5) {
						challengeResult = ChallengeScreen.sendChallenge(ChallengeScreen.menu.getString(), passcode);
					}
					cursor = 0;
					state = nextState;
				}
				if (state == 2) {
					raceTick();
				}
			}
			frame++;
			// Paints every gameFrameSkip-th frame in the race and every menuFrameSkip-th
			// elsewhere; a menuFrameSkip of 2 repaints every 100 ms.
			if (frame % (state == 2 ? gameFrameSkip : menuFrameSkip) == 0) {
				repaint();
			}
			// Sleeps for what is left of the 50 ms; a frame that overruns starts the next one at
			// once.
			long wait = 50 - (System.currentTimeMillis() - start);
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	// Keys 2, 4, 6, 8 and 5 steer like the arrows and FIRE
	private int action(int keyCode) {
		switch (keyCode) {
		case KEY_NUM2:
			return UP;
		case KEY_NUM4:
			return LEFT;
		case KEY_NUM6:
			return RIGHT;
		case KEY_NUM8:
			return DOWN;
		case KEY_NUM5:
			return FIRE;
		}
		try {
			return getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	/**
	 * Only left, right and down have bits; up maps to 0.
	 */
	private static int keyBit(int action) {
		return action == LEFT ? 1 : action == RIGHT ? 2 : action == DOWN ? 4 : 0;
	}

	/**
	 * In a race, FIRE pauses and other keys steer only while kart 0 is player-driven (state 1, not
	 * a replay). Any key resumes a pause or leaves the challenge screen for the results.
	 */
	protected final synchronized void keyPressed(int keyCode) {
		int a = action(keyCode);
		if (state == 2) {
			if (a == FIRE) {
				pause();
			} else if (karts[0].state == 1) {
				inputKeys |= keyBit(a);
			}
		} else if (state == 4) {
			nextState = 2;
		} else if (state == 5) {
			nextState = 3;
		} else if (state == 1 || state == 3) {
			int items = state == 1 ? 6 : 3;
			if (a == UP) {
				// Adds items - 1 instead of subtracting, so the cursor wraps without going
				// negative: from 0 in the menu it goes to 5.
				cursor = (cursor + items - 1) % items;
			} else if (a == DOWN) {
				cursor = (cursor + 1) % items;
			} else if (a == FIRE) {
				select();
			}
		}
	}

	/**
	 * Clears the key's bit in any state.
	 */
	protected final synchronized void keyReleased(int keyCode) {
		inputKeys &= ~keyBit(action(keyCode));
	}

	/**
	 * Results rows are replay, challenge and menu. Menu rows are race, chase, track, driver, sound
	 * and exit; cursor 0 or 1 doubles as the chase flag. Every other menu change is saved at once.
	 */
	private void select() {
		if (state == 3) {
			if (cursor == 0) {
				startRace(true, 0);
			} else if (cursor == 1) {
				ChallengeScreen.openChallengeEntry();
			} else {
				nextState = 1;
			}
			return;
		}
		switch (cursor) {
		case 0:
		case 1:
			startRace(false, cursor);
			return;
		case 2:
			selectedTrack = (selectedTrack + 1) % 6;
			break;
		case 3:
			selectedDriver = (selectedDriver + 1) % 4;
			break;
		case 4:
			soundEnabled = !soundEnabled;
			if (soundEnabled) {
				startMusic();
			} else {
				MusicPlayer.stopTrack(0);
			}
			break;
		case 5:
			saveOptions();
			midlet.notifyDestroyed();
			return;
		}
		saveOptions();
	}

	// Sets up a race from the menu's options, or replays the last one from its header
	static void startRace(boolean replay, int chase) {
		// A replay keeps the header and replayLength of the last race, so it repeats the same
		// track, drivers, chase flag and inputs.
		if (!replay) {
			replayData[0] = (byte) selectedTrack;
			replayData[1] = (byte) selectedDriver;
			replayData[2] = (byte) chase;
			replayLength = 3;
		}
		buildTrack(replayData[0]);
		MusicPlayer.stopTrack(0);
		chaseMode = 0;
		karts = new Kart[4];
		// Grid geometry in pixels, from waypoint 0 toward waypoint 1; on track 0 that is dx 240,
		// dy 0, length 240.
		int x = waypoints[0], y = waypoints[1], dx = waypoints[3] - x, dy = waypoints[4] - y;
		int length = sqrt(dx * dx + dy * dy);
		// Rounds the 32-step heading to 16 steps; & 15 turns 32 into 0.
		int heading = (angleTo(dx, dy) + 1) >> 1 & 15;
		// A 2x2 grid behind waypoint 0, facing waypoint 1
		for (int i = 0; i < 4; i++) {
			// Rows 20 and 52 px back, 14 px to either side. On track 0, kart 0 starts at (364,
			// 82), kart 1 at (364, 110) and karts 2 and 3 at x 332.
			int back = 20 + (i >> 1) * 32, side = (i & 1) == 0 ? -14 : 14;
			Kart k = karts[i] = new Kart();
			// Each kart gets the next driver after the selected one, wrapping at 4.
			k.init(x - (dx * back + dy * side) / length, y - (dy * back - dx * side) / length, heading,
					(byte) ((replayData[1] + i) % 4));
			// A replay reseeds each kart's random with the seed it had, so the AI repeats its
			// moves.
			if (replay) {
				k.seedTime = seedTimes[i];
				k.random.setSeed(seedTimes[i]);
			} else {
				seedTimes[i] = k.seedTime;
			}
			// Kart 0 is player-driven (1) or replayed (3); kart 3 takes state 5, and karts 1 and 2
			// take state 2.
			k.setState(i == 0 ? (replay ? 3 : 1) : i == 3 ? 5 : 2);
		}
		tick = 0;
		raceStarted = false;
		kartCollisions = true;
		inputKeys = 0;
		// The first lap is timed from tick 60, when the countdown ends.
		lastLapTick = 60;
		raceBestLap = 0;
		raceTime = -1;
		finishWait = 0;
		position = 1;
		newRecord = false;
		// Chase races put the baby on waypoint 1, in 1/32 px.
		if (replayData[2] == 1) {
			chaseMode = 1;
			chaseX = waypoints[3] << 5;
			chaseY = waypoints[4] << 5;
		}
		nextState = 2;
	}

	// One race tick: 60 ticks of countdown, then every kart thinks and moves
	static void raceTick() {
		// During ticks 0-59 karts still run update; only think waits.
		raceStarted = tick >= 60;
		if (raceStarted) {
			// Records one byte per tick while the player drives and the buffer has room.
			if (karts[0].state == 1 && replayLength < replayData.length) {
				replayData[replayLength++] = (byte) inputKeys;
			}
			for (int i = 0; i < 4; i++) {
				karts[i].think();
			}
		}
		// Centres the view on kart 0 and clamps it inside the 768x640 world: a kart at x 700 gives
		// 612, clamped to 592. It uses the position from before this tick's update calls.
		cameraX = Math.max(0, Math.min(768 - 176, (karts[0].posX >> 5) - 88));
		cameraY = Math.max(0, Math.min(640 - 144, (karts[0].posY >> 5) - 72));
		for (int i = 0; i < 4; i++) {
			karts[i].update();
		}
		// A carried baby follows its kart exactly.
		if (chaseMode == 2) {
			chaseX = karts[chaseKartIndex].posX;
			chaseY = karts[chaseKartIndex].posY;
		} else if (chaseMode == 3) {
			// A running baby moves 64 units (2 px) per tick straight at its target: with dx 300
			// and dy 400, d is 500 and it steps 38 and 51. Within one step it snaps onto the
			// target and lies free again.
			int dx = (chaseTargetX << 5) - chaseX, dy = (chaseTargetY << 5) - chaseY;
			int d = sqrt(dx * dx + dy * dy);
			if (d <= 64) {
				chaseX = chaseTargetX << 5;
				chaseY = chaseTargetY << 5;
				setChaseState(1);
			} else {
				chaseX += dx * 64 / d;
				chaseY += dy * 64 / d;
			}
		}
		// Position is one plus the number of AI karts further along than kart 0.
		if (raceTime < 0) {
			position = 1;
			for (int i = 1; i < 4; i++) {
				if (karts[i].progress > karts[0].progress) {
					position++;
				}
			}
			// The finish time excludes the 60-tick countdown; a time faster than the track's best
			// race is stored and saved.
			if (karts[0].lapCount >= totalLaps) {
				raceTime = tick - 60;
				int t = replayData[0];
				if (raceTime < highScores[t]) {
					highScores[t] = raceTime;
					newRecord = true;
					saveOptions();
				}
				passcode = "" + t + raceTime;
			}
		} else if (karts[0].finished && ++finishWait == 40) {
			nextState = 3;
		}
		tick++;
	}

	/**
	 * Lap time is the ticks since the previous lap, or since tick 60 for the first. It updates the
	 * race best, and a time under the track record is saved.
	 */
	public final static void onPlayerLap() {
		int lap = tick - lastLapTick;
		lastLapTick = tick;
		if (raceBestLap == 0 || lap < raceBestLap) {
			raceBestLap = lap;
		}
		int t = replayData[0];
		if (lap < trackRecords[t]) {
			trackRecords[t] = lap;
			newRecord = true;
			saveOptions();
		}
	}

	private static void buildTrack(int t) {
		short[] points = TRACK_POINTS[t];
		waypointCount = points.length / 2;
		waypoints = new short[waypointCount * 3];
		// d accumulates segment lengths, the closing segment included. Track 1 gives cumulative
		// distances 0, 288, 512, 736, 960, 1312 and 1760, and a lap of 2048.
		int d = 0;
		for (int i = 0; i < waypointCount; i++) {
			int j = (i + 1) % waypointCount;
			waypoints[i * 3] = points[i * 2];
			waypoints[i * 3 + 1] = points[i * 2 + 1];
			waypoints[i * 3 + 2] = (short) d;
			int dx = points[j * 2] - points[i * 2], dy = points[j * 2 + 1] - points[i * 2 + 1];
			d += sqrt(dx * dx + dy * dy);
		}
		segmentsPerLap = d;
		aiTopSpeed = d;
		for (int r = 0; r < 40; r++) {
			for (int c = 0; c < 48; c++) {
				short v = 0;
				// Border tiles are walls (2); inner tiles are road (1) or off-road (0).
				if (r == 0 || c == 0 || r == 39 || c == 47) {
					v = 2;
				} else {
					int px = c * 16 + 8, py = r * 16 + 8;
					// Road where the tile's centre is within 40 px of a segment of the loop
					for (int i = 0; v == 0 && i < waypointCount; i++) {
						int j = (i + 1) % waypointCount;
						long ax = points[i * 2], ay = points[i * 2 + 1];
						long bx = points[j * 2] - ax, by = points[j * 2 + 1] - ay;
						// dot projects the centre onto the segment. Before the segment's start it
						// measures to the start point, past its end to the end point, and
						// otherwise takes the perpendicular distance as cross squared over the
						// squared length. Longs hold the products.
						long dot = (px - ax) * bx + (py - ay) * by, length = bx * bx + by * by;
						long squared;
						if (dot < 0) {
							squared = (px - ax) * (px - ax) + (py - ay) * (py - ay);
						} else if (dot > length) {
							squared = (px - ax - bx) * (px - ax - bx) + (py - ay - by) * (py - ay - by);
						} else {
							long cross = (px - ax) * by - (py - ay) * bx;
							squared = cross * cross / length;
						}
						if (squared <= 40 * 40) {
							v = 1;
						}
					}
				}
				map[r * 48 + c] = v;
			}
		}
		// Groups of five overwrite tiles; ids above 255 carry bit 8, so 338 draws tile 82
		// mirrored.
		short[] special = TRACK_TILES[t];
		for (int i = 0; i < special.length; i += 5) {
			for (int r = 0; r < special[i + 4]; r++) {
				for (int c = 0; c < special[i + 3]; c++) {
					map[(special[i + 2] + r) * 48 + special[i + 1] + c] = special[i];
				}
			}
		}
	}

	// The point index pixels along the loop: {x, y, 3 * the waypoint that starts its segment}
	public final static int[] trackPoint(int index, int sector) {
		// Wraps index into 0 to segmentsPerLap - 1, negative input included.
		index %= segmentsPerLap;
		if (index < 0) {
			index += segmentsPerLap;
		}
		// sector is a hint equal to 3 times a waypoint; a hint past the index restarts at waypoint
		// 0, and the loop then walks forward.
		int w = sector / 3;
		if (w >= waypointCount || waypoints[w * 3 + 2] > index) {
			w = 0;
		}
		// waypoints[w * 3 + 5] is the start distance of waypoint w + 1.
		while (w + 1 < waypointCount && waypoints[w * 3 + 5] <= index) {
			w++;
		}
		int n = (w + 1) % waypointCount;
		int start = waypoints[w * 3 + 2];
		// The last segment ends at the lap length, back at waypoint 0. On track 1, index 600 falls
		// on waypoint 2 (start 512, length 224), giving x 672 - 224 * 88 / 224 = 584 and y 320.
		int length = (n == 0 ? segmentsPerLap : waypoints[n * 3 + 2]) - start;
		int[] p = new int[3];
		p[0] = waypoints[w * 3] + (waypoints[n * 3] - waypoints[w * 3]) * (index - start) / length;
		p[1] = waypoints[w * 3 + 1] + (waypoints[n * 3 + 1] - waypoints[w * 3 + 1]) * (index - start) / length;
		p[2] = w * 3;
		return p;
	}

	// Looks forward only, so that a lower index than before means a new lap
	public final static int[] findTrackPosition(int x, int y, int sector, int trackIndex) {
		// Stays {-1, sector} if no sample lies within 48 px.
		int[] found = { -1, sector };
		int best = 48 * 48 + 1;
		// Samples 21 points 8 px apart over the next 160 px of track, passing each sample's sector
		// on as the next hint.
		for (int i = trackIndex; i <= trackIndex + 160; i += 8) {
			int[] p = trackPoint(i, sector);
			int d = (p[0] - x) * (p[0] - x) + (p[1] - y) * (p[1] - y);
			if (d < best) {
				best = d;
				// The returned index is wrapped into one lap.
				found[0] = i % segmentsPerLap;
				found[1] = p[2];
			}
			sector = p[2];
		}
		return found;
	}

	/**
	 * Pixels outside the 768x640 world read as wall.
	 */
	private static int mapValue(int x, int y) {
		if (x < 0 || y < 0 || x >= 768 || y >= 640) {
			return 2;
		}
		return map[(y >> 4) * 48 + (x >> 4)];
	}

	/**
	 * Kart positions are in 1/32 px, hence the >> 5; dx and dy are pixel offsets.
	 */
	public final static int tileAt(Kart k, int dx, int dy) {
		return mapValue((k.posX >> 5) + dx, (k.posY >> 5) + dy);
	}

	/**
	 * Gives 100 for a wall, 1 for off-road unless jumping, and 0 for road and special tiles.
	 */
	public final static int checkCollision(int x, int y, int dx, int dy, boolean jumping) {
		int v = mapValue(x + dx, y + dy);
		return v == 2 ? 100 : v == 0 && !jumping ? 1 : 0;
	}

	/**
	 * A bumpCooldown above 0 blocks the effect; granting it sets the cooldown to 20.
	 */
	public final static boolean tileEffectReady(Kart k) {
		if (k.bumpCooldown > 0) {
			return false;
		}
		k.bumpCooldown = 20;
		return true;
	}

	/**
	 * Picks the heading whose vector has the largest dot product with (dx, dy), the nearest of the
	 * 32 directions. y grows downward, so (0, -10) gives heading 8.
	 */
	public final static int angleTo(int dx, int dy) {
		int best = 0, bestDot = Integer.MIN_VALUE;
		for (int h = 0; h < 32; h++) {
			int dot = directionTable[h * 2] * dx + directionTable[h * 2 + 1] * dy;
			if (dot > bestDot) {
				bestDot = dot;
				best = h;
			}
		}
		return best;
	}

	/**
	 * Integer square root by the bit-pair method, rounded down; sqrt(57600) is 240.
	 */
	public final static int sqrt(int n) {
		int r = 0;
		for (int bit = 1 << 30; bit > 0; bit >>= 2) {
			if (n >= r + bit) {
				n -= r + bit;
				r = (r >> 1) + bit;
			} else {
				r >>= 1;
			}
		}
		return r;
	}

	public final static int randomInt(Random r, int n) {
		return r.nextInt() % n;
	}

	/**
	 * Angles run 0 to 511 per turn; & 511 wraps both ways, so 10 - 30 gives 492.
	 */
	public final static void rotateKart(Kart k, int d) {
		k.angle = (short) ((k.angle + d) & 511);
	}

	public final static void setKartAngle(Kart k, int a) {
		k.angle = (short) (a & 511);
	}

	public final static void pushKart(Kart k, int vx, int vy) {
		k.velX = vx;
		k.velY = vy;
	}

	/**
	 * Sets the vertical speed only while bounceTimer is below 8.
	 */
	public final static void wiggleKart(Kart k, int n) {
		if (k.bounceTimer < 8) {
			k.verticalSpeed = n;
		}
	}

	/**
	 * Returns s with the sign of d, or 0.
	 */
	public final static int bumpForce(int d, int s) {
		return d > 0 ? s : d < 0 ? -s : 0;
	}

	// Frames 0-8 stand left to right; directions 9-15 draw frame 16 - d of the mirrored strip
	public final static int spriteOffsetX(int x, int d) {
		// Frames are 28 px wide: direction 3 draws at x - 84 and direction 10 at x - 336.
		return d > 8 ? x - 28 * (d + 2) : x - 28 * d;
	}

	public final static int spriteTransform(int d) {
		return d > 8 ? DirectGraphics.FLIP_HORIZONTAL : 0;
	}

	/**
	 * Swaps in a replay buffer and its read position; replayLength still bounds reading.
	 */
	public final static void resetReplay(byte[] data, int position) {
		replayData = data;
		replayPosition = position;
	}

	/**
	 * Past the recorded length, a replayed kart gets no keys.
	 */
	public final static int nextReplayInput() {
		return replayPosition < replayLength ? replayData[replayPosition++] : 0;
	}

	/**
	 * Taking the baby slows its holder for 60 ticks.
	 */
	public final static void setChaseState(int s) {
		chaseMode = s;
		if (s == 2) {
			karts[chaseKartIndex].slowdownTicks = 60;
		}
	}

	/**
	 * Wraps the waypoint index into the loop.
	 */
	public final static void setChaseTarget(int w) {
		chaseWaypoint = w % waypointCount;
	}

	// Ticks of 50 ms as m:ss.d
	private static String time(int ticks) {
		// Two ticks per tenth: 1234 ticks is 617 tenths, printed as 1:01.7.
		int tenths = ticks / 2;
		int s = tenths / 10 % 60;
		return tenths / 600 + (s < 10 ? ":0" : ":") + s + '.' + tenths % 10;
	}

	/**
	 * Centres text on the 176 px wide screen.
	 */
	private static void text(Graphics g, String s, int y) {
		g.drawString(s, 88, y, Graphics.TOP | Graphics.HCENTER);
	}

	private final static String[] PLACES = { "1st", "2nd", "3rd", "4th" };

	/**
	 * Clears the 176x220 screen, then draws the race or the current menu screen, with the cursor
	 * row in yellow.
	 */
	protected final void paint(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		if (state == 2 || state == 4) {
			drawRace(g);
			return;
		}
		String[] items = null;
		g.setColor(0xffffff);
		if (state == 1) {
			text(g, "Netbaby Grand Prix", 8);
			items = new String[] { "Race", "Chase", "Track: " + selectedTrack,
					"Driver: " + RacerNames.names[selectedDriver], soundEnabled ? "Sound: On" : "Sound: Off", "Exit" };
			text(g, "Best race " + time(highScores[selectedTrack]), 170);
			text(g, "Best lap " + time(trackRecords[selectedTrack]), 188);
		} else if (state == 3) {
			text(g, playerName, 8);
			// PLACES is indexed by position, which runs from 1 to 4.
			text(g, PLACES[position - 1] + "  " + time(raceTime), 26);
			text(g, "Best lap " + time(raceBestLap), 44);
			if (newRecord) {
				text(g, "New record", 62);
			}
			// The chase result depends on who holds the baby at the end.
			if (replayData[2] == 1) {
				text(g, chaseMode == 2 && chaseKartIndex == 0 ? "You caught the baby" : "The baby got away", 80);
			}
			items = new String[] { "Replay", "Challenge", "Menu" };
		} else if (state == 5) {
			text(g, challengeResult == 0 ? "Challenge sent" : "Sending failed", 90);
		}
		for (int i = 0; items != null && i < items.length; i++) {
			g.setColor(i == cursor ? 0xffff00 : 0xffffff);
			text(g, items[i], (state == 1 ? 40 : 110) + i * 18);
		}
	}

	/**
	 * Draws only the tiles that touch the view, each clipped to its 16 px cell; the race view
	 * starts 30 px down, under the status bar. With cameraX 592 that is columns 37 to 47, the last
	 * in the map.
	 */
	private void drawRace(Graphics g) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		for (int r = cameraY >> 4; r <= (cameraY + 143) >> 4; r++) {
			for (int c = cameraX >> 4; c <= (cameraX + 175) >> 4; c++) {
				int v = map[r * 48 + c], t = v & 255;
				// ty shifts the sheet up by the tile's row so that row sits inside the clip.
				int x = (c << 4) - cameraX, y = (r << 4) - cameraY + 30, ty = y - ((t >> 4) << 4);
				g.setClip(x, y, 16, 16);
				if ((v & 256) == 0) {
					g.drawImage(tiles, x - ((t & 15) << 4), ty, 0);
				} else if (usePreflippedTiles) {
					g.drawImage(flippedTiles, x - ((15 - (t & 15)) << 4), ty, 0);
				} else {
					dg.drawImage(tiles, x - ((15 - (t & 15)) << 4), ty, 0, DirectGraphics.FLIP_HORIZONTAL);
				}
			}
		}
		g.setClip(0, 30, 176, 144);
		// All shadows go first, so no shadow covers a kart.
		for (int i = 0; i < 4; i++) {
			karts[i].drawShadow(g);
		}
		for (int i = 0; i < 4; i++) {
			karts[i].drawSprite(g, dg);
		}
		g.setClip(0, 30, 176, 144);
		if (chaseMode != 0) {
			// The baby is drawn 8 px left of and above its point, converted from 1/32 px to screen
			// pixels.
			g.drawImage(babyImage, (chaseX >> 5) - cameraX - 8, (chaseY >> 5) - cameraY + 22, 0);
		}
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		// The status bars cover the parts of tiles that spill past the view.
		g.fillRect(0, 0, 176, 30);
		g.fillRect(0, 174, 176, 46);
		g.setColor(0xffffff);
		// The lap number is capped at totalLaps after the finish.
		g.drawString("Lap " + Math.min(karts[0].lapCount + 1, totalLaps) + '/' + totalLaps, 4, 8, 0);
		// The clock runs from tick 60 until the finish time is set.
		text(g, time(raceTime < 0 ? Math.max(0, tick - 60) : raceTime), 8);
		g.drawString(PLACES[position - 1], 172, 8, Graphics.TOP | Graphics.RIGHT);
		// Kart 0's driver, taken from the race header.
		g.drawString(RacerNames.names[replayData[1]], 4, 180, 0);
		if (chaseMode != 0) {
			g.drawString(chaseMode == 1 ? "Baby free" : chaseMode == 3 ? "Baby running"
					: chaseKartIndex == 0 ? "You have the baby"
					: RacerNames.names[(replayData[1] + chaseKartIndex) % 4] + " has it", 4, 198, 0);
		}
		if (state == 4) {
			text(g, "Paused", 90);
		} else if (!raceStarted) {
			// Countdown digits 3, 2 and 1 for ticks 0-19, 20-39 and 40-59.
			text(g, String.valueOf(3 - tick / 20), 90);
		}
	}
}

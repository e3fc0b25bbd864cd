/*
 * Models one racing kart: position and velocity in 1/32-pixel fixed point, a heading angle, jump
 * and bounce state, and lap progress along the track. think turns human keys, recorded replay
 * input, waypoint steering or guide-point steering into velocity, mostly through move. update
 * applies that velocity, reacts to the tile under the kart, pushes nearby karts apart and caches
 * screen and clip coordinates. drawShadow and drawSprite paint from that cache, so they show the
 * state from the last update. Shared data such as the karts array, waypoints, camera and sounds
 * lives in static Main fields.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Kart {
	public int state;
	public int posX;
	public int posY;
	public int velX = 0;
	public int velY = 0;
	/**
	 * Heading value: angle >> 4 gives the 32-step direction used for steering, and angle >> 5 the
	 * sprite direction.
	 */
	public short angle = 0;
	public boolean skipMove = false;
	/**
	 * Height above the ground in quarter pixels; update draws the kart bounceTimer >> 2 pixels
	 * higher.
	 */
	public int bounceTimer = 0;
	public int verticalSpeed = 0;
	private byte spriteIndex;
	public boolean onScreen = false;
	public boolean hidden = false;
	private boolean hasDrawPos = false;
	public boolean jumping = false;

	public boolean landingPending = false;
	public short screenX;
	public int frameIndex;
	public short screenY;
	private short shadowX;
	private short shadowY;

	private short clipX;

	private short clipY;
	private short clipRight;
	private short clipBottom;
	private short clipWidth;
	private short clipHeight;
	/**
	 * Counts down once per update; while it is nonzero, move pulls velocity toward the heading by
	 * 1/35 instead of 1/40.
	 */
	public short bumpCooldown = 0;
	/**
	 * While above zero, move rotates the kart by -30 each call and ignores the steering keys.
	 */
	public short spinCooldown = 0;
	public short frameCounter = 0;
	/**
	 * trackIndex plus lapBonus, so karts on later laps compare higher; -1 until the first sector
	 * update.
	 */
	public int progress = -1;
	public int lapCount = 0;
	public int lapBonus = 0;
	public int waitTimer = 0;
	public int tickCounter;
	public int sector;
	public int trackIndex;
	public int direction;
	public Random random;
	private int wobbleX; // random steering offset for the AI
	private int wobbleY;
	public boolean finished = false;
	/**
	 * Counts move calls after the last lap: the first 10 force no action, and later calls force
	 * the brake bit 4.
	 */
	public int stuckCounter = 0;
	public int maxSpeed;
	public int targetWaypoint;
	public int targetX;
	public int targetY;

	public int seedTime;
	public boolean isChasing;
	/**
	 * While positive, move halves the velocity on each call and then decrements it.
	 */
	public int slowdownTicks;
	public int chaseTimer;

	/**
	 * Positions and angle are kept in 1/32 units: init(10, 20, 3, sprite) gives posX 320,
	 * posY 640, angle 96. Each kart seeds its own Random from the clock plus its sprite index,
	 * so karts set up in the same millisecond still differ.
	 */
	public final void init(int x, int y, int heading, byte sprite) {
		isChasing = false;
		posX = x << 5;
		posY = y << 5;
		angle = (short) (heading << 5);
		spriteIndex = sprite;
		chaseTimer = 0;
		slowdownTicks = 0;
		random = new Random();
		seedTime = (int) System.currentTimeMillis() + sprite;
		random.setSeed(seedTime);
	}

	public final void update() {
		// In chase mode 1 every kart records its own array index in Main.chaseKartIndex. When it
		// is within 14 tiles of the chase point on both axes, it starts chasing for 40 ticks plus
		// a random amount.
		if (Main.chaseMode == 1) {
			int tileX = posX >> 5;
			int tileY = posY >> 5;
			int chaseTileX = Main.chaseX >> 5;
			int chaseTileY = Main.chaseY >> 5;

			for (int i = 0; i < Main.karts.length; i++) {
				if (Main.karts[i] == null) {
					continue;
				}

				if (Main.karts[i] == this) {
					Main.chaseKartIndex = i;
				}
			}

			if (Math.abs(tileX - chaseTileX) < 14 && Math.abs(tileY - chaseTileY) < 14) {
				isChasing = true;
				chaseTimer = Math.abs(Main.randomInt(random, 90)) + 40;
				Main.setChaseState(2);
			}
		}
		// Only karts other than karts[0] count down a chase. When it ends, a new chase point is
		// set at this kart's position with its fraction dropped.
		if (Main.karts[0] != this) {
			if (isChasing) {
				chaseTimer--;
				if (chaseTimer < 0) {
					isChasing = false;
					Main.setChaseTarget(sector / 3 + 1);

					Main.chaseX = ((posX >> 5) << 5);
					Main.chaseY = ((posY >> 5) << 5);
					Main.chaseTargetX = Main.waypoints[Main.chaseWaypoint * 3];
					Main.chaseTargetY = Main.waypoints[Main.chaseWaypoint * 3 + 1];
					Main.setChaseState(3);
				}
			}
		}

		// Simple gravity: from verticalSpeed 0 and bounceTimer 4, one frame gives speed -2 and
		// timer 2. The next gives speed -4 and timer -2, which triggers a rebound.
		verticalSpeed -= 2;
		bounceTimer += verticalSpeed;

		if (bounceTimer < 0) {
			if (jumping && landingPending) {
				jumping = false;
				landingPending = false;
				// Back to normal
				if (angle == 432) {
					angle = 452;
				}
				if (angle == 190) {
					angle = 210;
				}
				if (angle == 282) {
					angle = 210;
				}
			}
			bounceTimer = 4;
			// The rebound keeps two thirds of the impact speed, e.g. -4 becomes 16 / 6 = 2, so
			// each bounce is lower than the last.
			verticalSpeed = ((Math.abs(verticalSpeed) << 2) / 6);
		}

		// skipMove cancels exactly one frame of movement and is cleared straight after.
		if (!skipMove) {
			posX += velX;
			posY += velY;
		}
		skipMove = false;
		if (bumpCooldown > 0) {
			bumpCooldown--;
		}
		if (spinCooldown > 0) {
			spinCooldown--;
		}

		// Do some special logic for this tile
		int tile = Main.tileAt(this, 0, 0);
		// While airborne, these tiles only set landingPending. jumping itself is cleared at the
		// next rebound, when the heading is also set back.
		if (jumping) {
			switch (tile) {
			case 1:
			case 6:
			case 7:
			case 21:
			case 22:
			case 27:
			case 36:
			case 40:
			case 48:
			case 49:
			case 50:
			case 68:
			case 69:
			case 86:
				if (angle == 26) {
					angle = 432;
				}
				if (angle == 190) {
					angle = 282;
				}
				landingPending = true;
				if (Math.abs(velX) > 20) {
					Main.wiggleKart(this, 16 + frameCounter % 3);
					if (this == Main.karts[0]) {
						Main.playSound(Main.landingSound);
					}
				}
			}
		}

		int signX, signY, blockedX, blockedY;
		switch (tile) {
		case 57:
		case 58:
			// The skid only fires near the ground (bounceTimer below 10), and only when
			// Main.tileEffectReady allows it.
			if (bounceTimer < 10) {
				if (Main.tileEffectReady(this)) {
					if (this == Main.karts[0]) {
						Main.playSound(Main.skidSound);
					}
					spinCooldown = (short) (14 + Main.randomInt(random, 10));
				}
			}
			break;
		case 338:
			if (Main.tileEffectReady(this)) {
				Main.wiggleKart(this, 11 + frameCounter % 3);
			}
			break;
		case 355:
			if (Main.tileEffectReady(this)) {
				Main.wiggleKart(this, 16 + frameCounter % 3);
			}
			break;
		case 4:
		case 5:
		case 6:
		case 17:
		case 18:
		case 19:
		case 20:
		case 27:
		case 32:
		case 33:
		case 34:
		case 35:
		case 40:
			// A ramp tile launches the kart only if it is not already jumping and is heading
			// within this angle range. The launch sets a fixed velocity of 100, 50 and angle 26;
			// the next group does the mirror case with -100, -50.
			if (!jumping && (angle < 72 || angle > 342)) {
				jumping = true;
				velX = 100;
				velY = 50;
				bumpCooldown = 15;
				angle = 26;
			}
			break;
		case 7:
		case 8:
		case 21:
		case 22:
		case 24:
		case 25:
		case 36:
		case 37:
		case 38:
		case 39:
		case 41:
		case 53:
		case 54:
		case 55:
			if (!jumping && angle >= 72 && angle <= 342) {
				jumping = true;
				velX = -100;
				velY = -50;
				angle = 190;
				bumpCooldown = 15;
			}
			break;
		case 48:
			// Tile 48 ends a jump at once, without waiting for a rebound.
			jumping = false;
			break;
		case 66:
		case 67:
		case 82:
		case 83:
			if (Math.abs(velX) > 20) {
				Main.wiggleKart(this, 10 + frameCounter % 3);
				Main.rotateKart(this, (Main.randomInt(random, 3) - 2) * 16);
			}
			break;
		case 79:
			// Do special tests to see if the karts should bounce from the sides
			signX = velX > 0 ? 1 : velX < 0 ? -1 : 0;
			signY = velY > 0 ? 1 : velY < 0 ? -1 : 0;
			blockedX = signX == -1 ? 1 : 0;
			blockedY = signY == 1 ? 1 : 0;
			if (blockedX != 0 || blockedY != 0) {
				break;
			}

			Main.pushKart(this, 400, -200);
			Main.setKartAngle(this, 78);
			if (this == Main.karts[0]) {
				Main.playSound(Main.bounceSound);
			}
			break;
		case 78:
			// Do special tests to see if the karts should bounce from the sides
			signX = velX > 0 ? 1 : velX < 0 ? -1 : 0;
			signY = velY > 0 ? 1 : velY < 0 ? -1 : 0;
			blockedX = signX == 1 ? 1 : 0;
			blockedY = signY == 1 ? 1 : 0;
			if (blockedX != 0 || blockedY != 0) {
				break;
			}
			Main.pushKart(this, -400, -200);
			Main.setKartAngle(this, 217);
			if (this == Main.karts[0]) {
				Main.playSound(Main.bounceSound);
			}
			break;
		case 94:
			signX = velX > 0 ? 1 : velX < 0 ? -1 : 0;
			signY = velY > 0 ? 1 : velY < 0 ? -1 : 0;
			blockedX = signX == 1 ? 1 : 0;
			blockedY = signY == -1 ? 1 : 0;
			if (blockedX != 0 || blockedY != 0) {
				break;
			}
			Main.setKartAngle(this, 343);
			Main.pushKart(this, -400, 200);
			if (this == Main.karts[0]) {
				Main.playSound(Main.bounceSound);
			}
			break;
		case 95:
			// Do special tests to see if the karts should bounce from the sides
			signX = velX > 0 ? 1 : velX < 0 ? -1 : 0;
			signY = velY > 0 ? 1 : velY < 0 ? -1 : 0;
			blockedX = signX == -1 ? 1 : 0;
			blockedY = signY == -1 ? 1 : 0;
			if (blockedX != 0 || blockedY != 0) {
				break;
			}
			Main.pushKart(this, 400, 200);
			Main.setKartAngle(this, 448);
			if (this == Main.karts[0]) {
				Main.playSound(Main.bounceSound);
			}
			break;

		}

		// Karts closer than 14 pixels (448 units) on both axes push each other. The force uses
		// twice the offset and half the other kart's speed, capped at 18.
		if (Main.kartCollisions) {
			for (int i = 0; i < Main.karts.length; i++) {
				Kart other;
				if ((other = Main.karts[i]) == null || other == this) {
					continue;
				}
				// Found another kart. See if we need to worry.
				int dx = posX - other.posX;
				int dy = posY - other.posY;
				if (Math.abs(dx) < 14 * 32 && Math.abs(dy) < 14 * 32) {
					velX += Main.bumpForce(dx + dx, Math.min(18, Math.abs(other.velX) >> 1));
					velY += Main.bumpForce(dy + dy, Math.min(18, Math.abs(other.velY) >> 1));
				}
			}
		}

		int drawX = posX >> 5;
		int drawY = posY >> 5;
		int height = bounceTimer >> 2;
		// Redo screen position
		clipX = (short) (drawX - 14);
		clipY = (short) (drawY - 14 - height);
		clipRight = (short) (clipX + 28);
		clipBottom = (short) (clipY + 28);

		hasDrawPos = true;
		drawX -= Main.cameraX + 14;
		drawY -= (Main.cameraY + 14 + height);
		clipX -= Main.cameraX;
		clipY -= Main.cameraY;
		clipRight -= Main.cameraX;
		clipBottom -= Main.cameraY;
		clipX = (short) Math.max(clipX, 0);
		clipY = (short) Math.max(clipY, 0);
		clipRight = (short) Math.min(clipRight, 176);
		clipBottom = (short) Math.min(clipBottom, 144);
		// onScreen is false when clamping leaves an empty box; shadows also need hasDrawPos, which
		// follows onScreen.
		onScreen = (clipX <= clipRight && clipY <= clipBottom);
		hasDrawPos = onScreen && hasDrawPos;
		if (onScreen) {
			// The 30-pixel downward shift comes after the visibility test, so the clip box can
			// reach y 174.
			drawY += 30;
			clipY += 30;
			clipBottom += 30;
			/*
			 * Draw shadow (actually just pre-calculate the parameters)
			 */
			short shx, shy;
			{
				// The shadow stays on the ground: height is added back, plus 1 + height*4/14 when
				// airborne. E.g. height 7 adds 3, then 6 more is added to shadowY.
				shy = (short) (drawY + 7 + height);
				if (height > 0) {
					shy += (1 + height * 4 / 14);
				}
				shx = (short) (drawX + 4);
				this.shadowX = shx;
				this.shadowY = (short) (shy + 6);
			}
			clipWidth = (short) (clipRight - clipX);
			clipHeight = (short) (clipBottom - clipY);
			// Direction index into the sprite strip
			int dirIndex = (angle >> 5) - 4 & 0xf;
			// Get sprite info
			frameIndex = 0;
			// Jumping karts use fixed strip offsets for the two jump angle pairs and keep
			// frameIndex 0.
			if (jumping) {
				if (angle == 190 || angle == 282) {
					screenX = (short) (drawX - 472 - 32);
				}
				if (angle == 26 || angle == 432) {
					screenX = (short) (drawX - 416 - 32);
				}
			} else {
				screenX = (short) Main.spriteOffsetX(drawX, dirIndex);
				frameIndex = Main.spriteTransform(dirIndex);
			}
			screenY = (short) drawY;
		}
		frameCounter++;
	}

	public final void drawSprite(Graphics g, DirectGraphics dg) {
		if (!onScreen || hidden) {
			return;
		}
		// The image is drawn offset to screenX, and clipping to the box from update leaves only
		// the kart's own frame of that image visible.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		dg.drawImage(Main.kartImages[spriteIndex], screenX, screenY, 0, frameIndex);
	}

	public final void drawShadow(Graphics g) {
		// Uses hasDrawPos, which update sets only when the kart is on screen.
		if (!hasDrawPos || hidden) {
			return;
		}
		g.drawImage(Main.shadowImage, shadowX, shadowY, 0);
	}

	/**
	 * Resets the track position to sector 5, index 0, then runs update once through setupRace so
	 * the screen fields exist before drawing. State 3 also calls Main.resetReplay.
	 */
	public final void setState(int state) {
		this.state = state;
		sector = 5;
		trackIndex = 0;
		tickCounter = 0;
		jitter();
		setupRace();

		if (state == 3) {
			Main.resetReplay(Main.replayData, 3);
		}
	}

	public final void setupRace() {
		update();
		direction = angle >> 4;
		// An AI kart (state 5) aims at waypoint 1; waypoints are stored as triples, with x at
		// index*3 and y at index*3+1. Steer is the unit direction scaled by 32: dx 30 and dy 40 at
		// distance 50 give steer (19, 25).
		if (state == 5) {
			// Init the driving parameters
			maxSpeed = Main.aiTopSpeed;
			targetWaypoint = 1;
			targetX = Main.waypoints[targetWaypoint * 3];
			targetY = Main.waypoints[targetWaypoint * 3 + 1];
			steerX = steerY = 0;
			int dx = targetX - (posX >> 5);
			int dy = targetY - (posY >> 5);
			int distance = Main.sqrt(dx * dx + dy * dy);
			steerX = (dx << 5) / distance;
			steerY = (dy << 5) / distance;
			throttle = 0;
			throttleLimit = (Main.segmentsPerLap + distance) * 3 / maxSpeed;
		}
	}

	public int throttle;
	public int steerX;
	public int steerY;
	public int throttleLimit;

	public final void think() {
		// States: 1 drives from the keys, 3 from replay input, 5 by waypoints, 2 toward a guide
		// point on the track.
		if (state == 1) {
			// Do human
			move(Main.inputKeys);
			updateSector();
		}
		if (state == 3) {
			// Do replay
			move(Main.nextReplayInput());
			updateSector();
		}
		if (state == 5) {
			// Do AI here
			if (Main.raceStarted) {
				// Once the race has started, throttle rises by 1 every 10 ticks up to
				// throttleLimit. Velocity is then set straight from steer times throttle, since
				// move skips its own physics for state 5.
				if (Main.tick % 10 == 0) {
					throttle++;
				}
				if (throttle >= throttleLimit) {
					throttle = throttleLimit;
				}
			}
			velX = steerX * throttle;
			velY = steerY * throttle;
			int tileX = posX >> 5;
			int tileY = posY >> 5;
			// Getting within 15 pixels of the target on both axes advances to the next waypoint,
			// wrapping to 0 at waypointCount, and re-aims the steer vector.
			if (Math.abs(targetX - tileX) < 15 && Math.abs(targetY - tileY) < 15) {
				targetWaypoint++;
				if (targetWaypoint >= Main.waypointCount) {
					targetWaypoint = 0;
				}
				targetX = Main.waypoints[targetWaypoint * 3];
				targetY = Main.waypoints[targetWaypoint * 3 + 1];
				int dx = targetX - tileX;
				int dy = targetY - tileY;
				int d = Main.sqrt(dx * dx + dy * dy);
				steerX = (dx << 5) / d;
				steerY = (dy << 5) / d;
			}
			move(0);
			// Every 5 ticks the heading is set to match the velocity.
			if (Main.tick % 5 == 0) {
				// The angle follows the velocity; it is refreshed every 5 ticks.
				direction = Main.angleTo(velX << 2, velY << 2);
				Main.setKartAngle(this, (direction << 4));
			}
		}
		if (state == 2) {
			// Addition binds before the shift, so this looks 4 frames of velocity ahead: (posX +
			// 4*velX) >> 5.
			int aheadX = posX + (velX << 2) >> 5;
			int aheadY = posY + (velY << 2) >> 5;
			int index;
			int[] found = Main.findTrackPosition(aheadX, aheadY, sector, trackIndex);
			if ((index = found[0]) == -1) {
				index = trackIndex;
			} else {
				// A drop in track index means the kart crossed the lap start.
				if (index < trackIndex) {
					lapCount++;
					lapBonus += Main.segmentsPerLap;
				}
				trackIndex = index;
				sector = found[1];
			}

			progress = (index + lapBonus);
			// Steers toward a point 100 indices further along the track, offset by the kart's
			// random wobble.
			int[] point = Main.trackPoint(index + 100, sector);
			int dx = aheadX - point[0];
			int dy = aheadY - point[1];
			dx += wobbleX;
			dy += wobbleY;
			if (Main.randomInt(random, 20) == 1) {
				jitter();
			}

			int action = 0;
			int targetAngle = Main.angleTo(-dx, -dy);
			int turn = (targetAngle - (angle >> 4));
			// Wraps the turn into -16..16 of the 32 steps: a target of 2 against a current heading
			// of 30 gives -28, which becomes +4.
			if (turn > (32 >> 1)) {
				turn -= 32;
			}
			if (turn < -(32 >> 1)) {
				turn += 32;
			}
			int lead;
			int tolerance;
			// A kart behind karts[0] corrects every error. One up to 100 ahead ignores an error of
			// 1, and one further ahead ignores an error of 2.
			if ((lead = (Main.karts[0].progress - progress)) > 0) {
				tolerance = 0;
			} else if (lead > -100) {
				tolerance = 1;
			} else {
				tolerance = 2;
			}

			// Keep turning towards the guide point
			if (Math.abs(turn) > tolerance) {
				// Action bits: 1 turns left (+7), 2 turns right (-7), 4 brakes.
				if (turn > 0) action |= 1;
				if (turn < 0) action |= 2;
			}
			move(action);
		}
	}

	public final void move(int action) {
		boolean leftKey;
		boolean rightKey;
		boolean downKey;
		int cellType;
		// Once all laps are done the kart stops steering and slows down
		if (lapCount >= Main.totalLaps) {
			finished = true;
			stuckCounter++;
			if (stuckCounter > 10) {
				if (state == 5) {
					if (Main.tick % 10 == 0) {
						throttle--;
					}
					if (throttle <= 0) {
						throttle = 0;
					}
				}
				action = 4;
			} else {
				action = 0;
			}
		}
		// AI karts skip this physics block, but tickCounter and the sector update below still run.
		if (state != 5) {
			leftKey = ((action & 1) != 0);
			rightKey = ((action & 2) != 0);
			downKey = ((action & 4) != 0);
			if (spinCooldown == 0) {
				if (leftKey) {
					Main.rotateKart(this, 7);
				}
				if (rightKey) {
					Main.rotateKart(this, -7);
				}
				if (slowdownTicks > 0) {
					// Above 50 ticks of slowdown, the excess is added as rotation: 60 gives 10.
					int k = slowdownTicks - 50;
					if (k < 0) {
						k = 0;
					}
					Main.rotateKart(this, k);
				}
			} else {
				Main.rotateKart(this, -30);
			}
			if (spinCooldown == 0) {
				direction = angle >> 4;
			}
			int newVelX = velX;
			int newVelY = velY;
			// 100 marks a blocked move (handled below); any other positive value makes the kart
			// accelerate more slowly.
			cellType = Main.checkCollision(posX >> 5, posY >> 5, newVelX >> 6, newVelY >> 6, jumping);

			// Spinning karts get a wobble on top of their velocity
			if (spinCooldown > 0) {
				newVelX += -15 + tickCounter % 30;
				newVelY += -15 + tickCounter * 3 % 30;
			}

			if (waitTimer > 0) {
				waitTimer--;
			} else if (!downKey) {
				// turn as we are moving
				if (spinCooldown == 0) {
					// Halves the 32-step direction to 16 steps. Table rows are 4 ints apart, so
					// direction 3 reads entries 12 and 13.
					direction = direction >> 1 & 0xf;
				}
				int i = direction + direction + direction + direction & 0xfffc;

				int x = Main.directionTable[i] << 1;
				int y = Main.directionTable[i + 1] << 1;
				// y is scaled by 550 / (512 + |x|): x 0 gives about 1.07, x 512 about 0.54.
				y = y * 550 / (512 + Math.abs(x));

				// Velocity moves toward the target by 1/100 on slowing cells, otherwise by 1/40,
				// or by 1/35 during a bump cooldown.
				if (cellType > 0) {
					newVelX += (x - newVelX) / 100;
					newVelY += (y - newVelY) / 100;
				} else {
					if (bumpCooldown == 0) {
						newVelX += (x - newVelX) / 40;
						newVelY += (y - newVelY) / 40;
					} else {
						newVelX += (x - newVelX) / 35;
						newVelY += (y - newVelY) / 35;
					}
				}
			}

			// A blocked move tries reflecting Y, then X, then both. waitTimer 8 freezes steering
			// and friction for the next 8 moves.
			if (cellType == 100) {
				waitTimer = 8;

				// check up/down
				if (Main.checkCollision(posX >> 5, posY >> 5, newVelX >> 6, -newVelY >> 6, jumping) != 100) {
					newVelY = -newVelY;
				} else {
					// check left/right
					if (Main.checkCollision(posX >> 5, posY >> 5, -newVelX >> 6, newVelY >> 6, jumping) != 100) {
						newVelX = -newVelX;
					} else {
						newVelX = -newVelX;
						newVelY = -newVelY;
					}
				}
			}

			// friction
			if (waitTimer == 0) {
				// Friction: a velocity of 104 becomes 100 each move.
				newVelX = newVelX * 100 / 104;
				newVelY = newVelY * 100 / 104;
			}
			if (slowdownTicks > 0) {
				// Slowed down, halve the speed and carry on
				newVelX /= 2;
				newVelY /= 2;
				slowdownTicks--;
			}
			velX = newVelX;
			velY = newVelY;
		}
		tickCounter++;
		updateSector();
	}

	public final void jitter() {
		wobbleX = Main.randomInt(random, 20) - 10;
		wobbleY = Main.randomInt(random, 20) - 10;
	}

	public final void updateSector() {
		// Runs on every 4th tick. An index drop counts a lap, and for karts[0] it also calls
		// Main.onPlayerLap.
		if ((tickCounter & 3) == 0) {
			int index;
			int[] found = Main.findTrackPosition(posX >> 5, posY >> 5, sector, trackIndex);
			if ((index = found[0]) == -1) {
				index = trackIndex;
			} else {
				if (index < trackIndex) {
					lapCount++;
					lapBonus += Main.segmentsPerLap;
					if (this == Main.karts[0]) Main.onPlayerLap();
				}
				trackIndex = index;
				sector = found[1];
			}
			progress = (index + lapBonus);
		}

	}
}

import javax.microedition.lcdui.Display;

// Starts the MIDlet once in MicroEmulator, headless, and plays it through its own canvas
final class Game {
	static Main canvas;

	static void start() throws InterruptedException {
		if (canvas != null) {
			return;
		}
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", "NetbabyGrandPrix.jad", "NetbabyGrandPrix" });
		waitFor(1);
		canvas = (Main) Display.getDisplay(NetbabyGrandPrix.instance).getCurrent();
	}

	static void waitFor(int state) throws InterruptedException {
		for (int i = 0; i < 200 && Main.state != state; i++) {
			Thread.sleep(20);
		}
	}

	static void press(int gameAction) {
		int code = canvas.getKeyCode(gameAction);
		canvas.keyPressed(code);
		canvas.keyReleased(code);
	}

	// Runs the race that the menu started, holding the game loop, with the keys steering kart 0
	// at the track 100 px ahead, until the game asks for the results
	static void race() {
		synchronized (canvas) {
			while (Main.nextState == 2 && Main.tick < 8000) {
				Kart k = Main.karts[0];
				int[] p = Main.trackPoint(k.trackIndex + 100, k.sector);
				int turn = (Main.angleTo(p[0] - (k.posX >> 5), p[1] - (k.posY >> 5)) - (k.angle >> 4) + 48) % 32 - 16;
				Main.inputKeys = turn > 1 ? 1 : turn < -1 ? 2 : 0;
				Main.raceTick();
			}
		}
	}
}

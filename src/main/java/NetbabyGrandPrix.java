/*
 * MIDlet entry point. The first startApp loads the persisted options, or sets defaults on first
 * run, and reads tuning properties from the application descriptor. It then creates the Main
 * canvas, shows it and runs it on its own thread. pauseApp forwards to the game view.
 * commandAction turns the challenge screen's Ok and Back commands into Main.nextState 5 or 3, then
 * restores the game display.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class NetbabyGrandPrix extends MIDlet implements CommandListener {
	public static NetbabyGrandPrix instance = null;

	private Main gameView;

	public final void startApp() {
		// startApp() may be called again when brought back to the foreground
		if (instance != null) {
			return;
		}
		instance = this;

		Main.passcode = "";
		// Load the persisted options, or set up defaults on first run
		if (!Main.loadRecordStore("options")) {
			// First-run defaults: sound on, track and driver 0, 5 credits, and records cleared for
			// tracks 0 to 5.
			Main.soundEnabled = true;
			Main.selectedTrack = 0;
			Main.selectedDriver = 0;
			Main.challengerName = "player";
			Main.resetHighScores();
			Main.setCredits(5);
			for (int i = 0; i < 6; i++) {
				Main.resetTrackRecord(i);
			}
		} else {
			Main.loadOptions();
		}
		Main.playerName = Main.challengerName;

		// Check if we have a defined game frame skip
		String gfs = getAppProperty("gameFrameSkip");
		String mfs = getAppProperty("menuFrameSkip");
		String url = getAppProperty("baseURL");
		String uf = getAppProperty("usePreflippedTiles");
		if (gfs != null) {
			Main.gameFrameSkip = Integer.parseInt(gfs);
		} else {
			Main.gameFrameSkip = 1;
		}
		if (uf != null) {
			Main.usePreflippedTiles = (Integer.parseInt(uf) != 0);
		} else {
			Main.usePreflippedTiles = true;
		}
		if (mfs != null) {
			Main.menuFrameSkip = Integer.parseInt(mfs);
		} else {
			Main.menuFrameSkip = 1;
		}
		if (url != null) {
			Main.baseUrl = url;
		} else {
			Main.baseUrl = "http://server.example/game/";
		}
		// Frame skips below 1 are forced to 1, so a property of "0" acts as 1.
		if (Main.gameFrameSkip <= 0) {
			Main.gameFrameSkip = 1;
		}
		if (Main.menuFrameSkip <= 0) {
			Main.menuFrameSkip = 1;
		}
		Main.deviceInfo = Main.detectDevice();

		gameView = new Main(this);
		Display.getDisplay(this).setCurrent(gameView);
		Main.gameThread = new Thread(gameView);
		Main.gameThread.start();
		System.gc();
	}

	public final void pauseApp() {
		gameView.pause();
	}

	public final void destroyApp(boolean unconditional) {
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == ChallengeScreen.okCommand) {
			Main.nextState = 5;
			Main.restoreDisplay();
		} else if (c == ChallengeScreen.backCommand) {
			Main.nextState = 3;
			Main.restoreDisplay();
		}
	}
}

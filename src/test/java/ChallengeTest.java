/*
 * Drives the challenge flow end to end in the emulator. After a race, the results screen's
 * Challenge row opens the number entry, and OK appears only once text is entered. Sending prints
 * the SMS to standard output and shows the send screen, while Back returns to the results. The
 * second test calls sendChallenge directly: 0 for a number, -1 for an empty one.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class ChallengeTest {
	/**
	 * Waits out two polls of challengeTask, then reads the screen's commands through a non-public
	 * method of Displayable.
	 */
	private static boolean offersOk() throws Exception {
		Thread.sleep(400);
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		return ((Vector) commands.invoke(ChallengeScreen.menu)).contains(ChallengeScreen.okCommand);
	}

	@Test
	public void aChallengeIsSentByTextWithTheRaceCode() throws Exception {
		Game.start();
		Game.press(Canvas.FIRE); // Race
		Game.race();
		Game.waitFor(3);
		Game.press(Canvas.DOWN);
		Game.press(Canvas.FIRE); // Challenge
		assertFalse(offersOk());
		ChallengeScreen.menu.setString("5550100");
		assertTrue(offersOk());

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures standard output to read the sent message.
		System.setOut(new PrintStream(printed, true));
		try {
			NetbabyGrandPrix.instance.commandAction(ChallengeScreen.okCommand, ChallengeScreen.menu);
			Game.waitFor(5);
		} finally {
			System.setOut(out);
		}
		assertEquals(5, Main.state);
		assertTrue(printed.toString().contains("SMS to 5550100: ") && printed.toString().contains(
				"Your challenge code is: " + Main.passcode));
		assertSame(Game.canvas, Display.getDisplay(NetbabyGrandPrix.instance).getCurrent());
		Game.press(Canvas.FIRE);
		Game.waitFor(3);
		assertEquals(3, Main.state);

		Game.press(Canvas.DOWN);
		Game.press(Canvas.FIRE); // Challenge again, then Back
		assertFalse(offersOk());
		NetbabyGrandPrix.instance.commandAction(ChallengeScreen.backCommand, ChallengeScreen.menu);
		assertFalse(Main.challengeRunning);
		assertEquals(3, Main.nextState);
		Thread.sleep(200);
		assertSame(Game.canvas, Display.getDisplay(NetbabyGrandPrix.instance).getCurrent());
	}

	@Test
	public void aSendWithoutANumberFails() throws Exception {
		Game.start();
		assertEquals(0, ChallengeScreen.sendChallenge("5550100", "01234"));
		assertEquals(-1, ChallengeScreen.sendChallenge("", "01234"));
	}
}

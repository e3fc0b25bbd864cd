/*
 * Runs the challenge flow. openChallengeEntry shows a phone-number TextBox whose commands go to
 * the running MIDlet, then starts Main's challenge thread. sendChallenge sends a code to a number
 * as a text SMS over a Wireless Messaging connection. Both commands are shared static constants,
 * so NetbabyGrandPrix.commandAction can tell them apart by reference.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ChallengeScreen {
	/**
	 * Replaced with a new TextBox on every openChallengeEntry call.
	 */
	public static TextBox menu;
	public final static Command backCommand = new Command("Back",
			Command.BACK, 1);

	public final static Command okCommand = new Command("Ok",
			Command.OK, 1);

	// Sends the challenge code by SMS; returns 0 on success, -1 on failure
	public final static int sendChallenge(String number, String code) {
		int ret = 0;
		MessageConnection connection = null;
		try {
			String address = "sms://" + number;
			connection = (MessageConnection) Connector.open(address);
			TextMessage message = (TextMessage) connection
					.newMessage("text");

			message.setAddress(address);
			message.setPayloadText("You have been challenged to race in Netbaby Grand Prix. Your challenge code is: " + code);
			connection.send(message);
		} catch (Exception e) {
			ret = -1;
		} finally {
			try {
				if (connection != null) connection.close();
			} catch (Exception e) {
				// A failure while closing also turns an otherwise successful send into -1.
				ret = -1;
			}
		}
		return ret;
	}

	// Shows the phone number entry box for a challenge
	public final static void openChallengeEntry() {
		// Accepts at most 20 characters, limited to phone-number input.
		menu = new TextBox("Enter number", "", 20, TextField.PHONENUMBER);
		menu.addCommand(backCommand);
		menu.setCommandListener(NetbabyGrandPrix.instance);

		Display.getDisplay(NetbabyGrandPrix.instance).setCurrent(menu);

		// The flag is set before start(), so the new thread sees it as true from its first check.
		Main.challengeRunning = true;
		Main.challengeThread = new Thread(Main.challengeTask);
		Main.challengeThread.start();
	}
}

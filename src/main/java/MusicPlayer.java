/*
 * Keeps one MIDI Player in a static field for music id 0. loadMusic creates it and prefetches it
 * from Main.openMusicStream. playTrack starts it only if it is not already started. stopTrack
 * closes it and clears the field, so playTrack does nothing until loadMusic runs again. Media
 * errors are only printed.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
	public static Player player;
	private static Player createPlayer(boolean midi, int id, int vol) {
		Player p = null;
		try {
			if (midi) {
				p = Manager.createPlayer(Main.openMusicStream(midi, id), "audio/midi");
			}
			// Realizing and prefetching here moves the loading cost out of playTrack.
			p.realize();
			p.prefetch();
		} catch (MediaException e) {
			System.out.println("create: " + e.getMessage());
		} catch (IOException e) {
			System.out.println("create: " + e.getMessage());
		}
		return p;
	}

	public final static void loadMusic() {
		// Load the music player up front
		player = createPlayer(true, 5197, 10);
	}

	public final static void playTrack(int id) {
		Player p = null;
		switch (id) {
		case 0:
			p = player;
			break;
		}
		try {
			if (p != null) {
				if (p.getState() != Player.STARTED) {
					p.start();
				}
			}
		} catch (MediaException e) {
			System.out.println("play: " + e.getMessage());
		}
	}

	public final static void stopTrack(int id) {
		Player p = null;
		switch (id) {
		case 0:
			p = player;
			break;
		}
		if(p != null)
			p.close();
		switch (id) {
		case 0:
			player = null;
			break;
		}
		// Asks the VM to reclaim the closed player's memory.
		System.gc();
	}
}

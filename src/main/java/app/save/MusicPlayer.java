/*
 * Lazily created singleton that plays one sound resource at a time through a MIDP Player.
 * playTrack maps a track number to a looping MIDI file. play closes any previous player, then
 * builds, prefetches and starts the new one and applies the shared volume. applyVolume and stop
 * act on that same player.
 */
package app.save;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import xj.fm.screen.GameScreen;

public final class MusicPlayer
{
	public static MusicPlayer getInstance()
	{
		if (MusicPlayer.instance == null)
		{
			MusicPlayer.instance = new MusicPlayer();
		}
		return MusicPlayer.instance;
	}

	/**
	 * Does nothing while music is disabled; track must index tracks, 0 to 4.
	 */
	public final void playTrack(final byte track, final boolean force)
	{
		if (!MusicPlayer.enabled)
		{
			return;
		}

		MusicPlayer.currentTrack = track;
		this.play(MusicPlayer.tracks[track], "audio/midi", true);
	}

	public final void play(final String resource, final String mimeType,
					final boolean loop)
	{
		final InputStream stream = this.getClass().getResourceAsStream(resource);

		try
		{
			if (this.player != null)
			{
				this.player.stop();
				this.player.close();
				this.player = null;
			}

			this.player = Manager.createPlayer(stream, mimeType);
			if (loop)
			{
				// A loop count of -1 repeats indefinitely.
				this.player.setLoopCount(-1);
			}

			this.player.realize();
			this.player.prefetch();
			this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");

			this.player.start();
			stream.close();

			// volume is scaled by 20, so 5 gives 100, the top of VolumeControl's 0 to 100 range.
			this.volumeControl.setLevel(MusicPlayer.volume * 20);

			// When the game is paused, the player is left prefetched but stopped.
			if (GameScreen.instance.paused)
			{
				this.player.stop();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void applyVolume()
	{
		if (this.player == null)
		{
			return;
		}

		if (this.volumeControl != null)
		{
			this.volumeControl.setLevel(MusicPlayer.volume * 20);
		}
	}

	public final void stop()
	{
		if (this.player == null)
		{
			return;
		}
		try
		{
			this.player.stop();
			this.player.close();
			this.player = null;
		} catch (MediaException e)
		{
			e.printStackTrace();
		}
	}
	private static MusicPlayer instance;
	private Player player;

	public static boolean enabled;
	public static byte volume;

	private static String[] tracks = { "/music/menu.mid",
					"/music/cunzhuang.mid", "/music/xiaoguai.mid",
					"/music/boss.mid", "/music/smallgame.mid" };

	public static byte currentTrack;

	private VolumeControl volumeControl;
}

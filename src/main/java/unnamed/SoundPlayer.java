package unnamed;

import custom.TurtlesMidlet;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one sound at a time from /sound<id>.wav: 0 menu, 1 road, 2 fight and 3 last-stage music
 * loop; 4 life lost and 5 stage clear play once. Nothing plays while TurtlesMidlet.music is off,
 * and no call throws.
 */
public final class SoundPlayer
{
    private static Player player = null;
    private static int playing = -1;

    /** The game states make one as they load a level; all the state is static. */
    public SoundPlayer()
    {
    }

    /** Replaces whatever plays with sound id. */
    public static void play(int id)
    {
        // With music off, nothing is stopped either, so a sound already playing goes on.
        if (!TurtlesMidlet.music)
            return;
        // Only one Player is kept; the old one is closed before a new one is made.
        stop();
        try
        {
            player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/sound" + id + ".wav"), "audio/x-wav");
            // Ids below 4 loop forever (-1); 4 and above play once.
            if (id < 4)
                player.setLoopCount(-1);
            player.start();
            // playing is set only after start succeeds; on failure, stop leaves it at -1.
            playing = id;
        }
        catch (Throwable t)
        {
            stop();
        }
    }

    public static void stop()
    {
        try
        {
            if (player != null)
                player.close();
        }
        catch (Throwable t)
        {
        }
        // These are cleared even when close throws, so a broken player is never kept.
        player = null;
        playing = -1;
    }

    /** Called once a level has loaded: cuts a sound that plays once, and leaves the music on. */
    public static void reset()
    {
        // playing keeps a one-shot id after the sound ends, since nothing clears it on its own.
        // This stops such a finished player too.
        if (playing > 3)
            stop();
    }
}

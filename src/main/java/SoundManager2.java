import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Base sound backend (backend 0): keeps the shared player state and plays nothing itself.
 * MusicPlayer and SoundPlayer load and start the players.
 */
public class SoundManager2 implements PlayerListener {
    /**
     * Static, so one current player and its priority are shared by every backend instance.
     */
    public static Player current = null;
    public static int priority = -1;

    public String currentName = "";
    public long lastPlayTime = 0L;
    public int volumeLevel = -1;
    public Hashtable playerCache = new Hashtable();
    public InputStream[] streams = new InputStream[9];
    public int streamIndex = 0;

    public static int getPriority() {
        return priority;
    }

    /**
     * The base backend plays nothing and reports false.
     */
    public boolean playSound(String name, int prio) {
        return false;
    }

    public Player loadPlayer(String name) {
        return null;
    }

    /** Sound levels 0..2 are set on the player's 0..100 scale. */
    public void applyVolume() {
        volumeLevel = Settings.getSoundLevel();
        // Without a current player, the level is only remembered in volumeLevel.
        if (current != null) {
            VolumeControl volume = (VolumeControl) current.getControl("VolumeControl");
            // A player that offers no volume control keeps its own level.
            if (volume != null) {
                // Level 0 mutes, 1 gives 50 and 2 gives 100.
                volume.setLevel(volumeLevel * 50);
            }
        }
    }

    public void stopPlayer() {
    }

    public void reset() {
    }

    public void play() {
    }

    public void playerUpdate(Player player, String event, Object data) {
    }
}

/*
 * Plays one media resource at a time, creating and caching one Player per resource name. While a
 * player is active, a new request is stored in pendingName and pendingPriority and the active
 * player is stopped. The "stopped" event in playerUpdate then clears current and retries the
 * stored request through playSound. reset sets stopped, which makes playerUpdate ignore every
 * later event until a successful start clears the flag.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer extends SoundManager2 {
    public String pendingName = null;
    /**
     * Static, unlike pendingName, so it is shared by every instance.
     */
    public static int pendingPriority = -1;
    public boolean stopped = false;

    public final void reset() {
        stopped = true;
        if (current != null) {
            try {
                current.stop();
            }
            catch (MediaException _ex) { }
        }
        currentName = "";
        current = null;
        priority = -1;
        volumeLevel = -1;
    }

    public boolean playSound(String mediaName, int priority) {
        // Math.abs keeps the gap positive even if the system clock moves backwards.
        long timeSinceLastSound = Math.abs(System.currentTimeMillis() - this.lastPlayTime);
        // Requests are refused within 500 ms of the last start, and within 1500 ms while the
        // shared priority is 4.
        if (timeSinceLastSound < 500L) {
            return false;
        }
        if (timeSinceLastSound < 1500L && SoundManager2.getPriority() == 4) {
            return false;
        }
        // Asking again for the resource already playing does nothing.
        if (mediaName.compareTo(currentName) == 0) {
            return false;
        }
        if (current != null) {
            // queue the sound; it is started once the current player reports "stopped"
            pendingName = mediaName;
            pendingPriority = priority;
            try {
                current.stop();
            }
            catch (MediaException _ex) { }
            // Returns false even though the request is queued; the queued request can still be
            // refused by the timing checks when it is retried.
            return false;
        }
        current = loadPlayer(mediaName);
        if (current == null) {
            return false;
        }
        try {
            current.realize();
            current.prefetch();
            current.setMediaTime(0L);
            applyVolume();
            // The throttle timer is set before start(), so a failed start still counts against the
            // next request.
            lastPlayTime = System.currentTimeMillis();
            current.start();
            // Priority and stopped are set only if start() did not throw.
            SoundManager2.priority = priority;
            stopped = false;
        }
        catch (Exception _ex) {
            // A player that did not start is dropped, so later requests are not queued behind it.
            current = null;
            return false;
        }
        currentName = mediaName;
        return true;
    }

    public void playerUpdate(Player player, String eventName, Object eventData) {
        // After reset, no event restarts or queues anything.
        if (stopped) {
            return;
        }
        try {
            if (eventName.equals("stopped")) {
                current = null;
                currentName = "";
                playSound(pendingName, pendingPriority);
            }
            else if (eventName.equals("endOfMedia")) {
                current = null;
                currentName = "";
                // A track that plays to its end clears current, so the next request starts at
                // once.
                SoundManager.refresh();
            }
            else if (!eventName.equals("stopped") && !eventName.equals("stoppedAtTime")) {
                if (eventName.equals("error")) { }
                else if (eventName.equals("deviceUnavailable")) {
                    player.stop();
                }
                else if (eventName.equals("deviceAvailable")) {
                    player.start();
                }
            }
        }
        catch (Exception _ex) { }
    }

    public final void play() {
        applyVolume();
    }

    public final void stopPlayer() {
        deallocatePlayer();
    }

    public final void deallocatePlayer() {
        // 400 is Player.STARTED; a started player is muted by setting its volume to 0, not
        // stopped.
        if (current != null && current.getState() == 400) {
            VolumeControl volume = (VolumeControl) current.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(0);
            }
        }
    }

    public final Player loadPlayer(String name) {
        Player player;
        // players are created once per resource and kept in the cache
        if ((player = (Player) playerCache.get(name)) == null) {
            try {
                // Each newly created player gets its own stream slot, and streamIndex advances
                // only after creation succeeds.
                streams[streamIndex] = getClass().getResourceAsStream(name);
                if (name.endsWith("amr")) {
                    player = Manager.createPlayer(streams[streamIndex], "audio/amr");
                }
                else if (name.endsWith("mid")) {
                    player = Manager.createPlayer(streams[streamIndex], "audio/midi");
                }
                else if (name.endsWith("wav")) {
                    player = Manager.createPlayer(streams[streamIndex], "audio/x-wav");
                }
                player.addPlayerListener(this);
                playerCache.put(name, player);
                streamIndex++;
                // Setting the loop count to 1 plays the resource once per start.
                player.setLoopCount(1);
                player.getDuration();
            }
            catch (Exception e) {
                // Any failure, including a name ending in none of the three suffixes, is printed
                // and yields null; nothing is cached for that name.
                System.out.println(e.toString());
                player = null;
            }
        }
        return player;
    }
}

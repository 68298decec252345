/*
 * Starts a named sound on the shared SoundManager2.current player, refusing it when it is too soon
 * after the last start or already current, and storing it as pending while another player exists.
 */
import javax.microedition.media.Player;

public final class SoundPlayer extends MusicPlayer {

    public final boolean playSound(String name, int prio) {

        long delta = Math.abs(System.currentTimeMillis() - lastPlayTime);

        // && binds before ||, so a sound is refused within 500 ms, or within 1500 ms when the
        // priority is 4; for example, a gap of 800 ms passes unless the priority is 4.
        if (delta < 500 || delta < 1500 && SoundManager2.getPriority() == 4 || name.compareTo(currentName) == 0) {
            return false;
        }

        if (SoundManager2.current != null) {
            pendingName = name;
            pendingPriority = prio;
            return false;
        }

        SoundManager2.current = loadPlayer(name);
        if (SoundManager2.current == null) {
            return false;
        }

        try {
            SoundManager2.current.realize();
            SoundManager2.current.prefetch();
            SoundManager2.current.setMediaTime(0);
            applyVolume();
            lastPlayTime = System.currentTimeMillis();
            SoundManager2.current.start();
            priority = prio;
            stopped = false;
        } catch (Exception e) {
        }
        currentName = name;
        return true;
    }

}

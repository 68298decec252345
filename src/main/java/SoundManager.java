/**
 * Runs sound and vibration from one background thread that polls every 50 ms. Game code reports
 * driving state through the static setters, and chooseSound turns that state into a clip index in
 * pendingSound. tryPlay then hands the clip to a player backend, clearing the request only when
 * playback starts and recording in resumeTime when the clip should end. hold, release, suspend and
 * resume steer the loop through volatile flags and direct player calls. The player is created
 * lazily from the backend setting, and its clips are reloaded whenever the sound mode changes.
 */
public final class SoundManager implements Runnable {
    private static Thread workerThread = null;
    private static SoundManager instance = null;
    /**
     * Cleared again by the outer catch in run, so an exception mid-update does not leave the loop
     * skipping its work.
     */
    private static boolean inUpdate = false;
    private static volatile boolean stopRequested = false;
    private static boolean skidding = false;
    private static boolean accelerating = false;
    private static boolean braking = false;
    private static float speedLevel = 0.0F;
    /**
     * 0 disables clip selection entirely; 1, 50 and values above 2 pick fixed clips in
     * chooseSound.
     */
    private static int lapState = 0;
    private static volatile int vibrateMs = 0;
    private static volatile boolean suspended = false;
    /**
     * Time in ms at which the current clip is expected to end; 0 until a clip has started.
     */
    private static volatile long resumeTime = 0;
    private static String[] sfxPaths = new String[]{
        "/sounds/acc_8k.amr",
        "/sounds/acc2_8k.amr",
        "/sounds/dec_8k.amr",
        "/sounds/fade_8k.amr",
        "/sounds/slide_8k.amr",
        "/sounds/l0_8k.amr",
        "/sounds/l1_8k.amr",
        "/sounds/acc3_8k.amr"
    };
    public static String themePath = "/sounds/theme.mid";
    /**
     * Clip lengths in ms, indexed like sfxPaths.
     */
    private static int[] sfxDurations = new int[]{11272, 5314, 2350, 4005, 2709, 3502, 7721, 5072};
    /**
     * -1 when nothing is waiting, 0 to 7 for an sfxPaths index, 100 for the theme.
     */
    private static int pendingSound = -1;
    private static volatile boolean holding = false;
    private static SoundManager2 player = null;
    /**
     * -1 matches no sound mode, so the loop keeps reloading until loadSounds succeeds once.
     */
    private static int loadedMode = -1;
    private static long lastTriggerTime = 0;

    public SoundManager()
    {
        startThread();
    }

    private void startThread()
    {
        workerThread = new Thread(this);
        workerThread.setPriority(Thread.MIN_PRIORITY);
        workerThread.start();
        stopRequested = false;
    }

    public static void ensureInstance()
    {
        if (instance != null)
        {
            return;
        }
        instance = new SoundManager();
    }

    /**
     * Backends 0, 1 and 2 select the three player classes; any other value leaves player null.
     * With sound level 0 the player is created without clips.
     */
    private static void ensurePlayer()
    {
        if (player != null)
        {
            return;
        }
        if (Settings.getSoundBackend() == 0)
        {
            player = new SoundManager2();
        }
        else if (Settings.getSoundBackend() == 1)
        {
            player = new MusicPlayer();
        }
        else if (Settings.getSoundBackend() == 2)
        {
            player = new SoundPlayer();
        }
        if (Settings.getSoundLevel() == 0)
        {
            return;
        }
        loadSounds();
    }

    private static void loadSounds()
    {
        try
        {
            // Mode 0 loads five clips (0, 1, 2, 5, 6), mode 1 all eight, and mode 2 none, since
            // that mode plays only the theme. loadedMode is recorded only when no exception is
            // thrown, so a failure is retried on the next pass.
            if (Settings.getSoundMode() == 0)
            {
                player.loadPlayer(sfxPaths[0]);
                player.loadPlayer(sfxPaths[1]);
                player.loadPlayer(sfxPaths[2]);
                player.loadPlayer(sfxPaths[5]);
                player.loadPlayer(sfxPaths[6]);
            }
            else if (Settings.getSoundMode() == 1)
            {
                for (int i = 0; i < sfxPaths.length; i++)
                {
                    player.loadPlayer(sfxPaths[i]);
                }
            }
            loadedMode = Settings.getSoundMode();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void tryPlay()
    {
        if (pendingSound < 0)
        {
            return;
        }
        String themeFile = null;
        int sfxIndex = pendingSound;
        if (sfxIndex == 100)
        {
            themeFile = themePath;
        }
        else
        {
            themeFile = sfxPaths[sfxIndex];
        }
        // If the player refuses, pendingSound stays set and the same clip is tried again on the
        // next pass. Example: clip 2 accepted at time t gives resumeTime t + 2350 - 100 = t +
        // 2250. The theme sets resumeTime 10,000,000 ms ahead, so the timed fallback in effect
        // never fires for it.
        if (player.playSound(themeFile, sfxIndex))
        {
            lastTriggerTime = System.currentTimeMillis();
            resumeTime = (sfxIndex == 100) ? (lastTriggerTime + 10000000L) : (lastTriggerTime + sfxDurations[sfxIndex] - 100L);
            pendingSound = -1;
            player.applyVolume();
        }
    }

    public final void run()
    {
        // Polls every 50 ms. Any exception is swallowed, ends the pass and the loop goes on; an
        // exception thrown before the sleep skips that sleep.
        while (!stopRequested)
        {
            try
            {
                // Work happens only on the thread stored by startThread, and only while inUpdate
                // is clear.
                if (Thread.currentThread() == workerThread && !inUpdate)
                {
                    if (vibrateMs > 0)
                    {
                        KORa.m_pDisplay.vibrate(vibrateMs);
                        // Cleared after forwarding, so each vibration request fires once.
                        vibrateMs = 0;
                    }
                    if (!suspended && Settings.getSoundLevel() > 0)
                    {
                        if (player == null)
                        {
                            ensurePlayer();
                        }
                        if (loadedMode != Settings.getSoundMode())
                        {
                            loadSounds();
                        }
                        inUpdate = true;
                        // While holding, the player is stopped on every pass and nothing new is
                        // chosen.
                        if (holding)
                        {
                            player.stopPlayer();
                        }
                        else if (player.volumeLevel != Settings.getSoundLevel())
                        {
                            player.applyVolume();
                        }
                        if (!holding)
                        {
                            if (Settings.getSoundMode() == 2)
                            {
                                // In mode 2 the theme is requested again whenever the current
                                // priority is not 100.
                                if (SoundManager2.getPriority() != 100)
                                {
                                    pendingSound = 100;
                                    tryPlay();
                                }
                            }
                            else if (Settings.getSoundLevel() > 0)
                            {
                                chooseSound();
                                tryPlay();
                            }
                        }
                        inUpdate = false;
                    }
                    else if (player != null && player.volumeLevel != 0)
                    {
                        // Suspended or muted: the player is reset while its volume level is
                        // nonzero.
                        player.reset();
                    }
                    try
                    {
                        Thread.sleep(50L);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            catch (Exception e2)
            {
                inUpdate = false;
            }
        }
    }

    public static void resume()
    {
        suspended = false;
    }

    /**
     * Picks the next sound from game state. Earlier checks win: lapState, then skidding, then
     * braking, then acceleration. pendingSound is left as it is when nothing matches.
     */
    private static void chooseSound()
    {
        // lapState 0 returns here, before even the timed fallback at the end.
        if (lapState == 0)
        {
            return;
        }
        boolean handled = false;
        if (lapState == 1)
        {
            pendingSound = 5;
            handled = true;
        }
        if (lapState == 50)
        {
            pendingSound = 0;
            handled = true;
        }
        // lapState 2 is not matched here and falls through to the driving checks. Above 2, clip 2
        // is requested unless 2 or 5 is the current priority.
        if (!handled && lapState > 2)
        {
            if (SoundManager2.getPriority() != 2 && SoundManager2.getPriority() != 5)
            {
                pendingSound = 2;
            }
            handled = true;
        }
        if (!handled && skidding)
        {
            pendingSound = 4;
            handled = true;
        }
        if (!handled && braking)
        {
            if (SoundManager2.getPriority() != 2 && SoundManager2.getPriority() != 5)
            {
                pendingSound = 2;
            }
            handled = true;
        }
        if (!handled)
        {
            if (accelerating)
            {
                if (speedLevel <= 2.0F)
                {
                    pendingSound = 0;
                    handled = true;
                }
                else if (SoundManager2.getPriority() != 0 && SoundManager2.getPriority() != 1 && SoundManager2.getPriority() != 7 && SoundManager2.getPriority() != 6)
                {
                    if (SoundManager2.getPriority() == 4)
                    {
                        pendingSound = (KORa.rand.nextInt(2) == 0) ? 7 : 1;
                        handled = true;
                    }
                    else
                    {
                        pendingSound = 1;
                        handled = true;
                    }
                }
                // Refreshed on every accelerating pass, so the branch below waits until 1000 ms
                // after acceleration stops before requesting clip 2.
                lastTriggerTime = System.currentTimeMillis();
            }
            else if ((SoundManager2.getPriority() == 0 || SoundManager2.getPriority() == 1 || SoundManager2.getPriority() == 7 || SoundManager2.getPriority() == 6) && System.currentTimeMillis() - lastTriggerTime > 1000L)
            {
                pendingSound = 2;
                handled = true;
            }
        }
        // Clip 2 follows when 4 is still current but skidding has stopped and nothing else was
        // chosen.
        if (!handled && !skidding && SoundManager2.getPriority() == 4)
        {
            pendingSound = 2;
        }
        // Fallback when no request is pending: with backend 0, a mode below 2 and the current
        // clip's end time reached, chooseByState queues its follow-up.
        if (pendingSound == -1 && Settings.getSoundBackend() == 0 && Settings.getSoundMode() < 2 && resumeTime > 0L && System.currentTimeMillis() >= resumeTime)
        {
            chooseByState();
        }
    }

    /**
     * Maps the current priority to a follow-up clip. 100 repeats the theme, 4 gives 4 while
     * skidding and 7 otherwise, and 0 gives 1 while accelerating and 6 otherwise. 1, 7 and 6 give
     * 6, while 2 and 5 give 5; any other priority leaves pendingSound unchanged.
     */
    private static void chooseByState()
    {
        if (SoundManager2.getPriority() == 100)
        {
            pendingSound = 100;
        }
        if (SoundManager2.getPriority() == 4)
        {
            pendingSound = (skidding ? 4 : 7);
        }
        if (SoundManager2.getPriority() == 0)
        {
            pendingSound = ((!accelerating) ? 6 : 1);
        }
        if (SoundManager2.getPriority() == 1)
        {
            pendingSound = 6;
        }
        if (SoundManager2.getPriority() == 7)
        {
            pendingSound = 6;
        }
        if (SoundManager2.getPriority() == 6)
        {
            pendingSound = 6;
        }
        if (SoundManager2.getPriority() == 2)
        {
            pendingSound = 5;
        }
        if (SoundManager2.getPriority() == 5)
        {
            pendingSound = 5;
        }
    }

    /**
     * Chooses and plays the follow-up directly on the calling thread instead of waiting for the
     * loop.
     */
    public static void refresh()
    {
        chooseByState();
        tryPlay();
    }

    public static void hold()
    {
        holding = true;
    }

    public static void release()
    {
        holding = false;
        if (player != null)
        {
            player.play();
        }
    }

    public static void suspend()
    {
        // resume only clears this flag; playback picks up again through the loop's next choice.
        suspended = true;
        if (player != null)
        {
            player.reset();
        }
    }

    public static void setVibrateMs(int vibrateMs)
    {
        if (instance == null)
        {
            ensurePlayer();
        }
        // Forwarded to the display by the worker loop on its next pass, then cleared.
        SoundManager.vibrateMs = vibrateMs;
    }

    public static void setSkidding(boolean skidding)
    {
        SoundManager.skidding = skidding;
    }

    public static void setBraking(boolean braking)
    {
        SoundManager.braking = braking;
    }

    public static void setAccelerating(boolean accelerating)
    {
        SoundManager.accelerating = accelerating;
    }

    public static void setSpeedLevel(float speedLevel)
    {
        SoundManager.speedLevel = speedLevel;
    }

    public static void setLapState(int lapState)
    {
        SoundManager.lapState = lapState;
    }
}

/*
 * Runs the MIDlet life cycle around VservManager. Until VservManager.startMainApp is set, startApp
 * only passes a configuration table to VservManager.showAtStart. Once it is set, startMainApp
 * builds the display, the Mainframe canvas and the shared Random a single time and publishes them
 * through static fields. Exit, from destroyApp or from the static die, builds the same table and
 * calls showAtEnd, and isEndInstanceRunning lets that happen once per run.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class KORa extends MIDlet implements CommandListener {
    /**
     * These static handles let other classes reach the canvas, display, MIDlet and random source
     * without holding a reference; all stay null until startMainApp runs.
     */
    public static Mainframe m_pCanvas = null;
    public static Display m_pDisplay = null;
    public static MIDlet self = null;
    public static Random rand = null;

    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    /**
     * These guards let showAtStart and showAtEnd each start at most once. The shown code sets them
     * but never clears them.
     */
    static boolean isStartInstanceRunning;
    static boolean isEndInstanceRunning;

    public void startMainApp() {
        // A later startApp, for example after a pause, finds the display already set. It only lets
        // the canvas reopen its overlay and keeps the running game instead of building a new one.
        if (m_pDisplay != null) {
            m_pCanvas.checkOverlay();
            return;
        }
        rand = new Random();
        m_pDisplay = Display.getDisplay(this);
        m_pCanvas = new Mainframe();
        // initialize also starts the game loop thread.
        m_pCanvas.initialize();
        m_pCanvas.setCommandListener(this);
        m_pDisplay.setCurrent(m_pCanvas);
        self = this;
    }

    public void pauseMainApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (m_pCanvas != null)
            m_pCanvas.stopLoop();

        // destroyApp passes this instance to VservManager as the MIDlet, while die passes the
        // static self.
        vservMidlet = this;

        // The end sequence runs at most once, whether destroyApp, die or both are called.
        if (isEndInstanceRunning)
            return;
        isEndInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("cache", "YOUR_VSERV_ZONE_ID");
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("viewMandatory", "false");
        configHashTable.put("zoneId", "YOUR_VSERV_ZONE_ID");
        configHashTable.put("showAt", "both");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("showAds", "true");
        VservManager vservmanager = new VservManager(vservMidlet,
                configHashTable);
        vservmanager.showAtEnd();
    }

    public void commandAction(Command cmd, Displayable displayable) {
    }

    public static void die() {
        vservMidlet = self;
        if (isEndInstanceRunning)
            return;
        isEndInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("cache", "YOUR_VSERV_ZONE_ID");
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("viewMandatory", "false");
        configHashTable.put("zoneId", "YOUR_VSERV_ZONE_ID");
        configHashTable.put("showAt", "both");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("showAds", "true");
        VservManager vservManager = new VservManager(vservMidlet,
                configHashTable);
        vservManager.showAtEnd();
    }

    public void pauseApp() {
        // Until VservManager.startMainApp is set, the main app has not started, so a pause has
        // nothing to forward.
        if (!VservManager.startMainApp)
            return;
        pauseMainApp();
    }

    public void constructorMainApp() {
    }

    protected void startApp() {
        // Once VservManager.startMainApp is set, every startApp goes straight into the main app.
        // Before that, the first call shows the start sequence and any later call returns.
        if (VservManager.startMainApp) {
            startMainApp();
            return;
        }
        if (isStartInstanceRunning)
            return;
        isStartInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("cache", "YOUR_VSERV_ZONE_ID");
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("zoneId", "YOUR_VSERV_ZONE_ID");
        configHashTable.put("viewMandatory", "false");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("showAt", "both");
        configHashTable.put("supportedScreens",
                "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("showAds", "true");
        VservManager vservmanager = new VservManager(this, configHashTable);
        vservmanager.showAtStart();
    }
}

/*
 * Stand-in for the Vserv ad SDK that KORa calls around the game: it shows no ad. At the start it
 * lets the game run, at the end it closes the MIDlet.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
    public static boolean startMainApp;

    private final MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        startMainApp = true;
        ((KORa) midlet).startMainApp();
    }

    public void showAtEnd() {
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
    }
}

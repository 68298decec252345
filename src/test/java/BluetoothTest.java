import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

public class BluetoothTest {
    /** What the scripted peer received: the host's level and name, and how many race frames. */
    static volatile String hostLevel;
    /**
     * Volatile because the peer thread writes these fields and the test thread polls them.
     */
    static volatile String hostName;
    static volatile int raceFrames;
    static volatile boolean linkClosed;

    /**
     * The peer joins as the second player: it answers the host's first frame with its car and
     * name, acks and restarts with the host, and drives the host's line two seconds behind (it
     * sends each race frame of the host back two seconds later; one length byte, then the payload).
     */
    static void peer() throws Exception {
        String url = null;
        // Retries for about 10 seconds (50 tries, 200 ms apart) until the host's service is found.
        for (int i = 0; i < 50 && url == null; i++) {
            url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
                    new UUID("32253635BF2E4FE0898AF505D430A394", false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            Thread.sleep(200);
        }
        StreamConnection link = (StreamConnection) Connector.open(url);
        InputStream in = link.openInputStream();
        OutputStream out = link.openOutputStream();
        java.util.LinkedList<byte[]> behind = new java.util.LinkedList<>();
        java.util.LinkedList<Long> times = new java.util.LinkedList<>();
        try {
            while (true) {
                // Each frame is one length byte (0..255) and then that many bytes; end of stream
                // ends the loop.
                int length = in.read();
                if (length < 0) {
                    break;
                }
                byte[] frame = new byte[length];
                // readFully blocks until the whole payload has arrived. On a cut link it throws
                // EOFException, which is an IOException.
                new DataInputStream(in).readFully(frame);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                DataOutputStream r = new DataOutputStream(reply);
                // The first frame is the host's setup: the level, three skipped bytes, then the
                // player name.
                if (hostLevel == null) {
                    DataInputStream f = new DataInputStream(new ByteArrayInputStream(frame));
                    hostLevel = f.readUTF();
                    f.readByte();
                    f.readByte();
                    f.readByte();
                    hostName = f.readUTF();
                    // The reply carries car byte 2 and then the peer's name.
                    r.writeByte(2);
                    r.writeUTF("PEER");
                } else if (frame[0] == -54 || frame[0] == -53) {
                    raceFrames++;
                    behind.add(frame);
                    times.add(System.currentTimeMillis());
                    // Drops old frames while the second oldest is more than 2 s old. The head is
                    // then the newest frame at least 2 s old, or the oldest frame if none is that
                    // old yet.
                    while (times.size() > 1 && times.get(1) < System.currentTimeMillis() - 2000) {
                        times.removeFirst();
                        behind.removeFirst();
                    }
                    // Early in the race the head is the first frame, so the peer's car waits at
                    // the start.
                    r.write(behind.getFirst());
                } else {
                    // Acks, restart and pause go back as they came; a new race starts a new line.
                    behind.clear();
                    times.clear();
                    r.write(frame);
                }
                // A phone's radio takes a while for each frame.
                Thread.sleep(20);
                // The same framing is used back to the host. The length is written as one byte, so
                // replies must stay under 256 bytes.
                out.write(reply.size());
                out.write(reply.toByteArray());
                out.flush();
            }
        } catch (IOException e) {
            // The host closed the link.
        }
        // Set on end of stream or any IOException; the test waits for it after quitting.
        linkClosed = true;
    }

    /** Multiplayer, Host, and fire through the level and car panels: the host waits for a peer. */
    static void host() {
        MainMenuScreen menu = (MainMenuScreen) Emulator.screen();
        Emulator.chooseMainMenuItem(menu, menu.multiplayerButton);
        Emulator.waitFor(() -> Emulator.get(menu, "currentMenu") == Emulator.get(menu, "multiplayerMenu"), 5000);
        Emulator.pause(500);
        // Fire (-5) picks Host. The soft key (-6) then confirms the level panel and the car panel.
        Emulator.press(-5);
        Emulator.waitFor(() -> Emulator.get(menu, "currentMenu") == Emulator.get(menu, "levelMenu"), 5000);
        Emulator.pause(500);
        Emulator.press(-6);
        Emulator.waitFor(() -> Emulator.get(menu, "currentMenu") == Emulator.get(menu, "carMenu"), 5000);
        Emulator.pause(500);
        Emulator.press(-6);
        // Loading the race screen gets a longer timeout than the menu steps.
        Emulator.waitFor(() -> Emulator.screen() instanceof GameController, 10000);
        // The host waits for a connection (status 109) before the peer looks for its service.
        Emulator.waitFor(() -> (Integer) Emulator.get(Emulator.screen(), "pendingCode") == 109, 10000);
    }

    /** Presses a key at the race's card and drives the one lap to the result. */
    static GameController race() {
        Emulator.waitFor(() -> GameScreen3.gameState == 22, 20000);
        Emulator.press(-5);
        Emulator.waitFor(() -> GameScreen3.gameState >= 24, 10000);
        GameController game = (GameController) Emulator.screen();
        // At most 120 one-second drives; the loop stops as soon as the state leaves 24.
        for (int t = 0; t < 120 && GameScreen3.gameState == 24; t++) {
            Emulator.drive(1);
        }
        // State 27 must be the result, with the player's checkpoint equal to the lap count.
        assertEquals(27, GameScreen3.gameState);
        assertEquals(game.lapCount, game.board.getCar(0).checkpoint);
        return game;
    }

    @Test
    public void hostAndPeerRaceTheSameLevelAndSeeEachOther() throws Exception {
        // Must be set before the first Bluetooth call, so that BlueCove picks the emulated stack.
        System.setProperty("bluecove.stack", "emulator");
        EmulatorTestsHelper.startInProcessServer();
        // The game's threads use this thread's emulated device; the peer gets a device of its own.
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        Emulator.mainMenu();
        // Back from the waiting host, twice, returns to the menu each time.
        for (int i = 0; i < 2; i++) {
            host();
            Emulator.press(-6);
            Emulator.waitFor(() -> Emulator.screen() instanceof MainMenuScreen, 5000);
            Emulator.pause(500);
        }
        host();
        // The peer runs on its own thread and device. Its exceptions are only printed, so a peer
        // failure shows up as a timeout below.
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                peer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // 40 s covers the peer's 10 s service search plus the link setup.
        Emulator.waitFor(() -> hostLevel != null, 40000);
        assertEquals(GameScreen3.currentLevel, hostLevel);
        assertEquals(Settings.playerName, hostName);
        GameController game = race();
        assertEquals("PEER", game.players[1]);
        assertTrue(game.board.getCar(1) instanceof GhostPlayer);
        // More than 60 race frames must have reached the peer during the single lap.
        assertTrue(raceFrames > 60);
        // The peer's car follows the positions it sends, along the track.
        assertTrue(game.board.getCar(1).totalProgress > 0.5f);

        // Restart on the result: the second race ends too.
        Emulator.press(-6);
        race();
        // Quitting closes the link, so the peer sees the host leave.
        Emulator.press(-7);
        Emulator.press(-7);
        Emulator.waitFor(() -> Emulator.screen() instanceof MainMenuScreen, 10000);
        Emulator.waitFor(() -> linkClosed, 10000);
    }
}

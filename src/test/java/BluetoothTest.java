import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

public class BluetoothTest {
    /** What the scripted peer received: the host's level and name, and its latest car x. */
    static volatile String hostLevel;
    static volatile String hostName;
    static volatile int raceFrames;

    /**
     * The peer joins as the second player: it answers every frame of the host with one of its
     * own, in the game's format (one length byte, then the payload), and drives its car along x.
     */
    static void peer() throws Exception {
        String url = null;
        for (int i = 0; i < 50 && url == null; i++) {
            url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
                    new UUID("32253635BF2E4FE0898AF505D430A394", false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            Thread.sleep(200);
        }
        StreamConnection link = (StreamConnection) Connector.open(url);
        InputStream in = link.openInputStream();
        OutputStream out = link.openOutputStream();
        long seq = 1;
        float x = 0;
        while (true) {
            int length = in.read();
            if (length < 0) {
                break;
            }
            byte[] frame = new byte[length];
            new DataInputStream(in).readFully(frame);
            DataInputStream f = new DataInputStream(new ByteArrayInputStream(frame));
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            DataOutputStream r = new DataOutputStream(reply);
            if (hostLevel == null) {
                hostLevel = f.readUTF();
                f.readByte();
                f.readByte();
                f.readByte();
                hostName = f.readUTF();
                r.writeByte(2);
                r.writeUTF("PEER");
            } else {
                byte command = f.readByte();
                if (command == -52) {
                    r.writeByte(-52);
                } else {
                    raceFrames++;
                    x += 0.1f;
                    r.writeByte(-54);
                    r.writeLong(seq++);
                    float[] state = {x, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    for (float v : state) {
                        r.writeFloat(v);
                    }
                }
            }
            out.write(reply.size());
            out.write(reply.toByteArray());
            out.flush();
        }
    }

    @Test
    public void hostAndPeerRaceTheSameLevelAndSeeEachOther() throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        EmulatorTestsHelper.startInProcessServer();
        // The game's threads use this thread's emulated device; the peer gets a device of its own.
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        MainMenuScreen menu = Emulator.mainMenu();
        Emulator.chooseMainMenuItem(menu, menu.multiplayerButton);
        Emulator.waitFor(() -> Emulator.get(menu, "currentMenu") == Emulator.get(menu, "multiplayerMenu"), 5000);
        Emulator.pause(500);
        Emulator.press(-5);
        Emulator.waitFor(() -> Emulator.get(menu, "currentMenu") == Emulator.get(menu, "levelMenu"), 5000);
        Emulator.pause(500);
        Emulator.press(-6);
        Emulator.waitFor(() -> Emulator.get(menu, "currentMenu") == Emulator.get(menu, "carMenu"), 5000);
        Emulator.pause(500);
        Emulator.press(-6);
        Emulator.waitFor(() -> Emulator.screen() instanceof GameController, 10000);
        // The host waits for a connection (status 109) before the peer looks for its service.
        Emulator.waitFor(() -> (Integer) Emulator.get(Emulator.screen(), "pendingCode") == 109, 10000);
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                peer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        Emulator.waitFor(() -> hostLevel != null, 40000);
        assertEquals(GameScreen3.currentLevel, hostLevel);
        assertEquals(Settings.playerName, hostName);
        Emulator.waitFor(() -> GameScreen3.gameState == 22, 20000);
        Emulator.press(-5);
        Emulator.waitFor(() -> GameScreen3.gameState >= 24, 10000);
        GameController game = (GameController) Emulator.screen();
        assertEquals("PEER", game.players[1]);
        assertTrue(game.board.getCar(1) instanceof GhostPlayer);
        Emulator.waitFor(() -> raceFrames > 60, 20000);
        // The peer's car follows the positions it sends.
        Emulator.waitFor(() -> game.board.getCar(1).body.getX() > 1f, 10000);
    }
}

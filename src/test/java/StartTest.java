import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartAsksTheNameAndSetupAndTheNextStartReadsThem() {
        Emulator.start();
        Emulator.waitFor(() -> Emulator.screen() instanceof MainMenuScreen, 10000);
        MainMenuScreen menu = (MainMenuScreen) Emulator.screen();
        Emulator.waitFor(() -> menu.nameInputMenu != null, 5000);
        assertTrue(SceneOverlay.isActive());
        assertEquals(menu.nameInputMenu, Emulator.get(menu, "currentMenu"));

        Emulator.mainMenu();
        assertEquals("ADA", Settings.playerName);
        assertTrue(Settings.isRegistered());
        assertFalse(SceneOverlay.isActive());
        // Clearing the name field puts its cursor back at the start.
        T9TextField name = (T9TextField) Emulator.get(menu, "nameField");
        name.setText("");
        assertEquals(0, name.cursorPos);
        // The name is put back so the field matches Settings.playerName again.
        name.setText(Settings.playerName);

        // A new start reads the record store again, as SplashScreen does.
        Settings.playerName = "";
        Settings.registered = false;
        new SplashScreen(KORa.m_pCanvas);
        assertEquals("ADA", Settings.playerName);
        assertTrue(Settings.isRegistered());
    }

    @Test
    public void resourceReadersTakeShortReadsAndBlankLines() throws Exception {
        Emulator.start();
        // A stream that hands out one byte per read still gives the whole integer.
        InputStream slow = new ByteArrayInputStream(new byte[] {0, 0, 1, 2}) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Every read is capped at one byte, so readInt must keep reading until it has all
                // four bytes.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        // The bytes 0, 0, 1, 2 read big-endian give 1 × 256 + 2 = 258.
        assertEquals(258, StreamReader.readInt(slow));
        // A blank line between two rows of a text table keeps the row before it.
        ByteTable table = new ByteTable("/blank_line.txt", GameUtil.mainFont);
        assertArrayEquals(GameUtil.mainFont.toBytes("ab"), table.getRow(1));
        assertArrayEquals(GameUtil.mainFont.toBytes("cd"), table.getRow(2));
    }
}

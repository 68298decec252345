/*
 * Drives the main menu through MicroEmulator. One test builds a bare ScrollMenu to check a bar
 * with no label. The other steps the carousel, changes the controls preset under Options and
 * checks that it was saved, then opens Help and scrolls it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    private static Object current(MainMenuScreen menu) {
        return Emulator.get(menu, "currentMenu");
    }

    private static void waitForMenu(MainMenuScreen menu, String name) {
        Emulator.waitFor(() -> current(menu) == Emulator.get(menu, name), 5000);
    }

    @Test
    public void barsWithoutLabelsAndTapsOnDisabledItems() {
        // Only the running emulator is needed here, since the list below has no parent and is
        // never shown.
        Emulator.start();
        // A bar built with a width instead of a label is as high as its boxes, and a tap on it,
        // with no item selected, selects nothing.
        ScrollMenu list = new ScrollMenu(null, 0, 0, 100, 100, 2, false);
        list.addItem(new LifeIndicator(list, -40), (byte) 0);
        assertTrue(list.itemCount == 1 && list.items[0].getHeight() > 0);
        assertFalse(list.contains(5, 3));
    }

    @Test
    public void carouselOptionsAndHelp() {
        MainMenuScreen menu = Emulator.mainMenu();
        ScrollMenu row = (ScrollMenu) Emulator.get(menu, "mainMenu");
        // Right and then left moves the carousel's selection by one and back again.
        int first = (Integer) Emulator.get(row, "selected");
        Emulator.press(-4);
        Emulator.pause(500);
        assertEquals(first + 1, Emulator.get(row, "selected"));
        Emulator.press(-3);
        Emulator.pause(500);
        assertEquals(first, Emulator.get(row, "selected"));

        // Options -> Controls: the preset list changes the bound keys, and the choice is saved.
        Emulator.chooseMainMenuItem(menu, menu.subMenuItem);
        waitForMenu(menu, "subMenu");
        Emulator.pause(500);
        Emulator.chooseItem((ScrollMenu) Emulator.get(menu, "subMenu"), Emulator.get(menu, "optionsItem"));
        waitForMenu(menu, "optionsMenu");
        Emulator.pause(500);
        SoftKeyItem accelerate = (SoftKeyItem) Emulator.get(menu, "keyItem0");
        // Right on the controls list switches the preset, which rebinds keyItem0 to the key code
        // of table entry 0.
        int preset = Settings.getPhase();
        int key = accelerate.lastKey;
        Emulator.press(-4);
        Emulator.pause(300);
        assertNotEquals(preset, Settings.getPhase());
        assertNotEquals(key, accelerate.lastKey);
        assertEquals(GameUtil.toKeyCode(Settings.getTableValue(0)), accelerate.lastKey);
        // Restoring the old preset in memory and then reloading shows that the new one came from
        // saved data.
        int changed = Settings.getPhase();
        Settings.setPhase(preset);
        Settings.loadData();
        assertEquals(changed, Settings.getPhase());
        // The right soft key backs out one menu level.
        Emulator.press(-7);
        waitForMenu(menu, "subMenu");

        // Back to the main menu, then Help shows the help text and scrolls it.
        Emulator.press(-7);
        waitForMenu(menu, "mainMenu");
        Emulator.pause(500);
        Emulator.chooseMainMenuItem(menu, menu.helpButton);
        waitForMenu(menu, "helpMenu");
        ListView help = (ListView) Emulator.get(menu, "helpView");
        // There are more than three pages, so a down press has somewhere to scroll.
        assertTrue(help.model.getPageCount() > 3);
        Emulator.pause(500);
        Emulator.press(-2);
        Emulator.pause(300);
        assertTrue((Integer) Emulator.get(help, "scrollIndex") > 0);
    }
}

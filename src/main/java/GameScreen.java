/*
 * Builds a tree of in-game menus and routes key and pointer input through it: a main menu, a sub
 * menu that opens settings, mode and options menus, and a name-entry menu that only buildGameMenu
 * creates. handleKey and handlePointer store the raw code in pendingKey, and update later passes
 * it to the handler for whichever menu currentMenu is, compared by identity. Those handlers copy
 * widget choices into Settings and save them, and the load methods copy Settings back into the
 * widgets. handleAction resets pendingKey to Integer.MAX_VALUE so a later update does not handle
 * the same press again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The in-game interactive menu.
 *
 */
public class GameScreen extends BaseScreen
{
   /**
    * The field indentation follows the menu tree: each menu is followed by the items it holds and
    * the menus those items open.
    */
   public ScrollMenu mainMenu = null;
      public SelectableItem exitItem = null;
      public SelectableItem subMenuItem = null;
      private SelectableItem leaveItem = null;
      private SelectableItem pauseItem = null;
      private SelectableItem restartItem = null;
      public ScrollMenu subMenu = null;
         public SelectableItem settingsItem = null;
         public SelectableItem modeItem = null;
         public SelectableItem optionsItem = null;
         public SelectableItem extraItem = null;
         private ScrollMenu settingsMenu = null;
            private ToggleItem vibrateToggle = null;
            private ToggleItem musicToggle = null;
            private PagedMenu textSpeedSelect = null; 
            private PagedMenu vibrateSelect = null;
            private PagedMenu speedSelect = null;
            private PagedMenu steerSelect = null;
            private PagedMenu brakeSelect = null;
            private PagedMenu boostSelect = null;
            private ToggleItem sfxToggle = null;
            private PagedMenu cameraSelect = null; 
            private ChoiceMenu steerModeChoice = null;
         private ScrollMenu optionsMenu = null;
            private PagedMenu hintSelect = null;
            private PagedMenu levelSelect = null;
            private SoftKeyItem keyItem0 = null;
            private SoftKeyItem keyItem1 = null;
            private SoftKeyItem keyItem2 = null;
            private SoftKeyItem keyItem3 = null;
            private SoftKeyItem keyItem4 = null;
         private ScrollMenu modeMenu = null;
			private PagedMenu modeSelectA = null;
			private PagedMenu modeSelectB = null;
			private PagedMenu modeSelectC = null;
   public ScrollMenu gameMenu = null;
      public T9TextField nameField = null;

   /**
    * Receives keys in update and is drawn by paint; it is null until init has run.
    */
   public ScrollMenu currentMenu = null;
   /**
    * Integer.MAX_VALUE means no key is waiting; handleAction sets it back to this value.
    */
   public int pendingKey = Integer.MAX_VALUE;

   /**
    * Together with lastKeyTime, lets update drop the same key when it comes again within 250 ms of
    * the last accepted one.
    */
   private int lastKey = Integer.MAX_VALUE;
   private long lastKeyTime = 0;

   /**
    * Cleared at the start of each update and set when a key cannot be routed, because no item is
    * selected or currentMenu matches no known menu.
    */
   public boolean dirty = false;

   public int menuWidth = 350;
   public int menuHeight = 100;

   /**
    * Menu height seen by the last onEnter; a drop in height sets screenChanged.
    */
   public int lastHeight = 0;
   public BaseScreen pendingScreen = null;

   /**
    * While set, paint draws pendingScreen once behind the menu and then clears it; it is set when
    * the menu shrinks or while a menu switch is still scrolling.
    */
   private boolean screenChanged = false;

   /**
    * When set, update lets currentMenu finish scrolling and then makes this the current menu.
    */
   public ScrollMenu pendingMenu = null;

   /**
    * Builds nothing; init must run before any other call, and mainframe must be set first because
    * buildSettingsMenu reads its width.
    */
   public GameScreen()
    {
    }

   public GameScreen(Mainframe frame)
    {
       super.mainframe = frame;

       init();
    }

   /**
    * buildSubMenu also builds the settings, mode and options menus, and each one loads the current
    * Settings into its widgets as it is built.
    */
   public void init()
    {
       buildMainMenu();
       buildSubMenu();

       setCurrentMenu(mainMenu);
    }

   private void buildMainMenu()
    {
       // Items are added in display order; handleMainMenuKey tells them apart only by their
       // selected flags.
       mainMenu = new ScrollMenu(null,
          0, 0, menuWidth, menuHeight,
          9, true);
       mainMenu.setAlign((byte) 1);
       mainMenu.addItem(new WrappedText(null, 0, 0,
          0, GameUtil.mainFont),
          (byte) 0);
       mainMenu.addItem(new BlankItem(3),
          (byte) 0);
       leaveItem = new SelectableItem(null, 0, 0,
          0x00000001, GameUtil.mainFont);
       mainMenu.addItem(leaveItem,
          (byte) 0);
       pauseItem = new SelectableItem(null, 0, 0,
          0x00000030, GameUtil.mainFont);
       mainMenu.addItem(pauseItem,
          (byte) 0);
       subMenuItem = new SelectableItem(null, 0, 0,
          0x00000002, GameUtil.mainFont);
       mainMenu.addItem(subMenuItem,
          (byte) 0);
       restartItem = new SelectableItem(null, 0, 0,
          0x00000083, GameUtil.mainFont);
       mainMenu.addItem(restartItem,
          (byte) 0);
       exitItem = new SelectableItem(null, 0, 0,
          0x00000003, GameUtil.mainFont);
       mainMenu.addItem(exitItem,
          (byte) 0);
    }

   public void buildSubMenu()
    {
       subMenu = new ScrollMenu(null,
          0, 0, menuWidth, menuHeight,
          9, true);
       subMenu.addItem(new WrappedText(null, 0, 0,
          0x00000002, GameUtil.mainFont),
          (byte) 0);
       subMenu.addItem(new BlankItem(3),
          (byte) 0);
       settingsItem = new SelectableItem(null, 0, 0,
          0x00000004, GameUtil.mainFont);
       subMenu.addItem(settingsItem,
          (byte) 0);
       buildSettingsMenu();
       modeItem = new SelectableItem(null, 0, 0,
          0x00000031, GameUtil.mainFont);
       subMenu.addItem(modeItem,
          (byte) 0);
	   buildModeMenu();
       optionsItem = new SelectableItem(null, 0, 0,
          0x00000018, GameUtil.mainFont);
       subMenu.addItem(optionsItem,
          (byte) 0);
       buildOptionsMenu();
    }

   /**
    * Not called by init, so nameField and gameMenu stay null until this runs, and
    * applyCameraSettings and handleNameKey depend on it.
    */
   public final void buildGameMenu()
    {
       gameMenu = new ScrollMenu(null,
          0, 0, menuWidth, menuHeight,
          9, true);
       gameMenu.addItem(new WrappedText(null, 0, 0,
          0x00000064, GameUtil.mainFont),
          (byte) 2);
       gameMenu.addItem(new BlankItem(3),
          (byte) 0);
       gameMenu.addItem(new WrappedText(null, 0, 0,
          0x00000065, GameUtil.mainFont),
          (byte) 0);
       nameField = new T9TextField(gameMenu,
          0, 0, 100, 16);
       gameMenu.addItem(nameField,
          (byte) 0);
       applyCameraSettings();
    }

   public final void applyCameraSettings()
    {
       // Shows the stored player name in the text field.
       nameField.setText(Settings.playerName);
    }

   private void saveCameraSettings()
    {
       // Stores the field text as trimLeadingSpaces returns it, then calls Settings.saveData.
       Settings.playerName = nameField.trimLeadingSpaces();
       Settings.saveData();
    }

   public final void loadSettings()
    {
       // Most selectors list their entries in the reverse order of the stored value, so selected =
       // 2 - value: value 2 gives index 0 and value 0 gives index 2. Boost uses 3 - value, and
       // vibration turns any nonzero value into index 1.
       cameraSelect.selected = 2 - Settings.getSpeed(); 
       steerModeChoice.chosenIndex = Settings.getSteerMode();
       textSpeedSelect.selected = Settings.getTextSpeed();
       speedSelect.selected = 2 - Settings.getBallSpeed();
       steerSelect.selected = 2 - Settings.getSteerSense();
       brakeSelect.selected = 2 - Settings.getBrakeSense();
       boostSelect.selected = 3 - Settings.getBoostLevel();
       vibrateSelect.selected = Settings.getVibration() == 0 ? 0 : 1;

       vibrateToggle.checked = Settings.isVibrateOn();
       musicToggle.checked = Settings.musicOn;
       sfxToggle.checked = Settings.isSfxOn();
    }

   public final void storeSettings()
    {
       // Each mapping is the inverse of loadSettings, so both must change together. Vibration
       // index 1 is written back as 2, so a stored 1 reads as index 1 but is saved as 2.
       Settings.setSpeed(2 - cameraSelect.selected);
       Settings.setSteerMode(steerModeChoice.chosenIndex);

       Settings.setTextSpeed(textSpeedSelect.selected);

       Settings.setBallSpeed(2 - speedSelect.selected);
       Settings.setSteerSense(2 - steerSelect.selected);
       Settings.setBrakeSense(2 - brakeSelect.selected);
       Settings.setBoostLevel(3 - boostSelect.selected);
       Settings.setVibration(vibrateSelect.selected == 0 ? 0 : 2);

       Settings.setVibrateOn(vibrateToggle.checked);
       Settings.musicOn = musicToggle.checked;
       Settings.setSfxOn(sfxToggle.checked);

       Settings.saveData();
    }

   public final void loadModeItems()
    {
		// The same reversed mapping as the settings selectors, for all three mode selectors.
		modeSelectA.selected = 2 - Settings.getMode();
        modeSelectB.selected = 2 - Settings.getDetailLevel();
        modeSelectC.selected = 2 - Settings.getModeC();
	}

   public final void storeModeItems()
    {
		Settings.setMode(2 - modeSelectA.selected);
		Settings.detailLevel = 2 - modeSelectB.selected;
		Settings.setModeC(2 - modeSelectC.selected);
		Settings.saveData();
	}

   public final void loadOptionItems()
    {
       // hintSelect exists only if Flags.isHintEnabled() was true when the options menu was built.
       // levelSelect has five entries, so phase 4 shows index 0 and phase 0 shows index 4.
       if (hintSelect != null)
          hintSelect.selected = 2 - Settings.getBonus();
          
       levelSelect.selected = 4 - Settings.getPhase();
    }

   public final void storeOptionItems()
    {
       if (hintSelect != null)
          Settings.setBonus(2 - hintSelect.selected);
       
       Settings.setPhase(4 - levelSelect.selected);
       
       Settings.saveData();
    }

   private void buildSettingsMenu()
    {
       settingsMenu = new ScrollMenu(null, 0, 0,
          menuWidth, menuHeight, 14, true);

       settingsMenu.addItem(new WrappedText(null, 0, 0,
          0x00000004, GameUtil.mainFont),
          (byte) 0);
       settingsMenu.addItem(new BlankItem(3),
          (byte) 0);

       // In every use here the second PagedMenu argument equals the number of entries added right
       // after it.
       speedSelect = new PagedMenu(settingsMenu,
          3, 6);
       speedSelect.addItem(0x0000000F);
       speedSelect.addItem(0x00000013);
       speedSelect.addItem(0x00000010);
       settingsMenu.addItem(speedSelect, (byte) 0);
       steerSelect = new PagedMenu(settingsMenu,
          3, 7);
       steerSelect.addItem(0x0000000F);
       steerSelect.addItem(0x00000013);
       steerSelect.addItem(0x00000010);
       settingsMenu.addItem(steerSelect, (byte) 0);
       brakeSelect = new PagedMenu(settingsMenu,
          3, 8);
       brakeSelect.addItem(0x0000000F);
       brakeSelect.addItem(0x00000013);
       brakeSelect.addItem(0x00000010);
       settingsMenu.addItem(brakeSelect, (byte) 0);
       boostSelect = new PagedMenu(settingsMenu,
          3, 9);
       boostSelect.addItem(0x00000012);
       boostSelect.addItem(0x00000013);
       boostSelect.addItem(0x00000014);
       settingsMenu.addItem(boostSelect, (byte) 0);

       // The choice index is stored in Settings unchanged, with no reversal.
       steerModeChoice = new ChoiceMenu(settingsMenu, 0, 0, 14);
       steerModeChoice.addItem(0x00000016);
       steerModeChoice.addItem(0x000000D6);
       steerModeChoice.addItem(0x00000015);
       settingsMenu.addItem(steerModeChoice, (byte) 0);

       cameraSelect = new PagedMenu(settingsMenu,
          3, 13);
       cameraSelect.addItem(0x0000000F);
       cameraSelect.addItem(0x00000010);
       cameraSelect.addItem(0x00000011);
       settingsMenu.addItem(cameraSelect, (byte) 0);

       vibrateSelect = new PagedMenu(settingsMenu,
          2, 10);
       vibrateSelect.addItem(0x0000000F);
       vibrateSelect.addItem(0x00000010);
       settingsMenu.addItem(vibrateSelect, (byte) 0);
       
       textSpeedSelect = new PagedMenu(settingsMenu, 3, 40);
       textSpeedSelect.addItem(41);
       textSpeedSelect.addItem(42);
       textSpeedSelect.addItem(43);
       settingsMenu.addItem(textSpeedSelect, (byte) 0);
       
       // The toggles are as wide as the mainframe, so mainframe must be set before this menu is
       // built.
       musicToggle = new ToggleItem(settingsMenu, 0, 0,
          mainframe.getWidth(),
          0x000000D1);
       settingsMenu.addItem(musicToggle, (byte) 0);
       sfxToggle = new ToggleItem(settingsMenu, 0, 0,
          mainframe.getWidth(),
          0x00000017);
       settingsMenu.addItem(sfxToggle, (byte) 0);
       vibrateToggle = new ToggleItem(settingsMenu, 0, 0,
          mainframe.getWidth(),
          0x0000000B);
       settingsMenu.addItem(vibrateToggle, (byte) 0);

       // This reads every widget created above, so it has to stay after the last of them.
       loadSettings();
    }

   private void buildOptionsMenu()
    {
       optionsMenu = new ScrollMenu(null, 0, 0,
          menuWidth, menuHeight, 9, true);

       optionsMenu.addItem(new WrappedText(null, 0, 0,
          0x00000018, GameUtil.mainFont),
          (byte) 2);
       optionsMenu.addItem(new BlankItem(3),
          (byte) 0);

       // Every later use of hintSelect checks it for null, because it is only built when this flag
       // is set.
       if (Flags.isHintEnabled())
        {
           hintSelect = new PagedMenu(optionsMenu, 3, 44);
           hintSelect.addItem(0x0000002F);
           hintSelect.addItem(0x0000002E);
           hintSelect.addItem(0x0000002D);
           optionsMenu.addItem(hintSelect, (byte) 0);
        }

       levelSelect = new PagedMenu(optionsMenu, 5, 25);
       levelSelect.addItem(0x000000D4);
       levelSelect.addItem(0x0000001A);
       levelSelect.addItem(0x0000001B);
       levelSelect.addItem(0x0000001C);
       levelSelect.addItem(0x0000001D);
       optionsMenu.addItem(levelSelect, (byte) 0);

       optionsMenu.addItem(new BlankItem(5),
          (byte) 0);

       // Each key item shows the key code taken from the Settings table slot given by its last
       // argument, 0 to 4, as filled in by refreshLabels.
       keyItem0 = new SoftKeyItem(null,
          0, 0, 30, GameUtil.mainFont, 0);
       keyItem1 = new SoftKeyItem(null,
          0, 0, 31, GameUtil.mainFont, 1);
       keyItem2 = new SoftKeyItem(null,
          0, 0, 32, GameUtil.mainFont, 2);
       keyItem3 = new SoftKeyItem(null,
          0, 0, 33, GameUtil.mainFont, 3);
       keyItem4 = new SoftKeyItem(null,
          0, 0, 34, GameUtil.mainFont, 4);

       // Only needs the key items to exist, so it can run before they are added to the menu.
       refreshLabels();
       optionsMenu.addItem(keyItem0, (byte) 1);
       optionsMenu.addItem(keyItem1, (byte) 1);
       optionsMenu.addItem(keyItem2, (byte) 1);           
       optionsMenu.addItem(keyItem3, (byte) 1);
       optionsMenu.addItem(keyItem4, (byte) 1);
       loadOptionItems();
    }

   private void buildModeMenu()
    {
       modeMenu = new ScrollMenu(null, 0, 0,
          menuWidth, menuHeight, 9, true);

       modeMenu.addItem(new WrappedText(null, 0, 0,
          0x00000031, GameUtil.mainFont),
          (byte) 2);
       modeMenu.addItem(new BlankItem(3),
          (byte) 0);

	   modeSelectA = new PagedMenu(modeMenu, 3, 50);
	   modeSelectA.addItem(0x0000002F);
	   modeSelectA.addItem(0x0000002E);
	   modeSelectA.addItem(0x0000002D);
	   modeMenu.addItem(modeSelectA, (byte) 0);

	   modeSelectB = new PagedMenu(modeMenu, 3, 0x0000007B);
	   modeSelectB.addItem(0x000000C5);
	   modeSelectB.addItem(0x0000002F);
	   modeSelectB.addItem(0x0000002E);
	   modeMenu.addItem(modeSelectB, (byte) 0);

	   modeSelectC = new PagedMenu(modeMenu, 3, 0x00000033);
	   modeSelectC.addItem(0x0000000F);
	   modeSelectC.addItem(0x00000010);
	   modeSelectC.addItem(0x0000002D);
	   modeMenu.addItem(modeSelectC, (byte) 0);

	   loadModeItems();
	}

   /**
    * Reads table slots 0 to 4 again; this runs when the options menu opens and when the level
    * selector changes.
    */
   private void refreshLabels()
    {
       keyItem0.lastKey = GameUtil.toKeyCode(Settings.getTableValue(0));
       keyItem1.lastKey = GameUtil.toKeyCode(Settings.getTableValue(1));
       keyItem2.lastKey = GameUtil.toKeyCode(Settings.getTableValue(2));
       keyItem3.lastKey = GameUtil.toKeyCode(Settings.getTableValue(3));
       keyItem4.lastKey = GameUtil.toKeyCode(Settings.getTableValue(4));
    }

   /**
    * Calls pendingScreen.onEnter only when the menu has become shorter since the last call,
    * because only that sets screenChanged.
    */
   public void onEnter()
    {
       if (lastHeight != currentMenu.getHeight())
        {
           if (lastHeight > currentMenu.getHeight())
              screenChanged = true;

           lastHeight = currentMenu.getHeight();
        }

       if (pendingScreen != null)
          if (screenChanged)
             pendingScreen.onEnter();
    }

   public void paint(Graphics g)
    {
       // pendingScreen is drawn only on a frame where screenChanged is set, so the menu is drawn
       // over it.
       if (screenChanged)
        {
           if (pendingScreen != null)
              pendingScreen.paint(g);

           screenChanged = false;
        }

       // The menu is laid out again every frame, so its position is reset and it is always drawn
       // from the top.
       currentMenu.layout(0);
       currentMenu.paint(g, 0, 0);
       // draw the hud on top
       HudOverlay.paintStatic(g, 0, g.getClipHeight() - 28);
    }

   /**
    * Turns a raw key into one action code: -11 means leave the menu, -5 confirm, and -1, -2, -3,
    * -4 mean up, down, left and right; any other key gives 0. The mapKey checks come first, so a
    * key that mapKey turns into -7 counts as -11 even if its game action is FIRE.
    */
   public static int keyToAction(int key)
    {
       if ((GameUtil.mapKey(key) == -7)
          || (GameUtil.mapKey(key) == -11))
       {
          return -11;
       }
       else if ((GameUtil.mapGameAction(key) == Canvas.FIRE)
          || (GameUtil.mapKey(key) == -5)
          || (GameUtil.mapKey(key) == -6))
       {
          return -5;
       }
       else if (GameUtil.mapGameAction(key) == Canvas.UP)
       {
          return -1;
       }
       else if (GameUtil.mapGameAction(key) == Canvas.DOWN)
       {
          return -2;
       }
       else if (GameUtil.mapGameAction(key) == Canvas.RIGHT)
       {
          return -4;
       }
       else if (GameUtil.mapGameAction(key) == Canvas.LEFT)
       {
          return -3;
       }
       return 0;
    }

   public void handleMainMenuKey()
    {
       // Leaving the main menu leaves the current scene and shows the main menu again.
       if (keyToAction(pendingKey) == -11)
        {
           handleAction(0);
           mainframe.leaveCurrentScene();
           setCurrentMenu(mainMenu);
        }
       else if (mainMenu.handleKey(pendingKey))
        {
           if (exitItem.selected)
            {
               handleAction(0);

               exitItem.deselect();
               mainframe.stopLoop();
            }
           else if (subMenuItem.selected)
            {
               handleAction(0);

               subMenuItem.deselect();
               setCurrentMenu(subMenu);
            }
           else if (leaveItem.selected)
            {
               handleAction(0);

               leaveItem.deselect();
               mainframe.leaveCurrentScene();
               setCurrentMenu(mainMenu);
            }
           else if (pauseItem.selected)
            {
               handleAction(0);

               pauseItem.deselect();
               mainframe.pauseScene();
            }
            else if (restartItem.selected)
            {
               handleAction(0);

               restartItem.deselect();
               mainframe.restartScene();
            }
        }
    }
   /**
    * Leaving goes back to the main menu; confirming opens the menu for the selected item.
    */
   public void handleSubMenuKey()
    {
       if (keyToAction(pendingKey) == -11)
        {
           handleAction(0);

           setCurrentMenu(mainMenu);
        }
       else if (subMenu.handleKey(pendingKey))
        {
           if (settingsItem.selected)
            {
               handleAction(0);
               settingsItem.deselect();
               setCurrentMenu(settingsMenu); 
            }
           else if (modeItem.selected)
           {
			   handleAction(0);
			   modeItem.deselect();
			   setCurrentMenu(modeMenu);
		   }
           else if (optionsItem.selected)
            {
               handleAction(0);

               optionsItem.deselect();
               // Key labels are read again before the options menu is shown.
               refreshLabels();
               setCurrentMenu(optionsMenu);
            }
        }
    }

   /**
    * Handles the options menu; the back key only counts when the menu does not take the key
    * itself.
    */
   private void handleGameKey()
    {
       if (optionsMenu.handleKey(pendingKey))
        {
           if (hintSelect != null)
            {
               // When the hint value (2 - index) is above 0, the level value (4 - index) is below
               // 3 and the hint selector is active, phase is forced to 3. For example, hint index
               // 0 and level index 3 (phase 1) make phase 3, shown as index 1.
               if (((2 - hintSelect.selected) > 0 && (4 - levelSelect.selected) < 3)
                  && (hintSelect.isActive()))
               {
                  Settings.setPhase(3);
                  levelSelect.selected = 1;
                  refreshLabels();
               }
            }

           if (!levelSelect.isActive()
              && (hintSelect == null || !hintSelect.isActive()))
           {
              // Once neither selector is active, a stored phase of 4 wins over a lower choice:
              // loadOptionItems puts the level selector back to index 0.
              if (Settings.getPhase() == 4
                 && (4 - levelSelect.selected) < 4)
              {
                 loadOptionItems();
              }
           }

           // Every key the menu takes saves the options at once, not just when leaving.
           storeOptionItems();

           // Left or right on an active level selector changes the level, so the key labels are
           // read again.
           if (levelSelect.isActive()
              && (GameUtil.mapGameAction(pendingKey) == Canvas.LEFT
                 || GameUtil.mapGameAction(pendingKey) == Canvas.RIGHT))
           {
              refreshLabels();
           }
        }
       else if (keyToAction(pendingKey) == -11)
        {
           handleAction(0);

           setCurrentMenu(subMenu);
           // The options are saved again on the way out.
           storeOptionItems();
        }
    }

   /**
    * Mode choices are saved only when this menu is left with the back key; any other key goes to
    * the menu unsaved.
    */
   private void handleModeKey()
    {
		if (keyToAction(pendingKey) == -11)
        {
           handleAction(0);

           setCurrentMenu(subMenu);
           storeModeItems();
        }
       else
        {
           modeMenu.handleKey(pendingKey);
		}
	}

   /**
    * Same pattern as the mode menu: settings are stored and saved only when the menu is left.
    */
   private void handleSettingsKey()
    {
       if (keyToAction(pendingKey) == -11)
        {
           handleAction(0);

           setCurrentMenu(subMenu);
           storeSettings();
        }
       else
        {
           settingsMenu.handleKey(pendingKey);
        }
    }

   private void handleNameKey()
    {   
       // The menu is left by -6 or -5 with some text, by -7 with empty text, or by -11 with any
       // text. The name is saved only if text remains.
       if (((GameUtil.mapKey(pendingKey) == -6
             || GameUtil.mapKey(pendingKey) == -5)
             && nameField.trimLeadingSpaces().length() > 0)
          || (GameUtil.mapKey(pendingKey) == -7
             && nameField.trimLeadingSpaces().length() == 0)
          || GameUtil.mapKey(pendingKey) == -11)
       {
          handleAction(0);

          setCurrentMenu(subMenu);
          if (nameField.trimLeadingSpaces().length() > 0)
          {
             saveCameraSettings();
          }
       }
       else
       {
          // After each typed key the HUD is brought up to date: the first slot shows the life icon
          // while there is text.
          gameMenu.handleKey(pendingKey);
          if (nameField.trimLeadingSpaces().length() > 0)
          {
             HudOverlay.getInstance().setFirstItem(HudOverlay.lifeIcon,
                -6);
          }
          else
          {
             HudOverlay.getInstance().setFirstItem(null, -6);
          }

          // The cursor position is checked first, so the third slot is emptied only when there is
          // text but the cursor is at 0, and the time icon shows only when the field is empty.
          if (nameField.cursorPos > 0)
          {
             HudOverlay.getInstance().setThirdItem(HudOverlay.scoreIcon,
                -7);
          }
          else  if (nameField.trimLeadingSpaces().length() > 0)
          {
             HudOverlay.getInstance().setThirdItem(null, -7);
          }
          else
          {
             HudOverlay.getInstance().setThirdItem(HudOverlay.timeIcon,
                -7);
          }
       }
    }

   /**
    * Order per step: finish any pending menu switch, animate, filter repeated keys, update the
    * HUD, then route the key to the current menu's handler.
    */
   public void update(float seconds)
    {
       // indicates that we don't need to refresh the
       //    static layer for this step

       dirty = false;

       if (pendingMenu != null)
       {
          // While the current menu is still scrolling, this step returns early and no key is
          // handled.
          if (!currentMenu.isScrolledToEnd())
          {
             screenChanged = true;

             currentMenu.animate(seconds);

             if (!currentMenu.isScrolledToEnd())
             {
                return;
             }
          }
          currentMenu = pendingMenu;
          pendingMenu = null;
          // The new menu's animation state is synced as it becomes current.
          currentMenu.syncAnim();
       }

       currentMenu.animate(seconds);

       // ignore the same key repeated within 250 ms
       if (pendingKey == lastKey
          && (System.currentTimeMillis() - lastKeyTime) < 250)
       {
       }
       else
        {
           // Only an accepted key restarts the 250 ms window; a different key is accepted at once.
           lastKey = pendingKey;
           lastKeyTime = System.currentTimeMillis();

           if (currentMenu.getSelected() == null)
            {
               dirty = true;
               return;
            }
           else if (currentMenu.getSelected().getType() == -1
              || currentMenu.getSelected().getType() > 1)
            {
               HudOverlay.getInstance().setFirstItem(null, 0);
            }
           else if (currentMenu.getSelected().getType() == 0)
            {
               HudOverlay.getInstance().setFirstItem(HudOverlay.lifeIcon,
                  -6);
            }

           if (currentMenu == mainMenu) 
			{
               handleMainMenuKey();
            }
           else 
		   {
               // Any menu other than the main menu puts the time icon in the third HUD slot before
               // its handler runs; handleNameKey may then replace it.
               HudOverlay.getInstance().setThirdItem(HudOverlay.timeIcon,
                  -7);

               if (currentMenu == subMenu)
                {
                   handleSubMenuKey();
                }
               else if (currentMenu == settingsMenu)
                {
                   handleSettingsKey();
                }
               else if (currentMenu == optionsMenu)
                {
                   handleGameKey();
                }
			   else if (currentMenu == modeMenu)
			    {
				   handleModeKey();
				}  
               else if (currentMenu == gameMenu)
                {
                   handleNameKey();
                }
               else
                {
                   dirty = true;
                }
            }
        }
    }

   /**
    * Only up and down are handled at once through update(0f); other keys wait in pendingKey for
    * the next update.
    */
   public void handleKey(int key)
    { 
       pendingKey = key;

       if ((GameUtil.mapGameAction(pendingKey) == Canvas.UP) ||
        GameUtil.mapGameAction(pendingKey) == Canvas.DOWN)
       {
          update(0f);
       }
    }

   /**
    * The argument is ignored; the only effect is clearing pendingKey.
    */
   public final void handleAction(int action)
    {
       pendingKey = Integer.MAX_VALUE;
    }

   
   public final void onShow()
    {
    }

   public void setCurrentMenu(ScrollMenu menu)
    {
       currentMenu = menu;
    }

   public void reset()
    {
    }

   public final void refreshItems()
    {
       loadOptionItems();
       loadSettings();
       loadModeItems(); 
    }

   /**
    * The base class gets the pointer first. Otherwise a point inside the current menu is handled
    * right away with the code -195 as the pending key.
    */
   public boolean handlePointer(int x, int y)
    {
       if (super.handlePointer(x, y))
          return true;
       else
        {
           boolean result = currentMenu.contains(x, y);
           if (result)
            {
               pendingKey = -195;
               update(0f);
            }

           return result;
        }
    }

   /**
    * Dropping the pending key means a tap does not trigger a later key action.
    */
   public final void onPointerTap(int x, int y)
    {
       handleAction(0);
    }
}

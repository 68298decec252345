/*
 * Drives a scrollable campaign map. It reads stage positions, item definitions, reward icon ids
 * and score-triggered messages from a resource file, merges saved progress from a record store,
 * and decides from the score which stages and items are open. recalculate is the hub: it runs
 * after loading, after applyResult, and after unlocking or resetting, and it rebuilds the
 * per-stage counts and the nodeOptions index that painting, key handling and pointer handling read
 * through selectedStage and cursorIndex. Newly revealed stages and earned rewards go onto small
 * stacks, and each entry turns the screen into a modal popup until it is dismissed. Choosing an
 * item copies its settings into GameScreen3's static fields before the level screen is built. The
 * same encoded progress record can be sent to or fetched from a remote service.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Modal state is checked in a fixed priority in handleKey, paint and handlePointer: first the
 * dialog, then pending rewards, then revealed stages, then the icon menu, then the level popup,
 * and only then the map itself.
 */
public final class MapScreen extends BaseScreen {
   
   private Image mapImage = null;
   private Image stageImage = null;
   private Image questionImage = null;
   
   public float offsetX = 0.0F;
   public float offsetY = 0.0F;
   private int targetX = 0;
   private int targetY = 0;
   private int deltaX = 0;
   private int deltaY = 0;
   /**
    * Time, in the units of update's delta, that a camera move takes to cover its whole distance;
    * update divides each step by it.
    */
   private float easing = 0.5F;
   
   public int stageCount = 0;
   /**
    * One row per stage: [0] and [1] are map coordinates, [2] is the number of open items or -1
    * while the stage is hidden, and [3] is how many open items are still uncleared. [4] holds the
    * requirement of the first open item found, kept only when lower than before, and recalculate
    * never resets it.
    */
   private int[][] stageNodes = null;
   private String[] stageTitles = null;
   private String[] stageIds = null;
   private int[] stageFlags = null;
   private int[] stageValues = null;
   private boolean[] isBossStage = null;
   /**
    * Swings between 0.2 and 3.8; its integer part, 0 to 3, picks the animation frame of the
    * selected stage's icon.
    */
   private float pulse = 0.5F;
   private int selectedStage = 0;
   private int pulseDirection = 1;
   
   private int itemCount = 0;
   /**
    * One row per item: [0] is the level type, [1] the owning stage index, [2] the score needed to
    * open it, and [3] its reward, either points or a negative code that selects an icon flag. [4]
    * is a level offset passed to the game, [5] and [6] are stored results, and [7] starts at -1
    * and is saved and loaded.
    */
   private int[][] itemData = null;
   private boolean[] itemCleared = null;
   private boolean[] itemFlagged = null;
   private int initialScore = 0;
   /**
    * Campaign score; it decides which items are open and is the first int in the saved record.
    */
   private int score = this.initialScore;
   /**
    * paintOverlay draws only while this is 3 or more.
    */
   private byte state = 3;
   private ImageFont font = null;
   private ImageFont boldFont = null;
   
   /**
    * For each open stage, item indices in display order; row r of the info box and cursorIndex r
    * both resolve to nodeOptions[stage][r]. Hidden stages have null entries.
    */
   private int[][] nodeOptions = null;
   private int maxVisibleRows = 7;
   /**
    * Row in the selected stage's item list; reset to 0 whenever the selection changes or an item
    * is cleared for the first time.
    */
   private int cursorIndex = 0;
   private String basePath = null;
   private boolean ready = false;
   private boolean painting = false;
   /**
    * Percentage shown in the top bar, recomputed by recalculate from cleared items on ordinary
    * stages.
    */
   private int percentCleared = 0;
   private Image previewImage = null;
   private int iconCount = 0;
   private int[] iconIds = null;
   /**
    * Score at the end of the previous recalculate, shared by all instances. A notifying pass
    * treats a threshold as newly crossed only when it lies above this value and at or below the
    * current score. Starting at MAX_VALUE means nothing counts as crossed until one pass has run.
    */
   private static int lastScore = Integer.MAX_VALUE;
   /**
    * Stages revealed by the last notifying recalculate; the top entry is shown as a popup, and
    * each key press or tap removes one. pushHistory writes without a bounds check, so an eleventh
    * pending entry would throw ArrayIndexOutOfBoundsException.
    */
   private int[] historyStack = null;
   private int historyCount = 0;
   /**
    * Icon indices earned from boss stages and waiting to be shown, newest on top; five slots with
    * no bounds check in pushCommand.
    */
   private int[] commandStack = null;
   private int commandCount = 0;
   
   /**
    * Built lazily by onEnter for the top revealed stage. It is dropped when that entry is
    * dismissed, so the next entry loads its own.
    */
   private TexturedQuad levelPreview = null;
   private int popupWidth = 140;
   private int popupHeight = 100;
   /**
    * Spin angle in degrees for the 3D popup content; it advances only while a popup or the menu is
    * up.
    */
   private float rotation = 60.0F;
   /**
    * Set while the icon menu is open; reached from the level popup and left through its close or
    * start actions.
    */
   private boolean inMenu = false;
   private int menuSelection = 0;
   /**
    * Set by a start action; the next update consumes it, refreshes the level state and switches
    * scene.
    */
   private boolean startingLevel = false;
   /**
    * Set by enterLevel; while it is set, the level popup shows the result card and takes keys
    * until it is closed or a level starts.
    */
   private boolean inPopup = false;
   private Image arrowImage = null;
   private int unlockedCount = 0;
   private Board dialog = null;
   private boolean hasDialog = false;
   /**
    * Last key received while the dialog is open; update hands it to the dialog each frame.
    * Integer.MAX_VALUE means no key, and handleAction restores that value.
    */
   private int pendingKey = Integer.MAX_VALUE;
   /**
    * Endpoints for exchanging the progress record: downloadScore posts the local record to
    * saveUrl, and uploadScore requests a record from loadUrl and stores it locally.
    */
   public static String saveUrl = "http://scores.example/cam.php?a=u";
   public static String loadUrl = "http://scores.example/cam.php?a=d";
   private int eventCount = 0;
   private int[] eventTurns = null;
   private String[] eventImages = null;
   /**
    * Without a valid key, only items needing less than this score open, plus boss items needing
    * exactly this score. Crossing it queues a series of overlay messages.
    */
   private int unlockThreshold = 3;
   /**
    * Counts centerOn calls since the last reset; while it equals 1, clampOffset snaps the camera
    * instead of letting update scroll it.
    */
   private int moveCount = 0;
   /**
    * Last level screen built by enterLevel. It is kept when the level type matches none of the
    * known types, and it draws the result card while the level popup is open.
    */
   private GameScreen3 subScreen = null;
   /**
    * Per-icon flags sized from the icon count and set by cleared items with negative rewards; they
    * decide which entries the icon menu can reach.
    */
   private boolean[] stageCleared = null;

   /**
    * All data is loaded here; loadLevelData swallows any failure, so arrays it had not yet built
    * stay null.
    */
   public MapScreen(Mainframe mainframe, String basePath) {
      super(mainframe);
      this.historyStack = new int[10];
      this.historyCount = 0;
      this.commandStack = new int[5];
      this.commandCount = 0;
      this.basePath = basePath;
      this.loadLevelData();
   }

   /**
    * When Settings.gcDisabled is set, images survive unloadImages, so they are created only while
    * mapImage is still null. ready becomes true only if every image loads; an IOException leaves
    * it false, and update, paintOverlay and handleKey then do nothing.
    */
   public final void loadImages() {
      try {
         if(!Settings.gcDisabled || this.mapImage == null) {
            this.mapImage = Image.createImage(ResourceArchive.open("/images/map.jpg"));
            this.stageImage = Image.createImage(ResourceArchive.open("/images/st.png"));
            this.questionImage = Image.createImage(ResourceArchive.open("/images/qm.png"));
            this.font = GameUtil.smlFont;
            // The second font is a separate copy of the small font tinted with a fixed colour, and
            // it draws the rows of items already cleared.
            this.boldFont = new ImageFont(GameUtil.smFont);
            this.boldFont.tintImage(-7829368, true);
            this.font = this.font;
            this.arrowImage = Image.createImage(ResourceArchive.open("/images/a.png"));
         }

         this.ready = true;
      } catch (IOException e) {
         ;
      }
   }

   /**
    * Opens the shared dialog with paged text read from path. The Board is created once, with its
    * width capped to the view and its height scaled to the screen's aspect ratio: width 140 on a
    * 176 by 208 view gives 140 * 208 / 176 = 165. Later calls only swap the text model, so several
    * messages raised in one recalculate leave only the last one showing.
    */
   private void showMessage(String path) {
      this.hasDialog = true;
      if(this.dialog == null) {
         if(this.popupWidth > GameUtil.viewWidth) {
            this.popupWidth = GameUtil.viewWidth;
         }

         this.popupHeight = (int)((float)(this.popupWidth * GameUtil.viewHeight) / (float)GameUtil.viewWidth);
         this.dialog = new Board(this.popupWidth, this.popupHeight);
      }

      // Ten pixels of the popup width are kept free as a margin for the text.
      this.dialog.setModel(new PagedText(path, this.popupWidth - 10, GameUtil.mainFont));
      this.dialog.setFlagged(true);
   }

   /**
    * Closes every popup, drops the level preview, empties both stacks without showing their
    * entries, and saves progress. Images and fonts are released, and garbage collection requested,
    * only when Settings.gcDisabled is false.
    */
   public final void unloadImages() {
      this.ready = false;
      this.hasDialog = false;
      this.dialog = null;
      this.levelPreview = null;
      if(!Settings.gcDisabled) {
         this.mapImage = null;
         this.stageImage = null;
         this.questionImage = null;
         this.arrowImage = null;
         this.font = null;
         this.boldFont = null;
      }

      this.historyCount = 0;
      this.commandCount = 0;
      this.saveProgress();
      if(!Settings.gcDisabled) {
         System.gc();
      }

   }

   /**
    * Reads basePath + ".000" in a fixed order. First comes the stage count, then for each stage
    * two shorts for its map position, its title, its id, a flag byte, a value byte and a boss
    * byte. Then come the icon ids, then the events as a score threshold and an image name, and
    * finally the items as a type byte, a stage byte and three ints. Any exception stops loading
    * and is swallowed.
    */
   private void loadLevelData() {
      try {
         this.loadImages();
         InputStream in = ResourceArchive.open(this.basePath + ".000");
         this.stageCount = StreamReader.readUnsignedByteOrMinus(in);
         this.stageNodes = new int[this.stageCount][];
         this.stageTitles = new String[this.stageCount];
         this.stageIds = new String[this.stageCount];
         this.stageFlags = new int[this.stageCount];
         this.stageValues = new int[this.stageCount];
         this.isBossStage = new boolean[this.stageCount];

         int i;
         for(i = 0; i < this.stageCount; ++i) {
            this.stageNodes[i] = new int[5];
            this.stageNodes[i][0] = StreamReader.readShort(in);
            this.stageNodes[i][1] = StreamReader.readShort(in);
            // Columns 2 to 4 start as hidden, with no uncleared items and no requirement yet;
            // recalculate fills them in.
            this.stageNodes[i][2] = -1;
            this.stageNodes[i][3] = 0;
            this.stageNodes[i][4] = Integer.MAX_VALUE;
            this.stageTitles[i] = StreamReader.readString(in);
            this.stageIds[i] = StreamReader.readString(in);
            this.stageFlags[i] = StreamReader.readByte(in);
            this.stageValues[i] = StreamReader.readByte(in);
            this.isBossStage[i] = StreamReader.readByte(in) != 0;
         }

         this.iconCount = StreamReader.readUnsignedByteOrMinus(in);
         this.iconIds = new int[this.iconCount];
         this.stageCleared = new boolean[this.iconCount];

         for(i = 0; i < this.iconCount; ++i) {
            this.iconIds[i] = StreamReader.readInt(in);
            this.stageCleared[i] = false;
         }

         // Icon flag 1 starts set, so the menu has at least one reachable entry and nextStage's
         // search can stop there.
         this.stageCleared[1] = true;
         this.eventCount = StreamReader.readUnsignedByteOrMinus(in);
         this.eventTurns = new int[this.eventCount];
         this.eventImages = new String[this.eventCount];

         for(i = 0; i < this.eventCount; ++i) {
            this.eventTurns[i] = StreamReader.readInt(in);
            this.eventImages[i] = StreamReader.readString(in);
         }

         this.itemCount = StreamReader.readUnsignedByteOrMinus(in);
         this.itemData = new int[this.itemCount][];
         this.itemCleared = new boolean[this.itemCount];
         this.itemFlagged = new boolean[this.itemCount];

         for(i = 0; i < this.itemCount; ++i) {
            this.itemData[i] = new int[8];
            this.itemData[i][0] = StreamReader.readUnsignedByteOrMinus(in);
            this.itemData[i][1] = StreamReader.readUnsignedByteOrMinus(in);
            this.itemData[i][2] = StreamReader.readInt(in);
            this.itemData[i][3] = StreamReader.readInt(in);
            this.itemData[i][4] = StreamReader.readInt(in);
            // [5] and [6] start at 0 and [7] at -1 until loadProgress overwrites them with saved
            // values.
            this.itemData[i][5] = 0;
            this.itemData[i][6] = 0;
            this.itemData[i][7] = -1;
            this.itemCleared[i] = false;
            this.itemFlagged[i] = false;
         }

         // Saved progress must be merged before recalculate runs. Calling recalculate(false)
         // records lastScore without treating anything as newly revealed.
         in.close();
         this.loadProgress();
         this.recalculate(false);
         this.moveCount = 0;
         this.focusFirstAvailable();
      } catch (Exception e) {
         ;
      }
   }

   public final boolean isStageCleared(int index) {
      return this.stageCleared[index];
   }

   /**
    * Selects and centres the first stage, in index order, that is open and still has an uncleared
    * item. If no stage qualifies, the selection and the camera stay as they were.
    */
   private void focusFirstAvailable() {
      for(int i = 0; i < this.stageNodes.length; ++i) {
         if(this.stageNodes[i][2] > 0 && this.stageNodes[i][3] > 0) {
            this.centerOn(this.stageNodes[i][0], this.stageNodes[i][1]);
            this.selectedStage = i;
            return;
         }
      }

   }

   private void pushHistory(int stage) {
      this.historyStack[this.historyCount] = stage;
      ++this.historyCount;
   }

   private void pushCommand(int command) {
      this.commandStack[this.commandCount] = command;
      ++this.commandCount;
   }

   /**
    * Recalculates with notification, so stages, messages and prompts unlocked since the last pass
    * are queued. Resetting moveCount makes the next centring jump instead of scroll.
    */
   public final void refresh() {
      this.recalculate(true);
      this.moveCount = 0;
      this.focusFirstAvailable();
   }

   /**
    * Rebuilds columns 2 and 3 of every stage, the cleared percentage, nodeOptions and the count of
    * set icon flags from the score and item state. With notify true it also queues what the last
    * score change revealed: stages for popups, event messages and the key prompt. Each of these is
    * judged against lastScore before that value is overwritten at the end.
    */
   private void recalculate(boolean notify) {
      int i;
      for(i = 0; i < this.stageCount; ++i) {
         this.stageNodes[i][2] = -1;
         this.stageNodes[i][3] = 0;
      }

      this.percentCleared = 0;

      for(i = 0; i < this.itemCount; ++i) {
         // An item is open when its requirement is at most the score and one more condition holds:
         // a valid key is present, the requirement is below unlockThreshold, or the item sits on a
         // boss stage and its requirement equals unlockThreshold. For example, with no key, score
         // 5 and threshold 3, a requirement of 2 opens, 3 opens only on a boss stage, and 4 stays
         // shut.
         if(this.itemData[i][2] <= this.score && (Settings.isKeyValid() || this.itemData[i][2] < this.unlockThreshold || this.isBossStage[this.itemData[i][1]] && this.itemData[i][2] == this.unlockThreshold)) {
            // The first open item found for a stage makes it visible by setting the count to 0
            // before the increment below, and may lower column 4 to its requirement.
            if(this.stageNodes[this.itemData[i][1]][2] < 0) {
               if(this.itemData[i][2] < this.stageNodes[this.itemData[i][1]][4]) {
                  this.stageNodes[this.itemData[i][1]][4] = this.itemData[i][2];
               }

               this.stageNodes[this.itemData[i][1]][2] = 0;
            }

            // Uncleared items add to the stage's pending count; cleared items on ordinary stages
            // add to the percentage, and cleared boss items add to neither.
            if(!this.itemCleared[i]) {
               ++this.stageNodes[this.itemData[i][1]][3];
            } else if(!this.isBossStage[this.itemData[i][1]]) {
               ++this.percentCleared;
            }

            ++this.stageNodes[this.itemData[i][1]][2];
         }
      }

      // The divisor leaves five items out of the total: 45 items with 20 cleared gives 2000 / 40 =
      // 50.
      this.percentCleared = (int)((float)(100 * this.percentCleared) / (float)(this.itemCount - 5));
      this.nodeOptions = new int[this.stageCount][];

      for(i = 0; i < this.stageCount; ++i) {
         if(this.stageNodes[i][2] >= 0) {
            // The array is sized from the count gathered above, so fillNodeOptions must apply
            // exactly the same open test; otherwise it would write past the end or leave slots at
            // 0.
            this.nodeOptions[i] = new int[this.stageNodes[i][2]];
            this.fillNodeOptions(i);
            // A stage counts as newly revealed when its column 4 lies above the previous score;
            // going from score 3 to 4 reveals a stage whose column 4 is 4.
            if(notify && this.stageNodes[i][4] > lastScore) {
               this.pushHistory(i);
            }
         }
      }

      this.unlockedCount = 0;

      for(i = 0; i < this.iconCount; ++i) {
         if(this.isStageCleared(i)) {
            ++this.unlockedCount;
         }
      }

      // Each event whose threshold falls in the range (lastScore, score] opens its message from
      // the ui folder.
      for(i = 0; i < this.eventCount; ++i) {
         if(this.eventTurns[i] <= this.score && notify && this.eventTurns[i] > lastScore) {
            this.showMessage("/ui/" + this.eventImages[i]);
         }
      }

      // Crossing unlockThreshold without a valid key queues five overlay messages in order.
      if(this.unlockThreshold <= this.score && !Settings.isKeyValid() && notify && this.unlockThreshold > lastScore) {
         SceneOverlay.enqueue(49);
         SceneOverlay.enqueue(50);
         SceneOverlay.enqueue(51);
         SceneOverlay.enqueue(52);
         SceneOverlay.enqueue(53);
      }

      lastScore = this.score;
   }

   /**
    * Fills nodeOptions[stage] in two passes over the items, each in index order, so file order is
    * kept inside the uncleared group and inside the cleared group. As a result, cleared rows end
    * up at the bottom of the info box.
    */
   private void fillNodeOptions(int stage) {
      int count = 0;

      int i;
      // Uncleared items first, then the cleared ones
      for(i = 0; i < this.itemCount; ++i) {
         if(this.itemData[i][2] <= this.score && (Settings.isKeyValid() || this.itemData[i][2] < this.unlockThreshold || this.isBossStage[this.itemData[i][1]] && this.itemData[i][2] == this.unlockThreshold) && this.itemData[i][1] == stage && !this.itemCleared[i]) {
            this.nodeOptions[stage][count] = i;
            ++count;
         }
      }

      for(i = 0; i < this.itemCount; ++i) {
         if(this.itemData[i][2] <= this.score && (Settings.isKeyValid() || this.itemData[i][2] < this.unlockThreshold || this.isBossStage[this.itemData[i][1]] && this.itemData[i][2] == this.unlockThreshold) && this.itemData[i][1] == stage && this.itemCleared[i]) {
            this.nodeOptions[stage][count] = i;
            ++count;
         }
      }

   }

   /**
    * Sets a camera target that puts map point (x, y) at a screen anchor and records the distance
    * update must cover. The anchor is the screen centre, pushed to at least 100 pixels from the
    * left and at least boxHeight + 30 from the top. With 3 items the box is 9 * 4 + 5 = 41 pixels,
    * so the anchor sits at least 71 pixels down.
    */
   private void centerOn(int x, int y) {
      ++this.moveCount;
      int centerX = screenWidth() / 2;
      int centerY = screenHeight() / 2;
      if(centerX < 100) {
         centerX = 100;
      }

      int boxHeight = 9 * (1 + (this.stageNodes[this.selectedStage][2] < this.maxVisibleRows?this.stageNodes[this.selectedStage][2]:this.maxVisibleRows)) + 5;
      if(centerY < boxHeight + 30) {
         centerY = boxHeight + 30;
      }

      this.targetX = centerX - x;
      this.targetY = centerY - y;
      this.clampOffset();
      // The deltas are taken after clamping, so update's step size matches the distance actually
      // travelled.
      this.deltaX = this.targetX - (int)this.offsetX;
      this.deltaY = this.targetY - (int)this.offsetY;
   }

   /**
    * Keeps the target offset between -(320 - screen size) and 0 on each axis; a 240 pixel wide
    * screen allows targetX from -80 to 0.
    */
   private void clampOffset() {
      int x = this.targetX;
      int y = this.targetY;
      if(x > 0) {
         x = 0;
      } else if(x < -(320 - screenWidth())) {
         x = -(320 - screenWidth());
      }

      if(y > 0) {
         y = 0;
      } else if(y < -(320 - screenHeight())) {
         y = -(320 - screenHeight());
      }

      this.targetX = x;
      this.targetY = y;
      // The first move jumps straight to the target
      if(this.moveCount == 1) {
         this.offsetX = (float)this.targetX;
         this.offsetY = (float)this.targetY;
      }

   }

   public final void onShow() {
   }

   /**
    * Per-frame step, where delta is the elapsed time. A pending level start takes the whole frame.
    * An open dialog gets the stored key and closes when that key maps to action -11 or -5, the
    * actions handleKey uses to close the menu and to start a level. Otherwise the popup spin, the
    * HUD items, the icon pulse and the camera scroll advance.
    */
   public final void update(float delta) {
      if(this.ready) {
         if(this.startingLevel) {
            this.startingLevel = false;
            // prepareLevelState runs again so that the entry picked in the menu reaches
            // GameScreen3.curPlayerInUse before the scene switch.
            this.resetLevelState();
            super.mainframe.switchScene();
         } else if(this.hasDialog) {
            this.dialog.handleKey(this.pendingKey);
            if(GameScreen.keyToAction(this.pendingKey) == -11 || GameScreen.keyToAction(this.pendingKey) == -5) {
               this.hasDialog = false;
            }

         } else {
            if(this.commandCount > 0 || this.historyCount > 0 || this.inMenu) {
               // 10 degrees per unit of delta, wrapped back into the range 0 to 360.
               this.rotation += 10.0F * delta;
               if(this.rotation > 360.0F) {
                  this.rotation -= 360.0F;
               }
            }

            HudOverlay.getInstance().setFirstItem(HudOverlay.lifeIcon, -6);
            HudOverlay.getInstance().setThirdItem(HudOverlay.timeIcon, -7);
            // At 9 units per delta, the pulse crosses from 0.2 to 3.8 in 0.4 units of delta and
            // then reverses.
            this.pulse += (float)this.pulseDirection * delta * 9.0F;
            if(this.pulse > 3.8F) {
               this.pulse = 3.8F;
               this.pulseDirection = -this.pulseDirection;
            }

            if(this.pulse < 0.2F) {
               this.pulse = 0.2F;
               this.pulseDirection = -this.pulseDirection;
            }

            // Each frame moves the offset by delta * deltaX / easing and clamps it at the target,
            // so with easing 0.5 the whole distance takes 0.5 units of delta; deltaX -80 with
            // delta 0.1 gives steps of -16.
            if(this.offsetX < (float)this.targetX) {
               this.offsetX += delta * (float)this.deltaX / this.easing;
               if(this.offsetX >= (float)this.targetX) {
                  this.offsetX = (float)this.targetX;
               }
            } else if(this.offsetX > (float)this.targetX) {
               this.offsetX += delta * (float)this.deltaX / this.easing;
               if(this.offsetX <= (float)this.targetX) {
                  this.offsetX = (float)this.targetX;
               }
            }

            if(this.offsetY < (float)this.targetY) {
               this.offsetY += delta * (float)this.deltaY / this.easing;
               if(this.offsetY > (float)this.targetY) {
                  this.offsetY = (float)this.targetY;
               }
            } else if(this.offsetY > (float)this.targetY) {
               this.offsetY += delta * (float)this.deltaY / this.easing;
               if(this.offsetY < (float)this.targetY) {
                  this.offsetY = (float)this.targetY;
               }
            }

         }
      }
   }

   /**
    * Draws the modal layers: the dialog centred in the clip, or a popup frame, or the level
    * popup's result card when neither is up. The frame carries either the menu's or reward's icon
    * name with four stat rows, or the title of the newly revealed stage; onEnter renders the 3D
    * content into the same rectangle.
    */
   public final void paint(Graphics g) {
      if(this.hasDialog) {
         this.dialog.paint(g, (g.getClipWidth() - this.popupWidth) / 2, (g.getClipHeight() - this.popupHeight) / 2);
      } else if(this.historyCount > 0 || this.commandCount > 0 || this.inMenu) {
         g.setColor(6710886);
         g.fillRect(GameUtil.viewWidth / 2 - this.popupWidth / 2, GameUtil.viewHeight / 2 - this.popupHeight / 2, this.popupWidth, 20);
         int index;
         String name;
         // When a reward or the menu is showing, the icon index comes from the menu selection or
         // from the top of the reward stack; otherwise only the revealed stage's title is printed
         // near the bottom.
         if(this.commandCount <= 0 && !this.inMenu) {
            if(this.historyCount > 0) {
               GameUtil.mainFont.drawString(g, this.getStageTitle(this.historyStack[this.historyCount - 1]), (GameUtil.viewWidth - GameUtil.mainFont.measureString(this.getStageTitle(this.historyStack[this.historyCount - 1]))) / 2, GameUtil.viewHeight / 2 + this.popupHeight / 2 - 20);
            }
         } else {
            if(this.inMenu) {
               index = this.menuSelection;
            } else {
               index = this.commandStack[this.commandCount - 1];
            }

            int margin;
            int size;
            if(this.inMenu) {
               GameUtil.mainFont.drawBytes(g, GameUtil.getGlyph(125), (GameUtil.viewWidth - GameUtil.mainFont.measureBytes(GameUtil.getGlyph(125))) / 2, GameUtil.viewHeight / 2 - this.popupHeight / 2 + 7);
               // Arrows appear only when more than one icon flag is set, since with a single flag
               // the menu cannot move. Each arrow is clipped to 13 by 13 pixels, and the right one
               // draws the image 13 pixels further left so that its second frame shows.
               if(this.unlockedCount > 1) {
                  margin = 2;
                  size = 13;
                  g.setClip((GameUtil.viewWidth - this.popupWidth) / 2 + 2, GameUtil.viewHeight / 2 + this.popupHeight / 2 - 48 - 5 - 3, size, size);
                  g.drawImage(this.arrowImage, (GameUtil.viewWidth - this.popupWidth) / 2 + margin, GameUtil.viewHeight / 2 + this.popupHeight / 2 - 48 - 5 - 3, 20);
                  g.setClip((GameUtil.viewWidth + this.popupWidth) / 2 - margin - size, GameUtil.viewHeight / 2 + this.popupHeight / 2 - 48 - 5 - 3, size, size);
                  g.drawImage(this.arrowImage, (GameUtil.viewWidth + this.popupWidth) / 2 - margin - size - size, GameUtil.viewHeight / 2 + this.popupHeight / 2 - 48 - 5 - 3, 20);
                  g.setClip(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
               }
            }

            name = MainMenuScreen.carModels.getTextureName(index);
            GameUtil.mainFont.drawString(g, name, (GameUtil.viewWidth - GameUtil.mainFont.measureString(name)) / 2, GameUtil.viewHeight / 2 + this.popupHeight / 2 - 48 - 5);

            // Each of the four stat rows draws one square per stat point, and the green part of
            // the colour shrinks as the level rises: level 1 gives 256 * 5 / 6 = 213, level 6
            // gives 0.
            for(int row = 0; row < 4; ++row) {
               GameUtil.smFont.drawBytes(g, GameUtil.getGlyph(127 + row), -2 + GameUtil.viewWidth / 2 - GameUtil.smlFont.measureBytes(GameUtil.getGlyph(127 + row)), GameUtil.viewHeight / 2 + this.popupHeight / 2 - 48 + 8 + 8 * row);

               for(int level = 1; level <= MainMenuScreen.carModels.getStat(index, row); ++level) {
                  g.setColor(255, 256 * (6 - level) / 6, 0);
                  g.fillRect(5 + GameUtil.viewWidth / 2 + level * 7, GameUtil.viewHeight / 2 + this.popupHeight / 2 - 48 + 8 + 8 * row + 2, 4, 4);
                  g.setColor(127, 128 * (6 - level) / 6, 0);
                  g.drawRect(5 + GameUtil.viewWidth / 2 + level * 7, GameUtil.viewHeight / 2 + this.popupHeight / 2 - 48 + 8 + 8 * row + 2, 4, 4);
               }
            }
         }

         g.setColor(11184810);
         g.drawRect(GameUtil.viewWidth / 2 - this.popupWidth / 2, GameUtil.viewHeight / 2 - this.popupHeight / 2, this.popupWidth, this.popupHeight);
         // The heading glyph switches from 139 to 188 when the top revealed stage is a boss stage
         // and no reward is pending. The heading is drawn only while a stack holds entries.
         int titleId = 139;
         if(this.commandCount == 0 && this.historyCount > 0 && this.isBossStage[this.historyStack[this.historyCount - 1]]) {
            titleId = 188;
         }

         if(this.commandCount > 0 || this.historyCount > 0) {
            GameUtil.mainFont.drawBytes(g, GameUtil.getGlyph(titleId), (GameUtil.viewWidth - GameUtil.mainFont.measureBytes(GameUtil.getGlyph(titleId))) / 2, GameUtil.viewHeight / 2 - this.popupHeight / 2 + 7);
         }
      } else if(this.inPopup && this.subScreen != null) {
         this.subScreen.drawResultCard(g, this.previewImage);
      }

   }

   /**
    * Draws the map, the stage icons, the selected stage's info box, the item hint, the HUD and the
    * top bar. The clamp runs first so a target set elsewhere cannot push the map off screen. When
    * the clip is larger than the map image, the background is filled and the map is centred on
    * that axis, overriding the scroll offset.
    */
   public final void paintOverlay(Graphics g) {
      if(this.ready && this.state >= 3) {
         this.clampOffset();
         this.painting = true;
         if(g.getClipWidth() > this.mapImage.getWidth() || g.getClipHeight() > this.mapImage.getHeight()) {
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            if(g.getClipWidth() > this.mapImage.getWidth()) {
               // A 320 pixel map in a 360 pixel clip gives offsetX = -(320 - 360) / 2 = 20.
               this.offsetX = -(this.mapImage.getWidth() - g.getClipWidth()) / 2;
            }

            if(g.getClipHeight() > this.mapImage.getHeight()) {
               this.offsetY = -(this.mapImage.getHeight() - g.getClipHeight()) / 2;
            }
         }

         if(this.mapImage != null) {
            g.drawImage(this.mapImage, (int)this.offsetX, (int)this.offsetY, 20);
         }

         int i;
         // Draws every visible stage icon, except that once the camera rests exactly on target the
         // selected icon is left to the second loop, which draws it on top of its info box. Icons
         // come from a strip of frames: columns 4 to 7 when the stage still has uncleared items,
         // with the pulse frame added for the selected stage.
         for(i = 0; i < this.stageNodes.length; ++i) {
            if(this.stageNodes[i][2] >= 0 && (this.startingLevel || this.offsetX != (float)this.targetX || this.offsetY != (float)this.targetY || i != this.selectedStage)) {
               if(!this.isBossStage[i]) {
                  if(this.stageImage == null) {
                     continue;
                  }

                  // A 29 by 29 clip with the strip shifted left exposes one 29 pixel frame; boss
                  // icons use 26 by 33 frames from their own image.
                  g.setClip((int)this.offsetX + this.stageNodes[i][0] - 15, (int)this.offsetY + this.stageNodes[i][1] - 16, 29, 29);
                  g.drawImage(this.stageImage, (int)this.offsetX + this.stageNodes[i][0] - 15 - (this.stageNodes[i][3] > 0?4:0) * 29 - (i == this.selectedStage?29 * (int)this.pulse:0), (int)this.offsetY + this.stageNodes[i][1] - 15, 20);
               } else {
                  if(this.questionImage == null) {
                     continue;
                  }

                  g.setClip((int)this.offsetX + this.stageNodes[i][0] - 13, (int)this.offsetY + this.stageNodes[i][1] - 17, 26, 33);
                  g.drawImage(this.questionImage, (int)this.offsetX + this.stageNodes[i][0] - 13 - (this.stageNodes[i][3] > 0?4:0) * 26 - (i == this.selectedStage?26 * (int)this.pulse:0), (int)this.offsetY + this.stageNodes[i][1] - 17, 20);
               }
            }
         }

         for(i = 0; i < this.stageNodes.length; ++i) {
            // The info box appears only when the camera is within 2 pixels of its target and no
            // level is starting, the same test handlePointer uses.
            if(this.stageNodes[i][2] >= 0 && !this.startingLevel && Math.abs(this.offsetX - (float)this.targetX) < 2.0F && Math.abs(this.offsetY - (float)this.targetY) < 2.0F && i == this.selectedStage) {
               // Ordinary boxes have a 9 pixel header plus 9 pixels per row, counting at most
               // maxVisibleRows rows, so 3 items give 36. The box flips left by its width, or up
               // by its height, when it would cross the right or bottom screen edge.
               int boxHeight = this.isBossStage[i]?30:9 * (1 + (this.stageNodes[i][2] < this.maxVisibleRows?this.stageNodes[i][2]:this.maxVisibleRows));
               int shiftX = 0;
               int shiftY = 0;
               if((int)this.offsetX + this.stageNodes[i][0] + 85 > screenWidth()) {
                  shiftX = -85;
               }

               if((int)this.offsetY + this.stageNodes[i][1] + boxHeight > screenHeight()) {
                  shiftY = -boxHeight;
               }

               g.setClip((int)this.offsetX + this.stageNodes[i][0] + shiftX, (int)this.offsetY + this.stageNodes[i][1] + shiftY, 88, boxHeight + 3);
               g.setColor(0);
               g.fillRect((int)this.offsetX + this.stageNodes[i][0] + shiftX + 2, (int)this.offsetY + this.stageNodes[i][1] + shiftY + 2, 85, boxHeight);
               if(this.font != null) {
                  if(this.isBossStage[i]) {
                     g.setColor(11141120);
                     g.fillRect((int)this.offsetX + this.stageNodes[i][0] + shiftX, (int)this.offsetY + this.stageNodes[i][1] + shiftY, 85, 9);
                     ImageFont titleFont = GameUtil.smFont;
                     byte[] label = GameUtil.getGlyph(192);
                     // The header title is right-aligned. After a left flip, shiftX / divisor
                     // moves it a further -85 / 10 = -8 pixels, or -85 / 20 = -4 when the box has
                     // also flipped up.
                     int textX = (int)this.offsetX + this.stageNodes[i][0] + 85 - this.font.measureBytes(GameUtil.getGlyph(192)) - 5 + shiftX;
                     int divisor;
                     if(shiftY == 0) {
                        divisor = 10;
                     } else {
                        divisor = 20;
                     }

                     titleFont.drawBytes(g, label, textX + shiftX / divisor - 1, (int)this.offsetY + this.stageNodes[i][1] + 1 + shiftY - 1);
                  } else {
                     g.setColor(8947848);
                     g.fillRect((int)this.offsetX + this.stageNodes[i][0] + shiftX, (int)this.offsetY + this.stageNodes[i][1] + shiftY, 85, 9);
                     ImageFont titleFont = this.font;
                     String title = this.stageTitles[i];
                     int textX = (int)this.offsetX + this.stageNodes[i][0] + 85 - this.font.measureString(this.stageTitles[i]) - 2 + shiftX;
                     int divisor;
                     if(shiftY == 0) {
                        divisor = 10;
                     } else {
                        divisor = 20;
                     }

                     titleFont.drawString(g, title, textX + shiftX / divisor - 1, (int)this.offsetY + this.stageNodes[i][1] + 1 + shiftY - 1);
                  }
               }

               g.setColor(14540253);
               g.fillRect((int)this.offsetX + this.stageNodes[i][0] + shiftX, (int)this.offsetY + this.stageNodes[i][1] + shiftY + 9, 85, boxHeight - 9);
               if(this.isBossStage[i]) {
                  byte[] label = GameUtil.getGlyph(194);
                  this.font.drawBytes(g, label, (int)this.offsetX + this.stageNodes[i][0] + 10 + shiftX - 1, (int)this.offsetY + this.stageNodes[i][1] + 9 + 2 + shiftY);
                  // A boss stage's box names the icon its first item rewards, with the mapping
                  // applyResult uses: a negated reward of 1 becomes 0 and 5 becomes 1, so a reward
                  // of -5 shows name 1 and -3 shows name 3.
                  int reward = -this.itemData[this.nodeOptions[i][0]][3] == 1?0:-this.itemData[this.nodeOptions[i][0]][3];
                  if(reward == 5) {
                     reward = 1;
                  }

                  String name = MainMenuScreen.carModels.getTextureName(reward);
                  int nameWidth = this.font.measureString(name);
                  this.font.drawString(g, name, (int)this.offsetX + this.stageNodes[i][0] + 85 - nameWidth - 7 + shiftX - 1, (int)this.offsetY + this.stageNodes[i][1] + 18 + 1 + shiftY);
               } else {
                  // Each row shows the glyph for its item's type, right-aligned. The cursor row
                  // gets a highlight bar, and cleared items are drawn in the tinted font.
                  for(int row = 0; row < this.stageNodes[i][2]; ++row) {
                     if(row == this.cursorIndex) {
                        g.setColor(11184810);
                        g.fillRect((int)this.offsetX + this.stageNodes[i][0] + shiftX + 1, (int)this.offsetY + this.stageNodes[i][1] + shiftY + 9 * (row + 1) + 1, 83, 7);
                     }

                     byte[] label = GameUtil.getGlyph(202 + this.itemData[this.nodeOptions[i][row]][0]);
                     if(this.font != null && this.boldFont != null) {
                        int labelWidth = this.font.measureBytes(label);
                        ImageFont rowFont = this.itemCleared[this.nodeOptions[i][row]]?this.boldFont:this.font;
                        rowFont.drawBytes(g, label, (int)this.offsetX + this.stageNodes[i][0] + 85 - labelWidth - 2 + shiftX - 1, (int)this.offsetY + this.stageNodes[i][1] + 9 * (row + 1) + 1 + shiftY - 1);
                     }
                  }
               }

               if(!this.isBossStage[i]) {
                  if(this.stageImage == null) {
                     continue;
                  }

                  g.setClip((int)this.offsetX + this.stageNodes[i][0] - 15, (int)this.offsetY + this.stageNodes[i][1] - 16, 29, 29);
                  g.drawImage(this.stageImage, (int)this.offsetX + this.stageNodes[i][0] - 15 - (this.stageNodes[i][3] > 0?4:0) * 29 - (i == this.selectedStage?29 * (int)this.pulse:0), (int)this.offsetY + this.stageNodes[i][1] - 15, 20);
               } else {
                  if(this.questionImage == null) {
                     continue;
                  }

                  g.setClip((int)this.offsetX + this.stageNodes[i][0] - 13, (int)this.offsetY + this.stageNodes[i][1] - 17, 26, 33);
                  g.drawImage(this.questionImage, (int)this.offsetX + this.stageNodes[i][0] - 13 - (this.stageNodes[i][3] > 0?4:0) * 26 - (i == this.selectedStage?26 * (int)this.pulse:0), (int)this.offsetY + this.stageNodes[i][1] - 17, 20);
               }
            }
         }

         // The clip is reset because the icon and box drawing above left it narrowed.
         g.setClip(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
         this.drawLevelHint(g);
         HudOverlay.paintStatic(g, 0, GameUtil.viewHeight - 28);
         this.drawTopBar(g);
         this.painting = false;
      }
   }

   /**
    * Shows the stored results of the highlighted item at the top right, choosing the routine by
    * item type. Types 0, 3, 4 and 6 use the score box with both results; type 1 uses a badge with
    * [5] only, and type 2 a badge with [6] only; type 5 uses the panel frame. Boss stages and any
    * other type draw nothing.
    */
   private void drawLevelHint(Graphics g) {
      if(!this.isBossStage[this.selectedStage]) {
         if(this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][0] == 0) {
            ScoreScreen.drawScoreBox(g, this.font, this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][5], this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][6], g.getClipWidth() - 5, 17);
         } else if(this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][0] == 1) {
            GameScreen3.drawBadge(g, this.font, this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][5], g.getClipWidth() - 5, 17);
         } else if(this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][0] == 2) {
            ResultScreen.drawBadge(g, this.font, this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][6], g.getClipWidth() - 5, 17);
         } else if(this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][0] != 3 && this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][0] != 4) {
            if(this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][0] == 5) {
               GameScreen2.drawPanelFrame(g, this.font, this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][5], this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][6], g.getClipWidth() - 5, 17);
            } else if(this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][0] == 6) {
               ScoreScreen.drawScoreBox(g, this.font, this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][5], this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][6], g.getClipWidth() - 5, 17);
            }
         } else {
            ScoreScreen.drawScoreBox(g, this.font, this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][5], this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][6], g.getClipWidth() - 5, 17);
         }
      }

   }

   /**
    * Centres the percentage in the 42 pixel box at the right with x = width - (42 + textWidth) /
    * 2. For example, 176 - (42 + 20) / 2 = 145 places 20 pixels of text in the middle of the box,
    * which spans 134 to 176.
    */
   private void drawTopBar(Graphics g) {
      GameUtil.drawGradient(g, 0, 0, g.getClipWidth(), 14, 10066329, 6710886, true);
      g.setColor(10066329);
      g.drawLine(0, 14, g.getClipWidth(), 14);
      GameUtil.mainFont.drawBytes(g, GameUtil.getGlyph(70), 5, 3);
      GameUtil.drawGradient(g, g.getClipWidth() - 42, 0, 42, 14, 16777215, 11184810, true);
      String percent = this.percentCleared + "%";
      GameUtil.blackFont.drawString(g, percent, g.getClipWidth() - (42 + GameUtil.blackFont.measureString(percent)) / 2, 4);
   }

   /**
    * Moves the menu to the next index, wrapping at iconCount, whose flag is set; the search ends
    * at the first such entry, such as index 1.
    */
   private void nextStage() {
      int selection = this.menuSelection;

      do {
         selection = (selection + 1) % this.iconCount;
      } while(!this.isStageCleared(selection));

      this.menuSelection = selection;
   }

   /**
    * Moves backwards with the same flag test; the wrap uses the length of CarCatalog.carFileNames,
    * so with n names, stepping back from 0 tries n - 1 first.
    */
   private void previousStage() {
      int selection = this.menuSelection;

      do {
         selection = (selection - 1 + CarCatalog.carFileNames.length) % CarCatalog.carFileNames.length;
      } while(!this.isStageCleared(selection));

      this.menuSelection = selection;
   }

   /**
    * Routes a key by modal priority. While a dialog is open, the key is only stored for update.
    * Otherwise any key removes the top pending reward, or, if there is none, the top revealed
    * stage, and only after that do the menu, the level popup or the map get keys.
    */
   public final void handleKey(int key) {
      if(!this.ready) {
         ;
      } else if(this.hasDialog) {
         this.pendingKey = key;
      } else if(this.commandCount > 0) {
         --this.commandCount;
      } else if(this.historyCount > 0) {
         --this.historyCount;
         this.levelPreview = null;
      } else if(this.inMenu) {
         if(GameScreen.keyToAction(key) == -3) {
            this.previousStage();
         } else if(GameScreen.keyToAction(key) == -4) {
            this.nextStage();
         } else if(GameScreen.keyToAction(key) == -11) {
            this.inMenu = false;
         } else if(GameScreen.keyToAction(key) == -5) {
            this.startingLevel = true;
            this.inMenu = false;
            this.inPopup = false;
         }

      } else if(this.inPopup) {
         if(GameScreen.keyToAction(key) == -11) {
            this.inPopup = false;
         } else if(GameScreen.keyToAction(key) == -5) {
            // From the level popup, ordinary items of any type except 6 go through the icon menu
            // first; boss items and type 6 start directly.
            if(!this.isBossStage[this.selectedStage] && this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][0] != 6) {
               this.inMenu = true;
            } else {
               this.startingLevel = true;
               this.inPopup = false;
            }
         }

      } else {
         int best;
         int bestX;
         // These two actions move to the nearest visible stage strictly left or right of the
         // current one by x coordinate alone; on a tie the first stage in index order wins. The
         // searches start from 0 and 1000, so only stages with x above 0, or below 1000, qualify.
         if(GameScreen.keyToAction(key) == -3) {
            best = -1;
            bestX = 0;

            for(int i = 0; i < this.stageNodes.length; ++i) {
               if(i != this.selectedStage && this.stageNodes[i][2] >= 0 && this.stageNodes[i][0] > bestX && this.stageNodes[i][0] < this.stageNodes[this.selectedStage][0]) {
                  best = i;
                  bestX = this.stageNodes[i][0];
               }
            }

            if(best >= 0) {
               this.selectedStage = best;
               this.pulse = 0.0F;
               this.cursorIndex = 0;
               this.centerOn(this.stageNodes[this.selectedStage][0], this.stageNodes[this.selectedStage][1]);
            }
         } else if(GameScreen.keyToAction(key) == -4) {
            best = -1;
            bestX = 1000;

            for(int i = 0; i < this.stageNodes.length; ++i) {
               if(i != this.selectedStage && this.stageNodes[i][2] >= 0 && this.stageNodes[i][0] < bestX && this.stageNodes[i][0] > this.stageNodes[this.selectedStage][0]) {
                  best = i;
                  bestX = this.stageNodes[i][0];
               }
            }

            if(best >= 0) {
               this.selectedStage = best;
               this.pulse = 0.0F;
               this.cursorIndex = 0;
               this.centerOn(this.stageNodes[this.selectedStage][0], this.stageNodes[this.selectedStage][1]);
            }
         } else if(GameScreen.keyToAction(key) == -1) {
            // The cursor wraps within the stage's open items: with 3 items, moving from row 0
            // gives (0 - 1 + 3) % 3 = 2. The modulus is the item count, so the selected stage
            // needs at least one open item.
            this.cursorIndex = (this.cursorIndex - 1 + this.stageNodes[this.selectedStage][2]) % this.stageNodes[this.selectedStage][2];
         } else if(GameScreen.keyToAction(key) == -2) {
            this.cursorIndex = (this.cursorIndex + 1) % this.stageNodes[this.selectedStage][2];
         } else if(GameScreen.keyToAction(key) == -11) {
            // Leaves the map by closing the overlay and starting play on the main menu scene,
            // which the cast requires to be a MainMenuScreen.
            super.mainframe.closeOverlay();
            ((MainMenuScreen) super.mainframe.sceneState).beginPlay();
         } else if(GameScreen.keyToAction(key) == -5 && !this.inPopup) {
            this.enterLevel();
         }

      }
   }

   /**
    * Builds the level screen for the highlighted item and opens the level popup. menuSelection is
    * set to -10 before prepareLevelState, so GameScreen3.curPlayerInUse holds -10 while loadLevel
    * runs. Afterwards menuSelection is read back from curPlayerInUse and, on ordinary stages,
    * moved on to an entry whose flag is set. The popup opens even if loading throws IOException.
    */
   private void enterLevel() {
      this.menuSelection = -10;
      this.prepareLevelState();

      try {
         GameScreen3 screen = null;
         // The item's type, which prepareLevelState stores in raceType, picks the screen class.
         if(GameScreen3.raceType == 0) {
            screen = new ScoreScreen();
         } else if(GameScreen3.raceType == 1) {
            screen = new GameScreen3();
         } else if(GameScreen3.raceType == 2) {
            screen = new ResultScreen();
         } else if(GameScreen3.raceType == 3) {
            screen = new SequenceBoard();
         } else if(GameScreen3.raceType == 4) {
            screen = new LevelLoader();
         } else if(GameScreen3.raceType == 5) {
            screen = new GameScreen2();
         } else if(GameScreen3.raceType == 6) {
            screen = new LevelLoader2();
         }

         // Unknown level types keep the previous screen
         if(screen != null) {
            this.subScreen = screen;
         }

         this.subScreen.loadLevel();
         this.menuSelection = GameScreen3.curPlayerInUse;
         if(!this.isBossStage[this.selectedStage] && !this.isStageCleared(this.menuSelection)) {
            this.nextStage();
         }

         this.loadPreview();
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.inPopup = true;
   }

   private void resetLevelState() {
      this.prepareLevelState();
   }

   private void prepareLevelState() {
      GameScreen3.curPlayerInUse = this.menuSelection;
      GameScreen3.currentLevel = this.stageIds[this.selectedStage];
      GameScreen3.raceType = this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][0];
      GameScreen3.levelOffset = this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][4];
      GameScreen3.levelFile = this.basePath + ".001";
      GameScreen3.levelLoaded = false;
      GameScreen3.recordTime = this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][5];
      GameScreen3.recordLap = this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][6];
   }

   /**
    * Any action clears the stored dialog key, so update stops passing it on.
    */
   public final void handleAction(int action) {
      this.pendingKey = Integer.MAX_VALUE;
   }

   public final String getStageId(int index) {
      return this.stageIds[index];
   }

   public final String getStageTitle(int index) {
      return this.stageTitles[index];
   }

   public final int getStageValue(int index) {
      return this.stageValues[index];
   }

   /**
    * Computes 2 to the power of exponent by repeated doubling; exponent 0 gives 1, and 31 or more
    * overflows int.
    */
   private static int powerOfTwo(int exponent) {
      int result = 1;

      for(int i = 0; i < exponent; ++i) {
         result *= 2;
      }

      return result;
   }

   /**
    * Tests one bit of the stage's flag byte: bit 3 uses mask 8, so flags 10 (binary 1010) give
    * true.
    */
   public final boolean hasFlag(int stage, int bit) {
      int mask = powerOfTwo(bit);
      return (this.stageFlags[stage] & mask) > 0?true:false;
   }

   public final boolean isNodeVisible(int index) {
      if(this.stageNodes[index][2] >= 0) {
         return true;
      } else {
         return false;
      }
   }

   private static int screenHeight() {
      return GameUtil.viewHeight - 0;
   }

   private static int screenWidth() {
      return GameUtil.viewWidth;
   }

   /**
    * Writes the score and then five arrays over all items, in this order: cleared flags, column 5,
    * column 6, flagged markers, column 7. For 40 items that is 4 + 40 + 160 + 160 + 40 + 160 = 564
    * bytes before encoding. loadProgress reads in the same order, so the two must change together.
    */
   private void saveProgress() {
      RecordStore store = null;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      byte[] data = null;

      try {
         store = RecordStore.openRecordStore("KORa_score", true, 0, false);
         out.writeInt(this.score);

         int i;
         for(i = 0; i < this.itemCount; ++i) {
            out.writeBoolean(this.itemCleared[i]);
         }

         for(i = 0; i < this.itemCount; ++i) {
            out.writeInt(this.itemData[i][5]);
         }

         for(i = 0; i < this.itemCount; ++i) {
            out.writeInt(this.itemData[i][6]);
         }

         for(i = 0; i < this.itemCount; ++i) {
            out.writeBoolean(this.itemFlagged[i]);
         }

         for(i = 0; i < this.itemCount; ++i) {
            out.writeInt(this.itemData[i][7]);
         }

         data = ArithmeticCodec.encode(buffer.toByteArray());
         // Record 1 is overwritten. In a new store it does not exist yet, so setRecord throws
         // InvalidRecordIDException and the record is added instead, becoming the store's first
         // record.
         store.setRecord(1, data, 0, data.length);
      } catch (InvalidRecordIDException e) {
         try {
            store.addRecord(data, 0, data.length);
         } catch (RecordStoreException e2) {
            ;
         }

         return;
      } catch (RecordStoreException e) {
         return;
      } catch (IOException e) {
         ;
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }

            out.close();
         } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
         } catch (RecordStoreException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         }

      }

   }

   /**
    * Restores the fields saveProgress writes, then sets the icon flag for each cleared item with a
    * negative reward, mapping 1 to 0 and 5 to 1 as applyResult does. A missing store raises
    * RecordStoreException, which writes the current values as a new record. A record that ends
    * early stops parsing, and the fields read so far are kept.
    */
   private void loadProgress() {
      RecordStore store = null;
      DataInputStream in = null;

      try {
         store = RecordStore.openRecordStore("KORa_score", false, 0, false);
         // The record is decoded with ArithmeticCodec before parsing, mirroring the encoding in
         // saveProgress.
         byte[] data = ArithmeticCodec.decode(store.getRecord(1));
         ByteArrayInputStream buffer = new ByteArrayInputStream(data);
         in = new DataInputStream(buffer);
         this.score = in.readInt();

         int i;
         for(i = 0; i < this.itemCount; ++i) {
            this.itemCleared[i] = in.readBoolean();
         }

         for(i = 0; i < this.itemCount; ++i) {
            this.itemData[i][5] = in.readInt();
         }

         for(i = 0; i < this.itemCount; ++i) {
            this.itemData[i][6] = in.readInt();
         }

         for(i = 0; i < this.itemCount; ++i) {
            this.itemFlagged[i] = in.readBoolean();
         }

         for(i = 0; i < this.itemCount; ++i) {
            this.itemData[i][7] = in.readInt();
         }

         for(i = 0; i < this.itemCount; ++i) {
            if(this.itemCleared[i] && this.itemData[i][3] < 0) {
               int reward;
               if((reward = -this.itemData[i][3]) == 1) {
                  reward = 0;
               }

               if(reward == 5) {
                  reward = 1;
               }

               this.stageCleared[reward] = true;
            }
         }
      } catch (RecordStoreException e) {
         this.saveProgress();
      } catch (IOException e) {
         ;
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }

            if(in != null) {
               in.close();
            }
         } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
         } catch (RecordStoreException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         }

      }

   }

   /**
    * Picks the preview texture from the lowest set flag bit from 0 to 4: bits 0 and 1, or no bit
    * set, give tc.png, and bits 2, 3 and 4 each select their own image. The texture is loaded from
    * the stage's level folder and wrapped in a quad for onEnter; after an IOException,
    * levelPreview stays null.
    */
   private void loadLevelScene(int stage) {
      try {
         String texturePath = "/images/tc.png";

         for(int bit = 0; bit < 5; ++bit) {
            if(this.hasFlag(stage, bit)) {
               if(bit != 0 && bit != 1) {
                  if(bit == 2) {
                     texturePath = "/images/tsn.png";
                  } else if(bit == 3) {
                     texturePath = "/images/td.png";
                  } else if(bit == 4) {
                     texturePath = "/images/tf.png";
                  }
               } else {
                  texturePath = "/images/tc.png";
               }
               break;
            }
         }

         Image texture = GameScreen3.loadImageFromPath("/levels/" + this.getStageId(stage), texturePath, true);
         this.levelPreview = new TexturedQuad(texture);
      } catch (IOException e) {
         ;
      }

   }

   /**
    * Merges a finished level's result into the highlighted item and returns a code for the caller.
    * The result object computes new values for columns 5 and 6 from the stored ones, and any
    * change clears the item's flagged marker. Only an item's first win changes the score or the
    * flags. Then recalculate(true) queues popups, and both progress and settings are saved.
    */
   public final int applyResult(GameScreen3 result) {
      int outcome = 0;
      int oldScore = this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][5];
      int oldBonus = this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][6];
      this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][5] = result.clampScore(this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][5]);
      this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][6] = result.getBonus(this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][6]);
      if(oldScore != this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][5] || oldBonus != this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][6]) {
         this.itemFlagged[this.nodeOptions[this.selectedStage][this.cursorIndex]] = false;
      }

      if(!this.itemCleared[this.nodeOptions[this.selectedStage][this.cursorIndex]] && result.hasWon()) {
         int reward;
         // Boss wins map the negated reward to a flag index: 1 becomes 0, and 5 becomes 1 and also
         // adds one point. A popup entry is pushed only for a new flag or for index 1, so rewards
         // of 5 are shown each time they are won.
         if(this.isBossStage[this.selectedStage]) {
            if((reward = -this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][3]) == 1) {
               reward = 0;
            }

            if(reward == 5) {
               reward = 1;
               ++this.score;
            }

            if(!this.isStageCleared(reward) || reward == 1) {
               this.pushCommand(reward);
               this.stageCleared[reward] = true;
            }
         } else {
            // Ordinary wins add the item's reward to the score, which can open further items when
            // recalculate runs.
            this.score += this.itemData[this.nodeOptions[this.selectedStage][this.cursorIndex]][3];
         }

         this.itemCleared[this.nodeOptions[this.selectedStage][this.cursorIndex]] = true;
         this.cursorIndex = 0;
      }

      this.recalculate(true);
      this.saveProgress();
      Settings.saveData();
      if(result.hasWon()) {
         this.moveCount = 0;
         this.focusFirstAvailable();
         // After a win, reaching score 4, 9, 18 or 27 while flag 0, 2, 3 or 4 respectively is
         // unset returns -1, -2, -3 or 44; every other case returns 0.
         if(this.score == 4 && !this.isStageCleared(0)) {
            outcome = -1;
         } else if(this.score == 9 && !this.isStageCleared(2)) {
            outcome = -2;
         } else if(this.score == 18 && !this.isStageCleared(3)) {
            outcome = -3;
         } else if(this.score == 27 && !this.isStageCleared(4)) {
            return 44;
         }
      }

      return outcome;
   }

   /**
    * Renders the popup's 3D content into a viewport matching the frame paint draws: the spinning
    * icon model for a reward or the menu, or the lazily built level preview for a revealed stage.
    * With no popup up, it clears only a 1 by 1 viewport. Both branches restore the full viewport
    * afterwards.
    */
   public final void onEnter() {
      if(!this.hasDialog && (this.historyCount > 0 || this.commandCount > 0 || this.inMenu)) {
         // The height keeps the screen's aspect ratio, as in showMessage.
         this.popupHeight = (int)((float)(this.popupWidth * GameUtil.viewHeight) / (float)GameUtil.viewWidth);
         super.mainframe.renderer.graphics3D.setViewport(GameUtil.viewWidth / 2 - this.popupWidth / 2, GameUtil.viewHeight / 2 - this.popupHeight / 2, this.popupWidth, this.popupHeight);
         MainMenuScreen.background.setColor(0);
         super.mainframe.renderer.clear(MainMenuScreen.background);
         int index;
         if(this.commandCount > 0 || this.inMenu) {
            MainMenuScreen.transform.setIdentity();
            // The transforms apply in order: move the model 2.5 units back, turn it 180 degrees
            // about y, tilt it 60 degrees about x, then spin it by rotation about z.
            MainMenuScreen.transform.postTranslate(0.0F, 0.2F, -2.5F);
            MainMenuScreen.transform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
            MainMenuScreen.transform.postRotate(60.0F, 1.0F, 0.0F, 0.0F);
            MainMenuScreen.transform.postRotate(this.rotation, 0.0F, 0.0F, 1.0F);
            index = this.inMenu?this.menuSelection:this.commandStack[this.commandCount - 1];
            super.mainframe.renderer.render(MainMenuScreen.carModels.getModel(index, this.rotation).mesh, MainMenuScreen.transform);
         } else if(this.historyCount > 0) {
            if(this.levelPreview == null) {
               this.loadLevelScene(this.historyStack[this.historyCount - 1]);
            }

            MainMenuScreen.transform.setIdentity();
            MainMenuScreen.transform.postTranslate(0.0F, 1.0F, -2.5F);
            MainMenuScreen.transform.postRotate(-45.0F, 1.0F, 0.0F, 0.0F);
            MainMenuScreen.transform.postRotate(this.rotation, 0.0F, 0.0F, 1.0F);
            MainMenuScreen.transform.postScale(0.6F, 0.6F, 0.6F);
            this.levelPreview.render(super.mainframe.renderer, MainMenuScreen.transform);
         }

         super.mainframe.renderer.graphics3D.setViewport(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
      } else {
         super.mainframe.renderer.graphics3D.setViewport(0, 0, 1, 1);
         super.mainframe.renderer.clear(MainMenuScreen.background);
         super.mainframe.renderer.graphics3D.setViewport(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
      }

   }

   /**
    * Valid only after loadImages has succeeded; mapImage is null before that, and after
    * unloadImages unless Settings.gcDisabled is set.
    */
   public final int getMapWidth() {
      return this.mapImage.getWidth();
   }

   public final int getMapHeight() {
      return this.mapImage.getHeight();
   }

   /**
    * Raises the score to the highest unlock score, so every item opens under the full-version
    * rule; offered only after activation.
    */
   public static void unlockAllStages() {
      // Works on the map instance held by the canvas rather than on a caller-supplied one.
      MapScreen map = KORa.m_pCanvas.campaignMap;
      for(int i = 0; i < map.itemCount; ++i) {
         if(map.itemData[i][2] > map.score) {
            map.score = map.itemData[i][2];
         }
      }

      // recalculate(false) means the jump in score raises no popups or messages, while lastScore
      // still moves to the new score.
      map.recalculate(false);
      map.saveProgress();
   }

   /**
    * Clears the stored results of every item and keeps score and unlocks.
    */
   public final void resetRecords() {
      for(int i = 0; i < this.itemCount; ++i) {
         this.itemData[i][5] = 0;
         this.itemData[i][6] = 0;
      }

      this.saveProgress();
   }

   /**
    * Returns the score and the cleared flags to their starting state, zeroes both result columns,
    * then rebuilds, refocuses and saves. Icon flags, flagged markers and column 7 keep their
    * values.
    */
   public final void resetProgress() {
      this.score = this.initialScore;
      int i;
      for(i = 0; i < this.itemCount; ++i) {
         this.itemCleared[i] = false;
      }

      for(i = 0; i < this.itemCount; ++i) {
         this.itemData[i][5] = 0;
      }

      for(i = 0; i < this.itemCount; ++i) {
         this.itemData[i][6] = 0;
      }

      this.recalculate(false);
      this.moveCount = 0;
      this.focusFirstAvailable();
      this.saveProgress();
   }

   /**
    * Loads the image for the level popup's result card from the selected stage's level folder.
    */
   private void loadPreview() {
      this.previewImage = GameScreen3.loadImageFromPath("/levels/" + this.stageIds[this.selectedStage], "/images/ts.png", false);
   }

   /**
    * Fetches a progress record from loadUrl and installs it as the local one. The request is byte
    * 111 followed by the key, encoded. The reply must start with the string OK and then a status
    * byte. Status 0 is followed by a length and that many bytes, which are stored unchanged as
    * record 1 and then decoded by loadProgress, so the server sends them in encoded form. Other
    * statuses show message 28; a reply without OK, or any failure, shows 15.
    */
   public final void uploadScore() {
      RecordStore store = null;
      byte[] data = null;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeByte(111);
         out.writeUTF(Settings.getKey());
         data = RemoteDataClient.fetchBytesWithBody(loadUrl, true, ArithmeticCodec.encode(buffer.toByteArray()));
         out.close();
         buffer.close();
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         if(Settings.readString(in).compareTo("OK") != 0) {
            SceneOverlay.enqueue(15);
            return;
         }

         if(in.readByte() == 0) {
            int length = in.readInt();
            // The length is checked against the bytes remaining before allocating, so a malformed
            // reply fails as an IOException instead of creating an oversized array.
            if(length < 0 || length > in.available()) {
               throw new IOException();
            }

            data = new byte[length];
            in.read(data);
            store = RecordStore.openRecordStore("KORa_score", true, 0, false);
            store.setRecord(1, data, 0, data.length);

            try {
               if(store != null) {
                  store.closeRecordStore();
               }
            } catch (RecordStoreException e) {
               e.printStackTrace();
            }

            // Progress, map state, settings and the menu are all reloaded so that none of them
            // keeps the old values.
            this.loadProgress();
            this.recalculate(false);
            this.moveCount = 0;
            this.focusFirstAvailable();
            Settings.loadData();
            super.mainframe.reloadMenu();
            SceneOverlay.enqueue(29);
            return;
         }

         SceneOverlay.enqueue(28);
      } catch (InvalidRecordIDException e) {
         try {
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
         } catch (RecordStoreException e2) {
            ;
         }
      } catch (RecordStoreException e) {
         SceneOverlay.enqueue(15);
      } catch (IOException e) {
         SceneOverlay.enqueue(15);
      }

   }

   /**
    * Sends the local record, still in its stored encoded form, to saveUrl: byte 111, the key, the
    * record length and its bytes, with the whole request encoded again. An OK reply with status 0
    * shows message 27, and any other status shows 16. A missing record, a reply without OK, or an
    * I/O error shows 15.
    */
   public static void downloadScore() {
      RecordStore store = null;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         store = RecordStore.openRecordStore("KORa_score", false, 0, false);
         byte[] record = store.getRecord(1);
         out.writeByte(111);
         out.writeUTF(Settings.getKey());
         out.writeInt(record.length);
         out.write(record);
         byte[] response = RemoteDataClient.fetchBytesWithBody(saveUrl, true, ArithmeticCodec.encode(buffer.toByteArray()));
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(response));
         if(Settings.readString(in).compareTo("OK") == 0) {
            if(in.readByte() == 0) {
               SceneOverlay.enqueue(27);
            } else {
               SceneOverlay.enqueue(16);
            }
         } else {
            SceneOverlay.enqueue(15);
         }
      } catch (RecordStoreException e) {
         SceneOverlay.enqueue(15);
      } catch (IOException e) {
         SceneOverlay.enqueue(15);
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }

            out.close();
         } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
         } catch (RecordStoreException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         }

      }

   }

   /**
    * Hit-tests a tap in the same priority as handleKey. For a tap while the dialog is open, the
    * return value reports whether it landed inside it. While a reward or a revealed stage is
    * pending, any tap acts as a key press and removes one entry.
    */
   public final boolean handlePointer(int x, int y) {
      if(super.handlePointer(x, y)) {
         return true;
      } else if(this.hasDialog) {
         return this.dialog.contains(x - (GameUtil.viewWidth - this.popupWidth) / 2, y - (GameUtil.viewHeight - this.popupHeight) / 2);
      } else if(this.historyCount <= 0 && this.commandCount <= 0) {
         if(this.inMenu) {
            // Each tap zone grows its 13 pixel arrow by 3 pixels up and left and 6 pixels right
            // and down, then forwards a key code to handleKey so the menu logic runs unchanged.
            if(x >= (GameUtil.viewWidth - this.popupWidth) / 2 + 2 - 3 && x <= (GameUtil.viewWidth - this.popupWidth) / 2 + 2 + 13 + 6 && y >= GameUtil.viewHeight / 2 + this.popupHeight / 2 - 56 - 3 && y <= GameUtil.viewHeight / 2 + this.popupHeight / 2 - 43 + 6) {
               this.handleKey(1000);
               return true;
            } else if(x >= (GameUtil.viewWidth + this.popupWidth) / 2 - 2 - 13 - 3 && x <= (GameUtil.viewWidth + this.popupWidth) / 2 - 2 + 6 && y >= GameUtil.viewHeight / 2 + this.popupHeight / 2 - 56 - 3 && y <= GameUtil.viewHeight / 2 + this.popupHeight / 2 - 43 + 6) {
               this.handleKey(1002);
               return true;
            } else {
               return false;
            }
         } else if(this.inPopup) {
            return false;
         } else {
            int i;
            for(i = 0; i < this.stageNodes.length; ++i) {
               // The open info box is tested first, with the geometry paintOverlay uses. A boss
               // box enters the level on any tap inside it. Ordinary boxes pick the row under the
               // tap, skipping the 9 pixel header; row 2 spans 27 to 36 pixels below the box top.
               if(this.stageNodes[i][2] >= 0 && !this.startingLevel && Math.abs(this.offsetX - (float)this.targetX) < 2.0F && Math.abs(this.offsetY - (float)this.targetY) < 2.0F && i == this.selectedStage) {
                  int boxHeight = this.isBossStage[i]?30:9 * (1 + (this.stageNodes[i][2] < this.maxVisibleRows?this.stageNodes[i][2]:this.maxVisibleRows));
                  int shiftX = 0;
                  int shiftY = 0;
                  if((int)this.offsetX + this.stageNodes[i][0] + 85 > screenWidth()) {
                     shiftX = -85;
                  }

                  if((int)this.offsetY + this.stageNodes[i][1] + boxHeight > screenHeight()) {
                     shiftY = -boxHeight;
                  }

                  if(this.isBossStage[i] && 
                     x >= (int)this.offsetX + this.stageNodes[i][0] + shiftX + 2 && x <= (int)this.offsetX + this.stageNodes[i][0] + shiftX + 2 + 85 && y >= (int)this.offsetY + this.stageNodes[i][1] + shiftY + 2 && y <= (int)this.offsetY + this.stageNodes[i][1] + shiftY + 2 + boxHeight) {
                     this.enterLevel();
                     return true;
                  }

                  for(int row = 0; row < this.stageNodes[i][2]; ++row) {
                     if(x >= (int)this.offsetX + this.stageNodes[i][0] + shiftX && x <= (int)this.offsetX + this.stageNodes[i][0] + shiftX + 85 && y >= (int)this.offsetY + this.stageNodes[i][1] + shiftY + 9 * (row + 1) && y <= (int)this.offsetY + this.stageNodes[i][1] + shiftY + 9 * (row + 1) + 9) {
                        this.cursorIndex = row;
                        this.enterLevel();
                        return true;
                     }
                  }
               }
            }

            // Otherwise, a tap on another visible stage's 29 by 29 icon area selects that stage
            // and centres on it.
            for(i = 0; i < this.stageNodes.length; ++i) {
               if(i != this.selectedStage && this.stageNodes[i][2] >= 0 && x >= (int)this.offsetX + this.stageNodes[i][0] - 15 && x <= (int)this.offsetX + this.stageNodes[i][0] - 15 + 29 && y >= (int)this.offsetY + this.stageNodes[i][1] - 16 && y <= (int)this.offsetY + this.stageNodes[i][1] - 16 + 29) {
                  this.selectedStage = i;
                  this.pulse = 0.0F;
                  this.cursorIndex = 0;
                  this.centerOn(this.stageNodes[this.selectedStage][0], this.stageNodes[this.selectedStage][1]);
                  return true;
               }
            }

            return false;
         }
      } else {
         this.handleKey(0);
         return true;
      }
   }

   /**
    * A tap only clears the stored dialog key, through handleAction.
    */
   public final void onPointerTap(int x, int y) {
      this.handleAction(0);
   }
}

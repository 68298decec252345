/*
 * Implements a single-line text input driven by phone key codes: digit keys cycle through the
 * characters in keyChars (multi-tap), other printable codes are inserted directly, and navigation
 * codes move a caret. handleKey is the entry point; it passes real key codes to handleKey2, then
 * commits a pending candidate once the press is older than 700 ms and handles caret and focus
 * actions. Every editing method keeps text, cursorPos, cursorX and scrollX in step, so paint can
 * draw the visible slice and the caret without re-measuring. An optional on-screen keypad, shared
 * by all instances through static flags, is painted at the top of the screen, and contains feeds
 * its taps back through handleKey as digit codes.
 */
import javax.microedition.lcdui.Graphics;

public final class T9TextField extends Widget {
   private String text = "";
   /**
    * Time the last key was fully processed by handleKey2; a repeat of the same code within 500 ms
    * of it is ignored.
    */
   private long lastKeyTime = 0L;
   /**
    * Time the current key code was first seen; it restarts whenever handleKey gets a code
    * different from the previous one, and it drives the 700 ms auto-commit and the 1000 ms
    * hold-to-clear.
    */
   private long pressStartTime = 0L;
   /**
    * While multiTapActive, multiTapKey holds the ASCII digit code ('0' is 48) of the key being
    * cycled and multiTapIndex the candidate's position in that key's keyChars row; the candidate
    * is not yet part of text.
    */
   private boolean multiTapActive = false;
   private int multiTapKey = 0;
   private int multiTapIndex = 0;
   /**
    * Code passed to the previous handleKey call, including Integer.MAX_VALUE.
    */
   private int lastKey = 0;
   
   // characters cycled through by each numeric key, indexed by digit
   private char[][] keyChars = new char[][]{{' ', '0', '(', ')'}, {' ', '1', '(', ')'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
   /**
    * cursorPos is a character index into text, cursorX is the caret's pixel offset inside the
    * inner area and is capped at width - 8, and scrollX shifts the drawn text horizontally, going
    * negative when the text runs past the right edge.
    */
   public int cursorPos = 0;
   private int cursorX = 0;
   private int scrollX = 0;
   /**
    * Shared by every instance: whether the on-screen keypad is drawn and its taps are handled;
    * contains toggles it.
    */
   public static boolean keypadVisible = false;
   public static boolean keypadInitialized = false;

   public T9TextField(Widget parent, int posX, int posY, int width, int height) {
      super(parent, posX, posY, width, height);
      super.enabled = true;
   }

   /**
    * Shows the keypad only on the first call; later calls return without touching keypadVisible,
    * so a keypad the user has hidden stays hidden.
    */
   public static void initKeypad() {
      if (keypadInitialized) {
         return;
      }
      keypadInitialized = true;
      keypadVisible = true;
   }

   public final void paint(Graphics g, int xOffset, int yOffset) {
      drawText(g, this.posX + xOffset, this.posY + yOffset);
      if (this.multiTapActive) {
         drawMultiTapPopup(g, this.posX + xOffset, this.posY + yOffset);
      }
      
      // The icon painted to the right of the field is created lazily; taps near that spot toggle
      // the keypad in contains.
      if (HudOverlay.speedIcon == null) {
         HudOverlay.initialize();
      }
      
      HudOverlay.speedIcon.paint(g, xOffset + this.posX + this.getWidth() + 5, yOffset + this.getPosY() - 1);
      
      if (keypadVisible) {
         drawKeypad(g);
      }
   }

   private void drawKeypad(Graphics g) {
      // Resets the clip to the full view because the keypad covers the top 150 pixels of the
      // screen, outside the widget's own bounds.
      g.setClip(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
      g.setColor(8947848);
      g.fillRect(0, 0, GameUtil.viewWidth, 150);
      g.setColor(3355443);
      g.drawLine(0, 150, GameUtil.viewWidth, 150);
      // Keys sit in three columns with a gap of viewWidth / 15; for a 240-pixel view the gap is
      // 16, each column is 74 wide and each key 58 wide, and rows are 34 pixels apart starting at
      // y = 10.
      int blank_space = GameUtil.viewWidth / 15;
      int key_width = (GameUtil.viewWidth - blank_space) / 3;
      for (int r = 0; r < 4; r++) {
         for (int c = 0; c < 3; c++) {
            // Row 3 draws only its middle cell, giving ten keys; cell index r * 3 + c maps to
            // digits 1 to 9, and cell 10 (row 3, column 1) maps to 0.
            if (r != 3 || c != 0 && c != 2) {
               GameUtil.drawGradient(g, (c * key_width) + blank_space, (r * 34) + 10, key_width - blank_space, 25, 6710886, 11184810, true);
               g.setColor(5592405);
               g.drawRect((c * key_width) + blank_space, (r * 34) + 10, key_width - blank_space, 25);
               int key;
               if ((key = (r * 3) + c) <= 9) {
                  ++key;
               } else if (key == 10) {
                  key = 0;
               }

               // The labels are centred by first summing each character's width plus a 2-pixel
               // gap.
               int char_width = 0;
               for (int i = 0; i < this.keyChars[key].length; ++i) {
                  char_width += GameUtil.mainFont.measureChar(this.keyChars[key][i]) + 2;
               }

               int char_x = (c * key_width) + blank_space + ((key_width - blank_space - char_width) / 2);

               for (int i = 0; i < this.keyChars[key].length; ++i) {
                  // A space is shown as a short white underline, with a dark copy one pixel lower
                  // and to the right as a shadow.
                  if (this.keyChars[key][i] == ' ') {
                     g.setColor(2236962);
                     g.drawLine(char_x + 1, ((r * 34) + 20 + 1) + 4, char_x + 5 + 1, ((r * 34) + 20 + 1) + 4);
                     g.setColor(16777215);
                     g.drawLine(char_x, (r * 34) + 20 + 4, char_x + 5, (r * 34) + 20 + 4);
                  } else {
                     GameUtil.mainFont.drawString(g, this.keyChars[key][i] + "", char_x, (r * 34) + 15 + 4);
                  }

                  char_x += GameUtil.mainFont.measureChar(this.keyChars[key][i]) + 2;
               }
            }
         }
      }
   }

   private void drawText(Graphics g, int x, int y) {
      try {
         g.setColor(0);
         g.fillRect(x + 1, y + 1, this.width - 2, this.height - 2);
         g.setColor(4473924);
         g.drawLine(x + 1, y + 1, (x + this.width) - 2, y + 1);
         g.drawLine(x + 1, y + 1, x + 1, (y + this.height) - 2);
         g.setColor(11184810);
         g.drawLine(x + 1, (y + this.height) - 2, (x + this.width) - 2, (y + this.height) - 2);
         g.drawLine((x + this.width) - 2, y + 2, (x + this.width) - 2, (y + this.height) - 2);
         // The caller's clip is saved and restored, so the text and caret are clipped to the inner
         // area without affecting later painting.
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipW = g.getClipWidth();
         int clipH = g.getClipHeight();
         g.setClip(x + 4, y + 2, this.width - 7, this.height - 2);
         GameUtil.mainFont.measureString(this.text.substring(0, this.cursorPos));
         GameUtil.mainFont.drawString(g, this.text, x + 4 + this.scrollX, y + (this.height - GameUtil.mainFont.rowHeight) / 2);
         // The caret blinks: it is drawn only while the millisecond clock modulo 500 is at most
         // 250, about half of every half second, and only when the field is active.
         if (this.isActive() && System.currentTimeMillis() % 500L <= 250L) {
            g.setColor(11184810);
            g.drawLine(x + 4 + this.cursorX, y + (this.height - GameUtil.mainFont.rowHeight) / 2, x + 4 + this.cursorX, y + (this.height + GameUtil.mainFont.rowHeight - 1) / 2);
         }

         g.setClip(clipX, clipY, clipW, clipH);
      } catch (Exception nonPrintHex) {
         nonPrintHex.printStackTrace();
      }
   }

   /**
    * Draws a 10-pixel-high strip whose right edge sits 5 pixels inside the field's right edge,
    * listing the key's characters with the candidate in the main font on a black box and the
    * others in the small font.
    */
   private void drawMultiTapPopup(Graphics g, int x, int y) {
      byte key = keyToDigit(this.multiTapKey);
      String chars = "";

      for (int i = 0; i < this.keyChars[key].length; ++i) {
         chars = chars + this.keyChars[key][i];
      }

      // length is the pixel width of the characters before the candidate, plus a 2-pixel gap when
      // there are any; the total adds the candidate, the characters after it and 4 pixels of
      // padding on each side, one less when the candidate is last.
      int length = GameUtil.smFont.measureString(chars.substring(0, this.multiTapIndex));
      if (length > 0) {
         length += 2;
      }

      int width_Char = GameUtil.mainFont.measureChar(this.keyChars[key][this.multiTapIndex]);
      int width_Text = length + width_Char + GameUtil.smFont.measureString(chars.substring(this.multiTapIndex + 1)) + 8;
      if (this.multiTapIndex + 1 == chars.length()) {
         --width_Text;
      }

      x = (x + this.width) - (width_Text + 5);
      g.setColor(15658734);
      g.fillRect(x, y, width_Text, 10);
      g.setColor(10066329);
      g.drawRect(x, y, width_Text, 10);
      GameUtil.smFont.drawString(g, chars.substring(0, this.multiTapIndex), x + 4, y + (10 - GameUtil.smFont.rowHeight) / 2);
      GameUtil.smFont.drawString(g, chars.substring(this.multiTapIndex + 1), x + 4 + length + width_Char, y + (10 - GameUtil.smFont.rowHeight) / 2);
      g.setColor(0);
      g.fillRect(x + 4 + length, y + 2, width_Char, 7);
      GameUtil.mainFont.drawString(g, this.keyChars[key][this.multiTapIndex] + "", x + 4 + length, y + 2);
   }

   /**
    * Maps ASCII codes '0' to '9' (48 to 57) to 0 to 9 and anything else to -1.
    */
   private static byte keyToDigit(int keyCode) {
      return (byte)(keyCode >= 48 && keyCode <= 57 ? keyCode - 48 : -1);
   }

   /**
    * Inserts the candidate at the caret but leaves multiTapActive set, so each caller clears or
    * restarts the mode itself. Returns false when nothing was pending or the text is full.
    */
   private boolean commitMultiTap() {
      if (!this.multiTapActive) {
         return false;
      } else {
         char c = this.keyChars[keyToDigit(this.multiTapKey)][this.multiTapIndex];
         return this.insertChar(c);
      }
   }

   /**
    * Refuses input once text already has more than 50 characters, so at most 51 are held. The
    * caret advances by the character's width while it stays below width - 8; otherwise the text
    * scrolls left by the overflow and the caret is pinned. With width 100, cursorX 88 and a
    * 6-pixel character, 94 is not below 92, so scrollX drops by 2 and cursorX becomes 92.
    */
   private boolean insertChar(char c) {
      if (this.text.length() > 50) {
         return false;
      } else {
         this.text = this.text.substring(0, this.cursorPos) + c + this.text.substring(this.cursorPos);
         int character_width = GameUtil.mainFont.measureChar(c);
         if (this.cursorX + character_width < this.width - 8) {
            this.cursorX += character_width;
         } else {
            this.scrollX -= this.cursorX + character_width - (this.width - 8);
            this.cursorX = this.width - 8;
         }

         ++this.cursorPos;
         return true;
      }
   }

   /**
    * Any pending candidate is committed first, so moving to another key keeps the previous letter;
    * a non-digit code only commits.
    */
   private void startMultiTap(int key) {
      this.commitMultiTap();
      if (keyToDigit(key) == -1) {
         return;
      }

      this.multiTapActive = true;
      this.multiTapKey = key;
      this.multiTapIndex = 0;
   }

   /**
    * Removes the character before the caret. If the text is scrolled by more than that character's
    * width, the text slides right and the caret stays put; otherwise the scroll is used up and the
    * caret moves left by the rest. With scrollX -3 and a 6-pixel character, cursorX drops by 3 and
    * scrollX becomes 0.
    */
   private void deleteChar() {
      if (this.cursorPos > 0) {
         int character_width = GameUtil.mainFont.measureChar(this.text.charAt(this.cursorPos - 1));
         this.text = this.text.substring(0, this.cursorPos - 1) + this.text.substring(this.cursorPos);
         if (this.scrollX + character_width < 0) {
            this.scrollX += character_width;
         } else {
            this.cursorX -= character_width + this.scrollX;
            this.scrollX = 0;
         }

         --this.cursorPos;
      }
   }

   /**
    * Handles one real key code and returns whether the field needs repainting.
    */
   private boolean handleKey2(int keyCode) {
      boolean repaint = false;
      // Repeats of the same code within 500 ms of the last processed key are dropped; this early
      // return does not refresh lastKeyTime.
      if (keyCode == this.lastKey && System.currentTimeMillis() - this.lastKeyTime < 500L) {
         return false;
      }

      // Printable codes that GameUtil does not class as dial keys are inserted directly,
      // upper-cased.
      if (keyCode >= 32 && !GameUtil.isDialKey(keyCode)) {
         char c = ((char)keyCode + "").toUpperCase().charAt(0);
         this.insertChar(c);
         repaint = true;
      } else if (keyToDigit(keyCode) == -1) {
         // '*' (42) and codes that map to -7 or -8 act as delete; codes that map to -6, and '#'
         // (35), commit the pending candidate.
         if (keyCode != 42 && GameUtil.mapKey(keyCode) != -7 && GameUtil.mapKey(keyCode) != -8) {
            if (GameUtil.mapKey(keyCode) == -6 || keyCode == 35) {
               if (this.multiTapActive) {
                  this.commitMultiTap();
                  this.multiTapActive = false;
               }

               repaint = true;
            }
         } else {
            // holding the delete key clears the whole text
            if (keyCode == this.lastKey && System.currentTimeMillis() - this.pressStartTime >= 1000L) {
               this.text = "";
               this.cursorPos = 0;
               this.cursorX = 0;
               this.scrollX = 0;
               repaint = true;
            } else {
               // A short press first discards a pending candidate without inserting it; it deletes
               // a character only when no candidate is pending.
               if (this.multiTapActive) {
                  this.multiTapActive = false;
               } else {
                  this.deleteChar();
               }

               repaint = true;
            }
         }
      } else if (this.lastKey != keyCode) {
         if (keyCode == this.multiTapKey && this.multiTapActive) {
            this.multiTapIndex = (this.multiTapIndex + 1) % this.keyChars[keyToDigit(this.multiTapKey)].length;
         } else {
            this.startMultiTap(keyCode);
         }

         repaint = true;
      }

      this.lastKeyTime = System.currentTimeMillis();
      return repaint;
   }

   /**
    * Integer.MAX_VALUE skips key handling but still updates lastKey and runs the timeout check, so
    * it can be sent as a periodic tick. Returns true to request a repaint, including after any
    * exception.
    */
   public final boolean handleKey(int keyCode) {
      try {
         boolean repaint = false;

         // pressStartTime restarts whenever the code changes, including on the first tick after a
         // key, so the 700 ms commit below and the 1000 ms hold in handleKey2 count from that
         // moment.
         if (keyCode != this.lastKey) {
            this.pressStartTime = System.currentTimeMillis();
         }

         if (keyCode != Integer.MAX_VALUE) {
            repaint = this.handleKey2(keyCode);
         }

         this.lastKey = keyCode;
         // commit the pending multi-tap character after a pause
         if (this.multiTapActive && System.currentTimeMillis() - this.pressStartTime > 700L) {
            repaint = this.commitMultiTap();
            this.multiTapActive = false;
         }

         // Negative codes are navigation: actions 1 and 6 commit, drop focus and leave the field,
         // 2 moves the caret one character left and 5 moves it one character right, scrolling at
         // either edge.
         if (keyCode < 0) {
            if (GameUtil.mapGameAction(keyCode) == 1 || GameUtil.mapGameAction(keyCode) == 6) {
               this.commitMultiTap();
               this.multiTapActive = false;
               this.setFocused(false);
               return true;
            }

            int ascii_width;
            if (GameUtil.mapGameAction(keyCode) == 2) {
               if (this.cursorPos <= 0) {
                  return repaint;
               }

               ascii_width = GameUtil.mainFont.measureChar(this.text.charAt(this.cursorPos - 1));
               // Once the caret would reach x = 0 it stops there and the text scrolls right by the
               // shortfall; with cursorX 4 and a 6-pixel character, scrollX rises by 2.
               if (this.cursorX - ascii_width > 0) {
                  this.cursorX -= ascii_width;
               } else {
                  this.scrollX += ascii_width - this.cursorX;
                  this.cursorX = 0;
               }

               --this.cursorPos;
            } else {
               if (GameUtil.mapGameAction(keyCode) != 5 || this.cursorPos >= this.text.length()) {
                  return repaint;
               }

               ascii_width = GameUtil.mainFont.measureChar(this.text.charAt(this.cursorPos));
               // Same fit rule as insertChar, pinning the caret at width - 8 and scrolling left by
               // the overflow.
               if (this.cursorX + ascii_width < this.width - 8) {
                  this.cursorX += ascii_width;
               } else {
                  this.scrollX -= this.cursorX + ascii_width - (this.width - 8);
                  this.cursorX = this.width - 8;
               }

               ++this.cursorPos;
            }
         }

         return repaint;
      } catch (Exception e) {
         e.printStackTrace();
         return true;
      }
   }

   public final void setText(String text) {
      this.text = text;

      // The cursor, along with its x position and scroll, is reset and advanced to the end of the
      // new text.
      this.cursorPos = 0;
      this.cursorX = 0;
      this.scrollX = 0;
      // Applies the same per-character fit rule as insertChar, so a long text ends with the caret
      // pinned at width - 8 and scrollX negative by the overflow.
      while (this.cursorPos < this.text.length()) {
         int character_width = GameUtil.mainFont.measureChar(this.text.charAt(this.cursorPos));
         if (this.cursorX + character_width < this.width - 8) {
            this.cursorX += character_width;
         } else {
            this.scrollX -= this.cursorX + character_width - (this.width - 8);
            this.cursorX = this.width - 8;
         }

         ++this.cursorPos;
      }
   }

   public final String getText() {
      return this.text;
   }

   /**
    * Returns the text without its leading spaces; the stored text is unchanged, and empty or
    * all-space text gives an empty string.
    */
   public final String trimLeadingSpaces() {
      int i;
      for (i = 0; i < this.text.length() && this.text.charAt(i) == ' '; ++i) {
      }

      return this.text.substring(i);
   }

   public final int getType() {
      return 40;
   }

   /**
    * A hit in the small area just right of the field toggles the keypad and consumes the tap.
    */
   public final boolean contains(int x, int y) {
      if (x >= this.posX + this.getWidth() + 1 && x <= this.posX + this.getWidth() + 25 && y >= this.getPosY() - 5 && y <= this.getPosY() + 19) {
         keypadVisible = !keypadVisible;
         return true;
      } else {
         if (keypadVisible) {
            // The y coordinate is shifted by the parent's y position before it is tested against
            // the keypad rows, which are drawn at fixed screen positions.
            int keypadY = y + this.parent.getPosY();
            int blank_space = GameUtil.viewWidth / 15;
            int key_width = (GameUtil.viewWidth - blank_space) / 3;

            for (int r = 0; r < 4; ++r) {
               for (int c = 0; c < 3; ++c) {
                  if (r != 3 || c != 0 && c != 2) {
                     int key;
                     if ((key = r * 3 + c) <= 9) {
                        ++key;
                     } else if (key == 10) {
                        key = 0;
                     }

                     // A key's hit box runs from its left edge to the end of its column and from r
                     // * 34 + 10 to r * 34 + 35; a hit goes to handleKey as the ASCII digit code,
                     // exactly like a hardware key.
                     if (x >= c * key_width + blank_space && x <= (c + 1) * key_width && keypadY >= r * 34 + 10 && keypadY <= r * 34 + 25 + 10) {
                        this.handleKey(key + 48);
                        return true;
                     }
                  }
               }
            }
         }

         return super.contains(x, y);
      }
   }
}

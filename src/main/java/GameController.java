/*
 * Runs a two-player race over a BluetoothConnection on top of the single-player score screen,
 * exchanging length-prefixed messages. writeState and readState act only in certain gameState
 * values. In 18 both sides swap car index and name, player one also sends level, laps and
 * difficulty, and the reader moves to 19, which update turns into a restart. State 17 sends an ack
 * and drops to 16, and the peer's ack lets update start play at 24, where each side streams its
 * countdown time or its car. Flags from markReady and from incoming commands choose the banner
 * paint draws, and handleKey walks the pause and end states.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;

public final class GameController extends ScoreScreen {
  /**
   * Decides which side sends the race setup in state 18, whether initState reorders the slots, and
   * the default name PLAYER1 or PLAYER2.
   */
  private boolean isPlayerOne = true;
  private BluetoothConnection peer = null;
  /**
   * Returned by getLayoutHeight for every state without a fixed height of its own.
   */
  public int pendingCode = 0;
  /**
   * Once markReady sets it, incoming car data is no longer loaded into car 1, and paint shows the
   * first of its three banners.
   */
  private boolean remoteReady = false;
  /**
   * Set when the peer's ack arrives in state 16; update consumes it to start play.
   */
  private boolean remoteAcked = false;
  private boolean showResult = false;
  private boolean waitingForStart = false;
  private boolean remoteLost = false;
  /**
   * volatile, so a write made on one thread is seen by another. When true, writeState sends only
   * the byte -49 and clears it.
   */
  private volatile boolean needsFlush = false;

  public GameController(Mainframe mainframe, boolean isPlayerOne) {
    super(mainframe);
    this.isPlayerOne = isPlayerOne;
    // One remote opponent, so opponentCars holds only the peer's car index received in state 18.
    opponentCount = 1;
    opponentCars = new int[opponentCount];
    mirrored = false;
  }

  public final void loadLevel() throws IOException {
    mirrored = false;
  }

  /**
   * State 14 makes the next writeState send -51 and resume the scene. waitingForStart also stops
   * update, onEnter and paint from delegating to sceneState.
   */
  public final void requestExit() {
    gameState = 14;
    waitingForStart = true;
  }

  public final void onSuspend() {
    super.release();
    // Update turns state 19 into a restart on its next call.
    gameState = 19;
  }

  public final void initState() {
    super.initState();
    // Player two writes 1 at index 0 and 0 at index 1 of scores and teams; player one keeps what
    // super.initState set.
    if (!isPlayerOne) {
      scores[0] = 1;
      teams[0] = 1;
      scores[1] = 0;
      teams[1] = 0;
    }
  }

  public final void startGame() {
    // Opens the link and enters the setup exchange. super.startGame runs only later, from update
    // in state 19.
    peer = new BluetoothConnection(this, isPlayerOne);
    gameState = 18;
  }

  public final void loadResources() {
  }

  // Each message is sent as a one-byte length followed by the payload
  public final void writeState(OutputStream stream) throws IOException {
    if (gameState != 18 && gameState != 17 && gameState != 14 && gameState < 24) {
      return;
    }

    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buffer);
    byte[] payload;
    int length;
    // A pending flush takes precedence over all other output. Only -49 goes out, and the receiver
    // sets remoteLost.
    if (needsFlush) {
      out.writeByte(-49);
      payload = buffer.toByteArray();

      if (payload != null && payload.length > 0) {
        length = payload.length;
        stream.write(length);
        stream.write(payload);
        stream.flush();
        needsFlush = false;
      }
      return;
    }
    // Field order here must mirror readState. Player one also sends level, laps and difficulty,
    // and the other side reads those three only when it is not player one.
    if (gameState == 18) {
      if (isPlayerOne) {
        out.writeUTF(currentLevel);
        out.writeByte(laps);
        out.writeByte(difficulty);
      }
      out.writeByte(curPlayerInUse);
      out.writeUTF(players[0]);
    } else if (gameState == 17) {
      // The ack is sent once, then state 16 waits in readState for the peer's ack.
      out.writeByte(-52);
      gameState = 16;
    } else if (gameState == 14) {
      out.writeByte(-51);
      // -51 makes the peer resume its scene as well; this side resumes at once.
      mainframe.resumeScene();
    } else if (gameState == 25) {
      out.writeByte(-50);
    } else if (gameState >= 24) {
      // Before the stage is ready the countdown time is sent. After that car 0 is saved on every
      // call, prefixed by -53 and its tickCount once it is dead, otherwise by -54.
      if (!board.isStageReady()) {
        out.writeByte(-55);
        out.writeFloat(board.elapsed);
      } else {
        if (board.getCar(0).dead) {
          out.writeByte(-53);
          out.writeInt(board.getCar(0).tickCount);
        } else {
          out.writeByte(-54);
        }
        board.getCar(0).save(out);
      }
    }
    // stream.write keeps only the low byte of length, so readState frames a message correctly only
    // while the payload is under 256 bytes.
    payload = buffer.toByteArray();
    if (payload != null && payload.length > 0) {
      length = payload.length;
      stream.write(length);
      stream.write(payload);
      stream.flush();
    }
  }

  public final int getHighlight() {
    return 1;
  }

  public final void readState(InputStream stream) throws IOException {
    // Once the peer's ack is in, nothing more is read in state 16: the peer sends nothing until
    // play begins, so a second read would block both sides.
    if (gameState != 18 && (gameState != 16 || remoteAcked) && gameState < 24) {
      return;
    }
    // Reads the length byte and then exactly that many bytes, so one message is consumed per call.
    // End of stream raises EOFException.
    int length = stream.read();
    if (length < 0) {
      throw new EOFException();
    }
    byte[] payload = new byte[length];
    new DataInputStream(stream).readFully(payload);
    ByteArrayInputStream buffer = new ByteArrayInputStream(payload);
    DataInputStream in = new DataInputStream(buffer);

    if (gameState == 18) {
      // Only player two adopts the host's level, laps and difficulty. Both sides store the peer's
      // car and name, then go to 19 for a restart.
      if (!isPlayerOne) {
        currentLevel = in.readUTF();
        laps = in.readByte();
        difficulty = in.readByte();
      }
      opponentCars[0] = in.readByte();
      players[1] = in.readUTF();
      gameState = 19;
    } else if (gameState == 16) {
      byte command = in.readByte();
      if (command == -52) {
        remoteAcked = true;
      }
    } else {
      byte command = in.readByte();
      // -49, -51 and -50 act in any state that reaches here. Any other command clears showResult
      // and is applied only during play.
      if (command == -49) {
        remoteLost = true;
      } else if (command == -51) {
        mainframe.resumeScene();
      } else if (command == -50) {
        showResult = true;
      } else {
        showResult = false;
        if (gameState >= 24) {
          if (command == -55) {
            // Adopts the peer's elapsed time plus 0.3 s, so 2.0 becomes 2.3.
            board.setElapsed(in.readFloat() + 0.3F);
          } else if (command == -54) {
            // Car data from the peer while this stage is not ready forces elapsed to 3.0.
            if (!board.isStageReady()) {
              board.setElapsed(3.0F);
            }
            if (!remoteReady) {
              board.getCar(1).load(in);
            }
          } else if (command == -53) {
            board.getCar(1).tickCount = in.readInt();
            // setDead and pickOrder(1) run only the first time car 1 is seen dead, so repeated -53
            // messages don't repeat them.
            if (!board.getCar(1).dead) {
              board.getCar(1).setDead();
              pickOrder(1);
            }
            if (!remoteReady) {
              board.getCar(1).load(in);
            }
          }
        }
      }
    }
    buffer.close();
  }

  public final void update(float delta) {
    // Until state 19, and unless exiting, sceneState keeps updating and painting.
    if (gameState < 19 && !waitingForStart) {
      mainframe.sceneState.update(delta);
    }
    super.update(delta);

    if (gameState == 19) {
      mainframe.restartGame();
      super.startGame();
      return;
    }
    // Clears the flag, so a later return to 16 waits for a fresh ack.
    if (gameState == 16 && remoteAcked) {
      gameState = 24;
      remoteAcked = false;
    }
  }

  public final void handleKey(int key) {
    // Any key in state 22 moves to 17, so the next writeState sends the ack.
    if (gameState == 22) {
      gameState = 17;
      return;
    }
    if (gameState == 18) {
      if (GameUtil.mapKey(key) == -6) {
        mainframe.showMenu();
      }
    } else {
      if (gameState == 16) {
        // In state 16 only key -6 acts, and it falls through to resetToMenu.
        if (GameUtil.mapKey(key) != -6) {
          return;
        }
      } else {
        if (gameState == 24) {
          // During play, keys other than -6 and -7 go to the board. Either of those two opens the
          // overlay in state 25, which writeState reports with -50.
          if (GameUtil.mapKey(key) != -6 && GameUtil.mapKey(key) != -7) {
            board.handleKey(key);
            return;
          }
          gameState = 25;
          mainframe.openOverlay();
          return;
        }
        if (gameState != 26 && gameState != 27) {
          return;
        }
        // In 26 and 27, -6 pauses, while -7 moves 26 to 27 and from 27 resets to the menu.
        if (GameUtil.mapKey(key) == -6) {
          mainframe.pauseScene();
          return;
        }
        if (GameUtil.mapKey(key) != -7) {
          return;
        }
        if (gameState == 26) {
          gameState = 27;
          return;
        }
        if (gameState != 27) {
          return;
        }
      }
      mainframe.resetToMenu();
    }
  }

  public final void markReady() {
    remoteReady = true;
  }

  public final void onEnter() {
    if (gameState < 19 && !waitingForStart) {
      mainframe.sceneState.onEnter();
    } else {
      super.onEnter();
    }
  }

  public final void paint(Graphics graphics) {
    if (!waitingForStart) {
      // In 18 and 16 a 25 px black strip is cleared at the bottom, where the HUD softkeys are then
      // drawn.
      if (gameState == 18 || gameState == 16) {
        graphics.setColor(0);
        graphics.fillRect(0, GameUtil.viewHeight - 25, GameUtil.viewWidth, 25);
        if (gameState == 18 && !waitingForStart) {
          mainframe.sceneState.paint(graphics);
        }
      }
    }
    super.paint(graphics);
    if (gameState == 18 || gameState == 16) {
      HudOverlay.getInstance().setFirstItem(HudOverlay.timeIcon, -6);
      HudOverlay.getInstance().setThirdItem(null, -7);
      HudOverlay.paintStatic(graphics, 0, graphics.getClipHeight() - 28);
    }

    int textWidth;
    int iconWidth;
    // At most one banner is drawn, in the order remoteReady, remoteLost, showResult. Each centres
    // name plus glyph as a pair: view 176, text 40 and glyph 20 put the text at 58 and the glyph
    // at 98.
    if (remoteReady) {
      textWidth = GameUtil.mainFont.measureString(players[1] + " ");
      iconWidth = GameUtil.mainFont.measureBytes(GameUtil.getGlyph(118));
      GameUtil.mainFont.drawString(graphics,
          players[1] + " ",
          (GameUtil.viewWidth - textWidth - iconWidth) / 2,
          GameUtil.viewHeight / 2 - 8);
      GameUtil.mainFont.drawBytes(graphics,
          GameUtil.getGlyph(118),
          (GameUtil.viewWidth + textWidth - iconWidth) / 2,
          GameUtil.viewHeight / 2 - 8);
      return;
    }

    if (remoteLost) {
      textWidth = GameUtil.mainFont.measureString(players[1] + " ");
      iconWidth = GameUtil.mainFont.measureBytes(GameUtil.getGlyph(140));
      GameUtil.mainFont.drawString(graphics,
          players[1] + " ",
          (GameUtil.viewWidth - textWidth - iconWidth) / 2,
          GameUtil.viewHeight / 2 - 8);
      GameUtil.mainFont.drawBytes(graphics,
          GameUtil.getGlyph(140),
          (GameUtil.viewWidth + textWidth - iconWidth) / 2,
          GameUtil.viewHeight / 2 - 8);
      return;
    }

    if (!showResult) {
      return;
    }

    textWidth = GameUtil.mainFont.measureString(players[1] + " ");
    iconWidth = GameUtil.mainFont.measureBytes(GameUtil.getGlyph(124));
    GameUtil.mainFont.drawString(graphics,
        players[1] + " ",
        (GameUtil.viewWidth - textWidth - iconWidth) / 2,
        GameUtil.viewHeight / 2 - 8);
    GameUtil.mainFont.drawBytes(graphics,
        GameUtil.getGlyph(124),
        (GameUtil.viewWidth + textWidth - iconWidth) / 2,
        GameUtil.viewHeight / 2 - 8);
  }

  public final int getLayoutHeight() {
    // State 24 itself is not above 24, so it falls back to pendingCode.
    if (gameState == 21) return 55;
    if (gameState == 22) return 62;
    if (gameState == 16) return 114;
    if (gameState > 24) return 63;
    return pendingCode;
  }

  public final void release() {
    // The link is closed first, so it drops even when state 18 skips the race data release.
    peer.close2();
    System.gc();
    // While it waits for the peer (state 18) the scene has loaded nothing: the shared race data is
    // still the menu's, which releases it itself.
    if (gameState != 18) {
      super.release();
    }
  }

  public final void refreshPlayerName() {
    // players[0] is the name state 18 sends to the peer.
    if (Settings.playerName.length() > 0) {
      players[0] = Settings.playerName;
    } else {
      players[0] = "PLAYER" + (isPlayerOne ? 1 : 2);
    }
  }
}

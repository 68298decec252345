/*
 * Runs one race as a state machine held in the static gameState, driven by update, paint and
 * handleKey. The states are: 20, where the loading bar fills; 21, loading; 22, waiting for a key;
 * 23, the zoom intro; 24, racing; 25, the pause overlay; and 26 and 27, the results. initState
 * reads a level record into static fields once and builds the per-car name, score and order
 * arrays. startLoading then builds, in a fixed order, the tile map, the RaceScreen board, the HUD
 * and the split arrays that later calls depend on. The static helpers parse the tile format,
 * render it into an image and recount moneyEarnedRound.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Transform;

public class GameScreen3 extends BaseScreen
{
	public int lapCount = 0;
	/**
	 * Number of cars in the race, opponentCount + 1 with the player in slot 0. It bounds every
	 * per-car array and loop here.
	 */
	public int me = 0;
	/**
	 * Car file name per car slot, filled by initState from CarCatalog.
	 */
	public String[] names = null;
	/**
	 * Starting order per slot: the identity order, except that the player's entry is swapped with
	 * startSlot.
	 */
	public int[] scores = null;
	/**
	 * Level file name, opened as "/levels/" + currentTile by loadLevelFile and createLevel.
	 */
	public String currentTile = "";
	public TileMap tileMap = null;
	/**
	 * Board index of the car whose progress, speed and time feed the HUD and the split comparison.
	 */
	public int curPlayer = 0;
	public RaceScreen board = null;
	/**
	 * Static, so its value survives across instances. The constructors reset it to 21.
	 */
	public static byte gameState = 21;
	/**
	 * Recomputed by readTiles and loadImageFromStream: 10 for each tile with terrain above 0, and
	 * 10 more when that terrain is 15. drawResultCard shows it.
	 */
	public static int moneyEarnedRound = 0;
	/**
	 * Finishing order: slot 0 holds the winning car's index. It starts as the identity order, and
	 * pickOrder fills it from the front.
	 */
	public int[] teams = null;
	/**
	 * Display names indexed by car slot. refreshPlayerName overwrites entry 0 whenever
	 * Settings.playerName is not empty.
	 */
	public String[] players = {"PLAYER","JILL","JOHN","JIMM","JAMES","JUSTIN"};
	/**
	 * Next position in teams that pickOrder will fill.
	 */
	private int finishPlace = 0;
	public int barPadding = 8;
	public GameHud gameHud = null;
	private boolean first = true;
	public static int raceType = 0;
	/**
	 * Byte offset of this race's record inside levelFile.
	 */
	public static int levelOffset = 0;
	/**
	 * Player's car index. The value -10 tells loadLevel to take the car from the level record
	 * instead.
	 */
	public static int curPlayerInUse = 0;
	public static String currentLevel = null;
	public static int scoreGoal = 0;
	public static int difficulty = 0;
	public static int laps = 0;
	public static int opponentCount = 0;
	public static int[] opponentCars = null;
	public static int opponentLevel = 0;
	public static int recordTime = 0;
	public static int recordLap = 0;
	public static boolean mirrored = false;
	public static String levelFile = "";
	public static boolean levelLoaded = false;
	private Background bg = null;
	/**
	 * Uniform x/y scale of the intro backdrop. loadResources sets it to 1.2, and growZoom ends the
	 * intro once it passes 20.
	 */
	private float bgZoom = 0;
	private TexturedQuad[] bgQuads = null;
	private int bgIndex = 0;
	private Transform bgTransform = null;
	/**
	 * Result-row background, built on the first drawEntry call from that call's clip size and then
	 * reused for every row.
	 */
	public Image cachedStrip = null;
	/**
	 * Horizontal offset of the result rows. showResult sets it to the view width, and update eases
	 * it to 0.
	 */
	public float slideOffset = 0;
	/**
	 * Per progress index, the lastSeenCp of the first opponent to reach it, or -1. It is sized by
	 * allocateArrays.
	 */
	private int[] opponentSplits = null;
	private int[] playerSplits = null;
	/**
	 * Loading-bar fill in state 20. It grows by dt*loadingBarWidth*10 per tick, so it fills after
	 * 0.1 time units of dt in total.
	 */
	public float barFill = 0;
	public int notMin = 64;
	public int loadingBarWidth = 33;
	/**
	 * Count of finished loading stages, passed to the loading indicator as its filled amount.
	 * startLoading adds one after each stage.
	 */
	public int loadStep = 0;
	public boolean showLoadStep = true;
	/**
	 * Set by initState and cleared by release. startGame rebuilds the per-car arrays only while it
	 * is false.
	 */
	public boolean stateReady = false;
	private LifeIndicator lifeIndicator = null;
	/**
	 * Glyph id of the result card's title.
	 */
	public int titleTextId = 92;
	public boolean active = false;
	/**
	 * Set by handleKey from the last result and used once by initState, which then resets it to 0.
	 */
	public static int startSlot = 0;
	
	/**
	 * Does not clear levelLoaded, so the static level values already loaded are reused. No
	 * mainframe is assigned here.
	 */
	public GameScreen3()
	{
		gameState = 21;
		Player2.turbo = false;
	}
	
	/**
	 * Clears levelLoaded so that the next initState rereads the level record from levelFile.
	 */
	public GameScreen3(Mainframe ms)
	{
		gameState = 21;
		levelLoaded = false;
		super.mainframe = ms;
		refreshPlayerName();
		Player2.turbo = false;
	}
	
	public void loadLevel() throws IOException
	{
		InputStream inputStream = ResourceArchive.open(levelFile);
		// The value of levelOffset is used as a byte count to skip. The level record starts that many
		// bytes into the file.
		inputStream.skip(levelOffset);
		// The record holds no lap count, so every race is one lap. Next come five bytes in order:
		// difficulty, the mirror flag, the car, opponentLevel and opponentCount.
		laps = 1;
		difficulty = StreamReader.readUnsignedByteOrMinus(inputStream);
		mirrored = StreamReader.readUnsignedByteOrMinus(inputStream) > 0;
		if(curPlayerInUse == -10)
		{
			curPlayerInUse = StreamReader.readUnsignedByteOrMinus(inputStream);
		}
		else
		{
			// The car byte is still consumed, so the following fields stay aligned when the
			// player's car is already chosen.
			StreamReader.readUnsignedByteOrMinus(inputStream);
		}
		opponentLevel = StreamReader.readUnsignedByteOrMinus(inputStream);
		opponentCount = StreamReader.readUnsignedByteOrMinus(inputStream);
		// Sized by opponentCount and filled at most to index 4; slot 4 is written only when it exists.
		opponentCars = new int[opponentCount];
		// pick distinct random opponent cars, none equal to the player's car
		if (opponentCount > 3)
		{
			// Rejection sampling: each slot redraws from 0..4 until the value differs from the
			// player's car and from every earlier slot.
			for (int n = 0; n < 4; ++n)
			{
				boolean distinct;
				do
				{
					distinct = true;
					opponentCars[n] = KORa.rand.nextInt(5);
					if (opponentCars[n] == curPlayerInUse)
					{
						distinct = false;
					} else
					{
						// Compares the new pick with each earlier slot. A match marks the draw as
						// rejected, and the do-while then redraws.
						for (int i = 0; i < n; ++i)
						{
							if (opponentCars[n] != opponentCars[i])
							{
								continue;
							}
							distinct = false;
						}
					}
				} while (!distinct);
			}
			if (opponentCount > 4)
			{
				// A fifth opponent, if present, gets the player's own car. Slots past 4 keep the
				// default 0.
				opponentCars[4] = curPlayerInUse;
			}
		} else
		{
			for (int n = 0; n < opponentCount; ++n)
			{
				boolean distinct;
				do
				{
					distinct = true;
					// With three or fewer opponents the pick is from 0..3 only. If curPlayerInUse
					// is in that range, only three cars qualify, so opponentCount of 3 is the most this
					// loop can fill. Larger values leave it retrying forever.
					opponentCars[n] = KORa.rand.nextInt(4);
					if (opponentCars[n] == curPlayerInUse)
					{
						distinct = false;
					} else
					{
						for (int i = 0; i < n; ++i)
						{
							if (opponentCars[n] != opponentCars[i])
							{
								continue;
							}
							distinct = false;
						}
					}
				} while (!distinct);
			}
		}
		inputStream.close();
	}
	
	public void buildView()
	{
		// Needs tileMap and board, so createLevel and createBoard must run first, as startLoading
		// arranges.
		gameHud = new ProgressBar2(this.mainframe.getWidth(), this.mainframe.getHeight());
		gameHud.setMinimapImage(tileMap.createMapImage());
		// Registers every car, the player's included, as a point on the HUD.
		for (int i = 0; i < me; ++i)
		{
			gameHud.addPoint(board.getCar(i));
		}
		gameHud.countdownStep = 0;
		gameHud.displayValue = recordTime;
	}
	
	public final String getPlayerName(int index)
	{
		// Indices at or beyond the car count give an empty name rather than an exception. Negative
		// indices are not guarded.
		if (index >= me)
		{
			return "";
		}
		return names[index];
	}
	
	public final int getPlayerScore(int index)
	{
		// Out-of-range indices at the top give -1.
		if (index >= me)
		{
			return -1;
		}
		return scores[index];
	}
	
	public void startGame()
	{
		// Keeps arrays already built unless release has cleared stateReady. Then init enters state
		// 20, so update fills the bar and calls startLoading.
		if (!this.stateReady)
		{
			initState();
		}
		init();
	}
	
	public void initState()
	{
		try
		{
			// The level file is read only once until levelLoaded is cleared, which the Mainframe
			// constructor does. Later restarts reuse the static values already loaded. If the read
			// throws, levelLoaded is still set, and the defaults are used.
			if (!GameScreen3.levelLoaded)
			{
				try
				{
					this.loadLevel();
				}
				catch (IOException iOException)
				{
				}
				GameScreen3.levelLoaded = true;
			}
			currentTile = currentLevel;
			lapCount = laps;
			// Every per-car array has one slot for the player plus one for each opponent. Example:
			// 3 opponents give 4 slots.
			me = opponentCount + 1;
			names = new String[me];
			names[0] = CarCatalog.carFileNames[curPlayerInUse];
			for (int i = 0; i < opponentCount; ++i)
			{
				// Opponent i sits in slot i+1, so slot 0 is always the player's car.
				names[i + 1] = CarCatalog.carFileNames[opponentCars[i]];
			}
			scores = new int[me];
			teams = new int[me];
			this.finishPlace = 0;
			for (int i = 0; i < me; ++i)
			{
				// Both arrays start as the identity order 0..me-1. startSlot must be below me for
				// the swap below.
				scores[i] = i;
				teams[i] = i;
			}
			// Swaps the player's slot with slot startSlot, set by handleKey at race end, so the next
			// race starts from the previous finishing spot. Example: me=4, startSlot=2 gives
			// {2,1,0,3}. startSlot is then reset, so the swap applies once.
			scores[0]=startSlot;
			scores[startSlot]=0;
			startSlot=0;
			this.stateReady = true;
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	public int getHighlight()
	{
		return -1;
	}
	
	public void release()
	{
		// Resets the board and drops it and the HUD, then releases GameData. stateReady is cleared
		// so the next startGame rebuilds the arrays. levelLoaded stays set, so the level record is
		// not reread.
		if (board != null)
		{
			board.reset();
		}
		board = null;
		gameHud = null;
		GameData.release();
		this.stateReady = false;
		System.gc();
	}
	
	public final void onShow()
	{
		// The board exists only from state 24 on, so other states ignore the show event.
		if (gameState == 24 || gameState == 25)
		{
			board.onShow();
		}
	}
	
	public final void onHide()
	{
		// Hiding while the overlay state 25 is active drops back to state 24 and tells the board.
		if (gameState == 25)
		{
			gameState = 24;
			board.onHide();
		}
	}
	
	public static int getState()
	{
		return gameState;
	}
	
	public void updateScores(float tickStep)
	{
		try
		{
			// Any exception in this pass is swallowed, so a missing array or car skips the split
			// update for that tick.
			gameHud.updateTimers(tickStep);
			// Slot 0 is skipped: cars 1..me-1 count as opponents. Example: an opponent reaches
			// index 3 with lastSeenCp 500 and the player later reaches it with 520. Then
			// showValue(20) is called.
			for (int n=1; n<me; n++)
			{
				if (board.getCar(n).onTrack)
				{
					int cp = board.getCar(n).getRaceIndex();
					// opponentSplits records, per progress index, the lastSeenCp of the first
					// opponent to reach it. playerSplits does the same for the player. The HUD shows
					// the difference at whichever arrival comes second. Index -1 means not yet reached.
					if (cp < opponentSplits.length && cp >= 0 && opponentSplits[cp] < 0)
					{
						opponentSplits[cp] = board.getCar(n).lastSeenCp;
						if (playerSplits[cp] >= 0)
						{
							gameHud.showValue(playerSplits[cp]-opponentSplits[cp]);
						}
					}
				}
			}
			if (board.getCar(this.curPlayer).onTrack)
			{
				int cp = board.getCar(this.curPlayer).getRaceIndex();
				if (cp < playerSplits.length && cp >= 0 && playerSplits[cp] < 0)
				{
					playerSplits[cp] = board.getCar(this.curPlayer).lastSeenCp;
					if (opponentSplits[cp] >= 0)
					{
						gameHud.showValue(playerSplits[cp]-opponentSplits[cp]);
					}
				}
			}
		}
		catch (Exception exception)
		{
		}
	}
	
	public void refreshPlayerName()
	{
		if (Settings.playerName.length() > 0)
		{
			players[0] = Settings.playerName;
		}
	}
	
	public void update(float dt)
	{
		this.refreshPlayerName();
		// States 24 to 199 keep the board simulating, the pause and result states included, so
		// cars stay in motion behind the result panels.
		if (gameState >= 24 && gameState < 200)
		{
			board.update(dt);
			updateScores(dt);
			if (gameState==27)
			{
				// Slides result rows in, easing toward 0: each tick removes
				// dt*7*(slideOffset+3). Example: slideOffset=100, dt=0.01 removes 7.21. The +3
				// keeps the motion going near 0.
				this.slideOffset = this.slideOffset - dt*(this.slideOffset+3)*7;
				if (this.slideOffset < 0)
				{
					this.slideOffset = 0;
					// Once clamped to 0, the row slide is finished and no further easing runs.
					return;
				}
			}
		}
		else if (gameState == 23)
		{
			this.growZoom(dt);
		}
		else if (gameState == 20 && this.barFill < this.loadingBarWidth)
		{
			// Example: loadingBarWidth=33 and dt=0.05 add 16.5 per tick. The second tick reaches
			// 33, clamps, and runs the whole startLoading synchronously inside this update.
			this.barFill += dt*this.loadingBarWidth*10;
			if (this.barFill >= this.loadingBarWidth)
			{
				this.barFill = this.loadingBarWidth;
				this.startLoading();
			}
		}
	}
	
	public final void init()
	{
		// The bar restarts from empty, so every game start passes through the timed fill before
		// loading.
		gameState = 20;
		barFill = 0;
	}
	
	public void onEnter()
	{
		// Racing and later states hand entry to the board. During the intro the 3D backdrop is
		// redrawn at the current zoom.
		if (gameState >= 24 && board != null)
		{
			board.onEnter();
		}
		else if (gameState == 23)
		{
			this.mainframe.renderer.clear(this.bg);
			this.drawBackdrop();
		}
	}
	
	public void onDrawHook()
	{
	}
	
	public void drawScores(Graphics graphics)
	{
		if (board == null)
		{
			return;
		}
		Player2 player2;
		player2 = board.getCar(curPlayer);
		// Rank counts opponents strictly ahead by totalProgress, so ties do not push the player
		// back and 0 means leading.
		int rank=0;
		for (int i=1; i<me; i++)
		{
			if (board.getCar(i).totalProgress > player2.totalProgress)
			{
				++rank;
			}
		}
		this.gameHud.rank = rank;
		this.gameHud.rankDisplay = player2.maxCheckpoint;
		// Tilt is only set when a bonus is active and Flags allows it. Otherwise the HUD keeps its
		// previous tiltAngle.
		if (Settings.getBonus() > 0 && Flags.isEnabled())
		{
			this.gameHud.tiltAngle = player2.getSteerRatio();
		}
		this.gameHud.currentValue = getCurrentValue();
		this.gameHud.tickCounter = player2.timeSinceCheck;
		onDrawHook();
		this.gameHud.blinkEnabled = board.isLevelDone();
		// Speed shown as stepSize*100. The gauge frame is the percentage of the car's maximum
		// speed: stepSize 0.5 with a maximum of 2 gives frame 25.
		this.gameHud.speedValue = (int) ((player2.body.stepSize) *100);
		this.gameHud.setGaugeFrame((int) ((player2.body.stepSize)/player2.getConfig().getMaxSpeed()*100));
		this.gameHud.drawCountdown(graphics);
	}
	
	public int getCurrentValue()
	{
		Player2 player2 = board.getCar(curPlayer);
		return player2.timeSinceCheck;
	}
	
	public void drawPanels(Graphics graphics)
	{
		// At most four result rows are drawn, whatever the car count.
		for (int row=0; row < me && row < 4; row++)
		{
			this.drawEntry(graphics, row);
		}
	}
	
	public void drawResultCard(Graphics graphics, Image image)
	{
		int w = 128;
		int h;
		// Height is the header plus the image plus padding, with a floor of 70. An image 40 px
		// tall gives 59, which is raised to 70.
		h = 14 + image.getHeight() + 5;
		if (h < 70)
		{
			h = 70;
		}
		int x = (graphics.getClipWidth()-w)/2;
		int y = (graphics.getClipHeight()-h)/2;
		graphics.setColor(0);
		// A black copy offset by 2 px acts as a drop shadow under the card. A dark header strip 13
		// px tall follows.
		graphics.fillRect(x+2, y+2, w, h);
		graphics.setColor(14540253);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(4473924);
		graphics.fillRect(x, y, w, 13);
		y += 3;
		byte[] title = GameUtil.getGlyph(titleTextId);
		GameUtil.smlFont.drawBytes(graphics, title, x+w-GameUtil.smFont.measureBytes(title)-5, y-1);
		// Anchor 20 is Graphics.TOP|LEFT. The image sits right-aligned just below the header.
		graphics.drawImage(image, x+w-image.getWidth()-3, y+13, 20);
		y += 14;
		// all values are aligned after the width of the first label
		byte[] moneyEarned = GameUtil.getGlyph(91);
		int moneyEarnedWidth = GameUtil.smFont.measureBytes(moneyEarned);
		int amountWidth = GameUtil.smFont.measureNumber(GameScreen3.moneyEarnedRound)+1;
		GameUtil.smFont.drawBytes(graphics, moneyEarned, x+3, y);
		GameUtil.smFont.drawInt(graphics, GameScreen3.moneyEarnedRound, x+3+moneyEarnedWidth+5, y);
		byte[] s = GameUtil.getGlyph(59);
		GameUtil.smFont.drawBytes(graphics, s, x+3+moneyEarnedWidth+amountWidth+5, y);
		y += GameUtil.smFont.rowHeight+5;
		moneyEarned = GameUtil.getGlyph(60);
		GameUtil.smFont.drawBytes(graphics, moneyEarned, x+3, y);
		GameUtil.smFont.drawInt(graphics, opponentCount, x+3+moneyEarnedWidth+5, y);
		y += GameUtil.smFont.rowHeight+5;
		moneyEarned = GameUtil.getGlyph(165);
		GameUtil.smFont.drawBytes(graphics, moneyEarned, x+3, y);
		// Difficulty and opponent level each select a glyph by offset: 76+difficulty and
		// 133+opponentLevel.
		GameUtil.smFont.drawBytes(graphics, GameUtil.getGlyph(76+difficulty), x+3+moneyEarnedWidth+5, y);
		y += GameUtil.smFont.rowHeight+5;
		moneyEarned = GameUtil.getGlyph(138);
		GameUtil.smFont.drawBytes(graphics, moneyEarned, x+3, y);
		GameUtil.smFont.drawBytes(graphics, GameUtil.getGlyph(133+GameScreen3.opponentLevel), x+3+moneyEarnedWidth+5, y);
	}
	
	public void drawHint(Graphics graphics)
	{
		if (Settings.getOrientation() == 0)
		{
			graphics.getClipHeight();
		}
	}

	/**
	 * Despite its use as a number, the value returned is a glyph id for the status text: 55 up to
	 * state 21, 62 for states 22 to 24, and 63 after state 24.
	 */
	public int getLayoutHeight()
	{
		if (gameState <= 21)
		{
			return 55;
		}
		if (gameState > 24)
		{
			return 63;
		}
		return 62;
	}
	
	public void paint(Graphics graphics)
	{
		// The board is painted first so that the HUD, the result panels and the status bar draw
		// over it.
		if (gameState >= 24)
		{
			this.board.paint(graphics);
		}
		if (gameState == 25)
		{
			// While the pause overlay is up, only the board is drawn beneath it.
			return;
		}
		if (gameState == 24)
		{
			this.drawScores(graphics);
			return;
		}
		if (gameState == 21 || gameState == 22)
		{
			this.drawHint(graphics);
		}
		else if (gameState == 27)
		{
			this.drawPanels(graphics);
		}
		byte[] currentLevel = GameUtil.getGlyph(this.getLayoutHeight());
		if (Settings.getOrientation() == 0)
		{
			// Orientation 0 draws the status bar directly along the bottom edge,
			// mainFont.rowHeight + barPadding tall.
			GameUtil.drawGradient(graphics, 0, graphics.getClipHeight()-GameUtil.mainFont.rowHeight-this.barPadding, graphics.getClipWidth(), GameUtil.mainFont.rowHeight+this.barPadding, 5592405, 10066329, true);
			graphics.setColor(10066329);
			graphics.drawLine(0, graphics.getClipHeight()-GameUtil.mainFont.rowHeight-this.barPadding, graphics.getClipWidth(), graphics.getClipHeight()-GameUtil.mainFont.rowHeight-this.barPadding);
			if (this.showLoadStep)
			{
				if (gameState==21 || gameState==22 || gameState==23)
				{
					if (this.lifeIndicator == null)
					{
						this.lifeIndicator = new ProgressBar(null,-1);
					}
					this.lifeIndicator.filled = this.loadStep;
					this.lifeIndicator.paint(graphics, 0, graphics.getClipHeight()-GameUtil.mainFont.rowHeight-this.barPadding);
				}
			}
			GameUtil.mainFont.drawBytes(graphics, currentLevel, graphics.getClipWidth()-GameUtil.mainFont.measureBytes(currentLevel)-5, graphics.getClipHeight()-GameUtil.mainFont.rowHeight-this.barPadding/2);
			// Result states add glyph 48 at the left end of the bar.
			if (gameState >= 26)
			{
				GameUtil.mainFont.drawBytes(graphics, GameUtil.getGlyph(48), 5, graphics.getClipHeight()-GameUtil.mainFont.rowHeight-this.barPadding/2);
				return;
			}
		}
		else
		{
			// draw the bar unrotated into an image, then rotate it to the screen orientation
			Image image;
			// The image is bar-thick and screen-wide. A new one is allocated and rotated on every
			// paint.
			image = Image.createImage(this.barPadding+GameUtil.mainFont.rowHeight, graphics.getClipWidth());
			Graphics barGraphics = image.getGraphics();
			if (Settings.getOrientation() == 3)
			{
				GameUtil.drawGradient(barGraphics, 0, 0, barGraphics.getClipWidth(), barGraphics.getClipHeight(), 13421772, 16777215, false);
				barGraphics.setColor(16777215);
				barGraphics.drawLine(0, 0, 0, barGraphics.getClipHeight());
				GameUtil.mainFont.drawBytes(barGraphics, currentLevel, barGraphics.getClipWidth()-GameUtil.mainFont.rowHeight-this.barPadding/2, GameUtil.mainFont.measureBytes(currentLevel)+5);
			}
			else
			{
				GameUtil.drawGradient(barGraphics, 0, 0, barGraphics.getClipWidth(), barGraphics.getClipHeight(), 16777215, 13421772, false);
				barGraphics.setColor(16777215);
				barGraphics.drawLine(barGraphics.getClipWidth()-1, 0, barGraphics.getClipWidth()-1, barGraphics.getClipHeight());
				GameUtil.mainFont.drawBytes(barGraphics, currentLevel, GameUtil.mainFont.rowHeight+this.barPadding/2, barGraphics.getClipHeight()-(GameUtil.mainFont.measureBytes(currentLevel)+5));
			}
			// Rotates by 90*(4-orientation) degrees: orientation 1 gives 270 and orientation 3
			// gives 90. The result is placed at the bottom-left.
			Image rotated = GameUtil.rotateImage(image, 90*(4-Settings.getOrientation()));
			graphics.drawImage(rotated, 0, graphics.getClipHeight()-rotated.getHeight(), 20);
		}
	}
	
	public void drawRow(Graphics graphics, int row, int x, int margin, int rowHeight, int stride, int startY, int right)
	{
		int diff;
		if (Settings.getOrientation() == 0)
		{
			// Shows the row's time minus the leader's (teams[0]), as a signed clock. Only
			// orientations 0, 1 and 3 draw anything, and right is used only in orientation 1.
			diff = this.board.getCar(teams[row]).tickCount- this.board.getCar(teams[0]).tickCount;
			GameUtil.mainFont.drawSignedClock(graphics, diff, x+graphics.getClipWidth()-margin-(rowHeight-7)/2-GameUtil.mainFont.measureSignedClock(diff), row*stride+startY+rowHeight+(rowHeight-7)/2);
		}
		else if (Settings.getOrientation() == 1)
		{
			diff = this.board.getCar(teams[row]).tickCount- this.board.getCar(teams[0]).tickCount;
			GameUtil.mainFont.drawSignedClock(graphics, diff, graphics.getClipWidth()-(row*stride+startY+rowHeight+4), right-margin-4-GameUtil.mainFont.measureSignedClock(diff));
		}
		else if (Settings.getOrientation() == 3)
		{
			diff = this.board.getCar(teams[row]).tickCount- this.board.getCar(teams[0]).tickCount;
			GameUtil.mainFont.drawSignedClock(graphics, diff, row*stride+startY+rowHeight+4, margin+4+GameUtil.mainFont.measureSignedClock(diff));
		}
	}
	
	private void drawEntry(Graphics graphics, int row)
	{
		int cardW;
		int cardH;
		// Card unit is 15/196 of the clip height, capped at 20. A height of 160 gives 12, and 320
		// gives 24, which is capped to 20.
		cardW = 15*graphics.getClipHeight()/196;
		if (cardW > 20)
		{
			cardW = 20;
		}
		cardH = this.me;
		if (cardH > 3)
		{
			cardH = 3;
		}
		int span;
		int reserved;
		if (Settings.getOrientation() == 0)
		{
			span = graphics.getClipHeight()-cardH*cardW*2;
			reserved = this.barPadding;
		}
		else
		{
			span = graphics.getClipWidth();
			reserved = cardH*cardW*2;
		}
		// Example: orientation 0, height 160 and four cars give cardW 12 and cardH 3. Then span is
		// 88 and reserved is 8, so gap is 80/7=11 and stride is 35.
		int gap = (span-reserved)/7;
		if (gap > 30)
		{
			gap = 30;
		}
		int stride = 2*cardW+gap;
		
		if (this.cachedStrip == null)
		{
			this.cachedStrip = Image.createImage(graphics.getClipWidth()-20, 2*cardW);
			Graphics stripG = this.cachedStrip.getGraphics();
			GameUtil.drawGradient(stripG, 0, 0, graphics.getClipWidth()-20, 2*cardW, 5592405, 10066329, true);
			stripG.setColor(10066329);
			stripG.fillRect(2*cardW-1, cardW, graphics.getClipWidth()-20-2*cardW, cardW);
			stripG.setColor(7829367);
			stripG.drawRect(0, 0, graphics.getClipWidth()-20-1, 2*cardW-1);
		}

		// even and odd rows are offset in opposite directions
		int x = (int)(row%2 == 0 ? -this.slideOffset : this.slideOffset);
		graphics.drawImage(this.cachedStrip, 10+x, row*stride+gap, 20);
		// One-based position number at the left, then the car's display name right-aligned in the
		// top half of the strip.
		GameUtil.inFont.drawInt(graphics, row+1, 10+x+cardW-6, row*stride+gap+(2*cardW-GameUtil.inFont.rowHeight)/2+1);
		GameUtil.mainFont.drawString(graphics, this.players[teams[row]], x+graphics.getClipWidth()-10-(cardW-7)/2-GameUtil.mainFont.measureString(this.players[teams[row]]), row*stride+gap+(cardW-7)/2);
		if (row == 0)
		{
			// The leader's row shows its absolute time. The other rows show their gap to it
			// through drawRow.
			int ticks = this.board.getCar(teams[row]).tickCount;
			GameUtil.mainFont.drawClock(graphics, ticks, x+graphics.getClipWidth()-10-(cardW-7)/2-GameUtil.mainFont.measureClock(ticks), row*stride+gap+cardW+(cardW-7)/2);
			return;
		}
		else
		{
			this.drawRow(graphics, row, x,10, cardW, stride, gap, 0);
			return;
		}
	}
	
	public final void showResult()
	{
		// Starting the rows one view width away makes update's easing slide them in from the
		// edges.
		this.gameState = 27;
		this.slideOffset = GameUtil.viewWidth;
	}
	
	public final void pickOrder(int car)
	{
		int nextPlace;
		// Example: teams {0,1,2,3}, finishPlace 0 and pickOrder(2). Slot 2 takes teams[0], giving
		// {0,1,0,3}, and then teams[0]=2 gives {2,1,0,3} with finishPlace 1.
		nextPlace = this.finishPlace+1;
		// Moves car into position finishPlace. Any later slot that held car gets the displaced
		// value, so teams stays a permutation of 0..me-1 as long as car is a value not already
		// placed before finishPlace.
		for (int slot = nextPlace; slot < this.me; slot++)
		{
			if (teams[slot] != car)
			{
				continue;
			}
			teams[slot] = teams[this.finishPlace];
		}
		teams[this.finishPlace] = car;
		this.finishPlace = nextPlace;
	}
	
	public void handleKey(int keyCode)
	{
		if (this.gameState == 24)
		{
			// The soft keys (-6 and -7 after mapping) pause the race and open the overlay. Every
			// other key goes to the board.
			if (GameUtil.mapKey(keyCode) == -6 || GameUtil.mapKey(keyCode) == -7)
			{
				this.gameState = 25;
				this.mainframe.openOverlay();
				return;
			}
			this.board.handleKey(keyCode);
			return;
		}
		if (this.gameState == 22)
		{
			// Any key in state 22 starts the zoom intro.
			this.gameState = 23;
			return;
		}
		if (this.gameState == 26 || this.gameState == 27)
		{
			if (GameUtil.mapKey(keyCode) == -6)
			{
				// Finds where car 0 finished and mirrors that position for the next start.
				// Example: me=4 and a first place (slot 0) give startSlot 3.
				int index = 0;
				for (int slot = 0; slot < this.me; ++slot)
				{
					if (this.teams[slot] != 0)
					{
						continue;
					}
					index = slot;
					break;
				}
				GameScreen3.startSlot = this.me-index-1;
				this.mainframe.pauseScene();
				return;
			}
			else if (GameUtil.mapKey(keyCode) == -7 || GameUtil.mapKey(keyCode) == -5)
			{
				// The select and right soft key step from state 26 to the result panels, and from
				// there rebuild the scene.
				if (this.gameState == 26)
				{
					this.gameState = 27;
					return;
				}
				if (this.gameState == 27)
				{
					this.mainframe.rebuildScene();
					return;
				}
			}
		}
	}
	
	public final void handleAction(int action)
	{
		// Actions reach the board only while racing.
		if (this.gameState == 24)
		{
			this.board.handleAction(action);
		}
	}
	
	private void growZoom(float dt)
	{
		// Zoom grows by a rate proportional to bgZoom*(bgZoom+0.3), so it speeds up. Starting at
		// 1.2, it reaches 20 and ends the intro.
		this.bgZoom += this.bgZoom * (3.0f*dt) * (this.bgZoom+0.3f) / 1.5f;
		if (this.bgZoom > 20)
		{
			this.gameState = 24;
		}
	}
	
	private void collectGarbage()
	{
		// Collects garbage at most once per instance, and not at all when Settings.gcDisabled is
		// set.
		if (this.first)
		{
			if (!Settings.gcDisabled)
			{
				System.gc();
			}
			this.first = false;
		}
	}
	
	public final void repaintScreen()
	{
		// Paints synchronously into the mainframe's graphics and flushes them, so the loading
		// screen updates between blocking load stages.
		this.paint(this.mainframe.graphics);
		this.mainframe.flushGraphics();
	}
	
	public void allocateArrays()
	{
		// One entry per waypoint per lap, all set to -1 for not reached. Example: 12 waypoints and
		// 1 lap give 12 entries. Needs tileMap and lapCount already set.
		this.opponentSplits = new int[tileMap.getWaypointDataLength()*lapCount];
		this.playerSplits = new int[tileMap.getWaypointDataLength()*lapCount];
		for (int i=0; i < tileMap.getWaypointDataLength()*lapCount; i++)
		{
			this.opponentSplits[i] = -1;
			this.playerSplits[i] = -1;
		}
	}
	
	private void startLoading()
	{
		try
		{
			// Loading order matters. The tile pass sets moneyEarnedRound, GameData is created
			// before resources and the level, and the board must exist before buildView and
			// allocateArrays use it. loadStep advances the loading bar between stages.
			this.gameState = 21;
			this.loadLevelFile();
			if (this.showLoadStep)
			{
				++this.loadStep;
				Mainframe.renderStatic();
			}
			this.collectGarbage();
			this.repaintScreen();
			Settings.loadLevel(GameScreen3.difficulty);
			GameData.init();
			this.loadResources();
			if (this.showLoadStep)
			{
				++this.loadStep;
				Mainframe.renderStatic();
			}
			this.createLevel();
			if (this.showLoadStep)
			{
				++this.loadStep;
				Mainframe.renderStatic();
			}
			this.createBoard();
			this.buildView();
			this.allocateArrays();
			this.board.resume();
			if (this.showLoadStep)
			{
				++this.loadStep;
				Mainframe.renderStatic();
			}
			System.gc();
			if (Settings.gcDisabled)
			{
				byte[] arrs = new byte[1000000];
				for (int i = 0; i < 1000000; ++i)
				{
					arrs[i] = (byte)(i%10);
				}
			}
			System.gc();
			if (Settings.gcDisabled)
			{
				byte[] arrs = new byte[1000000];
				for (int i = 0; i < 1000000; ++i)
				{
					arrs[i] = (byte)(i%10);
				}
			}
			System.gc();
			// Loading ends in state 22, where paint shows the ready text and a key starts the
			// intro.
			this.gameState = 22;
			if (this.showLoadStep)
			{
				++this.loadStep;
				Mainframe.renderStatic();
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	public void createBoard()
	{
		board = new RaceScreen(mainframe, this);
	}
	
	public void loadLevelFile()
	{
		// Reads the level only to count moneyEarnedRound. createLevel reopens the same file to
		// build the TileMap.
		InputStream tileStream = ResourceArchive.open("/levels/"+currentTile);
		GameScreen3.readTiles(tileStream);
	}
	
	public void createLevel()
	{
		InputStream tileStream = ResourceArchive.open("/levels/"+currentTile);
		tileMap = new TileMap(GameData.gameGraphics, tileStream, mirrored);
	}
	
	public static void readTiles(InputStream inputStream)
	{
		try
		{
			// The first two bytes are the map width and height in tiles.
			int width = StreamReader.readUnsignedByteOrMinus(inputStream);
			int height = StreamReader.readUnsignedByteOrMinus(inputStream);
			int terrain = 0;
			GameScreen3.moneyEarnedRound = 0;
			int row=1;
			// This pass only counts money and discards the tile data. Tiles are h rows by w
			// columns. Bit 0 carries a terrain byte and a rotation byte, and bits 1-6 each carry two
			// more bytes that must be read to stay aligned. Any terrain above 0 adds 10, and
			// terrain 15 adds 20.
			while (row < height+1)
			{
				int col=1;
				while (col < width+1)
				{
					byte by = (byte) StreamReader.readUnsignedByteOrMinus(inputStream);
					
					if ((by & GameScreen3.powerOfTwo(0)) != 0)
					{
						terrain = StreamReader.readUnsignedByteOrMinus(inputStream);
						StreamReader.readUnsignedByteOrMinus(inputStream);
						
						if (terrain>0)
						{
							GameScreen3.moneyEarnedRound += 10;
							if (terrain == 15)
							{
								GameScreen3.moneyEarnedRound += 10;
							}
						}
					}
					int bit=1;
					while (bit <= 6)
					{
						if ((by & GameScreen3.powerOfTwo(bit)) != 0)
						{
							StreamReader.readUnsignedByteOrMinus(inputStream);
							StreamReader.readUnsignedByteOrMinus(inputStream);
						}
						++bit;
					}
					++col;
				}
				++row;
			}
			// An IOException stops the pass, leaving moneyEarnedRound at what was counted so far.
			inputStream.close();
		}
		catch (IOException iOException)
		{
		}
	}
	
	public static int nextPowerOfTwo(int value)
	{
		// Smallest power of two not below value: 40 gives 64, and any value of 1 or less gives 1.
		int result = 1;
		while (result < value)
		{
			result *= 2;
		}
		return result;
	}
	
	public static int powerOfTwo(int exponent)
	{
		// Computes 2 to the power of exponent by doubling. It serves as the bit mask for the tile
		// flag bits, and exponents of 0 or less give 1.
		int result = 1;
		for (int i = 0; i < exponent; ++i)
		{
			result *= 2;
		}
		return result;
	}
	
	public static Image loadImageFromPath(String path, String sheetPath, boolean roundUp)
	{
		InputStream inputStream = ResourceArchive.open(path);
		return GameScreen3.loadImageFromStream(inputStream, sheetPath, roundUp);
	}
	
	public static Image loadImageFromStream(InputStream inputStream, String sheetPath, boolean roundUp)
	{
		try
		{
			// Same tile format as readTiles: width and height bytes, then one flag byte per tile.
			int tW = StreamReader.readUnsignedByteOrMinus(inputStream);
			int tH = StreamReader.readUnsignedByteOrMinus(inputStream);
			Image image = Image.createImage(ResourceArchive.open(sheetPath));
			// Rotated copies of the sheet at 0, 90, 180 and 270 degrees, so that drawTile can blit
			// a rotated tile by choosing a sheet.
			Image[] imageArray = new Image[]{image, GameUtil.rotateImage(image, 90), GameUtil.rotateImage(image, 180), GameUtil.rotateImage(image, 270)};
			// The tile sheet is 8 tiles across. The output gets a one-tile border on each side.
			// With roundUp set, it is rounded up to a power of two, and it is capped at 128 px. The
			// map is centred using offX/offY, which go negative if the cap cut it.
			int dim = imageArray[0].getWidth()/8;
			// Example: a 128 px sheet gives dim 16, and tW=10 gives 12*16=192. roundUp raises that
			// to 256. The cap then makes it 128, and offX becomes (128-192)/2=-32.
			int imageWidth = roundUp ? GameScreen3.nextPowerOfTwo((tW+0+2)*dim) : (tW+0+2)*dim;
			int imageHeight = roundUp ? GameScreen3.nextPowerOfTwo((tH+0+2)*dim) : (tH+0+2)*dim;
			if (imageWidth>128)
			{
				imageWidth = 128;
			}
			if (imageHeight>128)
			{
				imageHeight = 128;
			}
			Image outImage = Image.createImage(imageWidth, imageHeight);
			Graphics graphics = outImage.getGraphics();
			Random rand = new Random();
			// Without roundUp the map sits on a framed gradient. With it, the whole image is first
			// tiled with randomly rotated copies of tile 0.
			if (!roundUp)
			{
				graphics.setColor(15395562);
				graphics.drawRect(0, 0, imageWidth-1, imageHeight-1);
				graphics.setColor(8947848);
				graphics.drawRect(1, 1, imageWidth-2, imageHeight-2);
				GameUtil.drawGradient(graphics, 1, 1, imageWidth-3, imageHeight-2, 13421772, 10066329, true);
			}
			else
			{
				// fill the background with randomly rotated copies of the first tile
				for (int row=0; row*dim<imageHeight; row++)
				{
					for (int col=0; col*dim<imageWidth; col++)
					{
						drawTile(imageArray, graphics, col, row, 0, rand.nextInt(4), dim, 0, 0);
					}
				}
			}
			int offX = (imageWidth-(tW+0+2)*dim)/2;
			int offY = (imageHeight-(tH+0+2)*dim)/2;
			// The count is reset and rebuilt from this pass, replacing any earlier readTiles
			// total.
			GameScreen3.moneyEarnedRound = 0;
			for (int row=1; row<tH+1; row++)
			{
				for (int col=1; col<tW+1; col++)
				{
					byte tile = (byte) StreamReader.readUnsignedByteOrMinus(inputStream);
					if ((tile & GameScreen3.powerOfTwo(0)) != 0)
					{
						int terrain = StreamReader.readUnsignedByteOrMinus(inputStream);
						// Tile content starts at cell 1, leaving cell 0 as the border. The second
						// byte after the flags is the tile's rotation.
						drawTile(imageArray, graphics, col, row, terrain, StreamReader.readUnsignedByteOrMinus(inputStream), dim, offX, offY);
						if (terrain>0)
						{
							GameScreen3.moneyEarnedRound += 10;
							if (terrain == 15)
							{
								GameScreen3.moneyEarnedRound += 10;
							}
						}
					}
					for (int bit=1; bit<=6; bit++)
					{
						if ((tile & GameScreen3.powerOfTwo(bit)) != 0)
						{
							StreamReader.readUnsignedByteOrMinus(inputStream);
							StreamReader.readUnsignedByteOrMinus(inputStream);
						}
					}
				}
			}
			inputStream.close();
			// The sheet references are dropped before the optional collection so that the four
			// sheet images can be reclaimed.
			imageArray[0] = imageArray[1] = imageArray[2] = imageArray[3] = null;
			if (!Settings.gcDisabled)
			{
				System.gc();
			}
			return outImage;
		}
		catch (IOException iOException)
		{
			iOException.printStackTrace();
			// An IOException yields null, so callers must handle a missing image.
			return null;
		}
	}
	
	private static void drawTile(Image[] imgs, Graphics g, int x, int y, int val, int rot, int size, int offX, int offY)
	{
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// Adds the screen orientation to the tile's own rotation to pick one of the four
		// pre-rotated sheets.
		int sheet = (rot+Settings.getOrientation())%4;
		int cellX = x;
		int cellY = y;
		// remap the tile cell for a rotated screen
		if (Settings.getOrientation() == 1)
		{
			// For rotated screens the cell is transposed within the clip's grid, so the map
			// follows the display orientation.
			cellX = clipWidth/size-y-1;
			cellY = x;
		}
		else if (Settings.getOrientation() == 3)
		{
			cellX = y;
			cellY = clipHeight/size-x-1;
		}
		// Clips to one cell, so that shifting the whole sheet leaves just the wanted tile visible.
		// Afterwards the clip is reset to the full size read on entry.
		g.setClip(offX+cellX*size, offY+cellY*size, size, size);
		if (sheet == 0)
		{
			// The sheet is an 8x8 grid, with tile val at column val%8 and row val/8. Each rotated
			// sheet maps those coordinates to where the rotation moved them. Example: val 10 on
			// sheet 1 uses column 6 and row 2.
			g.drawImage(imgs[sheet], offX+cellX*size-size*(val%8), offY+cellY*size-size*(val/8), 20);
		}
		else if (sheet == 1)
		{
			g.drawImage(imgs[sheet], offX+cellX*size-size*(7-val/8), offY+cellY*size-size*(val%8), 20);
		}
		else if (sheet == 2)
		{
			g.drawImage(imgs[sheet], offX+cellX*size-size*(7-val%8), offY+cellY*size-size*(7-val/8), 20);
		}
		else if (sheet == 3)
		{
			g.drawImage(imgs[sheet], offX+cellX*size-size*(val/8), offY+cellY*size-size*(7-val%8), 20);
		}
		g.setClip(0, 0, clipWidth, clipHeight);
	}
	
	public boolean hasWon()
	{
		// True when the car in first place is the one the HUD follows.
		if (this.teams[0] == this.curPlayer)
		{
			return true;
		}
		return false;
	}
	
	private void drawBackdrop()
	{
		this.mainframe.renderer.clear(this.bg);
		this.bgTransform.setIdentity();
		// Places the quad 3 units in front of the camera. The z scale of 0 flattens it while x and
		// y grow with bgZoom.
		this.bgTransform.postTranslate(0.0f, 0.0f, -3.0f);
		this.bgTransform.postRotate(0.0f, 1.0f, 0.0f, 0.0f);
		this.bgTransform.postScale(this.bgZoom, this.bgZoom, 0.0f);
		this.bgQuads[this.bgIndex].renderCleared(this.mainframe.renderer,this.bgTransform);
	}
	
	public void loadResources()
	{
		try
		{
			// Only slot 0 of the backdrop quads is loaded here, and drawBackdrop renders slot
			// bgIndex.
			this.bgQuads = new TexturedQuad[2];
			this.bgQuads[0] = new TexturedQuad("/tex/md.jpg");
			this.bgTransform = new Transform();
			this.bg = new Background();
			this.bg.setColor(0);
			// Resets the intro zoom to its start value, so each load replays the whole zoom from
			// 1.2 to 20.
			this.bgZoom = 1.2f;
			return;
		}
		catch (IOException iOException)
		{
			return;
		}
	}
	
	public int getCurrentScore()
	{
		return this.board.getCar(this.curPlayer).tickCount;
	}
	
	public int clampScore(int limit)
	{
		// Returns limit when the current score is not positive or is at least limit. Otherwise it
		// returns the current score: the smaller positive one. A non-positive limit always gives
		// the current score.
		if (limit > 0 && (this.getCurrentScore() <= 0 || this.getCurrentScore() >= limit))
		{
			return limit;
		}
		return this.getCurrentScore();
	}
	
	public int getBonus(int value)
	{
		return 0;
	}
	
	public static void drawBadge(Graphics graphics, ImageFont imageFont, int time, int right, int y)
	{
		// The label and clock are right-aligned at x = right. The box adds 4 px padding on each side of
		// their total width.
		int labelWidth = imageFont.measureBytes(GameUtil.getGlyph(71));
		int clockWidth = imageFont.measureClock(time);
		int width = labelWidth+clockWidth;
		GameUtil.drawGradient(graphics, right-width-4, y, width+8, 12, 13421772, 10066329, true);
		graphics.drawRect(right-width-4, y, width+8, 12);
		// Glyph 71 is drawn right-aligned just before the clock, and both sit 2 px below the top
		// of the 12 px box.
		imageFont.drawBytes(graphics, GameUtil.getGlyph(71), right-labelWidth-clockWidth, y+2);
		imageFont.drawClock(graphics, time, right-clockWidth, y+2);
	}
	
	public final void onPointerPressed(int x, int y)
	{
		// Pointer input reaches the board only once startLoading has created it.
		if (this.board != null)
		{
			this.board.onPointerPressed(x, y);
		}
	}
	
	public final void onPointerTap(int x, int y)
	{
		if (this.board != null)
		{
			this.board.onPointerTap(x, y);
		}
	}
}

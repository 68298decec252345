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
	public int me = 0;
	public String[] names = null;
	public int[] scores = null;
	public String currentTile = "";
	public TileMap tileMap = null;
	public int curPlayer = 0;
	public RaceScreen board = null;
	public static byte gameState = 21;
	public static int moneyEarnedRound = 0;
	public int[] teams = null;
	public String[] players = {"PLAYER","JILL","JOHN","JIMM","JAMES","JUSTIN"};
	private int teamSelectOrder = 0;
	public int maxPlayers = 8;
	public GameHud gameHud = null;
	private boolean first = true;
	public static int raceType = 0;
	public static int levelOffset = 0;
	public static int curPlayerInUse = 0;
	public static String currentLevel = null;
	public static int scoreGoal = 0;
	public static int difficulty = 0;
	public static int laps = 0;
	public static int op_max = 0;
	public static int[] opponentCars = null;
	public static int op_level = 0;
	public static int recordTime = 0;
	public static int recordLap = 0;
	public static boolean levelFlag = false;
	public static String levelFile = "";
	public static boolean levelLoaded = false;
	private Background bg = null;
	private float bgE = 0;
	private TexturedQuad[] textQuads = null;
	private int currentspb = 0;
	private Transform bgT = null;
	public Image cachedStrip = null;
	public float tarW = 0;
	private int[] isAvail = null;
	private int[] lastCar = null;
	public float tarE = 0;
	public int notMin = 64;
	public int loadingBarWidth = 33;
	public int cSpeed = 0;
	public boolean shouldBCheck = true;
	public boolean genm = false;
	private LifeIndicator lifeIndicator = null;
	public int prk = 92;
	public boolean active = false;
	public static int startSlot = 0;
	
	public GameScreen3()
	{
		gameState = (byte)21;
		Player2.turbo = false;
	}
	
	public GameScreen3(Mainframe ms)
	{
		gameState = (byte)21;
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
		laps = 1;
		difficulty = StreamReader.readUnsignedByteOrMinus(inputStream);
		levelFlag = StreamReader.readUnsignedByteOrMinus(inputStream) > 0;
		// The value -10 means no car is chosen yet, so the stored byte is taken as the player's
		// car. Otherwise that byte is read and dropped, to stay aligned with the later fields.
		if(curPlayerInUse == -10)
		{
			curPlayerInUse = StreamReader.readUnsignedByteOrMinus(inputStream);
		}
		else
		{
			StreamReader.readUnsignedByteOrMinus(inputStream);
		}
		op_level = StreamReader.readUnsignedByteOrMinus(inputStream);
		op_max = StreamReader.readUnsignedByteOrMinus(inputStream);
		// Sized by op_max and filled at most to index 4; slot 4 is written only when it exists.
		opponentCars = new int[op_max];
		// pick distinct random opponent cars, none equal to the player's car
		if (op_max > 3)
		{
			// Loops until it draws a car that is neither the player's nor already taken. With five
			// choices and one excluded, four distinct picks always exist, so it ends.
			for (int n = 0; n < 4; ++n)
			{
				boolean bl2;
				do
				{
					bl2 = true;
					opponentCars[n] = KORa.rand.nextInt(5);
					if (opponentCars[n] == curPlayerInUse)
					{
						bl2 = false;
					} else
					{
						for (int i = 0; i < n; ++i)
						{
							if (opponentCars[n] != opponentCars[i])
							{
								continue;
							}
							bl2 = false;
						}
					}
				} while (!bl2);
			}
			// Slot 4 is always the player's car. Slots 0-3 are always distinct values in 0..4 that
			// differ from it. Slots 5 and up stay 0. If curPlayerInUse is outside 0..4, all five
			// values are free, so slot 4 can repeat an earlier slot.
			if (op_max > 4)
			{
				opponentCars[4] = curPlayerInUse;
			}
		} else
		{
			for (int n = 0; n < op_max; ++n)
			{
				boolean bl2;
				do
				{
					bl2 = true;
					// With three or fewer opponents the pick is from 0..3 only. If curPlayerInUse
					// is in that range, only three cars qualify, so op_max of 3 is the most this
					// loop can fill. Larger values leave it retrying forever.
					opponentCars[n] = KORa.rand.nextInt(4);
					if (opponentCars[n] == curPlayerInUse)
					{
						bl2 = false;
					} else
					{
						for (int i = 0; i < n; ++i)
						{
							if (opponentCars[n] != opponentCars[i])
							{
								continue;
							}
							bl2 = false;
						}
					}
				} while (!bl2);
			}
		}
		inputStream.close();
	}
	
	public void buildView()
	{
		gameHud = new ProgressBar2(this.mainframe.getWidth(), this.mainframe.getHeight());
		gameHud.setMinimapImage(tileMap.createMapImage());
		for (int i = 0; i < me; ++i)
		{
			gameHud.addPoint(board.getCar(i));
		}
		gameHud.countdownStep = 0;
		gameHud.displayValue = recordTime;
	}
	
	public final String getPlayerName(int n)
	{
		if (n >= me)
		{
			return "";
		}
		return names[n];
	}
	
	public final int getPlayerScore(int n)
	{
		if (n >= me)
		{
			return -1;
		}
		return scores[n];
	}
	
	public void startGame()
	{
		if (!this.genm)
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
			// One slot for the player plus one per opponent. Index 0 is always the player.
			me = op_max + 1;
			names = new String[me];
			names[0] = CarCatalog.carFileNames[curPlayerInUse];
			for (int i = 0; i < op_max; ++i)
			{
				names[i + 1] = CarCatalog.carFileNames[opponentCars[i]];
			}
			scores = new int[me];
			teams = new int[me];
			this.teamSelectOrder = 0;
			for (int i = 0; i < me; ++i)
			{
				scores[i] = i;
				teams[i] = i;
			}
			// Swaps the player's slot with slot startSlot, set by handleKey at race end, so the next
			// race starts from the previous finishing spot. Example: me=4, startSlot=2 gives
			// {2,1,0,3}. startSlot is then reset, so the swap applies once.
			scores[0]=startSlot;
			scores[startSlot]=0;
			startSlot=0;
			this.genm = true;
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
		if (board != null)
		{
			board.reset();
		}
		board = null;
		gameHud = null;
		GameData.release();
		this.genm = false;
		System.gc();
	}
	
	public final void onShow()
	{
		if (gameState == 24 || gameState == 25)
		{
			board.onShow();
		}
	}
	
	public final void onHide()
	{
		if (gameState == 25)
		{
			gameState = (byte)24;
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
			gameHud.updateTimers(tickStep);
			for (int n=1; n<me; n++)
			{
				if (board.getCar(n).onTrack)
				{
					int cp = board.getCar(n).getRaceIndex();
					// isAvail records, per progress index, the lastSeenCp of the first opponent to
					// reach it. lastCar does the same for the player. The HUD shows the difference
					// at whichever arrival comes second. Index -1 means not yet reached.
					if (cp < isAvail.length && cp >= 0 && isAvail[cp] < 0)
					{
						isAvail[cp] = board.getCar(n).lastSeenCp;
						if (lastCar[cp] >= 0)
						{
							gameHud.showValue(lastCar[cp]-isAvail[cp]);
						}
					}
				}
			}
			if (board.getCar(this.curPlayer).onTrack)
			{
				int cp = board.getCar(this.curPlayer).getRaceIndex();
				// Both arrays hold one slot per waypoint per lap (see allocateArrays). Indices
				// outside that range are ignored instead of throwing.
				if (cp < lastCar.length && cp >= 0 && lastCar[cp] < 0)
				{
					lastCar[cp] = board.getCar(this.curPlayer).lastSeenCp;
					if (isAvail[cp] >= 0)
					{
						gameHud.showValue(lastCar[cp]-isAvail[cp]);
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
		if (gameState >= 24 && gameState < 200)
		{
			board.update(dt);
			updateScores(dt);
			if (gameState==27)
			{
				// Slides result rows in, easing toward 0: each tick removes dt*7*(tarW+3).
				// Example: tarW=100, dt=0.01 removes 7.21. The +3 keeps the motion going near 0.
				this.tarW = this.tarW - dt*(this.tarW+3)*7;
				if (this.tarW < 0)
				{
					this.tarW = 0;
					return;
				}
			}
		}
		else if (gameState == 23)
		{
			this.growZoom(dt);
		}
		else if (gameState == 20 && this.tarE < this.loadingBarWidth)
		{
			// Fills the bar at ten widths per second. Example: width 33, so it is full after 0.1
			// s. Loading starts only once, because reaching the width sets state 21, which stops
			// this branch.
			this.tarE += dt*this.loadingBarWidth*10;
			if (this.tarE >= this.loadingBarWidth)
			{
				this.tarE = this.loadingBarWidth;
				this.startLoading();
			}
		}
	}
	
	public final void init()
	{
		gameState = 20;
		tarE = 0;
	}
	
	public void onEnter()
	{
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
		int n=0;
		for (int n2=1; n2<me; n2++)
		{
			// Rank counts the opponents with more totalProgress than the current car, so 0 means
			// leading. Ties do not lower the rank.
			if (board.getCar(n2).totalProgress > player2.totalProgress)
			{
				++n;
			}
		}
		this.gameHud.rank = n;
		this.gameHud.rankDisplay = player2.maxCheckpoint;
		if (Settings.getBonus() > 0 && Flags.isEnabled())
		{
			this.gameHud.tiltAngle = player2.getSteerRatio();
		}
		this.gameHud.iconId = getCurrentValue();
		this.gameHud.tickCounter = player2.timeSinceCheck;
		onDrawHook();
		this.gameHud.blinkEnabled = board.isLevelDone();
		this.gameHud.labelValue = (int) ((player2.body.stepSize) *100);
		// Speed as a percentage of the car's max speed. The int cast truncates.
		this.gameHud.setZoom((int) ((player2.body.stepSize)/player2.getConfig().getMaxSpeed()*100));
		this.gameHud.drawCountdown(graphics);
	}
	
	public int getCurrentValue()
	{
		Player2 player2 = board.getCar(curPlayer);
		return player2.timeSinceCheck;
	}
	
	public void drawPanels(Graphics graphics)
	{
		for (int n=0; n < me && n < 4; n++)
		{
			this.drawEntry(graphics, n);
		}
	}
	
	public void drawResultCard(Graphics graphics, Image image)
	{
		int w = 128;
		int h;
		// Card height is the header, the image and a margin, with 70 as the minimum, so the four
		// text rows below always fit.
		h = 14 + image.getHeight() + 5;
		if (h < 70)
		{
			h = 70;
		}
		int x = (graphics.getClipWidth()-w)/2;
		int y = (graphics.getClipHeight()-h)/2;
		graphics.setColor(0);
		graphics.fillRect(x+2, y+2, w, h);
		graphics.setColor(14540253);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(4473924);
		graphics.fillRect(x, y, w, 13);
		y += 3;
		byte[] title = GameUtil.getGlyph(prk);
		// The width is measured with smFont although it is drawn with smlFont, so right alignment
		// only matches if both report the same width.
		GameUtil.smlFont.drawBytes(graphics, title, x+w-GameUtil.smFont.measureBytes(title)-5, y-1);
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
		GameUtil.smFont.drawInt(graphics, op_max, x+3+moneyEarnedWidth+5, y);
		y += GameUtil.smFont.rowHeight+5;
		moneyEarned = GameUtil.getGlyph(165);
		GameUtil.smFont.drawBytes(graphics, moneyEarned, x+3, y);
		GameUtil.smFont.drawBytes(graphics, GameUtil.getGlyph(76+difficulty), x+3+moneyEarnedWidth+5, y);
		y += GameUtil.smFont.rowHeight+5;
		moneyEarned = GameUtil.getGlyph(138);
		GameUtil.smFont.drawBytes(graphics, moneyEarned, x+3, y);
		GameUtil.smFont.drawBytes(graphics, GameUtil.getGlyph(133+GameScreen3.op_level), x+3+moneyEarnedWidth+5, y);
	}
	
	public void drawHint(Graphics graphics)
	{
		if (Settings.getOrientation() == 0)
		{
			graphics.getClipHeight();
		}
	}

	public int getLayoutHeight()
	{
		// Selects the footer label glyph: 55 while loading (state 21 or lower), 62 for states
		// 22-24, 63 after that.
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
		if (gameState >= 24)
		{
			this.board.paint(graphics);
		}
		if (gameState == 25)
		{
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
			GameUtil.drawGradient(graphics, 0, graphics.getClipHeight()-GameUtil.mainFont.rowHeight-this.maxPlayers, graphics.getClipWidth(), GameUtil.mainFont.rowHeight+this.maxPlayers, 5592405, 10066329, true);
			graphics.setColor(10066329);
			graphics.drawLine(0, graphics.getClipHeight()-GameUtil.mainFont.rowHeight-this.maxPlayers, graphics.getClipWidth(), graphics.getClipHeight()-GameUtil.mainFont.rowHeight-this.maxPlayers);
			if (this.shouldBCheck)
			{
				if (gameState==21 || gameState==22 || gameState==23)
				{
					if (this.lifeIndicator == null)
					{
						this.lifeIndicator = new ProgressBar(null,-1);
					}
					this.lifeIndicator.filled = this.cSpeed;
					this.lifeIndicator.paint(graphics, 0, graphics.getClipHeight()-GameUtil.mainFont.rowHeight-this.maxPlayers);
				}
			}
			GameUtil.mainFont.drawBytes(graphics, currentLevel, graphics.getClipWidth()-GameUtil.mainFont.measureBytes(currentLevel)-5, graphics.getClipHeight()-GameUtil.mainFont.rowHeight-this.maxPlayers/2);
			if (gameState >= 26)
			{
				GameUtil.mainFont.drawBytes(graphics, GameUtil.getGlyph(48), 5, graphics.getClipHeight()-GameUtil.mainFont.rowHeight-this.maxPlayers/2);
				return;
			}
		}
		else
		{
			// draw the bar unrotated into an image, then rotate it to the screen orientation
			Image image;
			// Width and height are swapped relative to the landscape bar, because the image is
			// turned 90*(4-orientation) degrees before drawing.
			image = Image.createImage(this.maxPlayers+GameUtil.mainFont.rowHeight, graphics.getClipWidth());
			Graphics barGraphics = image.getGraphics();
			if (Settings.getOrientation() == 3)
			{
				GameUtil.drawGradient(barGraphics, 0, 0, barGraphics.getClipWidth(), barGraphics.getClipHeight(), 13421772, 16777215, false);
				barGraphics.setColor(16777215);
				barGraphics.drawLine(0, 0, 0, barGraphics.getClipHeight());
				GameUtil.mainFont.drawBytes(barGraphics, currentLevel, barGraphics.getClipWidth()-GameUtil.mainFont.rowHeight-this.maxPlayers/2, GameUtil.mainFont.measureBytes(currentLevel)+5);
			}
			else
			{
				GameUtil.drawGradient(barGraphics, 0, 0, barGraphics.getClipWidth(), barGraphics.getClipHeight(), 16777215, 13421772, false);
				barGraphics.setColor(16777215);
				barGraphics.drawLine(barGraphics.getClipWidth()-1, 0, barGraphics.getClipWidth()-1, barGraphics.getClipHeight());
				GameUtil.mainFont.drawBytes(barGraphics, currentLevel, GameUtil.mainFont.rowHeight+this.maxPlayers/2, barGraphics.getClipHeight()-(GameUtil.mainFont.measureBytes(currentLevel)+5));
			}
			Image rotated = GameUtil.rotateImage(image, 90*(4-Settings.getOrientation()));
			graphics.drawImage(rotated, 0, graphics.getClipHeight()-rotated.getHeight(), 20);
		}
	}
	
	public void drawRow(Graphics graphics, int n, int x, int z, int h, int m, int startY, int rWE)
	{
		int n2;
		if (Settings.getOrientation() == 0)
		{
			// Shows each row's time as the difference from the leading row, teams[0], which can be
			// negative.
			n2 = this.board.getCar(teams[n]).tickCount- this.board.getCar(teams[0]).tickCount;
			GameUtil.mainFont.drawSignedClock(graphics, (long)n2, x+graphics.getClipWidth()-z-(h-7)/2-GameUtil.mainFont.measureSignedClock((long)n2), n*m+startY+h+(h-7)/2);
		}
		else if (Settings.getOrientation() == 1)
		{
			n2 = this.board.getCar(teams[n]).tickCount- this.board.getCar(teams[0]).tickCount;
			GameUtil.mainFont.drawSignedClock(graphics, (long)n2, graphics.getClipWidth()-(n*m+startY+h+4), rWE-z-4-GameUtil.mainFont.measureSignedClock((long)n2));
		}
		else if (Settings.getOrientation() == 3)
		{
			n2 = this.board.getCar(teams[n]).tickCount- this.board.getCar(teams[0]).tickCount;
			GameUtil.mainFont.drawSignedClock(graphics, (long)n2, n*m+startY+h+4, z+4+GameUtil.mainFont.measureSignedClock((long)n2));
		}
	}
	
	private void drawEntry(Graphics graphics, int n)
	{
		int cardW;
		int cardH;
		// Card unit scales with screen height (15/196), capped at 20 px. At most three rows are
		// reserved in the layout, although drawPanels draws up to four.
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
		int n2;
		int reserved;
		if (Settings.getOrientation() == 0)
		{
			n2 = graphics.getClipHeight()-cardH*cardW*2;
			reserved = this.maxPlayers;
		}
		else
		{
			n2 = graphics.getClipWidth();
			reserved = cardH*cardW*2;
		}
		int gap = (n2-reserved)/7;
		if (gap > 30)
		{
			gap = 30;
		}
		int stride = 2*cardW+gap;
		
		// The strip is built once, from the clip size at that time. A later size or orientation
		// change reuses the old image until cachedStrip is cleared.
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
		int x = (int)(n%2 == 0 ? -this.tarW : this.tarW);
		graphics.drawImage(this.cachedStrip, 10+x, n*stride+gap, 20);
		GameUtil.inFont.drawInt(graphics, n+1, 10+x+cardW-6, n*stride+gap+(2*cardW-GameUtil.inFont.rowHeight)/2+1);
		GameUtil.mainFont.drawString(graphics, this.players[teams[n]], x+graphics.getClipWidth()-10-(cardW-7)/2-GameUtil.mainFont.measureString(this.players[teams[n]]), n*stride+gap+(cardW-7)/2);
		if (n == 0)
		{
			int kk = this.board.getCar(teams[n]).tickCount;
			GameUtil.mainFont.drawClock(graphics, (long)kk, x+graphics.getClipWidth()-10-(cardW-7)/2-GameUtil.mainFont.measureClock((long)kk), n*stride+gap+cardW+(cardW-7)/2);
			return;
		}
		else
		{
			this.drawRow(graphics, n, x,10, cardW, stride, gap, 0);
			return;
		}
	}
	
	public final void showResult()
	{
		this.gameState = (byte)27;
		this.tarW = GameUtil.viewWidth;
	}
	
	public final void pickOrder(int n)
	{
		int teamSelectNextOrder;
		teamSelectNextOrder = this.teamSelectOrder+1;
		// Moves car n into position teamSelectOrder. Any later slot that held n gets the displaced
		// value, so teams stays a permutation of 0..me-1 as long as n is a value not already
		// placed before teamSelectOrder.
		for (int n2 = teamSelectNextOrder; n2 < this.me; n2++)
		{
			if (teams[n2] != n)
			{
				continue;
			}
			teams[n2] = teams[this.teamSelectOrder];
		}
		teams[this.teamSelectOrder] = n;
		this.teamSelectOrder = teamSelectNextOrder;
	}
	
	public void handleKey(int n)
	{
		if (this.gameState == 24)
		{
			if (GameUtil.mapKey(n) == -6 || GameUtil.mapKey(n) == -7)
			{
				this.gameState = (byte)25;
				this.mainframe.openOverlay();
				return;
			}
			this.board.handleKey(n);
			return;
		}
		if (this.gameState == 22)
		{
			this.gameState = (byte)23;
			return;
		}
		if (this.gameState == 26 || this.gameState == 27)
		{
			if (GameUtil.mapKey(n) == -6)
			{
				int index = 0;
				// Finds the player's finishing position in teams, where 0 is the player's car. The
				// number stored is counted from the back: last place gives 0.
				for (int n2 = 0; n2 < this.me; ++n2)
				{
					if (this.teams[n2] != 0)
					{
						continue;
					}
					index = n2;
					break;
				}
				GameScreen3.startSlot = this.me-index-1;
				this.mainframe.pauseScene();
				return;
			}
			else if (GameUtil.mapKey(n) == -7 || GameUtil.mapKey(n) == -5)
			{
				if (this.gameState == 26)
				{
					this.gameState = (byte)27;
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
	
	public final void handleAction(int n)
	{
		if (this.gameState == 24)
		{
			this.board.handleAction(n);
		}
	}
	
	private void growZoom(float f)
	{
		// Zoom grows by a rate proportional to bgE*(bgE+0.3), so it speeds up. Starting at 1.2, it
		// reaches 20 and ends the intro.
		this.bgE += this.bgE * (3.0f*f) * (this.bgE+0.3f) / 1.5f;
		if (this.bgE > 20)
		{
			this.gameState = 24;
		}
	}
	
	private void collectGarbage()
	{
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
		this.paint(this.mainframe.graphics);
		this.mainframe.flushGraphics();
	}
	
	public void allocateArrays()
	{
		// One slot per waypoint per lap, all set to -1, meaning not reached. This must run after
		// createLevel and initState, because it needs tileMap and lapCount.
		this.isAvail = new int[tileMap.getWaypointDataLength()*lapCount];
		this.lastCar = new int[tileMap.getWaypointDataLength()*lapCount];
		for (int i=0; i < tileMap.getWaypointDataLength()*lapCount; i++)
		{
			this.isAvail[i] = -1;
			this.lastCar[i] = -1;
		}
	}
	
	private void startLoading()
	{
		try
		{
			// Loading order matters. The tile pass sets moneyEarnedRound, GameData is created
			// before resources and the level, and the board must exist before buildView and
			// allocateArrays use it. cSpeed advances the loading bar between stages.
			this.gameState = (byte)21;
			this.loadLevelFile();
			if (this.shouldBCheck)
			{
				++this.cSpeed;
				Mainframe.renderStatic();
			}
			this.collectGarbage();
			this.repaintScreen();
			Settings.loadLevel(GameScreen3.difficulty);
			GameData.init();
			this.loadResources();
			if (this.shouldBCheck)
			{
				++this.cSpeed;
				Mainframe.renderStatic();
			}
			this.createLevel();
			if (this.shouldBCheck)
			{
				++this.cSpeed;
				Mainframe.renderStatic();
			}
			this.createBoard();
			this.buildView();
			this.allocateArrays();
			this.board.resume();
			if (this.shouldBCheck)
			{
				++this.cSpeed;
				Mainframe.renderStatic();
			}
			System.gc();
			if (Settings.gcDisabled)
			{
				// Only on large heaps: it allocates and touches 1 MB twice, with a collection
				// before and after each pass, before play starts.
				byte[] arrs = new byte[1000000];
				for (int n = 0; n < 1000000; ++n)
				{
					arrs[n] = (byte)(n%10);
				}
			}
			System.gc();
			if (Settings.gcDisabled)
			{
				byte[] arrs = new byte[1000000];
				for (int n = 0; n < 1000000; ++n)
				{
					arrs[n] = (byte)(n%10);
				}
			}
			System.gc();
			this.gameState = (byte)22;
			if (this.shouldBCheck)
			{
				++this.cSpeed;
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
		InputStream tileStream = ResourceArchive.open("/levels/"+currentTile);
		GameScreen3.readTiles(tileStream);
	}
	
	public void createLevel()
	{
		InputStream tileStream = ResourceArchive.open("/levels/"+currentTile);
		tileMap = new TileMap(GameData.gameGraphics, tileStream, levelFlag);
	}
	
	public static void readTiles(InputStream inputStream)
	{
		try
		{
			int n = StreamReader.readUnsignedByteOrMinus(inputStream);
			int n2 = StreamReader.readUnsignedByteOrMinus(inputStream);
			int n3 = 0;
			GameScreen3.moneyEarnedRound = 0;
			int n4=1;
			// This pass only counts money and discards the tile data. Tiles are h rows by w
			// columns. Bit 0 carries a terrain byte and a rotation byte, and bits 1-6 each carry two
			// more bytes that must be read to stay aligned. Any terrain above 0 adds 10, and
			// terrain 15 adds 20.
			while (n4 < n2+1)
			{
				int n5=1;
				while (n5 < n+1)
				{
					byte by = (byte) StreamReader.readUnsignedByteOrMinus(inputStream);
					
					if ((by & GameScreen3.powerOfTwo(0)) != 0)
					{
						n3 = StreamReader.readUnsignedByteOrMinus(inputStream);
						StreamReader.readUnsignedByteOrMinus(inputStream);
						
						if (n3>0)
						{
							GameScreen3.moneyEarnedRound += 10;
							if (n3 == 15)
							{
								GameScreen3.moneyEarnedRound += 10;
							}
						}
					}
					int n7=1;
					while (n7 <= 6)
					{
						if ((by & GameScreen3.powerOfTwo(n7)) != 0)
						{
							StreamReader.readUnsignedByteOrMinus(inputStream);
							StreamReader.readUnsignedByteOrMinus(inputStream);
						}
						++n7;
					}
					++n5;
				}
				++n4;
			}
			inputStream.close();
		}
		catch (IOException iOException)
		{
		}
	}
	
	public static int nextPowerOfTwo(int n)
	{
		int n2 = 1;
		while (n2 < n)
		{
			n2 *= 2;
		}
		return n2;
	}
	
	public static int powerOfTwo(int n)
	{
		int n2 = 1;
		for (int i = 0; i < n; ++i)
		{
			n2 *= 2;
		}
		return n2;
	}
	
	public static Image loadImageFromPath(String string, String string2, boolean bl)
	{
		InputStream inputStream = ResourceArchive.open(string);
		return GameScreen3.loadImageFromStream(inputStream, string2, bl);
	}
	
	public static Image loadImageFromStream(InputStream inputStream, String string2, boolean bl)
	{
		try
		{
			int tW = StreamReader.readUnsignedByteOrMinus(inputStream);
			int tH = StreamReader.readUnsignedByteOrMinus(inputStream);
			Image image = Image.createImage(ResourceArchive.open(string2));
			Image[] imageArray = new Image[]{image, GameUtil.rotateImage(image, 90), GameUtil.rotateImage(image, 180), GameUtil.rotateImage(image, 270)};
			// The tile sheet is 8 tiles across. The output gets a one-tile border on each side.
			// With bl set, it is rounded up to a power of two, and it is capped at 128 px. The map
			// is centred using offX/offY, which go negative if the cap cut it.
			int dim = imageArray[0].getWidth()/8;
			int n3 = bl ? GameScreen3.nextPowerOfTwo((tW+0+2)*dim) : (tW+0+2)*dim;
			int objWidth = bl ? GameScreen3.nextPowerOfTwo((tH+0+2)*dim) : (tH+0+2)*dim;
			if (n3>128)
			{
				n3 = 128;
			}
			if (objWidth>128)
			{
				objWidth = 128;
			}
			Image outImage = Image.createImage(n3, objWidth);
			Graphics graphics = outImage.getGraphics();
			Random rand = new Random();
			if (!bl)
			{
				graphics.setColor(15395562);
				graphics.drawRect(0, 0, n3-1, objWidth-1);
				graphics.setColor(8947848);
				graphics.drawRect(1, 1, n3-2, objWidth-2);
				GameUtil.drawGradient(graphics, 1, 1, n3-3, objWidth-2, 13421772, 10066329, true);
			}
			else
			{
				// fill the background with randomly rotated copies of the first tile
				for (int n8=0; n8*dim<objWidth; n8++)
				{
					for (int n9=0; n9*dim<n3; n9++)
					{
						drawTile(imageArray, graphics, n9, n8, 0, rand.nextInt(4), dim, 0, 0);
					}
				}
			}
			int offX = (n3-(tW+0+2)*dim)/2;
			int offY = (objWidth-(tH+0+2)*dim)/2;
			GameScreen3.moneyEarnedRound = 0;
			for (int n8=1; n8<tH+1; n8++)
			{
				for (int n9=1; n9<tW+1; n9++)
				{
					byte tile = (byte) StreamReader.readUnsignedByteOrMinus(inputStream);
					// The same record layout and money count as readTiles. Here bit 0 also
					// supplies the tile index and rotation to draw.
					if ((tile & GameScreen3.powerOfTwo(0)) != 0)
					{
						int terrain = StreamReader.readUnsignedByteOrMinus(inputStream);
						drawTile(imageArray, graphics, n9, n8, terrain, StreamReader.readUnsignedByteOrMinus(inputStream), dim, offX, offY);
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
			return null;
		}
	}
	
	private static void drawTile(Image[] imgs, Graphics g, int x, int y, int val, int rot, int size, int OffX, int OffY)
	{
		int n6 = g.getClipWidth();
		int n7 = g.getClipHeight();
		// Tile rotation plus screen orientation selects one of the four pre-rotated sheets. The
		// sheet offsets below remap the 8x8 tile index val into that rotated sheet.
		int n8 = (rot+Settings.getOrientation())%4;
		int n9 = x;
		int n10 = y;
		// remap the tile cell for a rotated screen
		if (Settings.getOrientation() == 1)
		{
			n9 = n6/size-y-1;
			n10 = x;
		}
		else if (Settings.getOrientation() == 3)
		{
			n9 = y;
			n10 = n7/size-x-1;
		}
		// The clip is set to one cell so that only the chosen tile of the sheet shows. The clip is
		// then restored to the size read at entry.
		g.setClip(OffX+n9*size, OffY+n10*size, size, size);
		if (n8 == 0)
		{
			g.drawImage(imgs[n8], OffX+n9*size-size*(val%8), OffY+n10*size-size*(val/8), 20);
		}
		else if (n8 == 1)
		{
			g.drawImage(imgs[n8], OffX+n9*size-size*(7-val/8), OffY+n10*size-size*(val%8), 20);
		}
		else if (n8 == 2)
		{
			g.drawImage(imgs[n8], OffX+n9*size-size*(7-val%8), OffY+n10*size-size*(7-val/8), 20);
		}
		else if (n8 == 3)
		{
			g.drawImage(imgs[n8], OffX+n9*size-size*(val/8), OffY+n10*size-size*(7-val%8), 20);
		}
		g.setClip(0, 0, n6, n7);
	}
	
	public boolean isOwnTurn()
	{
		if (this.teams[0] == this.curPlayer)
		{
			return true;
		}
		return false;
	}
	
	private void drawBackdrop()
	{
		this.mainframe.renderer.clear(this.bg);
		this.bgT.setIdentity();
		this.bgT.postTranslate((float)(0), (float)(0), (float)(-3.0));
		this.bgT.postRotate((float)(0), 1.0f, (float)(0), (float)(0));
		this.bgT.postScale(this.bgE, this.bgE, (float)(0));
		this.textQuads[this.currentspb].renderCleared(this.mainframe.renderer,this.bgT);
	}
	
	public void loadResources()
	{
		try
		{
			this.textQuads = new TexturedQuad[2];
			this.textQuads[0] = new TexturedQuad("/tex/md.jpg");
			this.bgT = new Transform();
			this.bg = new Background();
			this.bg.setColor(0);
			this.bgE = 1.2f;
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
	
	public int clampScore(int n)
	{
		// Returns n when the current score is not positive or is at least n. Otherwise it returns
		// the current score: the smaller positive one. A non-positive n always gives the current
		// score.
		if (n > 0 && (this.getCurrentScore() <= 0 || this.getCurrentScore() >= n))
		{
			return n;
		}
		return this.getCurrentScore();
	}
	
	public int getBonus(int n)
	{
		return 0;
	}
	
	public static void drawBadge(Graphics graphics, ImageFont imageFont, int n, int n2, int n3)
	{
		// The label and clock are right-aligned to n2. The box adds 4 px padding on each side of
		// their total width.
		int n4 = imageFont.measureBytes(GameUtil.getGlyph(71));
		int n5 = imageFont.measureClock((long)n);
		int n6 = n4+n5;
		GameUtil.drawGradient(graphics, n2-n6-4, n3, n6+8, 12, 13421772, 10066329, true);
		graphics.drawRect(n2-n6-4, n3, n6+8, 12);
		imageFont.drawBytes(graphics, GameUtil.getGlyph(71), n2-n4-n5, n3+2);
		imageFont.drawClock(graphics, (long)n, n2-n5, n3+2);
	}
	
	public final void onPointerPressed(int x, int y)
	{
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

/*
 * Race screen that takes its whole level from the shared ModeScreen.store page. loadLevel copies
 * lap count and rank into static GameScreen3 settings and keeps the page image bytes, createBoard
 * hands those bytes to a RaceScreen, and the tile reader and TileMap each open a fresh page
 * stream. buildView then puts cars, minimap and stored score into a ScoreBar. Because of this,
 * store must be set before any of it runs and loadLevel must come before createBoard.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InfoScreen extends GameScreen2 {
	private byte[] rawData;

	public InfoScreen(Mainframe mainframe) {
		super(mainframe);
		this.rawData = null;
		// The flag is static, so setting it affects every Player2, and this class never clears it.
		Player2.turbo = true;
	}

	@Override
	public final void loadLevel() throws IOException {
		GameScreen3.laps = ModeScreen.store.getPageLevel();
		GameScreen3.difficulty = ModeScreen.store.getPageRank();
		this.rawData = ModeScreen.store.getPageImage();
		// Reads the rank a second time; the value is the same.
		GameScreen3.difficulty = ModeScreen.store.getPageRank();
		GameScreen3.opponentLevel = 1;
		GameScreen3.opponentCount = 0;
	}

	@Override
	public final void createBoard() {
		this.board = new RaceScreen(super.mainframe, this, this.rawData);
	}

	@Override
	public final void loadLevelFile() {
		GameScreen3.readTiles(ModeScreen.store.openPageStream());
	}

	@Override
	public final void createLevel() {
		this.tileMap = new TileMap(GameData.gameGraphics,
				ModeScreen.store.openPageStream());
	}

	@Override
	public final void buildView() {
		this.gameHud = new ScoreBar(super.mainframe.getWidth(),
				super.mainframe.getHeight());
		// Reads board and tileMap, so createBoard and createLevel must have run first.
		for (int i = 0; i < this.me; ++i) {
			this.gameHud.addPoint(this.board.getCar(i));
		}
		this.gameHud.setMinimapImage(this.tileMap.createMapImage());
		this.gameHud.rankDisplay = 0;
		this.gameHud.lapDisplay = super.lapCount;
		this.gameHud.displayValue = ModeScreen.store.getPageScore();
	}

	@Override
	public final void drawPanels(final Graphics g) {
		// Row height is 15/196 of the clip height, capped at 20; a 196-pixel clip gives 15, and a
		// 320-pixel clip gives 24, which is capped to 20.
		int rowHeight = (15 * g.getClipHeight()) / 196;
		if (rowHeight > 20) {
			rowHeight = 20;
		}
		final int span;
		final int offset;
		if (Settings.getOrientation() == 0) {
			span = g.getClipHeight() - 4 * rowHeight * 2;
			offset = this.barPadding;
		} else {
			span = g.getClipWidth();
			offset = 4 * rowHeight * 2;
		}
		int top;
		// The gap before the first row is a seventh of the leftover span, capped at 30; with
		// orientation other than 0, clip width 240 and rowHeight 20 this is (240 - 160) / 7 = 11,
		// so stride is 51.
		if ((top = (span - offset) / 7) > 30) {
			top = 30;
		}
		final int stride = 2 * rowHeight + top;
		// The strip is built on the first call and reused, so its size stays that of the clip at
		// that time.
		if (this.cachedStrip == null) {
			this.cachedStrip = Image.createImage(g.getClipWidth() - 20,
					2 * rowHeight);
			final Graphics graphics;
			GameUtil.drawGradient(
					graphics = this.cachedStrip.getGraphics(), 0, 0,
					g.getClipWidth() - 20, rowHeight * 2, 5592405, 10066329, true);
			graphics.setColor(10066329);
			graphics.fillRect(0, rowHeight, g.getClipWidth() - 20 - 1, rowHeight);
			graphics.setColor(7829367);
			graphics.drawRect(0, 0, g.getClipWidth() - 20 - 1,
					rowHeight * 2 - 1);
		}
		if (Settings.getOrientation() == 0) {
			final int score = this.getCurrentScore();
			final int combo = this.getComboInt();
			g.setColor(7829367);
			this.drawStatRow(g, 0, 171, ModeScreen.store.getPageScore(), 10, top,
					rowHeight, stride);
			this.drawStatRow(g, 1, 172, score, 10, top, rowHeight, stride);
			this.drawStatRow(g, 2, 68, combo, 10, top, rowHeight, stride);
		}
	}

	@Override
	public final void drawHint(final Graphics graphics) {
	}

	@Override
	public final void handleKey(final int keyCode) {
		// In state 22 any key only moves the state to 24 and is not passed on.
		if (GameScreen3.gameState == 22) {
			GameScreen3.gameState = 24;
			return;
		}
		super.handleKey(keyCode);
	}

	@Override
	public final void onDrawHook() {
		this.gameHud.displayValue = ModeScreen.store.getPageScore();
	}
}

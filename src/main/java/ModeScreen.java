/*
 * Race screen fed from the static TourManager store, with a mode that switches scoring: mode 0
 * uses the parent clamp and each car's tickCount, while any other mode uses getBonus and
 * timeSinceCheck. loadLevel fills static GameScreen3 settings and rawData, and createBoard builds
 * the RaceScreen from rawData. buildView then fills a GameHud from board and tileMap, so store
 * must be set and these steps must run in that order. drawPanels lays out two sliding stat rows,
 * and drawPageRow draws each one.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ModeScreen extends ScoreScreen {
	public int mode;
	private byte[] rawData;
	/**
	 * Null until assigned from outside, yet every loading method and onDrawHook dereference it.
	 */
	public static TourManager store;

	static {
		ModeScreen.store = null;
	}

	public ModeScreen(final Mainframe mainframe, final int mode) {
		super(mainframe);
		this.mode = 0;
		this.rawData = null;
		Player2.turbo = true;
		this.mode = mode;
		super.active = true;
	}

	@Override
	public final void loadLevel() throws IOException {
		GameScreen3.laps = ModeScreen.store.getPageLevel();
		GameScreen3.difficulty = ModeScreen.store.getPageRank();
		this.rawData = ModeScreen.store.getPageImage();
		// Second read of the same rank.
		GameScreen3.difficulty = ModeScreen.store.getPageRank();
		GameScreen3.opponentLevel = 1;
		GameScreen3.opponentCount = 0;
	}

	@Override
	public final void createBoard() {
		this.board = new RaceScreen(super.mainframe, this, this.rawData);
	}

	@Override
	public final void buildView() {
		this.gameHud = new GameHud(super.mainframe.getWidth(),
				super.mainframe.getHeight());
		// Overwritten below with the stored page score.
		this.gameHud.displayValue = 0;
		this.gameHud.setMinimapImage(this.tileMap.createMapImage());
		for (int i = 0; i < this.me; ++i) {
			this.gameHud.addPoint(this.board.getCar(i));
		}
		this.gameHud.rankDisplay = 0;
		this.gameHud.lapDisplay = super.lapCount;
		this.gameHud.countdownStep = 0;
		this.gameHud.displayValue = ModeScreen.store.getPageScore();
	}

	@Override
	public final void loadLevelFile() {
		GameScreen3.readTiles(ModeScreen.store.openPageStream());
	}

	@Override
	public final void createLevel() {
		this.tileMap = new TileMap(GameData.gameGraphics, ModeScreen.store
				.openPageStream());
	}

	@Override
	public final int clampScore(final int value) {
		if (this.mode == 0) {
			return super.clampScore(value);
		}
		return super.getBonus(value);
	}

	@Override
	public final void drawPanels(final Graphics g) {
		// Same layout as InfoScreen: rowHeight is 15/196 of the clip height up to 20, the top gap
		// is a seventh of span minus offset up to 30, and stride is two rows plus the gap.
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
		if ((top = (span - offset) / 7) > 30) {
			top = 30;
		}
		final int stride = 2 * rowHeight + top;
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
			g.setColor(7829367);
			this.drawPageRow(g, 0, 171, ModeScreen.store.getPageScore(), 10, top,
					rowHeight, stride);
			// The second row shows clampScore(0), so what it shows depends on mode.
			this.drawPageRow(g, 1, 172, this.clampScore(0), 10, top, rowHeight, stride);
		}
	}

	/**
	 * Draws the row at y = stride * row + top; even rows shift left and odd rows shift right by
	 * slideOffset, which gives the rows opposite motion.
	 */
	private void drawPageRow(final Graphics g, final int row, final int labelId,
			final int value, final int margin, final int top, final int rowHeight,
			final int stride) {
		final int rowY = stride * row + top;
		final int shift = (int) ((row % 2 == 0) ? (-this.slideOffset)
				: this.slideOffset);
		// Anchor 20 is TOP | LEFT in MIDP, so the strip's top-left corner sits at the shifted
		// margin.
		g.drawImage(this.cachedStrip, margin + shift, rowY, 20);
		// The label goes in the strip's upper half, moved down by (rowHeight - 7) / 2 (6 pixels
		// for a 20-pixel row), and is right-aligned 6 pixels inside the margin.
		final int labelY = row * stride + top + (rowHeight - 7) / 2;
		final byte[] glyph = GameUtil.getGlyph(labelId);
		GameUtil.mainFont.drawBytes(
				g,
				glyph,
				g.getClipWidth() - margin - 6 - GameUtil.mainFont
						.measureBytes(glyph) + shift, labelY);
		// The value sits one rowHeight lower, in the strip's lower half; it is right-aligned the
		// same way and moves with the same shift.
		final int valueY = row * stride + top + rowHeight + (rowHeight - 7) / 2;
		GameUtil.mainFont.drawClock(g, value, g.getClipWidth()
				- margin - 6 - GameUtil.mainFont.measureClock(value) + shift, valueY);
	}

	@Override
	public final void drawHint(final Graphics graphics) {
	}

	@Override
	public final void handleKey(final int keyCode) {
		// As in InfoScreen, state 22 consumes any key and moves the state to 24.
		if (GameScreen3.gameState == 22) {
			GameScreen3.gameState = 24;
			return;
		}
		super.handleKey(keyCode);
	}

	@Override
	public final void onDrawHook() {
		// Copies the store's page score on every draw so the HUD follows changes to it.
		this.gameHud.displayValue = ModeScreen.store.getPageScore();
	}

	@Override
	public final int getCurrentValue() {
		final Player2 car = this.board.getCar(this.curPlayer);
		if (this.mode == 0) {
			return car.tickCount;
		}
		return car.timeSinceCheck;
	}
}

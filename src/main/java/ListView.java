/*
 * Scrollable list widget that draws each page of a PagedText model as a text row, or as a
 * ScoreTable row when tableRows is set, clipped to its inner area, with a scrollbar once items
 * outnumber visible rows. recalcLayout derives row height and visible row count from the font and
 * size, and resize reruns it. handleKey turns game actions 6 and 1 into scrollDown and scrollUp,
 * with key repeat that speeds up while a key is held. contains sends presses in the upper or lower
 * half through handleKey as codes 1004 and 1003. scrollIndex is the first item shown and is reset
 * whenever the model changes.
 */
import javax.microedition.lcdui.Graphics;

public class ListView extends Widget
{
	public byte visibleRows = 0;
	public byte rowHeight = 0;
	public int scrollDelay = 150;
	public int padding = 5;
	public int margin = 4;
	public int lastKey = 0;
	public long keyPressTime = 0L;
	public long keyStartTime = 0L;
	public PagedText model = null;
	public boolean tableRows = false;
	public int scrollIndex = 0;
	public ImageFont font = null;
	public int columnMode = 0;

	public ListView(Widget parent, int x, int y, int width, int height)
	{
		this(parent, x, y, width, height, GameUtil.mainFont);
	}

	public ListView(Widget parent, int x, int y, int width, int height, ImageFont font)
	{
		super(parent, x, y, width, height);
		this.font = font;
		this.enabled = true;
		// Layout is computed last so it uses the font just assigned.
		recalcLayout();
	}

	public final void resize(int width, int height)
	{
		super.width = width;
		super.height = height;

		recalcLayout();
	}

	public void recalcLayout()
	{
		// Rows are one pixel taller than the font, and visible rows are the inner height over row
		// height, minus one: height 100, margin 4 and font row 11 give rowHeight 12 and 1 + 92 /
		// 12 - 2 = 6.
		this.rowHeight = (byte)(this.font.rowHeight + 1);
		this.visibleRows = (byte)(1 + (this.height - this.margin * 2) / this.rowHeight - 2);
	}

	public void paint(Graphics g, int xOffset, int yOffset)
	{
		int left = xOffset + this.posX;
		int top = yOffset + this.getPosY();

		paintItems(g, left, top);
		paintScrollbar(g, left, top);
	}

	public final int getItemCount()
	{
		if (this.model == null)
			return 0;

		return this.model.getPageCount();
	}

	public void paintScrollbar(Graphics g, int xOffset, int yOffset)
	{
		if (getItemCount() <= this.visibleRows)
			return;

		// The track runs 5 px in from the right edge, starting 5 px below the top and spanning
		// height - 35 px.
		int scrollbarX = xOffset + this.width - 5;
		int scrollbarY = yOffset + 5;
		int scrollbarHeight = this.height - 30 - 5;

		g.setColor(16777215);
		// Thumb position scales scrollIndex across the scrollable range; the divisor is positive
		// because the item count exceeds visibleRows here.
		int thumbOffset = this.scrollIndex * scrollbarHeight / (getItemCount() - this.visibleRows + 1);
		if (thumbOffset < 0)
			thumbOffset = 0;

		// Lines are drawn above and below the thumb, leaving a 2 px gap around the 4x4 box.
		// Example: height 100 gives a 65 px track; with 10 items, 6 visible rows and scrollIndex 3
		// the divisor is 5 and the thumb sits 39 px down.
		if (thumbOffset - 2 > 0)
			g.drawLine(scrollbarX, scrollbarY, scrollbarX, scrollbarY + thumbOffset - 2);

		if (thumbOffset + 2 < scrollbarHeight)
			g.drawLine(scrollbarX, scrollbarY + thumbOffset + 2, scrollbarX, scrollbarY + scrollbarHeight);

		g.drawRect(scrollbarX - 2, scrollbarY + thumbOffset - 2, 4, 4);
	}

	public void paintItems(Graphics g, int xOffset, int yOffset)
	{
		if (this.model == null)
			return;

		// The caller's clip is saved and restored at the end; without that, later painting would
		// stay confined to this list's inner area.
		int clipXOffset = g.getClipX();
		int clipYOffset = g.getClipY();
		int clipXSize = g.getClipWidth();
		int clipYSize = g.getClipHeight();

		g.setClip(xOffset + this.padding, yOffset + this.margin, getInnerWidth(), getInnerHeight());

		for (int i = 0; i < this.visibleRows; i++)
		{
			// Slots past the last item are skipped and stay blank.
			int index = this.scrollIndex + i;
			if (index >= getItemCount())
				continue;

			// Table mode requires the model to be a ScoreTable; the cast throws otherwise.
			if (this.tableRows)
			{
				((ScoreTable) this.model).paintRow(g, index, xOffset + this.padding, yOffset + this.margin + i * this.rowHeight);
			}
			else if (this.columnMode == 0)
			{
				// Each row's top is margin plus row number times rowHeight, and x starts after the
				// left padding.
				this.font.drawBytes(g, this.model.getPage(index), xOffset + this.padding, yOffset + this.margin + i * this.rowHeight);
			}
			else if (this.columnMode == 1)
			{
				// centred
				this.font.drawBytes(g, this.model.getPage(index), xOffset + this.padding + (getWidth() - 14 - this.padding * 2 - this.font.measureBytes(this.model.getPage(index))) / 2, yOffset + this.margin + i * this.rowHeight);
			}
			else if (this.columnMode == 2)
			{
				// right-aligned
				this.font.drawBytes(g, this.model.getPage(index), xOffset + this.padding + getWidth() - 14 - this.padding * 2 - this.font.measureBytes(this.model.getPage(index)), yOffset + this.margin + i * this.rowHeight);
			}
		}

		g.setClip(clipXOffset, clipYOffset, clipXSize, clipYSize);
	}

	public boolean handleKey(int cmd)
	{
		boolean handled = false;

		boolean firstPress = false;

		// A new key code restarts both the hold timer and the repeat timer and forces a scroll on
		// this same call.
		if (cmd != this.lastKey)
		{
			this.keyStartTime = System.currentTimeMillis();
			this.lastKey = cmd;

			this.keyPressTime = System.currentTimeMillis();
			firstPress = true;
		}

		// Integer.MAX_VALUE is not handled, but it has already replaced lastKey above, so the next
		// real key counts as a first press.
		if (cmd == Integer.MAX_VALUE)
			return false;

		// Up and down actions are reported as handled even when the repeat delay below skips the
		// scroll this time. Codes 0 to 999 are never mapped.
		if (cmd < 0 || cmd >= 1000)
		{
			if (GameUtil.mapGameAction(cmd) == 6)
				handled = true;
			else if (GameUtil.mapGameAction(cmd) == 1)
				handled = true;
		}

		// scrolling speeds up the longer a key is held
		int boost = (int)((System.currentTimeMillis() - this.keyStartTime) / 100L);
		// Boost is 1 plus held time in tenths of a second, capped at 4, so the repeat interval
		// falls from 150 ms to 75, 50 and then 37 ms; held for 250 ms gives boost 3 and a 50 ms
		// interval.
		boost++;
		if (boost > 4)
			boost = 4;

		if ((firstPress) || (System.currentTimeMillis() - this.keyPressTime > this.scrollDelay / boost))
		{
			if (cmd != Integer.MAX_VALUE)
			{
				if (cmd < 0 || cmd >= 1000)
				{
					if (GameUtil.mapGameAction(cmd) == 6)
					{
						scrollDown();
						handled = true;
					}
					else if (GameUtil.mapGameAction(cmd) == 1)
					{
						scrollUp();
						handled = true;
					}
				}

				// The repeat timer restarts after every step that passes the delay, whether or not
				// it scrolled.
				this.keyPressTime = System.currentTimeMillis();
			}

		}

		return handled;
	}

	public final int getInnerWidth()
	{
		return this.width - 2 * this.padding;
	}

	public final int getInnerHeight()
	{
		// Inner height also leaves 10 px beyond the two margins.
		return this.height - 2 * this.margin - 10;
	}

	public void setModel(PagedText newModel)
	{
		// The scroll is reset first so a new model never starts at an old offset; table mode is
		// cleared and only showContent turns it back on.
		resetScroll();
		this.model = newModel;
		this.tableRows = false;
	}

	/**
	 * Shows a model; with rows set, each line is drawn by the ScoreTable as a ranking row.
	 */
	public void showContent(PagedText newModel, boolean rows)
	{
		setModel(newModel);
		this.tableRows = rows;
	}

	public final void resetScroll()
	{
		this.scrollIndex = 0;
	}

	public final void scrollUp()
	{
		if (this.scrollIndex > 0)
			this.scrollIndex -= 1;
	}

	public void scrollDown()
	{
		// Scrolling continues while scrollIndex + visibleRows <= item count, so the last position
		// is count - visibleRows + 1, matching the scrollbar divisor; with 10 items and 6 rows,
		// scrollIndex stops at 5.
		if (this.scrollIndex + this.visibleRows < getItemCount() + 1)
			this.scrollIndex += 1;
	}

	public final int getType()
	{
		return 0;
	}

	public final boolean contains(int xJustClicked, int yJustClicked)
	{
		// Besides answering the hit test, a press scrolls through handleKey; a press exactly on
		// the midline falls in neither half and returns false.
		if ((xJustClicked >= this.posX) && (xJustClicked <= this.posX + getWidth()) && (yJustClicked < getPosY() + getHeight() / 2) && (yJustClicked >= getPosY()))
		{
			handleKey(1004);
			return true;
		}
		if ((xJustClicked >= this.posX) && (xJustClicked <= this.posX + getWidth()) && (yJustClicked > getPosY() + getHeight() / 2) && (yJustClicked <= getPosY() + getHeight()))
		{
			handleKey(1003);
			return true;
		}

		return false;
	}

	public final void release()
	{
		// The model's own clear runs before the reference is dropped.
		if (this.model != null)
			this.model.clear();
		this.model = null;
	}
}

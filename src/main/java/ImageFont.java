/*
 * A bitmap font drawn from one glyph sheet image. loadFont reads a glyph count, one width per
 * glyph and a row height from a resource, loads the sheet from the same name plus ".png", and
 * packs the widths into rows to find where each glyph sits in the sheet. Text becomes glyph
 * indices through the CharTable. drawText then draws each glyph by clipping Graphics to the
 * glyph's cell and drawing the whole sheet shifted so that glyph lands in the clip, with placement
 * chosen by the Settings orientation. Number, duration and clock formatters write indices right to
 * left into a static buffer ending at index 32, then draw or measure that range; the buffer and
 * counters are shared by every instance, so such calls must not overlap.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageFont {

	/**
	 * Pixel width of each glyph, indexed by the glyph byte read unsigned; its length is the glyph
	 * count from the font file and bounds every lookup below.
	 */
	public byte[] charWidths = null;
	public CharTable charMap = null;
	/**
	 * Height of one glyph row in the sheet, which is also the cell's size across the text
	 * direction.
	 */
	public byte rowHeight = 0;
	/**
	 * Replaced, not edited in place, by rotateImage and tintImage.
	 */
	public Image fontImage = null;
	/**
	 * Extra pixels added after each glyph's advance.
	 */
	public int spacing = 0;

	/**
	 * Stored as signed bytes; the drawing code recovers 0..255 with (256 + v) % 256.
	 */
	public byte[] xOffsets = null;
	public byte[] yOffsets = null;

	public ImageFont() {
	}

	/**
	 * Shares the source's arrays, CharTable and image rather than duplicating them.
	 */
	public ImageFont(ImageFont source) {
		copyFrom(source);
	}

	/**
	 * Rotation in degrees that fontImage currently has, compared with Settings.getRotation to
	 * decide whether to rotate again.
	 */
	public int lastAngle = 0;
	public final void updateRotation() {
		try {
			// Rotates only by the difference between wanted and current angle, kept in 0..359 by
			// adding 360: current 270 and wanted 90 gives (90 - 270 + 360) % 360 = 180. If
			// rotation throws, lastAngle stays stale, so drawGlyph tries again on the next glyph.
			fontImage = GameUtil.rotateImage(fontImage,
					(Settings.getRotation() - lastAngle + 360) % 360);
			lastAngle = Settings.getRotation();
		} catch (Exception ex) {
			return;
		}
	}

	public final void copyFrom(ImageFont source) {
		charMap = source.charMap;
		rowHeight = source.rowHeight;
		charWidths = source.charWidths;
		xOffsets = source.xOffsets;
		yOffsets = source.yOffsets;
		fontImage = source.fontImage;
		baseOffset = source.baseOffset;
		spacing = source.spacing;

		// lastAngle is copied before updateRotation so the shared image is turned only by whatever
		// rotation changed since the source last updated; with no change the delta is 0.
		lastAngle = source.lastAngle;
		updateRotation();
	}

	/**
	 * The font file holds a glyph count n, then n width bytes, then one row-height byte.
	 */
	public final void loadFont(String filename, CharTable cm, int spacing)
			throws IOException {
		InputStream fontdata = ResourceArchive.open(filename);

		int cw = fontdata.read();
		charWidths = new byte[cw];
		charMap = cm;

		for (int i = 0; i < cw; i++)
			charWidths[i] = (byte) fontdata.read();

		rowHeight = (byte) fontdata.read();
		this.spacing = spacing;
		InputStream sheet = ResourceArchive.open(filename + ".png");
		fontImage = Image.createImage(sheet);
		sheet.close();

		xOffsets = new byte[cw];
		yOffsets = new byte[cw];

		short currX = 0, currY = 0;
		// Packs glyphs left to right and wraps to a new row when the next width would pass the
		// image width. Offsets are stored as bytes: x offsets past 127 come back negative, and
		// getYOffset reads its offsets unsigned.
		for (int i = 0; i < cw; i++) {
			// Example with a 64-pixel-wide sheet and widths 30, 30, 10: glyphs sit at x 0 and 30,
			// then 60 + 10 = 70 passes 64, so the third glyph wraps to x 0 at y rowHeight.
			if ((currX + charWidths[i]) > fontImage.getWidth()) {
				currX = 0;
				currY++;
			}

			xOffsets[i] = (byte) currX;
			yOffsets[i] = (byte) (currY * rowHeight);

			currX += charWidths[i];
		}

		fontdata.close();

		// Must come after the packing loop, which needs the unrotated sheet width.
		updateRotation();
	}

	public ImageFont(String filename, CharTable cm, int spacing) throws IOException {
		loadFont(filename, cm, spacing);
	}

	/**
	 * The byte is read unsigned so indices 128 to 255 are valid; anything past the table gives
	 * width 0.
	 */
	public int getCharWidth(byte c) {
		if ((c & 0xff) >= charWidths.length)
			return 0;

		return charWidths[c & 0xff];
	}

	/**
	 * The full width is still used as the drawn cell size; only the pen advance is trimmed by
	 * baseOffset.
	 */
	public int getAdvance(byte c) {
		return getCharWidth(c) - baseOffset;
	}

	public int baseOffset = 0;

	public int getXOffset(byte c) {
		if ((c & 0xff) >= xOffsets.length)
			return 0;

		return xOffsets[c & 0xff];
	}

	public int getYOffset(byte c) {
		if ((c & 0xff) >= yOffsets.length)
			return 0;

		return yOffsets[c & 0xff] & 0xff;
	}

	/**
	 * Sums advance plus spacing per character and drops the trailing spacing: "ab" with widths 5
	 * and 6, spacing 1 and baseOffset 0 gives 6 + 7 - 1 = 12.
	 */
	public final int measureString(String s) {
		if (s == null || s.length() == 0)
			return 0;

		int len = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			len += getAdvance(mapChar(c)) + spacing;
		}

		len -= spacing;
		return len;
	}

	/**
	 * Walks digits from the least significant; zero and negative numbers measure as a single '0'
	 * with no spacing.
	 */
	public final int measureNumber(int num) {
		if (num <= 0)
			return getAdvance(mapChar('0'));

		int len = 0;
		while (num > 0) {
			byte c = mapChar((char) ('0' + num % 10));
			len += getAdvance(c) + spacing;
			num /= 10;
		}

		len -= spacing;
		return len;
	}

	public final int measureBytes(byte[] arr) {
		return measureByteRange(arr, 0, arr.length);
	}

	public final int measureByteRange(byte[] arr, int offset, int len) {
		if (arr == null || arr.length == 0)
			return 0;

		int t = 0;
		for (int i = 0; i < len; i++) {
			if (offset + i >= arr.length)
				break;
			int c2 = arr[offset + i];
			// Bytes above GameUtil.fadeStart are measured as spaces, matching how drawText renders
			// them.
			if ((c2 & 0xff) > GameUtil.fadeStart)
				c2 = mapChar(' ');

			t += getAdvance((byte) c2) + spacing;
		}

		t -= spacing;
		return t;
	}

	public final int measureChar(char c) {
		return getAdvance(mapChar(c));
	}

	/**
	 * Uses the full width rather than the advance, so baseOffset does not shorten this step.
	 */
	public final int getCharStep(byte c) {
		return getCharWidth(c) + spacing;
	}

	public final String bytesToString(byte[] arr) {
		return bytesToStringRange(arr, 0, arr.length);
	}

	public final String bytesToStringRange(byte[] arr, int offset, int len) {
		String s = "";
		for (int i = 0; i < len; i++) {
			if (offset + i >= arr.length)
				break;
			int c2 = arr[offset + i] & 0xff;
			// Skips glyph 0 and bytes above fadeStart, so neither shows up in the returned String.
			if (c2 > 0 && c2 <= GameUtil.fadeStart)
				s += mapByte(arr[offset + i]);
		}

		return s;
	}

	public final byte[] toBytes(String s) {
		byte[] arr = new byte[s.length()];

		encodeInto(s, arr);
		return arr;
	}

	public final int encodeIntoBuffer(String s) {
		return encodeInto(s, textbuffer);
	}

	/**
	 * Writes at most arr.length bytes but returns the full string length, so for strings longer
	 * than the 255-byte textbuffer the count exceeds what was written.
	 */
	public final int encodeInto(String s, byte[] arr) {
		if (s == null)
			return 0;

		for (int i = 0; i < s.length() && i < arr.length; i++)
			arr[i] = mapChar(s.charAt(i));

		return s.length();
	}

	// Writes the digits of num right to left, the last digit at textbuffer[offset].
	public final int formatInt(int num, int offset) {
		// Negative numbers take this branch too and render as "0".
		if (num <= 0) {
			digitsWritten = 1;
			textbuffer[offset - digitsWritten + 1] = mapChar('0');
			return digitsWritten;
		}

		digitsWritten = 0;
		// Example: 407 at offset 32 writes 7 at 32, 0 at 31 and 4 at 30 and returns 3, so the
		// digits start at 32 - 3 + 1 = 30.
		while (num > 0) {
			digit = num % 10;
			num /= 10;

			textbuffer[offset - digitsWritten] = mapChar((char) ('0' + digit));
			digitsWritten++;
		}

		return digitsWritten;
	}

	public final void drawInt(Graphics g, int num, int x, int y) {
		int len = formatInt(num, 32);

		int offset = 32 - len + 1;

		drawBytesClipped(g, textbuffer, offset, len, x, y, 10);
	}

	public final void drawString(Graphics g, String s, int x, int y) {
		int sLen = encodeIntoBuffer(s);

		drawBytesClipped(g, textbuffer, 0, sLen, x, y, 10);
	}

	public final void drawBytes(Graphics g, byte[] b, int x, int y) {
		if (b == null)
			return;

		drawBytesClipped(g, b, 0, b.length, x, y, 10);
	}

	public final void drawBytesClipped(Graphics g, byte[] bytes, int offset, int len,
			int xpos, int ypos, int NA) {
		g.getClipX();
		g.getClipWidth();
		g.getClipY();
		g.getClipHeight();

		drawText(g, bytes, offset, len, xpos, ypos);
	}

	// Shared scratch buffer; formatted numbers end at index 32 and grow leftwards.
	private static byte[] textbuffer = new byte[255];
	/**
	 * Per-call working state of drawText, drawGlyph and the formatters, static like textbuffer and
	 * so shared by every font.
	 */
	private static int srcIndex = 0;
	private static int bufLength = 0;
	private static int digitsWritten = 0;
	private static int digit = 0;
	private static int savedClipX = 0;
	private static int savedClipY = 0;
	private static int savedClipW = 0;
	private static int savedClipH = 0;
	/**
	 * Running pen position along the text, passed to drawGlyph as xOff; it falls below zero in
	 * orientation 3, whose advances are negative.
	 */
	private static int drawnWidth = 0;
	private static byte currentChar = 0;
	private static int index = 0;
	private static int drawX;
	private static int drawY;
	private static int drawH;
	private static int drawW;

	/**
	 * Always returns 0, so callers get widths from the measure methods. Bytes above fadeStart draw
	 * as spaces; bytes that are negative when signed but not above fadeStart are skipped with no
	 * advance.
	 */
	public final int drawText(Graphics g, byte[] bytes, int offset, int len,
			int xbase, int ybase) {
		if (bytes == null)
			return 0;

		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipW = g.getClipWidth();
		savedClipH = g.getClipHeight();

		drawnWidth = 0;
		srcIndex = 0;
		currentChar = 0;

		for (index = 0; index < len; index++) {
			srcIndex = offset + index;
			currentChar = bytes[srcIndex];
			if ((currentChar & 0xff) > GameUtil.fadeStart) {
				drawnWidth += drawGlyph(mapChar(' '), xbase, ybase + 0, g,
						savedClipX, savedClipY, savedClipW, savedClipH,
						drawnWidth);
				continue;
			} else if (srcIndex < bytes.length) {
				if (currentChar >= 0)
					drawnWidth += drawGlyph((byte) currentChar, xbase,
							ybase + 0, g, savedClipX, savedClipY, savedClipW,
							savedClipH, drawnWidth);
			}
		}
		// Each glyph narrowed the clip to its own cell, so the caller's clip is put back here.
		g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
		return 0;
	}

	// Clips to a single glyph cell for the current screen orientation and draws it;
	// returns the signed advance along the text direction.
	private int drawGlyph(byte ch, int x, int y, Graphics g, int clipX,
			int clipY, int clipW, int clipH, int xOff) {
		// Every glyph is shifted one pixel right and down before orientation is applied.
		x += 1;
		y += 1;

		// Rotation is checked per glyph, so a setting change mid-string takes effect at once.
		if (lastAngle != Settings.getRotation())
			updateRotation();

		drawX = x + xOff;
		// drawH starts as the glyph width and drawW as the row height; in orientations 0 and 2
		// they serve as clip width and height respectively, as the setClip below shows.
		drawH = getCharWidth(ch);
		drawY = y;
		drawW = rowHeight;

		// In odd orientations text runs vertically, so drawX holds the cell's screen y and drawY
		// its screen x, and each is trimmed against the matching clip axis.
		if (Settings.getOrientation() % 2 == 1) {
			if (Settings.getOrientation() == 1) {
				drawY = x - drawW;
				drawX = (y + xOff);
			} else {
				drawY = x;
				drawX = y + xOff - drawH;
			}
			// setClip replaces the clip outright, so the cell is trimmed to the caller's clip here
			// to keep glyphs from painting outside it.
			if (drawX < clipY) {
				drawH -= (clipY - drawX);
				drawX = clipY;
				if (drawH < 0)
					drawH = 0;
			}

			if (drawY < clipX) {
				drawW -= (clipX - drawY);
				drawY = clipX;
				if (drawW < 0)
					drawW = 0;
			}

			if (drawY + drawW > clipX + clipW)
				drawW = -drawY + (clipX + clipW);

			if (drawX + drawH > clipY + clipH)
				drawH = -drawX + (clipY + clipH);
		}

		if (Settings.getOrientation() == 1) {
			g.setClip(drawY, drawX, drawW, drawH);

			// Anchor 16 | 8 is TOP | RIGHT. The sheet is rotated, so the glyph's sheet y offset
			// moves it along screen x and its x offset along screen y; a stored -56 becomes (256 -
			// 56) % 256 = 200.
			g.drawImage(fontImage, x + getYOffset(ch), y
					- ((256 + getXOffset(ch)) % 256) + xOff, 16 | 8);

			return getAdvance(ch) + spacing;
		} else if (Settings.getOrientation() == 3) {
			g.setClip(drawY, drawX, drawW, drawH);
			g.drawImage(fontImage, x - getYOffset(ch), y
					+ ((256 + getXOffset(ch)) % 256) + xOff, 32 | 4);

			// The negative advance makes drawnWidth shrink, so the next glyph is placed further up
			// the screen.
			return -(getAdvance(ch) + spacing);
		} else {
			if (drawX < clipX) {
				drawH -= (clipX - drawX);
				drawX = clipX;
				if (drawH < 0)
					drawH = 0;
			}

			if (drawY < clipY) {
				drawW -= (clipY - drawY);
				drawY = clipY;
				if (drawW < 0)
					drawW = 0;
			}

			if (drawX + drawH > clipX + clipW)
				drawH = -drawX + (clipX + clipW);

			if (drawY + drawW > clipY + clipH)
				drawW = -drawY + (clipY + clipH);

			g.setClip(drawX, drawY, drawH, drawW);
			// Anchor 16 | 4 is TOP | LEFT; shifting the sheet left by the glyph's x offset and up
			// by its y offset puts that glyph's cell at (x + xOff, y).
			g.drawImage(fontImage, x - ((256 + getXOffset(ch)) % 256) + xOff, y
					- getYOffset(ch) - 0, 16 | 4);
		}

		return getAdvance(ch) + spacing;
	}

	/**
	 * Indices 128 to 255 become negative bytes, which the lookups above read back unsigned.
	 */
	public byte mapChar(char c) {
		return (byte) charMap.indexOf(c);
	}

	public final char mapByte(byte c) {
		return charMap.charAt(c);
	}

	/**
	 * Fully transparent pixels become 0. Without colorOnly every other pixel becomes color, alpha
	 * included; with colorOnly opaque white becomes color, opaque black becomes transparent and
	 * the rest stay.
	 */
	public final void tintImage(int color, boolean colorOnly) {
		int[] pixels = new int[fontImage.getWidth() * fontImage.getHeight()];

		fontImage.getRGB(pixels, 0, fontImage.getWidth(), 0, 0, fontImage
				.getWidth(), fontImage.getHeight());
		for (int c = 0; c < pixels.length; c++) {
			if ((pixels[c] & 0xff000000) == 0) {
				pixels[c] = 0;
				continue;
			}

			if (!colorOnly) {
				pixels[c] = color;
			} else if (pixels[c] == 0xffffffff) {
				pixels[c] = color;
			} else if (pixels[c] == 0xff000000)
				pixels[c] = 0;
		}

		// The new image is built from the already rotated pixels, so lastAngle stays valid.
		fontImage = Image.createRGBImage(pixels, fontImage.getWidth(), fontImage
				.getHeight(), true);
	}

	/**
	 * Splits seconds into minutes 0..59, hours 0..23 and whole days, then builds the text from the
	 * right starting with the last of the three unit glyphs from GameUtil.getGlyph(170). Example:
	 * 3725 gives 62 minutes, so mins 2 and hrs 1, which reads "1", glyph[1], " ", "02", glyph[2].
	 */
	public final void drawDuration(Graphics g, int dSecs, int x, int y) {
		int mins = (dSecs / (60)) % 60;
		int hrs = ((dSecs / (60)) / 60) % 24;
		int days = (((dSecs / (60)) / 60) / 24);

		byte[] glyph = GameUtil.getGlyph(170);

		bufLength = 0;
		textbuffer[32 - bufLength] = glyph[2];
		bufLength++;

		// Under a minute, and any negative input, writes '1' and then '<' leftwards, so it reads
		// "<1" before the unit.
		if (mins > 0 || hrs > 0 || days > 0) {
			digitsWritten = formatInt(mins, 32 - bufLength);
			bufLength += digitsWritten;

			// Minutes are padded to two digits; hours and days are not.
			if (digitsWritten < 2) {
				if (digitsWritten < 1) {
					textbuffer[32 - bufLength] = mapChar('0');
					bufLength++;
				}

				textbuffer[32 - bufLength] = mapChar('0');
				bufLength++;
			}

		} else {
			textbuffer[32 - bufLength] = mapChar('1');
			bufLength++;
			textbuffer[32 - bufLength] = mapChar('<');
			bufLength++;
		}

		if (hrs > 0 || days > 0) {
			textbuffer[32 - bufLength] = mapChar(' ');
			bufLength++;

			textbuffer[32 - bufLength] = glyph[1];
			bufLength++;

			digitsWritten = formatInt(hrs, 32 - bufLength);
			bufLength += digitsWritten;
		}

		if (days > 0) {
			textbuffer[32 - bufLength] = mapChar(' ');
			bufLength++;

			textbuffer[32 - bufLength] = glyph[0];
			bufLength++;

			digitsWritten = formatInt(days, 32 - bufLength);
			bufLength += digitsWritten;
		}

		int offset = 32 - bufLength + 1;
		drawBytesClipped(g, textbuffer, offset, bufLength, x, y, 10);
	}

	/**
	 * Divides by 1000 for seconds and by 10 for hundredths, giving MM:SS.cc with minutes uncapped:
	 * 83450 gives ctrVal 45, secs 23 and mins 1, which reads "01:23.45".
	 */
	public final void drawClock(Graphics g, long tenthMSecs, int x, int y) {
		int ctrVal = (int) (((tenthMSecs / 10) % 100));
		int mins = (int) ((tenthMSecs / 1000) / 60);
		int secs = (int) ((tenthMSecs / 1000) % 60);

		bufLength = 0;

		int offset = 32 - formatInt(ctrVal, 32) + 1;
		// Recovers formatInt's digit count from the start offset, since that count was not kept.
		bufLength = 32 - offset + 1;
		if (bufLength < 2) {
			if (bufLength < 1) {
				textbuffer[32 - bufLength] = mapChar('0');
				bufLength++;
			}
			textbuffer[32 - bufLength] = mapChar('0');
			bufLength++;
		}

		textbuffer[32 - bufLength] = mapChar('.');
		bufLength++;

		digitsWritten = formatInt(secs, 32 - bufLength);
		bufLength += digitsWritten;
		if (digitsWritten < 2) {
			if (digitsWritten < 1) {
				textbuffer[32 - bufLength] = mapChar('0');
				bufLength++;
			}
			textbuffer[32 - bufLength] = mapChar('0');
			bufLength++;
		}

		textbuffer[32 - bufLength] = mapChar(':');
		bufLength++;

		digitsWritten = formatInt(mins, 32 - bufLength);
		bufLength += digitsWritten;

		if (digitsWritten < 2) {
			if (digitsWritten < 1) {
				textbuffer[32 - bufLength] = mapChar('0');
				bufLength++;
			}
			textbuffer[32 - bufLength] = mapChar('0');
			bufLength++;
		}

		offset = 32 - bufLength + 1;

		drawBytesClipped(g, textbuffer, offset, bufLength, x, y, 10);
	}

	/**
	 * Repeats drawDuration's build steps exactly and measures instead of drawing; the two must
	 * change together or widths will not match the drawn text.
	 */
	public final int measureDuration(int dSecs) {
		int mins = (dSecs / (60)) % 60;
		int hrs = ((dSecs / (60)) / 60) % 24;
		int days = (((dSecs / (60)) / 60) / 24);

		byte[] gls = GameUtil.getGlyph(170);

		bufLength = 0;
		textbuffer[32 - bufLength] = gls[2];
		bufLength++;

		if (mins > 0 || hrs > 0 || days > 0) {
			digitsWritten = formatInt(mins, 32 - bufLength);
			bufLength += digitsWritten;

			if (digitsWritten < 2) {
				if (digitsWritten < 1) {
					textbuffer[32 - bufLength] = mapChar('0');
					bufLength++;
				}

				textbuffer[32 - bufLength] = mapChar('0');
				bufLength++;
			}
		} else {
			textbuffer[32 - bufLength] = mapChar('1');
			bufLength++;
			textbuffer[32 - bufLength] = mapChar('<');
			bufLength++;
		}

		if (hrs > 0 || days > 0) {
			textbuffer[32 - bufLength] = mapChar(' ');
			bufLength++;

			textbuffer[32 - bufLength] = gls[1];
			bufLength++;

			digitsWritten = formatInt(hrs, 32 - bufLength);
			bufLength += digitsWritten;
		}

		if (days > 0) {
			textbuffer[32 - bufLength] = mapChar(' ');
			bufLength++;

			textbuffer[32 - bufLength] = gls[0];
			bufLength++;

			digitsWritten = formatInt(days, 32 - bufLength);
			bufLength += digitsWritten;
		}

		int offset = 32 - bufLength + 1;
		return measureByteRange(textbuffer, offset, bufLength);
	}

	/**
	 * Mirrors drawClock's build steps; keep them in step with it.
	 */
	public final int measureClock(long tms) {
		int ctrVal = (int) (((tms / 10) % 100));
		int mins = (int) ((tms / 1000) / 60);
		int secs = (int) ((tms / 1000) % 60);

		bufLength = 0;

		int offset = 32 - formatInt(ctrVal, 32) + 1;
		bufLength = 32 - offset + 1;
		if (bufLength < 2) {
			if (bufLength < 1) {
				textbuffer[32 - bufLength] = mapChar('0');
				bufLength++;
			}
			textbuffer[32 - bufLength] = mapChar('0');
			bufLength++;
		}

		textbuffer[32 - bufLength] = mapChar('.');
		bufLength++;

		digitsWritten = formatInt(secs, 32 - bufLength);
		bufLength += digitsWritten;
		if (digitsWritten < 2) {
			if (digitsWritten < 1) {
				textbuffer[32 - bufLength] = mapChar('0');
				bufLength++;
			}
			textbuffer[32 - bufLength] = mapChar('0');
			bufLength++;
		}

		textbuffer[32 - bufLength] = mapChar(':');
		bufLength++;

		digitsWritten = formatInt(mins, 32 - bufLength);
		bufLength += digitsWritten;

		if (digitsWritten < 2) {
			if (digitsWritten < 1) {
				textbuffer[32 - bufLength] = mapChar('0');
				bufLength++;
			}
			textbuffer[32 - bufLength] = mapChar('0');
			bufLength++;

		}
		offset = 32 - bufLength + 1;
		return measureByteRange(textbuffer, offset, bufLength);
	}

	/**
	 * Formats the absolute value and prefixes '+' for zero or positive, '-' for negative.
	 * Hundredths drop a trailing zero: ctrVal 50 shows ".5", 7 shows ".07" and 0 shows ".0".
	 * Example: -65300 gives ctrVal 30, secs 5 and mins 1, which reads "-01:05.3".
	 */
	public final void drawSignedClock(Graphics g, long tmsecs, int x, int y) {
		long time = tmsecs < 0 ? -tmsecs : tmsecs;
		int ctrVal = (int) (((time / 10) % 100));
		int mins = (int) ((time / 1000) / 60);
		int secs = (int) ((time / 1000) % 60);

		bufLength = 0;

		if (ctrVal % 10 > 0)
			bufLength = formatInt(ctrVal % 10, 32);

		bufLength += formatInt(ctrVal / 10, 32 - bufLength);

		if (bufLength < 1) {
			textbuffer[32 - bufLength] = mapChar('0');
			bufLength++;
		}

		textbuffer[32 - bufLength] = mapChar('.');
		bufLength++;

		digitsWritten = formatInt(secs, 32 - bufLength);
		bufLength += digitsWritten;

		// Seconds are padded to two digits only when a minutes field follows.
		if (digitsWritten < 2 && mins > 0) {
			if (digitsWritten < 1) {
				textbuffer[32 - bufLength] = mapChar('0');
				bufLength++;
			}
			textbuffer[32 - bufLength] = mapChar('0');
			bufLength++;
		}

		if (mins > 0) {
			textbuffer[32 - bufLength] = mapChar(':');
			bufLength++;

			digitsWritten = formatInt(mins, 32 - bufLength);
			bufLength += digitsWritten;

			if (digitsWritten < 2) {
				textbuffer[32 - bufLength] = mapChar('0');
				bufLength++;
			}
		}

		textbuffer[32 - bufLength] = tmsecs >= 0 ? mapChar('+')
				: mapChar('-');

		bufLength++;

		int offset = 32 - bufLength + 1;
		drawBytesClipped(g, textbuffer, offset, bufLength, x, y, 10);
	}

	/**
	 * Mirrors drawSignedClock's build steps; keep them in step with it.
	 */
	public final int measureSignedClock(long tmsecs) {
		long time = tmsecs < 0 ? -tmsecs : tmsecs;
		int ctrVal = (int) (((time / 10) % 100));
		int mins = (int) ((time / 1000) / 60);
		int secs = (int) ((time / 1000) % 60);

		bufLength = 0;

		if (ctrVal % 10 > 0)
			bufLength = formatInt(ctrVal % 10, 32);

		bufLength += formatInt(ctrVal / 10, 32 - bufLength);

		if (bufLength < 1) {
			textbuffer[32 - bufLength] = mapChar('0');
			bufLength++;
		}

		textbuffer[32 - bufLength] = mapChar('.');
		bufLength++;

		digitsWritten = formatInt(secs, 32 - bufLength);
		bufLength += digitsWritten;

		if (digitsWritten < 2 && mins > 0) {
			if (digitsWritten < 1) {
				textbuffer[32 - bufLength] = mapChar('0');
				bufLength++;
			}
			textbuffer[32 - bufLength] = mapChar('0');
			bufLength++;
		}

		if (mins > 0) {
			textbuffer[32 - bufLength] = mapChar(':');
			bufLength++;

			digitsWritten = formatInt(mins, 32 - bufLength);
			bufLength += digitsWritten;

			if (digitsWritten < 2) {
				textbuffer[32 - bufLength] = mapChar('0');
				bufLength++;
			}
		}

		textbuffer[32 - bufLength] = tmsecs >= 0 ? mapChar('+')
				: mapChar('-');
		bufLength++;

		int offset = 32 - bufLength + 1;
		return measureByteRange(textbuffer, offset, bufLength);
	}
}

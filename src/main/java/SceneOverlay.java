/*
 * Shows queued dialog messages in a panel that grows out of a small animated figure, optionally
 * over a black garage backdrop or a 3D scene. All state is static. enqueue adds text ids to a
 * 15-slot ring buffer, and the head item is loaded as a DialogLoader into the board that draws the
 * panel. update advances the panel's growth, the figure's walk and a FlameEffect transition, and
 * draw paints them. handleKey, or a tap outside the panel, moves on to the next message. draw and
 * update do nothing unless a message is pending, a transition runs or the overlay is visible, and
 * assets load on first need.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Transform;

public final class SceneOverlay
{
    /**
     * Slot 0 holds the figure's sprite sheet and slot 1 its mirror image, which is used for frames
     * facing the other way.
     */
    private static Image[] images;
    private static boolean loaded;
    /**
     * Widths of the six strips in the sprite sheet. Each offset below is the sum of the widths
     * before it, e.g. 0 + 24 + 14 = 38 for strip 2.
     */
    private static byte[] tileWidths;
    private static byte[] tileOffsets;
    private static int tileTypeCount;
    /**
     * Per-frame durations in seconds, indexed the same way as sequences.
     */
    private static float[][] durations;
    /**
     * Animation sequences of strip numbers. A value of tileTypeCount or more, e.g. 7, draws strip
     * 7 % 6 = 1 from the mirrored image.
     */
    private static int[][] sequences;
    /**
     * Pixels moved per frame, subtracted from posX, so positive values walk left and negative ones
     * walk right.
     */
    private static int[][] speeds;
    private static int seqIndex;
    private static int frameIndex;
    private static float elapsed;
    private static float frameElapsed;
    private static float posX;
    private static float posY;
    private static Board board;
    private static int panelWidth;
    private static int panelTop;
    /**
     * Panel scale, running from 0.3 up to 1; key input is ignored until it reaches 1.
     */
    private static float showProgress;
    /**
     * Share of the panel width placed left of the screen centre; each new message flips it between
     * 0.3 and 0.7.
     */
    private static float layoutRatio;
    private static boolean hasPending;
    /**
     * Ring buffer of text ids. queueHead is the message on show and queueCount is how many are
     * held.
     */
    private static int[] queue;
    private static int queueCount;
    private static int queueHead;
    private static boolean visible;
    private static boolean backgroundShown;
    private static boolean refreshNeeded;
    /**
     * When set, emptying the queue starts the closing transition.
     */
    private static boolean closeAfterQueue;
    private static Image garageImage;
    private static ModelBase modelScene;
    private static TexturedQuad altScene;
    private static Transform sceneTransform;
    private static Background background;
    /**
     * Set when unload is requested while messages remain, so the last dismissal does the unload.
     */
    private static boolean closing;

    private static void loadAssets()
    {
        if (SceneOverlay.loaded)
        {
            return;
        }
        // A failed image load leaves loaded false, so the next draw, update or enqueue tries
        // again.
        try
        {
            SceneOverlay.images[0] = Image.createImage(ResourceArchive.open("/images/bob_full.png"));
            SceneOverlay.images[1] = GameUtil.mirrorImage(SceneOverlay.images[0]);
            SceneOverlay.garageImage = Image.createImage(ResourceArchive.open("/images/garage.png"));
            // The figure starts 8 pixels left of the screen centre.
            SceneOverlay.posX = (float)(GameUtil.viewWidth / 2 - 8);
            // The board is created at full panel size; drawPanel resizes it every frame.
            SceneOverlay.board = new Board(SceneOverlay.panelWidth, SceneOverlay.panelTop);
            SceneOverlay.loaded = true;
            (SceneOverlay.background = new Background()).setColor(0);
        }
        catch (IOException ex)
        {
        }
    }

    private static boolean isLoaded()
    {
        return SceneOverlay.loaded;
    }

    /**
     * Checked only by handlePointer; every enqueue sets it back to true.
     */
    private static boolean dismissable = true;

    public static void setBackgroundShown(final boolean backgroundShown)
    {
        SceneOverlay.backgroundShown = backgroundShown;
    }

    /**
     * False keeps a tap outside the panel from advancing the message just queued; the next
     * enqueue makes messages dismissable again.
     */
    public static void setDismissable(final boolean dismissable)
    {
        SceneOverlay.dismissable = dismissable;
    }

    public static void startRefresh()
    {
        // Starts a ten-frame FlameEffect transition in mode 1; update steps it until it finishes.
        FlameEffect.setMaxFrames(10);
        FlameEffect.setMode((byte)1);
        SceneOverlay.refreshNeeded = true;
    }

    public static void requestClose()
    {
        SceneOverlay.closeAfterQueue = true;
    }

    private static void resetToMenu()
    {
        // Runs the transition in mode 2 and clears the close request, so it fires only once.
        FlameEffect.setMode((byte)2);
        SceneOverlay.refreshNeeded = true;
        SceneOverlay.closeAfterQueue = false;
    }

    private static void drawTile(final Graphics graphics, final int x, final int y)
    {
        Image image;
        int imageX;
        // frames past the tile count use the mirrored image
        if (SceneOverlay.sequences[SceneOverlay.seqIndex][SceneOverlay.frameIndex] < SceneOverlay.tileOffsets.length)
        {
            // Tile value f picks strip f from the normal image: the clip is that strip's width and
            // the image is shifted left by its offset so the strip lands at x. For f = 2 the clip
            // is 19 pixels wide and the image is drawn at x - 38.
            graphics.setClip(x, y, SceneOverlay.tileWidths[SceneOverlay.sequences[SceneOverlay.seqIndex][SceneOverlay.frameIndex]], SceneOverlay.images[0].getHeight());
            image = SceneOverlay.images[0];
            imageX = x - SceneOverlay.tileOffsets[SceneOverlay.sequences[SceneOverlay.seqIndex][SceneOverlay.frameIndex]];
        }
        else
        {
            // Mirrored strips end at x + 16. For f = 7, strip 1 is 14 wide at offset 24, so the
            // clip starts at x + 2 and the mirrored strip spans x + 2 to x + 16.
            graphics.setClip(16 + x - SceneOverlay.tileWidths[SceneOverlay.sequences[SceneOverlay.seqIndex][SceneOverlay.frameIndex] % SceneOverlay.tileOffsets.length], y, SceneOverlay.tileWidths[SceneOverlay.sequences[SceneOverlay.seqIndex][SceneOverlay.frameIndex] % SceneOverlay.tileOffsets.length], SceneOverlay.images[0].getHeight());
            image = SceneOverlay.images[1];
            imageX = 16 + x - SceneOverlay.images[1].getWidth() + SceneOverlay.tileOffsets[SceneOverlay.sequences[SceneOverlay.seqIndex][SceneOverlay.frameIndex] % SceneOverlay.tileOffsets.length];
        }
        graphics.drawImage(image, imageX, y, 20);
        // The clip is reset to the whole view for the drawing that follows.
        graphics.setClip(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
    }

    /**
     * width and height are the panel size already scaled by showProgress. The panel is centred on
     * layoutRatio of its width and kept at least 10 pixels inside both side edges and no higher
     * than y = -10.
     */
    private static void drawPanel(final Graphics graphics, final int width, final int height)
    {
        final float figureRatio = SceneOverlay.posX / GameUtil.viewWidth;
        // With a 240-pixel view and the 120-pixel panel, ratio 0.3 puts the left edge at 84 and
        // ratio 0.7 at 36, before the edge clamps.
        int panelX = (int)(GameUtil.viewWidth / 2 - SceneOverlay.panelWidth * SceneOverlay.layoutRatio);
        // The panel rises as showProgress grows: its top is (panelTop + 20) * showProgress + 10
        // pixels above posY.
        int panelY = (int)(SceneOverlay.posY - (SceneOverlay.panelTop + 20) * SceneOverlay.showProgress - 10.0f);
        if (panelY < -10)
        {
            panelY = -10;
        }
        if (panelX < 10)
        {
            panelX = 10;
        }
        if (panelX + SceneOverlay.panelWidth > GameUtil.viewWidth - 10)
        {
            panelX = GameUtil.viewWidth - SceneOverlay.panelWidth - 10;
        }
        SceneOverlay.board.resize(width, height);
        SceneOverlay.board.paint(graphics, panelX, panelY);
        // No connector is drawn unless the figure's top, 7 pixels above posY, lies below the
        // panel's bottom row.
        if ((int)SceneOverlay.posY - 7 <= panelY + height - 1)
        {
            return;
        }
        // lines from the figure down to the bottom edge of the panel
        final int lineCount = (int)(SceneOverlay.showProgress * 20.0f);
        for (int i = 0; i < lineCount; ++i)
        {
            graphics.setColor(15921906);
            // The start point moves from the figure toward the panel's centre by up to 24 pixels,
            // and by less as the figure nears the right edge.
            graphics.drawLine((int)(SceneOverlay.posX + (1.0f - figureRatio) * 24.0f * ((float)(panelX + SceneOverlay.panelWidth / 2) / GameUtil.viewWidth)), (int)SceneOverlay.posY - 7, panelX + (int)(figureRatio * width) + i - lineCount / 2, panelY + height - 1);
        }
        graphics.setColor(5000268);
        graphics.drawLine((int)(SceneOverlay.posX + (1.0f - figureRatio) * 24.0f * ((float)(panelX + SceneOverlay.panelWidth / 2) / GameUtil.viewWidth)), (int)SceneOverlay.posY - 7, panelX + (int)(figureRatio * width) - lineCount / 2, panelY + height - 1);
        graphics.drawLine((int)(SceneOverlay.posX + (1.0f - figureRatio) * 24.0f * ((float)(panelX + SceneOverlay.panelWidth / 2) / GameUtil.viewWidth)), (int)SceneOverlay.posY - 7, panelX + (int)(figureRatio * width) + lineCount / 2, panelY + height - 1);
    }

    public static boolean isVisible()
    {
        return SceneOverlay.visible;
    }

    public static void setVisible(final boolean visible)
    {
        SceneOverlay.visible = visible;
    }

    public static boolean isBackgroundShown()
    {
        return SceneOverlay.backgroundShown;
    }

    private static void drawBackdrop(final Graphics graphics)
    {
        // A 3D scene replaces the backdrop; renderScene draws that scene instead.
        if (SceneOverlay.modelScene != null || SceneOverlay.altScene != null)
        {
            return;
        }
        graphics.setColor(0);
        // Clears the whole clip to black before the garage image is centred on it.
        graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.drawImage(SceneOverlay.garageImage, (GameUtil.viewWidth - SceneOverlay.garageImage.getWidth()) / 2, (GameUtil.viewHeight - SceneOverlay.garageImage.getHeight()) / 2, 20);
    }

    public static void renderScene()
    {
        // modelScene takes precedence over altScene, and either is drawn onto a renderer cleared
        // with the background.
        if (SceneOverlay.modelScene != null)
        {
            KORa.m_pCanvas.renderer.clear(SceneOverlay.background);
            KORa.m_pCanvas.renderer.render(SceneOverlay.modelScene.mesh, SceneOverlay.sceneTransform);
        }
        else if (SceneOverlay.altScene != null)
        {
            KORa.m_pCanvas.renderer.clear(SceneOverlay.background);
            SceneOverlay.altScene.render(KORa.m_pCanvas.renderer, SceneOverlay.sceneTransform);
        }
    }

    public static void draw(final Graphics graphics)
    {
        if (!isActive() && !isVisible())
        {
            return;
        }
        if (!isLoaded())
        {
            loadAssets();
        }
        if (isBackgroundShown())
        {
            drawBackdrop(graphics);
        }
        // The figure sits a quarter of its height above the vertical centre, lifted if needed to
        // keep a 4-pixel bottom margin; view height 320 with image height 64 gives 144.
        SceneOverlay.posY = GameUtil.viewHeight / 2.0f - SceneOverlay.images[0].getHeight() / 4.0f;
        if (SceneOverlay.posY + SceneOverlay.images[0].getHeight() + 4.0f > GameUtil.viewHeight)
        {
            SceneOverlay.posY = (float)(GameUtil.viewHeight - SceneOverlay.images[0].getHeight() - 4);
        }
        // The panel comes first, the figure is drawn over it, and the transition goes on top of
        // both.
        drawPanel(graphics, (int)(SceneOverlay.showProgress * SceneOverlay.panelWidth), (int)(SceneOverlay.showProgress * SceneOverlay.panelTop));
        drawTile(graphics, (int)SceneOverlay.posX, (int)SceneOverlay.posY);
        if (SceneOverlay.refreshNeeded)
        {
            FlameEffect.render(graphics, 0, 0);
        }
    }

    public static void unload()
    {
        // With messages still queued, unloading is put off: closing makes handleKey call unload
        // once the last message is dismissed.
        if (getQueueCount() > 0)
        {
            SceneOverlay.closing = true;
            return;
        }
        SceneOverlay.loaded = false;
        SceneOverlay.images[0] = null;
        SceneOverlay.images[1] = null;
        SceneOverlay.garageImage = null;
        SceneOverlay.altScene = null;
        SceneOverlay.background = null;
        // The board is released but not cleared, and loadAssets builds a new one on the next load.
        if (SceneOverlay.board != null)
        {
            SceneOverlay.board.release();
        }
        FlameEffect.release();
        SceneOverlay.closing = false;
        System.gc();
    }

    public static int getQueueCount()
    {
        return SceneOverlay.queueCount;
    }

    /**
     * dt is elapsed time in seconds. The panel opens at twice the rate of dt, so from 0.3 it fills
     * in 0.35 s, and only then does its text become visible. Halfway through a frame the figure
     * moves by that frame's speed. Reaching either limit, 30% or 70% of the width, clamps it and
     * picks a random new sequence.
     */
    public static void update(final float dt)
    {
        if (!isActive() && !isVisible())
        {
            return;
        }
        if (!isLoaded())
        {
            loadAssets();
        }
        if (SceneOverlay.refreshNeeded)
        {
            // When the transition finishes with nothing pending, the overlay hides and releases
            // the effect.
            FlameEffect.step();
            if (FlameEffect.isFinished())
            {
                SceneOverlay.refreshNeeded = false;
                if (!isActive())
                {
                    setVisible(false);
                    FlameEffect.release();
                }
            }
        }
        SceneOverlay.elapsed += dt;
        SceneOverlay.frameElapsed += dt;
        if (SceneOverlay.showProgress < 1.0f)
        {
            SceneOverlay.showProgress += dt * 2.0f;
            if (SceneOverlay.showProgress >= 1.0f)
            {
                SceneOverlay.board.setFlagged(true);
                SceneOverlay.showProgress = 1.0f;
            }
        }
        if (SceneOverlay.frameElapsed > SceneOverlay.durations[SceneOverlay.seqIndex][SceneOverlay.frameIndex] / 2.0f)
        {
            // Movement grows with the time since the last step. Sequence 0, with speed 5 and 0.15
            // s frames, moves 5 * 0.08 / 0.15 ≈ 2.7 pixels left after 0.08 s.
            SceneOverlay.posX -= SceneOverlay.speeds[SceneOverlay.seqIndex][SceneOverlay.frameIndex] * SceneOverlay.frameElapsed / SceneOverlay.durations[SceneOverlay.seqIndex][SceneOverlay.frameIndex];
            if (SceneOverlay.posX < (int)(GameUtil.viewWidth * 0.3f))
            {
                SceneOverlay.seqIndex = KORa.rand.nextInt(SceneOverlay.sequences.length);
                SceneOverlay.frameIndex = 0;
                SceneOverlay.posX = (float)(int)(GameUtil.viewWidth * 0.3f);
            }
            else if (SceneOverlay.posX > (int)(GameUtil.viewWidth * 0.7f - 16.0f))
            {
                SceneOverlay.seqIndex = KORa.rand.nextInt(SceneOverlay.sequences.length);
                SceneOverlay.frameIndex = 0;
                SceneOverlay.posX = (float)(int)(GameUtil.viewWidth * 0.7f - 16.0f);
            }
            SceneOverlay.frameElapsed = 0.0f;
        }
        // After the last frame of a sequence a random sequence starts, so walking and standing
        // alternate at random.
        if (SceneOverlay.elapsed > SceneOverlay.durations[SceneOverlay.seqIndex][SceneOverlay.frameIndex])
        {
            SceneOverlay.elapsed = 0.0f;
            SceneOverlay.frameElapsed = 0.0f;
            ++SceneOverlay.frameIndex;
            if (SceneOverlay.frameIndex >= SceneOverlay.sequences[SceneOverlay.seqIndex].length)
            {
                SceneOverlay.seqIndex = KORa.rand.nextInt(SceneOverlay.sequences.length);
                SceneOverlay.frameIndex = 0;
            }
        }
    }

    private static int peekQueue()
    {
        return SceneOverlay.queue[SceneOverlay.queueHead];
    }

    private static void setScene(final ModelBase modelScene, final Transform sceneTransform)
    {
        SceneOverlay.modelScene = modelScene;
        SceneOverlay.sceneTransform = sceneTransform;
    }

    public static void show(final int textId, final ModelBase modelBase, final Transform transform)
    {
        // Order matters here: enqueue clears the scene fields, so setScene must come second.
        enqueue(textId);
        setScene(modelBase, transform);
    }

    public static void enqueue(final int textId)
    {
        // Each enqueue allows dismissal again, clears any 3D scene and turns the backdrop on.
        SceneOverlay.dismissable = true;
        if (!isLoaded())
        {
            loadAssets();
        }
        SceneOverlay.modelScene = null;
        SceneOverlay.altScene = null;
        SceneOverlay.sceneTransform = null;
        setBackgroundShown(true);
        // A full queue of 15 drops the id without notice, though the changes above still apply.
        if (SceneOverlay.queueCount == SceneOverlay.queue.length)
        {
            return;
        }
        // New ids go into the slot after the last one held, wrapping round: head 13 with 3 held
        // writes slot 1.
        SceneOverlay.queue[(SceneOverlay.queueHead + SceneOverlay.queueCount) % SceneOverlay.queue.length] = textId;
        // Only a first message is loaded here; later ones wait until handleKey reaches them.
        if (SceneOverlay.queueCount == 0)
        {
            // The text wraps 12 pixels narrower than the panel, 108 at the default width, and the
            // panel grows again from 0.3.
            SceneOverlay.board.setModel(new DialogLoader(SceneOverlay.panelWidth - 12, peekQueue()));
            SceneOverlay.board.setFlagged(false);
            SceneOverlay.showProgress = 0.3f;
            // alternate the panel between the left and right side
            if (SceneOverlay.layoutRatio == 0.3f)
            {
                // Exact float comparison works because layoutRatio is only ever assigned the
                // literals 0.3f and 0.7f.
                SceneOverlay.layoutRatio = 0.7f;
            }
            else if (SceneOverlay.layoutRatio == 0.7f)
            {
                SceneOverlay.layoutRatio = 0.3f;
            }
        }
        ++SceneOverlay.queueCount;
        SceneOverlay.hasPending = true;
    }

    private static void dequeue()
    {
        // An empty queue is left as it is, so extra calls have no effect.
        if (SceneOverlay.queueCount == 0)
        {
            return;
        }
        SceneOverlay.queueHead = (SceneOverlay.queueHead + 1) % SceneOverlay.queue.length;
        --SceneOverlay.queueCount;
    }

    public static void rewind()
    {
        // Steps the head back one slot, wrapping 0 to 14, and reloads that message so it shows
        // again.
        SceneOverlay.queueHead = (SceneOverlay.queueHead - 1 + SceneOverlay.queue.length) % SceneOverlay.queue.length;
        ++SceneOverlay.queueCount;
        SceneOverlay.board.setModel(new DialogLoader(SceneOverlay.panelWidth - 12, peekQueue()));
        SceneOverlay.hasPending = true;
    }

    public static boolean isActive()
    {
        // True while a message is pending or a transition is still running.
        return SceneOverlay.hasPending || SceneOverlay.refreshNeeded;
    }

    public static void finishItem(final boolean hasPending)
    {
        // Drops the head message and lets the caller choose whether the overlay stays active.
        dequeue();
        SceneOverlay.hasPending = hasPending;
    }

    public static void handleKey(final int keyCode)
    {
        // Keys are ignored until the panel has fully grown, so a quick press cannot skip a message
        // while it opens.
        if (!isActive() || SceneOverlay.showProgress < 1.0f)
        {
            return;
        }
        // A key the board does not consume dismisses the current message.
        if (!SceneOverlay.board.handleKey(keyCode))
        {
            dequeue();
            // Once the queue is empty the overlay goes inactive, and then any close transition and
            // deferred unload run.
            if (SceneOverlay.queueCount == 0)
            {
                SceneOverlay.hasPending = false;
                if (SceneOverlay.closeAfterQueue)
                {
                    resetToMenu();
                }
                if (SceneOverlay.closing)
                {
                    unload();
                }
            }
            if ((isVisible() || SceneOverlay.queueCount != 0) && SceneOverlay.queueCount <= 0)
            {
                return;
            }
            // When items remain, the new head message is loaded and the panel grows again on the
            // other side, as in enqueue.
            SceneOverlay.board.setModel(new DialogLoader(SceneOverlay.panelWidth - 12, peekQueue()));
            SceneOverlay.board.setFlagged(false);
            SceneOverlay.showProgress = 0.3f;
            if (SceneOverlay.layoutRatio == 0.3f)
            {
                SceneOverlay.layoutRatio = 0.7f;
            }
            else
            {
                if (SceneOverlay.layoutRatio != 0.7f)
                {
                    return;
                }
                SceneOverlay.layoutRatio = 0.3f;
            }
        }
    }

    public static void handleAction(final int action)
    {
        if (!isActive())
        {
            return;
        }
        // Unlike handleKey, this forwards to the board even while the panel is growing, and it
        // never dismisses a message.
        if (SceneOverlay.board != null)
        {
            SceneOverlay.board.handleKey(action);
        }
    }

    public static boolean handlePointer(final int x, final int y)
    {
        // The panel position is recomputed with the same formula and clamps as in drawPanel, so
        // the two must change together.
        int panelY;
        if ((panelY = (int)(SceneOverlay.posY - (SceneOverlay.panelTop + 20) * SceneOverlay.showProgress - 10.0f)) < -10)
        {
            panelY = -10;
        }
        int panelX;
        if ((panelX = (int)(GameUtil.viewWidth / 2 - SceneOverlay.panelWidth * SceneOverlay.layoutRatio)) < 10)
        {
            panelX = 10;
        }
        if (panelX + SceneOverlay.panelWidth > GameUtil.viewWidth - 10)
        {
            panelX = GameUtil.viewWidth - SceneOverlay.panelWidth - 10;
        }
        // Coordinates are made relative to the panel for the board's hit test.
        if (SceneOverlay.board.contains(x - panelX, y - panelY))
        {
            return true;
        }
        // When dismissal is allowed, a tap outside passes code -201 to handleKey; the event counts
        // as handled in every case.
        if (SceneOverlay.dismissable)
        {
            handleKey(-201);
        }
        return true;
    }

    public static void confirm()
    {
        // Sends action 0 to the board.
        handleAction(0);
    }

    static
    {
        SceneOverlay.images = new Image[] { null, null };
        SceneOverlay.loaded = false;
        SceneOverlay.tileWidths = new byte[] { 24, 14, 19, 20, 17, 17 };
        SceneOverlay.tileOffsets = new byte[] { 0, 24, 38, 57, 77, 94 };
        SceneOverlay.tileTypeCount = SceneOverlay.tileWidths.length;
        // Sequences 0 and 1 walk in opposite directions, one on mirrored strips; sequences 2 to 4
        // stand still at speed 0.
        SceneOverlay.durations = new float[][] { { 0.15f, 0.15f, 0.15f, 0.15f, 0.15f, 0.15f }, { 0.15f, 0.15f, 0.15f, 0.15f, 0.15f, 0.15f }, { 2.0f, 4.0f, 1.5f }, { 2.0f, 4.5f, 1.5f }, { 2.5f, 2.2f } };
        SceneOverlay.sequences = new int[][] { { 1, 2, 1, 5, 3, 5 }, { SceneOverlay.tileTypeCount + 1, SceneOverlay.tileTypeCount + 2, SceneOverlay.tileTypeCount + 1, SceneOverlay.tileTypeCount + 5, SceneOverlay.tileTypeCount + 3, SceneOverlay.tileTypeCount + 5 }, { 4, 0, 4 }, { SceneOverlay.tileTypeCount + 4, SceneOverlay.tileTypeCount + 0, SceneOverlay.tileTypeCount + 4 }, { 4, SceneOverlay.tileTypeCount + 4 } };
        SceneOverlay.speeds = new int[][] { { 5, 5, 5, 5, 5, 5 }, { -5, -5, -5, -5, -5, -5 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0 } };
        // The figure starts in standing sequence 2.
        SceneOverlay.seqIndex = 2;
        SceneOverlay.frameIndex = 0;
        SceneOverlay.elapsed = 0.0f;
        SceneOverlay.frameElapsed = 0.0f;
        SceneOverlay.posX = 140.0f;
        SceneOverlay.posY = 10.0f;
        SceneOverlay.board = null;
        SceneOverlay.panelWidth = 120;
        SceneOverlay.panelTop = 80;
        SceneOverlay.showProgress = 0.3f;
        SceneOverlay.layoutRatio = 0.3f;
        SceneOverlay.hasPending = false;
        // The queue holds at most 15 messages.
        SceneOverlay.queue = new int[15];
        SceneOverlay.queueCount = 0;
        SceneOverlay.queueHead = 0;
        SceneOverlay.visible = false;
        SceneOverlay.backgroundShown = true;
        SceneOverlay.refreshNeeded = false;
        SceneOverlay.closeAfterQueue = false;
        SceneOverlay.garageImage = null;
        SceneOverlay.modelScene = null;
        SceneOverlay.altScene = null;
        SceneOverlay.sceneTransform = null;
        SceneOverlay.background = null;
        SceneOverlay.closing = false;
    }
}

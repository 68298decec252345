/**
 * Represents one 14-unit square cell of a track grid: it holds a tile shape turned in quarter
 * steps, up to three decoration sprites and three part-group models, per-side state flags, and
 * flags for which cars to draw on it. render draws the sprites, then the tile, then the models,
 * each layer gated by the detail level, and last the cars flagged with markPending, clearing those
 * flags as it goes. Queries arrive as world sides or unit-square points and are turned into the
 * tile's own frame using rotation, and normals from raycast are turned back out again.
 */
public final class GridCell {
    private ActorModel tile = null;
    public int type = 0;
    public int rotation = 0;
    private float centerX = 0f;
    private float centerY = 0f;
    public int visitStamp = 0;
    /**
     * Per side, 0 means never set, 1 closed and 2 open, as written by setSideState.
     */
    private byte[] sideStates = null;
    private boolean[] sideMarked = { false, false, false, false };
    private Vec2 position = null;
    public int ownerId = -1;
    public int targetId = -1;
    /**
     * Slot k stands for players[k + 1]; markPending takes the player index and subtracts one.
     */
    private boolean[] pendingFlags = { false, false, false, false, false };
    private CarEntry spriteA = null;
    private int spriteAOffset = 0;
    private int spriteAIndex = 0;
    private CarEntry spriteB = null;
    private int spriteBOffset = 0;
    private int spriteBIndex = 0;
    private CarEntry spriteC = null;
    private int spriteCOffset = 0;
    private int spriteCIndex = 0;
    private PartGroup modelA = null;
    private int modelAOffset = 0;
    private int modelAIndex = 0;
    private PartGroup modelB = null;
    private int modelBOffset = 0;
    private int modelBIndex = 0;
    private PartGroup modelC = null;
    private int modelCOffset = 0;
    private int modelCIndex = 0;

    public GridCell(TileList2 tiles, int tileType, int rotation, int x, int y) {
        this.position = new Vec2(-1000.0f, -1000.0f);
        this.tile = tiles.getTile(tileType);
        this.type = tileType;
        this.rotation = rotation;
        // The cell center is the grid coordinate times 14, so cell (2, 3) centers at (28, 42) and
        // reaches 7 units each way.
        this.centerX = x * 14.0f;
        this.centerY = y * 14.0f;
        this.sideStates = new byte[4];
        for (int i = 0; i < 4; i++) {
            this.sideStates[i] = 0;
        }
        this.setPosition(0f, 0f);
    }

    /**
     * Each setter stores both the resolved object and its index, so render can fetch the object
     * again by index from the shared game data when the stored one is null.
     */
    public final void setSpriteA(TileList tiles, int index, int offset) {
        this.spriteA = tiles.getTile(index);
        this.spriteAIndex = index;
        this.spriteAOffset = offset;
    }

    public final void setSpriteB(TileList tiles, int index, int offset) {
        this.spriteB = tiles.getTile(index);
        this.spriteBIndex = index;
        this.spriteBOffset = offset;
    }

    public final void setSpriteC(TileList tiles, int index, int offset) {
        this.spriteC = tiles.getTile(index);
        this.spriteCIndex = index;
        this.spriteCOffset = offset;
    }

    public final void setModelA(TileSet tiles, int index, int offset) {
        this.modelA = tiles.getTile(index);
        this.modelAIndex = index;
        this.modelAOffset = offset;
    }

    public final void setModelB(TileSet tiles, int index, int offset) {
        this.modelB = tiles.getTile(index);
        this.modelBIndex = index;
        this.modelBOffset = offset;
    }

    public final void setModelC(TileSet tiles, int index, int offset) {
        this.modelC = tiles.getTile(index);
        this.modelCIndex = index;
        this.modelCOffset = offset;
    }

    public final void render(Renderer3D renderer, Player2[] players, SceneNode node) {
        if (this.type == 0) {
            return;
        }

        // Sprites appear from detail level 1 upward, while the models below need level 2 or more.
        if (Settings.getDetailLevel() >= 1) {
            if (this.spriteA == null) {
                this.spriteA = GameData.sprites.getTile(this.spriteAIndex);
            }
            if (this.spriteA != null) {
                this.spriteA.render(renderer, this.spriteAOffset, this.centerX, this.centerY, 0f);
            }
        }

        if (Settings.getDetailLevel() >= 1) {
            if (this.spriteB == null) {
                this.spriteB = GameData.sprites.getTile(this.spriteBIndex);
            }
            if (this.spriteB != null) {
                this.spriteB.render(renderer, this.spriteBOffset, this.centerX, this.centerY, 0f);
            }
        }

        if (Settings.getDetailLevel() >= 1) {
            if (this.spriteC == null) {
                this.spriteC = GameData.sprites.getTile(this.spriteCIndex);
            }
            if (this.spriteC != null) {
                this.spriteC.render(renderer, this.spriteCOffset, this.centerX, this.centerY, 0f);
            }
        }

        this.tile.draw(renderer, this.rotation, this.centerX, this.centerY, 0f);

        if (Settings.getDetailLevel() > 1) {
            if (this.modelA == null) {
                this.modelA = GameData.partGroups.getTile(this.modelAIndex);
            }
            if (this.modelA != null) {
                this.modelA.renderParts(renderer, node, this.modelAOffset, this.centerX, this.centerY, 0f);
            }
        }

        if (Settings.getDetailLevel() > 1) {
            if (this.modelB == null) {
                this.modelB = GameData.partGroups.getTile(this.modelBIndex);
            }
            if (this.modelB != null) {
                this.modelB.renderParts(renderer, node, this.modelBOffset, this.centerX, this.centerY, 0f);
            }
        }

        if (Settings.getDetailLevel() > 1) {
            if (this.modelC == null) {
                this.modelC = GameData.partGroups.getTile(this.modelCIndex);
            }
            if (this.modelC != null) {
                this.modelC.renderParts(renderer, node, this.modelCOffset, this.centerX, this.centerY, 0f);
            }
        }

        // Draw pending players ordered by progress, highest first
        for (int piece = 0; piece < 5; piece++) {
            float bestZ = -100000f;
            int bestPlayer = -1;

            for (int k = 0; k < 5; k++) {
                // Each pass picks the flagged player with the highest totalProgress and clears its
                // flag, so flags for players 2 and 4 at progress 3.0 and 5.5 draw player 4 and
                // then player 2; players must reach index k + 1 for every flag set.
                if (this.pendingFlags[k] && players[k + 1].totalProgress > bestZ) {
                    bestZ = players[k + 1].totalProgress;
                    bestPlayer = k;
                }
            }

            if (bestPlayer > -1) {
                players[bestPlayer + 1].render(renderer);
                this.pendingFlags[bestPlayer] = false;
            } else {
                return;
            }
        }
    }

    public final boolean isInView() {
        if (this.type == 0) {
            return false;
        }

        // The test passes when either end of the shared move segment lies within 7.3 of the center
        // on both axes, a little beyond the 7-unit half-width; only then is the tile's own hit
        // test run, with the cell's lower corner at center minus 7.
        if ((!(Math.abs(SharedState.moveSegment.startPoint.getX() - this.centerX) > 7.3f)
                && !(Math.abs(SharedState.moveSegment.startPoint.getY() - this.centerY) > 7.3f))
                || (!(Math.abs(SharedState.moveSegment.endPoint.getX() - this.centerX) > 7.3f)
                && !(Math.abs(SharedState.moveSegment.endPoint.getY() - this.centerY) > 7.3f))) {
            return this.tile.hitTest(this.rotation, this.centerX - 7.0f, this.centerY - 7.0f);
        }
        return false;
    }

    /**
     * Adding rotation turns a world side into the tile's own side: with rotation 1, world side 3
     * becomes tile side 0.
     */
    public final boolean hasWallOnSide(int side) {
        return this.tile.isSideActive((side + this.rotation) % 4);
    }

    public final boolean hasDoorOnSide(int side) {
        return this.tile.isAltSideActive((side + this.rotation) % 4);
    }

    public final boolean isSideOpen(int side) {
        return this.sideStates[side] == 2;
    }

    public final void setSideState(int side, boolean open) {
        // A side of 1000 is skipped without storing; any other side is reduced modulo 4 first.
        if (side == 1000) {
            return;
        }
        this.sideStates[side % 4] = open ? (byte) 2 : (byte) 1;
    }

    public final float sampleTile(float x, float y) {
        int modRotation = this.rotation % 4;
        if (modRotation == 0) {
            // unrotated: coordinates stay as they are
        } else if (modRotation == 1) {
            // Each rotation maps the unit-square point into the unrotated tile frame: with
            // rotation 1, (0.2, 0.7) becomes (0.7, 0.8).
            float temp = x;
            x = y;
            y = 1.0f - temp;
        } else if (modRotation == 2) {
            x = 1.0f - x;
            y = 1.0f - y;
        } else if (modRotation == 3) {
            float temp = x;
            x = 1.0f - y;
            y = temp;
        }
        return this.tile.heightAt(x, y);
    }

    /**
     * Maps the point as sampleTile does, asks the tile for its surface plane there, and returns
     * null where the tile has none.
     */
    public final Plane raycast(float x, float y) {
        int modRotation = this.rotation % 4;
        if (modRotation == 0) {
            // unrotated: coordinates stay as they are
        } else if (modRotation == 1) {
            float temp = x;
            x = y;
            y = 1.0f - temp;
        } else if (modRotation == 2) {
            x = 1.0f - x;
            y = 1.0f - y;
        } else if (modRotation == 3) {
            float temp = x;
            x = 1.0f - y;
            y = temp;
        }

        Plane ray = this.tile.normalAt(x, y);
        if (ray == null) {
            return null;
        }

        // The normal's x and y are turned back into the grid frame by the cell's rotation;
        // rotation 0 returns the plane as the tile gave it.
        if (this.rotation == 1) {
            ray.setXY(-ray.getNormalY(), ray.getNormalX());
        } else if (this.rotation == 2) {
            ray.setXY(-ray.getNormalX(), -ray.getNormalY());
        } else if (this.rotation != 3) {
            return ray;
        } else {
            ray.setXY(ray.getNormalY(), -ray.getNormalX());
        }

        return ray;
    }

    public final void markSide(int index) {
        this.sideMarked[index] = true;
    }

    private void setPosition(float x, float y) {
        this.position.set(x, y);
    }

    /**
     * A previous positive owner id is printed to standard output before it is overwritten.
     */
    public final void setLastValue(int newLastValue) {
        if (this.ownerId > 0) {
            System.out.println(this.ownerId);
        }
        this.ownerId = newLastValue;
    }

    /**
     * A half turn: rotation 3 becomes 1 and 0 becomes 2.
     */
    public final void flip() {
        this.rotation = (this.rotation + 2) % 4;
    }

    public final void markPending(int index) {
        this.pendingFlags[index - 1] = true;
    }

    public final void clearPending() {
        for (int i = 0; i < 5; i++) {
            this.pendingFlags[i] = false;
        }
    }

    /**
     * Loads the base tile's model and reloads the first sprite and the first part group; the
     * second and third ones are not touched here.
     */
    public final void activate(TextureCache cache) {
        this.lockTile(cache);
        if (this.spriteA != null) {
            this.spriteA.reloadModel(true);
        }
        if (this.modelA != null) {
            this.modelA.activate(cache);
        }
    }

    public final void lockTile(TextureCache cache) {
        this.tile.loadModel(true);
    }
}

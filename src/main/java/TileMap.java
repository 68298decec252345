/*
 * Holds a grid of GridCell tiles read from a byte stream and answers spatial and route queries on
 * it, mapping world coordinates to tiles at 14 units per tile, rounded so tile i spans about
 * (i-0.5)*14 to (i+0.5)*14. Loading reads the grid, start, end and waypoint table. computePath
 * then walks the route from the start and sets pathLength, which every distance query divides by
 * and which stays 0 until it runs. renderVisible floods outward from the camera tile through
 * doors, using visitStamp to draw each tile once per pass. Other methods sample height and
 * normals, find edge points and headings, and draw a small map image.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TileMap {
	/**
	 * Grid size in tiles, each read from one stream byte.
	 */
	public int width = 0;
	public int height = 0;
	
	/**
	 * Indexed [x][y]; a null entry is an empty cell, which getTile also returns for coordinates
	 * outside the grid.
	 */
	private GridCell[][] tiles = null;
	
	/**
	 * About 11.0 world units: 14·√2 ≈ 19.80, divided by 1.8. It is the visibility radius of a
	 * tile, and divided by 5 the radius of a neighbour's centre in hasOpenSide.
	 */
	public static float hitRadius = (14.0f * (float) Math.sqrt(2.0d)) / 1.8F;
	/**
	 * Tile under the camera after setPosition, or the start tile after loading; hasOpenSide reads
	 * it.
	 */
	private int currentX = 0, currentY = 0;
	/**
	 * Current render pass number, wrapping from 9999 back to 0; flood compares it with each cell's
	 * own stamp.
	 */
	private int visitStamp = 0;
	
	public int startX = 0, startY = 0;
	/**
	 * Tiles stepped from start to end as counted by computePath, and the divisor of every distance
	 * result.
	 */
	private float pathLength = 0.0f;
	/**
	 * Total steps around the whole loop after computePath, pass-through tiles included.
	 */
	public int pathIndex = -1;
	private int endX = 0, endY = 0;
	/**
	 * Waypoint tiles as x,y byte pairs, so waypoint i sits at indexes 2i and 2i+1.
	 */
	private byte waypoints[] = null;
	
	public TileMap(TextureCache txc, InputStream mapStream) {
		load(mapStream, false);
	}
	
	/**
	 * With mirror set, the start cell is flipped after loading.
	 */
	public TileMap(TextureCache txc, InputStream mapStream, boolean mirror) {
		load(mapStream, mirror);
	}
	
	public final int getWaypointDataLength() {
		return waypoints.length;
	}
	
	/**
	 * Rounds both points to tiles and returns the index of the waypoint matching the destination
	 * tile. Returns -1 when both points share a tile, when either tile is empty or off the map, or
	 * when the source cell's ownerId exceeds the destination's. Example: (20,0) to (30,0) gives
	 * tiles (1,0) and (2,0), since 20/14+0.5 = 1.93 and 30/14+0.5 = 2.64.
	 */
	public final int findWaypoint(float x1, float y1, float x2, float y2) {
		// Adding 0.5 before the cast rounds to the nearest tile for non-negative values; because
		// the cast truncates toward zero, any coordinate above -21 and below 7 maps to tile 0.
		int x1t = (int) ((x1 / 14.0F) + 0.5F);
		int y1t = (int) ((y1 / 14.0F) + 0.5F);
		int x2t = (int) ((x2 / 14.0F) + 0.5F);
		int y2t = (int) ((y2 / 14.0F) + 0.5F);
		
		if (x1t == x2t && y1t == y2t) return -1;
		GridCell from = this.getTile(x1t, y1t);
		GridCell to = this.getTile(x2t, y2t);
		// An empty cell or one outside the map matches no waypoint.
		if (from == null || to == null) return -1;
		if (from.ownerId > to.ownerId) return -1;
		for (int i = 0; i < waypoints.length / 2; i++) {
			if (x2t == waypoints[2 * i] && y2t == waypoints[2 * i + 1]) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * The stream holds, in order: width and height bytes; one mask byte per cell, y outer and x
	 * inner, each followed by two bytes per item the mask enables; start x and y; end x and y; a
	 * waypoint count; then that many x,y pairs.
	 */
	private void load(InputStream mapStream, boolean mirror) {
		try {
			this.width = StreamReader.readUnsignedByteOrMinus(mapStream);
			this.height = StreamReader.readUnsignedByteOrMinus(mapStream);
			this.tiles = new GridCell[this.width][this.height];
			
			// Load tile and model data
			try {
				// An exception inside this loop is swallowed. The grid ends early, the cells not
				// yet read stay null, and reading carries on with the start position.
				for (int y = 0; y < this.height; ++y) {
					for (int x = 0; x < this.width; ++x) {
						byte mask = (byte) StreamReader.readUnsignedByteOrMinus(mapStream);
						
						// The first flag creates the cell from two bytes. Each later flag adds one
						// sprite or model, also from two bytes, and its bytes are read only when
						// the cell exists.
						if ((mask & GameScreen3.powerOfTwo(0)) != 0) {
							this.tiles[x][y] = new GridCell(GameData.tiles, StreamReader.readUnsignedByteOrMinus(mapStream), StreamReader.readUnsignedByteOrMinus(mapStream), x, y);
						}
						if ((mask & GameScreen3.powerOfTwo(1)) != 0 && this.tiles[x][y] != null) {
							this.tiles[x][y].setSpriteA(GameData.sprites, StreamReader.readUnsignedByteOrMinus(mapStream), StreamReader.readUnsignedByteOrMinus(mapStream));
						}
						if ((mask & GameScreen3.powerOfTwo(2)) != 0 && this.tiles[x][y] != null) {
							this.tiles[x][y].setSpriteB(GameData.sprites, StreamReader.readUnsignedByteOrMinus(mapStream), StreamReader.readUnsignedByteOrMinus(mapStream));
						}
						if ((mask & GameScreen3.powerOfTwo(3)) != 0 && this.tiles[x][y] != null) {
							this.tiles[x][y].setSpriteC(GameData.sprites, StreamReader.readUnsignedByteOrMinus(mapStream), StreamReader.readUnsignedByteOrMinus(mapStream));
						}
						if ((mask & GameScreen3.powerOfTwo(4)) != 0 && this.tiles[x][y] != null) {
							this.tiles[x][y].setModelA(GameData.partGroups, StreamReader.readUnsignedByteOrMinus(mapStream), StreamReader.readUnsignedByteOrMinus(mapStream));
						}
						if ((mask & GameScreen3.powerOfTwo(5)) != 0 && this.tiles[x][y] != null) {
							this.tiles[x][y].setModelB(GameData.partGroups, StreamReader.readUnsignedByteOrMinus(mapStream), StreamReader.readUnsignedByteOrMinus(mapStream));
						}
						if ((mask & GameScreen3.powerOfTwo(6)) != 0 && this.tiles[x][y] != null) {
							this.tiles[x][y].setModelC(GameData.partGroups, StreamReader.readUnsignedByteOrMinus(mapStream), StreamReader.readUnsignedByteOrMinus(mapStream));
						}
					}
				}
			} catch (Exception ex) {
			}
			
			// Read start position
			this.startX = StreamReader.readUnsignedByteOrMinus(mapStream);
			this.startY = StreamReader.readUnsignedByteOrMinus(mapStream);
			
			// Only the start cell is flipped when mirroring.
			if (mirror) this.tiles[this.startX][this.startY].flip();
			
			// Read end position
			this.endX = StreamReader.readUnsignedByteOrMinus(mapStream);
			this.endY = StreamReader.readUnsignedByteOrMinus(mapStream);
			
			// Load waypoint table
			int waypointCount = StreamReader.readUnsignedByteOrMinus(mapStream);
			this.waypoints = new byte[waypointCount * 2];
			
			for (int i = 0; i < waypointCount; ++i) {
				this.waypoints[i * 2] = (byte) StreamReader.readUnsignedByteOrMinus(mapStream);
				this.waypoints[i * 2 + 1] = (byte) StreamReader.readUnsignedByteOrMinus(mapStream);
			}
			
			// The current tile begins at the start so that hasOpenSide works before the first
			// setPosition call.
			this.currentX = this.startX;
			this.currentY = this.startY;
			this.tiles[this.currentX][this.currentY].markSide(0);
			
			mapStream.close();
			
			// orientStart needs a start cell; if it is null, the resulting exception is caught
			// below and loading ends after printing the message.
			this.orientStart();
		} catch (Exception ex) {
			// Fields read before the failure keep their values, and the constructor still
			// completes.
			System.err.println(ex.getMessage());
			return;
		}
	}
	
	private void orientStart() {
		new Vector<>(20);
		GridCell s = this.getTile(this.startX, this.startY);
		
		// Turns the cell rotation into a side index: rotation 0 gives side 3, 1 gives 2, 2 gives 1
		// and 3 gives 0.
		int dir = (-s.rotation + 3) % 4;
		
		s.setSideState(dir, true);
	}
	
	/**
	 * Records the tile under the camera, rounded as in findWaypoint, for later hasOpenSide calls.
	 */
	public final void setPosition(Camera2 cam) {
		this.currentX = (int) ((cam.getX() / 14.0F) + 0.5F);
		this.currentY = (int) ((cam.getY() / 14.0F) + 0.5F);
	}
	
	/**
	 * Depth-first flood through doors, with side 0 leading to x+1, 1 to y-1, 2 to x-1 and 3 to
	 * y+1. When emulateImmediate is set and renderPass is below 1, a tile is drawn before its
	 * neighbours. Otherwise it is drawn after them, so tiles reached later in the flood are drawn
	 * before the tiles that led to them.
	 */
	private void flood(Renderer3D renderer, SceneNode camera, Player2[] cars, int x, int y, int depth) {
		if (x < 0 || y < 0 || y >= this.height || x >= this.width) return;
		// visitStamp marks a tile as already reached in this pass, so tiles joined by more than
		// one door are drawn once. depth caps the flood at Settings.maxDepth steps.
		if (depth < 0 || this.getTile(x, y) == null || tiles[x][y].visitStamp == visitStamp) return;
		// Visibility check against the tile's bounding sphere
		if (!camera.frustum.isVisible((x) * 14.0F, y * 14.0F, hitRadius)) return;
		tiles[x][y].visitStamp = visitStamp; // Marks the tile as visited in this pass
		if (Settings.emulateImmediate && Settings.renderPass < 1) tiles[x][y].render(renderer, cars, camera);
		if (tiles[x][y].hasDoorOnSide(0)) this.flood(renderer, camera, cars, x + 1, y, depth - 1);
		if (tiles[x][y].hasDoorOnSide(1)) this.flood(renderer, camera, cars, x, y - 1, depth - 1);
		if (tiles[x][y].hasDoorOnSide(2)) this.flood(renderer, camera, cars, x - 1, y, depth - 1);
		if (tiles[x][y].hasDoorOnSide(3)) this.flood(renderer, camera, cars, x, y + 1, depth - 1);
		if (!Settings.emulateImmediate || Settings.renderPass >= 1) tiles[x][y].render(renderer, cars, camera);
	}
	
	// Render nearby tiles based on player position
	public final void renderVisible(Renderer3D renderer, SceneNode camera, Player2[] cars) {
		int px = (int) ((camera.frustum.getX() / 14.0F) + 0.5F);
		int py = (int) ((camera.frustum.getY() / 14.0F) + 0.5F);
		
		// A new stamp each pass makes every cell's earlier mark stale without clearing the grid.
		visitStamp = (visitStamp + 1) % (10000);
		
		flood(renderer, camera, cars, px, py, Settings.maxDepth);
		
	}
	
	/**
	 * Rounds the move segment's start point to a tile. Returns true when that cell, or any
	 * neighbour it has a door to, reports isInView, and false for an empty or off-map cell.
	 */
	public final boolean isPlayerOnFlaggedTile() {
		float plyrx = (SharedState.moveSegment.startPoint.getX() / 14.0F) + 0.5F;
		float plyry = (SharedState.moveSegment.startPoint.getY() / 14.0F) + 0.5F;
		
		int ax = (int) plyrx;
		int ay = (int) plyry;
		
		if (this.getTile(ax, ay) == null) return false;
		if (this.tiles[ax][ay].isInView()) return true;
		
		if (this.tiles[ax][ay].hasDoorOnSide(0)) {
			if (this.tiles[ax + 1][ay].isInView()) return true;
		}
		if (this.tiles[ax][ay].hasDoorOnSide(1)) {
			if (this.tiles[ax][ay - 1].isInView()) return true;
		}
		if (this.tiles[ax][ay].hasDoorOnSide(2)) {
			if (this.tiles[ax - 1][ay].isInView()) return true;
		}
		if (this.tiles[ax][ay].hasDoorOnSide(3)) {
			if (this.tiles[ax][ay + 1].isInView()) return true;
		}
		
		return false;
	}
	
	/**
	 * Looks for a side of the current tile where hasWallOnSide and isSideOpen both hold. Returns
	 * true when the centre of the tile beyond that side is in the frustum, tested with a radius of
	 * about 2.2. Returns false when the current tile is off the map or empty.
	 */
	public final boolean hasOpenSide(Frustum fr) {
		if (this.currentX < 0 || this.currentY < 0 || this.currentX >= this.width || this.currentY >= this.height) return false;
		
		for (int i = 0; i < 4; ++i) {
			if (this.getTile(this.currentX, this.currentY) == null) continue;
			if (this.tiles[this.currentX][this.currentY].hasWallOnSide(i) && this.tiles[this.currentX][this.currentY].isSideOpen(i)) {
				if (fr.isVisible(((this.currentX + MathUtil.sideStepX(i))) * 14.0F, (this.currentY + MathUtil.sideStepY(i)) * 14.0F, TileMap.hitRadius / 5.0F))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns null both outside the grid and for empty cells, so callers cannot tell these cases
	 * apart.
	 */
	public final GridCell getTile(int x, int y) {
		if (y < 0 || x < 0 || y >= this.height || x >= this.width) return null;
		return this.tiles[x][y];
	}
	
	/**
	 * Splits the rounded position into a tile and a fraction across it, so a cell's lower edge is
	 * at fraction 0. For example, x = 27 gives 2.43, which is tile 2 at fraction 0.43, and the
	 * tile centre x = 28 gives 0.5. Without a cell the height is 0.
	 */
	public final float getHeightAt(float x, float y) {
		float fakeX = (x / 14.0F) + 0.5F;
		float fakeY = (y / 14.0F) + 0.5F;
		int floorX = (int) fakeX;
		int floorY = (int) fakeY;
		GridCell tile = this.getTile(floorX, floorY);
		if (tile != null) return tile.sampleTile(fakeX - floorX, fakeY - floorY);
		else return 0.0f;
	}
	
	/**
	 * Uses the same lookup as getHeightAt; without a cell, the flat fallback is written into the
	 * shared GameUtil.scratchPlane.
	 */
	public final Plane getNormalAt(float x, float y) {
		float fakeX = (x / 14.0F) + 0.5F;
		float fakeY = (y / 14.0F) + 0.5F;
		int floorX = (int) fakeX;
		int floorY = (int) fakeY;
		GridCell tile = this.getTile(floorX, floorY);
		if (tile != null) return tile.raycast(fakeX - floorX, fakeY - floorY);
		else return GameUtil.scratchPlane.set(0.0F, 0.0F, -1.0F, 0.0F);
	}
	
	/**
	 * Writes a spot just past the first side where hasWallOnSide holds and isSideOpen does not;
	 * point is left unchanged when the cell is empty or no side qualifies. If the neighbour there
	 * lacks a wall facing back, the step goes one tile further. Example for step (1,0) from tile
	 * (3,5) with a matching neighbour: x = (4 - 1/2.01/1.1)*14 ≈ 49.67 and y = 70, about 0.67 past
	 * the border at 49.
	 */
	public final void getEdgePoint(int x, int y, Vec2 point) {
		GridCell tile = this.getTile(x, y);
		if (tile == null) return;
		
		for (int i = 0; i < 4; ++i) {
			if (tile.hasWallOnSide(i)) {
				if (!tile.isSideOpen(i)) {
					int edgeX = x + MathUtil.sideStepX(i);
					int edgeY = y + MathUtil.sideStepY(i);
					// Step one tile further when the neighbour has no matching wall
					if (this.getTile(edgeX, edgeY) != null && !this.getTile(edgeX, edgeY).hasWallOnSide((i + 2) % 4)) {
						edgeX += MathUtil.sideStepX(i);
						edgeY += MathUtil.sideStepY(i);
					}
					point.setX((edgeX - MathUtil.sideStepX(i) / 2.01F / 1.1F) * 14.0F);
					point.setY((edgeY - MathUtil.sideStepY(i) / 2.01F / 1.1F) * 14.0F);
					break;
				}
			}
		}
	}
	
	/**
	 * Draws each tile as a 3 by 3 block on a grey image of width*3 by height*3 pixels. A side's
	 * middle pixel is black, or for a door light grey on type 3 cells and white otherwise, with
	 * the two pixels flanking a door blackened. The centre is white only for a straight run on a
	 * cell not of type 3. Returns null if anything throws.
	 */
	public final Image createMapImage() {
		try {
			int buffer[] = new int[this.width * 3 * (this.height * 3)];
			
			for (int i = 0; i < this.width * 3 * (this.height * 3); ++i) {
				buffer[i] = 0xff4e4e4e;
			}
			
			for (int x = 0; x < this.width; ++x) {
				for (int y = 0; y < this.height; ++y) {
					if (this.getTile(x, y) == null) continue;
					
					for (int i = 0; i < 4; ++i) {
						if (this.tiles[x][y].hasDoorOnSide(i)) {
							if (this.tiles[x][y].type == 3) {
								// For tile (2,1) on a map 5 wide with side step (1,0): the column
								// is 2*3+1+1 = 8, the row is 1*3+1 = 4, and the index is 8 + 4*15
								// = 68.
								buffer[(x * 3 + (1 + MathUtil.sideStepX(i))) + ((y * 3 + (1 + MathUtil.sideStepY(i))) * (this.width * 3))] = 0xffAAAAAA;
							} else {
								buffer[(x * 3 + (1 + MathUtil.sideStepX(i))) + ((y * 3 + (1 + MathUtil.sideStepY(i))) * (this.width * 3))] = 0xffFFFFFF;
							}
							buffer[(x * 3 + (1 + MathUtil.sideStepX(i)) - Math.abs(MathUtil.sideStepY(i))) + ((y * 3 + (1 + MathUtil.sideStepY(i)) - Math.abs(MathUtil.sideStepX(i))) * (this.width * 3))] = 0xff000000;
							buffer[(x * 3 + (1 + MathUtil.sideStepX(i))) + Math.abs(MathUtil.sideStepY(i)) + (((y * 3 + (1 + MathUtil.sideStepY(i))) + Math.abs(MathUtil.sideStepX(i))) * (this.width * 3))] = 0xff000000;
						} else {
							buffer[(x * 3 + (1 + MathUtil.sideStepX(i))) + ((y * 3 + (MathUtil.sideStepY(i)) + 1) * (this.width * 3))] = 0xff000000;
						}
					}
					
					if (((this.tiles[x][y].hasDoorOnSide(0) && this.tiles[x][y].hasDoorOnSide(2)) || (this.tiles[x][y].hasDoorOnSide(1) && this.tiles[x][y].hasDoorOnSide(3))) && this.tiles[x][y].type != 3) {
						buffer[(x * 3 + 1) + (y * 3 + 1) * (this.width * 3)] = 0xffFFFFFF;
					} else {
						buffer[(x * 3 + 1) + (y * 3 + 1) * (this.width * 3)] = 0xff000000;
					}
				}
			}

			return Image.createRGBImage(buffer, this.width * 3, this.height * 3, false);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Each round, moves through the first side where hasWallOnSide and isSideOpen both hold, and
	 * returns the x reached. A round with no such side stays put but still counts. The walk takes
	 * at least minLength+1 rounds and goes on while standing on a type 2 or 13 cell; for example,
	 * minLength 2 stops after three rounds unless that cell has one of those types.
	 */
	public final int walkX(int cx, int cy, int minLength) {
		int step = 0;
		GridCell curTile = this.getTile(cx, cy);
		do {
			for (int i = 0; i < 4; ++i) {
				if (curTile.hasWallOnSide(i)) {
					if (curTile.isSideOpen(i)) {
						cx += MathUtil.sideStepX(i);
						cy += MathUtil.sideStepY(i);
						curTile = this.getTile(cx, cy);
						break;
					}
				}
			}
			++step;
		} while (step <= minLength || curTile.type == 2 || curTile.type == 13);
		return cx;
	}
	
	/**
	 * Performs the same walk as walkX but returns the y reached.
	 */
	public final int walkY(int cx, int cy, int minLength) {
		int step = 0;
		GridCell curTile = this.getTile(cx, cy);
		do {
			for (int i = 0; i < 4; ++i) {
				if (curTile.hasWallOnSide(i)) {
					if (curTile.isSideOpen(i)) {
						cx += MathUtil.sideStepX(i);
						cy += MathUtil.sideStepY(i);
						curTile = this.getTile(cx, cy);
						break;
					}
				}
			}
			++step;
		} while (step <= minLength || curTile.type == 2 || curTile.type == 13);
		return cy;
	}
	
	/**
	 * Takes the walled sides in order, starting from the first side that is also open, or from
	 * side 0. The first walled side's edge midpoint becomes the point. Each later walled side
	 * replaces it with the average of the point and that side's midpoint, and z stores a heading
	 * of ((startSide+3)%4)·π/2, turned by π/4 when the two differ in both x and y. Returns null
	 * when no side is walled.
	 */
	public final Vec3 buildCurve(int x, int y) {
		GridCell tile = this.getTile(x, y);
		Vec3 lastPoint = null, lastMidpoint = null;
		
		int startSide = 0;
		for (int i = 0; i < 4; ++i) {
			if (tile.hasWallOnSide(i)) {
				if (tile.isSideOpen(i)) {
					startSide = i; // Find an open starting edge
					break;
				}
			}
		}
		
		for (int i = 0; i < 4; ++i) {
			int side = (startSide + 4 + i) % 4;
			if (tile.hasWallOnSide(side)) {
				if (lastPoint == null) {
					lastPoint = new Vec3(14.0F * (x + MathUtil.sideStepX(side) / 2.0F), 14.0F * (y + MathUtil.sideStepY(side) / 2.0F), 0.0f);					
				} else {
					lastMidpoint = new Vec3(14.0F * (x + MathUtil.sideStepX(side) / 2.0F), 14.0F * (y + MathUtil.sideStepY(side) / 2.0F), 0.0f);
					lastMidpoint.add(-lastPoint.getX(), -lastPoint.getY(), 0.0f);
					
					// With step (1,0) for side 0 and (0,-1) for side 1, tile (2,3) and startSide
					// 0, the midpoints are (35,42) and (28,35) and differ by (-7,-7). The heading
					// is 3π/2 - π/4 ≈ 3.93 and the point becomes (31.5, 38.5).
					float finalAngle = (startSide + 3) % 4 * 3.1415927F / 2.0F;
					if (Math.abs(lastMidpoint.getX()) >= 0.001f && Math.abs(lastMidpoint.getY()) >= 0.001f) {
						if (i == 1)
						finalAngle -= 0.7853982F;
						else
						finalAngle += 0.7853982F;
					}
					lastPoint.set((14.0F * (x + MathUtil.sideStepX(side) / 2.0F) + lastPoint.getX()) / 2.0f, (14.0F * (y + MathUtil.sideStepY(side) / 2.0F) + lastPoint.getY()) / 2.0f, finalAngle);
				}
			}
		}
		
		return lastPoint;
	}
	
	/**
	 * Walks from the start through the side where hasWallOnSide holds and isSideOpen does not,
	 * calling setLastValue with a running step count on each cell. A neighbour without a wall
	 * facing back is a pass-through cell: it gets targetId set to the next step, and the walk
	 * moves one tile further. Each cell landed on has its side facing back set with setSideState.
	 * The walk ends back at the start or off the grid.
	 */
	public final void computePath() {
		try {
			int x = this.startX;
			int y = this.startY;
			
			int step = 0;
			int length = 0;
			
			GridCell tile = this.getTile(x, y);
			boolean isLooped = false;
			
			do {
				tile.setLastValue(step);
				
				++step;
				
				// Length counts steps taken before the end tile is reached, so start, A, end gives
				// 2; step keeps counting afterwards for pathIndex.
				if (!isLooped) ++length;
				
				for (int i = 0; i < 4; ++i) {
					if (tile.hasWallOnSide(i)) {
						if (!tile.isSideOpen(i)) {
							x += MathUtil.sideStepX(i);
							y += MathUtil.sideStepY(i);
							
							// Off the grid the walk stops here, and tile becomes null below, which
							// ends the loop.
							if (this.getTile(x, y) == null) break;
							
							if (!this.getTile(x, y).hasWallOnSide((i + 2) % 4)) {
								tile = this.getTile(x, y);
								tile.targetId = step;
								++step;
								
								if (!isLooped) ++length;
								
								x += MathUtil.sideStepX(i);
								y += MathUtil.sideStepY(i);
							}
							
							this.getTile(x, y).setSideState(((2 + i) % 4), true);
							break;
						}
					}
				}
				
				if (x == this.endX && y == this.endY) {
					isLooped = true;
				}
				
				this.pathIndex = step;
				
				tile = this.getTile(x, y);
				
			} while ((x != this.startX || y != this.startY) && tile != null);
			
			this.pathLength = length;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the camera's progress along the route as a fraction of pathLength. A topStamp above
	 * zero marks the camera's cell pending; otherwise the cell's pending mark is cleared.
	 */
	public final float distanceTo(Camera2 cam, int topStamp) {
		float px = (cam.getX() / 14.0F) + 0.5F;
		float py = (cam.getY() / 14.0F) + 0.5F;
		
		return this.measureDistance(px, py, cam.getZ(), topStamp);
	}
	
	/**
	 * The base is targetId below z -0.5 on a cell whose targetId is non-negative, and ownerId
	 * otherwise. To that it adds progress within the cell by chosen side: side 0 adds px, 1 adds
	 * 1-py, 2 adds 1-px and 3 adds py, and no side adds nothing. Example: ownerId 5, side 0, px
	 * 0.3 and pathLength 20 give 5.3/20 = 0.265. Off the map it returns 1000.
	 */
	private float measureDistance(float px, float py, float posZ, int topStamp) {
		int ppx = (int) px;
		int ppy = (int) py;
		px = px - ppx;
		py = py - ppy;
		
		GridCell tile = this.getTile(ppx, ppy);
		if (tile == null) return 1000.0f;
		
		if (topStamp > 0) {
			tile.markPending(topStamp);
		} else {
			tile.clearPending();
		}
		
		float result = 0.0f;
		int i;
		if (tile.targetId >= 0 && posZ <= -0.5F) {
			result = tile.targetId;
			// Find the side whose neighbour lies further along the path
			for (i = 0; i < 4 && this.getTile(ppx + MathUtil.sideStepX(i), ppy + MathUtil.sideStepY(i)).ownerId <= tile.targetId; ++i) {
			}
		} else {
			result = tile.ownerId;
			// Find the side the path leaves through
			for (i = 0; i < 4 && (!tile.hasWallOnSide(i) || tile.isSideOpen(i)); ++i) {
			}
		}

		if (i == 0) {
			result += px;
		} else if (i == 1) {
			result += 1.0F - py;
		} else if (i == 2) {
			result += 1.0F - px;
		} else if (i == 3) {
			result += py;
		}

		return result / this.pathLength;
	}
	
	/**
	 * Gives the same measure as measureDistance but leaves the cell's pending state alone;
	 * forceNormalPath selects the ownerId branch in place of the height test.
	 */
	public final float getDistanceAt(float x, float y, boolean forceNormalPath) {
		float px = (x / 14.0F) + 0.5F;
		float py = (y / 14.0F) + 0.5F;
		
		int ppx = (int) px;
		int ppy = (int) py;
		px = px - ppx;
		py = py - ppy;
		
		GridCell tile = this.getTile(ppx, ppy);
		if (tile == null) return 1000.0f;
		
		float result = 0.0f;
		int i;
		if (tile.targetId >= 0 && !forceNormalPath) {
			result = tile.targetId;
			// Find the side whose neighbour lies further along the path
			for (i = 0; i < 4 && this.getTile(ppx + MathUtil.sideStepX(i), ppy + MathUtil.sideStepY(i)).ownerId <= tile.targetId; ++i) {
			}
		} else {
			result = tile.ownerId;
			// Find the side the path leaves through
			for (i = 0; i < 4 && (!tile.hasWallOnSide(i) || tile.isSideOpen(i)); ++i) {
			}
		}
		
		if (i == 0) {
			result += px;
		} else if (i == 1) {
			result += 1.0F - py;
		} else if (i == 2) {
			result += 1.0F - px;
		} else if (i == 3) {
			result += py;
		}

		return result / this.pathLength;
	}
	
	/**
	 * Calls activate with the texture cache on every non-empty cell.
	 */
	public final void paint(TextureCache txc) {
		for (int x = 0; x < this.width; ++x) {
			for (int y = 0; y < this.height; ++y) {
				if (this.getTile(x, y) == null) continue;
				this.getTile(x, y).activate(txc);
			}
		}
	}
	
	/**
	 * Calls lockTile with the texture cache on every non-empty cell.
	 */
	public final void paintOverlay(TextureCache txc) {
		for (int x = 0; x < this.width; ++x) {
			for (int y = 0; y < this.height; ++y) {
				if (this.getTile(x, y) == null) continue;
				this.getTile(x, y).lockTile(txc);
			}
		}
	}
	
}

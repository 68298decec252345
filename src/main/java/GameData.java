/**
 * Holds a game session's shared resources in static fields. init builds the texture cache and the
 * model cache only when none exists, but recreates the four lists on every call, and release drops
 * them again.
 */
public final class GameData {

	public static TileList2 tiles = null;
	public static TileList sprites = null;
	public static TileSet partGroups = null;
	public static TextureCache gameGraphics = null;
	public static ObjectList objectList = null;
	public static AppearanceCache modelCache = null;
	
	public static void init() {
		if (gameGraphics == null) {
			gameGraphics = new TextureCache();
			modelCache = new AppearanceCache(gameGraphics);
		}
		
		tiles = new TileList2(gameGraphics);
		sprites = new TileList(gameGraphics);
		partGroups = new TileSet();
		objectList = new ObjectList(gameGraphics);
	}
	
	public static void release() {
		// With Settings.gcDisabled set, both caches survive release and are reused by the next
		// init.
		if ((gameGraphics != null) && (!Settings.gcDisabled)) {
			modelCache.dispose();
			gameGraphics.clear();
			modelCache = null;
			gameGraphics = null;
		}
		
		tiles.release();
		sprites.release();
		partGroups.dispose();
		objectList.release();
		
		tiles = null;
		sprites = null;
		partGroups = null;
		objectList = null;
	}
	
}

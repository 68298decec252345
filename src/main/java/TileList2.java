/*
 * Creates one ActorModel per line of /lists/tile_list, with data from /tiles/<line>, and loads
 * each one with the shared TextureCache on the first getTile call for it. A model made without a
 * path is added first, so listed tiles are numbered from 1.
 */
import java.io.IOException;
import java.io.InputStream;

public final class TileList2 {
	
	private ActorModel[] tiles = null;
	private TextureCache gameGraphics = null;
	private int count = 0;
	
	public TileList2(TextureCache gameGraphics) {
		tiles = new ActorModel[200];
		this.gameGraphics = gameGraphics;
		loadTileList();
	}
	
	private void addTile(ActorModel tile) {
		tiles[count] = tile;
		++count;
	}
	
	private void loadTileList() {
		ActorModel tile = new ActorModel();
		tile.markDirty();
		addTile(tile);
		
		try {
			InputStream listStream = getClass().getResourceAsStream("/lists/tile_list");
			StringBuffer listFile = new StringBuffer();
			int lastChar = 0;
			// Reading stops at end of stream or at a zero byte, and empty lines are skipped.
			while ((lastChar = listStream.read()) > 0) {
				char nextChar = (char)lastChar;
				if (nextChar != '\n') listFile.append(nextChar);
				else if (listFile.length() > 0) {
					// The last character of each line is dropped before the path is built.
					ActorModel nextTile = new ActorModel("/tiles/" + listFile.deleteCharAt(listFile.length() - 1).toString());
					addTile(nextTile);
					listFile = new StringBuffer();
				}
			}
			
			listStream.close();
		} catch (IOException e) { }
	}
	
	public final ActorModel getTile(int tileId) {
		if (!tiles[tileId].loaded) tiles[tileId].load(gameGraphics);
		return tiles[tileId];
	}
	
	public final void release() {
		for (int i = 0; i < count; ++i) {
			tiles[i].unload();
			tiles[i] = null;
		}
		
		tiles = null;
	}

}

/*
 * Holds up to 50 tile part groups named in the /lists/hd_list resource and loads each one's data
 * only when it is first requested. The constructor reads the list, getTile returns tiles by
 * 1-based index, and dispose unloads them all.
 */
import java.io.IOException;
import java.io.InputStream;

public final class TileSet {
   private PartGroup[] tiles = null;
   private int tileCount = 0;

   public TileSet() {
      tiles = new PartGroup[50];
      loadTileList();
   }

   private void loadTileList() {
      tiles[0] = null;
      int tileIndex = 0;
      tileCount = 0;

      try {
         InputStream tileListStream = this.getClass().getResourceAsStream("/lists/hd_list");
         int character;
         String filename = "";

         // Each newline ends a name; reading stops at end of stream or at a zero byte, and a last
         // name without a trailing newline is dropped.
         while ((character = tileListStream.read()) > 0) {
            if ((char)character != '\n') {
               filename = filename + (char)character;
            } else {
               PartGroup newTile = new PartGroup("/tiles/" + filename);
               tiles[tileIndex] = newTile;
               filename = "";
               ++tileIndex;
               ++tileCount;
            }
         }

         tileListStream.close();
      } catch (IOException e) {
      }
   }

   public final PartGroup getTile(int index) {
      // Index 0, or a detail level of 1 or lower, yields null; tiles must not be requested after
      // dispose.
      if (index != 0 && Settings.getDetailLevel() > 1) {
         if (!tiles[index - 1].loaded) {
            tiles[index - 1].load(GameData.objectList);
         }

         return tiles[index - 1];
      } else {
         return null;
      }
   }

   public final void dispose() {
      for (int i = 0; i < tileCount; ++i) {
         tiles[i].unload();
         tiles[i] = null;
      }

      tiles = null;
   }
}

/*
 * Reads tile resource names, one per line, from "/lists/md_list" and wraps each as a CarEntry
 * under "/tiles/". Entries are loaded from the texture cache only when getTile first asks for
 * them, and release unloads all entries and drops the array.
 */
import java.io.IOException;
import java.io.InputStream;

public final class TileList
{
    private CarEntry tiles[];
    private int tileCount;
    private TextureCache tileSource;

    public TileList(TextureCache textureCache)
    {
        tiles = null;
        tileCount = 0;
        tileSource = null;
        // Room for 50 entries; tileCount holds how many lines were read.
        tiles = new CarEntry[50];
        tileSource = textureCache;
        loadTileList();
    }

    private void loadTileList()
    {        
        tiles[0] = null;
        int i = 0;
        tileCount = 0;
        try
        {
            InputStream inputstream = getClass().getResourceAsStream("/lists/md_list");                    
            String s;
            for(s = ""; ;)
            {                              
                int j = inputstream.read();                
                // Reading stops at end of stream (-1) or at a zero byte; a last name without a
                // trailing newline is not added.
                if(j <= 0)
                    break;
                char c = (char)j;
                if(c != '\n')
                {
                    s = s + c;
                } else
                {
                    CarEntry entry = new CarEntry("/tiles/" + s);
                    tiles[i] = entry;
                    s = "";
                    i++;
                    tileCount++;
                }
            }

            inputstream.close();                        
        }
        catch(IOException ioexception) { }
    }

    public final CarEntry getTile(int i)
    {
        // Indices are 1-based: 0 means no tile, and detail level below 1 also returns null; index
        // 1 maps to tiles[0].
        if(i == 0 || Settings.getDetailLevel() < 1)
            return null;
        if(!tiles[i - 1].loaded)
            tiles[i - 1].load(tileSource);
        return tiles[i - 1];
    }

    public final void release()
    {
        // Each entry is unloaded before its reference is dropped.
        for(int i = 0; i < tileCount; i++)
        {
            tiles[i].unload();
            tiles[i] = null;
        }

        tiles = null;
        tileSource = null;
    }
}

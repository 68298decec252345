/**
 * Caches meshes by name, creating them on first use.
 */
public final class AppearanceCache {

    /**
     * Parallel to names: the mesh in each slot belongs to the name in the same slot, only slots
     * below count are in use, and the table holds at most 100 entries.
     */
    private ModelMesh objects[] = null;

    private String names[] = null;

    private TextureCache loader = null;

    private int count = 0;

    public AppearanceCache(TextureCache loader) {
        objects = new ModelMesh[100];
        names = new String[100];
        this.loader = loader;
        count = 0;
    }

    /**
     * Searches the filled slots in order for an exact string match and returns -1 when the name is
     * absent; a null name throws from compareTo.
     */
    private int indexOf(String name) {
        for (int index = 0; index < count; index++) {
            if (name.compareTo(names[index]) == 0) {
                return index;
            }
        }
        return -1;
    }

    public final ModelMesh getOrCreate(String name, String texture, boolean clamp) {
        return getOrCreateFlags(name, texture, clamp, false);
    }
    
    public final ModelMesh getWithTexture(String name, String texture) {
        int index = indexOf(name);
        if (index < 0) {
            return createAndStoreSimple(name, texture);
        } else {
            
            // A hit keeps the cached mesh and only swaps texture 0 of its first appearance,
            // fetched with the flag fixed to true; a miss builds a RollNode instead.
            objects[index].mesh.getAppearance(0).setTexture(0, GameData.gameGraphics.getTexture(texture, true));
        }
        return objects[index];
    }

    public final ModelMesh getOrCreateFlags(String name, String texture, boolean clamp, boolean withNormals) {
        int index = indexOf(name);
        if (index < 0) {
            return createAndStore(name, texture, clamp, withNormals);
        } else {
            // On a hit, clamp only affects the texture lookup and withNormals is ignored, because
            // the mesh itself is not rebuilt.
            objects[index].mesh.getAppearance(0).setTexture(0, GameData.gameGraphics.getTexture(texture, clamp));
        }
        return objects[index];
    }

    public final ModelMesh replaceSimple(String name, String texture) {
        int index = indexOf(name);
        if (index < 0) {
            return createAndStoreSimple(name, texture);
        } else {
            // Unlike the get methods, a hit builds a fresh object into the same slot, so the name
            // keeps its index and the earlier object can no longer be reached through the cache.
            objects[index] = new RollNode(loader, name, texture, Settings.textureFilter, true);
        }
        return objects[index];
    }
    
    public final ModelMesh replaceOrCreate(String name, String texture, boolean clamp) {
        return replaceFlags(name, texture, clamp, false);
    }

    public final ModelMesh replaceFlags(String name, String texture, boolean clamp, boolean withNormals) {
        int index = indexOf(name);
        if (index < 0) {
            return createAndStore(name, texture, clamp, withNormals);
        } else {
            objects[index] = new ModelMesh(loader, name, texture, Settings.textureFilter, clamp, withNormals);
        }
        return objects[index];
    }

    public final ModelMesh getOrCreateNamed(String name, String texture, boolean clamp, String appearanceName) {
        int index = indexOf(name);
        if (index < 0) {
            return createAndStoreNamed(name, texture, clamp, false, appearanceName);
        } else {
            // Both paths pass the appearance name to the new mesh, but withNormals is false on
            // both.
            objects[index] = new ModelMesh(loader, name, texture, Settings.textureFilter, clamp, false, appearanceName);
        }
        return objects[index];
    }

    private ModelMesh createAndStore(String name, String texture, boolean clamp, boolean withNormals) {
        objects[count] = new ModelMesh(loader, name, texture, Settings.textureFilter, clamp, withNormals);
        names[count] = name;
        count++;
        // count has already moved past the new slot, so count - 1 is the entry just stored.
        return objects[count - 1];
    }

    private ModelMesh createAndStoreNamed(String name, String texture, boolean clamp, boolean withNormals, String appearanceName) {
        objects[count] = new ModelMesh(loader, name, texture, Settings.textureFilter, clamp, withNormals, appearanceName);
        names[count] = name;
        count++;
        return objects[count - 1];
    }
    
    private ModelMesh createAndStoreSimple(String name, String texture) {
        objects[count] = new RollNode(loader, name, texture, Settings.textureFilter, true);
        names[count] = name;
        count++;
        return objects[count - 1];
    }

    /**
     * Releases each stored mesh and then drops the arrays, so the cache cannot be used after this
     * call.
     */
    public final void dispose() {
        for (int index = 0; index < count; index++) {
            objects[index].release();
            objects[index] = null;
        }

        objects = null;
        loader = null;
        names = null;
    }
}

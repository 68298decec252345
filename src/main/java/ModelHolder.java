/*
 * Reads a model descriptor (mesh name, texture name, one flag byte) from the resource archive and
 * turns it into a cached mesh. The texture name chosen depends on Settings.currentLevel, and the
 * flag byte decides both which model cache call is used and how render places the mesh. load must
 * run before render, since render uses the mesh that loadModel stores.
 */
import java.io.InputStream;

public final class ModelHolder
{
    private ModelMesh model;
    private String modelName;
    private String textureName;
    private String resourcePath;
    /**
     * Set to true at the end of load even when reading the descriptor threw, in which case the
     * names keep their previous values.
     */
    public boolean loaded;
    /**
     * Defaults to true; the descriptor byte overrides it, with 0 giving false.
     */
    private boolean smoothTexture;
    
    public ModelHolder(String path)
    {
        model = null;
        modelName = "";
        textureName = "";
        resourcePath = "";
        loaded = false;
        smoothTexture = true;
        resourcePath = path;
        loaded = false;
    }

    public final void load(TextureCache texturecache)
    {
        try
        {
            InputStream inputstream = ResourceArchive.open(resourcePath);
            modelName = StreamReader.readString(inputstream);
            textureName = StreamReader.readString(inputstream);
            // The default texture is swapped for the variant of the current track style
            if(textureName.indexOf("t.png") == 0)
                if(Settings.currentLevel == 2)
                    textureName = "ts2.png";
                else            
                if(Settings.currentLevel == 3)
                    textureName = "td2.png";
                else            
                if(Settings.currentLevel == 4)
                    textureName = "tf2.png";
            smoothTexture = StreamReader.readUnsignedByteOrMinus(inputstream) != 0;
        }
        catch(Exception exception) { }
        loadModel(false);
        loaded = true;
    }

    /**
     * With flag false the cache is asked to get or reuse the mesh; with flag true the replace
     * calls are used instead. In both cases the flag byte picks between the call taking an extra
     * true argument and the plain texture call.
     */
    public final void loadModel(boolean flag)
    {
        if(!flag)
        {
            if(!smoothTexture)
                model = GameData.modelCache.getOrCreate("/models/" + modelName, "/tex/" + textureName, true);
            else
                model = GameData.modelCache.getWithTexture("/models/" + modelName, "/tex/" + textureName);
        } else
        if(!smoothTexture)
            model = GameData.modelCache.replaceOrCreate("/models/" + modelName, "/tex/" + textureName, true);
        else            
            model = GameData.modelCache.replaceSimple("/models/" + modelName, "/tex/" + textureName);
        // The uniform 7.01 scale is applied every time the mesh is fetched or replaced.
        model.setScale(7.01F, 7.01F, 7.01F);
    }

    public final void render(Renderer3D renderer3d, SceneNode scenenode, float x, float y, float z, 
            float rotX, float rotY, float rotZ)
    {
        // The rotation is rebuilt from scratch on each call: X first, then Y, then Z, about the
        // unit axes.
        if(!smoothTexture)
        {
            model.setTranslation(x, y, z);
            model.setRotation(rotX, 1.0F, 0.0F, 0.0F);
            model.addRotation(rotY, 0.0F, 1.0F, 0.0F);
            model.addRotation(rotZ, 0.0F, 0.0F, 1.0F);
            renderer3d.renderNode(model);
        } else
        {
            model.setTranslation(x, y, z);
            // The mesh is cast to RollNode here, so meshes rendered with the flag set must be
            // RollNode instances; rotation comes from the scene node.
            renderer3d.renderNodeWith((RollNode)model, scenenode);
        }
    }

    public final void unload()
    {
        model = null;
    }
}

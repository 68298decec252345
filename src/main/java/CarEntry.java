/*
 * Describes one car model whose resource file holds a model name and a texture name, and places it
 * in the 3D scene. load reads the file, picks a level-specific texture, and gets the mesh from the
 * shared GameData model cache, after which render positions and draws it.
 */
import java.io.InputStream;

public final class CarEntry {
	
	private ModelMesh model = null;
	private String modelName = "";
	private String textureName = "";
	private String path = "";
	public boolean loaded = false;
	
	public CarEntry(String path) {
		this.path = path;
		loaded = false;
	}
	
	public final void load(TextureCache textures) {
		try {
			InputStream stream = ResourceArchive.open(path);
			modelName = StreamReader.readString(stream);
			textureName = StreamReader.readString(stream);
			// On levels 2 to 4, a name containing texpack becomes that level's ts, td or tf
			// texture, and a name starting with t.png becomes the matching ts2, td2 or tf2
			// variant.
			if (Settings.currentLevel == 2) {
				if (textureName.indexOf("texpack") < 0) {
					if (textureName.indexOf("t.png") == 0) textureName = "ts2.png";
				} else textureName = "ts.png";
			} else
			if (Settings.currentLevel == 3) {
				if (textureName.indexOf("texpack") < 0) {
					if (textureName.indexOf("t.png") == 0) textureName = "td2.png";
				} else textureName = "td.png";
			} else
			if (Settings.currentLevel == 4) {
				if (textureName.indexOf("texpack") < 0) {
					if (textureName.indexOf("t.png") == 0) textureName = "tf2.png";
				} else textureName = "tf.png";
			}
			stream.close();
		} catch (Exception e) { }
		
		reloadModel(false);
		loaded = true;
	}
	
	public final void reloadModel(boolean duplicateEnvmapTexture) {
		if (!duplicateEnvmapTexture) model = GameData.modelCache.getOrCreate("/models/" + modelName, "/tex/" + textureName, true);
		else model = GameData.modelCache.replaceOrCreate("/models/" + modelName, "/tex/" + textureName, true);
		model.setScale(7.01f, 7.01f, 7.01f);
	}
	
	public final void render(Renderer3D r3d, int xAngle, float xPos, float yPos, float zPos) {
		model.setRotation((float)xAngle * 90f, 0f, 0f, 1f);
		model.setTranslation(xPos, yPos, zPos);
		r3d.renderNode(model);
	}
	
	public final void unload() {
		model = null;
	}

}

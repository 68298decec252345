import java.io.InputStream;

import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

/** Catalog of the cars stored as .car files under /cars. */
public final class CarCatalog {
	public static String[] carFileNames = new String[] { "rally.car", "fashion.car", "vintage.car", "sport.car", "bonus.car" };
	
	public ModelMesh[] models;
	public String[] textureNames;
	public int[] maxSpeeds;
	public int[] accelerations;
	public int[] handlings;
	public int[] durabilities;
	
	/**
	 * Created once, by the first loaded car whose mesh has a texture, and then reused by getModel
	 * for every car.
	 */
	private static Transform identityTransform = null;
	
	public CarCatalog() {
		models = new ModelMesh[] { null, null, null, null, null };
		textureNames = new String[] { null, null, null, null, null };
		maxSpeeds = new int[] { 0, 0, 0, 0, 0 };
		accelerations = new int[] { 0, 0, 0, 0, 0 };
		handlings = new int[] { 0, 0, 0, 0, 0 };
		durabilities = new int[] { 0, 0, 0, 0, 0 };
		
		GameData.init();
	}
	
	public final void release() {
		for (int i = 0; i < models.length; ++i) {
			models[i] = null;
			textureNames[i] = null;
		}
		
		models = null;
		textureNames = null;
		maxSpeeds = null;
		accelerations = null;
		handlings = null;
		durabilities = null;
		GameData.release();
	}
	
	private void loadCar(int index) {
		try {
			InputStream carStream;
			// Record layout: model name, a string that is read and ignored, mesh texture, texture
			// name, then four signed single-byte stats in the order speed, acceleration, handling,
			// durability.
			String modelName = StreamReader.readString(carStream = ResourceArchive.open("/cars/"+carFileNames[index]));
			StreamReader.readString(carStream);
			String modelTexture = StreamReader.readString(carStream);
			textureNames[index] = StreamReader.readString(carStream);
			maxSpeeds[index] = StreamReader.readByte(carStream);
			accelerations[index] = StreamReader.readByte(carStream);
			handlings[index] = StreamReader.readByte(carStream);
			durabilities[index] = StreamReader.readByte(carStream);
			carStream.close();
			ModelMesh.useReflection = true;
			models[index] = new ModelMesh(GameData.gameGraphics, "/models/" + modelName, "/tex/" + modelTexture);
			if ((identityTransform == null) && (models[index].texture != null)) identityTransform = new Transform();
		} catch (Exception e) { }
	}
	
	public final ModelMesh getModel(int index, float rotation) {
		if (models[index] == null) loadCar(index);
		if (models[index].texture != null) {
			identityTransform.setIdentity();
			// Shifts the texture along x in proportion to rotation: a rotation of 90 gives -0.5
			// and 360 gives -2.
			identityTransform.postTranslate(-rotation / 360f * 2f, 0f, 0f);
			((Transformable)models[index].texture).setTransform(identityTransform);
		}
		return models[index];
	}
	
	public final String getTextureName(int index) {
		if (textureNames[index] == null) loadCar(index);
		return textureNames[index];
	}
	
	public final int getMaxSpeed(int index) {
		return maxSpeeds[index];
	}
	
	public final int getAcceleration(int index) {
		return accelerations[index];
	}
	
	public final int getHandling(int index) {
		return handlings[index];
	}
	
	public final int getDurability(int index) {
		return durabilities[index];
	}
	
	public final int getStat(int index, int statIndex) {
		if (statIndex == 0) return getMaxSpeed(index);
		else if (statIndex == 1) return getAcceleration(index);
		else if (statIndex == 2) return getHandling(index);
		else if (statIndex == 3) return getDurability(index);
		else return 0;
	}

}

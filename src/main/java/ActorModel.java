/*
 * Loads one placed actor's geometry from an archived binary stream and serves it for drawing, wall
 * hit tests and ground queries. load must run first: it reads two names, joints, joint-index
 * pairs, per-segment height limits, four side flags and a triangle collider, then calls loadModel
 * to fetch the mesh through the shared model cache. draw turns that mesh in quarter turns about Z.
 * hitTest maps each joint pair into one of four orientations inside a 14-unit square and hands the
 * result to CollisionLine through SharedState. The static scratch fields are shared by all
 * instances.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ActorModel
{
	private ModelBase model;
	/**
	 * Joint points in model units; each stored byte b becomes 14*b/100, so byte 100 reaches the
	 * 14-unit edge that hitTest mirrors around.
	 */
	private Vec2[] joints;
	/**
	 * Flat list of joint indices, two per wall segment; hitTest walks length/2 pairs, so an odd
	 * trailing entry is never read.
	 */
	private int[] jointPairs;
	private int[] segmentLengths;
	/**
	 * Per-segment height limit, 1000 when the stream gives none; hitTest indexes it by pair
	 * number.
	 */
	private float[] segmentMax;
	private boolean[] sideFlags;
	private boolean[] altSideFlags;
	private String fileName;
	public boolean loaded;
	/**
	 * Count of true sideFlags, added to during load and never reset, so a second load adds to it.
	 */
	private int flagCount;
	private TriangleTerrain collider;
	/**
	 * Scratch segment shared by every instance; hitTest leaves SharedState.hitWall pointing at it,
	 * so its contents change on the next hitTest call by any actor.
	 */
	private static CollisionLine tmpVector;
	private static float tmpX1;
	private static float tmpY1;
	private static float tmpX2;
	private static float tmpY2;
	/**
	 * Holds the Settings.highDetail value used by the latest loadModel call.
	 */
	public static boolean useHighDetail;
	private String modelName;
	private String textureName;
	
	/**
	 * A negative count leaves the previous array in place; 0 gives an empty array.
	 */
	private void allocJoints(int jointCount)
	{
		if (jointCount >= 0)
		{
			joints = new Vec2[jointCount];
		}
	}
	
	private void allocJointPairs(int pairCount)
	{
		if (pairCount >= 0)
		{
			jointPairs = new int[pairCount];
		}
	}
	
	private void allocSegments(int segmentCount)
	{
		if (segmentCount >= 0)
		{
			segmentLengths = new int[segmentCount];
		}
	}
	
	public ActorModel()
	{
		model = null;
		joints = null;
		jointPairs = null;
		segmentLengths = null;
		segmentMax = null;
		sideFlags = null;
		altSideFlags = null;
		fileName = null;
		loaded = false;
		flagCount = 0;
		collider = null;
		modelName = "";
		textureName = "";
		// Both flag arrays hold four entries, one per side index 0 to 3 read by isSideActive and
		// isAltSideActive.
		sideFlags = new boolean[4];
		altSideFlags = new boolean[4];
	}
	
	static 
	{
		tmpVector = new CollisionLine();
		tmpX1 = 0.0F;
		tmpY1 = 0.0F;
		tmpX2 = 0.0F;
		tmpY2 = 0.0F;
		useHighDetail = false;
	}
	
	public ActorModel(String iFileName) 
	{
		this();
		this.fileName = iFileName;
	}
	
	public final void loadModel(boolean iLoadMesh) 
	{
		String iModelName = modelName;
		
		// Model variant 0 swaps the model named "vl" for "vl1"; every other name is used as read.
		if(iModelName.compareTo("vl")==0 && Settings.getModelVariant() == 0)
		{
			iModelName = "vl1";
		}
		
		if(!iLoadMesh)
		{
			// Without iLoadMesh the cache may return an existing entry; with it, replaceFlags is
			// used on the same paths. The paths pick the packed or unpacked model folder and the
			// high-detail texture folder from Settings.
			this.model = GameData.modelCache.getOrCreateFlags("/models/" + (Settings.packedModels ? "p/":"np/") + iModelName,
													  "/tex/" + (Settings.highDetail ? "h/":"") + this.textureName,
													  false,
													  true);
		}
		else
		{
			this.model = GameData.modelCache.replaceFlags("/models/" + (Settings.packedModels ? "p/":"np/") + iModelName,
					  								   "/tex/" + (Settings.highDetail ? "h/":"") + this.textureName,
					  								   false,
					  								   true);
		}
		
		this.model.setScale(7.01F, 7.01F, 7.01F);
		useHighDetail = Settings.highDetail;
		
	}
	
	/**
	 * Field order in the stream is fixed: names, a skipped byte, joints, pairs, segments, 4 side
	 * flags, an optional set of alt flags, a skipped byte, then the collider. A count of 0 gives an
	 * empty array.
	 */
	public final void load(TextureCache iTextureCache) 
	{
		InputStream iStream = ResourceArchive.open(fileName);
		this.modelName = StreamReader.readString(iStream);
		this.textureName = StreamReader.readString(iStream);
		
		// A texpack texture is swapped for a per-level texture on levels 2, 3 and 4; other levels
		// keep the name read.
		if(this.textureName.indexOf("texpack.png")>=0)
		{
			if (Settings.currentLevel == 2)
			{
				this.textureName = "ts.png";
			}
			else if (Settings.currentLevel == 3)
			{
				this.textureName = "td.png";
			}
			else if (Settings.currentLevel == 4)
			{
				this.textureName = "tf.png";
			}
		}
		
		// Read only to advance the stream.
		StreamReader.readUnsignedByteOrMinus(iStream);
		
		this.allocJoints(StreamReader.readUnsignedByteOrMinus(iStream));
		Vec2 iJoint = null;
		
		for (int i = 0; i < this.joints.length; ++i)
		{
			// Example: bytes 50 and 100 give the joint (7.0, 14.0).
			iJoint = new Vec2(14.0F * StreamReader.readUnsignedByteOrMinus(iStream) / 100.0F, 
							   14.0F * StreamReader.readUnsignedByteOrMinus(iStream) / 100.0F);
			this.joints[i] = iJoint;
		}
		
		this.allocJointPairs(StreamReader.readUnsignedByteOrMinus(iStream));
		
		for (int i = 0; i < this.jointPairs.length; ++i)
		{
			this.jointPairs[i] = StreamReader.readUnsignedByteOrMinus(iStream);
		}
		
		this.allocSegments(StreamReader.readUnsignedByteOrMinus(iStream));
		this.segmentMax = new float[this.segmentLengths.length];

		for(int i = 0; i<this.segmentLengths.length; ++i)
		{
			int l = StreamReader.readUnsignedByteOrMinus(iStream);

			// Values under 100 are plain lengths with the 1000 limit; 100 or more mark a height
			// limit and are followed by a separate length byte. Example: 150 gives a limit of
			// 14*50/100 = 7.0.
			if (l < 100)
			{
				this.segmentLengths[i] = l;
				this.segmentMax[i] = 1000.0F;
			}
			else
			{
				this.segmentLengths[i] = StreamReader.readUnsignedByteOrMinus(iStream);
				this.segmentMax[i] = 14.0F * (l - 100) / 100.0F;
			}
		}
		
		for (int i = 0; i < 4; ++i)
		{
			sideFlags[i] = StreamReader.readUnsignedByteOrMinus(iStream) != 0;

			if (sideFlags[i])
			{
				++flagCount;
			}
		}
		
		// A nonzero marker byte means four alternate flags follow; otherwise the alternates copy
		// sideFlags.
		if (StreamReader.readUnsignedByteOrMinus(iStream) != 0)
		{
			for (int i = 0; i < 4; ++i)
			{
				altSideFlags[i] = StreamReader.readUnsignedByteOrMinus(iStream) != 0;
			}
		}
		else
		{
			for (int i = 0; i < 4; ++i)
			{
				altSideFlags[i] = sideFlags[i];
			}
		}
		
		StreamReader.readUnsignedByteOrMinus(iStream);
		
		// The collider reads the rest of the stream, so it has to come after every field above.
		this.collider = new TriangleTerrain(iStream);
		
		// A failed close is ignored; all data has already been read.
		try
		{
			iStream.close();
		}
		catch (IOException e)
		{
			
		}
		
		// The mesh is fetched only now because its paths depend on the names and level
		// substitution read above.
		this.loadModel(false);

		this.loaded = true;
	}

	public final void draw(Renderer3D iRenderer,
						   int quarterTurns,
						   float x,
						   float y,
						   float z)
	{
		// Each quarter turn adds 90 degrees about the Z axis before the translation is applied.
		model.setRotation(90.0F * quarterTurns, 0.0F, 0.0F, 1.0F);
		model.setTranslation(x, y, z);
		iRenderer.renderNode(model);
	}

	public final boolean hitTest(int iDirection,
 				 float iXOffset,
 				 float iYOffset)
	{
		boolean result;
		
		if (jointPairs == null)
		{
			result = false;
		}
		else
		{
			for(int i = 0; i<jointPairs.length/2; ++i)
			{
				// tmpX1 and tmpX2 hold the first joint's x and y; tmpY1 and tmpY2 hold the second
				// joint's.
				tmpX1 = this.joints[jointPairs[i*2]].getX();
				tmpX2 = this.joints[jointPairs[i*2]].getY();
				
				tmpY1 = this.joints[jointPairs[i*2+1]].getX();
				tmpY2 = this.joints[jointPairs[i*2+1]].getY();
				
				// Direction 0 mirrors both axes, 1 gives (y, 14-x), 2 keeps the points and any
				// other value gives (14-y, x). Example: joint (2, 3) with direction 1 and zero
				// offsets becomes (3, 11).
				if (iDirection == 0)
				{
					tmpVector.setSegment(14.0F - tmpX1 + iXOffset,
										  14.0F - tmpX2 + iYOffset,
										  14.0F - tmpY1 + iXOffset,
										  14.0F - tmpY2 + iYOffset);
				}
				else if (iDirection == 1)
				{
					tmpVector.setSegment(tmpX2 + iXOffset,
										 14.0F - tmpX1 + iYOffset,
										 tmpY2 + iXOffset,
										 14.0F - tmpY1 + iYOffset);
				}
				else if (iDirection == 2)
				{
					tmpVector.setSegment(tmpX1 + iXOffset,
										 tmpX2 + iYOffset,
										 tmpY1 + iXOffset,
										 tmpY2 + iYOffset);
				}
				else
				{
					tmpVector.setSegment(14.0F - tmpX2 + iXOffset,
										 tmpX1 + iYOffset,
										 14.0F - tmpY2 + iXOffset,
										 tmpY1 + iYOffset);
				}
				
				// The segment's limit and the segment itself go out through SharedState before the
				// CollisionLine checks read them.
				SharedState.heights.setZ(this.segmentMax[i]);
				SharedState.hitWall = tmpVector;
				
				// When SharedState.collided is set the low-block test decides, otherwise the
				// high-block test; a segment that passes is skipped.
				if ((!SharedState.collided || !CollisionLine.isBlockedLow()) && 
					(SharedState.collided || !CollisionLine.isBlockedHigh()))
				{
					continue;
				}
				
				SharedState.hitWall = tmpVector;
				// The first blocking segment ends the scan; later pairs are not tested.
				result = true;
				
				return result;
			}
			
			result = false;
		}
		
		return result;
	}
	
	public final boolean isSideActive(int index)
	{
		if (index >= 0 && index < 4)
		{
			return sideFlags[index];
		}
		else
		{
			return false;
		}
	}
	
	public final boolean isAltSideActive(int index)
	{
		return index >= 0 && index < 4 ? altSideFlags[index] : false;
	}
	
	public final void markDirty()
	{
		// Sets loaded without reading anything.
		loaded = true;
	}
	
	public final float heightAt(float xOffset, float yOffset)
	{
		// Returns 0 when no collider was read.
		return collider == null ? 0.0F : collider.heightAt(xOffset, yOffset);
	}
	
	public final Plane normalAt(float xOffset, float yOffset)
	{
		// With no collider this returns the shared scratchPlane, set to point down -Z. Callers all
		// get the same object back.
		return collider == null ? GameUtil.scratchPlane.set(0.0F, 0.0F, -1.0F, 0.0F) : collider.triangleAt(xOffset, yOffset);
	}
	
	public final void unload()
	{
		// Drops the mesh reference and arrays but leaves collider, loaded and both names
		// unchanged.
		this.model = null;
		this.joints = null;
		this.jointPairs = null;
		this.segmentLengths = null;
		this.segmentMax = null;
		this.sideFlags = null;
		this.altSideFlags = null;
	}
}

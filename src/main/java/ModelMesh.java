/*
 * Builds an M3G Mesh, kept in the inherited mesh field, from a compact binary resource. The
 * resource holds a text header of scales and biases, then byte positions and texture coordinates
 * for each vertex, then strip lengths and strip indices. Each constructor picks or builds an
 * Appearance and hands it to loadMesh, which reads the resource, sets up the vertex buffer and
 * strips, and attaches the appearance. The static useReflection flag, if set before construction
 * and allowed by the quality settings, adds a second texture unit fed from a companion resource;
 * loadMesh clears it on every exit, so it covers a single load. useAltTexture and useBaseTexture
 * later swap texture unit 0 in place.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class ModelMesh extends ModelBase {
    /**
     * Scale and offset for the reflection texture coordinates. readVertexColors takes them from
     * the companion resource header, and loadMesh uses them for texture unit 1.
     */
    private float texScale;
    private float texOffset;
    public static boolean useReflection = false;
    /**
     * Set from outside; each swap method does nothing while its target texture is null.
     */
    public Texture2D altTexture = null;
    public Texture2D baseTexture = null;
    private boolean usingAlt = false;

    public ModelMesh(TextureCache cache, String meshName, String texture) {
        this(meshName, ModelBase.createAppearance(cache, texture, Settings.defaultColorCombiner, false, true), false);
    }

    public ModelMesh(TextureCache cache, String meshName, String texture, int filter, boolean allFaces) {
        this(meshName, ModelBase.createAppearance(cache, texture, filter, allFaces), false);
    }

    /**
     * Names that contain "za" or "zc", or equal "/models/ps" or "/models/z", get an appearance
     * built with PolygonMode.CULL_NONE and the depth setting. All other names use the filtered
     * overload. perVertex reaches loadMesh as its invertNormals argument.
     */
    public ModelMesh(TextureCache cache, String meshName, String texture, int filter, boolean allFaces, boolean perVertex) {
        this(meshName, meshName.indexOf("za") < 0 && meshName.indexOf("zc") < 0 && meshName.indexOf("zc") < 0
                && meshName.compareTo("/models/ps") != 0 && meshName.compareTo("/models/z") != 0
                ? ModelBase.createAppearance(cache, texture, filter, allFaces)
                : ModelBase.createAppearance(cache, texture, allFaces, Settings.depthTestEnabled, PolygonMode.CULL_NONE), perVertex);
    }

    /**
     * texOverlay goes to the cache lookup in createAppearance, and perVertex becomes loadMesh's
     * invertNormals argument.
     */
    public ModelMesh(TextureCache cache, String meshName, String texture, int filter, boolean allFaces, boolean perVertex, String texOverlay) {
        Appearance appearance = createAppearance(cache, texture, allFaces, texOverlay);
        loadMesh(meshName, appearance, perVertex);
    }

    /**
     * The String parameter texScale shadows the float field of the same name and is only forwarded
     * to the cache. Blending turns on only when Settings.alphaBlend and tiled are both true. With
     * Settings.depthTestEnabled false, both depth test and depth writes are off, so the mesh draws
     * regardless of what is already in the depth buffer.
     */
    public final Appearance createAppearance(TextureCache cache, String textureName, boolean tiled, String texScale) {
        Appearance appearance = new Appearance();
        boolean depthTest = Settings.depthTestEnabled;

        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setLocalCameraLightingEnable(false);
        polygonMode.setShading(PolygonMode.SHADE_SMOOTH);
        polygonMode.setTwoSidedLightingEnable(false);
        polygonMode.setCulling(PolygonMode.CULL_BACK);
        polygonMode.setPerspectiveCorrectionEnable(Settings.perspectiveCorrection);
        appearance.setPolygonMode(polygonMode);

        appearance.setTexture(0, cache.getTexture(textureName, tiled, texScale, this));

        CompositingMode compositingMode = new CompositingMode();
        if (Settings.alphaBlend && tiled) {
            compositingMode.setBlending(CompositingMode.ALPHA);
        }
        if (!depthTest) {
            compositingMode.setDepthWriteEnable(false);
            compositingMode.setDepthTestEnable(false);
        }
        appearance.setCompositingMode(compositingMode);

        return appearance;
    }

    public final void useAltTexture() {
        if (altTexture == null || usingAlt) {
            return;
        }
        mesh.getAppearance(0).setTexture(0, altTexture);
        usingAlt = true;
    }

    public final void useBaseTexture() {
        if (baseTexture == null || !usingAlt) {
            return;
        }
        mesh.getAppearance(0).setTexture(0, baseTexture);
        usingAlt = false;
    }

    public ModelMesh(String meshName, Appearance appearance, boolean invertNormals) {
        loadMesh(meshName, appearance, invertNormals);
    }

    /**
     * Reads the companion resource, whose header has the same ten-string layout as the mesh file;
     * only the 8th and 10th strings are kept, as texScale and texOffset. For each vertex it skips
     * three position bytes and copies the next two into buffer at i*2, so buffer must hold at
     * least twice the vertex count. On IOException it prints the message and returns null.
     */
    private byte[] readVertexColors(String path, byte[] buffer) {
        try {
            InputStream is = ResourceArchive.open(path);
            StreamReader.readString(is);
            StreamReader.readString(is);
            StreamReader.readString(is);
            Float.valueOf(StreamReader.readString(is)).floatValue();
            StreamReader.readString(is);
            Float.valueOf(StreamReader.readString(is)).floatValue();
            StreamReader.readString(is);
            texScale = Float.valueOf(StreamReader.readString(is)).floatValue();
            StreamReader.readString(is);
            texOffset = Float.valueOf(StreamReader.readString(is)).floatValue();

            int vertexCount = (short) StreamReader.readUnsignedByteOrMinus(is);
            for (int i = 0; i < vertexCount; i++) {
                StreamReader.readUnsignedByteOrMinus(is);
                StreamReader.readUnsignedByteOrMinus(is);
                StreamReader.readUnsignedByteOrMinus(is);
                byte r = (byte) StreamReader.readUnsignedByteOrMinus(is);
                byte g = (byte) StreamReader.readUnsignedByteOrMinus(is);
                buffer[i * 2] = r;
                buffer[i * 2 + 1] = g;
            }

            is.close();
            return buffer;
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
            return null;
        }
    }

    /**
     * The header is ten strings. The 4th, 6th, 8th and 10th are parsed as the vertex scale, vertex
     * bias, texture scale and texture bias, and the rest are skipped.
     */
    public final void loadMesh(String meshName, Appearance appearance, boolean invertNormals) {
        try {
            InputStream is = ResourceArchive.open(meshName);
            StreamReader.readString(is);
            StreamReader.readString(is);
            StreamReader.readString(is);
            float vertexScale = Float.valueOf(StreamReader.readString(is)).floatValue();
            StreamReader.readString(is);
            float vertexBias = Float.valueOf(StreamReader.readString(is)).floatValue();
            StreamReader.readString(is);
            float texScaleValue = Float.valueOf(StreamReader.readString(is)).floatValue();
            StreamReader.readString(is);
            float texBiasValue = Float.valueOf(StreamReader.readString(is)).floatValue();

            // The vertex count and strip count each come from one read. Every vertex takes five
            // reads, three for x, y, z and two for s, t, each narrowed to a signed byte.
            int vertexCount = (short) StreamReader.readUnsignedByteOrMinus(is);
            byte[] vertices = new byte[vertexCount * 3];
            byte[] texCoords = new byte[vertexCount * 2];
            for (int i = 0; i < vertexCount; i++) {
                vertices[i * 3] = (byte) StreamReader.readUnsignedByteOrMinus(is);
                vertices[i * 3 + 1] = (byte) StreamReader.readUnsignedByteOrMinus(is);
                vertices[i * 3 + 2] = (byte) StreamReader.readUnsignedByteOrMinus(is);
                texCoords[i * 2] = (byte) StreamReader.readUnsignedByteOrMinus(is);
                texCoords[i * 2 + 1] = (byte) StreamReader.readUnsignedByteOrMinus(is);
            }

            int stripCount = (short) StreamReader.readUnsignedByteOrMinus(is);
            int[] stripLengths = new int[stripCount];
            for (int i = 0; i < stripCount; i++) {
                stripLengths[i] = StreamReader.readUnsignedByteOrMinus(is);
            }

            int indexHigh = StreamReader.readUnsignedByteOrMinus(is);
            // The index count takes two reads, high then low: 1 and 44 give 256 + 44 = 300
            // indices, while each index itself is a single read.
            int indexCount = indexHigh * 256 + StreamReader.readUnsignedByteOrMinus(is);
            int[] indices = new int[indexCount];
            for (int i = 0; i < indexCount; i++) {
                indices[i] = StreamReader.readUnsignedByteOrMinus(is);
            }

            is.close();

            VertexArray texArray = new VertexArray(vertexCount, 2, 1);
            texArray.set(0, vertexCount, texCoords);

            // Parsed as fontScale <= 1 || (texture < 2 && effects < 2). Reflection therefore
            // survives only with a font scale above 1 and at least one quality level of 2 or more.
            if (GameUtil.fontScale <= 1 || Settings.getTextureQuality() < 2 && Settings.getEffectsQuality() < 2) {
                useReflection = false;
            }

            VertexArray reflArray = null;
            if (useReflection) {
                reflArray = new VertexArray(vertexCount, 2, 1);
                // The companion resource name is the mesh name with "_r" appended, and its data is
                // read into the texCoords array.
                byte[] reflData = readVertexColors(meshName + "_r", texCoords);
                reflArray.set(0, vertexCount, reflData);
            }

            VertexBuffer vb = new VertexBuffer();
            // M3G computes each component as scale * value + bias, with the byte read as signed.
            // This bias adds 128 steps of scale, so with scale 0.01 and bias -1 a byte of -128
            // gives -1.0 and a byte of 127 gives 1.55.
            float[] texBias = new float[]{texScaleValue * 128.0F + texBiasValue, texScaleValue * 128.0F + texBiasValue};
            float[] posBias = new float[]{
                (vertexScale * 128.0F + vertexBias) / 1.0F,
                (vertexScale * 128.0F + vertexBias) / 1.0F,
                (vertexScale * 128.0F + vertexBias) / 1.0F
            };
            vb.setTexCoords(0, texArray, texScaleValue, texBias);

            float maxZ = 0.0F;
            // maxZInt is the z bias in steps of the scale, 128 + vertexBias / vertexScale,
            // truncated; with bias 0 it is 128.
            int maxZInt = (int) (posBias[2] * 1.0F / vertexScale);
            if (invertNormals) {
                for (int i = 0; i < vertexCount; i++) {
                    // Folds the z bias into the stored bytes so posBias[2] can be zeroed. The +=
                    // narrows back to a byte, so sums outside -128..127 wrap. Values within 0.05
                    // of zero after scaling are snapped to exactly 0.
                    vertices[i * 3 + 2] += maxZInt;
                    maxZ = vertices[i * 3 + 2] * vertexScale / 1.0F;
                    if (maxZ > -0.05F && maxZ < 0.05F) {
                        vertices[i * 3 + 2] = 0;
                    }
                }
                posBias[2] = 0.0F;
            }

            VertexArray vertexArray = new VertexArray(vertexCount, 3, 1);
            vertexArray.set(0, vertexCount, vertices);
            vb.setPositions(vertexArray, vertexScale / 1.0F, posBias);

            TriangleStripArray stripArray = new TriangleStripArray(indices, stripLengths);
            mesh = new Mesh(vb, stripArray, null);
            // With no Material, M3G leaves this mesh unlit.
            appearance.setMaterial(null);

            if (useReflection) {
                float[] reflBias = new float[]{texScale * 128.0F + texOffset, texScale * 128.0F + texOffset};
                vb.setTexCoords(1, reflArray, texScale, reflBias);
                // Unit 1 gets the shared "/tex/r.png" texture, which is also kept in the inherited
                // texture field.
                texture = GameData.gameGraphics.getTexture("/tex/r.png", false);
                appearance.setTexture(1, texture);
            }

            useReflection = false;
            mesh.setAppearance(0, appearance);

            int idx = meshName.indexOf("rally");
            // indexOf must be above 0, so a name that starts with "rally" or "fashion" is not
            // scaled. "rally" is checked first and flattens z to 0.9.
            if (idx > 0) {
                setScale(0.96F, 0.96F, 0.9F);
            } else {
                int lapIdx = meshName.indexOf("fashion");
                if (lapIdx > 0) {
                    setScale(0.95F, 0.95F, 0.95F);
                }
            }
        } catch (IOException ex) {
        } finally {
            useReflection = false;
        }
    }
}

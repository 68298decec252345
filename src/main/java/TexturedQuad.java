/*
 * Builds an M3G mesh of one textured square and renders it with a given transform. The square can
 * come from an image path, an Image or a ready Texture2D. Every constructor ends in build, which
 * creates the geometry and the polygon and compositing modes, then attaches the texture. The image
 * constructors first wrap the picture in a repeating, nearest-filtered Texture2D.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class TexturedQuad
{
    /**
     * Four corners at z = -1, in the order a single triangle strip needs for two triangles. build
     * scales them by 2, so the square spans -2 to 2 at z = -2.
     */
    private static final short[] POSITIONS = {
        1, 1,-1,
        -1, 1,-1,
        1,-1,-1,
        -1,-1,-1
    };

    /**
     * Scaled by 0.01 in build, so 100 maps to 1.0 and the corners cover the whole texture.
     */
    private static final short[] TEX_COORDS = {
        100,   0,
        0,   0,
        100, 100,
        0, 100
    };

    /**
     * One strip that uses all four vertices.
     */
    private static final int[] STRIP_LENGTHS = {4};

    public Mesh mesh = null;
    private Appearance appearance;
    private Texture2D texture;

    public TexturedQuad(final String imagePath) throws IOException
    {
        loadFromPath(imagePath);
    }

    public TexturedQuad(final Image inputImage) throws IOException 
    {
        setFromImage(inputImage);    
    }

    public TexturedQuad(final Texture2D displayTexture, final boolean depthTestEnabled, final boolean isMirror) throws IOException
    {
        build(displayTexture, depthTestEnabled, isMirror);
    }

    private void loadFromPath(final String imagePath) throws IOException
    {
        setFromImage(Image.createImage(ResourceArchive.open(imagePath)));
    }

    private void setFromImage(final Image inputImage) throws IOException 
    {
        // Image2D.RGB has no alpha channel, so transparency in the source image is not carried
        // into the texture.
        final Image2D image2D = new Image2D(Image2D.RGB, inputImage);
        final Texture2D texture2D = createTexture(image2D);
        build(texture2D, true, false);
    }

    private void build(final Texture2D displayTexture, final boolean depthTestEnabled, final boolean isMirror) throws IOException
    {
        // Four vertices, with 3 position and 2 texture components, each stored as 2-byte shorts.
        final VertexArray positionArray = new VertexArray(POSITIONS.length / 3, 3, 2);
        final VertexArray texCoordsArray = new VertexArray(TEX_COORDS.length / 2, 2, 2);
        positionArray.set(0, POSITIONS.length / 3, POSITIONS);
        texCoordsArray.set(0, TEX_COORDS.length / 2, TEX_COORDS);

        final VertexBuffer vertexBuffer = new VertexBuffer();
        vertexBuffer.setPositions(positionArray, 2.f, null);
        vertexBuffer.setTexCoords(0, texCoordsArray, 0.01f, null);

        TriangleStripArray indexBuffer = new TriangleStripArray(0, STRIP_LENGTHS);

        mesh = new Mesh(vertexBuffer, indexBuffer, null);

        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setShading(PolygonMode.SHADE_FLAT);
        // Mirror quads cull front faces instead of back faces, so the opposite side is the one
        // drawn.
        if (isMirror)
        {
            polygonMode.setCulling(PolygonMode.CULL_FRONT);
        }
        else
        {
            polygonMode.setCulling(PolygonMode.CULL_BACK);
        }
        polygonMode.setPerspectiveCorrectionEnable(true);

        final CompositingMode compositingMode = new CompositingMode();
        // The same flag turns on both the depth test and depth writes.
        compositingMode.setDepthTestEnable(depthTestEnabled);
        compositingMode.setDepthWriteEnable(depthTestEnabled);
        // Blending is set only for mirrors when Settings.alphaBlend is on; otherwise no blending
        // mode is set.
        final boolean alphaBlending = isMirror && Settings.alphaBlend;
        if (alphaBlending)
        {
            compositingMode.setBlending(CompositingMode.ALPHA);
        }

        appearance = new Appearance();
        appearance.setPolygonMode(polygonMode);
        appearance.setCompositingMode(compositingMode);
        // Must run after mesh and appearance exist, since applyTexture uses both.
        applyTexture(displayTexture);
        mesh.setAppearance(0, appearance);
    }

    private Texture2D createTexture(final Image2D image) 
    {
        // The texture field is assigned only here, so a quad built from a Texture2D leaves it
        // null.
        texture = new Texture2D(image);
        texture.setBlending(Texture2D.FUNC_REPLACE);
        texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
        // Samples the base level only, with nearest filtering: no mipmaps and no smoothing between
        // texels.
        texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);    
        return texture;
    }

    private void applyTexture(final Texture2D texture)
    {
        appearance.setTexture(0, texture);
        mesh.setAppearance(0, appearance);
    }

    public final void renderCleared(final Renderer3D renderer3D, final Transform transform) {
        // Resets the renderer's camera before drawing; render skips this and draws with the
        // current camera.
        renderer3D.resetCamera();
        renderer3D.graphics3D.render(mesh, transform);
    }

    public final void render(final Renderer3D renderer3D, final Transform transform) {
        renderer3D.graphics3D.render(mesh, transform);
    }
}

/*
 * Builds a surface from a compact byte stream: a vertex count, three bytes per vertex, a triangle
 * count, then three vertex indices per triangle, each triangle becoming a TriangleTest. heightAt
 * and triangleAt look up the first triangle containing a point and answer from its plane, or from
 * a fixed fallback plane.
 */
import java.io.InputStream;

public final class TriangleTerrain
{

    private TriangleTest triangles[];

    public TriangleTerrain(InputStream inputstream)
    {
        triangles = null;
        int i = StreamReader.readUnsignedByteOrMinus(inputstream);
        // A count of zero or less leaves triangles null, and both queries then answer with the
        // default.
        if(i <= 0) return;
        float af[] = new float[i * 3];
        for(int j = 0; j < af.length / 3; j++)
        {
            for(int k = 0; k < 3; k++)
            {
                // Each byte maps to byte/100, and values above 2.0 wrap to negatives, giving a
                // range of -0.55 to 2.0. For example, byte 230 gives 2.30, minus 2.56, which is
                // -0.26.
                af[j * 3 + k] = StreamReader.readUnsignedByteOrMinus(inputstream) / 100F;
                if(af[j * 3 + k] > 2.0F)
                    af[j * 3 + k] -= 2.56F;
            }

        }

        int l = StreamReader.readUnsignedByteOrMinus(inputstream);
        triangles = new TriangleTest[l];
        int ai[] = new int[3];
        for(int i1 = 0; i1 < triangles.length; i1++)
        {
            for(int j1 = 0; j1 < 3; j1++)
                ai[j1] = StreamReader.readUnsignedByteOrMinus(inputstream);

            // The third coordinate of every vertex is negated.
            triangles[i1] = new TriangleTest(af[ai[0] * 3], af[ai[0] * 3 + 1], -af[ai[0] * 3 + 2], af[ai[1] * 3], af[ai[1] * 3 + 1], -af[ai[1] * 3 + 2], af[ai[2] * 3], af[ai[2] * 3 + 1], -af[ai[2] * 3 + 2]);
        }

    }

    public final float heightAt(float x, float y)
    {
        if(triangles == null)
            return 0.0F;
        return triangleAt(x, y).solveY(x, y);
    }

    public final Plane triangleAt(float x, float y)
    {
        // Both fallbacks return the shared GameUtil.scratchPlane, so a caller must read it before
        // the next call refills it.
        if(triangles == null)
            return GameUtil.scratchPlane.set(0.0F, 0.0F, -1F, 0.0F);
        // The search is linear; where triangles overlap, the first one listed wins.
        for(int i = 0; i < triangles.length; i++)
            if(triangles[i].contains(x, y))
                return triangles[i].getPlane();

        return GameUtil.scratchPlane.set(0.0F, 0.0F, -1F, 0.0F);
    }
}

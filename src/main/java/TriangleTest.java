/**
 * Precomputes a triangle's edges from its first vertex, with their dot products and the inverse
 * determinant, so each contains call needs only two more dot products. It also builds the
 * triangle's normalized plane through that vertex, with normal U × V, where U runs to the third
 * vertex and V to the second.
 */
public final class TriangleTest {

    // barycentric test of the point projected onto the x/y plane
    public final boolean contains(float x, float y) {
     
       tmpPoint.set(x - originX, y - originY);

       float dotUP = Vec2.dot(edgeU, tmpPoint);
       float dotVP = Vec2.dot(edgeV, tmpPoint);

       // t1 weights edge U and t2 edge V, and points on an edge count as inside. Example: origin
       // (0,0), second vertex (0,1) and third vertex (1,0) give invDet 1, and the point (0.25,
       // 0.5) gives t1 0.25 and t2 0.5, sum 0.75, so it is inside.
       float t1 = invDet * (dotVV * dotUP - dotUV * dotVP);
       float t2 = invDet * (dotUU * dotVP - dotUV * dotUP);

       return (t1 >= 0F && t2 >= 0F && t1 + t2 <= 1F);
       
    }

    public final Plane getPlane() {
        // Fills the shared GameUtil.scratchPlane with this plane's values instead of handing out
        // the stored plane.
        return GameUtil.scratchPlane.set(plane.getNormalX(), plane.getNormalY(), plane.getNormalZ(), plane.distance);
    }
    
    public TriangleTest(float originX, float originY, float originZ, float x1, float y1, float z1, float x2, float y2, float z2) {

        edgeU = null;
        edgeV = null;
        plane = null;

        edgeU = new Vec3(x2 - originX, y2 - originY, z2 - originZ);
        edgeV = new Vec3(x1 - originX, y1 - originY, z1 - originZ);

        dotUU = Vec2.dot(edgeU, edgeU);
        dotUV = Vec2.dot(edgeU, edgeV);
        dotVV = Vec2.dot(edgeV, edgeV);

        invDet = 1.0F / (dotUU * dotVV - dotUV * dotUV);

        this.originX = originX;
        this.originY = originY;

        Vec3 normal = new Vec3(0F, 0F, 0F);
        normal.cross(edgeU, edgeV);

        plane = new Plane(normal.getX(), normal.getY(), normal.getZ(), -(normal.getX() * originX + normal.getY() * originY + normal.getZ() * originZ));
        plane.normalize();
        
    }

    private float originX;
    private float originY;
    private float dotUU = 0.0F;
    private float dotUV = 0.0F;
    private float dotVV = 0.0F;
    private float invDet = 0.0F;
    private Vec3 edgeU;
    private Vec3 edgeV;
    private Plane plane;
    /**
     * Shared by all instances; each contains call overwrites it.
     */
    private static Vec2 tmpPoint = new Vec2(0.0F, 0.0F);

}

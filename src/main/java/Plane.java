/**
 * The defining characteristics of any plane.
 *
 */
public final class Plane
{
   private Vec3 normal = null;
   public float distance = 0f;

   public Plane(float x, float y, float z, float distance)
    {
       normal = new Vec3(x, y, z);
       this.distance = distance;
    }

   public final Plane set(float x, float y, float z, float distance)
    {
       normal.setX(x);
       normal.setY(y);
       normal.setZ(z);
       this.distance = distance;
       return this;
    }

   /**
    * Solves normal.x * x + normal.y * z + normal.z * r + distance = 0 for r, returning 0 when
    * normal.z is 0. For example, normal (0, 0, 1) with distance -5 gives 5.
    */
   public final float solveY(float x, float z)
    {
       if (normal.getZ() == 0f) return 0f;
       return -(normal.getX() * x + normal.getY() * z + distance)
          / normal.getZ();
    }

   public final float getNormalX()
    {
       return normal.getX();
    }

   public final float getNormalY()
    {
       return normal.getY();
    }

   public final float getNormalZ()
    {
       return normal.getZ();
    }

   /**
    * Dividing the normal and the distance by the same length keeps the same plane; a zero-length
    * normal divides by zero.
    */
   public final void normalize()
    {
       float mag = normal.length();
       normal.scale(1f/mag);
       distance /= mag;
    }

   /**
    * Replaces the first two normal components and keeps the third; the distance is unchanged.
    */
   public final void setXY(float x, float y)
   {
      normal.set(x, y, getNormalZ());
   }
}

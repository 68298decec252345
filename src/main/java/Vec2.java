/**
 * A mutable 2D float vector kept in a two-element array, changed in place, with static helpers.
 * The overloads that take a Vec3 use only its x and y, treating it as its projection on the xy
 * plane. distance likewise ignores z.
 */
public final class Vec2
{
    private float components[] = {
        0.0F, 0.0F
    };

    public Vec2()
    {
        set(0.0F, 0.0F);
    }

    public Vec2(float x, float y)
    {
        set(x, y);
    }

    /**
     * add and translate have the same effect.
     */
    public final void add(float x, float y)
    {
        components[0] += x;
        components[1] += y;
    }

    public final void set(float x, float y)
    {
        setX(x);
        setY(y);
    }

    public final void addVector(Vec2 other)
    {
        setX(other.getX());
        setY(other.getY());
    }

    public final float getX()
    {
        return components[0];
    }

    public final float getY()
    {
        return components[1];
    }

    public final void setX(float f)
    {
        components[0] = f;
    }

    public final void setY(float f)
    {
        components[1] = f;
    }

    public final float length()
    {
        return (float)Math.sqrt(components[0] * components[0] + components[1] * components[1]);
    }

    public final void normalize()
    {
        float f = length();
        // A zero-length vector is left unchanged rather than divided by zero.
        if(f == 0.0F)
        {
            return;
        } else
        {
            components[0] /= f;
            components[1] /= f;
            return;
        }
    }

    public final void translate(float x, float y)
    {
        components[0] += x;
        components[1] += y;
    }

    public final void setDifference(Vec2 v1, Vec2 v2)
    {
        // Stores v1 minus v2; for example, (3,4) minus (1,1) gives (2,3).
        this.set(v1.getX() - v2.getX(), v1.getY() - v2.getY());
    }

    public final void setDifference(Vec2 v1, Vec3 v2)
    {
        this.set(v1.getX() - v2.getX(), v1.getY() - v2.getY());
    }

    public final void scale(float f)
    {
        components[0] *= f;
        components[1] *= f;
    }

    public static float dot(Vec2 a, Vec2 b)
    {
        return a.getX() * b.getX() + a.getY() * b.getY();
    }

    public static float dot(Vec3 a, Vec3 b)
    {
        return a.getX() * b.getX() + a.getY() * b.getY();
    }

    public static float dot(Vec3 a, Vec2 b)
    {
        return a.getX() * b.getX() + a.getY() * b.getY();
    }

    public static float dot(Vec2 a, Vec3 b)
    {
        return a.getX() * b.getX() + a.getY() * b.getY();
    }

    public final String toString()
    {
        return "(" + getX() + ", " + getY() + ")";
    }

    public static float cosAngle(Vec2 v, Vec3 w)
    {
        // lengthXY keeps both lengths in the xy plane, matching the 2D dot. The result is the
        // cosine of the angle between the vectors; for example, (1,0) and (0,1) give 0.
        return Vec2.dot(v, w) / (v.length() * w.lengthXY());
    }

    public static float cosAngle(Vec2 v, Vec2 w)
    {
        return Vec2.dot(v, w) / (v.length() * w.length());
    }

    public static float distance(Vec3 v, Vec3 w)
    {
        float x = v.getX() - w.getX();
        float y = v.getY() - w.getY();
        return (float)Math.sqrt(x * x + y * y);
    }
}

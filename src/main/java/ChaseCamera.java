/**
 * Chase camera that eases its yaw, pitch, height and distance toward limits each update and places
 * itself relative to a Camera2.
 */
public final class ChaseCamera extends SceneNode
{
    private float accelerationCap;
    private float maxYawSpeed;
    private float heightRate;
    private float pitchRate;
    private float yawAcceleration;
    private float yawVelocity;

    public ChaseCamera() 
    {
        accelerationCap = 20F;
        maxYawSpeed = 20F;
        heightRate = -0.05F;
        pitchRate = -4F;
        yawAcceleration = 20F;
        yawVelocity = 0F;
        alpha = -1F;
        z = alpha;
        y = -accelerationCap;
        scale = 2F;
    }

    public final void copyState(SceneNode sceneNode)
    {
        x = sceneNode.getX();
        y = sceneNode.getY();
        scale = sceneNode.getZ();
        z = sceneNode.z;
    }

    public final void update(Camera2 camera, float dt)
    {
        transform.setIdentity();
        Vec3 offset = new Vec3(0.0F, 1.0F, 0.0F);
        // Yaw speed grows by yawAcceleration per unit of dt and is capped at maxYawSpeed, so it
        // never exceeds 20 with the constructor values.
        yawVelocity += dt * yawAcceleration;
        if(yawVelocity > maxYawSpeed)
            yawVelocity = maxYawSpeed;
        x += yawVelocity * dt;
        z += dt * heightRate;
        y += dt * pitchRate;
        // Height and pitch only decrease here, so these floors stop them at -2 and -40.
        if(z < -2F)
            z = -2F;
        if(y < -40F)
            y = -40F;

        // Pull the camera further back as the step size grows
        float targetDistance = 2.0F;
        // Example: a step size of 300 gives a target distance of 2 + 0.01 * 300 = 5.
        if(camera.stepSize > 0)
            targetDistance = 2F + 0.01F * Math.abs(camera.stepSize);

        // Distance closes half the remaining gap per unit of dt; at dt = 1, a distance of 2 with
        // target 5 becomes 3.5.
        if(scale < targetDistance || scale > targetDistance)
            scale += 0.5F * (targetDistance - scale) * dt;

        offset.rotateX(y);
        offset.rotateZ(x);

        float position[] = {
            camera.getX() + scale * offset.getX(), camera.getY() - scale * offset.getY(), camera.getZ() + scale * offset.getZ() +z
        };

        transform.postTranslate(position[0], position[1], position[2]);
        // The pose is set from the translated position before the rotations are appended.
        frustum.setFrustum(position, -x, 0.0F);
        transform.postRotate(180F - x, 0.0F, 0.0F, 1.0F);
        transform.postRotate(270F + y, 1.0F, 0.0F, 0.0F);
        transform.postRotate(Settings.getRotationDegrees(), 0.0F, 0.0F, 1.0F);
    }
}

/**
 * Camera node that follows a Camera2, turning its heading, distance and pan into a rotation with a
 * smoothed tilt.
 */
public final class ChaseCamera4 extends SceneNode
{
    private float currentTilt;
    private float maxTilt;
    private float tiltSpeed;

    public ChaseCamera4()
    {
        this.currentTilt = 0.0f;
        this.maxTilt = 1.5f;
        this.tiltSpeed = 5.0f;
        this.y = -0.0f;
        this.z = -0.7f;
    }

    public final void update(final Camera2 camera, final float dt) {
        this.transform.setIdentity();
        this.x = camera.getHeadingDegrees();
        // Roll times 57.295776 converts radians to degrees, then is averaged with the previous
        // value to smooth it by half each frame.
        this.y = (this.y + -camera.roll * 57.295776f) / 2.0f;
        this.transform.postTranslate(camera.getX(), camera.getY(), camera.getZ() + this.z);
        this.frustum.setFrustum(camera.position.components, -this.x, 0.0f);
        // The tilt target is five times the pan, clamped to plus or minus maxTilt (1.5).
        float targetTilt = 5.0f * camera.panX;
        if(targetTilt < -this.maxTilt) {
            targetTilt = -this.maxTilt;
        } else if(targetTilt > this.maxTilt) {
            targetTilt = this.maxTilt;
        }
        // Tilt moves toward the target at tiltSpeed per unit of dt and is clamped so it never
        // overshoots.
        if(this.currentTilt < targetTilt) {
            this.currentTilt += dt * this.tiltSpeed;
            if(this.currentTilt > targetTilt) {
                this.currentTilt = targetTilt;
            }
        } else if(this.currentTilt > targetTilt) {
            this.currentTilt -= dt * this.tiltSpeed;
            if(this.currentTilt < targetTilt) {
                this.currentTilt = targetTilt;
            }
        }
        // The smoothed tilt is written back into the camera.
        camera.panY = this.currentTilt;
        this.transform.postRotate(180.0f - this.x, 0.0f, 0.0f, 1.0f);
        this.transform.postRotate(270.0f + this.y, 1.0f, 0.0f, 0.0f);
        this.transform.postRotate(this.currentTilt, 0.0f, 0.0f, 1.0f);
        this.transform.postRotate(Settings.getRotationDegrees(), 0.0f, 0.0f, 1.0f);
    }

    public final boolean isVisible() {
        return false;
    }
}

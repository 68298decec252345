/**
 * Scales brake force by Settings.scaleX and (boostLevel + 3) / 7, which is full strength at boost
 * level 4, and engine force by Settings.scaleY; sets both axles to 1 and inertia to 1500.
 */
public final class VehicleStats extends VehicleSpec
{
    @Override
    public float getBrakeForce() {
        return this.brakeForce * Settings.scaleX * (this.boostLevel + 3) / 7.0f;
    }

    @Override
    public float getEngineForce() {
        return this.engineForce * Settings.scaleY;
    }

    public VehicleStats() {
        this.frontAxle = 1.0f;
        this.rearAxle = 1.0f;
        // wheelbase is 1 + 1 = 2.
        this.wheelbase = this.frontAxle + this.rearAxle;
        this.inertia = 1500.0f;
    }
}

/*
 * Holds the same default tuning as CarSettings except a smaller front steering value, and can
 * refill it from a stream. readFrom takes four single-byte levels and then resets the tuning
 * constants to the defaults. The four getters scale the base values by gear as CarSettings does,
 * but the scaling depends on Settings.getHandlingMode(). Mode 0 gives a fixed 0.75 factor, and
 * each higher mode adds more.
 */
import java.io.IOException;
import java.io.InputStream;

public final class StreamedCarSettings extends VehicleSpec {
    public StreamedCarSettings() {
        super.frontAxle = 1.0F;
        super.rearAxle = 1.0F;
        super.wheelbase = super.frontAxle + super.rearAxle;
        super.mass = 1500.0F;
        super.inertia = 1500.0F;
        super.halfWeight = super.mass * 9.8F * 0.5F;
        super.frontGrip = 150.0F;
        super.rearGrip = 0.5F;
        super.steerFront = 0.62831855F;
        super.rearStiffness = 80.0F;
        super.frontStiffness = 20.0F;
        super.suspensionFront = -30.0F;
        super.steerRear = 0.7853982F;
        super.suspensionRear = 1.5707964F;
        super.camberFront = 60.0F;
        super.camberRear = 30.0F;
        super.rollStiffness = 2.0F;
        super.brakeForce = -20.0F;
        super.engineForce = -20.0F;
        super.topSpeedBase = 1.3F;
        super.brakeForce = -6.0F;
        super.engineForce = -3.0F;
        super.topSpeedBase = 1.3F;
    }

    /**
     * The stream must supply four bytes, read in order into stiffnessLevel, frontGripLevel,
     * rearGripLevel and boostLevel. An IOException from any read leaves the levels read so far
     * changed and the tuning values untouched.
     */
    public final void readFrom(InputStream reader) throws IOException {
        super.stiffnessLevel = StreamReader.readByte(reader);
        super.frontGripLevel = StreamReader.readByte(reader);
        super.rearGripLevel = StreamReader.readByte(reader);
        super.boostLevel = StreamReader.readByte(reader);
        super.frontGrip = 150.0F;
        super.rearGrip = 0.5F;
        super.steerFront = 0.62831855F;
        super.rearStiffness = 80.0F;
        super.frontStiffness = 20.0F;
        super.suspensionFront = -30.0F;
        super.steerRear = 0.7853982F;
        super.suspensionRear = 1.5707964F;
        super.camberFront = 60.0F;
        super.camberRear = 30.0F;
        super.rollStiffness = 2.0F;
        super.brakeForce = -20.0F;
        super.engineForce = -20.0F;
        super.topSpeedBase = 1.3F;
        super.brakeForce = -6.0F;
        super.engineForce = -3.0F;
        super.topSpeedBase = 1.3F;
    }

    public final float getRearStiffness() {
        float modeFactor = 0.2F;
        float gearFactor = super.gear;
        if (Settings.getHandlingMode() == 1 && super.gear == 0) {
            modeFactor = 0.35F;
        }
        if (Settings.getHandlingMode() == 0 && super.gear > 0) {
            gearFactor = 0.7F * super.gear;
        }
        // With handling mode 0 the first factor is 0.75 and is not affected by gear; with mode 1
        // it is 0.95, or 1.1 at gear 0. The 0.7 gear damping applies only in mode 0. Modes above 1
        // multiply modeFactor further.
        return (0.75F + Settings.getHandlingMode() * modeFactor) * (2.0F * gearFactor + 5.0F) / 7.0F * super.rearStiffness;
    }

    public final float getFrontGrip() {
        float modeFactor = 0.2F;
        if (Settings.getHandlingMode() == 1 && super.gear == 0) {
            modeFactor = 0.35F;
        }
        // Example at gear 0 with base 150: mode 0 gives 0.75 * 5/7 * 150, about 80.4. Mode 1 gives
        // 1.1 * 5/7 * 150, about 117.9, and mode 2 gives 1.15 * 5/7 * 150, about 123.2.
        return (0.75F + Settings.getHandlingMode() * modeFactor) * (2.0F * super.gear + 5.0F) / 7.0F * super.frontGrip;
    }

    public final float getRearGrip() {
        float modeFactor = 0.2F;
        if (Settings.getHandlingMode() == 1 && super.gear == 0) {
            modeFactor = 0.35F;
        }
        // Same factor as getFrontGrip; the 0.7 gear damping of getRearStiffness is not applied
        // here in any mode.
        return (0.75F + Settings.getHandlingMode() * modeFactor) * (2.0F * super.gear + 5.0F) / 7.0F * super.rearGrip;
    }

    public final float getFrontStiffness() {
        float modeFactor = 0.2F;
        if (Settings.getHandlingMode() == 1 && super.gear == 0) {
            modeFactor = 0.35F;
        }
        return (0.75F + Settings.getHandlingMode() * modeFactor) * (2.0F * super.gear + 5.0F) / 7.0F * super.frontStiffness;
    }
}

/**
 * Sets fixed vehicle tuning values in the inherited VehicleSpec fields and scales four of them by
 * the current gear. Each getter multiplies its base value by (0.75 + m) * (2g + 5) / 7. Here m is
 * 0.35 in gear 0 and 0.2 in any other gear, so gear 0 gives 1.1 * 5/7 and gear 1 gives exactly
 * 0.95.
 */
public final class CarSettings extends VehicleSpec {
    public CarSettings() {
        super.frontAxle = 1.0F;
        super.rearAxle = 1.0F;
        super.wheelbase = super.frontAxle + super.rearAxle;
        super.mass = 1500.0F;
        super.inertia = 1500.0F;
        // Half the weight under 9.8 gravity: 1500 * 9.8 * 0.5 = 7350.
        super.halfWeight = super.mass * 9.8F * 0.5F;
        super.frontGrip = 150.0F;
        super.rearGrip = 0.5F;
        super.steerFront = 1.0471976F;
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
        // Only positive gears are damped by 0.7; gear 0 and negative gears enter the formula
        // unchanged.
        float gearFactor = super.gear;
        if (super.gear == 0) {
            modeFactor = 0.35F;
        }
        if (super.gear > 0) {
            gearFactor = 0.7F * super.gear;
        }
        // Example at gear 2: (0.75 + 0.2) * (2 * 1.4 + 5) / 7 * 80 = 0.95 * 7.8 / 7 * 80, about
        // 84.7. At gear 0 it is 1.1 * 5 / 7 * 80, about 62.9.
        return (0.75F + modeFactor) * (2.0F * gearFactor + 5.0F) / 7.0F * super.rearStiffness;
    }

    public final float getFrontGrip() {
        float modeFactor = 0.2F;
        if (super.gear == 0) {
            modeFactor = 0.35F;
        }
        return (0.75F + modeFactor) * (2.0F * super.gear + 5.0F) / 7.0F * super.frontGrip;
    }

    public final float getRearGrip() {
        float modeFactor = 0.2F;
        if (super.gear == 0) {
            modeFactor = 0.35F;
        }
        return (0.75F + modeFactor) * (2.0F * super.gear + 5.0F) / 7.0F * super.rearGrip;
    }

    public final float getFrontStiffness() {
        float modeFactor = 0.2F;
        if (super.gear == 0) {
            modeFactor = 0.35F;
        }
        return (0.75F + modeFactor) * (2.0F * super.gear + 5.0F) / 7.0F * super.frontStiffness;
    }
}

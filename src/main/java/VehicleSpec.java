/*
 * Holds a car's handling parameters and derives effective values from them. readFrom fills the
 * parameters from a stream, the getters scale grip and stiffness by tuning levels and top speed by
 * boost, and setGear stores a zero-based gear. readFrom leaves wheelbase, axles and inertia at the
 * zeros set by the constructor.
 */
import java.io.IOException;
import java.io.InputStream;

public abstract class VehicleSpec {
	public float wheelbase;
	public float frontAxle;
	public float rearAxle;
	public float mass;
	public float inertia;
	public float halfWeight;
	public float frontGrip;
	public float rearGrip;
	public float steerFront;
	public float frontStiffness;
	public float rearStiffness;
	public float suspensionFront;
	public float steerRear;
	public float suspensionRear;
	public float camberFront;
	public float camberRear;
	public float rollStiffness;
	public float quadraticDrag;
	public float linearDrag;
	public float brakeForce;
	public float engineForce;
	public float topSpeedBase;
	public float downforce;
	public float stiffnessLevel;
	public float frontGripLevel;
	public int rearGripLevel;
	public int boostLevel;
	public int gear;
	public boolean automatic;
	public float dampingRate;

	public VehicleSpec() {
		this.frontGrip = 0.0f;
		this.rearGrip = 0.0f;
		this.steerFront = 0.0f;
		this.frontStiffness = 0.0f;
		this.rearStiffness = 0.0f;
		this.suspensionFront = 0.0f;
		this.steerRear = 0.0f;
		this.suspensionRear = 0.0f;
		this.camberFront = 0.0f;
		this.camberRear = 0.0f;
		this.rollStiffness = 0.0f;
		this.quadraticDrag = 0.0f;
		this.linearDrag = 0.0f;
		this.brakeForce = 0.0f;
		this.engineForce = 0.0f;
		this.topSpeedBase = 0.0f;
		this.downforce = 0.4f;
		this.stiffnessLevel = 0.0f;
		this.frontGripLevel = 0.0f;
		this.rearGripLevel = 0;
		this.boostLevel = 0;
		this.gear = 0;
		this.automatic = false;
		this.dampingRate = 0.0f;
		this.wheelbase = 0.0f;
		this.frontAxle = 0.0f;
		this.rearAxle = 0.0f;
		this.mass = 0.0f;
		this.inertia = 0.0f;
		this.halfWeight = 0.0f;
		// These overwrite the zeros set above.
		this.quadraticDrag = 70.0f;
		this.linearDrag = 1000.0f;
	}

	public float getFrontGrip() {
		// A level L scales the value by (L + 1) / 5, so level 4 gives the full value and level 0
		// gives a fifth.
		return (this.frontGripLevel + 1.0f) / 5.0f * this.frontGrip;
	}

	public float getRearGrip() {
		return (this.rearGripLevel + 1) / 5.0f * this.rearGrip;
	}

	public float getFrontStiffness() {
		return (this.stiffnessLevel + 1.0f) / 5.0f * this.frontStiffness;
	}

	public float getRearStiffness() {
		// Uses stiffnessLevel, like getFrontStiffness.
		return (this.stiffnessLevel + 1.0f) / 5.0f * this.rearStiffness;
	}

	public float getBrakeForce() {
		return this.brakeForce;
	}

	public float getEngineForce() {
		return this.engineForce;
	}

	public final float getMaxSpeed() {
		// Each boost level adds 10 percent, so boostLevel 3 gives 1.3 times topSpeedBase.
		return this.topSpeedBase * (1.0f + this.boostLevel / 10.0f);
	}

	public static float getGravity() {
		return 9.8f;
	}

	public void readFrom(final InputStream stream) throws IOException {
		// The stream layout is fixed: five bytes, then shorts in exactly the order read below.
		this.stiffnessLevel = StreamReader.readByte(stream);
		this.frontGripLevel = StreamReader.readByte(stream);
		this.rearGripLevel = StreamReader.readByte(stream);
		this.boostLevel = StreamReader.readByte(stream);
		this.automatic = (StreamReader.readByte(stream) != 0);
		// Shorts are stored offset by 1000 in hundredths, so 1250 decodes to 2.5. Mass is also
		// multiplied by 1000, so 1150 gives 1500 and a halfWeight of 1500 * 9.8 * 0.5 = 7350.
		this.mass = (StreamReader.readShort(stream) - 1000.0f) / 100.0f * 1000.0f;
		// Depends on mass, so it must be computed after mass is read.
		this.halfWeight = this.mass * getGravity() * 0.5f;
		this.frontGrip = (StreamReader.readShort(stream) - 1000.0f) / 100.0f;
		this.rearGrip = (StreamReader.readShort(stream) - 1000.0f) / 100.0f;
		// This field, steerRear and suspensionRear store pi divided by the decoded value: 1400
		// decodes to 4 and gives about 0.785, while a stored 1000 decodes to zero and gives an
		// infinite float.
		this.steerFront = 3.1415927f / ((StreamReader.readShort(stream) - 1000.0f) / 100.0f);
		this.rearStiffness = (StreamReader.readShort(stream) - 1000.0f) / 100.0f;
		this.frontStiffness = (StreamReader.readShort(stream) - 1000.0f) / 100.0f;
		this.suspensionFront = (StreamReader.readShort(stream) - 1000.0f) / 100.0f;
		this.steerRear = 3.1415927f / ((StreamReader.readShort(stream) - 1000.0f) / 100.0f);
		this.suspensionRear = 3.1415927f / ((StreamReader.readShort(stream) - 1000.0f) / 100.0f);
		this.camberFront = (StreamReader.readShort(stream) - 1000.0f) / 100.0f;
		this.camberRear = (StreamReader.readShort(stream) - 1000.0f) / 100.0f;
		this.rollStiffness = (StreamReader.readShort(stream) - 1000.0f) / 100.0f;
		this.brakeForce = (StreamReader.readShort(stream) - 1000.0f) / 100.0f;
		this.engineForce = (StreamReader.readShort(stream) - 1000.0f) / 100.0f;
		this.topSpeedBase = (StreamReader.readShort(stream) - 1000.0f) / 100.0f;
		// three values in the stream are skipped
		StreamReader.readShort(stream);
		StreamReader.readShort(stream);
		StreamReader.readShort(stream);
		this.dampingRate = (StreamReader.readShort(stream) - 1000.0f) / 100.0f;
		// When both levels are 3 they become 2.55, so the grip and stiffness factors drop from 0.8
		// to 3.55 / 5 = 0.71.
		if (this.stiffnessLevel == 3.0f && this.frontGripLevel == 3.0f) {
			this.stiffnessLevel *= 0.85f;
			this.frontGripLevel *= 0.85f;
		}
	}

	public final void setGear(final int gear) {
		// Stores one less than the argument, so gear 1 becomes index 0.
		this.gear = gear - 1;
	}
}

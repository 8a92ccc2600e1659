/*
 * Links bones in one of three ways, chosen by the factory method: a bar (kind 0), a spring (kind
 * 1) or a pin (kind 2). For a bar, applyTo places the tether bone at the pivot plus the
 * start-to-end offset, transformed by a Pose. For springs and pins, relax nudges the bones'
 * positions once per call. The arithmetic is 12-bit fixed point, with 4096 as one. All instances
 * share two static scratch vectors.
 */
package unnamed;

public final class Constraint {
	/**
	 * Scratch vector used by applyTo and relax. scratchB is used only while createSpring measures
	 * the length.
	 */
	private static final Vec3 scratchA;
	private static final Vec3 scratchB;
	private Bone startNode;
	private Bone endNode;
	private Bone pivot;
	private Bone tether;
	private int restLength;
	private int kind;
	private int fullLength;
	private int slack;
	private int stiffness;

	public static final Constraint createBar(final Bone startNode, final Bone endNode) {
		final Constraint constraint;
		(constraint = new Constraint(0)).startNode = new Bone(startNode);
		constraint.endNode = new Bone(endNode);
		constraint.pivot = startNode;
		constraint.tether = endNode;
		return constraint;
	}

	public static final Constraint createSpring(final Bone startNode, final Bone endNode, final int restLength) {
		final Constraint constraint;
		(constraint = new Constraint(1)).startNode = startNode;
		constraint.endNode = endNode;
		Constraint.scratchB.copyFrom(endNode.getPosition());
		Constraint.scratchB.subtract(startNode.getPosition());
		// fullLength is the distance between the bones at creation, and relax pulls back toward
		// it.
		constraint.fullLength = Constraint.scratchB.length();
		constraint.slack = constraint.fullLength >> 2;
		// Shifts bind looser than minus, so this is ((4096 - restLength) << 12) / (slack² >> 12).
		// Example: fullLength 8192 gives slack 2048, a divisor of 1024, and restLength 2048 gives
		// stiffness 8192. The divisor is zero when slack is under 64, and integer division then
		// throws ArithmeticException.
		constraint.stiffness = (4096 - restLength << 12) / (constraint.slack * constraint.slack >> 12);
		constraint.restLength = restLength;
		return constraint;
	}

	public static final Constraint createPin(final Bone startNode, final Bone endNode, final Bone pivot, final int weight) {
		final Constraint constraint;
		(constraint = new Constraint(2)).startNode = startNode;
		constraint.endNode = endNode;
		constraint.pivot = pivot;
		constraint.restLength = 4096;
		return constraint;
	}
	
	private Constraint(final int kind) {
		this.kind = kind;
		startNode = null;
		endNode = null;
		pivot = null;
		tether = null;
		restLength = 0;
		fullLength = 0;
		slack = 0;
		stiffness = 0;
	}

	public final void applyTo(final Pose pose) {
		switch (kind) {
		case 0: {
			// The offset from start to end is transformed by the pose into a pooled vector. That
			// vector must go back through releaseVector3 after use.
			Constraint.scratchA.copyFrom(endNode.getPosition());
			Constraint.scratchA.subtract(startNode.getPosition());
			final Vec3 temp = GameMain.obtainBlankVector3();
			pose.transformPointInto(Constraint.scratchA, temp);
			tether.getPosition().copyFrom(pivot.getPosition());
			tether.getPosition().add(temp);
			GameMain.releaseVector3(temp);
			break;
		}
		}
	}

	/**
	 * Each call moves the bones only part of the way, so constraints settle over repeated calls.
	 */
	public final void relax() {
		switch (kind) {
		case 1: {
			final Constraint self = this;
			final Vec3 startPos = startNode.getPosition();
			final Vec3 endPos = self.endNode.getPosition();
			Constraint.scratchA.copyFrom(endPos);
			Constraint.scratchA.subtract(startPos);
			int length;
			// An early return at rest length skips needless work, and the zero check guards the
			// division by length below.
			if ((length = Constraint.scratchA.length()) == self.fullLength || length == 0) {
				return;
			}
			int delta;
			// stress is the deviation relative to the current length. Example: length 5000 and
			// fullLength 4096 give delta 904 and stress 904*4096/5000 = 740.
			int stress = (delta = length - self.fullLength) << 12;
			stress /= length;
			// Within the slack band the correction is scaled by restLength + stiffness·delta². At
			// delta 0 this is restLength, and with the example numbers above it reaches 4096 at
			// delta = slack, so small stretches are softened.
			if (self.restLength < 4096 && Math.abs(delta) < self.slack) {
				delta *= delta;
				int factor = self.stiffness * (delta >> 12);
				factor >>= 12;
				factor += self.restLength;
				stress = stress * factor >> 12;
			}
			// Each end takes half of the correction in opposite directions, so a stretched spring
			// draws both ends inward.
			Constraint.scratchA.scale(stress >> 1);
			startPos.add(Constraint.scratchA);
			endPos.subtract(Constraint.scratchA);
			break;
		}
		case 2: {
			final Constraint self = this;
			final Vec3 startPos = startNode.getPosition();
			final Vec3 endPos = self.endNode.getPosition();
			final Vec3 pivotPos = self.pivot.getPosition();
			Constraint.scratchA.copyFrom(pivotPos);
			Constraint.scratchA.subtract(endPos);
			// The end bone moves along pivot minus end, scaled by 2048, and the start bone moves
			// by the same vector the other way.
			Constraint.scratchA.scale(2048);
			startPos.subtract(Constraint.scratchA);
			endPos.add(Constraint.scratchA);
			break;
		}
		}
	}

	static {
		scratchA = new Vec3();
		scratchB = new Vec3();
	}
}

/*
 * Simulates a car body as thirteen point bones joined by springs, pins and bars, and draws meshes
 * at the pose that results. applyPose runs one step: it saves the centre into rootPosition, pushes
 * bones 0–7 and lowers each, holds them above the terrain, and relaxes the constraints twice,
 * rebuilding the axes and the hip and bone matrices between the constraint groups. The centre
 * (restPosition) is the mean of bones 0–3, so rootPosition and restPosition together give the last
 * step's motion, which isMoving, getVelocity and computeSpeed read. updateLeanFlags, render and
 * the getters read the state a step leaves, while placeOnGround and translate move the whole body.
 */
package unnamed;

public final class CarPhysics
{
	
	/**
	 * Rows are picked by the terrain's getHeading() in applyPose, so it must return 0–3; column 0
	 * scales the applied force, column 1 feeds each grounded bone's acceleration limit.
	 */
	private static final int [][] limits = new int [][]{
		{2925, 6144},
		{1950, 9420},
		{1170, 12697},
		{3413, 6144}};
	private Bone [] bones;
	private Constraint [] constraints;
	private Pose rootTransform;
	private Pose hipTransform;
	private Pose boneMatrices;
	/**
	 * Centre of bones 0–3 as it was before the latest applyPose; its gap to restPosition is one
	 * step's motion.
	 */
	private Vec3 rootPosition;
	private final Vec3 velocity = new Vec3();
	private Vec3 restPosition;
	private Vec3 forwardAxis;
	private Vec3 sideAxis;
	private Vec3 upAxis;
	/**
	 * This scratch vector and the static offsetTransform and tempTransform are shared by every
	 * instance, so their contents last only until the next call that uses them.
	 */
	private static Vec3 tempVector;
	private Pose headTransform;
	private static Pose offsetTransform;
	private int tiltOffset;
	private int mode;
	private static Pose tempTransform;
	private boolean isLeaningForward;
	private boolean isLeaningBack;
	private boolean isStanding;
	/**
	 * The row is the stance given to the constructor (0–2); column 0 scales the force added to
	 * bones 6 and 7, column 1 the force added to bones 4 and 5.
	 */
	private static int [][]stanceTable;
	/**
	 * Sum of the rotation values of bones 4–7 shifted right by 3, set by updateLeanFlags.
	 */
	private int averageWeight;
	private int scale;
	private int stance;
	/**
	 * The last value computeSpeed returned, averaged into the next one.
	 */
	private int smoothedSpeed;
	
	
	static
	{
		
		offsetTransform = new Pose();
		tempVector = new Vec3();
		stanceTable = new int [][]{
			{7104, 2048},
			{3072, 6144},
			{4992, 5120}
		};
		tempTransform = new Pose();
	}
	
	public CarPhysics(int modelID, int neckLength, int bodyRadius, int neckRadius,
			int stiffness, int minY, int scale, int stance)
	{
		rootTransform = new Pose();
		hipTransform = new Pose();
		boneMatrices = new Pose();
		rootPosition = new Vec3();
		restPosition = new Vec3();
		forwardAxis = new Vec3();
		sideAxis = new Vec3();
		upAxis = new Vec3();
		headTransform = new Pose();
		tiltOffset = 0;
	       
		// Shifting right by 12 divides by 4096: scale 4096 gives blockRadius 256 and pinScale 180,
		// scale 2048 gives 128 and 90.
		int blockRadius = scale * 256 >> 12;
		int pinScale = (scale * 180) >> 12;
		this.scale = scale;
		this.stance = stance;
		
		int i1 = bodyRadius >> 1;
		int i2 = neckRadius >> 1;
		int centerY = minY + blockRadius + i1;
		int r1 = neckLength >> 1;
		int r2 = neckRadius >> 1;
		int r3 = blockRadius;
		int r4 = (neckLength >> 1) + pinScale;
		int r5 = blockRadius;
		int r6 = r4;
		int r7 = r3;
		int r8 = r2;
		int r9  = r1;
		int r12 = centerY;
		
		// Bones 0–3 take ±neckRadius/2 and ±neckLength/2 around centerY; 4–7 take the same signs
		// around blockRadius with the second span widened by pinScale; each of 9–12 repeats the
		// middle arguments of one of 4–7 (9 with 4, 10 with 5, 11 with 6, 12 with 7), with first
		// and last argument 0.
		Bone[] bones = this.bones = new Bone[13];
		bones[0] = new Bone(1, i2, r12, r9, i1);
		bones[1] = new Bone(1, i2, r12, -r9, i1);
		bones[2] = new Bone(1, -i2, r12, r9, i1);
		bones[3] = new Bone(1, -i2, r12, -r9, i1);
		bones[7] = new Bone(1, r2, r3, r6, r5);
		bones[6] = new Bone(1, r2, r3, -r6, r5);
		bones[5] = new Bone(1, -r2, r3, r6, r5);
		bones[4] = new Bone(1, -r2, r3, -r6, r5);
		bones[8] = new Bone(1, 0, centerY + i1, 0, 0);
		bones[12] = new Bone(0, r8, r7, r4, 0);
		bones[11] = new Bone(0, r8, r7, -r4, 0);
		bones[10] = new Bone(0, -r8, r7, r4, 0);
		bones[9] = new Bone(0, -r8, r7, -r4, 0);
		
		int k = stiffness;
		// Constraints 0–5 join every pair of bones 0–3; 6–9 join each of those to one of bones 4–7
		// with the caller's stiffness; 10–13 pin the same pairs to the matching bone of 9–12;
		// 14–17 are bars to 9–12; 18–21 tie bones 0–3 to bone 8. applyPose depends on these index
		// ranges.
		constraints = new Constraint[22];
		constraints[0] = Constraint.createSpring(bones[0], bones[1], 4096);
		constraints[1] = Constraint.createSpring(bones[2], bones[3], 4096);
		constraints[2] = Constraint.createSpring(bones[0], bones[2], 4096);
		constraints[3] = Constraint.createSpring(bones[1], bones[3], 4096);
		constraints[4] = Constraint.createSpring(bones[0], bones[3], 4096);
		constraints[5] = Constraint.createSpring(bones[1], bones[2], 4096);
		constraints[6] = Constraint.createSpring(bones[0], bones[7], k);
		constraints[8] = Constraint.createSpring(bones[2], bones[5], k);
		constraints[9] = Constraint.createSpring(bones[3], bones[4], k);
		constraints[7] = Constraint.createSpring(bones[1], bones[6], k);
		constraints[10] = Constraint.createPin(bones[0], bones[7], bones[12], 4096);
		constraints[11] = Constraint.createPin(bones[1], bones[6], bones[11], 4096);
		constraints[12] = Constraint.createPin(bones[2], bones[5], bones[10], 4096);
		constraints[13] = Constraint.createPin(bones[3], bones[4], bones[9], 4096);
		constraints[14] = Constraint.createBar(bones[0], bones[12]);
		constraints[15] = Constraint.createBar(bones[1], bones[11]);
		constraints[16] = Constraint.createBar(bones[2], bones[10]);
		constraints[17] = Constraint.createBar(bones[3], bones[9]);
		constraints[18] = Constraint.createSpring(bones[0], bones[8], 4096);
		constraints[19] = Constraint.createSpring(bones[1], bones[8], 4096);
		constraints[20] = Constraint.createSpring(bones[2], bones[8], 4096);
		constraints[21] = Constraint.createSpring(bones[3], bones[8], 4096);
		
		// Sets restPosition from the new bones before it is copied, so a new body starts with no
		// motion and isMoving returns false.
		updateAxesAndMatrices();
		rootPosition.copyFrom(restPosition);
		mode = modelID;
		
		try
		{
			// Loads models 26 and 27 and the body model that render draws; any exception is
			// ignored, so construction completes even if a load fails.
			ImageCache.getModel(26);
			ImageCache.getModel(27);
			ImageCache.getModel(modelID);
		} catch (Exception e) { }
		
		tiltOffset = 0;
		
	}
	
	public final void applyPose(int dampening, Terrain particleSystem, Vec3 force,
			int heading, int weight)
	{
		// Saves the old centre; updateAxesAndMatrices later moves restPosition, which leaves the
		// step's motion as their difference.
		rootPosition.copyFrom(restPosition);
		int baseHeading;
		if (particleSystem != null)
		{
			baseHeading = particleSystem.getHeading();
		} else
		{
			baseHeading = 0;
		}
		rootTransform.reset();
		rootTransform.rotateEuler(0, -heading, 0);
		// Scales the caller's force vector in place by the row's column 0 times weight, divided by
		// 4096.
		force.scale(limits[baseHeading][0] * weight >> 12);
		
		for (int i = 7; i >= 0; i--)
		{
			Bone bone = bones[i];
			// 0xFC0 is the limit for airborne bones; grounded bones get 1024*p2/weight clamped to
			// 0–4096, e.g. p2 6144 and weight 2048 give 3072, and weight 0 gives 0 with no
			// division.
			int maxAccel = 0xFC0,
				p2 = limits[baseHeading][1];
			
			if (bone.isResolved())
			{
				if (weight == 0)
				{
					maxAccel = 0;
				} else
				{
					maxAccel = GameMain.clamp(1024*p2 / weight, 0, 4096);
				}
				if ((i >= 4) && (i <= 7))
				{
                    // Bones 4 and 5 take the force as given; bones 6 and 7 take it rotated by the
                    // heading.
                    if((i != 7) && (i != 6))
                    {
                        tempVector.copyFrom(force);
                        tempVector.scale(stanceTable[stance][1]);
                    } else
                    {
                        rootTransform.transformPointInto(force,tempVector );
                        tempVector.scale(stanceTable[stance][0]);                        
                    }
					bone.getOffset().add(tempVector);
				}
			}
			// Every bone 0–7 is lowered by 40 each step, grounded or not, before resolveGround.
			bone.getOffset().subtractComponents(0, 40, 0);
			bone.resolveGround(dampening, maxAccel, particleSystem);
		}
		Terrain heightMap = particleSystem;
		Bone bone;
		for (int i = 0; i < 2; i++)
		{
			for (int b = 0; b <= 7; b++)
			{
				bone = bones[b];
				int groundHeight;
				
				// A bone's ground level is its radius plus the terrain height under it, or only
				// the radius when there is no terrain.
				groundHeight = bone.getRadius();
				
				if (heightMap != null)
				{
					groundHeight += heightMap.heightAt(bone.getPosition().x, bone.getPosition().z);
				}
				
				if (bone.getPosition().y < groundHeight)
				{
					bone.getPosition().y = groundHeight;
					bone.setResolved(true);
				} else
				{
					bone.setResolved(false);
					// An airborne bone stores its height above ground as rotation, which
					// updateLeanFlags sums.
					bone.setRotation(bone.getPosition().y - groundHeight);
				}
				
			} //bone loop
			for (int c = 0; c <= 5; c++)
			{
				constraints[c].relax();
			}
			
			// The axes are rebuilt after the springs among bones 0–3 and before the bars, which
			// read hipTransform.
			updateAxesAndMatrices();
			
			for (int c = 6; c <= 9; c++)
			{
				constraints[c].relax();
			}
			
			for (int c = 14; c <= 17; c++)
			{
				constraints[c].applyTo(hipTransform);
			}
			for (int c = 10; c <= 13; c++)
			{
				constraints[c].relax();
			}
		}
	}
	
	public final boolean isMoving()
	{
		int dx,
			dy,
			dz;
		dx = rootPosition.x - restPosition.x;
		dy = rootPosition.y - restPosition.y;
		dz = rootPosition.z - restPosition.z;
		// True when the centre moved along any axis in the last step, even by one unit.
		return (Math.max(Math.max(Math.abs(dx), Math.abs(dy)), Math.abs(dz)) > 0);
	}
	
	public final int computeTurnAngle()
	{
		// Works on a flattened, normalized copy of upAxis, so the stored axis is left as it is;
		// the result passes the negated z through sineLookup and flips sign when the negated x is
		// negative.
		Vec3 turnAxis = new Vec3(upAxis);
		turnAxis.y = 0;
		turnAxis.normalize();
		turnAxis.negate();
		int turnAngle = GameMain.sineLookup(turnAxis.z);
		if (turnAxis.x < 0)
		{
			turnAngle = -turnAngle;
		}
		return turnAngle;
	}
	
	public final void updateLeanFlags()
	{
		int weight = 0;
		for (int i = 0; i < 4; i++)
		{
			if (bones[i].isResolved())
			{
				++weight;
			}
		}
		
		averageWeight = 0;
		
		int outSideWeight = 0;
		for (int i = 4; i < 8; i++)
		{
			if (bones[i].isResolved())
			{
				++outSideWeight;
			}
			averageWeight += bones[i].getRotation();
		}
		// For example, all of bones 0–3 grounded with two of bones 4–7 grounded gives leaning
		// forward but not leaning back.
		isLeaningForward = outSideWeight < 3 && weight > 1;
		isLeaningBack = weight < 3 && outSideWeight > 1;
		isStanding = weight == 0 && outSideWeight == 0;
		// The sum of four values shifted by 3 is half their mean: 40+40+0+0 gives 10.
		averageWeight >>= 3;
	}
	
	public final void updateAxesAndMatrices()
	{
		// Forward runs from bone 2 to bone 0. The edge from bone 2 to bone 3 only sets the plane:
		// side is forward crossed with that edge, and up is then recomputed as forward crossed
		// with side.
		forwardAxis.copyFrom(bones[0].getPosition());
		forwardAxis.subtract(bones[2].getPosition());
		forwardAxis.normalize();
		upAxis.copyFrom(bones[3].getPosition());
		upAxis.subtract(bones[2].getPosition());
		sideAxis.cross(forwardAxis, upAxis);
		sideAxis.normalize();
		upAxis.cross(forwardAxis, sideAxis);
		// Columns 0–2 take forward, side and up.
		int[][] rotation = hipTransform.toFixedMatrix();
		rotation[0][0] = forwardAxis.x;
		rotation[0][1] = sideAxis.x;
		rotation[0][2] = upAxis.x;
		rotation[1][0] = forwardAxis.y;
		rotation[1][1] = sideAxis.y;
		rotation[1][2] = upAxis.y;
		rotation[2][0] = forwardAxis.z;
		rotation[2][1] = sideAxis.z;
		rotation[2][2] = upAxis.z;
		hipTransform.setFromFixedMatrix(rotation);
		
		// The centre is the mean of bones 0–3 (each component shifted right by 2) and becomes the
		// translation of boneMatrices.
		restPosition.copyFrom(bones[0].getPosition());
		restPosition.add(bones[2].getPosition());
		restPosition.add(bones[3].getPosition());
		restPosition.add(bones[1].getPosition());
		restPosition.x = restPosition.x >> 2;
		restPosition.y = restPosition.y >> 2;
		restPosition.z = restPosition.z >> 2;
		
		rotation[0][3] = restPosition.x;
		rotation[1][3] = restPosition.y;
		rotation[2][3] = restPosition.z;
		
		boneMatrices.setFromFixedMatrix(rotation);
	}
	
	private final void drawPart(int meshID, Vec3 pos, Pose transform, int scale)
	{
		// Uses the shared static tempTransform, so any Pose returned by getOffsetTransform is
		// overwritten here.
		tempTransform.reset();
		tempTransform.translate(pos.x, pos.y, pos.z);
		// A scale of 0 (as the body passes) or 4096 skips scaling, so 4096 acts as one.
		if ((scale > 0) && (scale != 4096))
		{
			tempTransform.scale(scale, scale, scale);
		}
		tempTransform.multiplyBy(hipTransform);
		if (transform != null)
		{
			tempTransform.multiplyBy(transform);
		}
		WorldRenderer.placeMesh(meshID, tempTransform, 0, 0);
	}
	
	public final void render(boolean p1Wins,
			boolean dealerWins,
			boolean p2Wins,
			boolean ignore,
			int horizontalRot,
			int verticalRot)
	{
		headTransform.reset();
		headTransform.rotateEuler(0,-horizontalRot, 0);
		// Bones 6 and 7 take the extra yaw from horizontalRot; bones 4 and 5 are drawn with the
		// hip orientation only.
		drawPart(26, bones[6].getPosition(), headTransform, scale);
		drawPart(26, bones[4].getPosition(), null, scale);
		drawPart(27, bones[7].getPosition(), headTransform, scale);
		drawPart(27, bones[5].getPosition(), null, scale);
		offsetTransform.reset();
		offsetTransform.rotateEuler(tiltOffset, 0, 0);
		// The body mesh sits at the centre, tilted by tiltOffset as the first Euler angle, and is
		// unscaled because scale is 0.
		drawPart(mode, restPosition, offsetTransform, 0);
	}
	
	public final void setTiltOffset(int value)
	{
		tiltOffset = value;
	}
	
	public final void computeCenter(Vec3 center)
	{
		// Overwrites center with the mean of bones 4–7.
		center.set(0, 0, 0);
		for (int i = 4; i < 8; i++)
		{
			center.add(bones[i].getPosition());
		}
		center.x >>= 2;
		center.z >>= 2;
		center.y >>= 2;
	}
	
	public final void translate(int x, int z)
	{
		if ((x == 0) && (z == 0))
		{
			return;
		}
		for (int i = 0; i < bones.length; i++)
		{
			bones[i].translate(x, 0, z);
		}
		// Rest and root move together, so the step's motion seen by isMoving, getVelocity and
		// computeSpeed stays the same.
		restPosition.x += x;
		restPosition.z += z;
		rootPosition.x += x;
		rootPosition.z += z;
	}
	
	public final Pose getBoneMatrices()
	{
		return boneMatrices;
	}
	
	public final Pose getOffsetTransform()
	{
		offsetTransform.reset();
		offsetTransform.rotateEuler(tiltOffset, 0, 0);
		// Returns the shared static tempTransform, which the next drawPart or getOffsetTransform
		// call on any instance overwrites.
		tempTransform.copyFrom(boneMatrices);
		tempTransform.multiplyBy(offsetTransform);
		return tempTransform;
	}
	
	public final Vec3 getForwardAxis()
	{
		return forwardAxis;
	}
	
	public final Vec3 getSideAxis()
	{
		return sideAxis;
	}
	
	public final Vec3 getUpAxis()
	{
		return upAxis;
	}
	
	public final Vec3 getRestPosition()
	{
		return restPosition;
	}
	
	public final void placeOnGround(int x, int y, int z, int heading)
	{
		// A pooled Pose from GameMain, handed back once every bone has been rotated.
		Pose headingPose = GameMain.obtainBlock();
		headingPose.reset();
		headingPose.rotateEuler(0, heading, 0);
		Bone[] bones1 = bones;
		Bone bone;
		for (int b = 0; b < bones1.length; b++)
		{
			bone = bones1[b];
			// Each bone is reset and then shifted by its position rotated through heading.
			bone.reset();
			
			Vec3 pos = headingPose.transformPoint(bone.getPosition());
			bone.shiftBy(pos);
		}
		GameMain.releaseBlock(headingPose);
		
		if ((x != 0) || (y != 0) || (z != 0))
		{
			for (int b = 0; b < bones.length; b++)
			{
				bone = bones[b];
				bone.translate(x, y, z);
			}
			restPosition.x += x;
			restPosition.y += y;
			restPosition.z += z;
			rootPosition.x += x;
			rootPosition.y += y;
			rootPosition.z += z;
		}
		
		// Rebuilds the axes, the matrices and restPosition from the moved bones.
		updateAxesAndMatrices();
		
		isLeaningForward = false;
	}
	
	public final void placeOnGround(Vec3 offset, int heading)
	{
		placeOnGround(offset.x, offset.y, offset.z, heading);
	}
	
	public final Bone[] getBones()
	{
		return bones;
	}
	
	public final boolean isLeaningForward()
	{
		return isLeaningForward;
	}
	
	public final boolean isLeaningBack()
	{
		return isLeaningBack;
	}
	
	public final boolean isStanding()
	{
		return isStanding;
	}
	
	public final int getAverageWeight()
	{
		return averageWeight;
	}
	
	public final Vec3 getRootPosition()
	{
		return rootPosition;
	}
	
	/** The movement of the last step: the rest position less the one before it, in a reused vector. */
	public final Vec3 getVelocity()
	{
		velocity.copyFrom(restPosition);
		velocity.subtract(rootPosition);
		return velocity;
	}
	
	public final int computeSpeed()
	{
		if (rootPosition == null)
		{
			return 0;
		}
		int forwardMovementDistance;
		// A pooled vector, released right after the dot product.
		Vec3 offset = GameMain.obtainVector3Copy(rootPosition);
		offset.subtract(restPosition);
		forwardMovementDistance = offset.dot(forwardAxis);
		GameMain.releaseVector3(offset);
		// The forward part of the last step's motion, made positive and divided by 7.
		forwardMovementDistance = Math.abs(forwardMovementDistance) / 7;
		// The + binds tighter than >>, so this averages with the last result: 700 forward gives
		// 100, and with smoothedSpeed 50 the speed is 75.
		int speed = forwardMovementDistance + smoothedSpeed >> 1;
		// Capped at 999; values under 5 become 0, and the stored value is what the next call
		// averages with.
		if (speed > 999)
		{
			speed = 999;
		} else if (speed < 5)
		{
			speed = 0;
		}
		smoothedSpeed = speed;
		return speed;
	}
	
}

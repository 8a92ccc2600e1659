/*
 * Tracks nitro charges for one car and a trail effect shared through static fields. activateBoost
 * adds charges up to 10. update spends a charge to start a 1000 ms burn, queues presses made
 * during a burn into reserve, and feeds the trail while a burn is active. The trail keeps a ring
 * of 20 positions taken from the CarPhysics rest position and a ring of 6 sparks. render turns
 * these into strips through WorldRenderer.updateMeshes. The first constructor builds the shared
 * tables.
 */
package unnamed;

public final class Nitro {
	/**
	 * When set, burns do not consume boostCount.
	 */
	public static boolean unlimited;

	/**
	 * Charges pressed during a burn; update fires them one at a time once the cooldown expires.
	 */
	private int reserve = 0;

	/**
	 * Remaining burn time. isActive is true while this or reserve is positive.
	 */
	private int cooldown = 0;
	private boolean wasActive;
	private int pulseTimer = 0;
	private int boostCount;
	private static int[] vertexBuffer;
	private static int[] savedVertices;
	private static int[] texCoords;
	private static Vec3[] particles;
	/**
	 * Four ints per spark: x shift, y shift, speed, and an age accumulator whose >>12 is the
	 * spark's step back along the trail.
	 */
	private static int[] particleData;
	private static int particleCount;
	private static int particleIndex;
	private static int sparkCount;
	private static int sparkIndex;
	private static int emitDistance;
	private static int emitTimer;
	private static int lastLapTick;
	private static boolean particlesCleared;
	
	static {
		Nitro.unlimited = false;
		Nitro.lastLapTick = 0;
		Nitro.particlesCleared = false;
	}

	public Nitro() {
		wasActive = false;
		boostCount = 0;
		initTables();
	}

	private static void initTables() {
		if (Nitro.vertexBuffer == null) {
			// p and s are bases and t and r are spans; the texture coordinates below split each
			// span into fifths.
			final int p = ImageCache.getValue(1, 16, 0);
			final int s = ImageCache.getValue(1, 16, 1);
			final int t = ImageCache.getValue(1, 16, 2);
			final int r = ImageCache.getValue(1, 16, 3);
			Nitro.particleData = new int[24];
			Nitro.particles = new Vec3[20];
			for (int i = 0; i < 20; ++i) {
				Nitro.particles[i] = new Vec3(0, 0, 0);
			}
			Nitro.particleCount = 0;
			Nitro.particleIndex = 0;
			Nitro.sparkCount = 0;
			Nitro.sparkIndex = 0;
			// savedVertices has vertexBuffer's length (5 segments of 12 ints) and stays zero.
			// update copies it over vertexBuffer to clear the strip.
			savedVertices = new int[(Nitro.vertexBuffer = new int[60]).length];
			texCoords = new int[40];
			for (int m = 0; m < 5; ++m) {
				// Segment m takes fifth m of both spans, as four u,v corners. Example: p 0, t 50,
				// s 0, r 100 and m 0 give (10,0), (0,20), (10,20), (0,0).
				Nitro.texCoords[m << 1 << 2] = p + t * (m + 1) / 5;
				Nitro.texCoords[(m << 1 << 2) + 1] = s + r * m / 5;
				Nitro.texCoords[(m << 1 << 2) + 2] = p + t * m / 5;
				Nitro.texCoords[(m << 1 << 2) + 3] = s + r * (m + 1) / 5;
				Nitro.texCoords[(m << 1 << 2) + 4] = Nitro.texCoords[m << 1 << 2];
				Nitro.texCoords[(m << 1 << 2) + 5] = Nitro.texCoords[(m << 1 << 2) + 3];
				Nitro.texCoords[(m << 1 << 2) + 6] = Nitro.texCoords[(m << 1 << 2) + 2];
				Nitro.texCoords[(m << 1 << 2) + 7] = Nitro.texCoords[(m << 1 << 2) + 1];
			}
		}
	}

	public final boolean activateBoost() {
		// Returns false, adding nothing, once 10 charges are held.
		if (boostCount < 10) {
			++boostCount;
			pulseTimer = 1000;
			return true;
		}
		return false;
	}

	public final int getBoostCount() {
		return boostCount;
	}

	public final boolean update(boolean boost, boolean right, final int ms, final CarPhysics follower) {
		boolean pulsed = false;
		// With the key up and the burn over, a queued charge returns to boostCount and is fired at
		// once.
		if (!boost && reserve > 0 && cooldown <= 0) {
			--reserve;
			++boostCount;
			boost = true;
		} else if (!boost && right && (!isActive() || cooldown < ms << 1)) {
			boost = true;
		}
		if (boost) {
			// pulsed reports that a new 1000 ms burn started this call.
			if (cooldown <= 0) {
				if (Nitro.unlimited || boostCount > 0) {
					if (!Nitro.unlimited) {
						--boostCount;
					}
					cooldown = 1000;
					pulsed = true;
				}
			} else if (boostCount > 0) {
				// A press during a burn moves one charge into reserve instead of being lost.
				++reserve;
				--boostCount;
			}
		}
		// Both timers drop by the frame time and may go below zero.
		if (cooldown > 0) {
			cooldown -= ms;
		}
		if (pulseTimer > 0) {
			pulseTimer -= ms;
		}
		final boolean boost2 = right;
		final CarPhysics pathFollower = follower;
		final Nitro car = this;
		if (!isActive()) {
			// particlesCleared makes the trail reset run once per inactive stretch.
			if (!Nitro.particlesCleared && !boost2) {
				Nitro.sparkCount = 0;
				Nitro.particleCount = 0;
				Nitro.particleIndex = 0;
				System.arraycopy(car.savedVertices, 0, car.vertexBuffer, 0, car.savedVertices.length);
				for (int m = 0; m < car.particles.length; ++m) {
					car.particles[m].set(0, 0, 0);
				}
				Nitro.particlesCleared = true;
			}
		} else {
			Nitro.particlesCleared = false;
			int q = 0;
			// With emitDistance at zero one point is added per call. Otherwise one is added for
			// each 100 stepped down until it is no more than cooldown.
			if (Nitro.emitDistance == 0) {
				q = 1;
			} else {
				while (Nitro.emitDistance > car.cooldown) {
					Nitro.emitDistance -= 100;
					++q;
				}
			}
			// Trail points are kept in a ring buffer of 20 entries
			for (int m = 0; m < q; ++m) {
				final Vec3 v = pathFollower.getRestPosition();
				car.particles[Nitro.particleIndex].copyFrom(v);
				// Until the ring wraps, particleCount follows the index; after that it stays 20.
				if (++Nitro.particleIndex >= 20) {
					Nitro.particleIndex = 0;
					Nitro.particleCount = 20;
				}
				if (Nitro.particleIndex > Nitro.particleCount) {
					Nitro.particleCount = Nitro.particleIndex;
				}
			}
			q = 0;
			if (Nitro.emitTimer == 0) {
				q = 1;
			} else {
				while (Nitro.emitTimer > car.cooldown) {
					Nitro.emitTimer -= 200;
					++q;
				}
			}
			// Each spark ages by its own speed every call.
			for (int m = 0; m < Nitro.sparkCount; ++m) {
				final int[] particleData = Nitro.particleData;
				final int n = m << 2;
				particleData[n + 3] += Nitro.particleData[(m << 2) + 2];
			}
			for (int m = 0; m < q; ++m) {
				// A new spark is offset 250 in a random direction plus up to 400 of jitter per
				// axis, with a speed of 1000 to 4000 and age 0.
				final int ang = GameMain.randomRange(0, 4096);
				final int dx = GameMain.sineWave(ang) * 250 >> 12;
				final int dy = GameMain.cosWave(ang) * 250 >> 12;
				final int n2 = Nitro.sparkIndex << 2;
				Nitro.particleData[n2 + 0] = dx + GameMain.randomRange(-400, 400);
				Nitro.particleData[n2 + 1] = dy + GameMain.randomRange(-400, 400);
				Nitro.particleData[n2 + 2] = GameMain.randomRange(1000, 4000);
				Nitro.particleData[n2 + 3] = 0;
				if (++Nitro.sparkIndex >= 6) {
					Nitro.sparkIndex = 0;
					Nitro.sparkCount = 6;
				}
				if (Nitro.sparkIndex > Nitro.sparkCount) {
					Nitro.sparkCount = Nitro.sparkIndex;
				}
			}
		}
		return pulsed;
	}

	public final boolean isActive() {
		if (cooldown <= 0 && reserve <= 0) {
			return false;
		}
		return true;
	}

	public final int scaleForSurface(final int baseTraction, final int surfaceBoost) {
		if (isActive()) {
			// Raises traction by 18/16 of the smaller input. Example: 1000 and 2000 give 1125.
			return Math.min(baseTraction * 18 >> 4, surfaceBoost * 18 >> 4);
		}
		return baseTraction;
	}

	public final void clearCooldown() {
		cooldown = 0;
	}

	public final void mergeReserve() {
		// Ends the burn and returns queued charges to boostCount.
		cooldown = 0;
		boostCount += reserve;
		reserve = 0;
	}

	public final void resetBoostCount() {
		boostCount = 0;
	}

	public final void render(final CarPhysics behavior, final ChaseCamera cam) {
		// The trail is drawn only during a burn above speed 30, and a strip needs at least three
		// points.
		if (isActive() && behavior.computeSpeed() > 30) {
			final ChaseCamera cam2 = cam;
			if (Nitro.particleCount > 2) {
				final Vec3 dir2 = GameMain.obtainBlankVector3();
				final Vec3 temp = GameMain.obtainVector3Copy(cam2.getEye());
				// The indices wrap by particleCount, which is 20 once the ring is full.
				int first = Nitro.particleIndex - 1;
				if (first < 0) {
					first += Nitro.particleCount;
				}
				int second = first - 1;
				if (second < 0) {
					second += Nitro.particleCount;
				}
				dir2.copyFrom(Nitro.particles[first]);
				dir2.subtract(temp);
				GameMain.releaseVector3(temp);
				dir2.normalize();
				final Vec3 temp2;
				(temp2 = GameMain.obtainVector3Copy(Nitro.particles[second])).subtract(Nitro.particles[first]);
				temp2.normalize();
				// Side vector across the trail, giving the strip its width
				final Vec3 offset;
				(offset = GameMain.obtainBlankVector3()).cross(temp2, dir2);
				offset.scale(60);
				for (int k = 0; k < Nitro.sparkCount; ++k) {
					// Example: age 8192 steps back 2, and with 20 points segments = min(17, 5) =
					// 5.
					int age = Nitro.particleData[(k << 2) + 3] >> 12;
					int segments = Nitro.particleCount - age - 1;
					if (segments > 5) {
						segments = 5;
					}
					if (segments > 1) {
						// The spark's strip starts age + 1 points behind the newest one.
						if ((second = Nitro.particleIndex - age - 1) < 0) {
							second += Nitro.particleCount;
						}
						int seg = 0;
						while (seg < segments) {
							final int a = seg * 12;
							final int dx = Nitro.particleData[k << 2];
							final int dy = Nitro.particleData[(k << 2) + 1];
							// Each segment has 12 ints for four vertices. The newer point ± offset
							// goes in a+0..2 and a+9..11, and the older point ± offset in a+3..8,
							// with the spark's x and y shift added.
							Nitro.vertexBuffer[a + 0] = Nitro.particles[second].x + offset.x + dx;
							Nitro.vertexBuffer[a + 1] = Nitro.particles[second].y + offset.y + dy;
							Nitro.vertexBuffer[a + 2] = Nitro.particles[second].z + offset.z;
							Nitro.vertexBuffer[a + 9] = Nitro.particles[second].x - offset.x + dx;
							Nitro.vertexBuffer[a + 10] = Nitro.particles[second].y - offset.y + dy;
							Nitro.vertexBuffer[a + 11] = Nitro.particles[second].z - offset.z;
							if (--second < 0) {
								second = Nitro.particleCount - 1;
							}
							Nitro.vertexBuffer[a + 3] = Nitro.particles[second].x + offset.x + dx;
							Nitro.vertexBuffer[a + 4] = Nitro.particles[second].y + offset.y + dy;
							Nitro.vertexBuffer[a + 5] = Nitro.particles[second].z + offset.z;
							Nitro.vertexBuffer[a + 6] = Nitro.particles[second].x - offset.x + dx;
							Nitro.vertexBuffer[a + 7] = Nitro.particles[second].y - offset.y + dy;
							Nitro.vertexBuffer[a + 8] = Nitro.particles[second].z - offset.z;
							++seg;
						}
						WorldRenderer.updateMeshes(segments, Nitro.vertexBuffer, Nitro.texCoords, 8,
								null, true);
					}
				}
				GameMain.releaseVector3(offset);
				GameMain.releaseVector3(temp2);
				GameMain.releaseVector3(dir2);
			}
			// The sound replays only if more than 25 ticks of frameCount have passed since the last
			// play.
			if (GameMain.frameCount - Nitro.lastLapTick > 25) {
				GameMain.playTrack(6, false);
				Nitro.lastLapTick = GameMain.frameCount;
			}
		}
		wasActive = isActive();
	}

	public static void setParticleSpeed(final int left, final int right) {
		for (int k = 0; k < Nitro.particles.length; ++k) {
			// Moves every stored trail point by (left, 0, right), including unused slots.
			Nitro.particles[k].translate(left, 0, right);
		}
	}
}

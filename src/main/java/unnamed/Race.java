/*
 * Runs one race of a level: it builds or loads the track, fills the grid with AI opponents, counts
 * down the start, ranks the cars every tick, and scores the result when the track reaches state 5.
 * The expected order is loadLevel, which stores the Level; then spawnEntities, which reads
 * levelLimit and cellData; then init, which reads timeLimit and arms the start timer. After that,
 * handleKey is called once per frame and calls updateRace, while paint, drawTrack and
 * drawTrackBatch render from the same state. The four Racer views in v, the place-ordered m_cars
 * array and the mode in stateId are shared by every method. Most methods switch on stateId, and
 * mode 3 skips the track entirely.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Race extends GameState {
	/**
	 * World x, y, z handed to WorldRenderer.drawSprite in mode 9, rewritten on every drawTrack
	 * call.
	 */
	private int[] cameraTarget = { 0, 0, 0 };
	/**
	 * Only the first two entries are overwritten (1500 and 2100) before the mode 9 sprite is
	 * drawn; the rest keep their initial values.
	 */
	private int[] cameraScale = { 32, 36, 0, 96, 28, 127, 63, 32 };
	protected Track track;
	public static boolean autoWin = false;
	/**
	 * One view per slot; slot i follows cars[i] after spawnEntities. The result code for modes 5,
	 * 8 and 9 reorders this array in place, so slot positions do not survive the results screen.
	 */
	private Racer[] v;
	/**
	 * Count of non-null cars, set in spawnEntities; every loop over m_cars and the first views
	 * stops here.
	 */
	private int numCars;
	/**
	 * Cars in current place order, index 0 first; the index is also pushed into each car with
	 * setAmmo, and the HUD shows getAmmo() + 1 as the place.
	 */
	private Car[] m_cars;
	private Random rand;
	/**
	 * Pool cars that are neither the player's nor a fixed opponent; random opponents are drawn
	 * from here without repeats.
	 */
	private Vector spareCars;
	private Terrain terrain;
	private Hud hud;
	private MainMenuScreen menu;
	private ChaseCamera chaseCamera;
	private CameraRig cameraRig;
	/**
	 * Player start position in XZ, taken in init and moved by shiftWorld, so the minimap line from
	 * it to segment 0 stays in world step.
	 */
	private Point2 cameraShift;
	private Level level;
	/**
	 * Set through setFocusView and cleared in init; in mode 9 it steers the sprite position, the
	 * camera rig and getPriority.
	 */
	private Racer lockedView;
	/**
	 * Remaining time for modes 8 and 9, in the same units as level.timeLimit * 1000; the race ends
	 * when it reaches zero or below.
	 */
	private int countdown;
	/**
	 * Start-light timer: 3200 at init, falls by 2n per frame, triggers the start at exactly 0,
	 * then keeps falling until -1000 so paint can show the last light.
	 */
	private int startTimer;
	/**
	 * Delay counter after track state 5; -1 means not armed.
	 */
	private int introTimer;
	/**
	 * Extra attempts in mode 5, loaded from levelRecord.lives.
	 */
	private int retries;
	/**
	 * Set when key 2 or 0 is pressed while startTimer is in (0, 150]; cleared once the race
	 * starts.
	 */
	private boolean boostPressed = false;
	private boolean raceCompleted = false;
	/**
	 * Mode 5 only: time since the last reset, compared against level.timeLimit * 1000.
	 */
	private int raceTimer;
	protected int frameCounter;
	/**
	 * Set to 2000 by startTimer(Race, int) and counted down in mode 9; while positive,
	 * drawTrackBatch passes true as its last flag.
	 */
	private int bonusTimer;
	/**
	 * Radius for the minimap route. It is compared squared as a long, because 500000 squared is
	 * about 2.5e11, far beyond the int range.
	 */
	private static int normRadsq = 500000;
	/**
	 * Mode 6 count of cars still racing; m_cars[remaining - 1] is the next car to be eliminated.
	 */
	private int remaining;

	/**
	 * Builds four views bound to this race and four empty car slots. level stays null and numCars
	 * stays 0 until loadLevel and spawnEntities run; countdown and introTimer start at -1.
	 */
	public Race(Hud hud, MainMenuScreen menu, Terrain terrain, ChaseCamera chaseCamera) {
		this.track = new Track();

		this.hud = hud;
		this.menu = menu;
		this.v = new Racer[4];
		for (int i = 0; i < 4; i++) {
			this.v[i] = new Racer(this);
		}
		this.m_cars = new Car[4];
		this.cameraRig = new CameraRig();
		this.rand = new Random();
		this.spareCars = new Vector();
		this.chaseCamera = chaseCamera;
		this.terrain = terrain;
		this.cameraShift = new Point2();
		this.lockedView = null;
		this.bonusTimer = 0;
		this.countdown = -1;
		this.introTimer = -1;
	}

	public final Track getTrack() {
		return this.track;
	}

	/**
	 * Mode 5 and 9 load without visuals and with a single target, and mode 5 also takes its
	 * retries from lives. Mode 8 falls through to default, so it skips visuals but uses the
	 * record's target count. Every other mode loads visuals with record targets. Mode 3 builds no
	 * track at all.
	 */
	@Override
	public final void loadLevel(final String trackFilePath, final Level levelRecord) {
		boolean bLoadVisuals = true;
		byte targetCount = 0;

		switch (stateId) {
		case 5:
			bLoadVisuals = false;
			targetCount = 1;
			retries = levelRecord.lives;
			break;
		case 9:
			bLoadVisuals = false;
			targetCount = 1;
			break;
		case 8:
			bLoadVisuals = false;
		default:
			targetCount = levelRecord.targets;
		}
		
		switch(stateId) {
		default:
            // No file: a track is generated from the terrain centre (half of getSize on each axis)
            // heading along +x, using length argument 35000.
            if (trackFilePath == null) {
                final Point2 direction = new Point2(4096, 0);
                GameMain.normalize2D(direction);
                final Point2 center = new Point2(terrain.getSize() >> 1, terrain.getSize() >> 1);
                this.track.create(center, direction, 35000, targetCount, this.terrain, bLoadVisuals);
            }
            else {
                this.track.load(trackFilePath, this.terrain, bLoadVisuals);
                // Loaded tracks: map objects whose ImageCache value at (3, model, 4) is 1 are
                // turned to follow the nearest stretch of track.
                final MapObject[] objects = Level.visibility.getObjects();
                final Point2 obtainBlankPoint2 = GameMain.obtainBlankPoint2();
                for (int i = 0; i < objects.length; ++i) {
                    if (objects[i] != null) {
                        final int chooseModelIndex = objects[i].chooseModelIndex();
                        if (ImageCache.getValue(3, chooseModelIndex, 4) == 1) {
                            // packed segment pair: high byte is the start segment, low byte the end segment
                            final int indexOf = this.track.nearestSegmentIndex(objects[i].transform.getPosition());
                            // -1 means no nearby segment, and the object is left unchanged.
                            if (indexOf != -1) {
                                final Checkpoint segment = this.track.getSegment(indexOf >> 8);
                                obtainBlankPoint2.setFromPoint(this.track.getSegment(indexOf & 0xFF).getPosition());
                                obtainBlankPoint2.subtract(segment.getPosition());
                                obtainBlankPoint2.normalize();
                                // startIndex is the negated applySign angle of the start-to-end
                                // direction, plus the per-model offset from ImageCache value 5.
                                // The render matrix is then rebuilt so the new angle takes effect.
                                objects[i].startIndex = (short) (-ConstraintSolver.applySign(obtainBlankPoint2.x, obtainBlankPoint2.y) + ImageCache.getValue(3, chooseModelIndex, 5));
                                objects[i].updateRenderMatrix(objects[i].playerControlled, Level.terrain);
                            }
                        }
                    }
                }
                GameMain.releasePoint2(obtainBlankPoint2);
            }
			this.track.setCountdown(levelRecord.trackId);
			this.cameraRig.setEnabled(true);
			break;
		case 3:
			// no track
			break;
		}

		// Stored last; spawnEntities, init, updateRace and getPriority all read it, so loadLevel
		// must run before them.
		this.level = levelRecord;
	}
	
    /**
     * Returns the first view with a high-detail car. spawnEntities sets every opponent to low
     * detail, so in practice this is the player's view; null if there is none. drawHud and paint
     * use the result directly.
     */
    private Racer getPlayerView() {
        for (int i = 0; i < 4; ++i) {
            if (this.v[i].car != null && this.v[i].car.isHighDetail()) {
                return this.v[i];
            }
        }
        return null;
    }
	
    /**
     * Ticks every view, re-ranks m_cars, aims the camera rig, and runs the end-of-race scoring.
     * Returns 5 on the call that opens the results menu, otherwise 0.
     */
    private int updateRace(final int n, final KeyState key) {
        for (int i = 0; i < this.v.length; ++i) {
            this.v[i].tick(n);
        }
        switch (stateId) {
        case 5: {
            break;
        }
        // Mode 9 ranks by time, highest first, comparing int-truncated values. A car whose time is
        // 0 or less is given place numCars - 1. Example with three cars timed 0, 0 and 50: the
        // sort gives 50, 0, 0 and the places 0, 2, 2.
        case 9: {
            boolean b;
            do {
                b = false;
                // Bubble sort; with one car the inner loop never runs. Strict comparison keeps
                // tied cars in their current order.
                for (int j = 0; j < this.numCars - 1; ++j) {
                    final Racer viewFor = this.getViewFor(this.m_cars[j]);
                    final Car car = this.m_cars[j];
                    final Racer viewFor2 = this.getViewFor(this.m_cars[j + 1]);
                    final Car car2 = this.m_cars[j + 1];
                    if ((int)viewFor2.getTime() > (int)viewFor.getTime()) {
                        this.m_cars[j] = car2;
                        this.m_cars[j + 1] = car;
                        b = true;
                    }
                }
            } while (b);
            for (int k = 0; k < this.numCars; ++k) {
                this.m_cars[k].setAmmo((this.getViewFor(this.m_cars[k]).getTime() > 0L) ? k : (this.numCars - 1));
            }
            break;
        }
        default: {
            // Rank comes from track progress (steps, distance) for this trackId and is refreshed
            // before the sort, so places follow position on the track rather than time.
            for (int l = 0; l < this.numCars; ++l) {
                if (this.m_cars[l] != null) {
                    final Racer viewFor3 = this.getViewFor(this.m_cars[l]);
                    viewFor3.rank = this.track.getRankOffset(viewFor3.steps, viewFor3.distance, this.level.trackId);
                }
            }
            // Same bubble sort, by rank, highest first.
            boolean b3;
            do {
                b3 = false;
                for (int n2 = 0; n2 < this.numCars - 1; ++n2) {
                    final Racer viewFor4 = this.getViewFor(this.m_cars[n2]);
                    final Car car3 = this.m_cars[n2];
                    final Racer viewFor5 = this.getViewFor(this.m_cars[n2 + 1]);
                    final Car car4 = this.m_cars[n2 + 1];
                    if (viewFor5.rank > viewFor4.rank) {
                        this.m_cars[n2] = car4;
                        this.m_cars[n2 + 1] = car3;
                        b3 = true;
                    }
                }
            } while (b3);
            for (int n3 = 0; n3 < this.numCars; ++n3) {
                this.m_cars[n3].setAmmo(n3);
            }
            break;
        }
        }
        // Points the rig eye from the player's car toward its current target, in XZ.
        final Racer playerView = this.getPlayerView();
        if (playerView != null) {
            final Vec3 position = playerView.car.getPhysics().getRestPosition();
            if (playerView.target != null) {
                this.cameraRig.setEye(playerView.target.getPosition().x - position.x, 0, playerView.target.getPosition().y - position.z);
            }
        }
        
        // Key 1 held or the static autoWin flag forces the race to end, with placement 0 and a
        // medal of 0 further down.
        if (KeyState.isTimerRunning(1) || autoWin) {
        	this.track.setState(5);
        }
        
        // The first call in state 5 arms introTimer at 30. Each later call counts it down, and
        // results are built when it reaches 0 (the 30th call after arming) or key 13 is held.
        if (this.track.getState() == 5) {
            if (introTimer < 0) {
            	introTimer = 30;
            } else {
            --introTimer;
            if (introTimer <= 0 || key.isKeyHeld(13)) {
                this.introTimer = -1;

                // Both arrays are filled in result order: placements holds getMaxHealth of each
                // car, and times holds its time, or -1 for a car with no time to show.
                final int[] placements = new int[this.numCars];
				final long[] times = new long[this.numCars];
				int winningCarIndex= 0;
				
				switch (stateId) {
				case 5:
				case 8:
				case 9:
					{
					// order the views by time, highest first
					for (int i = 0; i < numCars; i++) {
						// Selection sort: max starts at v[i], so a later view is swapped in only
						// when its time is strictly greater, and ties keep their order.
						// winningCarIndex ends up as the player's position in the sorted order.
						long max = v[i].getTime();
						int maxIndex = -1;
						for (int j = i + 1; j < numCars; j++) {
							if (v[j].getTime() > max) {
								max = v[j].getTime();
								maxIndex = j;
							}
						}
						if (maxIndex != -1) {
							final Racer tmp = v[maxIndex];
							v[maxIndex] = v[i];
							v[i] = tmp;
						}
						placements[i] = v[i].car.getMaxHealth();
						times[i] = v[i].getTime();
						if (v[i].car.isHighDetail()) {
							winningCarIndex = i;
						}
					}
					}
					break;
				// Two-car mode reading m_cars[1 - i], so only index 0 gets a time. If the player
				// leads, the time is scaled by (4096 - other.rank) / 4096; for rank 1024 and time
				// 8000 that gives (3072 * 8000) >> 12 = 6000. Otherwise the entry is the
				// opponent's time minus the leader's.
				case 7:
					for (int i = 0; i < numCars; i++) {
						if (m_cars[i].isHighDetail()) {
							winningCarIndex = i;
						}
						placements[i] = this.m_cars[i].getMaxHealth();
						if (i == 0) {
							final Racer pop = this.getViewFor(this.m_cars[i]);
							final Racer other = this.getViewFor(this.m_cars[1 - i]);
							if (this.m_cars[i].isHighDetail()) {
								times[i] = (4096 - other.rank) * (int) pop.getTime() >> 12;
							}
							else {
								times[i] = other.getTime() - pop.getTime();
							}
						}
						else {
							times[i] = -1L;
						}
					}
					break;
				// m_cars is already in rank order from the default sort above. A view that is not
				// engaged gets -1.
				default:
					for (int i = 0; i < numCars; i++) {
						if (m_cars[i].isHighDetail()) {
							winningCarIndex = i;
						}
						placements[i] = this.m_cars[i].getMaxHealth();
						final Racer view = this.getViewFor(this.m_cars[i]);
						times[i] = (view.engaged) ? this.getViewFor(this.m_cars[i]).getTime() : -1L;
					}
				}
				{
					// Player's 0-based place; a forced finish rewrites it to 0.
					int placement = winningCarIndex;
					int time = (int) this.getPlayerView().getTime();
					if (KeyState.isTimerRunning(1) || autoWin) {
						placement = 0;
					}
					// Outside confirm mode, index 3 or later, or any index at or past levelLimit,
					// raises the level marker, and anything better resets it to 0. getPriority
					// lowers the tier by one for every three marker steps.
					if (!menu.isConfirmMode()) {
						if (placement > 2 || placement >= this.level.levelLimit) {
							new StringBuffer().append("lost level! (").append(this.level.getMarker() + 1).append(")").toString();
							this.level.setMarker((byte)(this.level.getMarker() + 1));
						}
						else {
							this.level.setMarker((byte)0);
						}
					}
					
					{
						int newPerformanceRecord;
						// The labelled block lets a case set the record to -1 and skip the medal
						// checks altogether.
						evaluation: {
							int score;
							switch(stateId) {
							// Mode 0 scores by place, where lower is better. Last place plays
							// track 0 and earns no medal.
							case 0:
								if(placement == this.numCars - 1) {
									GameMain.playTrack(0, true);
									newPerformanceRecord = -1;
									break evaluation;
								}
								score = placement;
								break;
							// Only first place scores. The score is the player's time scaled by
							// the rank of whichever of v[0] and v[1] is not the player, using the
							// same formula as times[0] above.
							case 7:
								if (placement > 0) {
									newPerformanceRecord = -1;
									break evaluation;
								}
								score = (4096 - (this.v[0].car.isHighDetail() ? this.v[1] : this.v[0]).rank) * time >> 12;
								break;
							default:
								score = time;
								break;
							}
							// Medal 2 needs counters[2], medal 1 needs counters[1], and medal 0
							// needs counters[0], the strictest. For lower-is-better with counters
							// {40000, 50000, 60000} and a score of 45000, the score passes 60000
							// and 50000 but not 40000, so the medal is 1.
							int medal = -1;
							// Only the lower-is-better branch plays a track: 2 when a medal is
							// earned, 0 when none is.
							switch (stateId) {
							case 1:
							case 5:
							case 7:
							case 8:
							case 9:
								// higher score is better
								if (score >= this.level.counters[2]) {
									this.level.applyEffects(this.menu.isConfirmMode(), false);
									medal = 2;
									if (score >= this.level.counters[0]) {
										medal = 0;
									}
									else if (score >= this.level.counters[1]) {
										medal = 1;
									}
								}
								break;
							default:
								// lower score is better
								if (score <= this.level.counters[2]) {
									GameMain.playTrack(2, true);
									this.level.applyEffects(this.menu.isConfirmMode(), false);
									medal = 2;
									if (score <= this.level.counters[0]) {
										medal = 0;
									}
									else if (score <= this.level.counters[1]) {
										medal = 1;
									}
									break;
								}
								GameMain.playTrack(0, true);
								break;
							}
							newPerformanceRecord = medal;
						}
						// A forced finish always records medal 0 and calls applyEffects with its
						// second flag set.
						if (KeyState.isTimerRunning(1) || autoWin) {
							newPerformanceRecord = 0;
							this.level.applyEffects(this.menu.isConfirmMode(), true);
						}
						
						// The reward text is fetched only when no target is pending and a medal
						// was earned, before updateTarget can change that state. unlocked keeps -1
						// unless describeRewards fills it, and only its first entry reaches the
						// menu.
						String string = null;
						final int[] unlocked = { -1, -1, -1, -1 };
						GameMain.clearSoundSlots(-1);
						if (!this.menu.isConfirmMode()) {
							if (this.level.getPendingTarget() == -1 && newPerformanceRecord != -1) {
								string = this.level.describeRewards(unlocked);
							}
							this.level.updateTarget(newPerformanceRecord);
							
								// -1 means no best time is stored yet, so the current time is
								// saved unconditionally.
								final int prevBestLevel = this.level.getTimer();
								
								boolean newBestCriteriaFlag = false;
								if (prevBestLevel == -1) {
									// no previous best
									newBestCriteriaFlag = true;
								} else {
								// Modes 0, 2 and 7 keep the lower time, modes 1, 5, 8 and 9 keep
								// the higher, and mode 6 keeps the lower only together with medal
								// 0. Any other mode never replaces an existing best.
								switch(stateId) {
								case 0: case 2:
								case 7:
									newBestCriteriaFlag = time < prevBestLevel;
									break;
								case 1:
								case 5:
								case 8:
								case 9:
									newBestCriteriaFlag = time > prevBestLevel;
									break;
								case 6:
									newBestCriteriaFlag = time < prevBestLevel && newPerformanceRecord == 0;
									break;
								}
								}
	
								if (newBestCriteriaFlag) {
									this.level.setTimer(time);
								}
						
							// Progress is written only outside confirm mode.
							Level.saveGame();
						}
						boolean allowRetry;
						switch (stateId) {
						case 8:
						case 9:
							allowRetry = false;
							break;
						default:
							allowRetry = true;
							break;
						}
						this.menu.showOptionsMenu(placements, times, newPerformanceRecord, placement, allowRetry, string, unlocked[0]);
					}
				}
				// Key 1's timer is cleared so the forced finish does not fire again when the next
				// race starts.
				this.menu.openSubmenu();
				if (KeyState.isTimerRunning(1)) {
					KeyState.clearTimer(1);
				}
				System.gc();
				return 5;
			}
            }
		}
		
		// LOD is only updated while a player car exists.
		final Racer playerView2 = this.getPlayerView();
		if (playerView2 != null) {
			this.track.setLod(n);
		}
		return 0;
	}

	/**
	 * Per-frame entry; n is elapsed time in the same units as level.timeLimit * 1000. The result
	 * ORs 0x8 from the first-level check with the value from updateRace.
	 */
	@Override
	public final int handleKey(final int n, final KeyState key) {
		int retValue = 0x0;
		
		// raceCompleted makes Level.evaluate run at most once per race while track state is
		// 0. restart clears it.
		if (this.track.getState() == 0 && !raceCompleted){
			// Only the level at index 0 raises 0x8 and sets left HUD icon 5.
			if (Level.indexOf(this.level) == 0) {
				hud.setLeftIcon(5, -1);
				retValue |= 0x8;
				raceCompleted = true;
			}
		}
		// Keeps running after the start, until startTimer drops to -1000, so paint can animate the
		// post-start light. A 3200 start lasts 1600 units of n, because each frame subtracts 2n.
		if (this.track.getState() == 2 || startTimer > -1000) {
			startTimer -= (2 * n);
			if (!this.boostPressed && this.startTimer <= 150 && this.startTimer > 0 && (KeyState.wasPressed(2) || KeyState.wasPressed(0))) {
				this.boostPressed = true;
			}
			
			// snap to zero once within one step
			if (Math.abs(this.startTimer) - (2 * n) < 0) {
				this.startTimer = 0;
			}

			if (this.startTimer == 0) {
				// start race!
				this.track.setState(1);
				// Only slot 0 can get the faster start, and only if the key was pressed inside the
				// window and is pressed again on the start frame. Every other car starts at 250.
				for (int i = 0; i < this.numCars; ++i) {
					if (i == 0 && this.boostPressed && (KeyState.wasPressed(2) || KeyState.wasPressed(0))) {
						this.v[i].car.getController().setSpeed(400);
					}
					else {
						this.v[i].car.getController().setSpeed(250);
					}
				}
				this.boostPressed = false;
			}
		}
		switch (stateId) {
		// Mode 5 time limit. When it runs out, a remaining retry resets raceTimer and calls
		// setStartOffset with the player's level heading; with no retries left, the race ends.
		case 5:
		{
			final Racer playerView = this.getPlayerView();
			if (this.track.getState() == 1) {
				this.raceTimer += n;
				if (this.raceTimer > (this.level.timeLimit * 1000)) {
					if (this.retries > 0) {
						this.raceTimer = 0;
						final Vec3 obtainVector3Copy = GameMain.obtainVector3Copy(playerView.car.getPhysics().getForwardAxis());
						// y is zeroed before normalizing so pitch does not affect the heading.
						obtainVector3Copy.y = 0;
						obtainVector3Copy.normalize();
						final int applySign = ConstraintSolver.applySign(obtainVector3Copy.x, obtainVector3Copy.z);
						this.track.setStartOffset(0, applySign);
						GameMain.releaseVector3(obtainVector3Copy);
						--this.retries;
					}
					else {
						this.track.setState(5);
					}
				}
			}
			// The rig runs only once the player's index exceeds Level.getLapCount().
			this.cameraRig.setEnabled(playerView.index > Level.getLapCount());
			retValue |= this.updateRace(n, key);
			}
		break;
		case 3:
			break;
		// The mode 9 countdown runs only during state 1. The rig is turned off while the locked
		// view holds the player's car.
		case 9:
			if (this.track.getState() == 1) {
				this.countdown -= n;
				if (this.countdown <= 0) {
					this.track.setState(5);
				}
			}
			if (this.bonusTimer > 0) {
				this.bonusTimer -= n;
			}
			this.cameraRig.setEnabled(this.lockedView == null || !this.lockedView.car.isHighDetail());
			retValue |= this.updateRace(n, key);
			break;
		case 8:
			if (this.track.getState() == 1) {
				this.countdown -= n;
				if (this.countdown <= 0) {
					this.track.setState(5);
				}
			}
			retValue |= this.updateRace(n, key);
			break;
		default:
			retValue |= this.updateRace(n, key);
			break;
		}
		return retValue;
	}

	/**
	 * Mode 8 passes true, true; the default passes false, true. Mode 9 draws no segments, only one
	 * sprite 2000 above the locked car, or above the player's target point when nothing is locked.
	 */
	public final void drawTrack(final ChaseCamera camera, final Car car, final int n, final int n2, final long time) {
		switch (stateId) {
		case 3:
			return;
		case 8:
			this.track.updateSegments(this.getViewFor(car).target, camera, n, n2, time, true, true);
			return;
		case 9: {
			final Vec3 position = GameMain.obtainBlankVector3();
			if (this.lockedView != null) {
				final Car lockedCar = this.lockedView.car;
				if (lockedCar.isEnabled()) {
					position.copyFrom(lockedCar.getPhysics().getRestPosition());
				}
			}
			else {
				final Racer playerView = this.getPlayerView();
				final Checkpoint target;
				if (playerView != null && (target = playerView.target) != null) {
					target.drawCurrent(position);
				}
			}
			this.cameraTarget[0] = position.x;
			this.cameraTarget[1] = position.y + 2000;
			this.cameraTarget[2] = position.z;
			this.cameraScale[0] = 1500;
			this.cameraScale[1] = 2100;
			WorldRenderer.drawSprite(this.cameraTarget, 0, this.cameraScale, 1, null);
			GameMain.releaseVector3(position);
			return;
		}
		default:
			this.track.updateSegments(this.getViewFor(car).target, camera, n, n2, time, false, true);
			return;
		}
	}

	/**
	 * Mode 9 enables the last flag only while bonusTimer is positive.
	 */
	@Override
	public final void drawTrackBatch(final ChaseCamera camera, final Car car) {
		switch (stateId) {
		case 3:
			return;
		case 8:
			this.track.update(this.getViewFor(car).target, camera, true, true);
			return;
		case 9:
			this.track.update(this.getViewFor(car).target, camera, true, this.bonusTimer > 0);
			return;
		default:
			this.track.update(this.getViewFor(car).target, camera, false, true);
			return;
		}
	}

	/**
	 * Modes 0 to 7 pass the player's running time, while 8 and 9 pass the remaining countdown. The
	 * place is shown as getAmmo() + 1 out of levelLimit + 1. Any other mode draws nothing.
	 */
	private void drawHud(final Graphics graphics) {
		final Racer playerView = this.getPlayerView();
		switch (stateId) {
		case 0:
		case 1:
		case 2:
		case 5:
		case 6:
		case 7:
			this.hud.drawHud(playerView.car.getPhysics().computeSpeed(), playerView.car.getController().getSpeed(), playerView.car.getTopSpeed(),
					playerView.getTime(), playerView.index, this.level.trackId, playerView.car.getAmmo() + 1,
					this.level.levelLimit + 1, playerView.car.isControllerReady(), playerView.car.getController().isBraking(),
					playerView.car.isRecovering());
			return;
		case 3:
			this.hud.drawHud(playerView.car.getPhysics().computeSpeed(), playerView.car.getController().getSpeed(), playerView.car.getTopSpeed(),
					playerView.getTime(), playerView.index, this.level.trackId, playerView.car.getAmmo() + 1,
					this.level.levelLimit + 1, playerView.car.isControllerReady(), playerView.car.getController().isBraking(),
					playerView.car.isRecovering());
			return;
		case 8:
		case 9:
			this.hud.drawHud(playerView.car.getPhysics().computeSpeed(), playerView.car.getController().getSpeed(), playerView.car.getTopSpeed(),
					(long) this.countdown, playerView.index, this.level.trackId, playerView.car.getAmmo() + 1,
					this.level.levelLimit + 1, playerView.car.isControllerReady(), playerView.car.getController().isBraking(),
					playerView.car.isRecovering());
			break;
		default:
			break;
		}
	}

	/**
	 * The rig is only updated while the track is in state 1.
	 */
	@Override
	public final void onSceneChanged(final int n, final ChaseCamera camera, final boolean b, final boolean b2) {
		switch (stateId) {
		case 3:
			return;
		default:
			if (this.track.getState() == 1) {
				this.cameraRig.update(n, camera, b, b2);
			}
			return;
		}
	}

	/**
	 * Mode 3 draws the HUD and an empty minimap only.
	 */
	public final void paint(final Graphics graphics) {
		switch (stateId) {
		case 3:
			this.drawHud(graphics);
			this.hud.minimap.draw(graphics, 0, 0);
			return;
		default:
			break;
		}
		this.drawHud(graphics);
		// start countdown overlay
		if (this.track.getState() != 0 && (this.track.getState() == 2 || this.startTimer > -1000)) {
			final int centerX = GameMain.getScreenWidth() >> 1;
			if (this.startTimer <= 0 && this.startTimer > -1000) {
				GameMain.drawSpriteFrame(ImageCache.getImage(25), centerX, 80, 3, 3, 4);
				final int step = 11 - (this.startTimer + 1000) / 100;
				GameMain.drawSpriteFrame(ImageCache.getImage(25), centerX, 80 - step * 20, 3, 2, 4);
			}
			else if (this.startTimer <= 1000) {
				GameMain.drawSpriteFrame(ImageCache.getImage(25), centerX, 80, 3, 2, 4);
				final int step = 11 - this.startTimer / 100;
				GameMain.drawSpriteFrame(ImageCache.getImage(25), centerX, 80 - step * 20, 3, 1, 4);
			}
			else if (this.startTimer <= 2000) {
				GameMain.drawSpriteFrame(ImageCache.getImage(25), centerX, 80, 3, 1, 4);
				final int step = 11 - (this.startTimer - 1000) / 100;
				GameMain.drawSpriteFrame(ImageCache.getImage(25), centerX, 80 - step * 20, 3, 0, 4);
			}
			else if (this.startTimer <= 3000) {
				GameMain.drawSpriteFrame(ImageCache.getImage(25), centerX, 80, 3, 0, 4);
			}
		}
		final Minimap minimap = this.hud.minimap;
		final Racer playerView = this.getPlayerView();
		Checkpoint target;
		// With no player target, the minimap falls back to the segment that segmentAt(-1)
		// returns. With neither, only the empty map is drawn.
		if ((target = playerView.target) == null && (target = this.track.segmentAt(-1)) == null) {
			minimap.draw(graphics, 0, 0);
			return;
		}
		final Car playerCar = playerView.car;
		minimap.graphics = graphics;
		final int top = minimap.top;
		// The map turns with the car: the rotation is the car's turn angle plus 1024, centred on
		// the car's XZ position.
		final int angle = playerCar.getPhysics().computeTurnAngle() + 1024;
		GameMain.buildRotation(minimap.matrix, angle);
		minimap.origin.setFrom(playerCar.getPhysics().getRestPosition().x, playerCar.getPhysics().getRestPosition().z);
		minimap.centerX = 33;
		// (top + top + 58) >> 1 = top + 29, the vertical middle of the 58-pixel map box; with top
		// 10 that is 39.
		minimap.centerY = top + top + 58 >> 1;
		GameMain.drawImageAt(ImageCache.getImage(28), minimap.centerX, minimap.centerY, 3);
		// The caller's clip is saved before clipping to the 57 x 58 box at (5, top), and restored
		// at the end.
		minimap.clipX = graphics.getClipX();
		minimap.clipY = graphics.getClipY();
		minimap.clipWidth = graphics.getClipWidth();
		minimap.clipHeight = graphics.getClipHeight();
		graphics.drawRGB(minimap.background, 0, 57, 5, top, 57, 58, true);
		graphics.setClip(5, top, 57, 58);
		minimap.graphics.setColor(255, 255, 255);
		// World offsets are divided by this value; a point 30000 units from the car lands 20
		// pixels from the map centre.
		minimap.scale = 1500;
		final Point2 start = this.track.getSegment(0).getPosition();
		final Vec3 position = playerCar.getPhysics().getRestPosition();
		final long dx = Math.abs(start.x - position.x);
		final long dz = Math.abs(start.y - position.z);
		if (dx * dx + dz * dz <= (long) normRadsq * normRadsq) {
			// The line to the start segment is drawn only while the target is one of the first
			// three segments.
			if (this.track.indexOf(target) < 3) {
				// line from the shifted camera origin to the start
				final Point2 from = GameMain.obtainBlankPoint2();
				final Point2 to = GameMain.obtainBlankPoint2();
				from.setFromPoint(this.cameraShift);
				from.subtract(minimap.origin);
				GameMain.rotate2D(minimap.matrix, from);
				to.setFromPoint(start);
				to.subtract(minimap.origin);
				GameMain.rotate2D(minimap.matrix, to);
				from.translate(0, minimap.top);
				to.translate(0, minimap.top);
				minimap.graphics.setColor(255, 255, 255);
				minimap.drawLineClipped(from.x / minimap.scale + minimap.centerX, from.y / minimap.scale + minimap.centerY, to.x / minimap.scale + minimap.centerX,
						to.y / minimap.scale + minimap.centerY);
				GameMain.releasePoint2(to);
				GameMain.releasePoint2(from);
			}
			// Mode 8 hides the route lines but still draws the checkpoint bars.
			final boolean hideRoute = stateId == 8;
			final boolean looped = this.track.getCountdown() > 0;
			final int current = this.track.indexOf(target);
			// A window of 10 segments behind and 10 ahead of the target. When getCountdown() > 0,
			// indices wrap through segmentAt. Otherwise they start at 0 and use getSegment, so
			// with the target at 3 the window is 0 to 13. The loop stops at the first missing
			// segment.
			final int first = looped ? current - 10 : Math.max(0, current - 10);
			final int last = current + 10;
			for (int i = first; i < last; i++) {
				final Checkpoint from = looped ? this.track.segmentAt(i) : this.track.getSegment(i);
				final Checkpoint to = looped ? this.track.segmentAt(i + 1) : this.track.getSegment(i + 1);
				if (from == null || to == null) {
					break;
				}
				boolean drawSegment = true;
				// With getCountdown() == 0, the first link of the window is skipped, although its
				// checkpoint bar can still be drawn.
				if (i == first && this.track.getCountdown() == 0) {
					drawSegment = false;
				}
				final Point2 p1 = GameMain.obtainBlankPoint2();
				final Point2 p2 = GameMain.obtainBlankPoint2();
				p1.setFromPoint(from.getPosition());
				p1.subtract(minimap.origin);
				GameMain.rotate2D(minimap.matrix, p1);
				p2.setFromPoint(to.getPosition());
				p2.subtract(minimap.origin);
				GameMain.rotate2D(minimap.matrix, p2);
				if (!hideRoute && drawSegment) {
					minimap.graphics.setColor(255, 255, 255);
					minimap.drawLineClipped(p1.x / minimap.scale + minimap.centerX, p1.y / minimap.scale + minimap.centerY, p2.x / minimap.scale + minimap.centerX,
							p2.y / minimap.scale + minimap.centerY);
				}
				if (to.isActive()) {
					// short bar across the route at the checkpoint
					minimap.graphics.setColor(255, 255, 255);
					final Point2 dir = GameMain.obtainPoint2Copy(p2);
					dir.subtract(p1);
					dir.normalize();
					dir.rotate90();
					// The bar is perpendicular to the link at its far end, half-length dir /
					// (scale / 2). Values are kept shifted left by 12 so that fractional pixels
					// survive until the final >> 12.
					minimap.drawLineClipped((p2.x << 12) / minimap.scale + (minimap.centerX << 12) - (dir.x << 12) / (minimap.scale / 2) >> 12,
							(p2.y << 12) / minimap.scale + (minimap.centerY << 12) - (dir.y << 12) / (minimap.scale / 2) >> 12,
							(p2.x << 12) / minimap.scale + (minimap.centerX << 12) + (dir.x << 12) / (minimap.scale / 2) >> 12,
							(p2.y << 12) / minimap.scale + (minimap.centerY << 12) + (dir.y << 12) / (minimap.scale / 2) >> 12);
					GameMain.releasePoint2(dir);
				}
				GameMain.releasePoint2(p2);
				GameMain.releasePoint2(p1);
			}
			// player marker
			minimap.graphics.setColor(0, 0, 255);
			minimap.graphics.fillRect(minimap.centerX - 1, minimap.centerY - 1, 2, 2);
			minimap.graphics.drawLine(minimap.centerX, minimap.centerY - 1, minimap.centerX, minimap.centerY - 1);
			minimap.graphics.drawLine(minimap.centerX - 1, minimap.centerY, minimap.centerX + 1, minimap.centerY);
			minimap.graphics.drawLine(minimap.centerX - 1, minimap.centerY + 1, minimap.centerX + 1, minimap.centerY + 1);
			minimap.graphics.drawLine(minimap.centerX - 2, minimap.centerY + 2, minimap.centerX + 2, minimap.centerY + 2);
			minimap.graphics.drawLine(minimap.centerX - 2, minimap.centerY + 3, minimap.centerX + 2, minimap.centerY + 3);
			// other cars
			for (int i = 0; i < this.numCars; i++) {
				if (this.v[i] != playerView && this.v[i].car.isEnabled()) {
					final Vec3 carPosition = this.v[i].car.getPhysics().getRestPosition();
					final Point2 point = GameMain.obtainBlankPoint2();
					point.setFrom(carPosition.x, carPosition.z);
					point.subtract(minimap.origin);
					GameMain.rotate2D(minimap.matrix, point);
					point.translate(0, minimap.top);
					minimap.graphics.setColor(0, 255, 0);
					final int x = point.x / minimap.scale + minimap.centerX;
					final int y = point.y / minimap.scale + minimap.centerY;
					minimap.graphics.fillRect(x - 1, y - 1, 2, 2);
					minimap.graphics.drawLine(x, y - 1, x, y - 1);
					minimap.graphics.drawLine(x, y + 1, x, y + 1);
					minimap.graphics.drawLine(x - 1, y, x + 1, y);
					GameMain.releasePoint2(point);
				}
			}
		}
		// Restores the caller's clip saved before the map was drawn, whether the route was drawn or
		// not.
		minimap.graphics.setClip(minimap.clipX, minimap.clipY, minimap.clipWidth, minimap.clipHeight);
		return;
	}

	/**
	 * Rebuilds m_cars from slot 3 down to slot 0, so the highest occupied slot starts in first
	 * place. With cars in slots 0 to 2, m_cars holds the cars of slots 2, 1 and 0, given places 0,
	 * 1 and 2. It ends in track state 2, the start countdown that handleKey runs.
	 */
	public final void init() {
		for (int i = 0; i < this.v.length; i++) {
			this.v[i].reset();
		}
		this.track.reset();
		this.track.setState(0);
		int count = 0;
		for (int i = 3; i >= 0; i--) {
			if (this.v[i].car != null) {
				this.m_cars[count] = this.v[i].car;
				this.m_cars[count].setAmmo(count);
				count++;
			}
		}
		final Racer playerView = this.getPlayerView();
		if (playerView != null) {
			final Vec3 position = playerView.car.getPhysics().getRestPosition();
			this.cameraShift.setFrom(position.x, position.z);
		}
		this.frameCounter = 0;
		this.remaining = this.numCars;
		this.lockedView = null;
		this.bonusTimer = 0;
		this.countdown = this.level.timeLimit * 1000;
		this.startTimer = 3200;
		this.track.setState(2);
		Track.setEnabled(true);
		this.raceCompleted = false;
		if (this.menu.isConfirmMode()) {
			this.hud.setLeftIcon(23, -1);
			this.hud.displayedBoost = 0;
			return;
		}
		this.hud.setLeftIcon(23, -1);
		this.hud.displayedBoost = 0;
	}

	/**
	 * Matches by identity and returns null for a car held by no view. getTarget, drawTrack and
	 * computeScore use the result without a check.
	 */
	public final Racer getViewFor(final Car car) {
		for (int i = 0; i < this.v.length; i++) {
			if (this.v[i].car == car) {
				return this.v[i];
			}
		}
		return null;
	}

	/**
	 * True only while the track is in state 1, the state set when the start timer reaches 0.
	 */
	public final boolean isFinished() {
		if (this.track.getState() == 1) {
			return true;
		}
		return false;
	}

	/**
	 * True only in track state 5, the state that starts the results sequence.
	 */
	public final boolean isPaused() {
		if (this.track.getState() == 5) {
			return true;
		}
		return false;
	}

	public final boolean isReady() {
		if (stateId == 0) {
			return true;
		}
		return false;
	}

	public final Checkpoint getTarget(final Car car) {
		return this.getViewFor(car).target;
	}

	/**
	 * Goes through segmentAt, so a target at index 0 asks for index -1, the same call paint uses
	 * as its fallback.
	 */
	public final Checkpoint getPreviousTarget(final Car car) {
		return this.track.segmentAt(this.track.indexOf(this.getViewFor(car).target) - 1);
	}

	/**
	 * Returns null when no other car exists. Strict < keeps the earliest slot on a tie.
	 */
	public final Car findNearestCar(final Car car) {
		int bestDistance = -1;
		Car nearest = null;
		for (int i = 0; i < this.numCars; i++) {
			final Car other = this.v[i].car;
			if (car != other && other != null) {
				final int distance = GameMain.octagonalDistance(car.getPhysics().getRestPosition(), other.getPhysics().getRestPosition());
				if (bestDistance == -1 || distance < bestDistance) {
					bestDistance = distance;
					nearest = other;
				}
			}
		}
		return nearest;
	}

	/**
	 * Segments and cameraShift move by the same offset, so the minimap line from cameraShift to
	 * the start keeps its geometry.
	 */
	@Override
	public final void shiftWorld(final int n, final int n2) {
		switch (stateId)
		{
		case 3:
			// no track
			return;
		default:
			this.track.setSegmentParams(n, n2);
			this.cameraShift.x += n;
			this.cameraShift.y += n2;
			return;
		}
	}

	/**
	 * Expects a pool of five cars. Opponent i comes from cellData, skipping entries equal to
	 * playerSlot: a real id takes that pool car, and -1 takes a random spare. A -1 entry does not
	 * advance next, so with playerSlot 2 and cellData {2, -1}, every opponent is random. Opponents
	 * fill cars[1..levelLimit] with low detail and an AiDriver tied to their own view and v[0].
	 */
	@Override
	public final void spawnEntities(final int playerSlot, final Car[] cars, final Car[] pool, final Terrain terrain, final ChaseCamera camera) {
		super.spawnEntities(playerSlot, cars, pool, terrain, this.chaseCamera);
		this.spareCars.removeAllElements();
		for (int i = 0; i < 5; i++) {
			if (i != playerSlot) {
				this.spareCars.addElement(pool[i]);
			}
		}
		int next = 0;
		for (int i = 0; i < this.level.levelLimit; i++) {
			while (this.level.cellData[next] == playerSlot) {
				next++;
			}
			final byte id;
			Car opponent;
			if ((id = this.level.cellData[next]) != -1) {
				opponent = pool[id];
				next++;
				this.spareCars.removeElement(opponent);
			}
			else {
				// no fixed opponent: pick a random spare car
				final int index = GameMain.randomInt(this.rand, this.spareCars.size());
				opponent = (Car) this.spareCars.elementAt(index);
				this.spareCars.removeElementAt(index);
			}
			cars[i + 1] = opponent;
			cars[i + 1].setHighDetail(false);
			final AiDriver driver = new AiDriver(cars[i + 1], this, this.v[i + 1], this.v[0], this.chaseCamera);
			cars[i + 1].setController(driver);
		}
		// numCars counts the non-null cars, and views past the end of cars lose their car.
		this.numCars = 0;
		for (int i = 0; i < this.v.length; i++) {
			if (i < cars.length) {
				this.v[i].car = cars[i];
			}
			else {
				this.v[i].car = null;
			}
			if (cars[i] != null) {
				this.numCars++;
				new StringBuffer().append("V ").append(i).append(" = ").append(cars[i].getAmmo()).toString();
			}
		}
		this.placeCars(cars);
	}

	/**
	 * Cars are placed on a grid from GameState.positionOffsets, using offsets across and along the
	 * start direction with 12-bit products. For direction (4096, 0, 0) with lateral 300 and along
	 * -500, the car goes to x - 500, z + 300. Each car is set 100 above the terrain.
	 */
	private void placeCars(final Car[] cars) {
		switch (stateId) {
		case 3:
			return;
		default: {
			final Vec3 start = GameMain.obtainBlankVector3();
			final Vec3 direction = GameMain.obtainBlankVector3();
			this.track.positionStart(start, direction);
			final int angle = ConstraintSolver.applySign(direction.x, -direction.z);
			if (this.numCars > 1) {
				final Point2 forward = GameMain.obtainBlankPoint2();
				final Point2 side = GameMain.obtainBlankPoint2();
				for (int i = 0; i < this.numCars; i++) {
					forward.setFrom(direction.x, direction.z);
					side.setFrom(-direction.z, direction.x);
					// grid offset: sideways and along the start direction
					final int lateral = GameState.positionOffsets[i][0];
					final int along = GameState.positionOffsets[i][1];
					final int x = start.x + (int) ((long) lateral * side.x + (long) along * forward.x >> 12);
					final int z = start.z + (int) ((long) lateral * side.y + (long) along * forward.y >> 12);
					final int y = this.terrain.getHeight(x, z) + 100;
					cars[i].restart(x, y, z, angle);
				}
				GameMain.releasePoint2(side);
				GameMain.releasePoint2(forward);
			}
			else {
				cars[0].restart(start.x, this.terrain.getHeight(start.x, start.z) + 100, start.z, angle);
			}
			GameMain.releaseVector3(direction);
			GameMain.releaseVector3(start);
			return;
		}
		}
	}

	/**
	 * In modes 0 and 7 outside confirm mode, the tier drops by one for every three marker steps
	 * and never goes below 0; tier 4 with marker 6 gives 2. Mode 9 returns 3 while the locked view
	 * holds the player's car.
	 */
	public final int getPriority() {
		switch (stateId) {
		case 0:
		case 7:
			if (this.menu.isConfirmMode()) {
				return this.level.tier;
			}
			return Math.max(0, this.level.tier - this.level.getMarker() / 3);
		case 9:
			if (this.lockedView != null && this.lockedView.car.isHighDetail()) {
				return 3;
			}
			return this.level.tier;
		default:
			return this.level.tier;
		}
	}

	/**
	 * Mode 9 refuses every action. Other modes accept all actions at terrain detail level 2, and
	 * only action 4 at any other level.
	 */
	public final boolean acceptsKey(final int action) {
		switch (stateId) {
		case 9:
			return false;
		default:
			if (Level.terrain.getDetailLevel() != 2 && action != 4) {
				return false;
			}
			return true;
		}
	}

	public final void release() {
		this.track.dispose();
	}

	/**
	 * Places out through track.placeCamera and sets it 128 above the terrain. The return value is
	 * the applySign angle of the level direction from out to the racer's target point.
	 */
	public final int computeScore(final Car car, final Vec3 out) {
		final Racer view = this.getViewFor(car);
		this.track.placeCamera(view, out, this.numCars > 1);
		out.y = this.terrain.getHeight(out.x, out.z) + 128;
		final Vec3 direction = GameMain.obtainBlankVector3();
		view.target.drawCurrent(direction);
		direction.subtract(out);
		direction.y = 0;
		direction.normalize();
		final int angle = ConstraintSolver.applySign(direction.x, -direction.z);
		GameMain.releaseVector3(direction);
		return angle;
	}

	static Racer getCurrentView(final Race game) {
		return game.lockedView;
	}

	/**
	 * Mode 6 elimination fires when the reporting car is second-to-last among the remaining cars
	 * (getAmmo() + 1 == remaining - 1) and its view index is above 0. With remaining 4, a car in
	 * place 2 knocks out m_cars[3]. Losing the player's car ends the race; otherwise the race ends
	 * when one car remains.
	 */
	static void setCurrentView(final Race game, final Racer view) {
		switch (game.stateId) {
		case 6:
			// eliminate the last car once the car ahead of it has scored
			if (view.car.getAmmo() + 1 == game.remaining - 1) {
				if (view.index > 0) {
					final Car last = game.m_cars[game.remaining - 1];
					game.remaining--;
					if (last.isHighDetail()) {
						game.track.setState(5);
						return;
					}
					last.setEnabled(false);
					if (game.remaining == 1) {
						game.track.setState(5);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	static Racer setFocusView(final Race game, final Racer view) {
		game.lockedView = view;
		return view;
	}

	/**
	 * Arms the mode 9 bonus window for 2000 and returns that length.
	 */
	static int startTimer(final Race game, final int n) {
		game.bonusTimer = 2000;
		return 2000;
	}

	/**
	 * Gives every active view the same target checkpoint.
	 */
	static void setCurrentTarget(final Race game, final Checkpoint target) {
		for (int i = 0; i < game.numCars; i++) {
			game.v[i].target = target;
		}
	}

	static Level getSettings(final Race game) {
		return game.level;
	}
}

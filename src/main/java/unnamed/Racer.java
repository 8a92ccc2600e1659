/*
 * Tracks one competitor's progress along the race track: tick moves the car's target checkpoint
 * on, counts steps and runs a timer whose meaning depends on the game's state id, and reset puts
 * everything back to the first segment. The Race object supplies the track, the current and
 * focused view racer, and shared counters.
 */
package unnamed;

public final class Racer
{
	private final Race game;
	public Car car;
	public Checkpoint target;
	private long timer;
	public int steps;
	public int distance;
	public int rank;
	public boolean engaged;
	int index;

	public Racer(Race game)
	{
		this.game = game;
		timer = 0L;
		steps = 0;
		rank = 0;
		engaged = false;
		index = 0;
	}

	public final long getTime()
	{
		long timer_;
		switch (((GameState)game).stateId)
		{
		case 9:
			// In state 9 the stored timer is divided by 100, so 12345 reads as 123.
			timer_ = timer/100;
			break;
		default:
			timer_ = timer;
		}
		return timer_;
	}

	public final void tick(int delta)
	{
		if (car == null || !car.isEnabled()) return;
		boolean active;
		// tick goes on only while the track state is 1, or, in game state 0, also when it is 5.
		active = ((GameState)game).stateId != 0 ? 
			game.track.getState() != 1 : game.track.getState() != 1 && game.track.getState() != 5;
		if (active) return;
	
		if (target != null)
		{
			Vec3 v3;
			boolean checkpointReached;
			Point2 p2;
			if (Race.getCurrentView(game) == this)
			{
				v3 = car.getPhysics().getRestPosition();
				target.setPosition(v3.x, v3.z);
				// Until the controller is ready, speed is kept between 0 and 60% of top speed; a
				// top speed of 200 caps it at 120.
				if (!car.isControllerReady())
				{
					car.getController().setSpeed(GameMain.clamp(
						car.getController().getSpeed(), 0, 
							(car.getTopSpeed() * 60/100)));
				}
			}
			v3 = car.getPhysics().getRestPosition();
			p2 = target.getPosition();
			switch (((GameState)game).stateId)
			{
			case 8:
			case 9:
				this.distance = GameMain.octagonalLength2D(v3.x - p2.x, v3.z - p2.y);
				// States 8 and 9 count a checkpoint as reached by distance alone; other states
				// also need isReachable.
				checkpointReached = this.distance < Level.getScaleFactor();
				break;
			default:
				this.distance = GameMain.octagonalLength2D(v3.x - p2.x, v3.z - p2.y);
				checkpointReached = target.isReachable(v3.x, v3.z)
					&& this.distance < Level.getScaleFactor();
			}
			if (checkpointReached)
				switch (((GameState)game).stateId)
				{
				case 5:
					timer += delta;
					break;
				case 8:
					timer++;
					Race.setCurrentTarget(game, game.track.previousSegment(target));
					break;
				case 9:
					if (Race.getCurrentView(game) == null)
					{
						Race.setFocusView(game, this);
						Race.startTimer(game, 2000);
					}
					break;
				default:
					// An active segment for this index ends the run: the racer is engaged and its
					// target cleared, and for a high-detail car the track moves to state 5 with a
					// boost.
					if (game.track.isSegmentActive(target, index))
					{
						this.distance = 0;
						if (car.isHighDetail())
						{
							game.track.setState(5);
							car.getController().getNitro().activateBoost();						
						}
						game.frameCounter++;
						engaged = true;
						target = null;
					} else if (game.track != null)
					{
						// Passing the segment at track index 1 makes this racer the current view
						// and increments index.
						if (game.track.indexOf(target) == 1)
						{
							Race.setCurrentView(game, this);
							if (car.isHighDetail() && index != 0)
								GameMain.playTrack(5, true);
							index++;
						}
						this.target = this.game.track.nextSegment(this.target, this.index);
						v3 = this.car.getPhysics().getRestPosition();
						p2 = this.target.getPosition();
						this.distance = GameMain.octagonalLength2D(v3.x - p2.x, v3.z - p2.y);
						addTravelTime(false);
					}
					steps++;
				}
			// The timer runs only while the track state is 1 (or 5 in game state 0) and the racer
			// is not engaged: state 1 counts down and stops at 0, states 5 and 8 leave it
			// unchanged, and state 9 counts up only for the current view racer.
			active = ((GameState)game).stateId != 0 ?
				(game.track.getState() == 1 && !engaged) : 
				((game.track.getState() == 1 || game.track.getState() == 5) && !engaged);
			if (active)
				switch (((GameState)game).stateId)
				{
				case 1:
					timer -= delta;
					if (timer < 0L)
					{
						timer = 0L;
						if (car.isHighDetail())
							game.track.setState(3);
					}
					break;
				case 5:
				case 8:
					break;
				case 9:
					if (Race.getCurrentView(game) != this) break;
				default:
					timer += delta;
					break;
				}
		}
	}
	
	public final void reset()
	{
		switch (((GameState)game).stateId)
		{
		case 3:
			break;
		default:
			this.index = 0;
			this.target = this.game.track.nextSegment(null, 0);
			this.timer = 0L;
			this.distance = 0;
			this.steps = 0;
			this.engaged = false;
			this.rank = 0;
			addTravelTime(true);
	    }
	}

	private void addTravelTime(boolean allottedTime)
	{
		// Time is only granted in state 1 with an car. A reset grants 5000 outright.
		if (((GameState)game).stateId != 1 || car == null) 
			return;

		if (allottedTime)
		{
			timer = 5000L;
			return;
		}

		Vec3 v3 = car.getPhysics().getRestPosition();
		int dX = target.getPosition().x - v3.x;
		int dY = target.getPosition().y - v3.z;
	
		int factor = 0;
		switch (Race.getSettings(game).tier)
		{
			case 0: factor = 300; break;
			case 1: factor = 280; break;
			case 2: factor = 150; break;
			case 3: factor = 120; break;
			case 4: factor = 120; break;
		}
	
		// Example: a distance of 4096 at tier 0 adds 4096*300/2048 = 600; a tier outside 0–4 adds
		// nothing.
		timer += (long)GameMain.octagonalLength2D(dX, dY) * factor / 2048L;        
	}
}

/*
 * Draws the race heads-up display in one drawHud call per frame, using images fetched by id from
 * ImageCache. It draws a boost gauge, a speedometer needle, the speed digits, a lap counter, a
 * clock, two corner icons and a second digit pair. Two values, displayedBoost and smoothedAngle,
 * carry over between calls and ease toward their targets by a fixed step each call. Every digit is
 * a frame of the ten-frame strip image 27.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud {
	/**
	 * Holds the first Hud constructed; later constructions leave it unchanged.
	 */
	public static Hud instance;
	private Graphics canvas;

	/**
	 * Boost charges, shown as percent by computeBoostPercent.
	 */
	int boostLevel;

	private int leftIconId;
	private int rightIconId;
	private int spare;
	private int smoothedAngle;
	public Minimap minimap;

	/**
	 * The gauge value shown, moved at most 3 points per call toward the real percent.
	 */
	public int displayedBoost;

	public Hud() {
		spare = 0;
		smoothedAngle = 0;

		if (Hud.instance == null) {
			Hud.instance = this;
		}
		minimap = new Minimap();

		boostLevel = 0;
		// Starting equal to the target means the gauge does not ramp up on the first frame.
		displayedBoost = this.computeBoostPercent();
	}

	public final void drawHud(final int shownSpeed, final int speed, final int topSpeed, final long curR,
			final int curL, final int lapI, final int targetL, final int phase2, final boolean gearShift,
			final boolean forceReverse, final boolean forceMax) {
		canvas = GameMain.getGraphics();

		final int boost = this.computeBoostPercent();
		// Example: displayed 40 with a target of 50 becomes 43 on this call.
		if (displayedBoost > boost) {
			displayedBoost = Math.max(displayedBoost - 3, boost);
		} else if (displayedBoost < boost) {
			displayedBoost = Math.min(displayedBoost + 3, boost);
		}
		if (displayedBoost > 100) {
			displayedBoost = 100;
		} else if (displayedBoost < 0) {
			displayedBoost = 0;
		}
		if (displayedBoost != 0) {
			final int clipMode = 0;
			// Cycles the gauge sprite through frames 0 to 2.
			final int frame = GameMain.frameCount % 3;
			if (clipMode != 0) {
				final int n = ImageCache.getImage(26).getWidth();
				canvas.setClip(GameMain.getScreenWidth() - 47 - (n >> 1), 0,
						displayedBoost * n / 100, GameMain.getScreenHeight());
			}
			GameMain.drawSpriteFrame(ImageCache.getImage(26), GameMain.getScreenWidth() - 47,
					GameMain.lastVisibleIndex - 61 + 15, 3, frame, 3);
			canvas.setClip(0, 0, GameMain.getScreenWidth(), GameMain.getScreenHeight());
		}
		canvas.setClip(0, 0, GameMain.getScreenWidth(), GameMain.getScreenHeight());
		GameMain.getGraphics().setColor(-10263709);
		// The sweep shrinks as boost rises: 233 degrees at 0%, 117 at 50% (233 - 116) and 0 at
		// 100%.
		GameMain.getGraphics().fillArc(GameMain.getScreenWidth() - 89, GameMain.lastVisibleIndex - 97 + 15, 82,
				82, -3, 233 - displayedBoost * 233 / 100);
		GameMain.drawImageAt(ImageCache.getImage(8), GameMain.getScreenWidth() - 47,
				GameMain.lastVisibleIndex - 59 + 15, Graphics.HCENTER | Graphics.VCENTER);
		// The absolute speed, capped at topSpeed.
		int maxSpeed = Math.min(speed < 0 ? (-speed) : speed, topSpeed);
		final boolean isMax = forceMax || gearShift;
		int speedAngle;
		// The speed within the current third of the range times about 2.4. Example: with topSpeed
		// 300 the modulus is 101, and speed 50 gives 50*9828>>12 = 119. A zero result becomes 1.
		if ((speedAngle = (maxSpeed % (topSpeed / 3 + 1)) * 3 * 3276 >> 12) == 0) {
			speedAngle = 1;
		}
		// Past the first third the angle is compressed. Example: speed 150 gives 49 → 117 above,
		// then 100 + 58 = 158.
		if (maxSpeed > topSpeed / 3) {
			speedAngle = topSpeed / 3 + speedAngle / 2;
		}
		if (isMax) {
			speedAngle = topSpeed;
		}
		if (forceReverse) {
			speedAngle = 25;
		}
		final int targetAngle;
		// Within 50 of top speed the target shakes by up to 30 either way; below that it is
		// speedAngle itself.
		if (maxSpeed >= topSpeed - 50) {
			targetAngle = GameMain.randomRange(speedAngle - 30, speedAngle + 30);
		} else {
			targetAngle = GameMain.randomRange(speedAngle, speedAngle);
		}
		// The needle moves at most 50 per call toward the target.
		if (smoothedAngle > targetAngle) {
			smoothedAngle = Math.max(smoothedAngle - 50, targetAngle);
		} else if (smoothedAngle < targetAngle) {
			smoothedAngle = Math.min(smoothedAngle + 50, targetAngle);
		}
		// Maps smoothedAngle 0..topSpeed onto 1592..4096 in the angle units of cosWave and
		// sineWave. The jitter can push it slightly past either end.
		final int corrAngle = 1592 + smoothedAngle * 2504 / topSpeed;
		
		final int nx = GameMain.getScreenWidth() - 48 + 1;
		final int ny = GameMain.lastVisibleIndex - 42 - 12 + 15;
		// Shifting right by 8 sets the needle's length on screen.
		final int dx = GameMain.cosWave(corrAngle) >> 8;
		final int dy = GameMain.sineWave(corrAngle) >> 8;
		canvas.setColor(-65536);
		canvas.drawLine(nx, ny, nx + dx, ny + dy);
		// Hundreds, tens and units of the shown speed. Example: 187 draws 1, 8 and 7.
		final int cL = shownSpeed;
		final int patch = 1 + ImageCache.getImage(27).getWidth();
		GameMain.drawSpriteFrame(ImageCache.getImage(27), GameMain.getScreenWidth() - 48, GameMain.lastVisibleIndex - 42 + 15,
				0, cL / 100, 10);
		final int dz3 = cL - cL / 100 * 100;
		GameMain.drawSpriteFrame(ImageCache.getImage(27), GameMain.getScreenWidth() - 48 + patch,
				GameMain.lastVisibleIndex - 42 + 15, 0, dz3 / 10, 10);
		final int dz4 = dz3 - dz3 / 10 * 10;
		GameMain.drawSpriteFrame(ImageCache.getImage(27), GameMain.getScreenWidth() - 48 + (patch << 1),
				GameMain.lastVisibleIndex - 42 + 15, 0, dz4, 10);
		final int lapTotal = lapI;
		int lapCurrent = curL;
		// The lap counter is drawn only when lapI is nonzero. Each count is a single digit frame,
		// so more than 9 throws. Lap 0 is shown as 1.
		if (lapTotal != 0) {
			if (lapTotal > 9) {
				throw new IllegalArgumentException("More than 9 laps not supported.");
			}
			if (lapCurrent == 0) {
				lapCurrent = 1;
			}
			final Image img = ImageCache.getImage(27);
			final int w = img.getWidth();
			final int midX = GameMain.getScreenWidth() >> 1;
			GameMain.drawImageAt(ImageCache.getImage(29), midX - (ImageCache.getImage(29).getWidth() >> 1) - 91,
					32, 0);
			GameMain.drawSpriteFrame(img, midX - 36 - 53 - w, 37, 0, lapCurrent, 10);
			GameMain.drawSpriteFrame(img, midX - 36 - 53 + (w >> 1), 37, 0, lapTotal,
					10);
		}
		final long ms2 = curR;
		// curR is truncated to int, negatives become 0, and the result is split as milliseconds.
		// Example: 83456 gives 83 s, 45 hundredths, 1 minute and 23 seconds.
		final int lapTimeApprox = (int) ms2;
		final long lapTimeMs = lapTimeApprox < 0 ? 0L : lapTimeApprox;
		final int sec2 = (int) (lapTimeMs / 1000L);
		final int hundredths = (int) (lapTimeMs - sec2 * 1000) / 10;
		final int minutes = sec2 / 60;
		final int seconds = sec2 - minutes * 60;
		// Two minute digits only, so the clock stops at 99.
		final int clockMinutes = (minutes > 99) ? 99 : minutes;
		final Image digits = ImageCache.getImage(27);
		final int digitW = digits.getWidth();
		final int cx = GameMain.getScreenWidth() >> 1;
		GameMain.drawImageAt(ImageCache.getImage(30), cx - (ImageCache.getImage(30).getWidth() >> 1), 0, 0);
		GameMain.drawSpriteFrame(digits, cx - 40 - (digitW >> 1), 3, 0, clockMinutes / 10, 10);
		GameMain.drawSpriteFrame(digits, cx - 40 + (digitW >> 1), 3, 0,
				clockMinutes - clockMinutes / 10 * 10, 10);
		GameMain.drawSpriteFrame(digits, cx - 29 + 22 - (digitW >> 1), 3, 0, seconds / 10, 10);
		GameMain.drawSpriteFrame(digits, cx - 29 + 22 + (digitW >> 1), 3, 0,
				seconds - seconds / 10 * 10, 10);
		GameMain.drawSpriteFrame(digits, cx + 26 - (digitW >> 1), 3, 0, hundredths / 10, 10);
		GameMain.drawSpriteFrame(digits, cx + 26 + (digitW >> 1), 3, 0,
				hundredths - hundredths / 10 * 10, 10);
		if (leftIconId > 0) {
			final Image ico = ImageCache.getImage(leftIconId);
			// hasFeature swaps which bottom corner each icon takes. Anchor 20 is TOP|LEFT.
			GameMain.drawImageAt(ico, GameMain.hasFeature() ? 1 : (GameMain.getScreenWidth() - ico.getWidth() - 1),
					(GameMain.getScreenHeight() - ico.getHeight() - 1),
					20);
		}
		if (rightIconId > 0) {
			final Image ico = ImageCache.getImage(rightIconId);
			GameMain.drawImageAt(ico, GameMain.hasFeature() ? (GameMain.getScreenWidth() - ico.getWidth() - 1) : 1,
					(GameMain.getScreenHeight() - ico.getHeight() - 1),
					20);
		}
		final Image digits2;
		final int lapW = (digits2 = ImageCache.getImage(27)).getWidth();
		final int midX2 = GameMain.getScreenWidth() >> 1;
		GameMain.drawImageAt(ImageCache.getImage(31), midX2 - (ImageCache.getImage(31).getWidth() >> 1) + 91,
				32, 0);
		// targetL and phase2 are each drawn as one digit frame of ten, beside image 31.
		GameMain.drawSpriteFrame(digits2, midX2 + 93 - lapW, 37, 0, targetL, 10);
		GameMain.drawSpriteFrame(digits2, midX2 + 93 + (lapW >> 1), 37, 0, phase2,
				10);
	}

	private int computeBoostPercent() {
		// Example: boostLevel 10 gives 100 and boostLevel 3 gives 30.
		return this.boostLevel * 100 / 10;
	}

	public final void setLeftIcon(final int id, final int index) {
		leftIconId = id;
		// -1 fails the rightIconId > 0 test, so the right icon stops being drawn.
		rightIconId = -1;
	}
}

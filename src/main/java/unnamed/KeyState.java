/*
 * Turns raw key codes into bit masks and keeps per-frame key state, with the first constructed
 * object kept as the static instance. onKeyPressed and onKeyReleased collect into pending masks.
 * endFrame then copies the presses into heldMask and folds presses and releases into the static
 * heldState, so it must run once per frame, after events and before queries. Logical actions map
 * through activeMasks, where one entry may combine several key bits. updateRepeats separately
 * tracks ten key sequences in channelState and raises a flag per channel when one completes.
 */
package unnamed;

public final class KeyState {

	/**
	 * Each pair is a key code and the single bit it sets; lookupKeyMask scans linearly and returns
	 * -1 for any code not listed, so such keys are ignored.
	 */
	private static final int[][] keyCodes = {
		{48, 1}, {49, 2}, {50, 4}, {51, 8}, {52, 16}, {53, 32}, {54, 64}, {55, 128}, {56, 256}, {57, 512}, {35, 1024}, {42, 2048}, {-1, 4096}, {-2, 8192}, {-3, 16384}, {-4, 32768}, {-5, 65536}, {-13, 131072}, {-14, 262144}, {11, 524288}, {12, 1048576}, {-6, 2097152}, {-7, 4194304}, {-8, 8388608}, {-11, 16777216}};

	private static int[] activeMasks;

	/**
	 * Indexed by action number in isKeyHeld and wasPressed; an entry with several bits fires when
	 * any of those keys is down.
	 */
	private static final int[] defaultMasks = {65568, 2048, 4100, 4100, 8448, 16400, 32832, 2162720, 4194304, 2097152, 8448, 16400, 32832, 65568, 4096, 8192, 1, 2, 8};

	private static int[][] channelState;

	public static KeyState instance;

	private long lastTime;

	static {
		int[] rightMasks = {196640, 2048, 16400, 16400, 32832, 8448, 4100, 327712, 4194304, 262144, 32832, 8448, 4100, 65568,
			16384, 32768, 512, 128, 2};
		// per channel: length, progress, completed flag, then the key masks to press in order
		channelState = new int[][]{{5, 0, 0, 1024, 4, 1, 1, 32}, {5, 0, 0, 1024, 64, 1, 128, 128}, {5, 0, 0, 1024, 4, 1, 1, 4}, {5, 0, 0, 1024, 4, 1, 1, 2}, {5, 0, 0, 1024, 2, 512, 512, 512}, {5, 0, 0, 1024, 4, 1, 1, 256}, {5, 0, 0, 1024, 4, 1, 1, 64}, {5, 0, 0, 1024, 4, 1, 1, 16}, {5, 0, 0, 1024, 4, 1, 1, 8}, {5, 0, 0, 1024, 4, 1, 1, 1}};

	}

	private static int heldState;

	private int heldMask;

	private int pressedMask;

	private int releasedMask;

	private boolean enabled;

	public KeyState() {

		if (instance == null)
			instance = this;

		activeMasks = defaultMasks;
		enabled = true;
	}

	public final void onKeyPressed(int keyCode) {
		int bitMask;
		if (!enabled
				|| (bitMask = lookupKeyMask(keyCode)) == -1)
			return;
		// A press cancels any release of the same key still pending this frame.
		releasedMask &= ~bitMask;
		pressedMask |= bitMask;
	}

	public final void onKeyReleased(int keyCode) {
		int bitMask;
		if (!enabled
				|| (bitMask = lookupKeyMask(keyCode)) == -1)
			return;
		releasedMask |= bitMask;
	}

	public final void reset() {
		heldMask = 0;
		heldState = 0;
		pressedMask = 0;
		releasedMask = 0;
	}

	public final void endFrame() {
		// heldMask covers only the keys pressed since the last endFrame, while heldState persists
		// until a release arrives. E.g. pressing and releasing within one frame sets the bit in
		// heldMask but leaves it clear in heldState.
		heldMask = pressedMask;
		heldState |= pressedMask;
		heldState &= ~releasedMask;
		pressedMask = 0;
		releasedMask = 0;
	}

	public final void updateRepeats() {
		// After a full second without a matched key, every sequence restarts from its first key.
		if (System.currentTimeMillis() - lastTime >= 1000) {
			for (int i = 0; i < 10; i++) {
				channelState[i][1] = 0;
			}
		}
		for (int channel = 0; channel < 10; channel++) {
			int[] s = channelState[channel];
			// A completed channel stops advancing until clearTimer resets its flag.
			if (!isTimerRunning(channel)) {
				int slotIndex = s[1];
				// Frames with no key held leave progress unchanged, and a held key that is not the
				// next expected one resets it to 0. E.g. the fifth entry needs 1024, 2, 512, 512,
				// 512: after the fifth match s[1] reaches 5, equals s[0], and so sets the flag and
				// restarts.
				if (heldMask != 0) {
					if ((heldMask & s[slotIndex + 3]) != 0) {
						slotIndex++;
						s[1] = slotIndex;
						if (slotIndex == s[0]) {
							s[2] = 1;
							s[1] = 0;
						}
						lastTime = System.currentTimeMillis();
					} else {
						s[1] = 0;
					}
				}
			}
		}
	}

	public static boolean isTimerRunning(int i) {
		return channelState[i][2] != 0;
	}

	public final boolean anyKeyHeld() {
		return heldMask != 0;
	}

	public final boolean isMaskHeld(int bitMask) {
		return (heldMask & bitMask) != 0;
	}

	public static void clearTimer(int i) {
		channelState[i][2] = 0;
	}

	public final boolean isKeyHeld(int i) {
		return (heldMask & activeMasks[i]) != 0;
	}

	public final void clearHeld() {
		heldMask = 0;
	}

	public static boolean wasPressed(int i) {
		return (heldState & activeMasks[i]) != 0;
	}

	private static int lookupKeyMask(int keyCode) {
		for (int i = 0; i < keyCodes.length; i++) {
			if (keyCode == keyCodes[i][0])
				return keyCodes[i][1];
		}
		return -1;
	}
}

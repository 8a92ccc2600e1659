package unnamed;

/**
 * The default option bytes that GameMain.initOptions copies: accelerate assist, hold speed, music
 * level (0 off, 2 on), vibration, corner speed limit.
 */
public final class Colors {
	/**
	 * Entries follow the order in the note above, so the 2 is the music level.
	 */
	public static final byte[] colors = { 1, 1, 2, 1, 1 };
}

/*
 * Picks entry 19 on the first page, then leaves the sound prompt unanswered.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundPromptTest {
	@Test
	public void unansweredPromptTurnsSoundOffAfterItsCountdown() throws Exception {
		Phone.start(null);
		Phone.waitForPage(13, 5000);
		Phone.choose(19);
		Phone.waitForPage(23, 3000);
		assertEquals(80, Phone.cell());
		long shown = System.currentTimeMillis();
		Phone.waitUntil("the prompt to answer itself", new Phone.Condition() {
			boolean met() throws Exception {
				return Phone.state() != 0;
			}
		}, 15000);
		// Rounds the elapsed time up to whole seconds, so 9400 ms counts as 10; any result from 9
		// to 11 passes.
		assertEquals(10, (System.currentTimeMillis() - shown + 999) / 1000, 1);
		assertEquals(0, GameMain.getOption(2));
		assertEquals(0, Phone.record("options")[2]);
	}
}

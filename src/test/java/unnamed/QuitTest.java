/*
 * Checks that choosing the main menu's last entry ends the MIDlet.
 */
package unnamed;

import org.junit.Test;

public class QuitTest {
	@Test
	public void quitEndsTheMidlet() throws Exception {
		Phone.toMainMenu(null);
		Phone.chooseLast(5);
		Phone.waitForDestroyed();
	}
}

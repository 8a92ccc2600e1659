/*
 * Starts with the properties from catalog.jad, then checks the more-games cell: it is selectable,
 * shows label 33, and leads to confirmation page 3. Cell 11 is chosen with a press that is never
 * released, because the command ends the MIDlet. The test then requires the emulator messages,
 * collected by the listener, to contain the catalog address.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {
	@Test
	public void moreGamesOpensTheCatalogAddressThenQuits() throws Exception {
		final List messages = new ArrayList();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.add(text);
			}
		});
		Phone.toMainMenu("src/test/resources/catalog.jad");
		assertTrue((Phone.menu().getCellData(27)[6] & 1) != 0);
		assertEquals(33, MenuController.getType(Phone.menu().getCellData(27)));
		Phone.choose(27);
		Phone.waitForPage(3, 2000);
		assertTrue(Phone.cell() == 2 && Recorder.menuShows(5));
		Phone.chooseLast(11);
		Phone.waitForDestroyed();
		assertTrue(messages.toString(), messages.toString().indexOf("http://127.0.0.1:8080/games") != -1);
	}
}

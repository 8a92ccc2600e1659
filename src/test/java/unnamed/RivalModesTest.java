/*
 * Plays elimination and then the duel in name order on one session. The first test opens the
 * career save, and each test leaves its results so that the next one can start from the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The modes raced against AI cars: elimination and the duel. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RivalModesTest {
	@Test
	public void a_eliminationDropsTheLastCarEachLap() throws Exception {
		Phone.toMainMenu(null, "Buggy3D.sav", Phone.openCareer());
		Phone.startEvent(0, 3, 0);
		Race game = (Race) Level.gameState;
		assertEquals(6, game.getStateId());
		assertEquals(Integer.valueOf(4), Phone.get(Race.class, game, "remaining"));
		Phone.driveToResults();
		int out = 0;
		for (int i = 1; i < 4; i++) {
			out += Phone.cars()[i].isEnabled() ? 0 : 1;
		}
		assertTrue(out > 0);
		// the race ends with one car left, or when the player is the car dropped
		int playerOut = Phone.cars()[0].getAmmo() == 0 ? 0 : 1;
		// Each disabled rival and a player who did not finish first are taken off the start count.
		// For example, if two rivals are out and the player lost, one car remains.
		assertEquals(4 - out - playerOut, ((Integer) Phone.get(Race.class, game, "remaining")).intValue());
		assertTrue(Phone.cars()[0].isEnabled());
		Phone.leaveResults();
	}

	@Test
	public void b_duelIsAgainstOneRivalWithAMedalOnlyForAWin() throws Exception {
		Phone.startEvent(0, 4, 0);
		assertEquals(7, Level.gameState.getStateId());
		assertEquals(Integer.valueOf(2), Phone.get(GameCanvas.class, Phone.canvas(), "activeCarTotal"));
		Phone.driveToResults();
		boolean won = Phone.cars()[0].getAmmo() == 0;
		// Only a won duel sets a pending target, 0; a loss leaves it at -1.
		assertEquals(won ? 0 : -1, Level.getLevel(4).getPendingTarget());
		assertFalse(GameMain.strings[3].endsWith("??:??.??") && won);
	}
}

/*
 * Runs a menu of pages and cells loaded once from /menu.raw. From index 12 on, a page lists cell
 * ids, and its bytes 1 and 2 hold a back-link page and cursor. A cell keeps a selection code at
 * byte 2, a type short at 3 and flags at 6, and, when longer than nine bytes, a command at 9 and
 * an argument at 10. handleInput moves the cursor, records selections as pendingCommand and
 * dispatches page commands. Page switches free and allocate the GameMain input slots that
 * command-2 cells hold in byte 8.
 */
package unnamed;

import com.sellaza.Flatout3D.Flatout3D;

import java.io.DataInputStream;
import java.io.InputStream;

public class MenuController {

	private static int noSelection = -1;

	private byte[][] pageData;

	private byte[][] cellData;

	private int previousPage = -1;

	private int currentPage = -1;

	private int cursor;

	protected int counter;

	protected static int pendingCommand = 0;

	/**
	 * Bits in cell byte 6: the lowest lets the cursor stop there, and the next marks the cell
	 * locked.
	 */
	private static int FLAG_SELECTABLE = 1;

	private static int FLAG_LOCKED = 2;

	private int scrollOffset = 0;

	public MenuController() {
		currentPage = -1;
		// Slot 12 is the first cell slot of every page, since the bytes before it are page header.
		cursor = 12;
	}

	/**
	 * Loads only once; later calls return while either table exists.
	 */
	public final void loadMenuData() {
		if (pageData != null || cellData != null)
			return;
		InputStream in = ((Object) Flatout3D.instance).getClass().getResourceAsStream("/menu.raw");
		DataInputStream dis = new DataInputStream(in);
		// A read failure is swallowed, leaving the remaining pages or cells null.
		try {
			pageData = new byte[27][];
			cellData = new byte[106][];
			// The stream starts with a page count. Each page then has a length byte and an id
			// byte, followed by length-1 bytes stored from index 4. E.g. a length of 10 gives a
			// 13-byte page whose only cell slot is 12.
			int clip = dis.readByte() & 0xff;
			for (int i = 0; i < clip; i++) {
				int pageLength = dis.readByte() & 0xff;
				byte pageId = dis.readByte();
				pageData[pageId] = new byte[pageLength + 3];
				pageData[pageId][0] = (byte) pageId;
				pageData[pageId][1] = -1;
				pageData[pageId][2] = -1;
				pageData[pageId][3] = ((byte) (pageData[pageId].length - 1));
				dis.readFully(pageData[pageId], 4, pageLength - 1);
			}

			// All 106 cells follow in order, each a length byte and that many bytes, stored after
			// two header bytes.
			for (int cellId = 0; cellId < 106; cellId++) {
				int cellLength = dis.readByte() & 0xff;
				cellData[cellId] = new byte[cellLength + 2];
				cellData[cellId][0] = 0;
				cellData[cellId][1] = 2;
				dis.readFully(cellData[cellId], 2, cellLength);
			}

		} catch (Exception e) {
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
	}

	protected final byte[] getCellFromByte(byte cID) {
		// Masking to 0..255 lets byte ids above 127 index correctly.
		return cellData[cID & 0xff];
	}

	protected final byte[] getCellData(int i) {
		return cellData[i];
	}

	protected final byte[] getPageData(int i) {
		return pageData[i];
	}

	public void handleInput(KeyState keyboard) {
		byte[] selected = getCurrentCell();
		// A submenu cell's input slot gets the keys first, and while one is selected only actions
		// 14 and 15 move the cursor, not 3 and 4.
		if (isSubmenu(selected))
			GameMain.updateInput(selected[8], keyboard);
		byte[] currentPage = getCurrentPageData();
		int delta = 0;
		boolean allowRepeat = !isSubmenu(getCurrentCell());
		if ((allowRepeat && keyboard.isKeyHeld(3)) || keyboard.isKeyHeld(14))
			delta = -1;
		else if ((allowRepeat && keyboard.isKeyHeld(4)) || keyboard.isKeyHeld(15))
			delta = 1;
		if (delta != 0) {
			byte[] pg = currentPage;
			int step = delta;
			MenuController self = this;
			// prevPage is the cell id under the cursor before moving; it is later passed to
			// leavePage.
			int prevPage = pg[self.cursor] & 0xff;
			int prevCursor = self.cursor;
			self.cursor += step;
			// wrapRange keeps the cursor between slot 12 and the page's last slot.
			self.cursor = (byte) GameMain.wrapRange(self.cursor, 12, pg.length - 1);
			// skip cells that cannot take the cursor, stopping after one full lap
			while ((self.getTypeOf(pg[self.cursor] & 0xff) == 2
					|| self.getCurrentCell()[5] == 0 || !isSelectable(self.getCurrentCell()) || self.getCurrentCell()[7] != 0)
					&& self.cursor != prevCursor) {
				self.cursor += step;
				self.cursor = (byte) GameMain.wrapRange(self.cursor, 12, pg.length - 1);
			}

			// leavePage fires only when the cursor actually moved, since the skip loop can return
			// to the start.
			if (prevCursor != self.cursor) {
				self.leavePage(prevPage, pg[self.cursor] & 0xff);
			}
		} else if (keyboard.isKeyHeld(7)
				&& (allowRepeat || !keyboard.isMaskHeld(32))) {
			// Action 7 confirms, except on a submenu cell while mask 32 is held. Byte 2 becomes
			// pendingCommand, then any command byte is dispatched with byte 10, or 0 when the cell
			// is shorter.
			MenuController self = this;
			byte[] cell = getCurrentCell();
			self.setPendingCommand(cell[2] & 0xff);
			if (hasExtra(cell)) {
				int commandID = cell[9] & 0xff;
				int arg = 0;
				if (cell.length > 10)
					arg = cell[10] & 0xff;
				self.dispatchCommand(commandID, arg);
			}
		} else if (keyboard.isKeyHeld(8)) {
			// Action 8 dispatches the page's own command and argument from page bytes 8 and 9.
			MenuController self = this;
			self.dispatchCommand(getCurrentPageData()[8] & 0xff, self.getCurrentPageData()[9] & 0xff);
		}
	}

	public final int getCurrentPage() {
		return currentPage;
	}

	protected final byte[] getPose() {
		// Returns the page shown before the last switch, or null before any switch.
		if (previousPage == -1)
			return null;
		return pageData[previousPage];
	}

	protected final byte[] getCurrentPageData() {
		return pageData[currentPage];
	}

	protected final byte[] getCurrentCell() {
		return cellData[pageData[currentPage][cursor] & 0xff];
	}

	protected final int getCursor() {
		return cursor;
	}

	protected final void setPage(int targetPageId) {
		if (targetPageId != currentPage) {
			int oldId = currentPage;
			currentPage = targetPageId;
			// Entering a page puts the cursor on its first eligible slot; setPreviousPage then
			// swaps input slots through enterPage.
			cursor = findSelectableSlot(pageData[currentPage]);
			setPreviousPage(oldId, targetPageId);
		}
	}

	protected final void initCell(int slot, int iconId, int labelId) {
		int cellIdx = 73;
		MenuController self = this;
		setCellArgs(self.cellData[cellIdx], 1, 1);
	}

	protected static void setCellArgs(byte[] cell, int cmdType, int cmdVal) {
		cell[9] = (byte) cmdType;
		cell[10] = (byte) cmdVal;
	}

	protected final void setCellState(int cellIndex, int state, int cursorPos) {
		int i = cellIndex;
		MenuController self = this;
		byte[] page;
		(page = self.pageData[i])[1] = (byte) state;
		if (cursorPos == -1)
			page[2] = (byte) cursorPos;
		else {
			int linkedPage = state;
			MenuController menu = this;
			page[2] = (byte) menu.findChildIndex(self.pageData[linkedPage], cursorPos);
		}
	}

	protected final void setCellLink(int cellIndex) {
		int i = cellIndex;
		MenuController self = this;
		byte[] page;
		(page = self.pageData[i])[1] = (byte) self.currentPage;
		page[2] = (byte) self.cursor;
	}

	protected final void setCursor(int cellId) {
		// Matches the cell's byte 2 code, not its id, and yields -1 when nothing matches.
		cursor = findChildIndex(pageData[currentPage], cellId);
	}

	public final int getCounter() {
		return counter;
	}

	public final void resetCounter() {
		counter = 0;
	}

	protected final boolean isSameCell(byte[] other) {
		return getCurrentCell()[2] == other[2];
	}

	private void setPreviousPage(int prev, int current) {
		previousPage = prev;
		// previousPage is set before the hook runs, so enterPage overrides can read getPose.
		enterPage(prev, current);
	}

	private static boolean hasExtra(byte[] rawCell) {
		return rawCell.length > 9;
	}

	protected final void clearPage(int pageId) {
		if (pageId < 0 || pageId >= 27)
			return;
		int i = pageId;
		MenuController self = this;
		byte[] pageData = self.pageData[i];
		// Visits slots 12 onward; each submenu cell's input slot is freed and marked -1.
		for (int slot = 0; slot < pageData.length - 12; slot++) {
			byte[] cell = self.getCellFromIndex(pageData, slot + 12);
			if (isSubmenu(cell)) {
				byte tmp = cell[8];
				cell[8] = -1;
				GameMain.freeInputSlot(tmp);
			}
		}
	}

	protected final void fillPage(int pageId) {
		if (pageId < 0 || pageId >= 27)
			return;
		int i = pageId;
		MenuController self = this;
		byte[] pageData = self.pageData[i];
		for (int slot = 0; slot < pageData.length - 12; slot++) {
			byte[] cell = self.getCellFromIndex(pageData, slot + 12);
			if (isSubmenu(cell))
				cell[8] = (byte) GameMain.allocInputSlot();
		}
	}

	protected void enterPage(int leftPage, int enteredPage) {
		clearPage(leftPage);
		fillPage(enteredPage);
	}

	protected void leavePage(int leftPage, int enteredPage) {
		int i = leftPage;
		MenuController self = this;
		byte[] cell = self.cellData[i];
		// Only a cell still holding a slot has its blink cleared.
		if (isSubmenu(cell) && cell[8] != -1)
			GameMain.clearInputBlink(cell[8], false);
	}

	protected void setPendingCommand(int cmdId) {
		pendingCommand = cmdId;
		if (pendingCommand == noSelection) {
			counter = counter;
			scrollOffset = 0;
		}
	}

	private void dispatchCommand(int cmdId, int pageId) {
		switch (cmdId) {
			// Command 1 opens page pageId. If the current page's byte 5 is 1, the target first
			// records a back link to here.
			case 1 : {
				int i = pageId;
				MenuController self = this;
				if (self.pageData[self.currentPage][5] == 1)
					self.setCellLink(i);
				int oldPage = self.currentPage;
				self.currentPage = i;
				byte[] pageDatv = self.getCurrentPageData();
				self.cursor = self.findSelectableSlot(pageDatv);
				self.setPreviousPage(oldPage, self.currentPage);
				int curSelection = pageDatv[self.cursor] & 0xff;
				self.leavePage(self.getCurrentCell()[2] & 0xff, curSelection);
				break;
			}
			case 3: {
				// return to the page and cursor stored as this page's back link
				MenuController self = this;
				int oldPage= self.currentPage;
				int oldCursor = self.cursor;
				byte[] currentData = self.getCurrentPageData();
				self.currentPage = currentData[1];
				self.cursor = currentData[2];
				currentData[1] = -1;
				currentData[2] = -1;
				self.setPreviousPage(oldPage, self.currentPage);
				// The leavePage notice runs only when a stored link was found.
				if (self.currentPage != -1 && self.cursor != -1)
					self.leavePage(self.pageData[oldPage][oldCursor] & 0xff, self.pageData[self.currentPage][self.cursor] & 0xff);
				break;
			}
			// Command 4 only calls the onPageChanged hook, and other codes do nothing.
			case 4:
				onPageChanged();
		}
	}

	protected void onPageChanged() {
	}

	private byte[] getCellFromIndex(byte[] pageDatv, int i) {
		return cellData[pageDatv[i] & 0xff];
	}

	private int findChildIndex(byte[] pageData, int cellIndex) {
		// Scans slots 12 onward for a cell whose byte 2 code matches, returning the slot or -1.
		for (int i = 12; i < pageData.length; i++) {
			byte[] cell = getCellFromIndex(pageData,i);
			if ((cell[2] & 0xff) == cellIndex)
				return i;
		}
		return -1;
	}

	protected static void setIcon(byte[] cell, int iconId) {
		GameMain.writeShort(cell, 10, 3);
	}

	protected static void setType(byte[] cell, int cellId) {
		GameMain.writeShort(cell, 3, cellId);
	}

	protected static void setLabel(byte[] cell, int cellId, String text) {
		GameMain.writeShort(cell, 3, 10);
		GameMain.strings[10] = text;
	}

	protected final void setCellType(int cellIndex, int cellId) {
		byte[] page;
		GameMain.writeShort(page = cellData[cellIndex], 3, cellId);
	}

	protected final void setCellLabel(int cellIndex, int cellId, String text) {
		byte[] page;
		GameMain.writeShort(page = cellData[cellIndex], 3, cellId);
		// Writes the string id into the type short at byte 3 and stores the text in
		// GameMain.strings under that id.
		GameMain.strings[cellId] = text;
	}

	protected static int getTextId(byte[] cell) {
		return GameMain.readShort(cell, 10);
	}

	protected static String getLabel(byte[] cell) {
		// The short at byte 10 is an index into GameMain.strings.
		return GameMain.strings[GameMain.readShort(cell, 10)];
	}

	protected static int getType(byte[] cell) {
		return GameMain.readShort(cell, 3);
	}

	protected final int getTypeOf(int cellId) {
		return GameMain.readShort(cellData[cellId & 0xff], 3);
	}

	protected static String getTypeName(byte[] cell) {
		short cellIdx= GameMain.readShort(cell, 3);
		return GameMain.strings[cellIdx];
	}

	protected final boolean hasSelectableChild(int cellIndex) {
		byte[] pageData = this.pageData[cellIndex];
		byte[] pData = pageData;
		// The bounds reduce to slots 12..length-1. Returns true when any cell is selectable,
		// enabled at byte 5, has a command other than 3 and has byte 7 zero.
		for (int i = 12, limit = pageData.length - 12; i < limit + 12; i++) {
			byte[] cell;
			if (isSelectable(cell = getCellFromIndex(pData, i)) && cell[5] != 0
					&& hasExtra(cell) && cell[9] != 3
					&& cell[7] == 0)
				return true;
		}
		return false;
	}

	/**
	 * Returns the first slot whose cell type is not 2 and whose byte 7 is 0, falling back to 12
	 * when none qualifies.
	 */
	protected final int getCellFromIndex(byte[] pageData) {
		for (int index = 12; index < pageData.length; index++) {
			byte[] cell= cellData[pageData[index] & 0xff];
			byte[] pCell = cell;
			byte[] rawCell = cell;
			if (GameMain.readShort(cell, 3) != 2
					&& pCell[7] == 0)
				return index;
		}
		return 12;
	}

	private int findSelectableSlot(byte[] pageData) {
		// Stricter than the search above: the cell also needs the selectable flag and byte 5
		// exactly 1, and the fallback is still 12.
		for (int index = 12; index < pageData.length; index++) {
			byte[] cell= cellData[pageData[index] & 0xff];
			byte[] pCell = cell;
			byte[] rawCell = cell;
			if (GameMain.readShort(cell, 3) != 2
					&& isSelectable(pCell) && pCell[5] == 1
					&& pCell[7] == 0)
				return index;
		}
		return 12;
	}

	protected static void setLocked(byte[] cell) {
		cell[6] |= FLAG_LOCKED;
	}

	protected static boolean isLocked(byte[] cell) {
		return (cell[6] & FLAG_LOCKED) != 0;
	}

	protected static void setSelectable(byte[] cell) {
		cell[6] |= FLAG_SELECTABLE;
	}

	protected static void clearSelectable(byte[] cell) {
		cell[6] &= ~FLAG_SELECTABLE;
	}

	protected static boolean isSelectable(byte[] cell) {
		return (cell[6] & FLAG_SELECTABLE) != 0;
	}

	protected final boolean isSubmenu(byte[] rawCell) {
		// A command byte of 2 marks a submenu cell, which keeps a GameMain input slot in byte 8.
		return hasExtra(rawCell) && rawCell[9] == 2;
	}

}

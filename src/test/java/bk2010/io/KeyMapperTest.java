/*
 * Drives KeyMapper with hand-built key events against the keyboard.ini that Rig copies into place.
 * It checks the BK codes that translateKey returns, the console events collected for pollEvents,
 * the single-key queue with its hold flag, and the keypad joystick bits.
 */
package bk2010.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import bk2010.Rig;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import org.junit.Before;
import org.junit.Test;

/** KeyMapper with the shipped keyboard.ini, fed real key events. */
public class KeyMapperTest {
	JoystickMapper joystick = new JoystickMapper();
	KeyMapper mapper;
	JPanel source = new JPanel();

	/**
	 * A new mapper for each test keeps Caps Lock and held-key state from carrying over between
	 * tests.
	 */
	@Before
	public void setUp() throws Exception {
		Rig.copyKeyboardIni();
		mapper = new KeyMapper(joystick);
	}

	KeyEvent press(int code, int modifiers) {
		return new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED);
	}

	int key(int code, int modifiers) {
		return mapper.translateKey(press(code, modifiers));
	}

	@Test
	public void keysBecomeBkCodes() {
		assertEquals(0101, key(KeyEvent.VK_A, 0));
		assertEquals(0141, key(KeyEvent.VK_A, InputEvent.SHIFT_DOWN_MASK));
		assertEquals(041, key(KeyEvent.VK_1, InputEvent.SHIFT_DOWN_MASK));
		assertEquals(001, key(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));
		assertEquals(0301, key(KeyEvent.VK_A, InputEvent.ALT_DOWN_MASK));
		assertEquals(010, key(KeyEvent.VK_LEFT, 0));
		assertEquals(012, key(KeyEvent.VK_ENTER, 0));
		// Shift on a key with no shifted entry gives the plain code
		assertEquals(040, key(KeyEvent.VK_SPACE, InputEvent.SHIFT_DOWN_MASK));
		// -1 means the key has no BK code.
		assertEquals(-1, key(KeyEvent.VK_F1, 0));
		// Caps Lock flips the case, so a plain A now gives 0141, the code Shift+A gave before.
		key(KeyEvent.VK_CAPS_LOCK, 0);
		assertEquals(0141, key(KeyEvent.VK_A, 0));
	}

	@Test
	public void consoleKeysBecomeEvents() {
		// F10 alone yields no code and raises no event; it sets an event bit only with Ctrl.
		assertEquals(-1, key(KeyEvent.VK_F10, 0));
		assertEquals(0, mapper.pollEvents());
		// Events from several keys build up as OR-ed bits until pollEvents reads them.
		key(KeyEvent.VK_F10, InputEvent.CTRL_DOWN_MASK);
		key(KeyEvent.VK_F4, InputEvent.CTRL_DOWN_MASK);
		assertEquals(KeyMapper.EVT_QUIT | KeyMapper.EVT_LDISK, mapper.pollEvents());
	}

	@Test
	public void heldKeyAndKeypadJoystick() {
		// keyHit queues the code for a single pollKey, and the hold flag stays set until the
		// matching release.
		mapper.keyHit(press(KeyEvent.VK_B, 0));
		assertEquals(0102, mapper.pollKey());
		assertEquals(-1, mapper.pollKey());
		assertEquals(true, mapper.pollKeyHold());
		mapper.keyRelease(new KeyEvent(source, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_B, 'b'));
		assertEquals(false, mapper.pollKeyHold());

		// Keypad 9 at the numpad location moves the joystick up and right instead of typing a key.
		mapper.keyHit(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_NUMPAD9,
				KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_NUMPAD));
		assertEquals(-1, mapper.pollKey());
		assertEquals(Joystick.JOY_UP | Joystick.JOY_RIGHT, mapper.getJoystickState());
		assertNotEquals(0, mapper.getJoystickState());
	}
}

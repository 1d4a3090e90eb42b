package bk2010.io;

import java.awt.event.KeyEvent;

/**
 * Maps the keys of the numeric keypad to joystick functions.
 */
public final class JoystickMapper {
    /**
     * Indexes into keysDown for the keypad keys that are not digits; the
     * digits use the indexes 0 to 9.
     */
    private static final int JK_DOT = 10;

    /**
     * JK_COUNT is the size of keysDown and has to stay one more than the highest index.
     */
    private static final int JK_ENTER = 11;

    private static final int JK_PLUS = 12;

    private static final int JK_COUNT = 13;

    /**
     * Pressed state of the keypad keys.
     */
    private boolean[] keysDown = new boolean[JK_COUNT];

    /**
     * Update the pressed state of a keypad key.
     * 
     * @param evt
     *            Signalling keyboard event
     * @param isDown
     *            True if key was pressed, false if it was released
     * @return True if the key is on the numeric keypad
     */
    public boolean translateKey(KeyEvent evt, boolean isDown) {
        // Any keypad key counts as handled, including unmapped ones, so KeyMapper never types it.
        if (evt.getKeyLocation() != KeyEvent.KEY_LOCATION_NUMPAD) {
            return false;
        }

        int code = evt.getKeyCode();

        switch (code) {
        case KeyEvent.VK_ENTER:
            keysDown[JK_ENTER] = isDown;
            break;
        case KeyEvent.VK_NUMPAD0:
        case KeyEvent.VK_NUMPAD1:
        case KeyEvent.VK_NUMPAD2:
        case KeyEvent.VK_NUMPAD3:
        case KeyEvent.VK_NUMPAD4:
        case KeyEvent.VK_NUMPAD5:
        case KeyEvent.VK_NUMPAD6:
        case KeyEvent.VK_NUMPAD7:
        case KeyEvent.VK_NUMPAD8:
        case KeyEvent.VK_NUMPAD9:
            // VK_NUMPAD0 to VK_NUMPAD9 are consecutive codes, so this gives indexes 0 to 9.
            keysDown[code - KeyEvent.VK_NUMPAD0] = isDown;
            break;
        case KeyEvent.VK_ADD:
        case KeyEvent.VK_PLUS:
            keysDown[JK_PLUS] = isDown;
            break;
        case KeyEvent.VK_SEPARATOR:
        case KeyEvent.VK_DECIMAL:
        case KeyEvent.VK_DELETE:
            keysDown[JK_DOT] = isDown;
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * @return A joystick state bitmap built from the pressed keypad keys.
     * 
     * @see Joystick.JOY_*
     */
    public int getJoystickState() {
        int state = 0;

        /* Set bitmap according to the keysDown array */
        if (keysDown[7] || keysDown[8] || keysDown[9]) {
            state |= Joystick.JOY_UP;
        }
        if (keysDown[1] || keysDown[2] || keysDown[3] || keysDown[5]) {
            state |= Joystick.JOY_DOWN;
        }
        // Diagonals such as 1 set both down and left.
        if (keysDown[1] || keysDown[4] || keysDown[7]) {
            state |= Joystick.JOY_LEFT;
        }
        if (keysDown[3] || keysDown[6] || keysDown[9]) {
            state |= Joystick.JOY_RIGHT;
        }
        if (keysDown[0] || keysDown[JK_PLUS]) {
            state |= Joystick.JOY_FIRE1;
        }
        if (keysDown[JK_DOT] || keysDown[JK_ENTER]) {
            state |= Joystick.JOY_FIRE2;
        }

        return state;
    }
}

package bk2010.io;

import bk2010.preferences.KeyMap;

import java.awt.event.KeyEvent;
import java.io.File;

/**
 * Translates AWT key events into emulated key codes and console events, and
 * passes keypad keys on to the joystick mapper. Key codes and events are handed
 * from the input thread to the emulation thread by polling.
 */
public final class KeyMapper {
    /**
     * Non-keyboard events that will be handled by the console. Consider these
     * values read-only.
     */
    public static final int EVT_STOP = (1 << 0);

    public static final int EVT_VIDEOMODE = (1 << 1);

    public static final int EVT_RESET = (1 << 2);

    public static final int EVT_TRACETOGGLE = (1 << 3);

    public static final int EVT_SCREENSHOT = (1 << 4);

    public static final int EVT_DEBUG = (1 << 8);

    public static final int EVT_LDISK = (1 << 9);

    public static final int EVT_RDISK = (1 << 10);

    public static final int EVT_QUIT = (1 << 16);

    /**
     * A bitmask specifying all currently detected non-keyboard events.
     */
    private volatile int nextEvent = 0;

    /**
     * Translated code of the key currently held, or -1.
     */
    private volatile int nextKey = -1;

    /**
     * AWT key code of the key currently held, or -1.
     */
    private volatile int lastKey = -1;

    /**
     * Set when a new key press has not been polled yet.
     */
    private volatile boolean pressedKey = false;

    /**
     * Caps Lock toggle state.
     */
    private boolean capsLocked = false;

    /**
     * Joystick mapper for keypad keys, may be null.
     */
    private JoystickMapper joyMapper = null;

    /**
     * Keyboard mapping object. Handy little helper.
     */
    private KeyMap keyMap = null;

    /**
     * Construct a key mapper using the mapping from keyboard.ini.
     * 
     * @param joyMapper
     *            joystick mapper for keypad keys, may be null
     */
    public KeyMapper(JoystickMapper joyMapper) {
        // The path is relative, so keyboard.ini is looked up in the process working directory.
        this.keyMap = new KeyMap(new File("keyboard.ini"));
        this.joyMapper = joyMapper;
    }

    /**
     * Update all states depending on key pressed.
     * 
     * @return A mapped and shiftstate-handled key code to be queued or -1 if
     *         none is useful
     */
    public int translateKey(KeyEvent evt) {
        int key = evt.getKeyCode();
        boolean isAlpha = false;

        /*
         * Handle control hooks to control console state.
         */
        switch (key) {
        case KeyEvent.VK_PAUSE:
            nextEvent |= EVT_QUIT;
            return -1;
        case KeyEvent.VK_CAPS_LOCK:
            capsLocked = !capsLocked;
            return -1;
        case KeyEvent.VK_ESCAPE:
            nextEvent |= EVT_STOP;
            return -1;
        case KeyEvent.VK_F4:
            if (evt.isControlDown()) {
                nextEvent |= EVT_LDISK;
                return -1;
            }
            break;
        case KeyEvent.VK_F5:
            if (evt.isControlDown()) {
                nextEvent |= EVT_RDISK;
                return -1;
            }
            break;
        case KeyEvent.VK_F8:
            if (evt.isControlDown()) {
                nextEvent |= EVT_VIDEOMODE;
                return -1;
            }
            break;
        case KeyEvent.VK_F10:
            if (evt.isControlDown()) {
                nextEvent |= EVT_QUIT;
                return -1;
            }
            // Without Control, F4, F5, F8 and F10 are passed on to the key map like ordinary keys.
            break;
        case KeyEvent.VK_F11:
            if (evt.isControlDown()) {
                nextEvent |= EVT_RESET;
            } else {
                nextEvent |= EVT_DEBUG;
            }
            // F11 always returns here: with Control it resets, otherwise it opens the debugger.
            return -1;
        case KeyEvent.VK_F12:
            if (evt.isAltDown()) {
                nextEvent |= EVT_TRACETOGGLE;
            } else {
                nextEvent |= EVT_SCREENSHOT;
            }
            return -1;
        case KeyEvent.VK_SCROLL_LOCK:
            nextEvent |= EVT_VIDEOMODE;
            return -1;

        /*
         * Special hook to transfer position (key location) into key code.
         */
        case KeyEvent.VK_WINDOWS:
            if (evt.getKeyLocation() == KeyEvent.KEY_LOCATION_LEFT) {
                // The left and right Windows keys become 0x0E and 0x0F. They skip the key map,
                // Caps Lock and Control.
                key = 0x0E;
            } else if (evt.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT) {
                key = 0x0F;
            }

            /* Set bit 7 if alt is down in this event. */
            if (evt.isAltDown()) {
                key |= 0x80;
            }

            return key;
        default:
            break;
        }

        /* Shift state handled by the key map */
        key = keyMap.getMappedKey(key, evt.isShiftDown());
        if (key < 0) {
            return -1;
        }

        /* Control and Caps Lock only apply to the letter range */
        isAlpha = key >= '@' && key <= 0x7F;

        if (isAlpha) {
            if (evt.isControlDown()) {
                key &= 0x1F;
            } else if (capsLocked) {
                key ^= 0x20;
            }
        }

        /* Alt sets bit 7 */
        if (evt.isAltDown()) {
            key |= 0x80;
        }

        return key;
    }

    /**
     * Signal a keypress event and remember the translated key code.
     */
    public synchronized void keyHit(KeyEvent evt) {
        if (joyMapper != null && joyMapper.translateKey(evt, true)) {
            evt.consume();
            return;
        }

        int key = translateKey(evt);

        // Repeat events for the held key are ignored, so it is queued only once. Repeating is left
        // to pollKeyHold.
        if (key >= 0 && evt.getKeyCode() != lastKey) {
            nextKey = key;
            lastKey = evt.getKeyCode();
            pressedKey = true;
        }

        evt.consume();
    }

    /**
     * Signal a key release event.
     */
    public synchronized void keyRelease(KeyEvent evt) {
        int key = evt.getKeyCode();

        /* Do not forget: Key-Up event, no shifts considered! */
        if (key >= 0 && key == lastKey) {
            nextKey = -1;
            lastKey = -1;
            pressedKey = false;
        }

        // Called for every release, so a keypad key cannot stay held in the joystick.
        if (joyMapper != null) {
            joyMapper.translateKey(evt, false);
        }

        evt.consume();
    }

    /**
     * Nonblocking read of a new key press.
     * 
     * @return The translated key code of a new key press or -1 if nothing is
     *         to be done.
     */
    public synchronized int pollKey() {
        if (!pressedKey) {
            return -1;
        }

        pressedKey = false;
        return nextKey;
    }

    /**
     * Used for autorepeating keyhits.
     * 
     * @return true, if a key is held down.
     */
    public boolean pollKeyHold() {
        if (nextKey != -1) {
            return true;
        }

        return false;
    }

    /**
     * Read the event bitmap and reset it to zero.
     * 
     * @return A bitmap describing all events that had been triggered by key
     *         actions between the last calls of this method.
     */
    public synchronized int pollEvents() {
        int tmp = nextEvent;
        nextEvent = 0;
        return tmp;
    }

    /**
     * @return the joystick state from the joystick mapper, or 0 if there is
     *         none
     */
    public int getJoystickState() {
        if (joyMapper == null) {
            return 0;
        }

        return joyMapper.getJoystickState();
    }
}

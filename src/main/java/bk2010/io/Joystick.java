package bk2010.io;

/**
 * Single joystick simulation.
 */
public final class Joystick {
    /**
     * Joystick state flags.
     */
    public static final int JOY_UP = (1 << 0);

    public static final int JOY_DOWN = (1 << 1);

    public static final int JOY_LEFT = (1 << 2);

    public static final int JOY_RIGHT = (1 << 3);

    public static final int JOY_FIRE1 = (1 << 4);

    public static final int JOY_FIRE2 = (1 << 5);

    /**
     * Joystick state flags, set bit: pressed. See JOY_* constants
     * definitions.
     */
    private int state = 0;

    /**
     * API to set joystick state.
     * 
     * @param newState
     *            A bitmap describing joystick state. See JOY_* constants.
     */
    public void setState(int newState) {
        state = newState;
    }

    /**
     * @return The joystick status bits in the I/O register format.
     */
    public short getIO() {
        short acc = 0;

        if ((state & JOY_UP) != 0) {
            // The I/O register mixes the bits: up 10, down 5, left 9, right 4, fire1 1, fire2 0.
            acc |= (1 << 10);
        }
        if ((state & JOY_DOWN) != 0) {
            acc |= (1 << 5);
        }
        if ((state & JOY_LEFT) != 0) {
            acc |= (1 << 9);
        }
        if ((state & JOY_RIGHT) != 0) {
            acc |= (1 << 4);
        }
        if ((state & JOY_FIRE1) != 0) {
            acc |= (1 << 1);
        }
        if ((state & JOY_FIRE2) != 0) {
            acc |= (1 << 0);
        }

        return acc;
    }
}

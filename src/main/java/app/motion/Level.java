package app.motion;

/**
 * The play flow's states; states[stateIndex] is the one in force.
 */
final class Level {

    static Level current;
    int[] states;
    /**
     * Engine's setState changes it and then redraws the table.
     */
    int stateIndex;
}

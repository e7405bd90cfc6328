/*
 * Starts the emulator's headless host at most once per JVM and resets Engine, Body and RenderItem
 * statics to fixed values before Engine.newGame, so each test begins from the same table.
 */
package app.motion;

/** Starts MicroEmulator's headless host once and lays Engine's table afresh. */
final class TestTable {

    private static boolean hosted;

    static void host() {
        // The flag keeps Headless.main from running again.
        if (!hosted) {
            org.microemu.app.Headless.main(new String[0]);
            hosted = true;
        }
    }

    static void newGame() {
        host();
        Body.unitHead = Body.copyHead = Body.pocketHead = Body.cushionHead = Body.knuckleHead = null;
        RenderItem.layers = new RenderItem[3];
        Engine.setVector(Engine.dirVec, 0, 16384);
        Engine.shotPower = 8192;
        Engine.tilt = Engine.spinFollow = Engine.spinSide = Engine.held = Engine.pressed = 0;
        Engine.newGame();
    }

    static Body ball(int number) {
        Body b = Body.unitHead;
        // Walks the unitHead list to the first body whose phase equals the number; with no match
        // it reaches null and throws NullPointerException.
        while (b.phase != number) {
            b = b.next;
        }
        return b;
    }

    static int state() {
        return Level.current.states[Level.current.stateIndex];
    }
}

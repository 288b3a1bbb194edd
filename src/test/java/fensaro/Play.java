package fensaro;

/** Plays each event with the phone's keys, as a player does, until the event hands back. */
final class Play {

    /** From the game menu's current item through its mode screens to the event itself. */
    static Object fromModeScreens(Phone phone) throws Exception {
        if (phone.await(23, 10).state() == 23) {
            phone.press(Phone.RIGHT_SOFT);
        }
        phone.await(10);
        Object menus = phone.get("fensaro.GameScreen2", "instance");
        while (!(Boolean) Phone.field(menus, "levelLoaded")) {
            phone.frames(1);
        }
        phone.press(Phone.RIGHT_SOFT);
        return phone.get("fensaro.Game", "currentScene");
    }

    /** From the main menu through play and single event to the mode at that position. */
    static Object single(Phone phone, int mode) throws Exception {
        phone.press(Phone.RIGHT_SOFT).await(8).press(Phone.RIGHT_SOFT).await(9);
        for (int i = 0; i < mode; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.RIGHT_SOFT);
        return fromModeScreens(phone);
    }

    /** Plays whichever event the scene is; returns once it has handed back to the menus. */
    static void event(Phone phone, Object scene) throws Exception {
        String name = scene.getClass().getSimpleName();
        while (phone.get("fensaro.Game", "currentScene") == scene) {
            int state = (Integer) Phone.field(scene, "state");
            if (name.equals("CannonGame")) {
                // Fire through angle, spin and power; the left soft key hurries the computer.
                phone.press(state == 30 || state == 31 ? Phone.LEFT_SOFT : Phone.FIRE);
            } else if (name.equals("GameScene") && state == 3) {
                // Fire held from the start of the lip charges the jump; it is released at the edge.
                phone.key("keyPressed", Phone.FIRE);
                while ((Integer) Phone.field(scene, "progress") < 219) {
                    phone.frames(1);
                }
                phone.key("keyReleased", Phone.FIRE);
            } else if (name.equals("GameScene") && state == 4) {
                // In flight the wind tilts the jumper; 4 and 6 lean back toward level.
                int tilt = (Integer) Phone.field(scene, "tilt");
                phone.press(tilt > 20 ? Phone.LEFT : tilt < -20 ? Phone.RIGHT : 0);
            } else if (name.equals("RaceScreen")) {
                // Key 2 pushes off at the start; fire leads on from each run's end.
                phone.press(state == 2 ? '2' : state >= 6 ? Phone.FIRE : 0);
            } else if (name.equals("GameScene") || state == 0 || state == 4) {
                // Fire starts a run, brakes the jump's drop and leads on from the end.
                phone.press(Phone.FIRE);
            } else {
                phone.frames(5);
            }
        }
    }
}

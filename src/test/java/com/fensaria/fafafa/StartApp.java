package com.fensaria.fafafa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (see README): Robolectric plays the phone and this class the host's part.
 * It launches the app as Android does and prints what reaches the game through
 * UnityPlayer.UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        SlotsActivity activity = AppTest.launch();
        System.out.println("started: " + activity.getClass().getName());
        for (String message : AppTest.toGame()) {
            System.out.println("to the game: " + message);
        }
    }
}

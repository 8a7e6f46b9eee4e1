package com.fensaria.fafafa;

import com.fensaria.GooglePlayIAP.GooglePlayIAPPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (see README): Robolectric plays the phone, with the Play Store's billing
 * stand-in installed, and this class the host's part. It launches the app as Android does, makes
 * the game's billing calls, and prints what reaches the game through UnityPlayer.UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        BillingTest.installPlayStore();
        SlotsActivity activity = AppTest.launch();
        System.out.println("started: " + activity.getClass().getName());
        for (String message : AppTest.toGame()) {
            System.out.println("to the game: " + message);
        }

        GooglePlayIAPPlugin billing = GooglePlayIAPPlugin.getInst();
        billing.initGooglePlayIAP(BillingTest.PUBLIC_KEY, "sku1,sku2", true, false);
        System.out.println("to the game: ArkObject.InitCallback: " + BillingTest.awaitGame("InitCallback"));
        billing.googlePlayGetOwnPurchaseQuery();
        System.out.println("to the game: ArkObject.GetOwnPurchaseCallback: "
                + BillingTest.awaitGame("GetOwnPurchaseCallback"));
    }
}

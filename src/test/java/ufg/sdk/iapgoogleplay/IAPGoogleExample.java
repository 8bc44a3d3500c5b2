/*
 * Runs the plug-in through one game session for a reader to watch: start under the name IAP, query
 * two dash-separated products, buy one of them and the unqueried gems_9, then recover purchases.
 * The main looper is run after each call so queued work finishes before the next step.
 */
package ufg.sdk.iapgoogleplay;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part, on Robolectric's Android, with the stand-ins in stubs/ behind
 * the plug-in. Run it with: mvn test -Dtest=IAPGoogleExample
 */
@RunWith(RobolectricTestRunner.class)
public class IAPGoogleExample {
    @Test
    public void playUnitysPart() {
        // Prints every log line, including the messages meant for Unity.
        ShadowLog.stream = System.out;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        IAPGoogle iap = new IAPGoogle();
        iap.Init("IAP");
        shadowOf(getMainLooper()).idle();
        iap.QueryProductsDetail("gold_100-gold_500");
        shadowOf(getMainLooper()).idle();
        iap.BuyProduct("gold_100", "order-1");
        shadowOf(getMainLooper()).idle();
        iap.BuyProduct("gems_9", "order-2");
        shadowOf(getMainLooper()).idle();
        iap.RecoverPurchase();
        shadowOf(getMainLooper()).idle();
    }
}

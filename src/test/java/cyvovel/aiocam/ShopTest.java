package cyvovel.aiocam;

import android.app.Dialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    static Object get(Object o, String n) throws Exception { java.lang.reflect.Field f = o.getClass().getDeclaredField(n); f.setAccessible(true); return f.get(o); }
    @Test
    public void explore() throws Exception {
        ActivityController<InAppShop> c = Robolectric.buildActivity(InAppShop.class).setup();
        InAppShop shop = c.get();
        ShadowLooper.idleMainLooper();
        
        shop.findViewById(R.id.subscriptionCard).performClick();
        System.out.println("immediately " + ((PurchaseDialog) get(shop,"paywall")).getState());
        Thread.sleep(500);
        System.out.println("after sleep " + ((PurchaseDialog) get(shop,"paywall")).getState());
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("dialog " + d + " showing " + (d != null && d.isShowing()));
        java.lang.reflect.Field f = InAppShop.class.getDeclaredField("paywall"); f.setAccessible(true);
        PurchaseDialog p = (PurchaseDialog) f.get(shop);
        System.out.println("state " + (p == null ? null : p.getState()));
        ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("state " + (p == null ? null : p.getState()));
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        java.lang.reflect.Field bf = InAppShop.class.getDeclaredField("billingClient"); bf.setAccessible(true);
        com.android.billingclient.api.BillingClient bc = (com.android.billingclient.api.BillingClient) bf.get(shop);
        System.out.println("ready " + bc.isReady() + " state " + bc.getConnectionState());
    }
}

/*
 * Starts the stand-ins for the start and the tests: the web API and the gateway with its PC program on
 * loopback, the host routing setting, and the store's billing service handed to bindService as the store
 * would. Also runs the main looper until something the app does has happened.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class StandIns {
    public static final String PIN = "4321", PC_ID = "living-room-pc";
    public static WebApiStandIn webApi;
    public static GatewayStandIn gateway;
    public static BillingStandIn billing;

    public static synchronized void start() throws Exception {
        if (webApi == null) {
            webApi = new WebApiStandIn();
            gateway = new GatewayStandIn(PIN);
            webApi.addGateway(PC_ID, "127.0.0.1", gateway.port());
        }
        HostRouting.install(webApi.port());
        billing = new BillingStandIn();
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "BillingService"), billing);
    }

    /** The gateway lookup URL that the PC program puts in its QR code. */
    public static String gatewayUrl(String pcId) {
        return "http://api.service.example/api/remotex/gateway.info.php?pc=" + pcId;
    }

    /** Runs the main looper, its clock moving on 10 ms a turn, until the condition holds; fails after ten seconds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

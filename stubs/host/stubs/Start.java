/*
 * The start: runs the app under Robolectric, its host here. It starts the stand-ins, launches MainActivity
 * and then, as Android would, each activity the app starts. On a first run that is the QR scanner, whose
 * camera stand-in is shown the PC stand-in's QR code. It prints what the main screen shows and saves a
 * screenshot to target/start-screen.png.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.abhi.barcode.frag.libv2.BarcodeFragment;
import com.galdavik.remotexanywhere.Gateway;
import com.galdavik.remotexanywhere.MainActivity;
import com.galdavik.remotexanywhere.R;
import com.galdavik.remotexanywhere.ScannerActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StandIns.start();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        while (next != null) {
            System.out.println("The app starts " + next.getComponent().getShortClassName());
            main.pause().stop();
            ActivityController<? extends Activity> started = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            if (started.get() instanceof ScannerActivity) {
                BarcodeFragment camera = (BarcodeFragment) ((ScannerActivity) started.get()).getSupportFragmentManager()
                        .findFragmentById(R.id.scanner_barcode);
                String qrText = StandIns.gateway.qrText(StandIns.gatewayUrl(StandIns.PC_ID));
                System.out.println("The PC shows its QR code: " + qrText);
                camera.showFrame(GatewayStandIn.qrImage(qrText, 300), 300, 300);
            }
            StandIns.await("the started screen to close", started.get()::isFinishing);
            started.pause().stop().destroy();
            main.restart().resume();
            next = shadowOf(main.get()).getNextStartedActivity();
        }
        MainActivity activity = main.get();
        StandIns.await("the PC's player on the main screen", () -> Gateway.instance().isConnected()
                && text(activity, R.id.text_player_description).length() > 0 && text(activity, R.id.text_player_title).length() > 0);
        System.out.println("Connected to the PC: " + Gateway.instance().isConnected());
        System.out.println("Title: " + text(activity, R.id.text_player_title));
        System.out.println("Player: " + text(activity, R.id.text_player_description));
        StringBuilder labels = new StringBuilder();
        for (int i = 6; i <= 11; i++) {
            int id = activity.getResources().getIdentifier("label_" + i, "id", activity.getPackageName());
            labels.append(i == 6 ? "" : ", ").append(text(activity, id));
        }
        System.out.println("Button labels: " + labels);
        System.out.println("Points: " + text(activity, R.id.main_point_text));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
        Gateway.instance().disconnect(null);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

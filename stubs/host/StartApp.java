package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinevan.tosstecupdater.app.DeviceHomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import device.MotorUnit;

/**
 * The start command (README): launches the app with the device stand-in coupled over RFCOMM, runs
 * it until the device home page shows, prints the texts on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // Robolectric draws no frames, so for the picture its own runner plays each animation to its end
        ShadowView.setUseRealViewAnimations(false);
        new MotorUnit(MotorUnit.version(50, 0x0203, 3), MotorUnit.version(2, 0x0105, 0)).rfcomm();
        host.couple(MotorUnit.ADDRESS, false);
        host.launch();
        if (!host.runUntil(() -> host.screen() instanceof DeviceHomeFragment)) {
            throw new AssertionError("The device home page did not show; the screen is " + host.screen());
        }

        View root = host.activity().getWindow().getDecorView();
        System.out.println("Screen: " + host.screen().getClass().getSimpleName());
        printTexts(root);

        // The picture is 360 by 640 pixels, since the configuration fixes a 360 by 640 dp mdpi
        // screen, unlike a phone.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        host.close();
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

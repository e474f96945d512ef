package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.welbemex.blescales.le.connect.R;
import com.welbemex.blescales.le.connect.app.SplashActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test): launches SplashActivity in Robolectric on a tablet with the stand-ins
 * (four scales, the stats server), runs past the splash, prints the main menu's texts and writes
 * target/start-mainmenu.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class AppStart {

    @Test
    public void start() throws Exception {
        try (StatsServer stats = new StatsServer()) {
            StandIns.device();
            stats.pointAppAt(RuntimeEnvironment.getApplication());
            StandIns.scales(true, 20.5f, 21f, 19.75f, 22.25f);

            SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            System.out.println("splash: " + ((TextView) activity.findViewById(R.id.about)).getText());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            System.out.println("splash: " + ((TextView) activity.findViewById(R.id.about)).getText());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

            System.out.println("main menu:");
            for (int id : new int[]{R.id.connectionDisplay_Text, R.id.connectingDisplay_Button,
                    R.id.hm1, R.id.hm2, R.id.hm5, R.id.hm3, R.id.hm4}) {
                TextView view = activity.findViewById(id);
                if (view.getVisibility() == View.VISIBLE) {
                    System.out.println("  " + view.getText());
                }
            }
            for (int i = 0; i < 100 && stats.posts.isEmpty(); i++) {
                Thread.sleep(50);
            }

            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1280, 800);
            Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-mainmenu.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
        }
    }
}

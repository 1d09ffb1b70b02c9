package com.tormelio.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tormelio.video.activity.ChooseChannelActivity;
import com.tormelio.video.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (README): `mvn -B test -Dtest=StartApp`. Starts the launcher on a new
 * install, prints the channel chooser, goes back as a first-time user would and prints the main
 * screen; writes each screen as a PNG under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ChooseChannelActivity chooser = next(launcher, ChooseChannelActivity.class);
        idleUntil(() -> false);
        show("chooser", chooser);
        chooser.onBackPressed();
        MainActivity main = next(chooser, MainActivity.class);
        idleUntil(() -> false);
        show("main", main);
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("===== " + activity.getClass().getSimpleName() + " =====");
        System.out.print(visibleText(root));
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target", "start-" + name + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(" + png + ")");
        }
    }
}

package com.galtalix.Tangram;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import adbackend.AdBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches Tangram under Robolectric as a device would, runs the launch through and
 * writes the window to target/tangram-home.png. The stand-in of the ad backend runs first, so the
 * launch syncs. Not part of the test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @BeforeClass
    public static void startBackend() throws Exception {
        AdBackend.start();
    }

    @Test
    public void start() throws Exception {
        AppDriver.grantManifestPermissions();
        AppDriver app = new AppDriver();
        app.launch();
        View root = app.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("start.png", "target/tangram-home.png"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Tangram started; window written to " + out.getAbsolutePath());
    }
}

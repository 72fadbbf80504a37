package com.weltara.app;

import android.content.Intent;

import com.weltara.app.activity.IntroActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts one of the two programs the way Android does, with Robolectric as the host:
 * {@code mvn -q test -Dtest=Start} starts the shop app (launcher activity.IntroActivity),
 * {@code mvn -q test -Dtest=Start -Dprogram=camera} the camera module (launcher camera.MainActivity),
 * after the shop app has started once and stored its labels.
 * It prints each screen it reaches and saves a PNG of the last one under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private WebHost host;

    @Test
    public void start() throws Exception {
        host = new WebHost();
        host.print = true;
        boolean camera = "camera".equals(System.getProperty("program"));
        System.out.println("shop server stand-in: " + host.server.url());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (camera) {
            // The camera module shows the labels that the shop app stored when it last started.
            host.startShop().finish();
            host.step();
            host.launch(com.weltara.app.camera.MainActivity.class, launcher);
        } else {
            host.launch(IntroActivity.class, launcher);
        }
        host.run(Long.getLong("seconds", 5) * 1000);
        for (String request : host.server.requests()) {
            System.out.println("server got: " + request);
        }
        String png = "target/start-" + (camera ? "camera" : "shop") + ".png";
        host.saveScreen(png);
        System.out.println("last screen saved to " + png);
    }

    @After
    public void stop() {
        if (host != null) {
            host.server.stop();
        }
    }
}

/*
 * Launches the app as Android would: it takes the launcher class from the manifest's launch
 * intent, loads it by name, clicks its Play button, and builds GameActivity from the intent that
 * click recorded. It then prints the tags of the menu and item lists and the worn dress-up
 * categories, and draws the window's decor view into a bitmap. Native graphics mode and the fixed
 * 360x640 dp xhdpi qualifiers make the screenshot real pixels at a set size.
 */
package com.mellevia.fashiongirlselfie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: `mvn -q test -Dtest=StartApp` does the host's part as Android does it (App, then the
 * launcher activity from the manifest, then its Play button), prints what the game screen shows
 * and writes a screenshot of it to target/game-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
        home.findViewById(R.id.playButton).performClick();
        Activity game = Robolectric.buildActivity(GameActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Runs the tasks posted during setup, such as ad loads, before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Menu categories: " + tags((ViewGroup) game.findViewById(R.id.menuitems)));
        System.out.println("Pieces listed: " + tags((ViewGroup) game.findViewById(R.id.itemsList)));
        System.out.println("The girl wears: " + Player.Look.DressupLook.keySet());

        View screen = game.getWindow().getDecorView();
        // Sized from the laid-out decor view; the xhdpi qualifier makes each dp 2 pixels.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // try-with-resources closes the file even if compress throws; the relative path resolves
        // from the working directory, so a missing target directory makes the open fail.
        try (FileOutputStream out = new FileOutputStream("target/game-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/game-screen.png");
    }

    private static String tags(ViewGroup group) {
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            Object tag = group.getChildAt(i).getTag();
            // A tag that is not a Piece is appended through toString, and an untagged child
            // appends "null".
            tags.append(tag instanceof Piece ? ((Piece) tag).getPieceID() : tag).append(' ');
        }
        return tags.toString().trim();
    }
}

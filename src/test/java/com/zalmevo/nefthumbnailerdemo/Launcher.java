package com.zalmevo.nefthumbnailerdemo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start command: starts the app from its launcher entry, prints what the first
 * screen shows and writes it to target/screen.png.
 */
public class Launcher extends AppTest {

    @Test
    public void run() throws Exception {
        start();
        System.out.println("Folder: " + label());
        System.out.println("Items:  " + names());
        View decor = app.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // frames a second apart, as the window would draw them: the first starts the grid's
        // layout animation, the last is drawn once it has ended
        Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
        for (int frame = 0; frame < 3; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(new Canvas(bmp));
        }
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Screen: target/screen.png");
    }
}

/*
 * NATIVE graphics mode makes Robolectric render real pixels, so the screenshot is not blank. The
 * screen qualifier fixes the size at 360×640 dp at xhdpi, which is 720×1280 px.
 */
package com.zalsanex.musicplayer.x2player;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: resolves the manifest's launcher activity and starts it as a user
 * does, prints the texts of the first screen and writes its screenshot to target/app-start.png.
 * -Dmusic=DIR puts the audio files of DIR into the media library first.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // With no "music" property, or a path that is not a readable directory, files stays null
        // and the loop adds nothing.
        File[] files = System.getProperty("music") == null ? null : new File(System.getProperty("music")).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Strips only the last extension: "live.set.mp3" becomes "live.set", and a name
            // without a dot stays as it is.
            String name = files[i].getName().replaceFirst("\\.[^.]*$", "");
            // Each file becomes a song with artist "<unknown>", its folder name as album and a
            // fixed 180000 ms duration.
            addSong(name, "<unknown>", files[i].getParentFile().getName(), files[i].getAbsolutePath(), 180000, null);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Looks the launcher up in this package's manifest rather than naming an activity class,
        // so the same activity opens as from the home screen.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        // The launch intent gets the resolved component and is handed to the activity, so it
        // receives the same action and category that a home-screen launch sends.
        Activity activity = start(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class),
                launch.setClassName(app, launcher.activityInfo.name));
        View decor = activity.getWindow().getDecorView();
        System.out.println("Started " + launcher.activityInfo.name + ": " + texts(decor));
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}

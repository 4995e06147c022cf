package com.binaryfork.pushtime;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the host's part (installs the app afresh as AppTestBase does, starts the launcher
 * activity the manifest names), then writes a picture of what shows to target/screens/ and prints its name.
 * Run by scripts/run.sh; its name keeps it out of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTestBase {

    @Test
    public void start() throws Exception {
        PackageManager pm = app.getPackageManager();
        Activity activity = launch(pm.getLaunchIntentForPackage(app.getPackageName()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog showing over the activity is drawn instead, and "-dialog" is added to the name.
        View view = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        String name = activity.getClass().getSimpleName() + (dialog != null && dialog.isShowing() ? "-dialog" : "");
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on the first run. The result is ignored when it already exists.
        file.getParentFile().mkdirs();
        // createBitmap throws on a zero width or height, which a view that was never laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing: " + name + " (" + file + ")");
    }
}

/*
 * Starts the launcher activity named in the manifest, under Robolectric native graphics at a fixed
 * screen configuration. Once its news list has rows, it prints the text of every shown view on
 * screen and in any showing dialog. It then renders the decor view into a PNG.
 */
package com.pridanor.currentAffairs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The README's start command, not a test of its own (the default run leaves it out): launches the
 * launcher activity that the manifest names against the backend stand-in, waits for its first
 * page, prints what the screen shows and writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class is resolved from the launch intent's component name, so the run
        // follows the manifest rather than a fixed class.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Polls until the newsList RecyclerView exists and its adapter holds at least one item.
        waitFor(() -> {
            RecyclerView latest = activity.findViewById(R.id.newsList);
            return latest != null && latest.getAdapter() != null && latest.getAdapter().getItemCount() > 0;
        });

        View screen = activity.getWindow().getDecorView();
        System.out.println("=== " + launcher.getSimpleName() + ": " + activity.getTitle());
        print(screen);
        // On a first start a dialog is shown (StartTest checks this); it is printed only while
        // still showing.
        Dialog changelog = ShadowDialog.getLatestDialog();
        if (changelog != null && changelog.isShowing()) {
            System.out.println("=== dialog");
            print(changelog.getWindow().getDecorView());
        }

        // The view is measured and laid out at exactly 1080 by 1920 pixels, the bitmap's size, so
        // the render fills the whole image.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must already exist or the
        // stream constructor throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== wrote target/start.png");
    }

    private static void print(View view) {
        // isShown is false if the view or any ancestor is not visible, so a hidden subtree prints
        // nothing; empty texts are skipped as well.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}

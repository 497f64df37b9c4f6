/*
 * Walks the app's screens in Robolectric. It starts the launcher activity, prints every visible
 * non-empty text in its view tree and draws the window, with any dialogs still showing, into a
 * PNG. It then follows the activity that screen started, until a screen starts none. The dialog
 * counter is kept across screens, so each dialog is drawn only over the screen that was current
 * when it appeared.
 */
package com.brivavio.rakwin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the README's start command. Starts the app from its launcher in Robolectric (the
 * manifest's application is created first), follows each activity that a screen starts, prints
 * the texts each screen and its dialog show, and writes target/screen-N-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("application: " + context.getClass().getName());
        // The manifest's launcher intent; if there is none it is null, and no screen is shown.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        int shownDialogs = 0;
        for (int screen = 1; intent != null; screen++) {
            // setup takes the activity through create, start, resume and visible, so its views
            // have been laid out with a size before drawing.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            View root = activity.getWindow().getDecorView();
            System.out.println("== screen " + screen + ": " + activity.getClass().getSimpleName());
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            // The dialogs this screen opened, still showing, drawn over it in the middle.
            for (; shownDialogs < ShadowDialog.getShownDialogs().size(); shownDialogs++) {
                Dialog dialog = ShadowDialog.getShownDialogs().get(shownDialogs);
                if (!dialog.isShowing()) continue;
                View dialogView = dialog.getWindow().getDecorView();
                System.out.println("-- dialog");
                printTexts(dialogView);
                canvas.save();
                // Centers the dialog: on a 1080 × 1920 screen a 900 × 600 dialog is drawn from
                // (90, 660).
                canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
                dialogView.draw(canvas);
                canvas.restore();
            }
            String png = "target/screen-" + screen + "-" + activity.getClass().getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png);
            // Only the first activity a screen started is followed; null ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}

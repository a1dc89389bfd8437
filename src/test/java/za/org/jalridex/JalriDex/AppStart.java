/*
 * Starts the feed server, launches through to the main activity and waits until its list holds
 * more than one child before reading anything. It then gathers the tab titles from the action bar,
 * with the selected one in brackets, and the visible texts of each row from the adapter. After
 * printing, the whole window is measured, laid out and drawn at fixed pixel sizes into a bitmap
 * that is saved as a PNG. Native graphics mode is what makes the drawing produce real pixels.
 */
package za.org.jalridex.JalriDex;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarel.greatwhitelabel.Activity_Main;
import com.jalrarel.greatwhitelabel.AppTestSupport;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the feed stand-in, then the app as a user opens it, from Activity_Launcher to
 * Activity_Main with its section loaded. Prints the tabs and rows and writes target/screenshot.png.
 * Not part of the default test run: `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        AppTestSupport.startFeedServer();
        Activity_Main main = AppTestSupport.launchToMain();
        ListView list = main.findViewById(R.id.list_view);
        // More than one laid-out child is taken as the sign that the section's rows have arrived.
        AppTestSupport.idleUntil(() -> list.getChildCount() > 1);

        ActionBar bar = main.getActionBar();
        StringBuilder out = new StringBuilder("Tabs:");
        for (int i = 0; i < bar.getTabCount(); i++) {
            ActionBar.Tab tab = bar.getTabAt(i);
            // A tab with a custom view keeps its title in that view's tabTitle text, so it is read
            // from there; other tabs give their own text.
            CharSequence title = tab.getCustomView() != null ? ((TextView) tab.getCustomView().findViewById(R.id.tabTitle)).getText() : tab.getText();
            out.append(i == bar.getSelectedNavigationIndex() ? " [" + title + "]" : " " + title);
        }
        out.append("\nRows:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with no recycled view, so rows beyond the laid-out screen
            // are printed too.
            View row = list.getAdapter().getView(i, null, list);
            out.append("\n -");
            appendTexts(row, out);
        }
        System.out.println(out);

        View decor = main.getWindow().getDecorView();
        // Drawing needs a measured, laid-out view, so the decor is sized by hand to exactly the
        // bitmap's 800 by 1440 pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1440, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 800, 1440);
        Bitmap bitmap = Bitmap.createBitmap(800, 1440, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target folder must already exist, because FileOutputStream does not create folders;
        // the quality of 100 is ignored for lossless PNG.
        try (FileOutputStream png = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    /**
     * Walks the tree depth first and adds each visible, non-empty TextView's text with a bar after
     * it. Visibility is checked only on text views, so a hidden group's children are still
     * visited.
     */
    private static void appendTexts(View view, StringBuilder out) {
        // Buttons are TextViews, so their labels are printed as well.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            out.append(" ").append(((TextView) view).getText()).append(" |");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

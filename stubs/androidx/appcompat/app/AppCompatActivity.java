// Stand-in for AndroidX AppCompat's AppCompatActivity: hands on to the platform Activity and its action bar.
package androidx.appcompat.app;

/**
 * Extends the platform Activity directly, unlike AppCompat's, which is a FragmentActivity.
 */
public class AppCompatActivity extends android.app.Activity {
    private ActionBar actionBar;

    public ActionBar getSupportActionBar() {
        if (actionBar == null && getActionBar() != null) {
            actionBar = new ActionBar(getActionBar());
        }
        return actionBar;
    }
}

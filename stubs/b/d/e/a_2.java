// Stand-in for a support-library context helper: hands permission checks and drawables on to the platform Context.
package b.d.e;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class a_2 {
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static Drawable f(Context context, int id) {
        return context.getDrawable(id);
    }
}

// Stand-in for a narrative SDK's event: logs it when sent.
package e.a.d;

import android.content.Context;
import android.util.Log;

public class a_2 {
    private final String event;

    private a_2(String event) {
        this.event = event;
    }

    public static a_2 b(Context context, String account, String journey, String event, String uid, boolean flag) {
        return new a_2("account=" + account + " journey=" + journey + " event=" + event + " uid=" + uid + " flag=" + flag);
    }

    public void e() {
        Log.i("Narrative", event);
    }
}

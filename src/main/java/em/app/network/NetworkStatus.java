/*
 * Reports connectivity as an int flag by asking the ConnectivityManager for the active network and
 * checking that it is connected.
 */
package em.app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStatus {
    // 0 when there is no connected active network, 1 otherwise
    public static int getConnectionState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected()) ? 1 : 0;
    }
}

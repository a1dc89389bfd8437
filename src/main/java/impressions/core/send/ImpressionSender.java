/*
 * Sends one GET to an impression address with five-second connect and read timeouts and always
 * disconnects afterwards. Reading the response code is what performs the request, so network
 * failures surface there as IOException.
 */
package impressions.core.send;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.send.SendException;

public class ImpressionSender {
    // Sends one impression with a GET; a status of 400 or more is a refused send.
    public void send(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (connection.getResponseCode() >= 400) {
                throw new SendException();
            }
        } finally {
            connection.disconnect();
        }
    }
}

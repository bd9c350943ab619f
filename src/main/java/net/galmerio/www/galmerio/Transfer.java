package net.galmerio.www.galmerio;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the site's task board: a JSON object whose keys are categories, each an array of tasks
 * with title, budget and id.
 */
public class Transfer {
    /** The task board, or "{}" when it can't be read. */
    public String getStuff() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(WidgetApiClient.SITE + "api/tasks").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return WidgetApiClient.read(connection.getInputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "{}";
    }
}

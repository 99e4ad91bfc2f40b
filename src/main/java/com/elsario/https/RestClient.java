/*
 * Lazily created singleton whose getRequest does a blocking GET of the agreement page, with the
 * device's language code appended to the query, and returns the body as UTF-8 text. A status other
 * than 200 raises an IOException naming the code. The connection is released in every case.
 */
package com.elsario.https;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the licence agreement text from the server. Blocking: call it off the main thread.
 */
public class RestClient {

    private static final String AGREEMENT_URL =
        "https://customers.example/develop/scripts/elsario2/agreement.php?language=";

    private static RestClient instance;

    /**
     * synchronized, so threads that call it at the same moment get the same instance.
     */
    public static synchronized RestClient getInstance() {
        if (instance == null) {
            instance = new RestClient();
        }
        return instance;
    }

    public String getRequest() throws IOException {
        HttpURLConnection connection = (HttpURLConnection)
            new URL(AGREEMENT_URL + Locale.getDefault().getLanguage()).openConnection();
        // Both waits are capped at 10 s, and an expiry surfaces as an IOException to the caller.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("agreement: HTTP " + connection.getResponseCode());
            }
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so "\r\n" becomes "\n" and a non-empty result
                // always ends with a newline.
                text.append(line).append('\n');
            }
            reader.close();
            return text.toString();
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect();
        }
    }
}

/*
 * Works as a Runnable, so the caller chooses its thread. It reads one snapshot of the store,
 * parses each stored string back into a JSONObject and posts them all in one request to the
 * store's URL. Any failure, such as a stored string that is not valid JSON or a refused
 * connection, is logged and ends the attempt with nothing removed.
 */
package com.appodeal.ads.services.crash_hunter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts the stored reports as one JSON array. Only an accepted (2xx) upload removes them from the
 * store; on any failure they stay for a later send.
 */
class CrashReportSender implements Runnable {
    private final CrashStore store;

    CrashReportSender(CrashStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            Map<String, String> reports = store.getReports();
            // With no stored reports, no connection is made.
            if (reports.isEmpty()) {
                return;
            }
            JSONArray body = new JSONArray();
            for (String report : reports.values()) {
                body.put(new JSONObject(report));
            }
            connection = (HttpURLConnection) new URL(store.getUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            CrashLogger.log("CrashReportSender", "run", "response " + code);
            if (code >= 200 && code < 300) {
                // Only the keys of that snapshot are removed, so a report saved while the upload
                // ran keeps its entry for the next send.
                store.remove(reports.keySet());
            }
        } catch (Throwable t) {
            CrashLogger.logError(t);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

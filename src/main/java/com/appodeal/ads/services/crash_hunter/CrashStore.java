/*
 * Two private SharedPreferences files back the service: one holds the log level, the other maps
 * one key per report to its JSON text. NONE and FATAL are read through isEnabled and isFatalOnly.
 * The collector address is not stored here but read from the manifest on every call, so canSend
 * follows the meta-data as it is at that moment.
 */
package com.appodeal.ads.services.crash_hunter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the reports and the log level across process restarts. Writes use commit, not apply,
 * because a fatal crash is saved just before the process dies.
 */
class CrashStore {
    enum CrashLogLevel { NONE, FATAL, ALL }

    /** The app's manifest meta-data that holds the collector's address. */
    static final String URL_META_DATA = "crash_hunter_url";

    private static final String KEY_LOG_LEVEL = "log_level";

    private final Context context;
    private final SharedPreferences settings;
    private final SharedPreferences reports;

    CrashStore(Context context) {
        this.context = context;
        this.settings = context.getSharedPreferences("crash_hunter_settings", Context.MODE_PRIVATE);
        this.reports = context.getSharedPreferences("crash_hunter_reports", Context.MODE_PRIVATE);
    }

    CrashLogLevel getLogLevel() {
        // ALL is the default while nothing is stored. valueOf throws IllegalArgumentException for
        // text that is not a constant name, and setLogLevel only writes constant names.
        return CrashLogLevel.valueOf(settings.getString(KEY_LOG_LEVEL, CrashLogLevel.ALL.name()));
    }

    void setLogLevel(CrashLogLevel level) {
        settings.edit().putString(KEY_LOG_LEVEL, level.name()).commit();
    }

    boolean isEnabled() {
        return getLogLevel() != CrashLogLevel.NONE;
    }

    boolean isFatalOnly() {
        return getLogLevel() == CrashLogLevel.FATAL;
    }

    void save(String report) {
        // Each call uses a fresh random UUID as the key, so two saves of the same text are kept as
        // two entries.
        reports.edit().putString(UUID.randomUUID().toString(), report).commit();
    }

    /** A copy of the stored reports by key. */
    @SuppressWarnings("unchecked")
    Map<String, String> getReports() {
        return (Map<String, String>) reports.getAll();
    }

    void remove(Collection<String> keys) {
        SharedPreferences.Editor editor = reports.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        // One commit for all the keys writes the removal in a single step.
        editor.commit();
    }

    boolean isEmpty() {
        return reports.getAll().isEmpty();
    }

    void clear() {
        reports.edit().clear().commit();
    }

    boolean canSend() {
        return getUrl() != null;
    }

    /** The collector's address from the app's manifest meta-data, or null when it is not set. */
    String getUrl() {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // An app without meta-data gives a null Bundle, hence the null check.
            return metaData == null ? null : metaData.getString(URL_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

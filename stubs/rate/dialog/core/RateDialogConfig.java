package rate.dialog.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

/**
 * Replacement for the rate-dialog library. monitor() records the install day once and counts the
 * launch; showRateDialogIfNeeded shows a rate dialog once the install days and the launches are
 * reached, and, after "Later", once the remind interval has passed too. "Rate" opens the app's
 * store page and "No, thanks" stops the asking for good. Debug shows it at every check.
 */
public class RateDialogConfig {
    private static final String INSTALL_DATE = "install_date";
    private static final String LAUNCH_TIMES = "launch_times";
    private static final String REMIND_DATE = "remind_date";
    private static final String DONE = "done";

    private static RateDialogConfig config;

    private final SharedPreferences preferences;
    private int installDays;
    private int launchTimes;
    private int remindInterval;
    private boolean showLaterButton;
    private boolean debug;

    private RateDialogConfig(Context context) {
        preferences = context.getSharedPreferences("rate_dialog", Context.MODE_PRIVATE);
    }

    public static RateDialogConfig with(Context context) {
        config = new RateDialogConfig(context);
        return config;
    }

    public void setInstallDays(int installDays) {
        this.installDays = installDays;
    }

    public void setLaunchTimes(int launchTimes) {
        this.launchTimes = launchTimes;
    }

    public void setRemindInterval(int remindInterval) {
        this.remindInterval = remindInterval;
    }

    public void setShowLaterButton(boolean showLaterButton) {
        this.showLaterButton = showLaterButton;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void monitor() {
        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains(INSTALL_DATE)) {
            editor.putLong(INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(LAUNCH_TIMES, preferences.getInt(LAUNCH_TIMES, 0) + 1).apply();
    }

    private boolean isDue() {
        long now = System.currentTimeMillis();
        return !preferences.getBoolean(DONE, false)
                && preferences.getInt(LAUNCH_TIMES, 0) >= launchTimes
                && now - preferences.getLong(INSTALL_DATE, now) >= TimeUnit.DAYS.toMillis(installDays)
                && now - preferences.getLong(REMIND_DATE, 0) >= TimeUnit.DAYS.toMillis(remindInterval);
    }

    public static void showRateDialogIfNeeded(Activity activity) {
        if (config == null || !(config.debug || config.isDue())) {
            return;
        }
        SharedPreferences preferences = config.preferences;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, would you rate it in the store?")
                .setPositiveButton("Rate", (dialog, which) -> {
                    preferences.edit().putBoolean(DONE, true).apply();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                })
                .setNegativeButton("No, thanks", (dialog, which) ->
                        preferences.edit().putBoolean(DONE, true).apply());
        if (config.showLaterButton) {
            builder.setNeutralButton("Later", (dialog, which) ->
                    preferences.edit().putLong(REMIND_DATE, System.currentTimeMillis()).apply());
        }
        builder.show();
    }
}

/*
 * The installed version's name for the launcher's label, and the update check: Api.latestVersion
 * runs off the UI thread, and a newer versionCode than the installed one is offered in a dialog
 * whose button opens its download address. A check the user asked for (auto false) also says when
 * the app is up to date or the check failed; the automatic one stays silent then.
 */
package com.tallenex.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

public final class UpdateManager {

    public static String versionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static void check(Activity activity, boolean auto) {
        new Thread(() -> {
            JSONObject latest;
            int installed;
            try {
                latest = Api.latestVersion();
                installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                latest = null;
                installed = 0;
            }
            JSONObject found = latest;
            boolean newer = found != null && found.optInt("code", 0) > installed;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing()) return;
                if (newer) {
                    new AlertDialog.Builder(activity)
                        .setTitle("نسخهٔ تازه")
                        .setMessage("نسخهٔ " + found.optString("name", "") + " آماده است.")
                        .setPositiveButton("دریافت", (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(found.optString("url", "")))))
                        .setNegativeButton("بعداً", null)
                        .show();
                } else if (!auto) {
                    Toast.makeText(activity, found == null ? "بررسی به‌روزرسانی انجام نشد." : "برنامه به‌روز است.", Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }
}

/*
 * Decides whether the app version changed since the last start and builds dialogs from the raw
 * changelog resource. The constructor reads the stored version from the default shared preferences
 * and the installed versionName. firstRun saves the installed version but leaves lastVersion
 * unchanged, so this instance's short dialog still lists the changes made since the old version.
 * getLog reads the file from newest to oldest and, for the short dialog, stops at the section of
 * the last seen version.
 */
package cz.dordatra.backend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.PreferenceManager;

import cz.dordatra.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Seznam zmen aplikace (res/raw/changelog).
 * 
 * Soubor obsahuje verze od nejnovejsi; radek "$ verze" zacina sekci verze,
 * ostatni neprazdne radky jsou jeji zmeny.
 * 
 */
public class ChangeLog {

    private static final String VERSION_KEY = "PREFS_VERSION_KEY";

    private Context context;
    private String lastVersion;
    private String thisVersion;

    public ChangeLog(Context context) {
        this.context = context;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Empty on first install, so it differs from any non-empty versionName.
        lastVersion = sp.getString(VERSION_KEY, "");
        try {
            thisVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            // On lookup failure an empty version is used and compared like any other.
            thisVersion = "";
        }
    }

    /**
     * @return true, pokud se verze aplikace lisi od verze pri poslednim spusteni
     *         (prvni instalace, aktualizace); aktualni verzi ulozi
     */
    public boolean firstRun() {
        // Saved on every call, so the next start sees this version; commit writes synchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(VERSION_KEY, thisVersion).commit();
        // A stored version that differs from the installed one gives true; equal versions give
        // false.
        return !lastVersion.equals(thisVersion);
    }

    /**
     * @return dialog se zmenami od verze pri poslednim spusteni
     */
    public AlertDialog getLogDialog() {
        return new AlertDialog.Builder(context).setTitle(R.string.changelog_title).setMessage(getLog(false))
                .setPositiveButton(R.string.changelog_ok_button, null)
                .setNeutralButton(R.string.changelog_show_full, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The full dialog is built only when the button is clicked.
                        getFullLogDialog().show();
                    }
                }).create();
    }

    /**
     * @return dialog s celym seznamem zmen
     */
    public AlertDialog getFullLogDialog() {
        return new AlertDialog.Builder(context).setTitle(R.string.changelog_full_title).setMessage(getLog(true))
                .setPositiveButton(R.string.changelog_ok_button, null).create();
    }

    private String getLog(boolean full) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.changelog), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("$")) {
                    String version = line.substring(1).trim();
                    // Because newer sections come first, stopping here keeps only the versions
                    // newer than the last seen one. For example, with sections A, B, C and
                    // lastVersion B, only A's lines are shown. If lastVersion matches no section,
                    // every section is shown.
                    if (!full && version.equals(lastVersion)) {
                        break;
                    }
                    // Inserts a blank line between sections but not before the first one.
                    sb.append(sb.length() == 0 ? "" : "\n").append(version).append("\n");
                } else if (!line.isEmpty()) {
                    // Each change becomes a bulleted line; blank lines are skipped.
                    sb.append(" • ").append(line).append("\n");
                }
            }
        } catch (IOException e) {
            // On a read error, the text gathered so far is returned.
            e.printStackTrace();
        }
        return sb.toString();
    }
}

package com.artifex.chenhong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Menu;

/**
 * The app's base screen: the download folder, the options menu and the about dialog.
 */
public abstract class BaseActivity extends Activity {

    /** Downloaded issues are unpacked under DOWNLOAD_ROOT_CATALOG + cityname + "/" + pid. */
    public static final String DOWNLOAD_ROOT_CATALOG = "/mnt/sdcard/CHXX/download/";

    /** Opens the url outside the app. */
    public abstract void browser(String url);

    /** The dialog that asks before the app exits. */
    protected abstract Dialog appExitDialog();

    public void aboutDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.about)
                .setMessage(R.string.app_name)
                .setPositiveButton(R.string.enter, null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_item, menu);
        return true;
    }
}

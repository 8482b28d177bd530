/*
 * Hosts a three-tab screen: a bottom row of image buttons swaps which page fills one FrameLayout
 * (the newest, download or history view), and bottomState records the current tab so the right
 * button shows its selected image. The download view is built first and handed to the other two
 * pages, so all three share it. The options menu starts a background version check, compares the
 * JSON result with the installed version name, and shows either an update dialog or a toast. Back
 * and the quit item both open a confirm dialog that ends the process.
 */
package com.artifex.chenhong;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alrarex.mupdfdemo.view.DownloadView;
import com.alrarex.mupdfdemo.view.HistoryView;
import com.alrarex.mupdfdemo.view.NewsestView;
import com.artifex.mupdfdemo.logic.NetConstants;
import com.artifex.mupdfdemo.logic.NetJson;
import com.artifex.mupdfdemo.model.GridviewAdapter;
import com.artifex.mupdfdemo.task.ControlScheduler;
import com.artifex.mupdfdemo.utils.ExitApplication;
import com.artifex.mupdfdemo.utils.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    private FrameLayout container;
    private ImageButton newestImgbtn,downImgbtn,historyImgbtn;

    private NewsestView mNewsestView;
    private DownloadView mDownLoadView;
    private HistoryView mHistoryView;

    private int bottomState; // 0 首頁 1 下載 2 历史版本

    private GridviewAdapter mGridviewAdapter;
    /**
     * versionName is read from the installed package when the check item is picked. latestVersion
     * and latestUrl are filled by VersionCheckTask and read by the update dialog.
     */
    private String versionName,latestVersion,latestUrl;

    /**
     * Holds the last started check, so a second request made while it still runs is ignored.
     */
    private VersionCheckTask mVersionCheckTask;

    /**
     * These images are loaded once in onCreate, swapped by checkBottomItem and have their
     * callbacks cleared in onDestroy.
     */
    private Drawable newestUnselected,downUnselected,historyUnselected;
    private Drawable newestSelected,downSelected,historySelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        ExitApplication.getInstance().addActivity(this);
        // An OutOfMemoryError while loading is caught so the screen still opens, but the drawables
        // after the failing one stay null.
        try{
            newestUnselected = getResources().getDrawable(R.drawable.main_newest_unselected);
            newestSelected = getResources().getDrawable(R.drawable.main_newest_selected);
            downUnselected = getResources().getDrawable(R.drawable.main_download_unselected);
            downSelected = getResources().getDrawable(R.drawable.main_download_selected);
            historyUnselected = getResources().getDrawable(R.drawable.main_history_unselected);
            historySelected = getResources().getDrawable(R.drawable.main_history_selected);
        }catch(OutOfMemoryError e){
            e.printStackTrace();
        }

        container = (FrameLayout) findViewById(R.id.home_container);
        newestImgbtn = (ImageButton) findViewById(R.id.newest_item_iv);
        downImgbtn = (ImageButton) findViewById(R.id.down_item_iv);
        historyImgbtn = (ImageButton) findViewById(R.id.history_item_iv);

        // Tab 0 starts selected, which matches bottomState and the newest page added below.
        newestImgbtn.setBackgroundDrawable(newestSelected);
        downImgbtn.setBackgroundDrawable(downUnselected);
        historyImgbtn.setBackgroundDrawable(historyUnselected);
        bottomState =0;

        // The download view must exist before NewsestView is built, because it is passed into that
        // constructor.
        mDownLoadView = new DownloadView( this);
        mDownLoadView.init();
        mNewsestView = new NewsestView( this,mDownLoadView);
        container.addView(mNewsestView);

    }


    public void downClickListener( View v){
        // Clicking the tab already shown does nothing. Otherwise the page is swapped, and each
        // page object is kept for reuse.
        if(bottomState!= 1){
            checkBottomItem(1);
            // Clearing the container first keeps exactly one page in it.
            container.removeAllViews();
            if(mDownLoadView == null){
                mDownLoadView = new DownloadView( this);
                mDownLoadView.init();
            }

            container.addView(mDownLoadView);
            System.gc();
        }
    }


    public void newestClickListener( View v){
        if(bottomState!= 0){
            checkBottomItem(0);

            container.removeAllViews();
            // The page is rebuilt only if missing, and it reuses the shared download view.
            if(mNewsestView == null){
                mNewsestView = new NewsestView( this,mDownLoadView);
            }
            container.addView(mNewsestView);
            System.gc();
        }
    }

 public void historyClickListener( View v){
         if(bottomState!= 2){
            checkBottomItem(2);
            container.removeAllViews();
            // The history page is created on first use, with the same shared download view.
            if(mHistoryView == null){
                mHistoryView = new HistoryView( this,mDownLoadView);
         }
            container.addView(mHistoryView);
            System.gc();
        }

    }
    /**
     * The first switch reads the old bottomState, so the assignment must come last. For example,
     * going from 0 to 2 resets the newest button, selects history, then stores 2. A value outside
     * 0 to 2 changes no image but is still stored.
     */
    private void checkBottomItem( int state) {
        switch (bottomState) {
            case 0: newestImgbtn.setBackgroundDrawable(newestUnselected); break;
            case 1: downImgbtn.setBackgroundDrawable(downUnselected); break;
            case 2: historyImgbtn.setBackgroundDrawable(historyUnselected); break;
            default: break;
        }
        switch (state) {
            case 0: newestImgbtn.setBackgroundDrawable(newestSelected); break;
            case 1: downImgbtn.setBackgroundDrawable(downSelected); break;
            case 2: historyImgbtn.setBackgroundDrawable(historySelected); break;
            default: break;
        }
        bottomState = state;
    }
    /**
     * Both handled items still return the superclass result, so the handled cases do not change
     * the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case R.id.menu_check:
                try{
                    // If this lookup fails, versionName keeps its earlier value (null on first
                    // use), and onPostExecute then shows nothing.
                    PackageManager packageManager = getPackageManager();
                    PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
                    versionName = packInfo.versionName;
                }catch (Exception e) {
                    e.printStackTrace();
                }
                // Without a network only a toast appears and no task starts.
                if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
                    Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                }else{
                    VersionCheckTask();
                }
                break;
            case R.id.menu_quit:
                appExitDialog().show();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 检测版本
     */
    private void VersionCheckTask(){
        // An AsyncTask instance can execute only once, so each check needs a new one. A running
        // check blocks a new start, while a pending or finished one is replaced.
        if (mVersionCheckTask == null|| mVersionCheckTask.getStatus() != AsyncTask.Status.RUNNING){
            mVersionCheckTask = new VersionCheckTask();
            mVersionCheckTask.execute(NetConstants.VERSION);
        }
    }
    private Dialog createVersionCheckDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder( this);
        builder.setTitle(getString(R.string.version_prompt));
        builder.setMessage( getString(R.string.current_version) + versionName + "\n" +
                getString(R.string.latest_version) + latestVersion + "\n" + getString(R.string.version_message));
        builder.setPositiveButton(R.string.enter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A version list with no latest entry gives no address to open.
                if (latestUrl != null) {
                    browser(latestUrl);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        // Tapping outside the dialog dismisses it the same way Cancel does.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
    @Override
    public void browser(String url) {
        // A VIEW intent lets the system choose which app opens the address, such as a web browser.
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        startActivity(viewIntent);

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back, so the activity is not finished by default and only the
        // exit dialog decides.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            appExitDialog().show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * 退出app提示框
     */
    @Override
    protected Dialog appExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder( this);
        builder.setTitle(getString(R.string.exit_prompt));
        builder.setMessage(getString(R.string.exit_message));
        builder.setPositiveButton(R.string.enter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // System.exit(0) comes last and ends the process, so the two cleanup calls before
                // it must run first.
                ControlScheduler.removeAll();
                ExitApplication.getInstance().exit();
                System.exit(0);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // setBackgroundDrawable made each button its drawable's callback, and clearing the
        // callback drops that link before the activity goes away.
        newestUnselected.setCallback(null);
        newestSelected.setCallback(null);
        downUnselected.setCallback(null);
        downSelected.setCallback(null);
        historyUnselected.setCallback(null);
        historySelected.setCallback(null);
        System.gc();
        super.onDestroy();
    }


    /**
     * This is a non-static inner task, so it reads and writes the activity's version fields
     * directly.
     */
    protected class VersionCheckTask extends AsyncTask<String, String, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json = null;
            try {
                json = NetJson.getJson(params[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            // onPostExecute runs on the UI thread, so it can show dialogs and toasts; a null
            // result means the fetch failed.
            if (null != result) {
                try {
                    // The code expects root.versionData to be an array. A missing key throws
                    // JSONException, which is only logged, with no message to the user.
                    JSONObject jsonObject = result.getJSONObject("root");
                    final JSONArray array = jsonObject.getJSONArray("versionData");
                    for (int i = 0; i < array.length(); i++) {
                        // Every entry whose index is "1" overwrites the one before, so the last
                        // such entry wins. If there is none, latestVersion and latestUrl keep
                        // their earlier values.
                        if(array.getJSONObject(i).getString("index").equals("1")){
                            latestVersion = array.getJSONObject(i).getString("version");
                            latestUrl = array.getJSONObject(i).getString("downloadUrl");
                        }
                    }
                    // For example, installed 1.2 and latest 1.3 differ, so the update dialog
                    // shows, while equal names give the up-to-date toast. If versionName is null,
                    // nothing is shown.
                    if(versionName!=null){
                        if (!versionName.equals(latestVersion)) {
                            createVersionCheckDialog().show();

                        } else {
                            Toast.makeText(getApplicationContext(), R.string.new_version, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    Log.e("VersionInfo", "Exception", e);
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.data_load_fail, Toast.LENGTH_SHORT).show();
            }

        }

    }
}

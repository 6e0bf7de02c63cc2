/*
 * Builds the settings page. Each row is bound through SettingItemBinder with this fragment as its
 * click listener, and onClick routes taps by view id to help, feedback, version info, the update
 * check, cache clearing, the start-page switch and the network timeout dialog. initData must run
 * before initItems, because the row callbacks read prefs, which initData sets. Settings are read
 * from PreferencesHelper under keys such as startAtScan, net_time_out and the cached new_version_*
 * values. The update check runs its HTTP request on a worker thread and reports back by posting
 * numbered messages to a Handler made on the UI thread, which shows toasts and the update dialog
 * and closes the loading dialog.
 */
package com.galsazo.anxinsao.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.galsazo.anxinsao.R;
import com.galsazo.anxinsao.activity.HelpActivity;
import com.galsazo.anxinsao.base.AppConstants;
import com.galsazo.anxinsao.base.Logger;
import com.galsazo.anxinsao.base.NetworkUtils;
import com.galsazo.anxinsao.base.PreferencesHelper;
import com.galsazo.anxinsao.dialog.CheckUpdateDialog;
import com.galsazo.anxinsao.dialog.LoadingDialogManager;
import com.galsazo.anxinsao.dialog.NetworkTimeoutDialog;
import com.galsazo.anxinsao.history.SettingItemBinder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private SettingItemBinder settingItemBuilder;
    private PreferencesHelper prefs;
    /**
     * Formats seconds with two decimals, for example 10 as 10.00 and 2.5 as 2.50.
     */
    private DecimalFormat secondsFormat = new DecimalFormat("0.00");

    /**
     * Created in initData on the UI thread, so messages from the update thread are handled on that
     * thread.
     */
    private Handler handler;
    private LoadingDialogManager loadingDialog;

    /**
     * Set by the start-page row's onBound callback. toggleStartPage needs it.
     */
    private CheckBox startPageBox;
    /**
     * Set by the timeout row's onBound callback. The timeout dialog's confirm writes the new value
     * into it.
     */
    private TextView timeoutText;

    /**
     * Read from prefs in initData. username is the text showUserEntry displays.
     */
    private String token, username;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_main_setting, container, false);
        // initData comes first so that prefs and settingItemBuilder exist when initItems binds the
        // rows.
        initData();
        initItems();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Rebinds the start-page row each time the page becomes visible, so the check box
            // follows the stored startAtScan value. It uses rootView and settingItemBuilder, which
            // are set in onCreateView.
            settingItemBuilder.bindText(rootView.findViewById(R.id.setting_start_page), 2, R.mipmap.ic_setting_start_page, getResources().getString(R.string.checkBoxText), this, new SettingItemBinder.SettingItemListener() {
                @Override
                public void onBound(View rootView, TextView title, ImageView getIntoIcon, ImageView rightIcon, CheckBox startPageSW, TextView timeout) {
                    startPageSW.setChecked(prefs.getBoolean("startAtScan", false));
                    startPageBox = startPageSW;
                }
            });
            Logger.info("history fragment", "is user visible hint : true");
        }
    }

    private void initData() {
        prefs = new PreferencesHelper(getActivity());
        settingItemBuilder = new SettingItemBinder(getActivity());

        // The defaults apply when a key is missing.
        token = prefs.getString("token", "null");
        username = prefs.getString("username", "user23333");

        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // The answer may come after the page has left its activity: nothing to show then.
                if (!isAdded()) {
                    return;
                }
                // checkUpdate's worker posts its result code first and code 3 last. Both are
                // handled here in that order, so the toast or dialog comes before the loading
                // dialog closes.
                switch (msg.what) {
                    //没有新版本
                    case 0:
                        Toast.makeText(SettingFragment.this.getActivity(), getString(R.string.lastVersion), Toast.LENGTH_SHORT).show();
                        break;
                    //连接失败
                    case 1:
                        Toast.makeText(SettingFragment.this.getActivity(), getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
                        break;
                    //解析失败
                    case 2:
                        Toast.makeText(SettingFragment.this.getActivity(), getString(R.string.serverError), Toast.LENGTH_SHORT).show();
                        break;
                    //关闭loading dialog
                    case 3:
                        loadingDialog.dismiss();
                        break;
                    //有新版本
                    case 4:
                        showUpdateDialog(msg.getData().getString("url"), msg.getData().getString("hint"));
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void initItems() {
        // Needs a context, so it is created when the view is built. checkUpdate shows it.
        loadingDialog = new LoadingDialogManager(getContext());

        // Shows the hint block and hides both account entries. showLoginEntry and showUserEntry
        // swap the entries later.
        hideAllEntries();

        // These rows pass this fragment as their click listener, so their ids reach onClick. They
        // need no callback because they show only an icon and text.
        settingItemBuilder.bindText(rootView.findViewById(R.id.setting_help), 1, R.mipmap.ic_setting_help,      getResources().getString(R.string.userHelp), this, null);
        settingItemBuilder.bindText(rootView.findViewById(R.id.setting_user_feedback), 1, R.mipmap.ic_setting_feedback,  getResources().getString(R.string.userFeedback), this, null);
        settingItemBuilder.bindText(rootView.findViewById(R.id.setting_version_info), 1, R.mipmap.ic_setting_version_info,  getResources().getString(R.string.versionCode), this, null);
        settingItemBuilder.bindText(rootView.findViewById(R.id.setting_check_update), 1, R.mipmap.ic_setting_check_update,  getResources().getString(R.string.checkUpdate), this, null);
        settingItemBuilder.bindText(rootView.findViewById(R.id.setting_clear_cache), 0, R.mipmap.ic_setting_clear,  getResources().getString(R.string.cleanCache), this, null);

        // onBound hands over the row's views. This callback checks the box from startAtScan (false
        // if unset) and keeps the box for toggleStartPage.
        settingItemBuilder.bindText(rootView.findViewById(R.id.setting_start_page), 2, R.mipmap.ic_setting_start_page, getResources().getString(R.string.checkBoxText), this, new SettingItemBinder.SettingItemListener() {
            @Override
            public void onBound(View rootView, TextView title, ImageView getIntoIcon, ImageView rightIcon, CheckBox startPageSW, TextView timeout) {
                startPageSW.setChecked(prefs.getBoolean("startAtScan", false));
                startPageBox = startPageSW;
            }
        });

        settingItemBuilder.bindText(rootView.findViewById(R.id.setting_change_network_timeout), 3, R.mipmap.ic_setting_network_timeout, getResources().getString(R.string.change_network_timeout), this, new SettingItemBinder.SettingItemListener() {
            @Override
            public void onBound(View rootView, TextView title, ImageView getIntoIcon, ImageView rightIcon, CheckBox startPageSW, TextView timeout) {
                // The value is stored in milliseconds with a default of 10000. 10000 / 1000 = 10.0
                // is shown as 10.00 plus the seconds unit; 2500 would show as 2.50.
                double seconds = ((1.0 * prefs.getInt("net_time_out", 10000)) / 1000);
                timeout.setText(secondsFormat.format(seconds) + getResources().getString(R.string.second));
                timeoutText = timeout;
            }
        });
    }
    //显示登录入口
    private void showLoginEntry() {
        rootView.findViewById(R.id.setting_login_entry).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.setting_user_entry).setVisibility(View.GONE);
        rootView.findViewById(R.id.setting_login_btn).setOnClickListener(this);
    }
    //显示用户头像入口
    private void showUserEntry() {
        rootView.findViewById(R.id.setting_login_entry).setVisibility(View.GONE);
        rootView.findViewById(R.id.setting_user_entry).setVisibility(View.VISIBLE);
        ((TextView)rootView.findViewById(R.id.setting_user_name)).setText(username);
        // The user entry gets its click listener only here, so onClick sees its taps only after
        // this method has run; showLoginEntry does the same for the login button.
        rootView.findViewById(R.id.setting_user_entry).setOnClickListener(this);
    }
    //不显示头像初始化
    private void hideAllEntries() {
        rootView.findViewById(R.id.setting_hint_block).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.setting_login_entry).setVisibility(View.GONE);
        rootView.findViewById(R.id.setting_user_entry).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the tapped view. Unknown ids fall through to default and are
        // ignored.
        switch (v.getId()) {
            case R.id.setting_user_entry: {
                Toast.makeText(getActivity(), "用户onClick", Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.setting_login_btn: {
                Toast.makeText(getActivity(), "登录onClick", Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.setting_help: {
                startActivity(new Intent(getActivity(), HelpActivity.class));
                break;
            }
            case R.id.setting_user_feedback: {
                sendFeedback();
                break;
            }
            case R.id.setting_version_info: {
                showVersionInfo();
                break;
            }
            case R.id.setting_check_update: {
                checkUpdate();
                break;
            }
            case R.id.setting_clear_cache: {
                clearCache();
                break;
            }
            case R.id.setting_start_page: {
                toggleStartPage();
                break;
            }
            case R.id.setting_change_network_timeout: {
                showTimeoutDialog();
                break;
            }
            default: {
                break;
            }
        }
    }

    public void sendFeedback() {
        // Feedback opens only once CAMERA is granted. Without it, this call just requests the
        // permission with request code AppConstants.REQUEST_CODE_CAMERA and opens nothing.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, AppConstants.REQUEST_CODE_CAMERA);
        } else {
            FeedbackAPI.openFeedbackActivity();
        }
    }

    private void showVersionInfo() {
        String string;
        // Reads the versionName of this app's own package. On any failure a fallback message is
        // shown instead.
        PackageManager manager = getActivity().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            string = getResources().getString(R.string.currentVersion) + info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            string = getString(R.string.lostVersionInformation);
        }
        Toast.makeText(this.getActivity(), string, Toast.LENGTH_SHORT).show();
    }

    private void checkUpdate() {
        //本地版本
        int versionNow;
        //访问最新版本的URL
        final String url;
        try{
            // The installed versionCode. Without it the check stops with a toast.
            versionNow  = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        }catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.lostVersionInformation), Toast.LENGTH_SHORT).show();
            return;
        }

        // Uses the result cached by an earlier check: if it names a higher version and both url
        // and hint are stored, the dialog opens without the network. Example: installed 5 and
        // cached 7 with url and hint shows the dialog at once; a cached 0 (never stored) or 5 goes
        // to the server.
        int versionLast = prefs.getInt("new_version_code", 0);
        if (versionLast != 0 && versionLast > versionNow) {
            String updateUrl = prefs.getString("new_version_url", "");
            String updateHint = prefs.getString("new_version_hint", "");
            if (!updateUrl.equals("") && !updateHint.equals("")) {
                showUpdateDialog(updateUrl, updateHint);
                return;
            }
        }

        // With no connection, only a toast is shown and no thread is started.
        if (NetworkUtils.isNetworkConnected(getContext())) {
            // The query carries the installed version code, for example v=5.
            url = "https://api.app.example/checkupdate.aspx?p=" + "a" + "&" + "v" + "=" + versionNow;
            Logger.info("check update", "url : " + url);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection urlConnection = null;
                    try{
                        urlConnection = (HttpURLConnection) new URL(url).openConnection();
                        urlConnection.setRequestMethod("GET");
                        // Connecting and reading each give up after 5 seconds. A timeout ends as
                        // an IOException and posts code 1.
                        urlConnection.setConnectTimeout(5000);
                        urlConnection.setReadTimeout(5000);
                        urlConnection.connect();
                        // Any status other than 200 counts as a connection failure and posts code
                        // 1.
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            Logger.info("check update", "200");

                            InputStream is = urlConnection.getInputStream();
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int len = 0;
                            // Reads the whole body into memory in 1 KB chunks until read returns
                            // -1 at the end of the stream.
                            while ((len = is.read(buffer)) != -1) {
                                baos.write(buffer, 0, len);
                            }
                            is.close();
                            // Decoded with the platform default charset.
                            String result = baos.toString();
                            baos.close();
                            // A body that is not JSON, or that lacks update, url, hint or version,
                            // raises a JSONException and posts code 2.
                            JSONObject jsonObject = new JSONObject(result);
                            //有新版本
                            if ((jsonObject.getInt("update") == 1)) {
                                String updateUrl = jsonObject.getString("url");
                                String updateHint = jsonObject.getString("hint");
                                Bundle bundle = new Bundle();
                                bundle.putString("url", updateUrl);
                                bundle.putString("hint", updateHint);
                                // The dialog message is posted first. The url, hint and version
                                // are then cached from this worker thread, so a later checkUpdate
                                // can open the dialog without the network.
                                postMessage(4, bundle);
                                prefs.putString("new_version_url", updateUrl);
                                prefs.putString("new_version_hint", updateHint);
                                prefs.putInt("new_version_code", jsonObject.getInt("version"));
                            } else {
                                postMessage(0, null);
                            }
                        } else {
                            postMessage(1, null);
                        }
                    }catch (MalformedURLException e) {
                        e.printStackTrace();
                        postMessage(1, null);
                    }catch (IOException e) {
                        e.printStackTrace();
                        postMessage(1, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        postMessage(2, null);
                    } finally {
                        // Runs on every path after the result message, so the loading dialog
                        // always closes and the connection is released.
                        postMessage(3, null);
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }
            }).start();
            // Shown on the UI thread right after the thread starts. Handler messages run on that
            // same thread only after this call returns, so the dismiss cannot come before the
            // show.
            loadingDialog.show();
        }else {
            Toast.makeText(getActivity(), getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
        }
    }

    private void showUpdateDialog(String updateUrl, String updateHint) {
        // Touching outside the dialog does not close it.
        CheckUpdateDialog dialog = new CheckUpdateDialog(getContext(), R.style.NormalDialog);
        dialog.setHint(updateHint);
        dialog.setUrl(updateUrl);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void postMessage(int what, Bundle bundle) {
        // The bundle is attached only when one is given, so codes 0 to 3 carry no data.
        Message msg = new Message();
        msg.what = what;
        if (bundle != null) {
            msg.setData(bundle);
        }
        // Can be called from the worker thread. The message is handled on the handler's thread.
        handler.sendMessage(msg);
    }
    //清理缓存
    private void clearCache() {
        // Calls clear on a new PreferencesHelper and deletes the history database file by name.
        PreferencesHelper prefs = new PreferencesHelper(getActivity());
        prefs.clear();
        getActivity().deleteDatabase(AppConstants.DATABASE_NAME_HISTORY);
        Toast.makeText(getActivity(), getString(R.string.cleanCacheSuccess), Toast.LENGTH_SHORT).show();
    }
    //更改启动页
    private void toggleStartPage() {
        // Flips the stored flag and shows the new value on the check box. startPageBox must
        // already have been set by the row's onBound.
        boolean v = prefs.getBoolean("startAtScan", false);
        prefs.putBoolean("startAtScan", !v);
        startPageBox.setChecked(!v);
    }

    private void showTimeoutDialog() {
        NetworkTimeoutDialog dialog = new NetworkTimeoutDialog(getActivity(), R.style.NormalDialog);
        dialog.setOnConfirmListener(new NetworkTimeoutDialog.TimeoutConfirmListener() {
            @Override
            public void onConfirm(View vw, double time) {
                // time arrives in seconds and is shown with two decimals, for example 1.5 as 1.50.
                // It needs timeoutText from the timeout row's onBound.
                timeoutText.setText(secondsFormat.format(time) + getActivity().getResources().getString(R.string.second));
            }
        });
        dialog.show();
    }

}

package com.galsazo.anxinsao.base;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.galsazo.anxinsao.R;

import com.umeng.analytics.MobclickAgent;

/**
 * Base activity class with common utility methods
 *
 */
public abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Use the toolbar of the layout as the action bar, its navigation icon closing the screen
     * @param toolbar toolbar of the layout
     */
    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_keyboard_arrow_left_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Show a toast with short duration using a string
     * @param msg message
     */
    protected void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Show a toast with specified duration using a string
     * @param msg message
     */
    protected void showToastWithDuration(String msg, int duration) {
        Toast.makeText(this, msg, duration).show();
    }

    /**
     * Show a toast with short duration using a string resource
     * @param msg resource id for message
     */
    protected void showToastResource(int msg) {
        Toast.makeText(this, getResources().getString(msg), Toast.LENGTH_SHORT).show();
    }

    /**
     * Show a toast with specified duration using a string resource
     * @param msg resource id for message
     */
    protected void showToastResourceWithDuration(int msg, int duration) {
        Toast.makeText(this, getResources().getString(msg), duration).show();
    }

    /**
     * Show a confirm dialog; only the buttons with non-empty text are added
     * @param title dialog title
     * @param msg message
     * @param positiveText positive button text
     * @param negativeText negative button text
     * @param positiveListener listener for positive click
     * @param negativeListener listener for negative click
     */
    protected void showConfirmDialog(String title, String msg, String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener,
                                     DialogInterface.OnClickListener negativeListener) {
        if(positiveText != null && !positiveText.equals("") && negativeText != null && !negativeText.equals("")) {
            new AlertDialog.Builder(BaseActivity.this)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(positiveText, positiveListener)
                    .setNegativeButton(negativeText, negativeListener)
                    .show();
        } else if(positiveText != null && !positiveText.equals("")) {
            new AlertDialog.Builder(BaseActivity.this)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(positiveText, positiveListener)
                    .show();
        } else if(negativeText != null && !negativeText.equals("")) {
            new AlertDialog.Builder(BaseActivity.this)
                    .setTitle(title)
                    .setMessage(msg)
                    .setNegativeButton(negativeText, negativeListener)
                    .show();
        }
    }
}

package com.galsazo.anxinsao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galsazo.anxinsao.R;
import com.galsazo.anxinsao.service.DownloadService;

/**
 * Shows the hint of a new version; "update" downloads it with DownloadService.
 */
public class CheckUpdateDialog extends Dialog {
    private TextView hintText;
    private String url;

    public CheckUpdateDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_check_update);
        hintText = (TextView) findViewById(R.id.check_update_hint);

        findViewById(R.id.check_update_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), DownloadService.class);
                intent.putExtra("url", url);
                intent.putExtra("filename", url.substring(url.lastIndexOf('/') + 1));
                getContext().startService(intent);
                dismiss();
            }
        });
        findViewById(R.id.check_update_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setHint(String hint) {
        hintText.setText(hint);
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

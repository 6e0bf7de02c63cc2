package com.galsazo.anxinsao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galsazo.anxinsao.R;
import com.galsazo.anxinsao.base.PreferencesHelper;

/**
 * Sets the network timeout in seconds; it is stored in milliseconds under "net_time_out".
 */
public class NetworkTimeoutDialog extends Dialog {

    public interface TimeoutConfirmListener {
        void onConfirm(View view, double seconds);
    }

    private TimeoutConfirmListener listener;
    private PreferencesHelper prefs;
    private EditText secondsText;

    public NetworkTimeoutDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_network_timeout);
        prefs = new PreferencesHelper(context);
        secondsText = (EditText) findViewById(R.id.network_timeout_seconds);
        secondsText.setText(String.valueOf(prefs.getInt("net_time_out", 10000) / 1000.0));

        findViewById(R.id.network_timeout_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double seconds;
                try {
                    seconds = Double.parseDouble(secondsText.getText().toString());
                } catch (NumberFormatException e) {
                    seconds = 0;
                }
                if (seconds <= 0) {
                    Toast.makeText(getContext(), R.string.invalid_timeout, Toast.LENGTH_SHORT).show();
                    return;
                }
                prefs.putInt("net_time_out", (int) Math.round(seconds * 1000));
                if (listener != null)
                    listener.onConfirm(v, seconds);
                dismiss();
            }
        });
        findViewById(R.id.network_timeout_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setOnConfirmListener(TimeoutConfirmListener listener) {
        this.listener = listener;
    }
}

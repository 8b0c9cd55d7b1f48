/*
 * A modal progress dialog whose message can be set before or after the dialog is created.
 * setMessage stores the text, and onCreate applies the stored text once its TextView exists. A
 * back press finishes the host activity when there is one, then cancels and dismisses the dialog
 * and notifies ProgressEvent. Touching outside the dialog does nothing.
 */
package com.vallanor.youmi.ui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.p2p.jingdai.youmi.R;

public class ProgressView extends AlertDialog
{
    /**
     * _message is null until onCreate; _messageText keeps the latest text until then.
     */
    TextView _message;
    String _messageText;
    ProgressEvent _eventLicener;

    public interface ProgressEvent
    {
        public void onCancel();
    }

    /**
     * Only the back-key path in onCreate calls onCancel; closing the dialog any other way does
     * not.
     */
    public void setEventLicener(ProgressEvent event)
    {
        _eventLicener = event;
    }

    public ProgressView(Context context)
    {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ym_layout_view_progress);
        // Touches outside do not close it, so back is the only way out for the user.
        setCanceledOnTouchOutside(false);
        _message = (TextView) findViewById(R.id.tv_message);
        // Applies text set before the dialog was shown; null leaves the layout's default text.
        setMessage(_messageText);
        setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Only the key-down of back acts, so one press does not run this twice on key-up.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
                {
                    // The host activity is finished only when the dialog was built with an
                    // Activity context, which the dialog's theme wrapper holds as its base.
                    Context host = ((ContextWrapper) getContext()).getBaseContext();
                    if (host instanceof Activity)
                    {
                        ((Activity) host).finish();
                    }
                    dialog.cancel();
                    dialog.dismiss();
                    if (_eventLicener != null)
                    {
                        _eventLicener.onCancel();
                    }
                }
                // True for every key, so the dialog consumes all key events, not just back.
                return true;
            }
        });
    }

    public void setMessage(int id)
    {
        // Resolved now, so the text is fixed at call time.
        _messageText = getContext().getResources().getString(id);
        if (_message != null && _messageText != null)
        {
            _message.setText(_messageText);
        }
    }

    public void setMessage(String message)
    {
        _messageText = message;
        if (_message != null && _messageText != null)
        {
            _message.setText(_messageText);
        }
    }
}

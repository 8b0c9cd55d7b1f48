/*
 * An AlertDialog whose title, message and up to two buttons are gathered by Builder and applied in
 * create. Title and button labels are string resource ids. The message may be a resource id or a
 * plain String. A button whose label id is still 0 is left out, so a button setter that was never
 * called means no button of that kind.
 */
package com.vallanor.youmi.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 带标题、内容和确定、取消按钮的提示框，由Builder创建
 */
public class DialogueView extends AlertDialog {

	public DialogueView(Context context) {
		super(context);
	}

	public static class Builder {
		private Context _context;
		private CharSequence _title;
		private CharSequence _message;
		private int _negativeText;
		private int _positiveText;
		private DialogInterface.OnClickListener _negativeListener;
		private DialogInterface.OnClickListener _positiveListener;

		public Builder(Context context) {
			_context = context;
		}

		/**
		 * Title and message are resolved from the Context at once and held as CharSequence. Button
		 * labels stay as ids until create resolves them.
		 */
		public Builder setTitle(int title) {
			_title = _context.getText(title);
			return this;
		}

		public Builder setMessage(int message) {
			_message = _context.getText(message);
			return this;
		}

		public Builder setMessage(String message) {
			_message = message;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			_negativeText = text;
			_negativeListener = listener;
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			_positiveText = text;
			_positiveListener = listener;
			return this;
		}

		public DialogueView create() {
			DialogueView dialog = new DialogueView(_context);
			// Title and message are applied even if their setters were never called, in which case
			// null is passed.
			dialog.setTitle(_title);
			dialog.setMessage(_message);
			// 0 is the default of an unset int field and is never a valid resource id, so it marks
			// a button that was never configured.
			if (_negativeText != 0) {
				dialog.setButton(BUTTON_NEGATIVE, _context.getText(_negativeText), _negativeListener);
			}
			if (_positiveText != 0) {
				dialog.setButton(BUTTON_POSITIVE, _context.getText(_positiveText), _positiveListener);
			}
			return dialog;
		}
	}
}

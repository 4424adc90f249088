/*
 * Static helpers build two kinds of dialogs. Notice and multi-button query dialogs use the private
 * SimpleDialog, which stores its title, message, button flags and labels in fields and applies
 * them to the simple_dialog layout when onCreate inflates it. Wait dialogs and single-message icon
 * dialogs are AlertDialogs whose content is a LinearLayout built in code. Overloads that take
 * resource ids resolve the text and then delegate to their CharSequence counterparts.
 */
package com.nordatra.baiducam.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordatra.baiducam.R;

public final class DialogFactory {
	/**
	 * Casts unconditionally, so it only accepts dialogs backed by SimpleDialog: those from
	 * createNoticeDialog and the createQueryDialog overloads that take a title. Wait, icon and
	 * warning dialogs are AlertDialogs and would throw ClassCastException.
	 */
	public static void setDialogMessage(Dialog dialog, CharSequence msg) {
		SimpleDialog sdialog = (SimpleDialog) dialog;
		sdialog.setMessage(msg);
	}

	public static Dialog createNoticeDialog(Context context, int title, int msg,
			DialogInterface.OnClickListener listener) {
		Resources resources = context.getResources();
		return createNoticeDialog(context, resources.getText(title), resources.getText(msg),
				listener);
	}

	/**
	 * Shows only the positive button, and its label stays whatever simple_dialog.xml gives it
	 * because positiveText is never set.
	 */
	public static Dialog createNoticeDialog(Context context, CharSequence title,
			CharSequence msg, DialogInterface.OnClickListener listener) {
		SimpleDialog dialog = new SimpleDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setPositiveButton(true);
		dialog.setOnButtonClickListener(listener);

		return dialog;
	}

	public static Dialog createQueryDialog(Context context, int title, int msg,
			DialogInterface.OnClickListener listener) {
		return createQueryDialog(context, title, msg, 0, 0, listener);
	}

	public static Dialog createQueryDialog(Context context, CharSequence title,
			CharSequence msg, DialogInterface.OnClickListener listener) {
		return createQueryDialog(context, title, msg, null, null, listener);
	}

	/**
	 *if you don't want use the customization button,please attach 0 with it. <br>
	 *<br>
	 *            if you give the attributes with 0 ,the viewer's default
	 *            attributes will display.
	 */
	public static Dialog createQueryDialog(Context context, int title, int msg,
			int positiveText, int negativeText, DialogInterface.OnClickListener listener) {
		// A zero id leaves the label null, and onCreate then keeps the layout's own label text.
		// Title and message go through getString, which returns plain Strings, so any styling in
		// those resources is dropped.
		Resources resources = context.getResources();
		String strPositiveText = null;
		if (positiveText != 0) {
			strPositiveText = resources.getString(positiveText);
		}
		String strNegativeText = null;
		if (negativeText != 0) {
			strNegativeText = resources.getString(negativeText);
		}

		return createQueryDialog(context, resources.getString(title), resources.getString(msg),
				strPositiveText, strNegativeText, listener);
	}

	public static Dialog createQueryDialog(Context context, CharSequence title,
			CharSequence msg, CharSequence positiveText, CharSequence negativeText,
			DialogInterface.OnClickListener listener) {
		SimpleDialog dialog = new SimpleDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setPositiveButton(true);
		dialog.setNegativeButton(true);
		dialog.setOnButtonClickListener(listener);
		// These fields are read only in onCreate, so they take effect only when assigned before
		// the dialog is first created or shown.
		dialog.positiveText = positiveText;
		dialog.negativeText = negativeText;

		return dialog;
	}

	public static Dialog createQueryDialog(Context context, int title, int msg,
			int positive, int negative, int neutral, DialogInterface.OnClickListener listener) {
		// Unlike the four-id overload there is no zero shortcut here: every id is passed to
		// getString, so each must name an existing string resource.
		return createQueryDialog(context, context.getString(title), context.getString(msg),
				context.getString(positive), context.getString(negative),
				context.getString(neutral), listener);
	}

	public static Dialog createQueryDialog(Context context, CharSequence title,
			CharSequence msg, CharSequence positive, CharSequence negative, CharSequence neutral,
			DialogInterface.OnClickListener listener) {
		SimpleDialog dialog = new SimpleDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setPositiveButton(true);
		dialog.setNegativeButton(true);
		dialog.setNeutralButton(true);
		dialog.positiveText = positive;
		dialog.negativeText = negative;
		dialog.neutralText = neutral;
		dialog.setOnButtonClickListener(listener);

		return dialog;
	}

	public static Dialog createWaitDialog(Context context) {
		// Falls back to the R.string.please_wait text.
		return createWaitDialog(context, R.string.please_wait);
	}

	public static Dialog createWaitDialog(Context context, int msg) {
		return createWaitDialog(context, context.getResources().getString(msg));
	}

	public static Dialog createWaitDialog(final Context context, CharSequence msg) {
		LinearLayout layout = new LinearLayout(context);
		// add progress bar
		ProgressBar progressBar = new ProgressBar(context);
		LayoutParams barParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Converts 15dp to pixels with rounding. At density 2.0 the result is (int)(30 + 0.5) =
		// 30; at density 1.5 it is (int)(22.5 + 0.5) = 23.
		float scale = context.getResources().getDisplayMetrics().density;
		int padding = (int) (15 * scale + 0.5f);
		barParams.setMargins(padding, padding, padding, padding);
		barParams.gravity = Gravity.CENTER_VERTICAL;
		layout.addView(progressBar, barParams);

		// add text view
		TextView textView = new TextView(context);
		textView.setTextSize(16f);
		textView.setText(msg);
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Only a right margin is needed, because the progress bar's margin already separates the
		// text from the left side.
		textParams.setMargins(0, 0, padding, 0);
		textParams.gravity = Gravity.CENTER_VERTICAL;
		layout.addView(textView, textParams);

		// create dialog
		AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).create();
		// A touch outside the dialog cancels it; the returned dialog has no buttons.
		dialog.setCanceledOnTouchOutside(true);
		
		return dialog;
	}

	/**
	 * Lays out a square icon beside medium-size text inside 10dp of padding, with a single confirm
	 * button that receives the listener.
	 */
	public static Dialog createIconDialog(Context context, int iconRes, CharSequence msg,
			DialogInterface.OnClickListener listener) {
		Resources resources = context.getResources();
		float scale = resources.getDisplayMetrics().density;
		
		LinearLayout mainLayout = new LinearLayout(context);
		int padding = (int) (10 * scale + 0.5f);
		mainLayout.setPadding(padding, padding, padding, padding);
		
		ImageView icon = new ImageView(context);
		icon.setImageResource(iconRes);
		icon.setAdjustViewBounds(true);
		icon.setScaleType(ScaleType.CENTER_INSIDE);
		// The icon is 72dp square; at density 3.0 it is (int)(216 + 0.5) = 216 pixels per side,
		// and the image is scaled down to fit inside.
		int size = (int) (72 * scale + 0.5f);
		LayoutParams lp = new LayoutParams(size, size);
		lp.gravity = Gravity.CENTER_VERTICAL;
		mainLayout.addView(icon, lp);
		
		TextView tv = new TextView(context);
		tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		tv.setText(msg);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		mainLayout.addView(tv, lp);
		
		return new AlertDialog.Builder(context)
				.setView(mainLayout)
				.setPositiveButton(R.string.confirm, listener)
				.create();
	}
	
	/**
	 * Unlike the titled overloads, this one returns an AlertDialog with the query icon, so
	 * setDialogMessage cannot be used on its result.
	 */
	public static Dialog createQueryDialog(Context context, CharSequence msg,
			DialogInterface.OnClickListener listener) {
		return createIconDialog(context, R.drawable.icon_query, msg, listener);
	}

	public static Dialog createQueryDialog(Context context, int msg,
			DialogInterface.OnClickListener listener) {
		return createQueryDialog(context, context.getText(msg), listener);
	}
	
	public static Dialog createWarningDialog(Context context, CharSequence msg,
			DialogInterface.OnClickListener listener) {
		return createIconDialog(context, R.drawable.icon_warning, msg, listener);
	}
	
	public static Dialog createWarningDialog(Context context, int msg,
			DialogInterface.OnClickListener listener) {
		return createWarningDialog(context, context.getText(msg), listener);
	}

	/**
	 * Stores its configuration in fields so the factory can set it before the views exist.
	 * onCreate copies the fields into the inflated views, and later setter calls update those
	 * views directly through the cached references.
	 */
	private static class SimpleDialog extends Dialog implements View.OnClickListener {
		private CharSequence mTitle;
		private CharSequence mMessage;

		private TextView mTitleTextView;
		private TextView mContentTextView;
		private Button mPositiveButton;
		private Button mNegativeButton;
		private Button mNeutralButton;

		private boolean mUsePositiveButton;
		private boolean mUseNegativeButton;
		private boolean mUseNeutralButton;

		private DialogInterface.OnClickListener mOnClickListener;

		private CharSequence positiveText;
		private CharSequence negativeText;
		private CharSequence neutralText;

		public SimpleDialog(Context context) {
			super(context, R.style.RedThemeDialog);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Must come before setContentView, because window features cannot be requested once
			// content has been added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.simple_dialog);
			// The cached views stay null until this point; the setters below check for null to
			// tell whether inflation has happened yet.
			mTitleTextView = (TextView) findViewById(R.id.text_view_title);
			mContentTextView = (TextView) findViewById(R.id.text_view_content);
			mPositiveButton = (Button) findViewById(R.id.btn_positive);
			mNegativeButton = (Button) findViewById(R.id.btn_negative);
			mNeutralButton = (Button) findViewById(R.id.btn_neutral);

			if (mTitle != null) {
				mTitleTextView.setText(mTitle);
			}

			if (mMessage != null) {
				mContentTextView.setText(mMessage);
			}

			mPositiveButton.setVisibility(mUsePositiveButton ? View.VISIBLE : View.GONE);
			mNegativeButton.setVisibility(mUseNegativeButton ? View.VISIBLE : View.GONE);
			mNeutralButton.setVisibility(mUseNeutralButton ? View.VISIBLE : View.GONE);

			// All three buttons share this dialog as their listener, including hidden ones, and
			// onClick tells them apart by id.
			mPositiveButton.setOnClickListener(this);
			mNegativeButton.setOnClickListener(this);
			mNeutralButton.setOnClickListener(this);

			// A label is replaced only when one was supplied; otherwise the button keeps the text
			// from the layout.
			if (positiveText != null) {
				mPositiveButton.setText(positiveText);
			}

			if (negativeText != null) {
				mNegativeButton.setText(negativeText);
			}

			if (neutralText != null) {
				mNeutralButton.setText(neutralText);
			}
		}

		@Override
		public void setTitle(int titleId) {
			CharSequence title = getContext().getResources().getText(titleId);
			setTitle(title);
		}

		@Override
		public void setTitle(CharSequence title) {
			// super.setTitle sets the window title, which FEATURE_NO_TITLE hides, so the title is
			// also kept in mTitle for the layout's own text view.
			super.setTitle(title);
			mTitle = title;
			if (mTitleTextView != null) {
				mTitleTextView.setText(mTitle);
			}
		}

		void setMessage(CharSequence msg) {
			mMessage = msg;
			if (mContentTextView != null) {
				mContentTextView.setText(mMessage);
			}
		}

		void setPositiveButton(boolean visible) {
			mUsePositiveButton = visible;
			if (mPositiveButton != null) {
				mPositiveButton.setVisibility(mUsePositiveButton ? View.VISIBLE : View.GONE);
			}
		}

		void setNegativeButton(boolean visible) {
			mUseNegativeButton = visible;
			if (mNegativeButton != null) {
				mNegativeButton.setVisibility(mUseNegativeButton ? View.VISIBLE : View.GONE);
			}
		}
		
		void setNeutralButton(boolean visible) {
			mUseNeutralButton = visible;
			if (mNeutralButton != null) {
				mNeutralButton.setVisibility(mUseNeutralButton ? View.VISIBLE : View.GONE);
			}
		}

		void setOnButtonClickListener(DialogInterface.OnClickListener onClickListener) {
			mOnClickListener = onClickListener;
		}

		@Override
		public void onClick(View v) {
			// Closing happens inside the null check, so without a listener a button click leaves
			// the dialog open. The negative button calls cancel() instead of dismiss(), which also
			// fires any cancel listener.
			if (mOnClickListener != null) {
				switch (v.getId()) {
					case R.id.btn_neutral:
						mOnClickListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
						dismiss();
						break;

					case R.id.btn_positive:
						mOnClickListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
						dismiss();
						break;

					case R.id.btn_negative:
						mOnClickListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
						cancel();
						break;
				}
			}
		}
	}

}

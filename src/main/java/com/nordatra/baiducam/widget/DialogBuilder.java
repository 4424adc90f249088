/*
 * Collects a title, message, custom view, up to three labelled buttons and cancel/dismiss
 * listeners through chained setters that each return the builder. create() then inflates the
 * layout that the context's theme names in android.R.attr.dialogLayout into a plain Dialog, and
 * reveals only the panels that received content. The dialog is built once and cached, so setters
 * called after the first create() do not change the returned dialog. Every button click goes
 * through one shared listener, which forwards to the per-button listener and then closes the
 * dialog.
 */
package com.nordatra.baiducam.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nordatra.baiducam.R;

public class DialogBuilder {
	private Context mContext;
	
	private CharSequence mTitle;
	private CharSequence mMessage;
	private CharSequence mPositiveButtonText;
	private CharSequence mNegativeButtonText;
	private CharSequence mNeutralButtonText;
	private DialogInterface.OnClickListener mPositiveButtonOnClickListener;
	private DialogInterface.OnClickListener mNegativeButtonOnClickListener;
	private DialogInterface.OnClickListener mNeutralButtonOnClickListener;
	private DialogInterface.OnCancelListener mOnCancelListener;
	private DialogInterface.OnDismissListener mOnDismissListener;
	
	private View mView;
	
	/**
	 * Null until the first create(); after that, create() and show() reuse this instance.
	 */
	private Dialog mDialog;
	
	public DialogBuilder(Context context) {
		mContext = context;
	}
	
	public DialogBuilder setTitle(CharSequence title) {
		mTitle = title;
		return this;
	}
	
	public DialogBuilder setTitle(int titleRes) {
		// The resource is resolved into text at once, so later changes to the context do not
		// affect the stored title.
		mTitle = mContext.getText(titleRes);
		return this;
	}

	public DialogBuilder setMessage(CharSequence msg) {
		mMessage = msg;
		return this;
	}
	
	public DialogBuilder setMessage(int msgRes) {
		mMessage = mContext.getText(msgRes);
		return this;
	}
	
	public DialogBuilder setView(View view) {
		mView = view;
		return this;
	}
	
	public DialogBuilder setPositiveButton(int textRes,
			DialogInterface.OnClickListener listener) {
		// The int overloads for the buttons resolve the label text here and then behave exactly
		// like the CharSequence versions.
		return setPositiveButton(mContext.getText(textRes), listener);
	}

	public DialogBuilder setPositiveButton(CharSequence text,
			DialogInterface.OnClickListener listener) {
		mPositiveButtonText = text;
		mPositiveButtonOnClickListener = listener;
		return this;
	}

	public DialogBuilder setNegativeButton(int textRes,
			DialogInterface.OnClickListener listener) {
		return setNegativeButton(mContext.getText(textRes), listener);
	}

	public DialogBuilder setNegativeButton(CharSequence text,
			DialogInterface.OnClickListener listener) {
		mNegativeButtonText = text;
		mNegativeButtonOnClickListener = listener;
		return this;
	}
	
	public DialogBuilder setNeutralButton(int textRes,
			DialogInterface.OnClickListener listener) {
		return setNeutralButton(mContext.getText(textRes), listener);
	}

	public DialogBuilder setNeutralButton(CharSequence text,
			DialogInterface.OnClickListener listener) {
		mNeutralButtonText = text;
		mNeutralButtonOnClickListener = listener;
		return this;
	}

	public DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
		mOnCancelListener = listener;
		return this;
	}
	
	public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mOnDismissListener = listener;
		return this;
	}
	
	public Dialog create() {
		if (mDialog == null) {
			// The dialog uses the context's default dialog theme; the layout itself comes from the
			// theme attribute resolved below.
			mDialog = new Dialog(mContext);
			TypedValue layoutValue = new TypedValue();
			// Passing true resolves references, so resourceId ends up as the layout the theme
			// points to. That layout must contain every R.id and android.R.id looked up below, or
			// findViewById returns null and the calls that follow throw.
			mContext
					.getTheme()
					.resolveAttribute(android.R.attr.dialogLayout, layoutValue, true);
			mDialog.setContentView(layoutValue.resourceId);

			// Each panel is made visible only when its content was set; otherwise it keeps the
			// visibility the layout gives it.
			if (mTitle != null) {
				mDialog.findViewById(R.id.title_panel).setVisibility(View.VISIBLE);
				TextView titleTextView = (TextView) mDialog.findViewById(android.R.id.title);
				titleTextView.setText(mTitle);
			}
			
			if (mMessage != null) {
				mDialog.findViewById(R.id.message_panel).setVisibility(View.VISIBLE);
				TextView messageTextView = (TextView) mDialog.findViewById(android.R.id.message);
				messageTextView.setText(mMessage);
			}
			
			if (mView != null) {
				FrameLayout frameLayout = (FrameLayout) mDialog.findViewById(R.id.content_panel);
				frameLayout.setVisibility(View.VISIBLE);
				// Existing params are copied into FrameLayout.LayoutParams so the view keeps its
				// width and height; with no params it fills the width and wraps its height.
				ViewGroup.LayoutParams lp = mView.getLayoutParams();
				if (lp == null) {
					lp = new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT
					);
				} else {
					lp = new FrameLayout.LayoutParams(lp);
				}
				frameLayout.addView(mView, lp);
			}
			
			// Starts as GONE and turns VISIBLE as soon as any button has text. The panel is
			// touched only in that case, so with no buttons it keeps its layout default.
			int buttonPanelVisibility = View.GONE;
			if (mPositiveButtonText != null) {
				buttonPanelVisibility = View.VISIBLE;
				Button button = (Button) mDialog.findViewById(android.R.id.button1);
				button.setVisibility(View.VISIBLE);
				button.setText(mPositiveButtonText);
				// The user's DialogInterface listener is not attached directly; the shared
				// listener below maps the click to it.
				button.setOnClickListener(mOnClickListener);
			}
			
			if (mNegativeButtonText != null) {
				buttonPanelVisibility = View.VISIBLE;
				Button button = (Button) mDialog.findViewById(android.R.id.button2);
				button.setVisibility(View.VISIBLE);
				button.setText(mNegativeButtonText);
				button.setOnClickListener(mOnClickListener);
			}
			
			if (mNeutralButtonText != null) {
				buttonPanelVisibility = View.VISIBLE;
				Button button = (Button) mDialog.findViewById(android.R.id.button3);
				button.setVisibility(View.VISIBLE);
				button.setText(mNeutralButtonText);
				button.setOnClickListener(mOnClickListener);
			}
			
			if (buttonPanelVisibility != View.GONE) {
				mDialog.findViewById(R.id.button_panel).setVisibility(buttonPanelVisibility);
			}
			
			// Null listeners are skipped, leaving any listener the Dialog already has untouched.
			if (mOnCancelListener != null) {
				mDialog.setOnCancelListener(mOnCancelListener);
			}
			if (mOnDismissListener != null) {
				mDialog.setOnDismissListener(mOnDismissListener);
			}
		}
		return mDialog;
	}
	
	public void show() {
		create().show();
	}

	/**
	 * Dispatches on the clicked button's id. The user listener runs first, with the matching
	 * BUTTON_* constant, and the dialog closes afterwards even when no listener was set.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case android.R.id.button1:
					// positive 
					if (mPositiveButtonOnClickListener != null) {
						mPositiveButtonOnClickListener.onClick(
								mDialog, DialogInterface.BUTTON_POSITIVE);
					}
					mDialog.dismiss();
					return;
					
				case android.R.id.button2:
					// negative
					if (mNegativeButtonOnClickListener != null) {
						mNegativeButtonOnClickListener.onClick(
								mDialog, DialogInterface.BUTTON_NEGATIVE);
					}
					// Negative uses cancel() rather than dismiss(), so an OnCancelListener set
					// through setOnCancelListener fires as well.
					mDialog.cancel();
					return;
					
				case android.R.id.button3:
					// neutral
					if (mNeutralButtonOnClickListener != null) {
						mNeutralButtonOnClickListener.onClick(
								mDialog, DialogInterface.BUTTON_NEUTRAL);
					}
					mDialog.dismiss();
					return;
			}
		}
	};
	
}

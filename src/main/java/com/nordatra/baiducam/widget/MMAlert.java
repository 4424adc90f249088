/*
 * showAlert joins the items and the optional exit label into one row array. It wraps them in an
 * adapter that puts each row's icon at its start, and shows an AlertDialog over them. A tap passes
 * the row index to alertDo; dismissing the dialog goes to cancelListener instead.
 */
package com.nordatra.baiducam.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nordatra.baiducam.R;

/**
 * A titled chooser: one row a choice, each with its icon, and an optional exit row at the end.
 */
public class MMAlert {

	public interface OnAlertSelectId {
		/** position is the chosen row, from 0; the exit row is items.length. */
		void onClick(int whichButton);
	}

	public static Dialog showAlert(Context context, String title, final String[] items,
			String exit, final OnAlertSelectId alertDo, DialogInterface.OnCancelListener cancelListener,
			final int[] itemIcons) {
		// For example, 3 items plus an exit make 4 rows, and the exit row's index is 3.
		final String[] rows = new String[items.length + (exit == null ? 0 : 1)];
		System.arraycopy(items, 0, rows, 0, items.length);
		if (exit != null) {
			rows[items.length] = exit;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.text_item,
				R.id.text_view, rows) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				TextView text = (TextView) row.findViewById(R.id.text_view);
				// Rows beyond itemIcons, such as the exit row, or all rows when itemIcons is null,
				// get icon 0 and so no drawable.
				int icon = itemIcons != null && position < itemIcons.length ? itemIcons[position] : 0;
				text.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
				return row;
			}
		};
		Dialog dialog = new AlertDialog.Builder(context).setTitle(title)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the row index straight from the adapter, so it matches the rows
						// array.
						alertDo.onClick(which);
					}
				}).setOnCancelListener(cancelListener).create();
		dialog.show();
		return dialog;
	}
}

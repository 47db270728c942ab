/*
 * Builds a rate-the-app alert dialog and passes the user's choice to an optional listener set
 * through setRateAppDialogListener. The rate button calls onRateAppButtonClick. The remind-later
 * button and a cancel of the dialog both call onRateAppDialogCancelled, so the listener gets the
 * same callback for either way of declining.
 */
package com.velvitor.toptrendingmusicvideos.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.velvitor.toptrendingmusicvideos.R;

public class RateAppDialogFragment extends AppCompatDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.dialog_title_rate_app)
		.setMessage(R.string.message_rate_app)
		.setPositiveButton(R.string.btn_txt_rate_now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each callback checks for null because the listener is optional and may never
				// have been set.
				if (mRateAppDialogListener != null) {
					mRateAppDialogListener.onRateAppButtonClick();
				}
			}
		})
		.setNegativeButton(R.string.btn_txt_remind_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mRateAppDialogListener != null) {
					mRateAppDialogListener.onRateAppDialogCancelled();
				}
			}
		});

		return builder.create();
	}

    /**
     * Runs when the dialog is dismissed without a button, such as by the back key, and reports it
     * the same way as remind-later.
     */
    public void onCancel(DialogInterface dialog) {
		if (mRateAppDialogListener != null) {
			mRateAppDialogListener.onRateAppDialogCancelled();
		}
    }

	public void setRateAppDialogListener(RateAppDialogListener rateAppDialogListener) {
		mRateAppDialogListener = rateAppDialogListener;
	}

	private RateAppDialogListener mRateAppDialogListener;

	public interface RateAppDialogListener {
		public void onRateAppDialogCancelled();
		public void onRateAppButtonClick();
	}
}

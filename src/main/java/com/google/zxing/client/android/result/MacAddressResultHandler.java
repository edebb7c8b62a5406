/*
 * Treats the scanned text as a Bluetooth MAC address and offers one button that opens a Bluetooth
 * connect dialog carrying that address under the "printer_address" argument.
 */
package com.google.zxing.client.android.result;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

import quavedor.comm.BTConnectDialog;
import quavedor.comm.CommBT;
import quavedor.printer.happyslot.R;

public class MacAddressResultHandler extends ResultHandler {

	private static final String TAG = MacAddressResultHandler.class
			.getSimpleName();

	MacAddressResultHandler(Activity activity, ParsedResult result,
			Result rawResult) {

		super(activity, result, rawResult);

	}

	@Override
	public int getButtonCount() {

		// Only index 0 exists, matching the single case handled in handleButtonPress.
		return 1;

	}

	@Override
	public int getButtonText(int index) {

		// The index is ignored because there is just one button.
		return R.string.button_bluetooth;
	}

	@Override
	public void handleButtonPress(int buttonId) {
		switch (buttonId) {

		case 0:
			// The dialog is shown from the UI thread.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					String mac = getRawResult().getText();

					// Null or empty scan text means the press does nothing.
					if (mac != null && !TextUtils.isEmpty(mac)) {

						Bundle args = new Bundle();

						// The text passes through CommBT.formatMACStringIfNeed before being
						// stored.
						args.putString("printer_address",
								CommBT.formatMACStringIfNeed(mac));

						BTConnectDialog dialog = new BTConnectDialog();

						dialog.setArguments(args);

						dialog.show(getActivity().getFragmentManager(),
								"bluetooth_connect_dialog");
					}

				}

			});
			break;

		}
	}

	@Override
	public int getDisplayTitle() {

		return R.string.result_blue;

	}
}

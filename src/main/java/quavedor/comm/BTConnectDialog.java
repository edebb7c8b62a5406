/*
 * Shows a progress dialog while a background task connects a CommBT to the address passed in the
 * fragment arguments. The task reuses a socket from CommManager or builds a new CommBT, asks the
 * user to turn Bluetooth on if needed, connects, and publishes progress that updates the dialog
 * text. On success the normalized address is saved to default shared preferences, and the host
 * activity is finished unless setCloseActivity(false) was called. Failures end with a toast, and
 * every path dismisses the dialog. A refusal to enable Bluetooth reaches the task through
 * onActivityResult, which cancels it.
 */
package quavedor.comm;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import quavedor.printer.happyslot.R;
import quavedor.printer.util.TimeoutCounter;

public class BTConnectDialog extends DialogFragment {
    /**
     * Serves both as the argument key holding the address and as the preference key under which a
     * connected address is saved.
     */
    public static final String KEY_BLUETOOTH_ADDRESS = "printer_address";
    private ProgressDialog pd;
    private String mac;
    private BTConnectTask connectTask;
    
    /**
     * Set by the background task, either to the manager's existing socket or to a new CommBT.
     */
    private CommBT commBt;
    
    /**
     * When true, reaching the connected step finishes the host activity.
     */
    private boolean closeActivity = true;
    
    public void setCloseActivity(boolean b) {
        this.closeActivity = b;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be set and must carry KEY_BLUETOOTH_ADDRESS. The normalized form produced
		// here is what the title shows and what gets saved.
		mac = getArguments().getString(KEY_BLUETOOTH_ADDRESS);
		mac = CommBT.formatMACStringIfNeed(mac);
	}
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        pd = new ProgressDialog(getActivity());
        pd.setTitle(getResources().getString(R.string.title_connect_bluetooth) + mac);
        pd.setCanceledOnTouchOutside(false);
        // The connection starts as soon as the dialog is built, and the task is what later
        // dismisses pd.
        connectTask = new BTConnectTask();
        connectTask.execute(mac);
        return pd;
    }

    /**
     * bluetooth connect async task.
     */
    private final class BTConnectTask extends AsyncTask<String, Integer, String> {
        /**
         * Progress codes go through publishProgress to onProgressUpdate on the UI thread.
         */
        private final int STEP_CONNECTING = 0;
        private final int STEP_CONNECTED = 1;
        
        
        @Override
        protected String doInBackground(String... params) {
            String mac = params[0];
            // Returning null ends the task quietly: onPostExecute shows no toast and only
            // dismisses the dialog.
            if (mac == null || mac.isEmpty()) {
                return null;
            }
            CommSocket commSocket = CommManager.getManager().findValidSocket();
            
            if (commSocket == null) {
                try {
                    commBt = new CommBT(getActivity(), CommManager.getManager());
                } catch (UnsupportedOperationException e) {
                    return getResources().getString(R.string.msg_no_bluetooth);
                }
            } else {
                // Any socket the manager returns is cast to CommBT, so it must be one. An open
                // link is closed so that the requested address is connected afresh.
                commBt = (CommBT) commSocket;
                if (commBt.isConnected()) {
                    commBt.closeCommSocket();
                }
            }
            
            // This may open the system enable prompt, started from this fragment so that the answer
            // comes back to its onActivityResult, whatever activity shows the dialog. The loop
            // waits until the adapter is on, or until onActivityResult cancels the task after a
            // refusal.
            if (BluetoothAdapter.getDefaultAdapter() != null && !commBt.isEnable()) {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), CommBT.REQUEST_ENABLE_BT);
            }
            while (!commBt.isEnable()) {
                if (isCancelled()) {
                    return getResources().getString(R.string.msg_permission_deny);
                }
            }
            
            publishProgress(STEP_CONNECTING);
            
            commBt.setDeviceAddress(mac);
            // openCommSocket connects synchronously, so when the loop below starts the link is
            // either up or the attempt has failed. After a failure the loop keeps polling until it
            // returns the timeout message.
            commBt.openCommSocket();
            // TimeoutCounter 10sec
            TimeoutCounter counter = new TimeoutCounter(10000);
            counter.start();
            while (!commBt.isConnected()) {
                if (counter.isTimeout(false)) {
                    return getResources().getString(R.string.msg_connect_timeout);
                }
                if (isCancelled()) {
                    return null;
                }
                
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            
            publishProgress(STEP_CONNECTED);

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
            // A non-null result is a message for the user. Null means success or a silent end.
            if (result != null) {
                Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
            }
        	pd.dismiss();
        }

        /**
         * A cancelled task ends here instead of in onPostExecute, with the same message and
         * dismissal.
         */
        @Override
        protected void onCancelled(String result) {
            onPostExecute(result);
        }
        
        private void saveBluetoothAddress() {
            // Stores the outer field mac, which is the normalized address set in onCreate.
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit().putString(KEY_BLUETOOTH_ADDRESS, mac).apply();
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            switch (values[0]) {
            case STEP_CONNECTING:
                pd.setMessage(getResources().getString(R.string.msg_connecting));
                break;
            case STEP_CONNECTED:
                pd.setMessage(getResources().getString(R.string.msg_connected));
                // Saving happens only after a confirmed connection, so the stored address is one
                // that connected.
                saveBluetoothAddress();
                if (closeActivity) {
                    getActivity().finish();
                }
                break;
            default:
                break;
            }
            
            super.onProgressUpdate(values);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a refusal needs handling here. On approval the adapter turns on and the waiting
        // loop in doInBackground moves on by itself.
        if (requestCode == CommBT.REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                // The user declined enabling Bluetooth. Cancelling makes the enable wait return
                // msg_permission_deny, which onCancelled shows.
                if (connectTask != null && connectTask.getStatus() == AsyncTask.Status.RUNNING) {
                    connectTask.cancel(true);
                }
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Lists nearby Bluetooth printers found by discovery and opens a connection dialog for the one
 * tapped. onStart registers a broadcast receiver for discovery start, device found and discovery
 * finished, then startSearch runs a background task that reuses or creates a CommBT, makes sure
 * Bluetooth is on and starts discovery. The receiver clears the list when discovery starts and
 * adds each found device with the expected name that the list doesn't already contain; onStop
 * unregisters it. The havePermission flag carries the result of the enable request from
 * onActivityResult to the waiting task. A non-empty list is kept across recreation through the
 * saved instance state.
 */
package quavedor.printer.happyslot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import pub.devrel.easypermissions.EasyPermissions;

import quavedor.comm.BTConnectDialog;
import quavedor.comm.CommBT;
import quavedor.comm.CommManager;
import quavedor.comm.CommSocket;
import quavedor.printer.happyslot.adapter.PrinterBTInfoListAdapter;
import quavedor.printer.happyslot.data.PrinterBTInfo;

/**
 * Discover printer list fragment
 */
public class PrinterListFragment extends ListFragment {
    protected static final String TAG = PrinterListFragment.class.getSimpleName();

    private ArrayList<PrinterBTInfo> mPrinterInfos = null;
    private PrinterBTInfoListAdapter mAdapter = null;

    // 是否有權限使用 Bluetooth
    // Written on the UI thread and read by the search task's wait loop, hence volatile.
    private volatile boolean havePermission = true;

    private Context mContext = null;

    /**
     * Registered without a handler, so onReceive runs on the main thread, where the adapter and
     * list view updates must happen.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_FOUND)) { // found new device
                // Get the device from the intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only devices whose name equals the fixed printer name are listed; the name is
                // checked for null first because unnamed devices report null.
                if( device.getName() != null && device.getName().compareTo("HAPPYPRI PRINTER") == 0 ) {
                    PrinterBTInfo info = new PrinterBTInfo();
                    info.setName(device.getName());
                    info.setAddress(device.getAddress());
                    // contains relies on PrinterBTInfo equality, so a device reported more than
                    // once is added only once.
                    if( !mPrinterInfos.contains(info) ) {
                        // add into mPrinterInfos
                        Log.d(TAG, device.toString());
                        mPrinterInfos.add(info);
                        mAdapter.notifyDataSetChanged();
                        // The list is shown as soon as the first printer appears, without waiting
                        // for discovery to finish.
                        setListShown(true);
                    }
                }
            } else if( action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)){
                // 搜尋結束
                Log.d(TAG, "discovery finished");
                mAdapter.notifyDataSetChanged();
                setListShown(true);
            } else if( action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                // Discovery started
                Log.d(TAG, "discovery start");
                // Each discovery run starts from an empty list, and setListShown(false) shows the
                // progress indicator until a device is found or discovery ends.
                mPrinterInfos.clear();
                setListShown(false);
            }
        }
    };


    /**
     * 開始搜尋 Printer
     */
    @SuppressLint("StaticFieldLeak")
    public void startSearch() {
        // Cancels discovery on an existing Bluetooth socket so the new search starts a fresh run.
        CommSocket sock = CommManager.getManager().findValidSocket();
        if( sock != null && sock instanceof  CommBT ) {
            CommBT commBT = (CommBT) sock;
            if( commBT.isDiscovering() ) {
                commBT.cancelDiscovery();
            }
        }

        AsyncTask<Void, Integer, String> task = new AsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // Reset so a denial from an earlier search doesn't stop this one.
                havePermission = true;
                CommBT commbt;
                CommManager cm = CommManager.getManager();

                CommSocket s = cm.findValidSocket();
                if( s != null && s instanceof CommBT ) {
                    commbt = (CommBT) s;
                } else {
                    commbt = new CommBT( PrinterListFragment.this.getActivity(), cm);
                }

                // An open connection is closed before discovery begins.
                if( commbt.isConnected() ) {
                    commbt.closeCommSocket();
                }

                commbt.enableIfNeed(PrinterListFragment.this.getActivity());
                // Spins until the adapter reports enabled; it leaves early only when
                // onActivityResult clears havePermission after the user cancels the enable
                // request, returning a message for onPostExecute.
                while( !commbt.isEnable() ) {
                    if( !havePermission ) {
                        // 使用者拒絕開啟藍芽，返回，不搜尋
                        return getResources().getString(R.string.msg_permission_deny);
                    }
                }

                // 成功開啟藍芽
                havePermission = true;
                if( commbt.isDiscovering() ) {
                    boolean isCanceled = commbt.cancelDiscovery();
                    if( !isCanceled ) {
                        Log.e(TAG, "cancel discovery failed!");
                    }
                }
                // Found devices arrive later through the receiver's broadcasts; returning null
                // means no toast is shown.
                boolean started = commbt.startDiscovery();
                if( !started ) {
                    Log.e(TAG, "start discovery failed!");
                }
                return null;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Runs on the main thread; a non-null message is only the permission-denied text.
                if( msg != null ) {
                    Toast.makeText(PrinterListFragment.this.getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        };

        task.execute();
    }

    public void stopSearch() {
        mContext.unregisterReceiver(mReceiver);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The position indexes mPrinterInfos, the same list the adapter displays.
        showBTConnectDialog( mPrinterInfos.get(position).getAddress() );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The activity is kept as the context because receiver registration and unregistration
        // must use the same context.
        mContext = getActivity();

        mPrinterInfos = new ArrayList<>();
        mAdapter = new PrinterBTInfoListAdapter(mContext, mPrinterInfos);
        setListAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        // emptyText
        setEmptyText( getResources().getText(R.string.msg_printer_list_empty) );

        // 從 bundle 取回列表資訊
        if( savedInstanceState != null ) {
            Log.d(TAG, "saveInstanceState not null");
            ArrayList<PrinterBTInfo> lastPrinterInfos = savedInstanceState.getParcelableArrayList("last_printer_list");
            // 空列表不會被儲存
            if( lastPrinterInfos != null ) {
                // Both the list and the adapter are replaced, because the receiver and clicks read
                // mPrinterInfos and the old adapter would still show the old list.
                mPrinterInfos = lastPrinterInfos;
                mAdapter = new PrinterBTInfoListAdapter(mContext,  mPrinterInfos);
                setListAdapter(mAdapter);
            }
            // Shown even when nothing was restored, so the empty text appears instead of the
            // progress indicator.
            setListShown(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key written below must match the one read in onActivityCreated.
        super.onSaveInstanceState(outState);
        // 若列表不是空的，把 mPrinterInfos 內容存到 bundle
        if( mPrinterInfos != null && mPrinterInfos.size() > 0 )
            outState.putParcelableArrayList("last_printer_list", mPrinterInfos);

        Log.d(TAG, "onSaveInstanceState");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.frag_printer_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up pops the back stack when it has entries, otherwise falls back to the activity's Back
        // handling, and consumes the event.
        if( item.getItemId() == android.R.id.home ) {
            // Up button
            if(getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            } else {
                getActivity().onBackPressed();
            }
            return true;
        } else if( item.getItemId() == R.id.search_printer) {
            // Search printer
            startSearch();
        }
        // The search item falls through here after starting a new search.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "register broadcast");
        // Three registrations of one receiver; the single unregisterReceiver in onStop removes all
        // of them.
        mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));

        // The search starts after registration so the discovery-started broadcast is not missed.
        startSearch();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "unregister broadcast");
        mContext.unregisterReceiver(mReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 使用者拒絕開啟藍芽
        if (requestCode == CommBT.REQUEST_ENABLE_BT
                && resultCode == Activity.RESULT_CANCELED) {
            // A cancelled enable request stops the wait loop in startSearch, which then returns
            // the permission-denied message.
            havePermission = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runtime permission results are handed to EasyPermissions with this fragment as the target of
     * its callbacks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void showBTConnectDialog(String address) {
        // A null or empty address opens no dialog.
        if( address == null || TextUtils.isEmpty(address) ) return;
        Bundle args = new Bundle();
        // Passed in the arguments bundle, which the framework keeps when it recreates the dialog
        // fragment.
        args.putString("printer_address", address);

        BTConnectDialog dialog = new BTConnectDialog();
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "bluetooth_connect_dialog");
    }
}

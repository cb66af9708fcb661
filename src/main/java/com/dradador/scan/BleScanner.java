package com.dradador.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import com.dradador.CommunicationType;
import com.util.tools.GLog;
import com.util.tools.GTool;

import java.util.List;

/**
 * This class provide Bluetooth search capability from android's API.
 */
public class BleScanner extends BaseScanner {

    /**
     * Every scanner in this package logs under a one-letter tag.
     */
    private static final String TAG = "a";
    private Context context;
    private BluetoothAdapter adapter;

    /**
     * The callback to report found device's information
     */
    private ScanResultListener resultListener;

    /**
     * The information of filter.
     */
    private List<ScanFilter> filters;

    /**
     * This scan callback will return an object whose type is ScanResult. It is used to get Bluetooth
     * device's name and address.
     */
    private ScanCallback scanCallback;


    /**
     * The new value takes effect on the next startScan call, because the delay is read when the
     * stop is posted.
     */
    @Override
    public void setTimeout(int time) {
        this.timeout = time;
    }

    /**
     * Constructor
     *
     * @param context the context of the activity
     * @param filters the filter for UUIDs
     * @param timeout the milliseconds for the stopping scan progress
     */
    public BleScanner(Context context, List<ScanFilter> filters, int timeout) {
        this.context = context;
        this.initBluetoothAdapter(context);
        this.filters = filters;
        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one.
        this.handler = new Handler();
        this.timeout = timeout;
        this.initScanCallback();
    }

    /**
     * Create the callback that reports the scan result.
     */
    private void initScanCallback() {
        // Scan results are delivered on a thread chosen by the framework, not necessarily the one
        // that started the scan.
        this.scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                // The record stays null when a result carries none, and the listener is still
                // called with null.
                byte[] scanRecord = null;
                if (result.getScanRecord() != null) {
                    scanRecord = result.getScanRecord().getBytes();
                    GLog.v(TAG, "onScanResult: \n" +
                            "Device: " + device.getName() + "\n" +
                            "Address: " + device.getAddress() + "\n" +
                            "scanRecord: " + GTool.bytesToHexString(result.getScanRecord().getBytes(), " ") + "\n" +
                            "scanRecord: " + (new String(result.getScanRecord().getBytes())) + "\n" +
                            "Bond State: " + device.getBondState());

                }

                // Results that arrive after stopScan has cleared scanning are dropped.
                if (resultListener != null && scanning) {
                    resultListener.onDeviceFound(scanRecord, device, context);
                }
            }
        };
    }

    /**
     * Destroy objects
     */
    public void destroy() {
        // Stop first: stopScan must receive the same callback instance that started the scan, so
        // the field is cleared only afterwards.
        stopScan();
        context = null;
        listener = null;
        scanCallback = null;
    }

    /**
     * Set a callback to report information of found device.
     *
     * @param resultListener callback of ble scanner.
     */
    public void setScanResultListener(ScanResultListener resultListener) {
        this.resultListener = resultListener;
    }


    /**
     * Stop scanning Bluetooth device.
     */
    @Override
    public void stopScan() {
        // Without an adapter or LE scanner this returns early, so the pending stop is not removed
        // and no onScanStop is reported.
        if (adapter == null
                || adapter.getBluetoothLeScanner() == null) {
            return;
        }
        adapter.getBluetoothLeScanner().stopScan(this.scanCallback);
        if (handler != null) {
            // Removes the pending timed stop so it cannot fire a second onScanStop.
            handler.removeCallbacksAndMessages(null);
        }
        if (this.listener != null) {
            this.listener.onScanStop(CommunicationType.BLE);
        }
        scanning = false;
    }

    /**
     * Start scanning Bluetooth device by using BluetoothLeScanner#startScan() method.
     */
    @Override
    public void startScan() {
        GLog.v(TAG, "currentDate mScanning state: " + scanning);
        // As in stopScan: with Bluetooth off there is no LE scanner, and nothing starts.
        if (adapter == null
                || adapter.getBluetoothLeScanner() == null) {
            return;
        }

        // A call during a running scan does not start a second scan. It only restarts the stop
        // timer.
        if (!scanning) {
            scanning = true;
            ScanSettings mScanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            adapter.getBluetoothLeScanner().startScan(filters, mScanSettings, scanCallback);
        }
        // 停止搜索節點
        handler.removeCallbacksAndMessages(null);
        // The window counts from the latest call. With a 10000 ms timeout, a repeat call at 4 s
        // stops the scan at 14 s.
        handler.postDelayed(this::stopScan, timeout);
    }

    /**
     * Initialize a adapter of Bluetooth device. Check if the adapter is available.
     *
     * @param context the context of the activity.
     */
    private void initBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            this.adapter = bluetoothManager.getAdapter();
        } else {
            GLog.v(TAG, "setBluetoothAdapter: BluetoothManager is null!");
        }
    }

    /**
     * scanRecord may be null. context is whatever was passed to the constructor.
     */
    public interface ScanResultListener {
        void onDeviceFound(byte[] scanRecord, BluetoothDevice device, Context context);
    }
}

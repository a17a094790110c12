/*
 * Fragment that links the survey screen to a Bluetooth measuring device over an RFCOMM socket, or,
 * when the phone has no adapter, to a simulator that posts random readings every five seconds.
 * connectToDevice enables Bluetooth if needed and opens the system device picker. The picked
 * device is connected on ConnectThread, which hands the socket to ManageConnectionThread.
 * Depending on the device name, that thread either reads fixed 8-byte packets and posts each new
 * reading to the UI thread, or downloads a whole point list that replaces the stored survey.
 * calculateMeasurements turns each reading into a point in the shared list and database, and may
 * merge repeated readings into an automatic shot. When autoReconnect is set, ReconnectionThread
 * retries the same device every ten seconds after the link is lost.
 */
package com.lanroto.qave.cave;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lanroto.qave.R;
import com.lanroto.qave.activity.Survey;
import com.lanroto.qave.custom.CustomToast;
import com.lanroto.qave.data.MeasureData;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.format.Default;
import com.lanroto.qave.db.DataSource;
import com.lanroto.qave.intrface.SurveyI;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothActivity extends Fragment {
    /**
     * Both are static, so they outlive the fragment. disableConnection stays set once no adapter
     * is found. isDisto is chosen from the device name in startBtConnection and selects the read
     * loop.
     */
    private static boolean disableConnection = false, isDisto = true;
    private static final int REQUEST_ENABLE_BT = 300;
    private static final int REQUEST_BT_DEVICE = 301;
    /**
     * Service record UUID used to open the RFCOMM socket in ConnectThread.
     */
    private UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Non-null only while a link is managed. cancel sets it back to null, and the read loops test
     * it to tell a lost link from one closed on purpose.
     */
    private ManageConnectionThread manageConnection = null;
    /**
     * Non-null only in simulation mode, which is how isConnected and stopBtConnection tell that
     * mode apart.
     */
    private Handler timeout;
    private DataSource datasource;
    /**
     * The live fragment, set in onActivityCreated and cleared in onDestroy. Background threads
     * post UI work only while it is non-null.
     */
    private static BluetoothActivity root;
    /**
     * Last picked device, kept so ReconnectionThread can connect to it again.
     */
    private static BluetoothDevice mDevice;
    private ReconnectionThread rt = new ReconnectionThread();
    /**
     * Set by ReconnectionThread before each attempt, so ConnectThread knows whether to end the
     * retry loop on success or resume it on failure.
     */
    private boolean reconnecting = false;
    private Handler handler;
    private BroadcastReceiver deviceReceiver;
    /**
     * The last two readings not yet merged into a shot, newest in prev. calculateMeasurements
     * compares them with the next reading.
     */
    private MeasurePoint prev = null, prevPrev = null;

    public static boolean autoReconnect = false,
            reverseOrder = true,
            reverseShots = false,
            increasedAccuracy = false,
            vibrateOnAutoShot = true;
    /**
     * Readings per station step. A value of 1 makes each reading a shot. A value of 3 makes a shot
     * when three consecutive readings pass MeasureData.checkSame. Any other value only stores the
     * readings.
     */
    public static int goNextAfter = 3;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_bluetooth, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        datasource = new DataSource(getActivity());
        root = this;
        handler = new Handler();

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            showMessage(R.string.bluetooth_not_available);
            disableConnection = true;
        }

        // Puts the menu icon back to connected when a link is already held.
        if (manageConnection != null) {
            changeBtStatusToConnected();
        }
    }

    public void connectToDevice() {
        if (disableConnection) {
            // Without a Bluetooth adapter, feed simulated measurements every 5 seconds
            timeout = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    simulateNewData();
                    // stopBtConnection removes this runnable's pending post and sets timeout to
                    // null, so it stops rescheduling itself.
                    if (timeout != null) {
                        timeout.postDelayed(this, 5000);
                    }
                }
            };
            timeout.postDelayed(r, 5000);
            // Simulation reports connected right away, since no device link is opened.
            if (root != null) handler.post(() -> root.changeBtStatusToConnected());
        } else {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // When Bluetooth is off, the picker opens only after the user enables it, through
            // onActivityResult.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                pickBtDevice();
            }
        }
    }

    private void pickBtDevice() {
        // The receiver unregisters itself after the first selection, so each pick registers a new
        // one. One left by a picker the user dismissed is unregistered first.
        try {
            getActivity().unregisterReceiver(deviceReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        deviceReceiver = new BluetoothDeviceManagerReceiver(this);
        getActivity().registerReceiver(deviceReceiver, new IntentFilter("android.bluetooth.devicepicker.action.DEVICE_SELECTED"));

        // The system picker reports the chosen device by broadcasting the DEVICE_SELECTED action
        // that the receiver registered above listens for.
        startActivity(new Intent("android.bluetooth.devicepicker.action.LAUNCH")
                .putExtra("android.bluetooth.devicepicker.extra.NEED_AUTH", false)
                .putExtra("android.bluetooth.devicepicker.extra.FILTER_TYPE",
                        0).setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the user declines the enable request, the connect attempt ends without a message.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            pickBtDevice();
        }
    }

    private void onDevicePicked(BluetoothDevice device) {
        // A manual pick replaces any pending reconnect loop to the previous device.
        stopAutoReconnect();
        reconnecting = false;
        mDevice = device;
        startBtConnection(mDevice);
    }

    private void startBtConnection(BluetoothDevice device) {
        // Only one managed link exists at a time, so an existing one is closed first.
        if (manageConnection != null) manageConnection.cancel();
        try {
            String name = device.getName() != null ? device.getName().toLowerCase() : "";
            // A name containing cavesniper selects the line-based download in connectionSniper.
            // Any other name, or no name, selects the packet loop in connectionDisto. For example,
            // "CaveSniper 2" lowercases to "cavesniper 2" and matches.
            isDisto = (!(name.matches("(.*)cavesniper(.*)")));
            showMessage(R.string.bt_connecting);
            // Connecting blocks, so it runs off the UI thread.
            new ConnectThread(device).start();
        } catch (NullPointerException ignored) {
        }
    }

    public void stopBtConnection() {
        if (timeout != null) {
            // Drops the pending simulator runnable.
            timeout.removeCallbacksAndMessages(null);
            timeout = null;
            if (root != null) handler.post(() -> root.changeBtStatusToDisconnected());
        } else {
            manageConnection.cancel();
        }
    }

    public boolean isConnected() {
        // True in simulation mode or while a managed link exists. A ConnectThread that is still
        // connecting does not count.
        return (manageConnection != null || timeout != null);
    }

    private void showMessage(int resource) {
        try {
            CustomToast.makeText(getActivity(), resource, Toast.LENGTH_LONG).show();
        } catch (NullPointerException ignored) {
        }
    }

    private void changeBtStatusToConnected() {
        try {
            ((Survey) getActivity()).setMenuBtIcon(true);
        } catch (NullPointerException exception) {
            // Without an attached activity there is no screen to show the link, so the link is
            // closed and reconnecting stops.
            endBtActivity();
        }
    }

    private void changeBtStatusToDisconnected() {
        ((Survey) getActivity()).setMenuBtIcon(false);
    }

    private void endBtActivity() {
        if (manageConnection != null) manageConnection.cancel();
        stopAutoReconnect();
    }

    @Override
    public void onDestroy() {
        // Cleared first, so threads stop posting UI work for this fragment.
        root = null;
        endBtActivity();
        super.onDestroy();
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            try {
                // On failure the socket stays null. connect in run then throws a
                // NullPointerException, which is handled like an IOException.
                tmp = device.createRfcommSocketToServiceRecord(applicationUUID);
            } catch (IOException ignored) { }
            mmSocket = tmp;
        }

        public void run() {
            try {
                mmSocket.connect();
                if (root != null) handler.post(() -> {
                    root.showMessage(R.string.bt_connected);
                    root.changeBtStatusToConnected();
                });
                // A successful retry ends the reconnect loop.
                if (autoReconnect && reconnecting) {
                    reconnecting = false;
                    stopAutoReconnect();
                }
            } catch (IOException | NullPointerException e) {
                cancel();
                return;
            }
            // The connected socket now belongs to ManageConnectionThread, which closes it in its
            // own cancel.
            manageConnection = new ManageConnectionThread(mmSocket);
            manageConnection.start();
        }

        public void cancel() {
            handler.post(() -> {
                try {
                    root.showMessage(R.string.unable_to_connect_bt_device);
                } catch(NullPointerException ignored) {}
            });
            try {
                mmSocket.close();
            } catch (IOException | NullPointerException ignored) {
            }
            // A failed retry resumes ReconnectionThread, which waits ten seconds and tries again.
            if (autoReconnect && reconnecting) rt.onResume();
        }
    }

    private class ManageConnectionThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private long surveyId;
        private BufferedReader br;

        ManageConnectionThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException ignored) {
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
            // The survey open when the link starts receives every reading from this link, even if
            // another survey is opened later.
            surveyId = Survey.surveyId;
        }

        public void run() {
            if (isDisto) {
                connectionDisto();
            } else {
                connectionSniper();
            }
        }

        private void connectionDisto() {
            // Only bytes 0..7 of a packet are used. Each read waits for all eight, and the end of
            // the stream counts as a lost link.
            byte[] buffer = new byte[1024];
            byte[] cbuffer = new byte[1];
            byte flags, oflags = 0;
            int dist, azim, incl, roll, odist = 0, oazim = 0, oincl = 0;

            int type;
            while (true) {
                try {
                    new DataInputStream(mmInStream).readFully(buffer, 0, 8);
                } catch (IOException e) {
                    // If cancel already ran, for example through stopBtConnection,
                    // manageConnection is null and no reconnect starts.
                    if (manageConnection != null) {
                        if (autoReconnect) startAutoReconnect();
                        cancel();
                    }
                    break;
                }
                flags = buffer[0];
                // The low six bits give the packet type. Bit 7 is echoed in the reply, and bit 6
                // extends the distance.
                type = flags & 0x3F;
                if (0x01 == type) {
                    // (b & 0x7F) + (b & 0x80) equals the unsigned byte, so each value is read
                    // little-endian. For example, buffer[1]=0x10 and buffer[2]=0x27 with bit 6 of
                    // flags clear give 0x2710 = 10000. With bit 6 set, 0x40 << 10 adds 65536.
                    dist = (buffer[1] & 0x7F) +
                            (buffer[1] & 0x80) +
                            ((buffer[2] & 0x7F) << 8) +
                            ((buffer[2] & 0x80) << 8) +
                            ((flags & 0x40) << 10);
                    azim = (buffer[3] & 0x7F) +
                            (buffer[3] & 0x80) +
                            ((buffer[4] & 0x7F) << 8) +
                            ((buffer[4] & 0x80) << 8);
                    incl = (buffer[5] & 0x7F) +
                            (buffer[5] & 0x80) +
                            ((buffer[6] & 0x7F) << 8) +
                            ((buffer[6] & 0x80) << 8);
                    roll = (buffer[7] & 0x7F) + (buffer[7] & 0x80);
                    // Each packet is answered with 0x55 combined with its top flag bit. Repeats
                    // are answered too, because the reply goes out before the duplicate check.
                    cbuffer[0] = (byte) (0x55 | (flags & 0x80));
                    write(cbuffer);
                    // A packet equal to the last announced one in flags, distance, azimuth and
                    // inclination is acknowledged but not announced again. Roll is not compared.
                    if (oflags == flags && odist == dist && oazim == azim && oincl == incl) { continue; }
                    announceNewData(dist, azim, incl, roll, surveyId);
                    oflags = flags;
                    odist = dist;
                    oazim = azim;
                    oincl = incl;
                } else if (0x02 == type) {
                    // Packets of other types are only acknowledged.
                    cbuffer[0] = (byte) (0x55 | (flags & 0x80));
                    write(cbuffer);
                } else if (0x03 == type) {
                    cbuffer[0] = (byte) (0x55 | (flags & 0x80));
                    write(cbuffer);
                } else {
                    cbuffer[0] = (byte) (0x55 | (flags & 0x80));
                    write(cbuffer);
                }
            }
        }

        /**
         * This download replaces the stored survey. All measures of the captured survey are
         * deleted first. Then one count line is read, and one line is requested per point. As in
         * Default.dataFromFile, a transaction keeps the old measures unless the download ends with
         * the link up and brings points.
         */
        private void connectionSniper() {
            String line;
            int numberOfPoints;
            boolean replaced = false;
            datasource.open();
            datasource.beginTransaction();
            try {
                datasource.deleteAllMeasuresForSurvey(surveyId);

                writeStr("Count");
                line = readStrMessage();
                // After a read error readStrMessage returns an empty string, and at the end of the
                // stream it returns null. Either one makes trim or parseInt throw, which leaves
                // replaced false and rolls back the delete.
                numberOfPoints = Integer.parseInt(line.trim());

                for (int a = 0; a < numberOfPoints; a++) {
                    writeStr("Point");
                    line = readStrMessage();
                    Default.insertPointFromStringToDb(datasource, line, surveyId);
                }
                // Committed only when the link was not cancelled during the download and at least
                // one point is stored.
                replaced = manageConnection != null && !datasource.getMeasuresForSurvey(surveyId).isEmpty();
            } catch (RuntimeException ignored) {
            } finally {
                datasource.endTransaction(replaced);
            }
            datasource.close();
            // The download runs once: the link is closed after it whether or not it succeeded.
            cancel();

            if (replaced && root != null) handler.post(() -> ((Survey) root.getActivity()).afterAllPointsReplaced());
        }

        void write(byte[] bytes) {
            try {
                mmOutStream.write(bytes);
            } catch (IOException ignored) { }
        }

        private void writeStr(String s) {
            // The trailing space is overwritten with a zero byte, so "Count" goes out as six bytes
            // ending in 0.
            byte[] buff = (s + " ").getBytes();
            buff[buff.length - 1] = (byte) 0;
            this.write(buff);
        }

        private String readStrMessage() {
            String message = "";

            // One reader serves the whole download, so bytes it buffers ahead are kept.
            if (br == null) br = new BufferedReader(new InputStreamReader(mmInStream));
            try {
                message = br.readLine();
            } catch (IOException ignored) {
                if (manageConnection != null) cancel();
            }

            return message;
        }

        public void cancel() {
            if (root != null) handler.post(() -> {
                root.showMessage(R.string.connection_lost);
                root.changeBtStatusToDisconnected();
            });
            // Cleared before the streams close. The read that then fails sees null, so it neither
            // cancels again nor starts a reconnect.
            manageConnection = null;
            try {
                mmInStream.close();
            } catch (IOException ignored) {
            }
            try {
                mmOutStream.close();
            } catch (IOException ignored) {
            }
            try {
                mmSocket.close();
            } catch (IOException ignored) {
            }
        }
    }


    private void calculateMeasurements(int dist, int azim, int incl, int roll, long surveyId) {
        SurveyI surveyInterface = (SurveyI) getActivity();
        // The active point is the station that new readings attach to.
        MeasurePoint basePoint = surveyInterface.getPointsList().getPoint(surveyInterface.getActivePointUid());

        double d, a, i, r; // distance, azimuth, inclination, roll

        // Distance comes in thousandths, and angles use 2^15 per 180 degrees. For example, azim
        // 16384 gives 90.
        d = ((double) dist) / 1000;
        a = ((double) azim) * 180 / Math.pow(2, 15);
        i = ((double) incl) * 180 / Math.pow(2, 15);
        // Inclinations above 180 wrap to negative values, so raw 49152 gives 270 and then -90.
        if (i > 180) i = i - 360;
        // Roll uses 2^7 per 180 degrees, so 64 gives 90.
        r = ((double) roll) * 180 / Math.pow(2, 7);

        MeasureData md = new MeasureData();
        md.setData(d, a, i, r);
        MeasurePoint curPoint = new MeasurePoint(md);

        // With reverseOrder off, readings hang under the active point's predecessor when it has
        // one.
        MeasurePoint parent = (reverseOrder || basePoint.getPrev() == null) ? basePoint : basePoint.getPrev();
        curPoint.setAsChildOf(parent);

        // With goNextAfter 1 the point is added later, after it becomes a shot.
        if (goNextAfter != 1) {
            surveyInterface.getPointsList().add(curPoint);
        }

        datasource.open();

        long uid = datasource.createMeasurePoint(surveyId,
                parent.getUid(),
                curPoint.getStringIdWithLabel(),
                "",
                d,
                a,
                i,
                r,
                false,
                false,
                false
        );
        curPoint.setPrefix(surveyId);
        curPoint.setUid(uid);

        boolean autoShotMade = false;
        // Needs the two previous unmerged readings. The first two readings after a shot only fill
        // the window.
        if ((goNextAfter == 3) && (prev != null && prevPrev != null)) {
            MeasureData data[] = {prevPrev.getMeasureData(), prev.getMeasureData(), curPoint.getMeasureData()};
            if (MeasureData.checkSame(data)) {
                // The three readings are averaged into a new station under the active point. That
                // station becomes the active point for later readings.
                MeasureData dataAveraged = MeasureData.averageShot(data);
                MeasurePoint shotPoint = new MeasurePoint(dataAveraged, reverseShots);
                shotPoint.setAsChildOf(basePoint);
                shotPoint.setShotTo(surveyInterface.getPointsList());

                surveyInterface.getPointsList().add(shotPoint);

                long shotUid = datasource.createMeasurePoint(surveyId,
                        basePoint.getUid(),
                        shotPoint.getStringIdWithLabel(),
                        "",
                        shotPoint.getDistance(),
                        shotPoint.getAzimuth(),
                        shotPoint.getInclination(),
                        0,
                        reverseShots,
                        true,
                        false
                );
                shotPoint.setUid(shotUid);
                shotPoint.setPrefix(surveyId);

                surveyInterface.setActivePointUid(shotUid);
                curPoint.setAutoShot(true);
                prev.setAutoShot(true);
                prevPrev.setAutoShot(true);
                // With reverseShots the three readings move under the new shot. With reverseOrder
                // off they move from the predecessor to the active point. Otherwise they stay
                // under the active point.
                if (reverseShots) {
                    curPoint.setAsChildOf(shotPoint);
                    prev.setAsChildOf(shotPoint);
                    prevPrev.setAsChildOf(shotPoint);
                } else if (!reverseOrder) {
                    curPoint.setAsChildOf(basePoint);
                    prev.setAsChildOf(basePoint);
                    prevPrev.setAsChildOf(basePoint);
                }
                datasource.updateMeasurePoint(curPoint);
                datasource.updateMeasurePoint(prev);
                datasource.updateMeasurePoint(prevPrev);
                // Clearing the window means the next shot needs three fresh readings.
                prev = null;
                prevPrev = null;
                if (vibrateOnAutoShot) vibrate();
                autoShotMade = true;
            }
        } else if (goNextAfter == 1) {
            // Each reading becomes a shot and the active station at once, without averaging.
            curPoint.setAsChildOf(basePoint);
            curPoint.setShotTo(surveyInterface.getPointsList());
            surveyInterface.getPointsList().add(curPoint);

            surveyInterface.setActivePointUid(uid);
            if (reverseShots) {
                curPoint.toggleReversed();
            }
            if (vibrateOnAutoShot) vibrate();
            datasource.updateMeasurePoint(curPoint);
            autoShotMade = true;
        }

        datasource.close();

        // Shifts the window: prev moves to prevPrev and the new reading becomes prev. With
        // goNextAfter 1 this step is skipped.
        if (!autoShotMade) {
            prevPrev = prev;
            prev = curPoint;
        }
    }

    private void vibrate() {
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // A 300 ms pulse.
        v.vibrate(300);
    }

    private void announceNewData(int dist, int azim, int incl, int roll, long surveyId) {
        // The points list and the activity belong to the UI thread, so the reading is handled
        // there, and only while the fragment is not destroyed.
        handler.post(() -> {
            if (root != null) {
                calculateMeasurements(dist, azim, incl, roll, surveyId);
                ((Survey) root.getActivity()).refreshData(false);
            }
        });
    }

    private void simulateNewData() {
        // Raw values follow the scale calculateMeasurements decodes. Distance goes up to 19999
        // thousandths, and azimuth and inclination stay under 359 degrees, so inclinations past
        // 180 come out negative.
        int dist = (int) Math.floor((Math.random() * 20000)),
                azim = (int) (Math.random() * 359 * Math.pow(2, 15) / 180),
                incl = (int) (Math.random() * 359 * Math.pow(2, 15) / 180),
                roll = 0;
        announceNewData(dist, azim, incl, roll, Survey.surveyId);
    }

    // BLUETOOTH EVENTS-RELATED CODE
    private static class BluetoothDeviceManagerReceiver extends BroadcastReceiver {
        private final BluetoothActivity mHandler;

        public BluetoothDeviceManagerReceiver(BluetoothActivity handler) {
            mHandler = handler;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters itself on the first selection. If a later pickBtDevice tries to
            // unregister it again, the exception is caught there.
            context.unregisterReceiver(this);
            // The picked device goes to onDevicePicked. A null device ends in startBtConnection's
            // NullPointerException catch.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            mHandler.onDevicePicked(device);
        }
    }


    // AUTO RECONNECTION CODE
    private void startAutoReconnect()
    {
        rt.startThread();
    }
    private void stopAutoReconnect()
    {
        rt.stopThread();
    }

    /**
     * startThread runs this object's run() on a new Thread kept in runner, and at most one runner
     * exists at a time. stopThread clears runner and interrupts it, which ends the loop.
     */
    public class ReconnectionThread extends Thread {
        /**
         * Volatile, since run reads it on the worker thread while startThread and stopThread
         * change it from other threads.
         */
        private volatile Thread runner;
        private final Object mPauseLock = new Object();
        /**
         * Guarded by mPauseLock.
         */
        private boolean mPaused = false;

        ReconnectionThread() {}

        synchronized void startThread(){
            if(runner == null){
                runner = new Thread(this);
                runner.start();
            }
        }

        synchronized void stopThread(){
            if(runner != null){
                Thread moribund = runner;
                runner = null;
                moribund.interrupt();
            }
        }


        @Override
        public void run() {
            super.run();
            while (Thread.currentThread() == runner) {
                try {
                    // Waits ten seconds before each attempt, including the first one after the
                    // link is lost.
                    Thread.sleep(1000 * 10);
                }
                catch (InterruptedException e){
                    e.printStackTrace();
                    // Only stopThread interrupts, so the loop ends without another attempt.
                    break;
                }

                reconnecting = true;
                // The loop pauses after scheduling each attempt. It stays paused until a failed
                // attempt calls onResume, or ends when stopThread interrupts it.
                onPause();
                // The attempt runs through startBtConnection on the UI thread, which starts a
                // ConnectThread.
                if (root != null) handler.post(() -> root.startBtConnection(mDevice));

                synchronized (mPauseLock) {
                    while (mPaused) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                            // Interrupted by stopThread. The outer loop then ends because runner
                            // is null.
                            break;
                        }
                    }
                }
            }
        }

        void onPause() {
            synchronized (mPauseLock) {
                mPaused = true;
            }
        }
        void onResume() {
            synchronized (mPauseLock) {
                mPaused = false;
                // Wakes the paused loop so it sleeps and tries again.
                mPauseLock.notifyAll();
            }
        }
    }

}

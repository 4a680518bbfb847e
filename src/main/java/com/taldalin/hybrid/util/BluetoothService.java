/*
 * Manages one outgoing RFCOMM link and reports every state change to a Handler. connect starts a
 * ConnectThread that blocks on socket.connect and then reports through connected or
 * connectionFailed. Both compare the reporting thread with mConnectThread, so an attempt
 * superseded by start, connect or stop is ignored and its socket closed. State fields are guarded
 * by the instance lock. write copies the stream under the lock and sends outside it, so a slow
 * send never blocks state changes.
 */
package com.taldalin.hybrid.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙串口（SPP）连接，用于蓝牙打印。States: 0 none, 1 listen (started, not connected), 2 connecting,
 * 3 connected. connect works on its own thread; each state change is sent to the handler as message
 * MESSAGE_STATE_CHANGE with the new state in arg1.
 */
public class BluetoothService {

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public static final int MESSAGE_STATE_CHANGE = 1;

    private static final String TAG = "BluetoothService";
    // Serial Port Profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler mHandler;
    private int mState = STATE_NONE;
    // true between start() and stop(): a dropped or failed connection goes back to listen, else to none
    private boolean started;
    /**
     * The attempt in progress, or null when idle or connected; identity with this field marks the
     * current attempt.
     */
    private ConnectThread mConnectThread;
    /**
     * The socket and stream are set together in connected and cleared together in closeSocket.
     */
    private BluetoothSocket mSocket;
    private OutputStream mOutStream;

    public BluetoothService(Context context, Handler handler) {
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * arg2 is always -1, and the new state travels in arg1.
     */
    private synchronized void setState(int state) {
        mState = state;
        if (mHandler != null) {
            mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
        }
    }

    /**
     * 启动服务：断开已有连接，等待连接。
     */
    public synchronized void start() {
        // Closing a pending attempt's socket makes its blocked connect throw. That thread is then
        // no longer mConnectThread, so its failure report is ignored.
        cancelConnect();
        closeSocket();
        started = true;
        setState(STATE_LISTEN);
    }

    /**
     * 连接设备：断开已有连接，在后台线程建立RFCOMM连接。
     */
    public synchronized void connect(BluetoothDevice device) {
        cancelConnect();
        closeSocket();
        mConnectThread = new ConnectThread(device);
        // The state becomes connecting before the thread starts. The thread's reports need the
        // same lock, so they always come after this change.
        setState(STATE_CONNECTING);
        mConnectThread.start();
    }

    /**
     * 发送数据。Nothing is sent unless connected; a failed send drops the connection.
     */
    public void write(byte[] data) {
        // A concurrent stop can close the stream during a send. The IOException then goes to
        // connectionLost, which does nothing once the state has left connected.
        OutputStream out;
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            out = mOutStream;
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "write: ", e);
            connectionLost();
        }
    }

    /**
     * 停止服务：断开连接。
     */
    public synchronized void stop() {
        cancelConnect();
        closeSocket();
        started = false;
        setState(STATE_NONE);
    }

    private synchronized void connected(ConnectThread thread, BluetoothSocket socket) throws IOException {
        if (mConnectThread != thread) {
            // cancelled while connecting
            socket.close();
            return;
        }
        mConnectThread = null;
        // The stream and the state are set under the same lock, so write never sees connected
        // without a stream.
        mOutStream = socket.getOutputStream();
        mSocket = socket;
        setState(STATE_CONNECTED);
    }

    private synchronized void connectionFailed(ConnectThread thread) {
        if (mConnectThread != thread) {
            return;
        }
        mConnectThread = null;
        // Example: after start and then connect, a failure returns to listen (1); after connect
        // alone, it returns to none (0).
        setState(started ? STATE_LISTEN : STATE_NONE);
    }

    private synchronized void connectionLost() {
        // Only a live connection is torn down, so repeated write failures, or a loss after stop,
        // change nothing.
        if (mState != STATE_CONNECTED) {
            return;
        }
        closeSocket();
        setState(started ? STATE_LISTEN : STATE_NONE);
    }

    /**
     * Unsynchronized helper; every caller already holds the instance lock.
     */
    private void cancelConnect() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    private void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close: ", e);
            }
            mSocket = null;
            mOutStream = null;
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        /**
         * Volatile because cancel reads it from a thread other than the one that assigns it in
         * run.
         */
        private volatile BluetoothSocket socket;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // blocks until connected or failed
                socket.connect();
                connected(this, socket);
            } catch (Exception e) {
                // IOException, or SecurityException without the Bluetooth permission
                Log.e(TAG, "connect: ", e);
                // The failed socket is closed before the failure is reported.
                cancel();
                connectionFailed(this);
            }
        }

        /**
         * Called from another thread, closing the socket makes a blocked connect throw, which ends
         * run through the failure path.
         */
        void cancel() {
            BluetoothSocket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    Log.e(TAG, "cancel: ", e);
                }
            }
        }
    }
}

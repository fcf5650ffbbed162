package com.weltadex.juugo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.weltadex.juugo.controller.BaseGameController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices. It has a thread that listens for
 * incoming connections, a thread for connecting with a device, and a
 * thread for performing data transmissions when connected.
 */
public class BluetoothService {

    private static final String TAG = BluetoothService.class.getSimpleName();

    /**
     * Codes sent to the handler; MESSAGE_WRITE is private and is raised only by
     * ConnectedThread.write after bytes are written.
     */
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_WRITE = 10;
    /**
     * Both the listening socket and the outgoing socket use this UUID, so two devices find each
     * other only if they share it.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");
    private static final String KEY_TOAST = "toast";
    private static final String KEY_DEVICE_NAME = "device_name";
    /**
     * Name of the service record published while listening; only insecure RFCOMM is used, for both
     * listening and connecting.
     */
    private static final String NAME_INSECURE = "GameBluetoothControllerInsecure";

    // Connection states
    public static final int STATE_NONE = 0;
    /**
     * These values arrive as arg1 of MESSAGE_STATE_CHANGE, so the handler compares against them.
     */
    private static final int STATE_LISTEN = 1;
    private static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter adapter;
    private final Handler handler;
    private BaseGameController controller;
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private int state;

    public BluetoothService(BaseGameController controller, Handler handler) {
        this.controller = controller;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.state = STATE_NONE;
        this.handler = handler;
    }

    /**
     * Posts the change with arg1 set to the new state, arg2 set to -1 and no obj.
     */
    private synchronized void setState(int state) {
        Log.d(TAG, "setState() " + this.state + " -> " + state);
        this.state = state;

        handler.obtainMessage(BluetoothService.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Set the current state of the chat connection
     *
     * @param state An integer defining the current connection state
     */
    private synchronized void setState(int state, boolean secure) {
        // Same as setState, but msg.obj also carries whether the link came from ConnectThread
        // (true) or AcceptThread (false).
        Log.d(TAG, "setState() " + this.state + " -> " + state);
        this.state = state;

        // Give the handler the new state
        handler.obtainMessage(BluetoothService.MESSAGE_STATE_CHANGE, state, -1, secure).sendToTarget();
    }

    /**
     * Return the current connection state.
     */
    public synchronized int getState() {
        return state;
    }

    /**
     * Returns to listening. Any outgoing attempt or live link is dropped, while an existing
     * AcceptThread is kept and a new one is created only if none exists.
     */
    public synchronized void start() {
        Log.d(TAG, "start");

        // Cancel any thread attempting to make a connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any connectedThread
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // State is set before the accept thread starts, so its loop sees LISTEN rather than
        // CONNECTED.
        setState(STATE_LISTEN);

        // Start the thread to listen on a BluetoothServerSocket
        if (acceptThread == null) {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
    }

    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     *
     * @param device The BluetoothDevice to connect
     */
    public synchronized void connect(BluetoothDevice device) {
        // A pending ConnectThread is cancelled only while the state is CONNECTING. The accept
        // thread keeps listening, so an incoming link can still win.
        Log.d(TAG, "connect to: " + device);

        // Cancel any thread attempting to make a connection
        if (state == STATE_CONNECTING) {
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
        }

        // Cancel any connectedThread.
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Start the connectThread to connect with the given device
        connectThread = new ConnectThread(device);
        // The thread starts before the state is set. It cannot reach connected() early, because
        // that needs this same lock, which is held until this method returns.
        connectThread.start();

        setState(STATE_CONNECTING);
    }

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param socket The BluetoothSocket on which the connection was made
     * @param device The BluetoothDevice that has been connected
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device, final String socketType, boolean secure) {
        // Reached from AcceptThread with the lock held, or from ConnectThread on success. All
        // three threads are torn down so that only one link is ever managed.
        Log.d(TAG, "connected, Socket Type:" + socketType);

        // Cancel the connectThread if it's running
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any running connectedThread
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Cancel the accept thread because we only want to connect to one device
        if (acceptThread != null) {
            // When AcceptThread itself called this, closing its server socket makes its next
            // accept() throw. Its loop also exits once the state is CONNECTED.
            acceptThread.cancel();
            acceptThread = null;
        }

        // Start the connectedThread thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(controller, socket, socketType);
        connectedThread.start();

        // Send the name of the connected device back to the UI Activity
        Message msg = handler.obtainMessage(MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        // Payload joins three values with '-', e.g. "<name>-<address>-true".
        bundle.putString(KEY_DEVICE_NAME, device.getName() + "-" + device.getAddress() + "-" + secure);
        msg.setData(bundle);
        handler.sendMessage(msg);

        // State comes last, so the handler gets the device name before STATE_CONNECTED.
        setState(STATE_CONNECTED, secure);
    }

    /**
     * Stop all threads
     */
    public synchronized void stop() {
        // Ends in STATE_NONE with no listener; start() must be called again to accept connections.
        Log.d(TAG, "stop");

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }

        setState(STATE_NONE);

        // Also stops any device discovery still running on the adapter.
        adapter.cancelDiscovery();
    }

    /**
     * Write to the connectedThread in an unsynchronized manner
     *
     * @param out The bytes to write
     *
     * @see ConnectedThread#write(byte[], String)
     */
    public boolean write(byte[] out, String messageId) {
        // Returns false without writing unless the state is CONNECTED. The thread reference is
        // copied under the lock, so the blocking socket write runs without holding it.
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (state != STATE_CONNECTED) return false;
            r = connectedThread;
        }

        // Perform the write unsynchronized
        boolean status = r.write(out, messageId);

        Log.i(TAG, "---WRITE Bluetooth Message---");
        // Payload is decoded with the default charset for logging only; messageId is used only in
        // this log line.
        Log.i(TAG, "msg : " + messageId + " : " + new String(out));

        return status;
    }

    /**
     * Indicate that the connection attempt failed and notify the UI Activity.
     */
    private void connectionFailed() {
        // Only posts a toast; state is not changed and listening is not restarted.
        Message msg = handler.obtainMessage(BluetoothService.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(BluetoothService.KEY_TOAST, "Unable to connect device");
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Indicate that the connection was lost and notify the UI Activity.
     */
    private void connectionLost() {
        // Only posts a toast; state is not changed and listening is not restarted.
        Message msg = handler.obtainMessage(BluetoothService.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(BluetoothService.KEY_TOAST, "Device connection was lost");
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * This thread runs while listening for incoming connections. It behaves
     * like a server-side client. It runs until a connection is accepted
     * (or until cancelled).
     */
    private class AcceptThread extends Thread {
        // The local server socket
        private final BluetoothServerSocket serverSocket;

        /**
         * The server socket is opened when the thread object is built, before start(). A listen
         * failure is logged and leaves serverSocket null, so the thread then listens for nothing.
         */
        public AcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                tmp = adapter.listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE, SERVICE_UUID);
            } catch (IOException e) {
                Log.e(TAG, "Socket Type: " + "Insecure" + "listen() failed", e);
            }
            serverSocket = tmp;
        }

        public void run() {
            Log.d(TAG, "Socket Type: " + "Insecure" + "BEGIN mAcceptThread" + this);
            setName("AcceptThread" + "Insecure");
            BluetoothSocket socket;
            // Listen to the server socket if we're not connected
            while (serverSocket != null && state != STATE_CONNECTED) {
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    // accept() throws once cancel() closes the server socket, which ends this
                    // thread.
                    break;
                }
                // If a connection was accepted
                if (socket != null) {
                    // Locking the service makes the state check and connected() one step with
                    // respect to connect(), stop() and ConnectThread.
                    synchronized (BluetoothService.this) {
                        switch (state) {
                            case STATE_LISTEN:
                            case STATE_CONNECTING:
                                // Situation normal. Start the connected thread.
                                connected(socket, socket.getRemoteDevice(), "Insecure", false);
                                break;

                            case STATE_NONE:
                            case STATE_CONNECTED:
                                // Either not ready or already connected. Terminate new socket.
                                try {
                                    socket.close();
                                } catch (IOException e) {
                                    Log.e(TAG, "Could not close unwanted socket", e);
                                }
                                break;
                        }
                    }
                }
            }
            Log.i(TAG, "END mAcceptThread, socket Type: " + "Insecure");
        }

        public void cancel() {
            Log.w(TAG, "Socket Type" + "Insecure" + "cancel " + this);
            if (serverSocket == null) {
                return;
            }
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Socket Type" + "Insecure" + "close() of server failed", e);
            }
        }
    }

    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private String socketType;
        private BluetoothSocket socket;

        /**
         * socketType only labels logs, the thread name and the connected() call; the socket itself
         * is insecure RFCOMM.
         */
        public ConnectThread(BluetoothDevice device) {
            this.device = device;
            socketType = "Secure";

            // Get a BluetoothSocket for a connection with the given BluetoothDevice
            BluetoothSocket tmp = null;
            try {
                tmp = device.createInsecureRfcommSocketToServiceRecord(SERVICE_UUID);
            } catch (IOException e) {
                Log.e(TAG, "Socket Type: " + socketType + "create() failed", e);
            }

            this.socket = tmp;
        }

        public void run() {
            Log.i(TAG, "BEGIN mConnectThread SocketType:" + socketType);
            setName("ConnectThread" + socketType);

            // Always cancel discovery because it will slow down a connection
            adapter.cancelDiscovery();

            // Make a connection to the BluetoothSocket
            try {
                // If connecting through the service record fails, a second socket is tried through
                // reflection.
                socket.connect();
            } catch (IOException e) {

                try {

                    // Fall back to the hidden createRfcommSocket method on channel 1
                    Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                    // The reflected method connects straight to RFCOMM channel 1, without looking
                    // up SERVICE_UUID.
                    socket = (BluetoothSocket) m.invoke(device, 1);
                    socket.connect();

                } catch (IOException e2) {
                    Log.e(TAG, "unable to close() " + socketType + " socket during connection failure", e2);
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (InvocationTargetException e1) {
                    e1.printStackTrace();
                } catch (NoSuchMethodException e1) {
                    e1.printStackTrace();
                }
                if (!socket.isConnected()) {
                    connectionFailed();
                    return;
                }
            }

            // Reset the ConnectThread because we're done
            synchronized (BluetoothService.this) {
                // Cleared under the lock before connected(), so that connected() does not cancel
                // this thread and close the socket it is about to hand over.
                connectThread = null;
            }

            // Start the connected thread
            connected(socket, device, socketType, true);
        }

        /**
         * Closing the socket makes a blocking connect() in run() throw.
         */
        public void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect " + socketType + " socket failed", e);
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        /**
         * Controller is held weakly; once it has been collected, incoming data is still read but
         * dropped.
         */
        private WeakReference<BaseGameController> controllerRef;

        public ConnectedThread(BaseGameController controller, BluetoothSocket socket, String socketType) {
            Log.d(TAG, "create ConnectedThread: " + socketType);
            this.controllerRef = new WeakReference<BaseGameController>(controller);
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }

            this.inputStream = tmpIn;
            this.outputStream = tmpOut;
        }

        public void run() {
            Log.i(TAG, "BEGIN mConnectedThread");
            // Parsing works per read of up to 1024 bytes; '#'-separated parts are not joined
            // across reads.
            byte[] buffer = new byte[1024];
            int bytes;

            // Keep listening to the InputStream while connected
            while (true) {
                try {
                    BaseGameController controller = controllerRef.get();
                    // Read from the InputStream
                    bytes = inputStream.read(buffer);
                    String readMessage = new String(buffer, 0, bytes).trim();

                    // Pass each '#'-separated message to the controller
                    String[] messages = readMessage.split("#");
                    for (String message : messages) {
                        if (controller != null) {
                            controller.handleMessage(message.trim());
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "+++ Disconnected", e);
                    // Any IOException, including one caused by cancel() closing the streams, ends
                    // the loop and raises the "connection was lost" toast.
                    connectionLost();
                    break;
                }
            }
        }

        /**
         * Write to the connected OutStream.
         *
         * @param buffer The bytes to write
         */
        public boolean write(byte[] buffer, String messages) {
            // Returns false only on IOException.
            boolean status = true;
            try {
                outputStream.write(buffer);

                // Share the sent message back to the handler
                handler.obtainMessage(MESSAGE_WRITE, -1, -1, buffer).sendToTarget();

            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
                status = false;
            }
            return status;
        }

        /**
         * Closes the input stream, then the output stream, then the socket. If one close throws,
         * the later ones are skipped.
         */
        public void cancel() {
            try {
                inputStream.close();
                outputStream.close();
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }
}

/*
 * Opens an RFCOMM client socket to the address saved by BtListActivity and starts a ReceiveThread
 * on it to deliver incoming bytes; outgoing bytes go straight to the socket's output stream. Until
 * connect succeeds, receiveThread stays null, so getReceiveThread returns null and callers cannot
 * yet register a DataListener. Callers set their listener on the thread that getReceiveThread
 * returns.
 */
package net.galvitec.btcontrol703.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.galvitec.btcontrol703.BtListActivity;

import java.io.IOException;
import java.util.UUID;

/**
 * The link to the unit: an RFCOMM socket to the device picked in BtListActivity.
 */
public class BtConnection {

    /**
     * The Serial Port Profile service UUID, so the socket reaches the device's serial port
     * service.
     */
    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final SharedPreferences pref;
    private BluetoothSocket socket;
    private ReceiveThread receiveThread;

    public BtConnection(Context context) {
        pref = context.getSharedPreferences(BtListActivity.PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reads the address when called, since the device may be picked after construction. With no
     * address, or a failed connect, it stays disconnected.
     */
    @SuppressLint("MissingPermission")
    public void connect() {
        // A missing address ends the call at once, with socket left null.
        String mac = pref.getString(BtListActivity.MAC_KEY, "");
        if (mac.isEmpty()) {
            return;
        }
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                    .createRfcommSocketToServiceRecord(SERIAL_UUID);
            // Blocks the calling thread until the link is up or fails. On failure, socket is
            // already set but unconnected, so isBluetoothConnected is false and no receive thread
            // is started.
            socket.connect();
            // Reached only after a successful connect, so a ReceiveThread exists only for a socket
            // that has linked.
            receiveThread = new ReceiveThread(socket);
            receiveThread.start();
        } catch (IOException e) {
            Log.d("BtConnection", "Connect failed: " + e.getMessage());
        }
    }

    public boolean isBluetoothConnected() {
        // False before connect, after a failed connect and after disconnect, since a closed socket
        // reports not connected.
        return socket != null && socket.isConnected();
    }

    public BluetoothSocket getSocket() {
        return socket;
    }

    public ReceiveThread getReceiveThread() {
        return receiveThread;
    }

    public void sendBytes(byte[] bytes) {
        if (socket == null) {
            return;
        }
        try {
            // A write error, such as on a closed link, is only logged, so the caller gets no sign
            // that the bytes were not sent.
            socket.getOutputStream().write(bytes);
        } catch (IOException e) {
            Log.d("BtConnection", "Send failed: " + e.getMessage());
        }
    }

    public void disconnect() {
        if (socket == null) {
            return;
        }
        try {
            // Closing the socket also makes ReceiveThread's blocked read throw and end its loop;
            // the socket and receiveThread fields keep their old references.
            socket.close();
        } catch (IOException e) {
            Log.d("BtConnection", "Close failed: " + e.getMessage());
        }
    }
}

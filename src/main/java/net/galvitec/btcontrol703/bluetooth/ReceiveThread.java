/*
 * Runs on its own thread, blocking on the socket's input stream and handing each chunk to the
 * current DataListener. The listener is called on this thread, not the main one. The listener may
 * be set or replaced from any thread at any time; the volatile field makes the change visible to
 * the loop.
 */
package net.galvitec.btcontrol703.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads the socket until its stream ends or fails. Each read goes to the listener in an array of
 * its own; reads that come before a listener is set are dropped.
 */
public class ReceiveThread extends Thread {

    public interface DataListener {
        void onDataReceived(int count, byte[] bytes);
    }

    private final InputStream inputStream;
    private volatile DataListener dataListener;

    public ReceiveThread(BluetoothSocket socket) throws IOException {
        inputStream = socket.getInputStream();
    }

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    @Override
    public void run() {
        // One read returns at most 1024 bytes, so a longer burst, or a frame split across reads,
        // reaches the listener over several calls. count always equals the copy's length.
        byte[] buffer = new byte[1024];
        try {
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                // Read once into a local so that a concurrent setDataListener(null) cannot clear
                // it between the check and the call.
                DataListener listener = dataListener;
                if (listener != null) {
                    listener.onDataReceived(count, Arrays.copyOf(buffer, count));
                }
            }
        } catch (IOException e) {
            Log.d("ReceiveThread", "Link closed: " + e.getMessage());
        }
    }
}

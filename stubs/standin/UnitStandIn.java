/*
 * Serves the far end of the socket the app connects to, from one thread. It collects command bytes
 * up to a carriage return and answers known commands with a settings frame built from its fields.
 * After a mode 4 command it sends a mode 9 frame about 2 s later, then restores the earlier mode.
 * While linked and not quiet, it sends a measurement frame every 50 ticks of 20 ms. The loop ends
 * on drop or when a linked socket disconnects, logging "link closed"; stop interrupts it instead.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the solar regulator and wattmeter unit, a device: it answers the app's AT commands
 * on Robolectric's shared Bluetooth socket with frames built from its own state, and sends a
 * measurement frame about once a second. One thread writes every frame, one frame a write.
 */
public class UnitStandIn {

    public static final String NAME = "Unit703";
    public static final String ADDRESS = "20:16:07:03:00:01";
    private static final int TICK_MS = 20;

    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private int mode = 3;
    private int modeBeforeCalibration;
    private int s1 = 120, s2 = 10, s3 = 20, s4 = 30, level = 50, protocol = 0, on = 1;
    private int frames;
    private volatile boolean quiet, dropped;
    private Thread thread;

    /** Pairs the unit with the phone under its name and address. */
    public static void pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    /** Powers the unit on: it waits for the app to connect, then serves the link. */
    public void start() throws IOException {
        final BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        final InputStream appIn = socket.getInputStream();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(socket, shadowOf(socket).getInputStreamFeeder(), shadowOf(socket).getOutputStreamSink(), appIn);
            }
        }, "unit");
        thread.start();
    }

    /** Stops the measurement frames; commands are still answered. */
    public void quiet() {
        quiet = true;
    }

    /** Closes the link from the unit's side. */
    public void drop() throws InterruptedException {
        dropped = true;
        thread.join();
    }

    /** Powers the unit off without closing the link: nothing is answered any more. */
    public void stop() throws InterruptedException {
        thread.interrupt();
        thread.join();
    }

    /** The commands taken ("<- ") and the answers sent ("-> ") since the last call. */
    public List<String> takeLog() {
        synchronized (log) {
            List<String> taken = new ArrayList<>(log);
            log.clear();
            return taken;
        }
    }

    /** Serves the link: out and in are the unit's ends, appIn is the end that the app reads. */
    private void serve(BluetoothSocket socket, OutputStream out, InputStream in, InputStream appIn) {
        StringBuilder command = new StringBuilder();
        boolean linked = false;
        int ticks = 0;
        int calibrationTicks = -1;
        try {
            while (!dropped && !(linked && !socket.isConnected())) {
                linked |= socket.isConnected();
                while (in.available() > 0) {
                    int c = in.read();
                    if (c == '\r') {
                        log.add("<- " + command);
                        String answer = answer(command.toString());
                        if (answer != null) {
                            send(out, appIn, answer, true);
                            if (mode == 4) {
                                calibrationTicks = 2000 / TICK_MS;
                            }
                        }
                        command.setLength(0);
                    } else if (c != 0) {
                        command.append((char) c);
                    }
                }
                if (calibrationTicks >= 0 && calibrationTicks-- == 0) {
                    mode = 9;
                    send(out, appIn, settings(), true);
                    mode = modeBeforeCalibration;
                }
                if (linked && !quiet && ++ticks % (1000 / TICK_MS) == 0) {
                    send(out, appIn, reading(), false);
                }
                Thread.sleep(TICK_MS);
            }
            log.add("link closed");
            out.close();
            in.close();
        } catch (IOException e) {
            log.add("link failed: " + e.getMessage());
        } catch (InterruptedException e) {
            log.add("powered off");
        }
    }

    /** Writes one frame, then waits up to 200 ms for the app to read it, so frames stay apart. */
    private void send(OutputStream out, InputStream appIn, String frame, boolean logged)
            throws IOException, InterruptedException {
        if (logged) {
            log.add("-> " + frame.trim());
        }
        out.write(frame.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        for (int ms = 0; ms < 200 && appIn.available() > 0; ms++) {
            Thread.sleep(1);
        }
    }

    /** The frame that answers a command, or null for none. */
    private String answer(String command) {
        try {
            if (command.equals("ATinfo")) {
                return "ATinfo\" firmware: 3.20 serial 70312345 OK\r\n";
            } else if (command.equals("ATgsets")) {
                return settings();
            } else if (command.matches("ATmode[234]")) {
                modeBeforeCalibration = mode == 4 ? modeBeforeCalibration : mode;
                mode = command.charAt(6) - '0';
                return settings();
            } else if (command.matches("AT\\d\\dpar.*")) {
                int value = Integer.parseInt(command.substring(7));
                switch (command.substring(2, 4)) {
                    case "00": s1 = (short) value; break;
                    case "01": s2 = clamp(value, 999); break;
                    case "02": s3 = clamp(value, 999); break;
                    case "03": s4 = clamp(value, 999); break;
                    case "10": level = clamp(value, 100); break;
                    case "16": protocol = clamp(value, 99); break;
                    case "17": on = clamp(value, 1); break;
                    default: return null;
                }
                return settings();
            }
        } catch (NumberFormatException e) {
            log.add("bad value");
        }
        return null;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    /** 36 bytes: mode, S1 (signed), S2, S3, S4, dimmer level, protocol, on/off. */
    private String settings() {
        return String.format(Locale.US, ">%02d;%6d;%03d;%03d;%03d;%03d;%02d;%d OK\r\n",
                mode, s1, s2, s3, s4, level, protocol, on);
    }

    /** 34 bytes: Udc, then power and Idc in hundredths, then the battery level. */
    private String reading() {
        frames++;
        int udc = 230 + frames % 3;
        int power = level * 1200 + frames % 10 * 7;
        return String.format(Locale.US, "*%6d;%08d;%08d;%03d OK\r\n",
                udc, power, power / udc, 80 + frames % 3);
    }
}

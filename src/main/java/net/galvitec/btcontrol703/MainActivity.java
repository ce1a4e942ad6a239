/*
 * Runs the control screen for a Bluetooth device that speaks a text command protocol. Each command
 * is an "AT…" string ending in a carriage return, sent as UTF-8 bytes through btConnection.
 * Replies arrive in onDataReceived and are moved to the UI thread. There they are recognised by a
 * marker plus an exact byte count, and their fixed-offset slices are stored in string fields
 * together with flags such as flagGsets, dataAvailable and infoFlag. The code that sent a command
 * does not wait for its reply: a Runnable posted 300 ms, 500 ms or 1000 ms later checks those
 * flags, and a missing settings frame triggers up to ten retries. Once connected, updateRunnable
 * ticks every 100 ms to show measurements, finish calibration and probe the socket after ten
 * seconds of silence. Controls stay disabled until a settings frame has been applied, and the
 * flags seekBarFlag, checkBoxFlag and spinnerFlag keep widget changes made by the code itself from
 * being sent back to the device.
 */
package net.galvitec.btcontrol703;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.galvitec.btcontrol703.bluetooth.BtConnection;
import net.galvitec.btcontrol703.bluetooth.ReceiveThread;
import net.galvitec.btcontrol703.sound.SoundGenerator;

/**
 * Registers as the ReceiveThread's DataListener only after a successful connect, in
 * ConnectTask.onPostExecute. Until then no reply reaches this activity.
 */
public class MainActivity extends AppCompatActivity implements ReceiveThread.DataListener {

    private TextView editText;
    private BluetoothAdapter btAdapter;
    private TextView resultTextView;
    private SharedPreferences pref;
    private BtConnection btConnection;
    private SeekBar mSeekBar;
    /**
     * The activity is constructed on the main thread, so these three no-argument Handlers run
     * their Runnables there, next to the widgets they touch. handler carries ATinfo and the mode
     * commands, handler2 the startup query and its retry check, and handler3 the 300 ms refresh
     * after a parameter write.
     */
    private final Handler handler = new Handler();
    private final Handler handler2 = new Handler();
    private final Handler handler3 = new Handler();
    /**
     * Serves as both the permission request code and the enable-Bluetooth activity request code.
     * onRequestPermissionsResult and onActivityResult each match on it.
     */
    private final int ENABLE_REQUEST = 7;
    private RadioGroup.OnCheckedChangeListener myCheckedChangeListener;
    /**
     * Stays false until the first settings frame has set the slider. Before that, slider changes
     * are not sent.
     */
    private boolean seekBarFlag = false;
    /**
     * Cleared only while showSets sets the checkbox itself, so checkWork sends nothing for that
     * change.
     */
    private boolean checkBoxFlag = true;
    /**
     * Gates sending in handleEditTextAction. Nothing in this class sets it to false.
     */
    private boolean editTextFlag1 = true;
    private int atOK =0;
    private int atOK1 =0;
    private int pulse1 =0;
    private int pulse2 =0;
    private int pulse3 =0;
    private int delay1 =0;
    private int delay2 =0;
    private int delay3 =0;
    private int freq1 =0;
    private int freq2 =0;
    private int freq3 =0;
    private int upvSet=0;
    private int k1=0;
    private int k2=0;
    private int maxReg=0;
    private int upvT=0;
    private int UbatT=0;
    private int socT=0;
    private int iChargeT=0;
    private int iDischargeT=0;
    private int invLoadT=0;
    private int pwmVal=0;
    private int dimmerVal=0;
    private int autotu=0;
    private int chS1=0;
    private int chS2=0;
    private int chS3=0;
    private int chS4=0;
    private int x1;
    private int y1;
    private int width1;
    private int height1;
    private int x2;
    private int y2;
    private int width2;
    private int height2;
    private int x3;
    private int y3;
    private int width3;
    private int height3;
    private int x4;
    private int y4;
    private int width4;
    private int height4;
    int[] location = new int[2];
    private TextView level1Text;
    private TextView level2Text;
    private TextView level3Text;
    private TextView level4Text;
    private int limitL1;
    private int limitL2;
    private int limitL3;
    private int limitL4;
    private int limitL5;
    private int limitL6;
    private int limitL8;
    /**
     * Set when an ATinfo reply is parsed. getStatWithRetry1 prints FW and SN once and clears it.
     */
    public boolean infoFlag = false;
    private String ver = "";
    private String sn = "";
    private PowerManager.WakeLock wakeLock;
    private String str0=""; private String str1=""; private String str2="";
    private String str3=""; private String str4="";
    private String str00="";private String str01="";private String str02="";private String str03="";
    private String str04="";private String str05="";private String str06="";private String str07="";
    private String str08="";private String str09="";private String str10=""; private String str11="";
    /**
     * Holds the two-character mode code from the settings frame. It is compared with "02", "03",
     * "04" and "09".
     */
    private String str0m=""; private String str12p=""; private String str13p=""; private String str14p="";
    private String str15p="";private String str16p="";
    public final String TAG = "MyLogger";

    /**
     * Raw text slices of the measurement frame. updateRunnable parses them on the UI thread.
     */
    private String str12=""; private String str22=""; private String str32=""; private String str42="";
    private String str52=""; private String str62=""; private String str72=""; private String str82="";
    private TextView lev1;
    private TextView modeSwitchText;
    // Флаг для отслеживания доступности данных
    private volatile boolean dataAvailable = false;
    /**
     * Set by 16- or 18-byte ATmode replies. Nothing in this class reads it.
     */
    private volatile boolean flagMode = false;
    /**
     * Set by every settings frame. The first delayed check to see it clears it and applies the
     * settings, so a frame is consumed only once.
     */
    private volatile boolean flagGsets = false;
    /**
     * Once a settings frame has arrived this stays true, which lets spinner changes be sent.
     */
    private volatile boolean flagGsets2 = false;
    /**
     * Consumed only by updateRunnable, and only when the frame reports mode "09", to finish
     * calibration.
     */
    private volatile boolean flagGsets3 = false;
    /**
     * Cleared while showSets selects the spinner item, so the code's own selection is not sent as
     * AT16par.
     */
    private volatile boolean spinnerFlag = false;

    private int atOK2=0;
    /**
     * Holds 2 for regulator, 3 for dimmer and 4 for calibrate, and setMode reads it. It is set to
     * 1000 after a confirmed switch, so a later setMode call sends no command.
     */
    private int mode=0;
    /**
     * Counts measurement frames shown. It reaches 2 exactly once per reset, which prints the OK
     * message once. The timeout and setProt reset it to 0.
     */
    private int ansNum = 0;
    private TextView resultTextView2;
    private boolean radioRegg = false;
    SoundGenerator soundGenerator = new SoundGenerator();
    /**
     * Runs updateRunnable on the main looper, so that Runnable may touch views directly.
     */
    private final Handler handler1 = new Handler(Looper.getMainLooper());
    /**
     * Time of the last shown measurement or the last timeout. The 10 s silence check is measured
     * from it.
     */
    private long lastUpdateTime = System.currentTimeMillis();


    /**
     * Each 100 ms tick does three jobs in turn: show a pending measurement, finish a pending
     * calibration, and check for silence.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
        long currentTime = System.currentTimeMillis();
        if (dataAvailable) {

        TextView textViewL1 = findViewById(R.id.textViewL12);
        TextView textViewL2 = findViewById(R.id.textViewL22);
        TextView textViewL3 = findViewById(R.id.textViewL32);
        TextView textViewL7 = findViewById(R.id.textViewL72);

        // The text must be an integer once spaces are removed. Parsing and reprinting drops
        // leading zeros, e.g. " 00230" becomes "230".
        textViewL1.setText(Integer.toString(Integer.parseInt(str12.trim().replace(" ",""))));

        // The values arrive in hundredths. For example "00012345" gives 123.45, and "%09.2f" pads
        // it to nine characters as "000123.45".
        textViewL2.setText(String.format(Locale.US, "%09.2f", Integer.parseInt(str22) / 100.0 ));
        textViewL3.setText(String.format(Locale.US, "%09.2f", Integer.parseInt(str32) / 100.0 ));
        textViewL7.setText(Integer.toString(Integer.parseInt(str42) ));
        ansNum++;
         if (ansNum == 2) {
                resultTextView.append("Wattmeter connection OK.\n");
                scrollText();
            }
        lastUpdateTime = currentTime;
        dataAvailable = false;
            }
        // btnCalibrate disables the controls and sends ATmode4. Calibration counts as done when a
        // settings frame reports mode "09", and the controls disabled there are enabled again.
        if (flagGsets3) {
            if (("09").equals(str0m)) {
                flagGsets3 = false;

                resultTextView.append("Calibration done! \n");
                scrollText();
                Button butCal = findViewById(R.id.CalibrateButton);
                butCal.setEnabled(true);
                Button butm1 = findViewById(R.id.radio_dim);
                butm1.setEnabled(true);
                SeekBar seekBar = findViewById(R.id.dimLevel);
                seekBar.setEnabled(true);
                Button butm2 = findViewById(R.id.radio_reg);
                butm2.setEnabled(true);
                EditText editS1 = findViewById(R.id.editTextS1);
                editS1.setEnabled(true);
                EditText editS2 = findViewById(R.id.editTextS2);
                editS2.setEnabled(true);
                EditText editS3 = findViewById(R.id.editTextS3);
                editS3.setEnabled(true);
                EditText editS4 = findViewById(R.id.editTextS4);
                editS4.setEnabled(true);
                Spinner spinner = findViewById(R.id.spinner);
                spinner.setVisibility(View.VISIBLE);
                CheckBox checkBox = findViewById(R.id.checkBox10);
                checkBox.setEnabled(true);
                // <-----------Modes enable ------
            }
        }
        // Fires after 10000 ms without a shown measurement. lastUpdateTime is then reset, so the
        // warning repeats every 10 s while the device stays silent.
        if (currentTime - lastUpdateTime > TIMEOUT_INTERVAL) {
                resultTextView.append("No data received! Check data cable or change inverter type.\n");
                scrollText();
                TextView textViewL1 = findViewById(R.id.textViewL12);
                TextView textViewL2 = findViewById(R.id.textViewL22);
                TextView textViewL3 = findViewById(R.id.textViewL32);
                TextView textViewL7 = findViewById(R.id.textViewL72);
                textViewL1.setText("0");
                textViewL2.setText("0");
                textViewL3.setText("0");
                textViewL7.setText("0");
                ansNum =0;
                lastUpdateTime = currentTime;
                try {
                    // Writing one zero byte tests the socket. An IOException stops polling and
                    // re-enables both connect buttons, so the user can reconnect.
                    OutputStream outputStream = btConnection.getSocket().getOutputStream();
                    outputStream.write(0); // connection check
                } catch (IOException e) {

                    resultTextView.append("Connection failed.\n");
                    scrollText();
                    stopHandler();
                    Button butcon = findViewById(R.id.btListButton);
                    butcon.setEnabled(true);
                    Button butcon1 = findViewById(R.id.btButton);
                    butcon1.setEnabled(true);
                    return;
                }
        }
            // Reposts itself, so it runs until a failed probe returns above or onDestroy removes it.
            handler1.postDelayed(this, 100); // Задержка 100 мс
        }
    };

    /**
     * Silence limit in milliseconds for the check in updateRunnable.
     */
    private static final int TIMEOUT_INTERVAL = 10000; // 10 seconds


    /**
     * Must run before btAdapter or btConnection is used. onCreate calls it before checking whether
     * Bluetooth is on.
     */
    private void initBt() {
        btAdapter= BluetoothAdapter.getDefaultAdapter();
        pref = getSharedPreferences("my_pref", MODE_PRIVATE);
        btConnection = new BtConnection(this);
    }

    /**
     * Asks the system to turn Bluetooth on. onActivityResult closes the activity if the user
     * refuses.
     */
    private void enableBT() {

        @SuppressLint("MissingPermission") Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // From Android 12 on, BLUETOOTH_CONNECT is asked for first; once granted, this runs again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
             ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, ENABLE_REQUEST);
             return;
        }
        startActivityForResult(enableBTIntent, ENABLE_REQUEST);

    }

    /**
     * A granted BLUETOOTH_CONNECT permission calls enableBT again, which now starts the enable
     * request. A denial does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ENABLE_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enableBT();
        }
    }

    /**
     * Opens BtListActivity. The device is chosen there, not in this activity.
     */
    public void btnScan(View view) {
        Intent theIntent = new Intent(this,
                BtListActivity.class);
        startActivity(theIntent);
    }

    /**
     * Sends ATinfo after 100 ms on handler. The reply sets ver, sn and infoFlag in onDataReceived.
     */
    public void atInfo() {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendAT(("ATinfo" + "\r"));
            }
        }, 100);

    }

    /**
     * Sends a zero-length byte array, clears the log view and hides the soft keyboard.
     */
    public void dataSend(View view) {

            String data = "";
            final byte[] b = data.getBytes(StandardCharsets.UTF_8);
            if (btConnection != null) {
                btConnection.sendBytes(b);
            }

            resultTextView.setText("");

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Steps the slider down by one, stopping at 0. setProgress does not reach onStopTrackingTouch,
     * so the value is sent here directly.
     */
    public void seekMinus(View view) {

        SeekBar seekBar2 = findViewById(R.id.dimLevel);
        int currentProgress = seekBar2.getProgress();
        if ( currentProgress >0 ) {
            seekBar2.setProgress(currentProgress - 1);
            handleSeekBarChange(seekBar2.getProgress());
        }
    }

    /**
     * Steps the slider up by one, stopping at the fixed ceiling of 100. The value is sent through
     * handleSeekBarChange.
     */
    public void seekPlus(View view) {
        SeekBar seekBar2 = findViewById(R.id.dimLevel);
        int currentProgress = seekBar2.getProgress();
        if ( currentProgress <100 ) {
            seekBar2.setProgress(currentProgress + 1);
            handleSeekBarChange(seekBar2.getProgress());
        }
    }

    /**
     * Both connect buttons are disabled so a second connect cannot start while one is pending.
     * ConnectTask re-enables them on failure, and so does the failed socket probe.
     */
    public void btnBTconnect(View view) {
//Connection to BT
        resultTextView.append("Connection to BT device...\n");
        scrollText();

        Button butcon = findViewById(R.id.btButton);
        butcon.setEnabled(false);
        Button butcon0 = findViewById(R.id.btListButton);
        butcon0.setEnabled(false);

        // Resetting the clock keeps an old timestamp from triggering the silence check as soon as
        // polling starts.
        lastUpdateTime = System.currentTimeMillis();

        new ConnectTask().execute();
    }

    /**
     * Runs connect() off the UI thread, then polls isBluetoothConnected every 100 ms for up to
     * 10000 ms. The result is the connected state at the end of that wait.
     */
    private class ConnectTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            btConnection.connect(); // Попытка подключения
            // Ждем завершения подключения
            int maxWaitTime = 10000; // Максимальное время ожидания (10 секунд)
            int waitStep = 100; // Шаг ожидания (100 миллисекунд)
            int elapsedTime = 0;
            while (!btConnection.isBluetoothConnected() && elapsedTime < maxWaitTime) {
                try {
                    Thread.sleep(waitStep);
                    elapsedTime += waitStep;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return btConnection.isBluetoothConnected();
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            // onPostExecute runs on the UI thread. Polling starts first, so the silence check also
            // covers the startup query.
            if (connected) {
                resultTextView.append("BT device connected!\n");
                scrollText();
                startHandler();
                //Read params and set modes if bt connected
                // Проверяем сокет и поток чтения
                BluetoothSocket socket = btConnection.getSocket();
                ReceiveThread receiveThread = btConnection.getReceiveThread();

                // Проверяем, готовы ли сокет и поток чтения
                if (socket != null && receiveThread != null) {
                    // Меняем слушатель для потока чтения данных
                    receiveThread.setDataListener(MainActivity.this);

                    // Starts the ATinfo/ATgsets query with 10 retries after the first try.
                    getStatWithRetry1(10);
                }

            } else {
                // The connect buttons are enabled again so the user can retry.
                resultTextView.append("BTdevice not connected!\n");
                scrollText();
                Button butcon = findViewById(R.id.btButton);
                butcon.setEnabled(true);
                Button butcon0 = findViewById(R.id.btListButton);
                butcon0.setEnabled(true);
            }
        }
    }
    /**
     * The caller supplies the trailing "\r". The string goes out as UTF-8, and nothing is sent
     * while btConnection is null.
     */
    public void sendAT(String atData)  {

            final byte[] b = atData.getBytes(StandardCharsets.UTF_8);

            if (btConnection != null) {
                btConnection.sendBytes(b);
            }

    }

    /**
     * Sends only in onStopTrackingTouch, so one drag produces one AT10par command rather than one
     * for each step.
     */
    public void seekListener() {

    // Получаем ссылку на SeekBar
    SeekBar seekBar2 = findViewById(R.id.dimLevel);

    // Устанавливаем слушатель событий для SeekBar
    seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Обработка окончания перетаскивания SeekBar
            handleSeekBarChange(seekBar.getProgress());
        }
    });
}

    /**
     * For example, progress 45 gives "AT10par45\r". The 300 ms check then applies a settings frame
     * if one came back.
     */
    private void handleSeekBarChange(int newValue){

        if (seekBarFlag) {

            String cmd10value = "AT10par" + newValue + "\r";
            sendAT(cmd10value);

            handler3.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (flagGsets) {
                        flagGsets = false;
                        showSets();
                    }
                }
            }, 300);
        }

    }

    /**
     * Resets lastUpdateTime so the 10 s silence window starts at this call, then schedules the
     * first tick after 100 ms.
     */
    public void startHandler() {
        lastUpdateTime = System.currentTimeMillis();
        handler1.postDelayed(updateRunnable, 100);
    }

    public void stopHandler() {
        handler1.removeCallbacks(updateRunnable);
    }

    /**
     * Only finishes the activity. onDestroy then cancels the pending work and disconnects.
     */
    public void btnClose(View view) {

                    finish();

    }

    /**
     * Disconnects before finishing, and onDestroy then calls disconnect once more.
     */
    @Override
    public void onBackPressed() {
        // Отключение от Bluetooth
        btConnection.disconnect();

        // Закрытие активности
        finish();
    }

    /**
     * Sends ATinfo at 0 ms and ATgsets at 100 ms, then checks flagGsets at 1000 ms. Starting from
     * 10, a failed check prints "Reconnection 1" through "Reconnection 10" and calls itself with
     * one less each time. After 11 rounds, about 11 s, it prints "Connection failed."
     */
    public void getStatWithRetry1 (int retryAttempts) {

        String getCommand1 = "ATinfo\r";
        String getCommand2 = "ATgsets\r";
        // Clears any stale flag, so only a settings frame that arrives after these commands
        // counts.
        flagGsets = false;
        Button butCal = findViewById(R.id.CalibrateButton);
        butCal.setEnabled(true);
        String commands[] = { getCommand1, getCommand2 };

        for (int i = 0; i < 2; i++) {
            final  String command = commands[i];
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendAT(command);
                }
            }, i * 100);
        }

        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (flagGsets) {
                    flagGsets = false;
                    RadioGroup radioGroup1 = findViewById(R.id.radioGroup);
                    Button butm1 = findViewById(R.id.radio_dim);
                    butm1.setEnabled(true);
                    Button butm2 = findViewById(R.id.radio_reg);
                    butm2.setEnabled(true);
                    showSets();
                    if (infoFlag) {
                        infoFlag = false;

                        resultTextView.append("FW:" + ver + "\n");
                        resultTextView.append("SN:" + sn + "\n");

                        scrollText();
                    }


                    // Sets the radio button and enables the controls that match the reported mode.
                    // Any code other than "03" or "02" leaves the mode controls untouched.
                    if (("03").equals(str0m)) {
                        radioGroup1.check(R.id.radio_dim);
                        dimAct();
                        radioRegg = false;

                        resultTextView.append("Current Mode: Dimmer \n");

                        scrollText();
                    } else if (("02").equals(str0m)) {
                        radioGroup1.check(R.id.radio_reg);
                        regAct();
                        radioRegg = true;

                        resultTextView.append("Current Mode: Regulator\n");

                        scrollText();
                    } else {

                        resultTextView.append("Your Device works in Dumb Mode. Please check jumpers.\n");

                        scrollText();
                    }

                    // <-----------Modes setup  ------
                    seekBarFlag = false;
                    SeekBar seekBar = findViewById(R.id.dimLevel);

                    // str10 is three characters, e.g. "045", which gives progress 45. seekBarFlag
                    // turns true only after this, and from then on slider changes are sent.
                    seekBar.setProgress(Integer.parseInt(str10));
                    seekBarFlag = true;
                    // The listener is attached only here, after radioGroup1.check. If it were
                    // attached earlier, that check would fire setMode and send an ATmode command
                    // back to the device.
                    radioGroup1.setOnCheckedChangeListener(myCheckedChangeListener);

                } else {
                    if (retryAttempts > 0) {

                        resultTextView.append(" Reconnection " + Integer.toString(11 - retryAttempts) + "\n");
                        // Повторяем попытку получения данных, если количество попыток не исчерпано
                        getStatWithRetry1(retryAttempts - 1);
                    } else {
                        resultTextView.append(" Connection failed.\n");
                    }
                }
            }
        }, 1000);
    }

    /**
     * Sends ATmode4 through setMode and disables every control. updateRunnable enables them again
     * when the frame reports mode "09".
     */
    public void btnCalibrate(View view) {
        mode=4;
        // Дизейбл всех кнопок
        Button butCal = findViewById(R.id.CalibrateButton);
        butCal.setEnabled(false);
        setMode(10);
        Button butm1 = findViewById(R.id.radio_dim);
        butm1.setEnabled(false);
        SeekBar seekBar = findViewById(R.id.dimLevel);
        seekBar.setEnabled(false);
        Button butm2 = findViewById(R.id.radio_reg);
        butm2.setEnabled(false);
        EditText editS1 = findViewById(R.id.editTextS1);
        editS1.setEnabled(false);
        EditText editS2 = findViewById(R.id.editTextS2);
        editS2.setEnabled(false);
        EditText editS3 = findViewById(R.id.editTextS3);
        editS3.setEnabled(false);
        EditText editS4 = findViewById(R.id.editTextS4);
        editS4.setEnabled(false);
        Button butm3 = findViewById(R.id.button_decrease);
        butm3.setEnabled(false);
        Button butm4 = findViewById(R.id.button_increase);
        butm4.setEnabled(false);
        Spinner spinner = findViewById(R.id.spinner);
        spinner.setVisibility(View.INVISIBLE);
        CheckBox checkBox = findViewById(R.id.checkBox10);
        checkBox.setEnabled(false);

    }

    /**
     * For modes 2, 3 and 4, lim is 1: the command goes out at 0 ms and flagGsets is checked at 500
     * ms. Any other mode gives lim 0, so nothing is sent and the check runs at once. Retries
     * resend the same command because mode keeps its value until success, and they print
     * "Reconnection 1" through "Reconnection 10" before failing.
     */
    public void setMode(int retryAttempts) {

        String setCommand1 = "ATmode2\r"; //regulator
        String setCommand2 = "ATmode3\r"; //dimmer
        String setCommand3 = "ATmode4\r"; //calibrate
        atOK2=0;
        int lim = 0;
                if (mode==2) {
                    lim=1;
                }
                if (mode==3) {
                    lim=1;
                }
                if (mode==4) {
                    lim=1;
                }
                // Cleared before sending, so only a settings frame that answers this command
                // counts.
                flagGsets = false;

        for (int i = 0; i < lim; i++) {
            if (mode == 2) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendAT(setCommand1);
                    }
                }, i*50);
            } else if (mode == 3) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendAT(setCommand2);
                    }
                }, i*50);
            } else if (mode == 4) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendAT(setCommand3);
                    }
                }, i*50);
            }
        }
                handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                            if (flagGsets) {
                                flagGsets = false;
                                RadioGroup radioGroup1 = findViewById(R.id.radioGroup);

                                Button butm1 = findViewById(R.id.radio_dim);
                                butm1.setEnabled(true);
                                Button butm2 = findViewById(R.id.radio_reg);
                                butm2.setEnabled(true);

                                // In mode "04" both mode buttons stay disabled until calibration
                                // finishes.
                                if (("04").equals(str0m)) {
                                    butm1.setEnabled(false);
                                    butm2.setEnabled(false);
                                }


                                showSets();

                                if (("03").equals(str0m)) {
                                    dimAct();
                                }
                                if (("02").equals(str0m)) {
                                    regAct();
                                }



                                if (mode == 3) {

                                    resultTextView.append("Mode Dimmer set \n");

                                } else if (mode == 2) {

                                    resultTextView.append("Mode Regulator set \n");

                                } else if (mode == 4) {

                                    resultTextView.append("System calibration...\n");

                                } else {

                                    resultTextView.append("Your Device works in Dumb Mode. Please check jumpers.\n");

                                }

                                scrollText();
                            // Setting 1000 means a later setMode call, made without a new mode,
                            // sends no command.
                            mode = 1000;

                            } else {
                                if (retryAttempts > 0) {

                                    resultTextView.append(" Reconnection " + Integer.toString (11-retryAttempts) + "\n");
                                    // Повторяем попытку получения данных, если количество попыток не исчерпано
                                    setMode(retryAttempts - 1);
                                } else {
                                    resultTextView.append(" Connection failed.\n");
                                }
                            }
                }
            }, lim*500);

        }


    /**
     * Copies the stored settings into the widgets. Each source string must parse as an integer,
     * and str00 is trimmed and stripped of spaces first. str05 turns the checkbox on when it is
     * nonzero.
     */
    public void showSets() {

        TextView textViewDim = findViewById(R.id.editTextDim);
        EditText S1 = findViewById(R.id.editTextS1);
        EditText S2 = findViewById(R.id.editTextS2);
        EditText S3 = findViewById(R.id.editTextS3);
        EditText S4 = findViewById(R.id.editTextS4);

        CheckBox chBox = findViewById(R.id.checkBox10);
        textViewDim.setText(Integer.toString(Integer.parseInt(str10)));
        S1.setText(Integer.toString(Integer.parseInt(str00.trim().replace(" ",""))));
        S2.setText(Integer.toString(Integer.parseInt(str01)));
        S3.setText(Integer.toString(Integer.parseInt(str02)));
        S4.setText(Integer.toString(Integer.parseInt(str03)));
        int work = Integer.parseInt(str05);
        // Флаг снимается, чтобы setChecked не отправлял команду на устройство
        checkBoxFlag = false;
        if (work != 0 ) { chBox.setChecked(true);} else {chBox.setChecked(false); }
        checkBoxFlag = true;

        spinnerFlag = false;
        Spinner spinner = findViewById(R.id.spinner);
        spinner.setVisibility(View.VISIBLE);
        // The spinner index from the frame is applied only if it lies between 0 and the adapter's
        // item count minus one. Otherwise the current selection stays.
        int prt = Integer.parseInt(str16p);
        if (prt >= 0 && prt <= spinner.getAdapter().getCount()-1) {
            spinner.setSelection(prt);
        }

        Log.d(TAG, "Prpt=" + Integer.toString(prt));
        spinnerFlag = true;

    }

    /**
     * Dimmer mode enables the slider and the step buttons and disables the four setting fields and
     * the checkbox. regAct does the reverse.
     */
    public void dimAct() {

        Button butm1 = findViewById(R.id.radio_dim);
        butm1.setEnabled(true);
        SeekBar seekBar = findViewById(R.id.dimLevel);
        seekBar.setEnabled(true);
        TextView dimText = findViewById(R.id.editTextDim);
        dimText.setEnabled(true);
        Button butm2 = findViewById(R.id.radio_reg);
        butm2.setEnabled(true);
        EditText editS1 = findViewById(R.id.editTextS1);
        editS1.setEnabled(false);
        EditText editS2 = findViewById(R.id.editTextS2);
        editS2.setEnabled(false);
        EditText editS3 = findViewById(R.id.editTextS3);
        editS3.setEnabled(false);
        EditText editS4 = findViewById(R.id.editTextS4);
        editS4.setEnabled(false);
        CheckBox checkBox = findViewById(R.id.checkBox10);
        checkBox.setEnabled(false);
        Button butm3 = findViewById(R.id.button_decrease);
        butm3.setEnabled(true);
        Button butm4 = findViewById(R.id.button_increase);
        butm4.setEnabled(true);


    }
    public void regAct() {

        Button butm1 = findViewById(R.id.radio_dim);
        butm1.setEnabled(true);
        SeekBar seekBar = findViewById(R.id.dimLevel);
        seekBar.setEnabled(false);
        TextView dimText = findViewById(R.id.editTextDim);
        dimText.setEnabled(false);
        Button butm2 = findViewById(R.id.radio_reg);
        butm2.setEnabled(true);
        EditText editS1 = findViewById(R.id.editTextS1);
        editS1.setEnabled(true);
        EditText editS2 = findViewById(R.id.editTextS2);
        editS2.setEnabled(true);
        EditText editS3 = findViewById(R.id.editTextS3);
        editS3.setEnabled(true);
        EditText editS4 = findViewById(R.id.editTextS4);
        editS4.setEnabled(true);
        CheckBox checkBox = findViewById(R.id.checkBox10);
        checkBox.setEnabled(true);
        Button butm3 = findViewById(R.id.button_decrease);
        butm3.setEnabled(false);
        Button butm4 = findViewById(R.id.button_increase);
        butm4.setEnabled(false);

    }

    /**
     * Only builds the radio listener. getStatWithRetry1 attaches it after the initial mode has
     * been shown.
     */
    public void setupRG() { // мои процедуры
        // <-----------Modes setup RG------
        myCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // mode is set before setMode because setMode reads the field to pick its command.
                if (checkedId == R.id.radio_dim) {
                    mode = 3;
                    setMode(10);
                    radioRegg = false;

                }
                if (checkedId == R.id.radio_reg)  {
                    mode = 2;
                    setMode(10);
                    radioRegg = true;
                }

            }
        };


    }

//Checkbox listeners
    public void checkListeners() {

        //on-off
        CheckBox cBox = findViewById(R.id.checkBox10);
        // Fires for user taps and for setChecked calls alike. checkWork uses checkBoxFlag to tell
        // the two apart.
        cBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkWork();
            }
        });
    }

    /**
     * A checked box sends "AT17par1\r" and an unchecked one sends "AT17par0\r". Settings that come
     * back within 300 ms are shown.
     */
    public void checkWork() {
        CheckBox cBox = findViewById(R.id.checkBox10);
        int iWork;
        if (cBox.isChecked()) {iWork=1;} else {iWork=0;};
        if (checkBoxFlag) {

            String cmd17value = "AT17par" + Integer.toString(iWork) + "\r";
            sendAT(cmd17value);
            handler3.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (flagGsets) {
                        flagGsets = false;
                        showSets();
                    }
                }
            }, 300);
        }
    }

//set parameters by EditText
    public void editListeners() {
        EditText S1 = findViewById(R.id.editTextS1);
        EditText S2 = findViewById(R.id.editTextS2);
        EditText S3 = findViewById(R.id.editTextS3);
        EditText S4 = findViewById(R.id.editTextS4);
        // The tags identify the field in the shared editor listener, which reads them back with
        // v.getTag.
        S1.setTag(1);// для первого
        S2.setTag(2);// для второго
        S3.setTag(3);// для третьего
        S4.setTag(4);// для четвертого

        setEditorActionListener(S1);
        setEditorActionListener(S2);
        setEditorActionListener(S3);
        setEditorActionListener(S4);
    }

    private void setEditorActionListener(final EditText editText) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the Done action or to an Enter key press on key down. Returning true
                // consumes the event, and any other action falls through.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                    int editTextIndex = (int) v.getTag(); // Получаем индекс из тега
                    handleEditTextAction(editTextIndex);

                    return true;
                }
                return false;
            }
        });
    }

    /**
     * S1 must hold an integer, or nothing is sent. S2 to S4 are sent exactly as typed.
     */
    private void handleEditTextAction(int editTextIndex) {
        EditText S1 = findViewById(R.id.editTextS1);
        EditText S2 = findViewById(R.id.editTextS2);
        EditText S3 = findViewById(R.id.editTextS3);
        EditText S4 = findViewById(R.id.editTextS4);

        int newVolt;
        String cmd = "";

        switch (editTextIndex) {
            case 1:
                try {
                    newVolt = Integer.parseInt(S1.getText().toString().trim());
                } catch (NumberFormatException e) {
                    return;
                }
                // Clamps to the signed 16-bit range, e.g. 40000 becomes 32767.
                if (newVolt<-32768) {newVolt=-32768;}
                if (newVolt>32767) {newVolt=32767;}
                // Sends the two's-complement bit pattern as an unsigned number, e.g. -5 becomes
                // 65531 and the command is "AT00par65531\r".
                int uintVal1 = newVolt & 0xFFFF; // Преобразуем int в uint16
                cmd = "AT00par" + String.valueOf(uintVal1) + "\r";
                break;
            case 2:
                cmd = "AT01par" + S2.getText().toString() + "\r";
                break;
            case 3:
                cmd = "AT02par" + S3.getText().toString() + "\r";
                break;
            case 4:
                cmd = "AT03par" + S4.getText().toString() + "\r";
                break;
                default:
        }

        if (editTextFlag1) {

            sendAT(cmd);
            handler3.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (flagGsets) {
                        flagGsets = false;
                        showSets();
                    }
                }
            }, 300);
        }

    }

    /**
     * Sends only after a settings frame has been seen and outside showSets' own selection. Without
     * these checks, the initial selection made when the adapter is set would be sent too.
     */
    public void spinListener() {

        Spinner spinner = findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (flagGsets2 && spinnerFlag) {

                    setProt();

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Sends the selected position as "AT16par<n>\r". Resetting ansNum makes the OK message appear
     * again after two more measurement frames, and position 1 disables the L31/L32 readout.
     */
    public void setProt() {
        Spinner spinner = findViewById(R.id.spinner);
        int op = spinner.getSelectedItemPosition();
        String prtStr = "AT16par" + String.valueOf(op) + "\r";
        sendAT(prtStr);
        ansNum=0;
        TextView textViewL31 = findViewById(R.id.textViewL31);
        TextView textViewL32 = findViewById(R.id.textViewL32);
        if ( op == 0) {textViewL31.setEnabled(true); textViewL32.setEnabled(true); };
        if ( op == 1) {textViewL31.setEnabled(false); textViewL32.setEnabled(false); };
        if ( op == 2) {textViewL31.setEnabled(true); textViewL32.setEnabled(true); };
    }

    // BT Receiver and ...

    @Override
    public void onDataReceived(final int count, final byte[] bytes) {
        // Decoded on the receive thread. All parsing happens in the Runnable, so the string fields
        // are written and read only on the UI thread.
        final String msg = new String(bytes, StandardCharsets.UTF_8);

        runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, Integer.toString(count) + msg);

                // Every check below is independent, so one chunk can match several markers. A
                // match needs the marker text and the exact byte count.
                if (msg.indexOf("ATmode" + "\"")!=-1 && count==16) {
                    str0m = new String(bytes, 13, 1);
                    atOK++;
                }
                // The length taken is count minus 17. For the three accepted values that gives
                // 0, 1 or 2 characters.
                if (msg.indexOf("AT00par" + "\"")!=-1 && (count==17 || count==18 || count==19)) {
                    str00 = new String(bytes, 13, (count-17));
                    atOK++;
                }
                if (msg.indexOf("AT01par" + "\"")!=-1 && (count==17 || count==18 || count==19)) {
                    str01 = new String(bytes, 13, 1);
                    atOK++;
                }
                if (msg.indexOf("AT02par" + "\"")!=-1 && (count==17 || count==18 || count==19)) {
                    str02 = new String(bytes, 13, 1);
                    atOK++;
                }
                if (msg.indexOf("AT03par" + "\"")!=-1 && (count==17 || count==18 || count==19)) {
                    str03 = new String(bytes, 13, 1);
                    atOK++;
                }
                if (msg.indexOf("AT04par" + "\"")!=-1 && (count==17 || count==18 || count==19)) {
                    str04 = new String(bytes, 13, 1);
                    atOK++;
                }
                if (msg.indexOf("AT05par" + "\"")!=-1 && (count==17 || count==18 || count==19)) {
                    str05 = new String(bytes, 13, 1);
                    atOK++;
                }
                if (msg.indexOf("AT06par" + "\"")!=-1 && (count==17 || count==18 || count==19)) {
                    str06 = new String(bytes, 13, 1);
                    atOK++;
                }
                if (msg.indexOf("AT07par" + "\"")!=-1 && (count==17 || count==18 || count==19)) {
                    str07 = new String(bytes, 13, 1);
                    atOK++;
                }
                if (msg.indexOf("AT08par" + "\"")!=-1 && (count==17 || count==18 || count==19)) {
                    str08 = new String(bytes, 13, 1);
                    atOK++;
                }
                if (msg.indexOf("AT09par" + "\"")!=-1 && (count==17 || count==18 || count==19)) {
                    str09 = new String(bytes, 17, 1);
                    atOK++;
                }
                if (msg.indexOf("AT10par" + "\"")!=-1 && (count==17 || count==18 || count==19)) {
                    str10 = new String(bytes, 13, 1);
                    atOK++;
                }

                // Settings frame. It is sliced only when count is 36, at fixed offsets. Bytes
                // 0, 3, 10, 14, 18, 22, 26 and 29 are skipped as separators. If the fields move,
                // every offset here has to move with them. A shorter byte array makes the String
                // constructor throw.
                if (msg.indexOf(">")!=-1 && count==36) {

                    str0m = new String(bytes, 1, 2);
                    str00 = new String(bytes, 4, 6);
                    str01 = new String(bytes, 11, 3);
                    str02 = new String(bytes, 15, 3);
                    str03 = new String(bytes, 19, 3);
                    str10 = new String(bytes, 23, 3);
                    str16p = new String(bytes, 27, 2);
                    str05 = new String(bytes, 30, 1);

                    atOK1++; atOK2++;
                    // All three flags are raised together, and each consumer clears only its own.
                    flagGsets = true;
                    flagGsets2 = true;
                    flagGsets3 = true;

                }

                // This reply only advances the counters.
                if (msg.indexOf("ATtrans" + "\"")!=-1) {
                    atOK1++; atOK2++;
                }

                // Measurement frame. It is sliced only when count is 34, skipping bytes 0, 7,
                // 16 and 25. Note that str32 comes before str22 in the buffer. The strings are
                // only stored here; updateRunnable parses and shows them on its next 100 ms tick.
                if (msg.indexOf("*")!=-1 && count==34)
                {
                    str12 = new String(bytes, 1, 6); // double Udc
                    str32 = new String(bytes, 8, 8); // double Ph
                    str22 = new String(bytes, 17, 8); // double Idc
                    str42 = new String(bytes, 26, 3); // int battLev
                    dataAvailable = true;

                }

                // These are matched without the trailing quote, and only at exactly 18 bytes.
                if (msg.indexOf("ATmode2")!=-1 && count==18) {
                    atOK2++;
                    flagMode = true;
                }

                if (msg.indexOf("ATmode3")!=-1 && count==18) {
                    atOK2++;
                    flagMode = true;
                }

                // AT12par to AT14par replies fill the same fields as AT00par to AT02par, and
                // AT15par fills str08.
                if (msg.indexOf("AT12par" + "\"")!=-1 && (count==17 || count==18 || count==19)) {
                    str00 = new String(bytes, 13, (count-17));
                    atOK++;
                }
                if (msg.indexOf("AT13par" + "\"")!=-1 && (count==17 || count==18 || count==19)) {
                    str01 = new String(bytes, 13, 1);
                    atOK++;
                }
                if (msg.indexOf("AT14par" + "\"")!=-1 && (count==17 || count==18 || count==19)) {
                    str02 = new String(bytes, 13, 1);
                    atOK++;
                }
                if (msg.indexOf("AT15par" + "\"")!=-1 && (count==17 || count==18 || count==19)) {
                    str08 = new String(bytes, 13, 1);
                    atOK++;

                }

                // Only a 43-byte reply is sliced: 4 characters of ver at offset 18 and 8
                // characters of sn at offset 30. getStatWithRetry1 prints them when a settings
                // frame is also present.
                if (msg.indexOf("ATinfo" + "\"")!=-1 && count==43) {
                    ver = new String(bytes, 18, 4);
                    sn = new String(bytes, 30, 8);
                    infoFlag = true;
                    Log.d(TAG,"infoFlags=" + Boolean.toString(infoFlag));
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the user refuses to turn Bluetooth on, the activity closes.
        if (requestCode == ENABLE_REQUEST && resultCode != RESULT_OK) {
                finish();


        }
    }

    /**
     * Scrolls so the last line shows with one spare line below. For example, 20 lines of 40 px in
     * a 400 px view give 760, which exceeds 400, so it scrolls to 760 - 400 + 40 = 400.
     */
    public void scrollText() {
        int scrollAmount = (resultTextView.getLineCount() - 1) * resultTextView.getLineHeight();
        int scrollAmount1 = resultTextView.getLineHeight();
        if (scrollAmount > resultTextView.getHeight())
            resultTextView.scrollTo(0, scrollAmount - resultTextView.getHeight() + scrollAmount1);
    }
    /**
     * Same as scrollText but without the spare line. The same numbers give 360.
     */
    public void scrollText1() {
        int scrollAmount = (resultTextView.getLineCount() - 1) * resultTextView.getLineHeight();

        if (scrollAmount > resultTextView.getHeight())
            resultTextView.scrollTo(0, scrollAmount - resultTextView.getHeight());
    }

    @Override
    protected void onDestroy(){
        // Pending retries, refreshes and polling are cancelled so none of them touches views after
        // the activity is gone.
        super.onDestroy();
        // Removes the polling and every retry and refresh still pending, then closes the link.
        handler.removeCallbacksAndMessages(null);
        handler1.removeCallbacks(updateRunnable);
        handler2.removeCallbacksAndMessages(null);
        handler3.removeCallbacksAndMessages(null);
        btConnection.disconnect();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces the light theme whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_main);

        PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        // The wake lock is created here. FLAG_KEEP_SCREEN_ON below keeps the display on while this
        // window is visible.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "YourApp:WakeLockTag");

        // Удерживайте экран включенным
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        resultTextView = findViewById(R.id.textView);
        editText = findViewById(R.id.editText);
        resultTextView.setMovementMethod(new ScrollingMovementMethod());


        // Must precede the btAdapter.isEnabled check, which needs the adapter set here.
        initBt();
        if (!btAdapter.isEnabled()) {
            enableBT();
        }

        // Replaces the movement method set a few lines above with the shared instance.
        resultTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        String text1 = "BtControl703 V3.2" + "\n" +
                "Ready" + "\n";
        SpannableString spannableString = new SpannableString(text1);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#9C27B0"));
        spannableString.setSpan(foregroundColorSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        resultTextView.append(spannableString);

        // Only the connect buttons start enabled. The mode, setting and calibration controls wait
        // until a settings frame arrives after a connect.
        Button butcon = findViewById(R.id.btListButton);
        butcon.setEnabled(true);
        Button butcon1 = findViewById(R.id.btButton);
        butcon1.setEnabled(true);
        Button butm1 = findViewById(R.id.radio_dim);
        butm1.setEnabled(false);
        SeekBar seekBar = findViewById(R.id.dimLevel);
        seekBar.setEnabled(false);
        Button butm2 = findViewById(R.id.radio_reg);
        butm2.setEnabled(false);
        EditText editS1 = findViewById(R.id.editTextS1);
        editS1.setEnabled(false);
        EditText editS2 = findViewById(R.id.editTextS2);
        editS2.setEnabled(false);
        EditText editS3 = findViewById(R.id.editTextS3);
        editS3.setEnabled(false);
        EditText editS4 = findViewById(R.id.editTextS4);
        editS4.setEnabled(false);
        Button butm3 = findViewById(R.id.button_decrease);
        butm3.setEnabled(false);
        Button butm4 = findViewById(R.id.button_increase);
        butm4.setEnabled(false);
        Button butCal = findViewById(R.id.CalibrateButton);
        butCal.setEnabled(false);
        Spinner spinner = findViewById(R.id.spinner);
        spinner.setVisibility(View.INVISIBLE);

        // <-----------Modes setup  ------
        setupRG();

        // All listeners are installed before the spinner adapter is set. Any selection callback
        // from setAdapter is then filtered by flagGsets2, which is still false.
        seekListener();
        checkListeners();
        editListeners();
        spinListener();

        // The spinner positions from parNames are the numbers sent as AT16par and compared with
        // str16p in showSets.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.parNames, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

    }

}

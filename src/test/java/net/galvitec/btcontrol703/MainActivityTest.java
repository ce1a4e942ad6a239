/*
 * Drives MainActivity under Robolectric against a UnitStandIn that is paired and powered on before
 * each test and powered off after it. Each test builds the screen with start or connect, acts on
 * its views, then lets the app and the unit's thread run with runUntil or runFor. These advance
 * the main looper's clock in 10 ms steps alongside real time, so the app's delayed work and the
 * unit's replies interleave. commands drains the unit's log, so each assertion sees only the
 * commands sent since the previous call.
 */
package net.galvitec.btcontrol703;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.UnitStandIn;

/** Every job of the screen, run against the unit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new test instance for each test, so the unit's mode, level and settings start
     * at their defaults every time.
     */
    private final UnitStandIn unit = new UnitStandIn();
    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    @Before
    public void powerOnUnit() throws Exception {
        // Granted before any screen is built, so that the screen finds the permission already held
        // at start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Makes the unit the only bonded device, so it is row 0 in BtListActivity.
        UnitStandIn.pair();
        unit.start();
    }

    @After
    public void powerOffUnit() throws Exception {
        unit.stop();
    }

    @Test
    public void startShowsReadyWithOnlyConnectButtonsAndDecliningBluetoothCloses() {
        // Takes back the grant from powerOnUnit, so the screen has to request the permission
        // itself.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // setup runs create, start and resume. This test never calls start, the helper that
        // switches the adapter on.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("BtControl703 V3.2\nReady\n", log());
        assertTrue(view(R.id.btListButton).isEnabled() && view(R.id.btButton).isEnabled());
        for (int id : new int[] {R.id.radio_dim, R.id.radio_reg, R.id.dimLevel, R.id.editTextS1, R.id.editTextS4,
                R.id.button_decrease, R.id.button_increase, R.id.CalibrateButton}) {
            assertFalse(view(id).isEnabled());
        }
        assertEquals(View.INVISIBLE, view(R.id.spinner).getVisibility());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.BLUETOOTH_CONNECT), List.of(request.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Calling onRequestPermissionsResult directly plays the user's answer. After a grant, the
        // screen asks for Bluetooth to be turned on.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        // Answering the enable request with RESULT_CANCELED plays a user who declines, and the
        // screen then finishes.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, MainActivity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedUnitIsTheOneConnected() throws Exception {
        BtListActivity list = Robolectric.buildActivity(BtListActivity.class).setup().get();
        ListView devices = list.findViewById(R.id.deviceList);
        // The row text is the name, a newline, then the address, as BtListActivity builds it.
        assertEquals(UnitStandIn.NAME + "\n" + UnitStandIn.ADDRESS, devices.getAdapter().getItem(0));

        shadowOf(devices).performItemClick(0);

        assertTrue(list.isFinishing());
        // connect taps the same row again before building the main screen and connecting.
        connect();
        assertTrue(log().contains("BT device connected!\n"));
    }

    @Test
    public void connectShowsInfoModeAndSettingsWithoutEchoes() throws Exception {
        List<String> commands = connect();

        // Firmware and serial come from the unit's ATinfo answer. Its default mode 3 is shown as
        // Dimmer.
        assertTrue(log().contains("FW:3.20\nSN:70312345\nCurrent Mode: Dimmer \n"));
        // Only the two queries may be sent: applying the settings frame to the controls must not
        // echo back as commands.
        assertEquals(List.of("<- ATinfo", "<- ATgsets"), commands);
        assertTrue(((RadioButton) view(R.id.radio_dim)).isChecked());
        // 50, 120 and 30, and the checked on/off box, are the unit's defaults for level, s1, s4
        // and on=1.
        assertEquals(50, ((SeekBar) view(R.id.dimLevel)).getProgress());
        assertEquals("50", text(R.id.editTextDim));
        assertEquals("120", text(R.id.editTextS1));
        assertEquals("30", text(R.id.editTextS4));
        assertTrue(((CheckBox) view(R.id.checkBox10)).isChecked());
        assertEquals(View.VISIBLE, view(R.id.spinner).getVisibility());
        // In Dimmer mode the dimmer controls are enabled and the regulator fields disabled.
        assertTrue(view(R.id.dimLevel).isEnabled() && view(R.id.CalibrateButton).isEnabled());
        assertFalse(view(R.id.editTextS1).isEnabled());
    }

    @Test
    public void connectWithNoUnitPickedEnablesConnectButtonsAgain() throws Exception {
        start();
        view(R.id.btButton).performClick();
        // The button stays disabled while the connect attempt runs.
        assertFalse(view(R.id.btButton).isEnabled());

        // With no row tapped there is no saved address, so no socket is opened.
        runUntil(() -> log().contains("BTdevice not connected!\n"));

        assertTrue(view(R.id.btListButton).isEnabled() && view(R.id.btButton).isEnabled());
    }

    @Test
    public void unansweredSettingsAreAskedTenTimesMore() throws Exception {
        pickUnit();
        start();
        // The unit is powered off before the click, so the link still comes up but no query is
        // ever answered.
        unit.stop();
        view(R.id.btButton).performClick();
        runUntil(() -> log().contains("BT device connected!"));

        // Only looper time passes. With no reply, the log counts Reconnection 1 through 10 and
        // ends with Connection failed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));

        assertTrue(log().contains(" Reconnection 1\n") && log().contains(" Reconnection 10\n"));
        assertTrue(log().endsWith(" Connection failed.\n"));
    }

    @Test
    public void readingsAreShownThenSilenceAndADroppedLinkAreReported() throws Exception {
        connect();
        runUntil(() -> log().contains("Wattmeter connection OK.\n"));

        // At level 50 the unit sends Udc 230 to 232 and power 50*1200 plus 0 to 63 hundredths,
        // shown as 000600.00 to 000600.63. Idc is power/udc, for example 60000/230 = 260, shown as
        // 000002.60; the battery reads 80 to 82.
        assertTrue(text(R.id.textViewL12).matches("23[0-2]"));
        assertTrue(text(R.id.textViewL22).matches("000002\\.\\d\\d"));
        assertTrue(text(R.id.textViewL32).matches("000600\\.\\d\\d"));
        assertTrue(text(R.id.textViewL72).matches("8[0-2]"));

        // quiet stops the measurement frames but keeps the link, so silence is reported and power
        // zeroed without a Connection failed.
        unit.quiet();
        runUntil(() -> log().contains("No data received!"));
        assertEquals("0", text(R.id.textViewL32));
        assertFalse(log().contains("Connection failed."));

        // drop ends the unit's serving loop and closes its streams, which ends the app's read.
        unit.drop();
        runUntil(() -> log().contains("Connection failed.\n"));
        assertTrue(view(R.id.btListButton).isEnabled() && view(R.id.btButton).isEnabled());
        // After 10.5 s more, Connection failed still appears only once.
        runFor(10500);
        assertEquals(log().indexOf("Connection failed."), log().lastIndexOf("Connection failed."));
    }

    @Test
    public void modeButtonsSetTheModeAndItsControls() throws Exception {
        connect();

        // Each mode click sends one command, ATmode2 for Regulator and ATmode3 for Dimmer, and
        // swaps which controls are enabled.
        view(R.id.radio_reg).performClick();
        runUntil(() -> log().contains("Mode Regulator set \n"));
        assertEquals(List.of("<- ATmode2"), commands());
        assertTrue(view(R.id.editTextS1).isEnabled() && view(R.id.checkBox10).isEnabled());
        assertFalse(view(R.id.dimLevel).isEnabled() || view(R.id.button_increase).isEnabled());

        view(R.id.radio_dim).performClick();
        runUntil(() -> log().contains("Mode Dimmer set \n"));
        assertEquals(List.of("<- ATmode3"), commands());
        assertTrue(view(R.id.dimLevel).isEnabled() && view(R.id.button_increase).isEnabled());
        assertFalse(view(R.id.editTextS1).isEnabled());
    }

    @Test
    public void unansweredModeChangeEndsInConnectionFailed() throws Exception {
        connect();
        // The unit is powered off after connecting, so the mode command goes unanswered.
        unit.stop();

        view(R.id.radio_reg).performClick();
        // Only looper time passes, and no confirmation ever arrives, so "Mode Regulator set" must
        // never be logged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertTrue(log().contains(" Reconnection 10\n"));
        assertTrue(log().endsWith(" Connection failed.\n"));
        assertFalse(log().contains("Mode Regulator set"));
    }

    @Test
    public void dimmerLevelIsSentWithinZeroToHundred() throws Exception {
        connect();
        SeekBar seekBar = (SeekBar) view(R.id.dimLevel);

        // Releasing the bar at 80 sends AT10par80. Increase then sends 81, and the field follows
        // it.
        drag(seekBar, 80);
        view(R.id.button_increase).performClick();
        runFor(400);
        assertEquals(List.of("<- AT10par80", "<- AT10par81"), commands());
        assertEquals("81", text(R.id.editTextDim));

        // Increase at 100 and decrease at 0 send nothing, so only the two drag values reach the
        // unit and the level stays within 0 to 100.
        drag(seekBar, 100);
        view(R.id.button_increase).performClick();
        drag(seekBar, 0);
        view(R.id.button_decrease).performClick();
        runFor(400);
        assertEquals(List.of("<- AT10par100", "<- AT10par0"), commands());

        drag(seekBar, 7);
        runFor(100);
        // Calls onDataReceived directly from the test thread, as the receive thread would. 17 is
        // the frame's byte length: "+OK: AT10par" is 12 bytes, "7" in quotes 3 and CRLF 2.
        activity.onDataReceived(17, "+OK: AT10par\"7\"\r\n".getBytes(StandardCharsets.US_ASCII));
        runFor(300);
        assertEquals("7", text(R.id.editTextDim));
    }

    @Test
    public void regulatorParametersAreSentAndS1IsClampedToInt16() throws Exception {
        connect();

        // Each row gives the field suffix, the typed text and the expected command. S1 goes out as
        // 16 bits: -5 is sent as 65531 (65536 - 5). 40000 is clamped to 32767, and -40000 to
        // -32768, which is sent as 32768.
        for (String[] typed : new String[][] {{"S1", "-5", "AT00par65531"}, {"S1", "40000", "AT00par32767"},
                {"S1", "-40000", "AT00par32768"}, {"S2", "15", "AT01par15"}, {"S3", "16", "AT02par16"},
                {"S4", "17", "AT03par17"}}) {
            // The field's id is found by name, from editTextS1 to editTextS4.
            int id = activity.getResources().getIdentifier("editText" + typed[0], "id", activity.getPackageName());
            EditText field = (EditText) view(id);
            field.setText(typed[1]);
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            runFor(400);
            assertEquals(List.of("<- " + typed[2]), commands());
        }
        // The unit stores s1 as a short, so 32768 comes back as -32768 and the field shows it; S4
        // shows the last value typed, 17.
        assertEquals("-32768", text(R.id.editTextS1));
        assertEquals("17", text(R.id.editTextS4));

        EditText s1 = (EditText) view(R.id.editTextS1);
        // An empty S1 field sends nothing.
        s1.setText("");
        s1.onEditorAction(EditorInfo.IME_ACTION_DONE);
        runFor(400);
        assertEquals(List.of(), commands());
    }

    @Test
    public void onOffIsSentOnlyForTheUsersChange() throws Exception {
        connect();

        // Each click sends the box's new state, 0 then 1. Setting the box from a settings frame
        // sends nothing, as the connect test checks.
        view(R.id.checkBox10).performClick();
        runFor(400);
        assertEquals(List.of("<- AT17par0"), commands());

        view(R.id.checkBox10).performClick();
        runFor(400);
        assertEquals(List.of("<- AT17par1"), commands());
    }

    @Test
    public void protocolIsSentAndTheSecondGreysOutPower() throws Exception {
        connect();
        Spinner spinner = (Spinner) view(R.id.spinner);

        // The spinner's position is sent with AT16par. Protocol 1 disables the power row, L31 and
        // L32, and 2 enables it again.
        spinner.setSelection(1);
        runFor(400);
        assertEquals(List.of("<- AT16par1"), commands());
        assertFalse(view(R.id.textViewL31).isEnabled() || view(R.id.textViewL32).isEnabled());

        spinner.setSelection(2);
        runFor(400);
        assertEquals(List.of("<- AT16par2"), commands());
        assertTrue(view(R.id.textViewL31).isEnabled() && view(R.id.textViewL32).isEnabled());
    }

    @Test
    public void calibrationDisablesTheControlsUntilTheUnitIsDone() throws Exception {
        connect();

        // The unit answers ATmode4 and, about 2 s later, sends a mode 9 settings frame. Only after
        // that does the screen enable its controls again.
        view(R.id.CalibrateButton).performClick();
        runUntil(() -> log().contains("System calibration...\n"));
        assertEquals(List.of("<- ATmode4"), commands());
        assertFalse(view(R.id.CalibrateButton).isEnabled() || view(R.id.radio_dim).isEnabled()
                || view(R.id.editTextS1).isEnabled() || view(R.id.checkBox10).isEnabled());

        runUntil(() -> log().contains("Calibration done! \n"));
        assertTrue(view(R.id.CalibrateButton).isEnabled() && view(R.id.radio_dim).isEnabled()
                && view(R.id.editTextS1).isEnabled() && view(R.id.checkBox10).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.spinner).getVisibility());
    }

    @Test
    public void clearEmptiesTheLogAndHidesTheKeyboard() {
        start();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard so there is one for clear to hide.
        imm.showSoftInput(view(R.id.editText), 0);

        view(R.id.clearButton).performClick();

        assertEquals("", log());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void closeFinishesAndTheLinkEndsWithTheScreen() throws Exception {
        connect();
        view(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());

        // The lifecycle is driven to destroy, which closes the link; the unit logs "link closed"
        // once it sees the socket disconnect.
        screen.pause().stop().destroy();
        runUntil(() -> unit.takeLog().contains("link closed"));
    }

    @Test
    public void backDisconnectsAndFinishes() throws Exception {
        connect();
        // Back alone, without destroying the screen, must both finish the screen and close the
        // link.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        runUntil(() -> unit.takeLog().contains("link closed"));
    }

    private void start() {
        // Switching the adapter on first keeps the screen from asking to enable Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The controller is kept in screen so that a test can drive later lifecycle steps.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
    }

    private void pickUnit() {
        BtListActivity list = Robolectric.buildActivity(BtListActivity.class).setup().get();
        // Saves the unit's address, so it has to run before MainActivity is built.
        shadowOf((ListView) list.findViewById(R.id.deviceList)).performItemClick(0);
    }

    /** Picks the unit, connects, waits for the first settings frame to be shown; the unit's commands. */
    private List<String> connect() throws Exception {
        pickUnit();
        start();
        view(R.id.btButton).performClick();
        // The extra 100 ms lets the settings frame sent after the info answer be applied before
        // the log is drained.
        runUntil(() -> log().contains("Current Mode"));
        runFor(100);
        return commands();
    }

    private void drag(SeekBar seekBar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Calls the listener around setProgress as a finger would, so code that acts on release
        // sees the new progress.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onStopTrackingTouch(seekBar);
    }

    /** The commands the unit took since the last call. */
    private List<String> commands() {
        // Drops the answers and other lines. A second call with no new traffic returns an empty
        // list.
        return unit.takeLog().stream().filter(line -> line.startsWith("<- ")).toList();
    }

    /** Lets the app and the unit run, the looper's clock in step with the real one. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int ms = 0; !done.getAsBoolean(); ms += 10) {
            // Fails after about 15 s, with the screen's log in the message.
            assertTrue("timed out; log: " + log(), ms < 15000);
            // The real sleep lets the receive and unit threads run; advancing the looper lets the
            // main thread's posted and delayed work fire.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private void runFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Checks the clock every 10 ms, so it can run up to one step past ms.
        runUntil(() -> System.currentTimeMillis() >= end);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String log() {
        return text(R.id.textView);
    }
}

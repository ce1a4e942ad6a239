/*
 * Replays a script against MainActivity: the first word of each line selects an action in play,
 * and the rest names a view by its id name and a value. After each line the main looper is idled,
 * and printChanges reports unit traffic, new log text and views whose state changed. screens is a
 * stack of controllers: a started intent pushes a screen, a finishing front screen is popped and
 * the one below resumed. A Bluetooth enable request waits in enableRequest until an allow or deny
 * line answers it; only wait advances the looper clock in step with real time.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import net.galvitec.btcontrol703.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone: runs the app under Robolectric and plays the taps file named by
 * -Dtaps, one action a line, printing each line and the log lines it added. It asserts nothing;
 * its name matches none of surefire's test patterns, so only -Dtest=Launcher runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final UnitStandIn unit = new UnitStandIn();
    private Intent enableRequest;
    private String shownLog = "";
    private final Map<Activity, List<String>> shownViews = new HashMap<>();

    @Test
    public void run() throws Exception {
        // BLUETOOTH_CONNECT is granted in the phone's settings; Bluetooth itself is off.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        UnitStandIn.pair();
        unit.start();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        screens.push(Robolectric.buildActivity(MainActivity.class, home).setup());
        printChanges();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("taps")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            if (screens.isEmpty()) {
                break;
            }
            System.out.println("> " + line);
            play(line.trim().split(" ", 3));
            shadowOf(Looper.getMainLooper()).idle();
            printChanges();
        }
        printFrontScreen();
        unit.stop();
    }

    private void play(String[] action) throws Exception {
        Activity front = screens.peek().get();
        switch (action[0]) {
            case "allow":
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                shadowOf(front).receiveResult(enableRequest, Activity.RESULT_OK, null);
                break;
            case "deny":
                shadowOf(front).receiveResult(enableRequest, Activity.RESULT_CANCELED, null);
                break;
            case "tap":
                View button = view(front, action[1]);
                if (button.isEnabled()) {
                    button.performClick();
                } else {
                    System.out.println("  (disabled)");
                }
                break;
            case "type":
                EditText field = view(front, action[1]);
                field.setText(action[2]);
                field.onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            case "pick":
                View list = view(front, action[1]);
                if (list instanceof ListView) {
                    shadowOf((ListView) list).performItemClick(Integer.parseInt(action[2]));
                } else {
                    ((AbsSpinner) list).setSelection(Integer.parseInt(action[2]));
                }
                break;
            case "seek":
                SeekBar seekBar = view(front, action[1]);
                SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
                listener.onStartTrackingTouch(seekBar);
                seekBar.setProgress(Integer.parseInt(action[2]));
                listener.onStopTrackingTouch(seekBar);
                break;
            case "wait":
                waitMs(Long.parseLong(action[1]));
                break;
            case "back":
                front.onBackPressed();
                break;
            case "quiet":
                unit.quiet();
                break;
            case "drop":
                unit.drop();
                break;
            default:
                System.out.println("  unknown action");
        }
    }

    /** Lets the app and the unit run, the looper's clock kept in step with the real one. */
    private static void waitMs(long ms) throws InterruptedException {
        long start = System.currentTimeMillis();
        long run = 0;
        while (run < ms) {
            Thread.sleep(10);
            long now = Math.min(ms, System.currentTimeMillis() - start);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - run));
            run = now;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(Activity activity, String name) {
        return (T) activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /**
     * Prints what the unit took and sent, the log lines added and the views that changed, and
     * starts or closes screens.
     */
    private void printChanges() {
        for (String line : unit.takeLog()) {
            System.out.println("  unit " + line);
        }
        Activity front = screens.peek().get();
        if (front instanceof MainActivity) {
            String log = ((TextView) front.findViewById(net.galvitec.btcontrol703.R.id.textView)).getText().toString();
            System.out.print(log.startsWith(shownLog) ? indent(log.substring(shownLog.length()))
                    : "  (log cleared)\n" + indent(log));
            shownLog = log;
        }
        List<String> views = new ArrayList<>();
        describeViews(front.findViewById(android.R.id.content), views);
        for (String view : views) {
            if (!shownViews.getOrDefault(front, List.of()).contains(view) && !view.startsWith("  textView ")) {
                System.out.println("  =" + view.substring(1));
            }
        }
        shownViews.put(front, views);
        Intent started = shadowOf(front).getNextStartedActivity();
        if (started != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.getAction())) {
            enableRequest = started;
            System.out.println("  [asks to turn Bluetooth on: allow or deny]");
        } else if (started != null) {
            screens.peek().pause().stop();
            screens.push(Robolectric.buildActivity(activityClass(started), started).setup());
            System.out.println("  [screen " + started.getComponent().getShortClassName() + "]");
        } else if (front.isFinishing()) {
            screens.pop().pause().stop().destroy();
            if (!screens.isEmpty()) {
                screens.peek().restart().resume();
            }
            System.out.println("  [screen closed]");
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String indent(String text) {
        return text.isEmpty() ? "" : "  | " + text.replace("\n", "\n  | ").replaceAll("\n  \\| $", "\n");
    }

    private void printFrontScreen() {
        if (screens.isEmpty()) {
            System.out.println("(the app is closed)");
            return;
        }
        System.out.println("Front screen " + screens.peek().get().getLocalClassName() + ":");
        List<String> views = new ArrayList<>();
        describeViews(screens.peek().get().findViewById(android.R.id.content), views);
        views.forEach(System.out::println);
    }

    /** A line for each view that has an id: its name, text and state. */
    private static void describeViews(View view, List<String> lines) {
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            StringBuilder line = new StringBuilder("  " + view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                line.append(" \"").append(((TextView) view).getText().toString().replace("\n", "\\n")).append('"');
            }
            if (view instanceof ProgressBar) {
                line.append(" progress=").append(((ProgressBar) view).getProgress());
            }
            if (view instanceof AbsSpinner) {
                line.append(" selected=").append(((AbsSpinner) view).getSelectedItem());
            }
            line.append(view.isEnabled() ? " enabled" : " disabled");
            if (view instanceof Checkable) {
                line.append(((Checkable) view).isChecked() ? " checked" : " unchecked");
            }
            line.append(view.isShown() ? " shown" : " hidden");
            lines.add(line.toString());
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describeViews(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }
}

/*
 * Drives the app under Robolectric as a phone would. It keeps a stack of screens built with
 * activity controllers and moves them through pause, stop, restart, resume and destroy as
 * activities start and finish, handing results back to the caller. It sends Bluetooth state, ACL
 * and discovery broadcasts. pass advances the clock in steps that stop at each due looper task or
 * radio event. Each user action ends with settle, which idles the main looper until no activity
 * finishes or starts, or the process is found killed.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import com.brisania.shadowmotor_android.ASMainActivity;
import com.brisania.shadowmotor_android.manager.ASBluetoothManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the part of the phone that Robolectric leaves out, as far as the app uses it:
 * Bluetooth on and off with its state broadcasts, the ACL broadcasts of the controller's link,
 * classic discovery rounds, the activity manager (launch, start, pause, stop, resume, results,
 * the killed process), and a user's fingers on the screen.
 */
public class Phone {
    public static final String CONTROLLER_ADDRESS = "20:C3:8F:A1:5B:7E";
    private static final long DISCOVERY_MS = 12000, FOUND_MS = 1500;

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    public final Controller controller;
    /** The app's process has ended. */
    public boolean ended;

    private final List<Screen> stack = new ArrayList<>();
    private long nextAdvertisement;
    private long discoveryEnds = -1;
    private long deviceFound;

    public Phone() {
        // The phone always starts with Bluetooth on and both location permissions granted.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = new Controller(this, adapter, CONTROLLER_ADDRESS);
    }

    /** Saves the controller's address as a pairing in an earlier run would have left it. */
    public void pair() {
        app.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit()
                .putString("Peripheral Identifier Value Key", controller.address).commit();
    }

    /** Starts the app's process anew and its launcher activity. */
    public void launch() throws ReflectiveOperationException {
        // A new process gets a new manager: its singleton takes the state of a fresh instance.
        ASBluetoothManager shared = ASBluetoothManager.getSharedInstance();
        // Only this singleton's instance fields are reset, and fields holding an instance of one
        // of its nested classes are kept. Other static state of the app survives, unlike in a real
        // new process.
        ASBluetoothManager fresh = new ASBluetoothManager();
        for (Field field : ASBluetoothManager.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                Object value = field.get(fresh);
                if (value == null || value.getClass().getEnclosingClass() != ASBluetoothManager.class) {
                    field.set(shared, value);
                }
            }
        }
        shared.deleteObservers();
        start(null, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ASMainActivity.class), -1);
        settle();
    }

    public Activity top() {
        return stack.get(stack.size() - 1).activity();
    }

    /** The open dialog of the top activity, if any. */
    public Dialog dialog() {
        List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
        Collections.reverse(shown);
        for (Dialog dialog : shown) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && context == top()) {
                return dialog;
            }
        }
        return null;
    }

    /** Lets time pass on the phone, from one due task or radio event to the next. */
    public void pass(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        while (!ended && SystemClock.uptimeMillis() < end) {
            long now = SystemClock.uptimeMillis();
            long next = Math.min(end, nextAdvertisement);
            long task = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            for (long event : new long[] {task, discoveryEnds, deviceFound}) {
                next = event > now ? Math.min(next, event) : next;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, next - now)));
            radio();
            settle();
        }
    }

    public void bluetooth(boolean on) {
        if (!on) {
            controller.drop();
            // The radio's scans end with it.
            new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()).forEach(adapter::stopLeScan);
        }
        shadowOf(adapter).setEnabled(on);
        // The state jumps straight between ON and OFF in one broadcast, whereas Android passes
        // through STATE_TURNING_ON or STATE_TURNING_OFF with a broadcast for each step.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        settle();
    }

    void acl(BluetoothDevice device, boolean connected) {
        app.sendBroadcast(new Intent(connected ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private void radio() {
        long now = SystemClock.uptimeMillis();
        if (now >= nextAdvertisement) {
            nextAdvertisement = now + 1000;
            controller.advertise();
        }
        if (discoveryEnds < 0 && adapter.isDiscovering()) {
            if (!adapter.isEnabled()) {
                adapter.cancelDiscovery();
                return;
            }
            discoveryEnds = now + DISCOVERY_MS;
            deviceFound = now + FOUND_MS;
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        } else if (discoveryEnds >= 0 && (now >= discoveryEnds || !adapter.isDiscovering() || !adapter.isEnabled())) {
            discoveryEnds = -1;
            adapter.cancelDiscovery();
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        } else if (discoveryEnds >= 0 && now >= deviceFound && deviceFound > 0) {
            deviceFound = 0;
            if (controller.reachable()) {
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, controller.device));
            }
        }
    }

    /** Runs what is due now, then does what the activity manager would: ends, starts, finishes. */
    private void settle() {
        for (boolean changed = true; changed && !ended; ) {
            shadowOf(Looper.getMainLooper()).idle();
            ended = ShadowProcess.wasKilled(Process.myPid());
            changed = false;
            if (ended) {
                break;
            } else if (top().isFinishing()) {
                finishTop();
                changed = true;
                continue;
            }
            for (Screen screen : new ArrayList<>(stack)) {
                ShadowActivity.IntentForResult next = shadowOf(screen.activity()).getNextStartedActivityForResult();
                if (next != null) {
                    start(screen, next.intent, next.requestCode);
                    changed = true;
                    break;
                }
            }
        }
    }

    private void start(Screen caller, Intent intent, int requestCode) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.controller.pause();
        }
        Screen screen = new Screen(Robolectric.buildActivity(type, intent).setup(), caller, intent, requestCode);
        stack.add(screen);
        if (!screen.activity().getWindow().isFloating()) {
            for (Screen covered : stack) {
                if (covered != screen && !covered.stopped) {
                    covered.controller.stop();
                    covered.stopped = true;
                }
            }
        }
    }

    private void finishTop() {
        Screen done = stack.remove(stack.size() - 1);
        done.controller.pause();
        Screen below = stack.get(stack.size() - 1);
        if (below.stopped) {
            below.controller.restart();
            below.stopped = false;
        }
        if (done.requestCode >= 0 && done.caller != null) {
            ShadowActivity result = shadowOf(done.activity());
            shadowOf(done.caller.activity()).receiveResult(done.intent, result.getResultCode(), result.getResultIntent());
        }
        below.controller.resume();
        done.controller.stop().destroy();
    }

    // A user's fingers

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** A view by its id, in the open dialog first, else on the top screen. */
    public View view(String id) {
        Dialog dialog = dialog();
        View view = dialog != null ? dialog.findViewById(id(id)) : null;
        view = view != null ? view : top().findViewById(id(id));
        if (view == null) {
            throw new IllegalArgumentException("no view " + id + " on this screen");
        }
        return view;
    }

    /** The visible buttons of the open dialog. */
    public List<Button> buttons() {
        List<Button> buttons = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog instanceof AlertDialog) {
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    buttons.add(button);
                }
            }
        }
        return buttons;
    }

    /** Taps a view by its id, or in an open dialog a button by its text. */
    public void tap(String target) {
        View view = buttons().stream().filter(b -> b.getText().toString().equalsIgnoreCase(target)).findFirst().orElse(null);
        (view != null ? view : view(target)).performClick();
        settle();
    }

    /** Row n of a list, as its adapter binds it. */
    public View row(String list, int n) {
        AdapterView<?> adapterView = (AdapterView<?>) view(list);
        return adapterView.getAdapter().getView(n, null, adapterView);
    }

    public void tapInRow(String list, int n, String id) {
        View row = row(list, n);
        View view = row.findViewById(id(id));
        if (view == null) {
            throw new IllegalArgumentException("no view " + id + " in that row");
        }
        view.performClick();
        settle();
    }

    public void longPress(String list, int n) {
        AdapterView<?> adapterView = (AdapterView<?>) view(list);
        adapterView.getOnItemLongClickListener().onItemLongClick(adapterView, row(list, n), n, adapterView.getItemIdAtPosition(n));
        settle();
    }

    public void type(String id, String text) {
        ((EditText) view(id)).setText(text);
        settle();
    }

    public void slide(String id, int progress) {
        ((SeekBar) view(id)).setProgress(progress);
        settle();
    }

    /** The phone turned: the top activity is destroyed and built anew, as for any configuration change. */
    public void rotate() {
        // The configuration, orientation included, stays as it was, unlike a real turn.
        stack.get(stack.size() - 1).controller.recreate();
        settle();
    }

    /** A touch outside the top window. */
    public void outside() {
        // The event goes to the top activity whatever its window flags, whereas Android sends
        // ACTION_OUTSIDE only to windows that set FLAG_WATCH_OUTSIDE_TOUCH.
        top().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        settle();
    }

    /** The back key: to the open dialog, else to the top activity. */
    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
    }

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final Intent intent;
        final int requestCode;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Screen caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }
}

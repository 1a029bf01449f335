/*
 * Runs the app once under JUnit with Robolectric's runner, on a Phone that main has told, through
 * a system property, whether to pair first. The single test reads commands from standard input,
 * hands each to the Phone or its controller, and prints the top screen after it, until input ends
 * or the app's process is killed. A printed screen lists the visible views whose ids belong to the
 * app's package, with their text, checked state, progress, image, selection and alpha. For an
 * alert dialog it also prints the title, message and visible buttons.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The start: the app under Robolectric, on the stand-in phone with the stand-in controller in
 * range, driven by commands read from standard input, one a line; the top screen is printed after
 * each. With the argument "paired" the controller's address is saved first, as an earlier run
 * would have left it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String HELP = "commands: show | tap <view id or dialog button> | row <list id> <n> <view id> | long <list id> <n>"
            + " | type <view id> <text> | slide <seek bar id> <progress> | outside | back | wait <seconds> | bluetooth on|off"
            + " | power on|off (the controller) | controller | faults <code> ... | garble on|off | shot <file.png> | help";

    public static void main(String[] args) {
        System.setProperty("standin.paired", String.valueOf(Arrays.asList(args).contains("paired")));
        // Robolectric's native graphics, which draw a shot, have a Linux library for x86_64 only.
        if (System.getProperty("os.arch").matches("amd64|x86_64")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        if (Boolean.getBoolean("standin.paired")) {
            phone.pair();
        }
        phone.launch();
        System.out.println(HELP);
        System.out.println(screen(phone));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !phone.ended && (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                String said = command(phone, words);
                if (said != null) {
                    System.out.println(said);
                }
            } catch (RuntimeException e) {
                System.out.println("? " + e);
            }
            System.out.println(phone.ended ? "the app's process has ended" : screen(phone));
        }
    }

    private static String command(Phone phone, String[] w) throws Exception {
        String rest = String.join(" ", Arrays.copyOfRange(w, Math.min(w.length, 2), w.length));
        switch (w[0]) {
            case "show":
                return null;
            case "tap":
                phone.tap(String.join(" ", Arrays.copyOfRange(w, 1, w.length)));
                return null;
            case "row":
                phone.tapInRow(w[1], Integer.parseInt(w[2]), w[3]);
                return null;
            case "long":
                phone.longPress(w[1], Integer.parseInt(w[2]));
                return null;
            case "type":
                phone.type(w[1], rest);
                return null;
            case "slide":
                phone.slide(w[1], Integer.parseInt(w[2]));
                return null;
            case "outside":
                phone.outside();
                return null;
            case "back":
                phone.back();
                return null;
            case "wait":
                phone.pass((long) (Double.parseDouble(w[1]) * 1000));
                return null;
            case "bluetooth":
                phone.bluetooth(w[1].equals("on"));
                return null;
            case "power":
                phone.controller.power(w[1].equals("on"));
                return phone.controller.toString();
            case "controller":
                return phone.controller.toString();
            case "faults":
                phone.controller.setFaults(Arrays.asList(w).subList(1, w.length));
                return phone.controller.toString();
            case "garble":
                phone.controller.garble = w[1].equals("on");
                return phone.controller.toString();
            case "shot":
                return shot(phone, w[1]);
            case "help":
                return HELP;
            default:
                throw new IllegalArgumentException("unknown command; " + HELP);
        }
    }

    private static String shot(Phone phone, String file) throws Exception {
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            return "no shot: Robolectric's native graphics have no library for this machine";
        }
        Dialog dialog = phone.dialog();
        View root = (dialog != null ? dialog.getWindow() : phone.top().getWindow()).getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "saved " + file;
    }

    /** The top screen: its activity, its visible views with ids, and an open dialog. */
    static String screen(Phone phone) {
        StringBuilder out = new StringBuilder("== " + phone.top().getClass().getSimpleName() + "\n");
        views(phone.top().findViewById(android.R.id.content), "  ", out);
        Dialog dialog = phone.dialog();
        if (dialog != null) {
            out.append("  dialog");
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                out.append(" \"").append(shadow.getTitle()).append("\": \"").append(shadow.getMessage()).append('"');
                phone.buttons().forEach(button -> out.append(" [").append(button.getText()).append(']'));
            }
            out.append('\n');
            views(dialog.findViewById(android.R.id.content), "    ", out);
        }
        return out.toString();
    }

    private static void views(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = describe(view);
        if (line != null) {
            out.append(indent).append(line).append('\n');
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                StringBuilder row = new StringBuilder();
                views(list.getAdapter().getView(i, null, list), indent + "    ", row);
                if (row.length() > 0) {
                    out.append(indent).append("  row ").append(i).append('\n').append(row);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), indent, out);
            }
        }
    }

    private static String describe(View view) {
        if (view.getId() == View.NO_ID || !view.getResources().getResourcePackageName(view.getId()).equals(view.getContext().getPackageName())) {
            return null;
        }
        StringBuilder line = new StringBuilder(view.getResources().getResourceEntryName(view.getId()));
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            text = text.length() > 600 ? "..." + text.substring(text.length() - 600) : text;
            line.append(" \"").append(text.replace("\n", "\n      ")).append('"');
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " on" : " off");
        }
        if (view instanceof ProgressBar) {
            line.append(" progress=").append(((ProgressBar) view).getProgress());
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            line.append(image > 0 ? " image=" + view.getResources().getResourceEntryName(image) : "");
        }
        line.append(view.isSelected() ? " selected" : "").append(view.getAlpha() < 1 ? " alpha=" + view.getAlpha() : "");
        return line.toString();
    }
}

/*
 * Runs the app once under Robolectric and records what it shows. The main activity is built over
 * three tracks. Its decor view is drawn to a PNG when native graphics are available and is always
 * dumped as an indented text tree. The watch host's registration, start and resume events are then
 * broadcast in turn, each followed by harness.run(). Finally the broadcasts addressed to the
 * host's package are printed with their extras.
 */
package cz.calrafen.findyourphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.junit.runners.model.InitializationError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The app's start under Robolectric (README: the start command): the main screen over a few
 * tracks, written to target/main-screen.png and target/main-screen.txt, then the watch's
 * registration, start and resume, with the broadcasts the extension sends to the host.
 */
@RunWith(StartApp.Runner.class)
public class StartApp {

    /** Robolectric's native graphics, which draw the window, exist for x86-64 and macOS only. */
    static final boolean DRAWS = System.getProperty("os.arch").matches("amd64|x86_64")
            || System.getProperty("os.name").startsWith("Mac");

    public static class Runner extends RobolectricTestRunner {
        static {
            // Set in the runner's static block so the property is in place when the runner class
            // loads, before Robolectric sets up any test; on other machines LEGACY mode is used
            // and the PNG is skipped.
            System.setProperty("robolectric.graphicsMode", DRAWS ? "NATIVE" : "LEGACY");
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    private static final String HOST = "smartconnect.host";

    @Test
    public void start() throws Exception {
        Harness harness = new Harness()
                .track("Morning", "Anna Bell", "/sdcard/Music/morning.mp3", true)
                .track("Evening", "Anna Bell", "/sdcard/Music/evening.mp3", true)
                .track("Siren", "Cold Stone", "/sdcard/Music/siren.mp3", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        harness.run();

        View root = activity.getWindow().getDecorView();
        new File("target").mkdirs();
        if (DRAWS) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Main screen: target/main-screen.png");
        }
        try (PrintWriter out = new PrintWriter("target/main-screen.txt")) {
            dump(root, "", out);
        }
        System.out.println("Main screen's views: target/main-screen.txt");

        // Order matters: the extension service hands control events only to a control already
        // started for that host, so CONTROL_START must come before CONTROL_RESUME. 220 by 176 is a
        // size the registration answers with control support.
        for (String event : new String[] { "REGISTRATION_REQUEST", "CONTROL_START",
                "CONTROL_RESUME" }) {
            Intent intent = new Intent("smartconnect.host." + event).putExtra("aha_package_name", HOST)
                    .putExtra("width", 220).putExtra("height", 176);
            harness.app.sendBroadcast(intent);
            harness.run();
        }
        // getBroadcastIntents also holds the events sent above, which carry no package, so
        // filtering on HOST keeps only the replies to the watch.
        for (Intent sent : shadowOf(harness.app).getBroadcastIntents()) {
            if (HOST.equals(sent.getPackage())) {
                System.out.println("To the watch: " + sent.getAction() + " " + describe(sent.getExtras()));
            }
        }
    }

    /**
     * Writes one line per visible view, indented two more spaces per level: the class name, the
     * resource entry name when the id is positive, and the quoted text of a TextView. A view that
     * is not VISIBLE hides its whole subtree.
     */
    private static void dump(View view, String indent, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.println(indent + view.getClass().getSimpleName()
                + (view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "")
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }

    /**
     * Lists each key as key=value plus a space, showing byte arrays such as images by length only,
     * e.g. data=512 bytes. Null extras fall back to Bundle.EMPTY, whose key set is empty, so
     * extras.get is not reached.
     */
    private static String describe(Bundle extras) {
        StringBuilder text = new StringBuilder();
        for (String key : (extras != null ? extras : Bundle.EMPTY).keySet()) {
            Object value = extras.get(key);
            text.append(key).append('=').append(value instanceof byte[]
                    ? ((byte[]) value).length + " bytes" : value).append(' ');
        }
        return text.toString();
    }
}

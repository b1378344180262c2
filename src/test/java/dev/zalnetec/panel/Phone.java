/*
 * Starts the app here the way a phone starts it, under Robolectric (not a test: surefire's default
 * run leaves it out). README: mvn -q test -Dtest=Phone [-Dphone.push=FOLDER] [-Dphone.seconds=N]
 *
 * It copies FOLDER's files into the app's files folder, as adb push does, installs the app with
 * its native programs in stubs/, gives the device 8 GB of memory and 64 GB of free storage,
 * supplies the screen, reaches the firmware server's stand-in through the JVM's https proxy,
 * launches the launcher intent and follows what it starts, keeps the main
 * looper going for a few seconds, then prints the texts on screen and writes target/phone.png.
 * It ends every process it started.
 */
package dev.zalnetec.panel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    private final Host host = new Host(8 * Host.GB, 64 * Host.GB);

    @Test public void start() throws Exception {
        String push = System.getProperty("phone.push", "");
        if (!push.isEmpty()) copy(Path.of(push), host.files().toPath());
        // The phone's network: the firmware server's stand-in answers for Apple's.
        Host.firmwareServer();
        host.launch();
        Screen screen = screenOf(host.front.getWindow().getDecorView());
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("phone.seconds", 6);
        while (System.currentTimeMillis() < end) host.step();

        Activity front = host.front;
        System.out.println("on screen: " + front.getClass().getSimpleName());
        print(front.getWindow().getDecorView());
        View root = front.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        SurfaceView panel = find(root, SurfaceView.class);
        if (panel != null && screen != null && screen.pixels != null) {
            int[] at = new int[2];
            panel.getLocationInWindow(at);
            canvas.drawBitmap(screen.pixels, at[0], at[1], null);
        }
        File png = new File("target/phone.png");
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    @After public void end() {
        host.end();
    }

    /** Supplies the panel's surface once the window is laid out. */
    private static Screen screenOf(View root) {
        SurfaceView panel = find(root, SurfaceView.class);
        return panel == null ? null : Screen.show(panel);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0)
            System.out.println(view instanceof Button ? "[" + text.getText() + "]" + (view.isEnabled() ? "" : " (off)")
                    : text.getText().toString());
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}

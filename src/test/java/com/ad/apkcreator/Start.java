/*
 * main runs the one test of this class through JUnitCore, prints each failure's trace and exits
 * with 0 or 1. In run(), every app from the phone file is installed before launch, because the
 * activity reads the apps when it starts. The actions are then played in argument order with the
 * screen printed after each, and the screenshot is drawn last from the decor view.
 */
package com.ad.apkcreator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs MainActivity under Robolectric on the stand-in phone of stubs/phone.txt (or of a
 * file given as the first argument), plays each further argument as a user action (type:TEXT,
 * menu:ITEM_ID_NAME, remove:PACKAGE), prints the screen after each, and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The run takes place in Robolectric's own class loader: the arguments reach it as a property.
        System.setProperty("start.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // With no arguments the property is "", and splitting it gives one empty string. That is
        // not an action, so the loop just prints the screen a second time under "== ".
        String[] args = System.getProperty("start.args", "").split("\n");
        // The first argument is the phone file only if it names an existing file; otherwise it is
        // played as an action and stubs/phone.txt is read.
        int first = args.length > 0 && new File(args[0]).isFile() ? 1 : 0;
        File phone = new File(first == 1 ? args[0] : "stubs/phone.txt");
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        for (String line : Files.readAllLines(phone.toPath())) {
            if (!line.isBlank() && !line.startsWith("#")) {
                // Fields are label|package|system|bytes|yyyy-MM-dd, for example
                // Notes|com.example.notes|false|5000000|2024-01-15. A line with fewer than five
                // fields throws, and any system value but true reads as false.
                String[] app = line.split("\\|");
                Phone.install(app[0], app[1], Boolean.parseBoolean(app[2]), Long.parseLong(app[3]), date.parse(app[4]).getTime());
            }
        }
        MainActivity activity = Phone.launch();
        print(activity, "launch");
        for (int i = first; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("type:")) {
                ((EditText) activity.findViewById(R.id.searchEt)).setText(arg.substring(5));
                Phone.idle();
            } else if (arg.startsWith("menu:")) {
                // The item name is looked up by reflection on R.id, as in menu:bySize; an unknown
                // name throws NoSuchFieldException.
                Phone.menu(activity, R.id.class.getField(arg.substring(5)).getInt(null));
            } else if (arg.startsWith("remove:")) {
                Phone.remove(arg.substring(7));
            } else if (!arg.isEmpty()) {
                throw new IllegalArgumentException("not an action: " + arg);
            }
            print(activity, arg);
        }
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must have been laid out
        // at the configured w411dp-h891dp size by now.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so target must already exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void print(MainActivity activity, String action) {
        System.out.println("== " + action);
        System.out.println(Phone.text(activity, R.id.filterStatusTv) + " | " + Phone.text(activity, R.id.countTv));
        Phone.rows(activity).forEach(row -> System.out.println("  " + row));
        if (activity.findViewById(R.id.noResultTv).getVisibility() == View.VISIBLE) {
            System.out.println(Phone.text(activity, R.id.noResultTv));
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            // Resetting keeps a toast from being printed again after later actions.
            ShadowToast.reset();
        }
        // getNextStartedActivity takes the intent off the queue, so each start is printed once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            Intent sent = started.getParcelableExtra(Intent.EXTRA_INTENT);
            // For a chooser it prints the inner send intent's action, type and text; for other
            // starts, the started intent's own text.
            System.out.println("Started: " + started.getAction() + (sent == null ? "" : " of " + sent.getAction() + " " + sent.getType())
                    + ": " + (sent == null ? started : sent).getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}

/*
 * Builds a result Bundle from a file of "permission grantResult" pairs and hands it to a
 * PermissionResultReceiver whose callback prints what it gets. It then sends an empty Bundle to
 * show what the callback receives when both keys are missing. Robolectric supplies the Android
 * Bundle.
 */
package com.valsaza.flutterincallmanager.utils;

import android.os.Bundle;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sends the input's results ("permission grantResult" lines), then an empty Bundle. */
@RunWith(RobolectricTestRunner.class)
public class PermissionResultExample {

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("input",
                "src/test/resources/examples/permission-result.txt")));
        // Both arrays are sized by the line count, so index i pairs a permission with its result.
        // Every line must hold both tokens, because parts[1] is read without a check.
        String[] permissions = new String[lines.size()];
        int[] grantResults = new int[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            String[] parts = lines.get(i).trim().split("\\s+");
            permissions[i] = parts[0];
            grantResults[i] = Integer.parseInt(parts[1]);
        }
        Bundle result = new Bundle();
        result.putStringArray("PERMISSION", permissions);
        result.putIntArray("GRANT_RESULT", grantResults);
        PermissionResultReceiver receiver = new PermissionResultReceiver();
        // The callback field is set directly, before any send.
        receiver.callback = (p, g) -> System.out.println("callback got " + Arrays.toString(p) + " " + Arrays.toString(g));
        receiver.send(0, result);
        receiver.send(0, new Bundle());
    }
}

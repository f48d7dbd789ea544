/*
 * Stores and loads plain text in the app's private files through the context held by
 * PNSM.shared(), and parses one of those files as a JSON payload. Both write and read catch every
 * exception and only log it, so a caller cannot tell a failed call from an empty result.
 */
package com.belbero.pnsm;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

class PNSM_Cache {

    // region Variables (Static)

    private static final String TAG = "com.belbero.pnsm.PNSM_Cache";

    // endregion Variables (Static)


    // region Methods

    static void write(String data, String file) {
        // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
        try (FileOutputStream fileOutputStream = PNSM.shared().context.openFileOutput(file, Context.MODE_PRIVATE);
             OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream)) {
            outputStreamWriter.write(data);
        } catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
    }

    static String read(String file) {
        StringBuilder stringBuilder = new StringBuilder();

        try (FileInputStream fileInputStream = PNSM.shared().context.openFileInput(file);
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream))) {
            // Lines are appended without their line breaks, so text written over several lines
            // comes back joined as one line.
            String line = bufferedReader.readLine();

            while (line != null) {
                stringBuilder.append(line);
                line = bufferedReader.readLine();
            }
        } catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage());
        }

        // A missing or unreadable file yields an empty string, not null.
        return stringBuilder.toString();
    }

    static JSONObject readPayload(Context context) {
        String value = read(context.getString(R.string.payload));

        try {
            // An empty string does not parse as an object, so a missing payload file makes this
            // method return null.
            return new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }

    // endregion Methods

}

/*
 * Turns an intent that opens or shares IPA files into one internal install intent for
 * MainActivity. The activity closes itself at once and refuses everything while setup is still
 * needed. It filters the incoming URIs by name, collects the rest into one ClipData, and starts
 * MainActivity with that clip and a read grant. Every refusal or failure is shown only as a toast.
 */
package dev.zalnetec.panel;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Receives IPA files opened or shared from other apps and hands them to MainActivity
 * for installation, without showing anything of its own.
 */
public final class InstallActivity extends Activity {

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // finish only marks the activity to close. The rest of onCreate still runs, and may still
        // show toasts and start MainActivity.
        finish(); // nothing of its own to show

        if (Setup.needed(this)) {
            Toast.makeText(this, R.string.ipa_no_ios, Toast.LENGTH_LONG).show();
            return;
        }

        ClipData files = null;
        // files never returns null, so an intent without usable URIs just gives an empty loop.
        for (Uri uri : files(getIntent())) {
            String name = Installer.displayName(this, uri);
            // Only a known name that does not end in .ipa is refused; a file without a
            // name is accepted.
            if (name != null && !name.toLowerCase(Locale.ROOT).endsWith(".ipa")) {
                Toast.makeText(this, getString(R.string.ipa_not_ipa, name),
                        Toast.LENGTH_LONG).show();
                continue;
            }
            // The first accepted URI creates the clip and later ones are added as items, so the
            // incoming order of the files is kept.
            if (files == null) files = ClipData.newRawUri(null, uri);
            else files.addItem(new ClipData.Item(uri));
        }
        if (files == null) return; // nothing to install: close without a word

        // FLAG_GRANT_READ_URI_PERMISSION covers the URIs in the ClipData too, so the read access
        // this activity holds is passed on to MainActivity for every file.
        Intent intent = new Intent(this, MainActivity.class)
                .setAction(Installer.ACTION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(files); // carries every file and its read grant
        try {
            startActivity(intent);
        } catch (SecurityException e) {
            // The read grant could not be passed on to the panel.
            Toast.makeText(this, getString(R.string.ipa_read_failed, files.getItemAt(0).getUri()),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** The files that this intent brings: from a view, a single send or a multiple send. */
    private static ArrayList<Uri> files(Intent intent) {
        ArrayList<Uri> result = new ArrayList<>();
        // A null intent, or one without an action, falls through every branch and gives an empty
        // list.
        String action = intent == null ? null : intent.getAction();
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            result.add(intent.getData());
        } else if (Intent.ACTION_SEND.equals(action)) {
            Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one != null) result.add(one);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // A send-multiple without the extra adds nothing, the same as an unknown action.
            if (many != null) result.addAll(many);
        }
        return result;
    }
}

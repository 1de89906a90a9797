/* Stand-in for MuPDF's document viewer (MuPDFActivity, a native PDF renderer that no registry
 * serves): it renders nothing. It shows the title and the file it was given, and the file's size,
 * in a plain text view. */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

/**
 * Started with the document's path as the intent data and its title in the "paperTitle" extra.
 */
public class MuPDFActivity extends Activity {

    /**
     * The viewer on screen, so others can close it; null when none is.
     */
    public static Activity act;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = this;

        String title = getIntent().getStringExtra("paperTitle");
        Uri data = getIntent().getData();

        StringBuilder text = new StringBuilder();
        text.append(title != null ? title : "");
        text.append("\n");
        if (data == null || data.getPath() == null) {
            text.append("no file");
        } else {
            File file = new File(data.getPath());
            text.append(file.getPath());
            text.append("\n");
            text.append(file.exists() ? file.length() + " bytes" : "file not found");
        }

        if (title != null) {
            setTitle(title);
        }
        TextView tv = new TextView(this);
        int padding = (int) Utils.dipToPixels(16, this);
        tv.setPadding(padding, padding, padding, padding);
        tv.setText(text.toString());
        setContentView(tv);
    }

    @Override
    protected void onDestroy() {
        if (act == this) {
            act = null;
        }
        super.onDestroy();
    }
}

/*
 * Builds a scrolling page from the launching intent's extras, one TextView per topic string, and
 * sets the window title when a "title" extra is present.
 */
package com.valnozo.toolcore.help;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the help topics handed over in the extras: "title", and "topic_0" up to
 * "topic_<topics>", one after another in a scrolling page.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null) extras = new Bundle();

        String title = extras.getString("title");
        if (title != null) setTitle(title);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // 12 dp in pixels: at density 2.0 this is 24 px, used on all four sides of the page and
        // under each topic.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        page.setPadding(padding, padding, padding, padding);
        int topics = extras.getInt("topics", 0);
        // The bound is inclusive: with topics = 2 the keys topic_0, topic_1 and topic_2 are read,
        // and a missing key is skipped.
        for (int i = 0; i <= topics; i++) {
            String topic = extras.getString("topic_" + i);
            if (topic == null) continue;
            TextView text = new TextView(this);
            text.setText(topic);
            text.setPadding(0, 0, 0, padding);
            page.addView(text);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
    }
}

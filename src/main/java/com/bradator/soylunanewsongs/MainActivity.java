// Start screen: the header art over the list of the three screens; choosing one opens it.
package com.bradator.soylunanewsongs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class MainActivity extends Activity {
    /**
     * SCREENS and TITLES are parallel arrays: a row position indexes both, so they must keep the
     * same length and order.
     */
    private static final Class<?>[] SCREENS = {Audio284169.class, Audio284186.class, Audio284213.class};
    private static final int[] TITLES = {R.string.Audio284169_activity_title, R.string.Audio284186_activity_title,
            R.string.Audio284213_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = findViewById(R.id.list);
        // Rows show the titles in TITLES order, so a row's position matches the SCREENS entry that
        // opens it.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position picks the activity class from SCREENS.
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
    }
}

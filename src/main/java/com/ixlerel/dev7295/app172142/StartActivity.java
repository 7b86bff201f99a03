/*
 * Shows a plain list of three entries taken from string resources and reacts to taps. The list
 * view is the whole screen, and the activity itself is its click listener. The first two positions
 * open activities by explicit intent, and any other position calls runIntent on a new object.
 */
package com.ixlerel.dev7295.app172142;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's entries and opens the chosen one.
 */
public class StartActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView entries = new ListView(this);
        entries.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{
                getString(R.string.Audioplayer_1582441582_ca562daee6_activity_title),
                getString(R.string.Audioplayer_1582442528_2e8e340b90_activity_title),
                getString(R.string.Googleplay_1582539002_03edad9af1_title)}));
        entries.setOnItemClickListener(this);
        setContentView(entries);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the array order in onCreate, so adding or reordering entries there must
        // be matched here. Every position past 1 falls to the last branch.
        if (position == 0) {
            startActivity(new Intent(this, Audioplayer_1582441582_ca562daee6.class));
        } else if (position == 1) {
            startActivity(new Intent(this, Audioplayer_1582442528_2e8e340b90.class));
        } else {
            new Googleplay_1582539002_03edad9af1().runIntent(this);
        }
    }
}

/*
 * Reads a list of users from the parcelable array-list extra "user" and shows them in a GridView
 * through an ArrayAdapter whose getView reuses recycled cells. A tap passes the tapped user to
 * ProfileActivity under its EXTRA_USER key.
 */
package com.base.swapi.neighborgallery;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.swapi.R;
import com.base.swapi.connection.CServer;
import com.base.swapi.connection.CUser;
import com.base.swapi.profil.ProfileActivity;

import java.util.ArrayList;

/**
 * The users of the "user" extra as a grid of avatars and nicknames; a tap opens that user's profile.
 */
public class NeighborGallery extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_neighbor_gallery);
        final ArrayList<CUser> users = getIntent().getParcelableArrayListExtra("user");

        GridView grid = (GridView) findViewById(R.id.neighbor_grid);
        grid.setAdapter(new ArrayAdapter<CUser>(this, R.layout.grid_item_neighbor, users) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Inflates a new cell only when the grid has none to recycle.
                    convertView = getLayoutInflater().inflate(R.layout.grid_item_neighbor, parent, false);
                }
                CUser user = getItem(position);
                ImageView imgAvatar = (ImageView) convertView.findViewById(R.id.neighbor_avatar);
                // The placeholder goes in first, so a recycled cell does not keep showing the
                // previous user's picture while this user's avatar loads.
                imgAvatar.setImageResource(R.drawable.avatar);
                new CServer().loadImage(user, 0, imgAvatar, NeighborGallery.this);
                ((TextView) convertView.findViewById(R.id.neighbor_name)).setText(user.getNickname());
                return convertView;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // users is the same list the adapter shows, so the tapped position indexes it
                // directly.
                bundle.putParcelable(ProfileActivity.EXTRA_USER, users.get(position));
                ProfileActivity.start(NeighborGallery.this, bundle);
            }
        });
    }
}

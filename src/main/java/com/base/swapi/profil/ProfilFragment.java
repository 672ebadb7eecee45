/*
 * Inflates the profile layout and reads which user to show from the fragment's arguments. With
 * arguments, the "UID" int is read, defaulting to 0. Without them, the fragment marks the profile
 * as the current user's own by setting isMe.
 */
package com.base.swapi.profil;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.base.swapi.FlowLayout;
import com.base.swapi.R;
import com.base.swapi.connection.CUser;

import org.json.JSONArray;

public class ProfilFragment extends Fragment {

    private Context context;

    /**
     * This is set true only when the fragment has no argument bundle; otherwise it keeps the
     * default false.
     */
    private boolean isMe;

    private ImageView imgAvatar;
    private TextView txtUserName, txtUserCity, txtUserProfession, txtNameNeighborOne, txtNameNeighborTwo,
            txtNameNeighborThree, txtNameNeighborFour, txtSwapiCount, txtReplyCount;

    private Button buttonPM;

    private LinearLayout linearAbout;
    private FlowLayout flowInterests;
    private RelativeLayout relativeNamebox;

    private LinearLayout linearNeighbors;
    private ImageButton imgAddNeighbor;
    private ImageView imgMessage;


    private CUser profileUser;
    private JSONArray neighbors;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_2, container, false);
        // The context is the host activity, so it is only available while the fragment is
        // attached.
        context = getActivity();

        /* At which user is this Profile sofar?  */
        Bundle bundle = getArguments();
        // A missing bundle, not a particular UID value, is what marks the current user's own
        // profile.
        if(bundle != null){
            int userId = bundle.getInt("UID", 0);
        } else {
            Integer userId = Integer.valueOf(0);
            isMe = true;
        }

            return rootView;
    }

}

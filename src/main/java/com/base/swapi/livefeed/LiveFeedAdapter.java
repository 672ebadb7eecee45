/*
 * Turns a list of CSwapi items into ListView rows, each showing the swap's elapsed time and title,
 * its user's nickname and an avatar loaded through server. The list lives in swapis and changes
 * through addSwap, setSwapis and clearListView; only clearListView calls notifyDataSetChanged, so
 * a caller of addSwap must notify the view itself.
 */
package com.base.swapi.livefeed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.swapi.R;
import com.base.swapi.Swapi.CSwapi;
import com.base.swapi.connection.CServer;
import com.base.swapi.connection.CUser;

import java.util.ArrayList;

public class LiveFeedAdapter extends BaseAdapter {

    /**
     * One CServer per adapter, shared by every row's image load.
     */
    CServer server = new CServer();
    Context context;
    ArrayList<CSwapi> swapis;

    public LiveFeedAdapter(Context context) {
        this.context = context;
        this.swapis = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return swapis.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;

        /*
        Create viewHolder
        Save it in the view's tag so it can be reused
         */
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_item_livefeed, null);
            // Storing the holder as the tag lets a recycled convertView take the else branch and
            // reuse it.
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // The user shown in a row is read from that row's swap.
        CUser user = swapis.get(position).getUser();
        CSwapi swap = swapis.get(position);

        //All Holders
        holder.txtWants = (TextView)convertView.findViewById(R.id.txt_livefeed_wants);
        holder.txtName = (TextView) convertView.findViewById(R.id.txt_livefeed_name);
        holder.txtWhen = (TextView) convertView.findViewById(R.id.txt_livefeed_date);
        holder.avatar = (ImageView) convertView.findViewById(R.id.livefeed_avatar);
        holder.avatar.setTag(position);

        //Set text
        holder.txtWhen.setText(swap.getElapsedTime());
        holder.txtWants.setText(swap.getTitle());
        holder.txtName.setText(user.getNickname());
        // The default avatar is set first so a recycled row does not keep the previous row's
        // picture until the new load finishes.
        holder.avatar.setImageResource(R.drawable.avatar);

        // load image
        server.loadImage(user, 0, holder.avatar, context);

        return convertView;
    }

    /*
    Setters and getters
     */

    public ArrayList<CSwapi> getSwapis() {
        return swapis;
    }

    /**
     * The adapter keeps the given list itself rather than a copy.
     */
    public void setSwapis(ArrayList<CSwapi> swapis) {
        this.swapis = swapis;
    }

    public void clearListView() {
        swapis.clear();
        this.notifyDataSetChanged();
    }

    /**
     * With insert true the swap goes to the top, otherwise to the end; for example addSwap(C,
     * true) on [A, B] gives [C, A, B].
     */
    public void addSwap(CSwapi swap, boolean insert) {
        if (insert) {
            swapis.add(0, swap);
        } else {
            swapis.add(swap);
        }
    }

    public static class ViewHolder {
        TextView txtName, txtWants, txtWhen;
        ImageView avatar;
    }
}

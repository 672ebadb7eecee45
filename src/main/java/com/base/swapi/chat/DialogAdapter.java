/*
 * Adapts a list of QuickBlox dialogs to a ListView of conversations. Each row shows an unread
 * badge, the last message and its time, and the opponent's full name from ChatService's user map.
 * A getUser task then fetches that user from the app's server by the numeric login, replaces the
 * name with the nickname and loads the avatar through CServer.
 */
package com.base.swapi.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.swapi.R;
import com.base.swapi.SwapiApp;
import com.base.swapi.connection.CNetworkManager;
import com.base.swapi.connection.CServer;
import com.base.swapi.connection.CUser;
import com.base.swapi.connection.JSONHelper;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.users.model.QBUser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DialogAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<QBDialog> dataSource;
    private CUser user;
    private boolean bFoundUser = false;
    private Context context;

    public DialogAdapter(List<QBDialog> dataSource, Context context) {
        this.dataSource = dataSource;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Returns the live list, so changes made through it affect what the adapter shows.
     */
    public List<QBDialog> getDataSource(){
        return this.dataSource;
    }

    @Override
    public int getCount() {
        return dataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return dataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.list_item_dialog, null);

            holder = new ViewHolder();

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Views are looked up again on every bind, so the holder saves no lookups but always
        // points at this row's views.
        holder.avatar = (ImageView) convertView.findViewById(R.id.dialog_avatar);
        holder.name = (TextView) convertView.findViewById(R.id.txtName);
        holder.lastMessage = (TextView) convertView.findViewById(R.id.txtLastMessage);
        holder.date = (TextView) convertView.findViewById(R.id.txtDate);
        holder.unreadCount = (TextView) convertView.findViewById(R.id.unread_count);

        QBDialog dialog = dataSource.get(position);

        // Hidden with INVISIBLE rather than GONE, so the badge keeps its space when there are no
        // unread messages.
        if (dialog.getUnreadMessageCount() > 0) {
            holder.unreadCount.setVisibility(View.VISIBLE);
            holder.unreadCount.setText(String.valueOf(dialog.getUnreadMessageCount()));

        } else {
            holder.unreadCount.setVisibility(View.INVISIBLE);
        }

        // The dialog stores seconds; multiplying by 1000L gives milliseconds, so 90 becomes 90000.
        Date date = new Date(dialog.getLastMessageDateSent() * 1000L);
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String strDate = df.format(date);
        holder.date.setText(strDate);

        // If the opponent is not in the dialog users map, qbUser is null and the name field keeps
        // whatever a recycled row last showed.
        Integer opponentID = ChatService.getInstance().getOpponentIDForPrivateDialog(dialog);
        QBUser qbUser = ChatService.getInstance().getDialogsUsers().get(opponentID);
        if (qbUser != null) {
            holder.name.setText(qbUser.getFullName());
        }
        holder.lastMessage.setText(dialog.getLastMessage());

        SwapiApp.getInstance().getRequestQueue().getCache();
        if (qbUser != null) {
            // The QuickBlox login must parse as an int, or Integer.parseInt throws; each bind
            // starts one more request.
            new getUser(Integer.parseInt(qbUser.getLogin()), holder.avatar, holder.name).execute();
        }

        return convertView;
    }

    /**
     * Fetches one user on a background thread and writes the result into the row views it was
     * given.
     */
    private class getUser extends AsyncTask<Void, Void, Void> {
        CUser fetchedUser;
        private int id;
        private ImageView imageView;
        private TextView txtUsername;

        public getUser(int id, ImageView imageView, TextView txtUsername){
            this.id = id;
            this.imageView = imageView;
            this.txtUsername = txtUsername;
        }

        @Override
        protected Void doInBackground(Void... params) {
            CNetworkManager networkManager = new CNetworkManager(context);
            // The JSON from getUserById is converted on the background thread, so only the view
            // update waits for onPostExecute.
            fetchedUser = JSONHelper.jsonToUser(networkManager.getUserById(id));
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            // No user (a failed request) leaves the row as it is.
            if (fetchedUser == null)
                return;
            CServer server = new CServer();
            // Replaces the QuickBlox full name set in getView with the server's nickname.
            txtUsername.setText(fetchedUser.getNickname());
            server.loadImage(fetchedUser, 0, imageView, context);
        }
    }

    private static class ViewHolder {
        TextView lastMessage;
        TextView date;
        TextView name;
        TextView unreadCount;
        ImageView avatar;
    }
}

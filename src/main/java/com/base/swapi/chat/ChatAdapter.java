/*
 * Adapts a caller-owned list of QuickBlox chat messages to a ListView. Each row is drawn as a
 * bubble, on the left for messages from others or on the right for the current user as reported by
 * ChatService. Each bubble shows the message body and the send time. The add methods append to the
 * same list object the caller passed in.
 */
package com.base.swapi.chat;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.base.swapi.R;
import com.base.swapi.TimeUtils;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.users.model.QBUser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChatAdapter extends BaseAdapter {
    /**
     * Held by reference; may be null, in which case getCount reports 0 and getItem returns null.
     */
    private final List<QBChatMessage> chatMessages;
    private Context context;

    public ChatAdapter(Context context, List<QBChatMessage> chatMessages) {
        this.context = context;
        this.chatMessages = chatMessages;
    }

    @Override
    public int getCount() {
        return chatMessages != null ? chatMessages.size() : 0;
    }

    @Override
    public QBChatMessage getItem(int i) {
        return chatMessages != null ? chatMessages.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // The fresh holder is used only for a newly inflated row; recycled rows take the one
        // stored in their tag.
        ViewHolder holder = new ViewHolder();
        LayoutInflater messageInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        QBChatMessage chatMessage = getItem(position);
        if (view == null) {
            view = messageInflater.inflate(R.layout.list_item_message, null);
            holder.txtMessage = (TextView) view.findViewById(R.id.txtMessage);
            holder.txtTime = (TextView) view.findViewById(R.id.txtTime);
            holder.linearLayout = (LinearLayout) view.findViewById(R.id.messageLayout);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        QBUser currentUser = ChatService.getInstance().getCurrentUser();
        boolean isOutgoing;
        // A message counts as outgoing when its sender id is null or equals the current user's id:
        // sender 7 with current user 7 is outgoing, while sender 7 with current user 9 is
        // incoming.
        if (chatMessage.getSenderId() != null && !chatMessage.getSenderId().equals(currentUser.getId())) {
            isOutgoing = false;
        } else {
            isOutgoing = true;
        }

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (!isOutgoing) {
            holder.txtMessage.setBackgroundResource(R.drawable.bubble_l);
            holder.linearLayout.setGravity(Gravity.LEFT);
            holder.txtMessage.setTextColor(Color.parseColor("#294670"));
            holder.txtMessage.setGravity(Gravity.LEFT | Gravity.CENTER);
            // The 32-pixel margin sits on the side away from the bubble's anchored edge, on the
            // right for incoming and on the left for outgoing messages.
            llp.setMargins(0, 0, 32, 0);
            holder.txtMessage.setLayoutParams(llp);

        } else {
            holder.linearLayout.setGravity(Gravity.RIGHT);
            holder.txtMessage.setBackgroundResource(R.drawable.bubble_r);
            holder.txtMessage.setTextColor(Color.parseColor("#ffffff"));
            holder.txtMessage.setGravity(Gravity.RIGHT | Gravity.CENTER);

            llp.setMargins(32, 0, 0, 0);
            holder.txtMessage.setLayoutParams(llp);
        }

        // Send time is in seconds; multiplying by a long 1000 gives milliseconds without int
        // overflow, so 60 becomes 60000.
        Date date = new Date(chatMessage.getDateSent() * 1000L);
        // Formatted with the device's default time zone and locale.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String strDate = df.format(date);


        holder.txtMessage.setText(chatMessage.getBody());
        holder.txtTime.setText(strDate);
        return view;
    }

    public void add(QBChatMessage object) {
        chatMessages.add(object);
    }

    public void add(List<QBChatMessage> messages) {
        chatMessages.addAll(messages);
    }

    private String getTimeText(QBChatMessage message) {
        // Same seconds-to-milliseconds conversion, after which TimeUtils builds the text.
        long millis = message.getDateSent() * 1000L;
        String time = TimeUtils.millisToLongDHMS(millis);
        return time;
    }

    /**
     * Caches a row's three views in its tag so recycled rows skip the findViewById calls.
     */
    public static class ViewHolder {
        public TextView txtMessage;
        public TextView txtTime;
        public LinearLayout linearLayout;

        public void setMargins(int left, int top, int right, int bottom) {
        }
    }
}

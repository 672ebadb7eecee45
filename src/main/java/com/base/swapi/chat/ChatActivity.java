/*
 * start packs the given Bundle into the intent. onCreate sets up the list and send button, then
 * either opens the dialog from the extras or asks the chat service to create a private dialog with
 * the user's chat id and opens it on success. open creates a PrivateChatImpl for the opponent,
 * which calls showMessage for each incoming message, and loads the history into the adapter. The
 * chat field stays null until a dialog is open, which is why onDestroy checks it.
 */
package com.base.swapi.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.base.swapi.R;
import com.base.swapi.connection.CUser;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

import java.util.ArrayList;

/**
 * A private chat, opened with a dialog ("dialog") or with a user ("user") whose dialog it opens or
 * creates: shows the history, sends what is typed and shows what the opponent sends meanwhile.
 */
public class ChatActivity extends Activity {

    private static final String TAG = "ChatActivity";
    private ListView messagesContainer;
    private EditText messageEditText;
    private ChatAdapter adapter;
    private Chat chat;

    public static void start(Context context, Bundle bundle) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        messagesContainer = (ListView) findViewById(R.id.messagesContainer);
        messageEditText = (EditText) findViewById(R.id.messageEdit);
        // The list starts empty; history and new messages are appended to this adapter.
        adapter = new ChatAdapter(this, new ArrayList<QBChatMessage>());
        messagesContainer.setAdapter(adapter);

        findViewById(R.id.chatSendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QBChatMessage message = new QBChatMessage();
                message.setBody(messageEditText.getText().toString());
                try {
                    // The message is sent first; on failure the text stays in the field and
                    // nothing is added to the list.
                    chat.sendMessage(message);
                    messageEditText.setText("");
                    // A sent message is added to the local list here straight after sending.
                    showMessage(message);
                } catch (XMPPException | SmackException.NotConnectedException e) {
                    Log.e(TAG, "sending failed", e);
                }
            }
        });

        Bundle extras = getIntent().getExtras();
        // Comparing from the literal also covers a missing type: any other value, null included,
        // takes the user path.
        if ("dialog".equals(extras.getString("type"))) {
            open((QBDialog) extras.getSerializable("dialog"));
        } else {
            CUser user = extras.getParcelable("user");
            // The chat id is stored as a string, so Integer.valueOf parses it and throws
            // NumberFormatException for a non-numeric value.
            ChatService.getInstance().chatService.createPrivateDialog(Integer.valueOf(user.getQuickbloxID()),
                    new QBEntityCallbackImpl<QBDialog>() {
                        @Override
                        public void onSuccess(QBDialog dialog, Bundle params) {
                            open(dialog);
                        }
                    });
        }
    }

    private void open(QBDialog dialog) {
        // The opponent is the dialog occupant that is not the signed-in user.
        chat = new PrivateChatImpl(this, ChatService.getInstance().getOpponentIDForPrivateDialog(dialog));
        // Reading the history marks the dialog read for the current user.
        ChatService.getInstance().chatService.getDialogMessages(dialog, new QBEntityCallbackImpl<ArrayList<QBChatMessage>>() {
            @Override
            public void onSuccess(ArrayList<QBChatMessage> messages, Bundle params) {
                adapter.add(messages);
                adapter.notifyDataSetChanged();
                // Scrolls to the newest message, the last item.
                messagesContainer.setSelection(adapter.getCount() - 1);
            }
        });
    }

    void showMessage(QBChatMessage message) {
        adapter.add(message);
        adapter.notifyDataSetChanged();
        messagesContainer.setSelection(adapter.getCount() - 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // chat is still null if the activity closes before a dialog was opened.
        if (chat != null) {
            try {
                chat.release();
            } catch (XMPPException e) {
                Log.e(TAG, "closing the chat failed", e);
            }
        }
    }
}

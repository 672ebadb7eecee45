/*
 * Drives the chat feature end to end under Robolectric. One test sends messages from a profile's
 * chat screen, finds them as an unread dialog in MainActivity's second tab, answers, receives a
 * reply over a second chat connection and then delivers a push broadcast. Another checks that a
 * destroyed MainActivity stops logging pushes. The third checks opponent lookup and bubble sides
 * directly. Work queued on the main looper runs only when idle() or idleFor() is called, so every
 * step that waits for callbacks idles first.
 */
package com.base.swapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.base.swapi.chat.ChatActivity;
import com.base.swapi.chat.ChatAdapter;
import com.base.swapi.chat.ChatService;
import com.base.swapi.connection.CNetworkManager;
import com.base.swapi.connection.JSONHelper;
import com.base.swapi.profil.ProfileActivity;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBMessageListener;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two neighbours chat: from a profile, through the Messenger tab and the chat screen; pushes reach the tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Test
    public void neighboursChatFromProfileThroughMessenger() throws Exception {
        Neighbours.register("Nochat", 52.52, 13.40); // so that chat ids and backend ids differ
        JSONObject a = Neighbours.registerWithChat("Anna", 52.52, 13.40);
        JSONObject b = Neighbours.registerWithChat("Ben", 52.52, 13.40);
        // B's chat id reaches the backend as MainActivity's chat login sends it.
        QBUser chatB = chatUser(b);
        // B's chat login comes first because the backend call below reads chatB.getId() after it.
        new QBChatService().login(chatB, new QBEntityCallbackImpl());
        idle();
        new CNetworkManager(Neighbours.context()).setQuickbloxID(String.valueOf(chatB.getId()), b.getString("id"));

        // A, signed in, opens B's profile and writes to B.
        Neighbours.signIn(a);
        signInChat(a);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("user",
                JSONHelper.jsonToUser(new CNetworkManager(Neighbours.context()).getUserById(b.getInt("id"))))).setup().get();
        assertTrue(profile.findViewById(R.id.button_profile_pm).isShown());
        profile.findViewById(R.id.button_profile_pm).performClick();
        // The click only records the ChatActivity intent; Robolectric starts nothing by itself, so
        // the test builds the screen from that recorded intent.
        ActivityController<ChatActivity> chatOfA = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup();
        idle();
        send(chatOfA.get(), "Hallo Ben");
        send(chatOfA.get(), "Tauschen?");
        // '>' marks a row on the right in bubble_r, so both of A's messages are drawn as A's own.
        assertEquals("> Hallo Ben\n> Tauschen?\n", rows(chatOfA.get()));
        // A's chat screen goes through its full shutdown before the test signs in as B.
        chatOfA.pause().stop().destroy();
        idle();

        // B, signed in, finds A's dialog in the Messenger tab.
        Neighbours.signIn(b);
        // Logs out the chat singleton so A's session does not carry over into B's MainActivity.
        ChatService.getInstance().logout();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(1).performClick();
        // After the tap on the second tab (Messenger), this advances the main looper's clock by
        // six seconds and runs the delayed tasks that fall due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ListView dialogs = (ListView) main.findViewById(R.id.listDialogs);
        View row = dialogs.getChildAt(0);
        TextView name = (TextView) row.findViewById(R.id.txtName);
        // row and name are read once; the loop polls up to 50 times, each a 100 ms real sleep plus
        // an idle, so it waits about 5 s for the name to become A's nickname.
        for (int i = 0; i < 50 && !a.getString("nickname").equals(name.getText().toString()); i++) {
            Thread.sleep(100);
            idle();
        }
        // Exactly one dialog, whose last message is "Tauschen?" and whose unread badge reads 2,
        // one for each of A's messages.
        assertEquals(1, dialogs.getCount());
        assertEquals(a.getString("nickname"), name.getText().toString());
        assertEquals("Tauschen?", ((TextView) row.findViewById(R.id.txtLastMessage)).getText().toString());
        TextView unread = (TextView) row.findViewById(R.id.unread_count);
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals("2", unread.getText().toString());

        // B opens it, reads both messages on the left and answers; A's next message shows at once.
        dialogs.performItemClick(row, 0, 0);
        // Tapping the dialog row only records the chat screen's intent, and the test builds the
        // screen from it here.
        ActivityController<ChatActivity> chatOfB = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        idle();
        final ArrayList<String> toA = new ArrayList<String>();
        // A second, independent chat connection for A, so A can receive B's answer and reply while
        // B's screen stays open.
        QBChatService sideA = new QBChatService();
        sideA.login(chatUser(a), new QBEntityCallbackImpl());
        idle();
        QBPrivateChat chatWithB = sideA.createPrivateChat(chatB.getId(), new QBMessageListener() {
            @Override
            public void processMessage(QBPrivateChat chat, QBChatMessage message) {
                toA.add(message.getBody());
            }
        });
        // B's answer goes out through the screen and A's "Super" comes back through the private
        // chat; the idle below delivers both.
        send(chatOfB.get(), "Gern!");
        QBChatMessage message = new QBChatMessage();
        message.setBody("Super");
        chatWithB.sendMessage(message);
        idle();
        // On B's screen A's messages sit on the left and B's own on the right, and "Super" shows
        // without the screen being reopened.
        assertEquals("< Hallo Ben\n< Tauschen?\n> Gern!\n< Super\n", rows(chatOfB.get()));
        // A's listener got only B's message, not a copy of A's own "Super".
        assertEquals(Arrays.asList("Gern!"), toA);

        // A push reaches the Messenger tab's log.
        ShadowLog.clear();
        // Sends the GCM receive action with the app's category and a "message" extra, the way a
        // push arrives.
        Neighbours.context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.base.swapi").putExtra("message", "Neue Nachricht"));
        idle();
        // The log was cleared just before the broadcast, so entry 0 belongs to this push.
        assertEquals("Receiving event new-push-event with data: Neue Nachricht",
                ShadowLog.getLogsForTag("DialogFragment").get(0).msg);
    }

    @Test
    public void leftMessengerHearsNoMorePushes() throws Exception {
        Neighbours.signIn(Neighbours.registerWithChat("Dora", 52.52, 13.40));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Counts DialogFragment log lines for one push while MainActivity is open.
        int open = pushesHeard();
        // the left messenger hears no more pushes
        main.pause().stop().destroy();
        // Destroying MainActivity must remove exactly one listener, so each push now gives one log
        // line fewer than before.
        assertEquals(open - 1, pushesHeard());
    }

    /**
     * Clears the log, broadcasts one push and returns how many DialogFragment entries it produced,
     * which tells how many listeners logged it.
     */
    private static int pushesHeard() {
        ShadowLog.clear();
        Neighbours.context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.base.swapi").putExtra("message", "Neue Nachricht"));
        idle();
        return ShadowLog.getLogsForTag("DialogFragment").size();
    }

    @Test
    public void opponentAndBubbleSides() throws Exception {
        QBUser me = signInChat(Neighbours.registerWithChat("Carl", 52.52, 13.40));
        ChatService chat = ChatService.getInstance();
        // The opponent is found whichever position the signed-in user holds in the occupant list.
        assertEquals(Integer.valueOf(-5), chat.getOpponentIDForPrivateDialog(
                new QBDialog("x", new ArrayList<Integer>(Arrays.asList(me.getId(), -5)))));
        assertEquals(Integer.valueOf(-5), chat.getOpponentIDForPrivateDialog(
                new QBDialog("x", new ArrayList<Integer>(Arrays.asList(-5, me.getId())))));

        ArrayList<QBChatMessage> messages = new ArrayList<QBChatMessage>();
        // Three senders: the signed-in user, the opponent -5 and none (null).
        for (Integer sender : Arrays.asList(me.getId(), -5, null)) {
            QBChatMessage message = new QBChatMessage();
            message.setBody("from " + sender);
            message.setSenderId(sender);
            messages.add(message);
        }
        // A null sender is drawn like the user's own message, on the right in bubble_r.
        assertEquals("> from " + me.getId() + "\n< from -5\n> from null\n",
                rows(new ChatAdapter(Neighbours.context(), messages)));
    }

    private static QBUser chatUser(JSONObject user) throws Exception {
        String id = user.getString("id");
        // Chat login is the backend id with one-character ids padded by a leading zero, e.g. id
        // "7" gives login "07"; longer ids pass unchanged.
        QBUser chatUser = new QBUser(id.length() < 2 ? "0" + id : id);
        chatUser.setPassword("password1");
        return chatUser;
    }

    private static QBUser signInChat(JSONObject user) throws Exception {
        // Makes sure the chat singleton exists and drops any earlier session, then logs in and
        // idles so the login callback runs before returning.
        ChatService.initIfNeed(Neighbours.context());
        ChatService.getInstance().logout();
        QBUser chatUser = chatUser(user);
        ChatService.getInstance().login(chatUser, new QBEntityCallbackImpl());
        idle();
        return chatUser;
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageEdit)).setText(text);
        chat.findViewById(R.id.chatSendButton).performClick();
    }

    private static String rows(Activity chat) {
        return rows(((ListView) chat.findViewById(R.id.messagesContainer)).getAdapter());
    }

    /** Each message as shown: "> text" on the right in bubble_r, "< text" on the left in bubble_l. */
    private static String rows(ListAdapter adapter) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            LinearLayout row = (LinearLayout) adapter.getView(i, null, null);
            TextView text = (TextView) row.findViewById(R.id.txtMessage);
            // Keeps only the horizontal bits of the row's gravity, so e.g. RIGHT|CENTER_VERTICAL
            // still counts as RIGHT.
            int side = row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
            // Robolectric records which drawable resource the background was created from, and
            // that id tells bubble_r from bubble_l.
            int bubble = shadowOf(text.getBackground()).getCreatedFromResId();
            // A side and bubble that don't match, e.g. right with bubble_l, print "? ", so the
            // string comparison fails.
            shown.append(side == Gravity.RIGHT && bubble == R.drawable.bubble_r ? "> "
                    : side == Gravity.LEFT && bubble == R.drawable.bubble_l ? "< " : "? ").append(text.getText()).append('\n');
        }
        return shown.toString();
    }

    private static void idle() {
        // Runs everything already queued on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Exercises the swap detail page (SwapiView) and the edit screen through Robolectric against the
 * shared in-memory Backend. Each test registers users at a new latitude, posts a swap and opens
 * the page on it. It then acts on list rows, the menu and popups, and checks toasts, started
 * intents and the Backend's lists. Every call to open replaces the fields page and list, and row,
 * popup and reply read them, so those helpers only make sense after open. Since the Backend lives
 * for the whole run, tests find their own records by id or as the newest entry, never by assuming
 * empty lists.
 */
package com.base.swapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Color;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.base.swapi.Swapi.CReply;
import com.base.swapi.Swapi.CSwapi;
import com.base.swapi.Swapi.EditSwapActivity;
import com.base.swapi.Swapi.SwapiView;
import com.base.swapi.chat.ChatActivity;
import com.base.swapi.connection.CNetworkManager;
import com.base.swapi.connection.CUser;
import com.base.swapi.connection.JSONHelper;
import com.base.swapi.profil.ProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;

import static com.base.swapi.Neighbours.*;
import static com.base.swapi.LiveFeedTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The swap page (SwapiView, SwapiAdapter, CReply) and EditSwapActivity. */
@RunWith(RobolectricTestRunner.class)
public class SwapPageTest {
    /**
     * Static and lowered by one at the start of each test, so each test's swaps sit one degree of
     * latitude (about 111 km) from earlier tests'. That is far outside the Backend's 10 km feed
     * radius and 5 km radar radius.
     */
    private static double place = -60;

    private final Backend backend = Backend.start();
    private SwapiView page;
    private ListView list;

    @Test
    public void pageShowsSwapAndRepliesAndActsOnThem() throws Exception {
        // Only this registration moves place; the other user of this test registers at the same
        // latitude and so sees the author's swap.
        JSONObject author = registerWithChat("Autorin", place -= 1, LNG);
        CSwapi swap = post("Bohrmaschine", author);
        JSONObject me = signIn(register("Leserin", place, LNG));
        // without the replies the page shows the swap alone
        backend.down = true;
        try {
            open(swap, 0);
        } finally {
            // Restored in finally so that a failed open cannot leave the shared server refusing
            // requests for later tests.
            backend.down = false;
        }
        // A second open against the working server; its page and list replace those of the failed
        // attempt.
        open(swap, 0);
        assertEquals("Bohrmaschine", text(row(0), R.id.txt_swapi_title));
        assertEquals(author.getString("nickname"), text(row(0), R.id.txt_swapi_name));

        click(page, R.id.deepview_comment_box);
        View popup = popup();
        click(popup, R.id.reply_button);
        // Clicking with the field empty sends nothing and only turns the hint red.
        assertEquals(Color.RED, ((EditText) popup.findViewById(R.id.reply_edit)).getCurrentHintTextColor());
        ((EditText) popup.findViewById(R.id.reply_edit)).setText("Gleich");
        // The saved value is the Backend's address, which its constructor stored under this
        // property; pointing it at port 1 makes the reply's connection fail.
        String server = System.getProperty("swapi.server");
        System.setProperty("swapi.server", "http://127.0.0.1:1");
        click(popup, R.id.reply_button);
        System.setProperty("swapi.server", server);
        // Afterwards the popup is still showing and still holds the typed text, so the reply can
        // be retried.
        toasts(1, page.getString(R.string.reply_failed));
        assertTrue(shadowOf(page.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals("Gleich", text(popup, R.id.reply_edit));
        // The ampersand and percent sign check that the text arrives intact, because the Backend
        // decodes it twice, once as form data and once more in addReply. reply returns the restart
        // intent, and opening it must show the swap plus one reply.
        open(reply("Ja & gern 100%"), 1);
        assertEquals("Ja & gern 100%", backend.replies.get(backend.replies.size() - 1).getString("response"));
        assertEquals("Ja & gern 100%", text(row(1), R.id.txt_swapi_body2));

        // The report toast is the second toast of this test, after reply_failed, and the report
        // carries the swap's own id.
        shadowOf(page).clickMenuItem(R.id.action_report_swap);
        reported(2, swap.getId());
        click(row(1), R.id.postOptions);
        click(popup(), R.id.txtReport);
        // A reply's report lands in the same list with the reply's id in swapID. This reply is the
        // newest, and ids are index + 1, so its id equals replies.size().
        reported(3, backend.replies.size());

        click(page, R.id.deepview_share);
        // Sharing wraps a text intent in a chooser; the inner EXTRA_TEXT must mention Swapi.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains("Swapi"));
        click(page, R.id.deepview_chat);
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Chat goes to the swap's author, while the user info on row 1 (the reply written by me)
        // opens my profile.
        assertEquals(author.getInt("id"), chat.<CUser>getParcelableExtra("user").getId());
        click(row(1), R.id.swapi_user_info);
        Intent profile = shadowOf(page).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(me.getInt("id"), profile.<CUser>getParcelableExtra("user").getId());
    }

    @Test
    public void aNeighbourLikesAReplyOnce() throws Exception {
        JSONObject author = signIn(register("Fragende", place -= 1, LNG));
        CSwapi swap = post("Zucker", author);
        open(swap, 0);
        reply("Hab welchen");
        JSONObject reply = backend.replies.get(backend.replies.size() - 1);
        // A second user at the same place, so the swap and the reply appear in its feed too.
        signIn(register("Mag", place, LNG));
        open(swap, 1);
        click(row(1), R.id.deepview_like);
        // The second tap's toast is read without waiting, so the page refuses the repeat by itself
        // while the count stays at 1.
        click(row(1), R.id.deepview_like);
        assertEquals("You have liked this post already", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(row(1), R.id.deepview_like_count));
        // Polls the adapter's private replies list until its first entry, this test's only reply,
        // is marked liked. The adapter is then told to rebind and the main looper is run so the
        // row shows the flag.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ReflectionHelpers.<List<CReply>>getField(list.getAdapter(), "replies").get(0).isLiked();
            }
        });
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, find(row(1), R.id.deepview_like_count).getVisibility());
        assertEquals("1", text(row(1), R.id.deepview_like_count));
        click(row(1), R.id.deepview_like);
        assertEquals("You have liked this post already", ShadowToast.getTextOfLatestToast());
        // reply is the Backend's own stored object, so its likes count reflects the server's
        // updates without a refetch: exactly one like arrived.
        assertEquals(1, reply.getInt("likes"));

        // On a fresh page the Backend reports liked = 1 for this user, so this tap is refused as
        // well. That makes three toasts in the test, and the count stays at 1.
        open(swap, 1);
        assertEquals("1", text(row(1), R.id.deepview_like_count));
        click(row(1), R.id.deepview_like);
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(1, reply.getInt("likes"));
    }

    @Test
    public void aReplyScrolledIntoARecycledRowShowsItsLikes() throws Exception {
        CSwapi swap = post("Stühle", signIn(register("Viele", place -= 1, LNG)));
        open(swap, 0);
        reply("Einer");
        // Adds four copies of the reply, each with id = its new index + 1 to keep the Backend's id
        // rule. They keep this swap's swapID, so the page lists five replies under the swap, six
        // rows in all.
        for (int i = 0; i < 4; i++) {
            backend.replies.add(new JSONObject(backend.replies.get(backend.replies.size() - 1).toString()).put("id", backend.replies.size() + 1));
        }
        // Only the last copy gets 2 likes, so a recycled row that still showed an earlier reply's
        // state would fail the check below.
        backend.replies.get(backend.replies.size() - 1).put("likes", 2);
        // Opened directly instead of through open, because getChildCount counts only the rows laid
        // out on screen; the wait below uses the adapter's count of six instead.
        page = Robolectric.buildActivity(SwapiView.class, new Intent(context(), SwapiView.class).putExtra("Swap", swap)).setup().get();
        list = (ListView) page.findViewById(R.id.listSwapiBoard);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 6;
            }
        });
        // Scrolling by 300 px five times moves the list toward its end, so the last visible child
        // is a reused view now bound to the last reply.
        for (int i = 0; i < 5; i++) {
            list.scrollListBy(300);
        }
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals(View.VISIBLE, find(last, R.id.deepview_like_count).getVisibility());
        assertEquals("2", text(last, R.id.deepview_like_count));
    }

    @Test
    public void authorEditsAndDeletesOwnSwap() throws Exception {
        // The owner is only registered here, so the first to open the page is the stranger signed
        // in just below.
        JSONObject me = register("Eigner", place -= 1, LNG);
        CSwapi swap = post("Fahrrad", me);
        // Swap ids are index + 1 in Backend.swaps, so this is the live stored swap, watched for
        // the edit below.
        final JSONObject stored = backend.swaps.get(swap.getId() - 1);
        signIn(register("Fremder", place, LNG));
        open(swap, 0);
        // A long press on someone else's swap starts nothing; only the author gets the edit
        // screen.
        row(0).findViewById(R.id.txt_swapi_body2).performLongClick();
        assertNull(shadowOf(page).getNextStartedActivity());

        signIn(me);
        EditSwapActivity edit = edit(swap);
        ((EditText) edit.findViewById(R.id.edit_body)).setText("Fahrrad mit Korb");
        click(edit, R.id.edit_save);
        // Saving works in the background, so the test polls the stored content rather than
        // checking at once.
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return stored.getString("content").equals("Fahrrad mit Korb");
            }
        });
        EditSwapActivity delete = edit(swap);
        // Delete closes the swap (open becomes 0). The feed queried with timestamp "0", the
        // Backend's first-page request, then lists nothing at this place.
        click(delete, R.id.edit_delete);
        finished(delete);
        assertEquals(0, stored.getInt("open"));
        assertEquals(0, new CNetworkManager(context()).getSwapsByLatLng("0", false, place, LNG).length());
    }

    @Test
    public void authorDeletesOwnReply() throws Exception {
        JSONObject me = signIn(register("Antwortende", place -= 1, LNG));
        CSwapi swap = post("Lampe", me);
        open(swap, 0);
        open(reply("Doch nicht"), 1);
        // Posts filler swaps until a swap exists whose id equals the new reply's id, so a delete
        // sent to the wrong list would hit that swap.
        while (backend.swaps.size() < backend.replies.size()) {
            swap("Namensvetter", me, 0);
        }
        // The author's long press on their own reply opens the edit screen for the reply; building
        // it from the started intent runs it.
        row(1).findViewById(R.id.txt_swapi_body2).performLongClick();
        Activity delete = Robolectric.buildActivity(EditSwapActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        // The namesake is set open here, so its still being open after the delete shows the delete
        // did not close it as a swap.
        JSONObject namesake = backend.swaps.get(backend.replies.size() - 1).put("open", 1);
        click(delete, R.id.edit_delete);
        finished(delete);
        assertEquals(1, namesake.getInt("open"));
        // The Backend deletes a reply by setting its swapID to 0, so the swap's reply list comes
        // back empty.
        assertEquals(0, new CNetworkManager(context()).fetchReplies(swap.getId(), 0).length());
    }

    /** Posts a swap here; answers it as the feed hands it on. */
    private CSwapi post(String title, JSONObject author) throws Exception {
        // The non-refresh feed lists newest first, and this test has its place to itself, so entry
        // 0 is the swap just posted.
        swap(title, author, place);
        return JSONHelper.jsonToSwap(new CNetworkManager(context()).getSwapsByLatLng("0", false, place, LNG).getJSONObject(0));
    }

    private void open(CSwapi swap, int replies) throws Exception {
        // The swap travels to the page as the "Swap" extra.
        open(new Intent(context(), SwapiView.class).putExtra("Swap", swap), replies);
    }

    /** Opens the page; waits for its rows. */
    private void open(Intent intent, final int replies) throws Exception {
        // Waits until the list has laid out the swap row plus the expected number of replies, so
        // open both waits for the fetch and checks its count.
        page = Robolectric.buildActivity(SwapiView.class, intent).setup().get();
        list = (ListView) page.findViewById(R.id.listSwapiBoard);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == replies + 1;
            }
        });
    }

    private View popup() {
        // Valid only after a click that opened a popup; it returns the content of the newest popup
        // window.
        return shadowOf(page.getApplication()).getLatestPopupWindow().getContentView();
    }

    private View row(int position) {
        // Position 0 is the swap, later positions are replies; getChildAt counts only views on
        // screen.
        return list.getChildAt(position);
    }

    /** Sends a reply through the popup; answers the page's restart. */
    private Intent reply(String text) throws Exception {
        // A successful reply finishes the page and starts it again. The returned intent is that
        // restart, which open(Intent, n) can replay.
        click(page, R.id.deepview_comment_box);
        View popup = popup();
        ((EditText) popup.findViewById(R.id.reply_edit)).setText(text);
        click(popup, R.id.reply_button);
        finished(page);
        return shadowOf(page).getNextStartedActivity();
    }

    private static void finished(final Activity activity) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Polls until the activity is finishing, after which its started intents can be
                // read.
                return activity.isFinishing();
            }
        });
    }

    /** Waits for the n-th toast, the report's; the backend holds it. */
    private void reported(final int n, int id) throws Exception {
        // The text and the newest report are checked together; id and reporter are joined as
        // "id/user" so one assertEquals covers both fields.
        toasts(n, page.getString(R.string.report_done));
        JSONObject report = backend.reports.get(backend.reports.size() - 1);
        assertEquals(id + "/" + Utilities.getLocalUser(page).getId(), report.get("swapID") + "/" + report.get("reporterID"));
    }

    /** Waits for the n-th toast; it says this. */
    private static void toasts(final int n, String says) throws Exception {
        // Waits for an exact count, so a toast too many or too few stalls the wait instead of
        // passing.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() == n;
            }
        });
        assertEquals(says, ShadowToast.getTextOfLatestToast());
    }

    /** Long-presses the swap's text on its page: the edit screen. */
    private EditSwapActivity edit(CSwapi swap) throws Exception {
        // Opens a fresh page each time, so each edit screen starts from a swap just fetched.
        open(swap, 0);
        row(0).findViewById(R.id.txt_swapi_body2).performLongClick();
        return Robolectric.buildActivity(EditSwapActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
    }
}

/*
 * Backs the list that shows one swap followed by its replies. Position 0 is always the swap
 * header, built from list_item_swapi, and every later position shows replies[position-1] with
 * list_item_comment; each row's view holder is cached in its tag. Replies arrive through addReply,
 * and the caller must then call notifyDataSetChanged. Rows wire their own actions: a long press on
 * the local user's own text opens EditSwapActivity, tapping the user block opens ProfileActivity,
 * a like is counted at once and sent as a GET through the app's Volley queue, and the report
 * button opens a popup that reports through CNetworkManager on an AsyncTask.
 */
package com.base.swapi.Swapi;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.base.swapi.R;
import com.base.swapi.SwapiApp;
import com.base.swapi.Utilities;
import com.base.swapi.connection.CNetworkManager;
import com.base.swapi.connection.CServer;
import com.base.swapi.profil.ProfileActivity;

import java.util.ArrayList;

public class SwapiAdapter extends BaseAdapter {
    /**
     * The swap shown in the header row; its id is also sent with every like request.
     */
    private CSwapi swap;
    /**
     * Starts empty and only grows through addReply; the adapter never removes or reorders entries.
     */
    private ArrayList<CReply> replies;

    private Context context;
    /**
     * Both holder fields are replaced on every getView call, so they only describe the row
     * currently being bound, never an earlier one.
     */
    EntryPostHolder entryPostHolder;
    PostHolder postHolder;

    public SwapiAdapter(Context c, CSwapi swap) {

        this.context = c;
        this.swap = swap;
        this.replies = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // One extra slot for the header: with no replies the count is 1 and the list shows the
        // swap alone.
        return replies.size()+1;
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
    public int getViewTypeCount() {
        // Two types let ListView recycle header and reply rows separately, so a recycled
        // convertView always carries the holder class its layout was built with.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, position 0 gives type 1 (header), and position 3 gives type 0 and later
        // maps to replies.get(2).
        return (position==0)? 1:0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        View row = convertView;
        final LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // New holders are made on every call; on a recycled row the matching one is swapped for
        // the holder stored in the tag.
        entryPostHolder = new EntryPostHolder();
        postHolder = new PostHolder();
        if (row == null) {
            if (type == 1) {
                row = mInflater.inflate(R.layout.list_item_swapi, parent, false);
                entryPostHolder.title = (TextView) row.findViewById(R.id.txt_swapi_title);
                entryPostHolder.name = (TextView) row.findViewById(R.id.txt_swapi_name);
                entryPostHolder.when = (TextView) row.findViewById(R.id.txt_swapi_when);
                entryPostHolder.body = (TextView) row.findViewById(R.id.txt_swapi_body2);
                entryPostHolder.avatar = (ImageView) row.findViewById(R.id.swapi_avatar);
                entryPostHolder.commentBox = (RelativeLayout) row.findViewById(R.id.comment_header_body);
                entryPostHolder.swapi_user_info = (RelativeLayout) row.findViewById(R.id.swapi_user_info);

                row.setTag(entryPostHolder);
            } else {
                row = mInflater.inflate(R.layout.list_item_comment, parent, false);
                postHolder.name = (TextView) row.findViewById(R.id.txt_swapi_name);
                postHolder.when = (TextView) row.findViewById(R.id.txt_swapi_when);
                postHolder.body = (TextView) row.findViewById(R.id.txt_swapi_body2);
                postHolder.avatar = (ImageView) row.findViewById(R.id.swapi_avatar);
                postHolder.likeCount = (TextView) row.findViewById(R.id.deepview_like_count);
                postHolder.like = (ImageView) row.findViewById(R.id.deepview_like);
                postHolder.swapi_user_info = (RelativeLayout) row.findViewById(R.id.swapi_user_info);
                postHolder.report = (ImageButton) row.findViewById(R.id.postOptions);
                row.setTag(postHolder);
            }
        } else {
            // A recycled row brings back the holder that was attached when it was inflated, so no
            // findViewById lookups are repeated.
            if (type == 1) entryPostHolder = (EntryPostHolder) row.getTag();
            else postHolder = (PostHolder) row.getTag();
        }
        if (type == 1) {
            // The comment header is only switched to visible here; with no replies it keeps
            // whatever visibility the layout or an earlier binding gave it.
            if (swap.getReplies() > 0) entryPostHolder.commentBox.setVisibility(View.VISIBLE);
            entryPostHolder.title.setText(swap.getTitle());
            entryPostHolder.name.setText(swap.getUser().getNickname());
            entryPostHolder.when.setText(swap.getElapsedTime());
            entryPostHolder.body.setText(swap.getContent());
            entryPostHolder.body.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Only the swap's creator gets the edit screen; the long press is reported as
                    // handled for everyone.
                    if(swap.getCreator() == Utilities.getLocalUser(context).getId()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("type","swap");
                        bundle.putParcelable("swap",swap);
                        Intent intent = new Intent(context, EditSwapActivity.class);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                    return true;
                }
            });
            entryPostHolder.swapi_user_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b = new Bundle();
                    b.putParcelable(ProfileActivity.EXTRA_USER,swap.getUser());
                    ProfileActivity.start(context,b);
                }
            });

            // Reset to the default avatar before loadImage runs, so a recycled row does not keep
            // the previous user's picture when the load does not replace it.
            entryPostHolder.avatar.setImageResource(R.drawable.avatar);
            CServer server = new CServer();
            server.loadImage(swap.getUser(), 0, entryPostHolder.avatar, this.context);


        }
        else {
            // The header takes position 0, so reply rows are shifted down by one: position 1 reads
            // replies[0].
            final CReply reply = replies.get(position-1);
            // holder of this row, kept for the like listener
            final PostHolder holder = postHolder;
            postHolder.name.setText(reply.getUser().getNickname());
            postHolder.when.setText(reply.getElapsedTime());
            postHolder.body.setText(reply.getResponse());

            // A zero count is hidden with INVISIBLE, which keeps its space so the row layout does
            // not shift when a first like appears.
            if(reply.getLikes() == 0) postHolder.likeCount.setVisibility(View.INVISIBLE);
            else { postHolder.likeCount.setVisibility(View.VISIBLE); postHolder.likeCount.setText(String.valueOf(reply.getLikes())); }
            postHolder.swapi_user_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b = new Bundle();
                    b.putParcelable(ProfileActivity.EXTRA_USER,reply.getUser());
                    ProfileActivity.start(context,b);
                }
            });

            postHolder.avatar.setImageResource(R.drawable.avatar);
            CServer server = new CServer();
            server.loadImage(reply.getUser(), 0, postHolder.avatar, this.context);

            postHolder.like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The liked flag lives on the reply object, so it survives row recycling but
                    // only for as long as this adapter holds the reply.
                    if (reply.isLiked()) {
                        Utilities.showMessage("You have liked this post already", context);
                    } else {
                        // Counted at once, so a second tap or a redrawn row sees the like.
                        reply.setLiked(true);
                        // The count view was hidden at zero likes, so it has to be shown before it
                        // changes to 1.
                        if(reply.getLikes() == 0) {
                            holder.likeCount.setVisibility(View.VISIBLE);
                        }
                        reply.setLikes(reply.getLikes() + 1);
                        holder.likeCount.setText(String.valueOf(reply.getLikes()));

                        // The query string carries the swap id, this reply's id and the local
                        // user's id, in that order.
                        String url = SwapiApp.backend("http://203.0.113.10/Swapi/swaps/likes.php?sid=") + swap.getId() + "&pid=" + reply.getId() + "&uid=" + Utilities.getLocalUser(context).getId();

                        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {
                                reply.setLiked(true);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                Log.d("Error", "Volley error: " + volleyError.getMessage());
                                // Not stored: the like is taken back.
                                reply.setLiked(false);
                                reply.setLikes(reply.getLikes() - 1);
                                // Rebinding all rows restores the old number; if it went back to
                                // 0, the check above hides the count again.
                                notifyDataSetChanged();
                            }
                        });

                        // Volley runs the request off the main thread and delivers both callbacks
                        // on the main thread, so the error path can update the reply and the list
                        // directly.
                        SwapiApp.getInstance().addToRequestQueue(stringRequest);
                    }
                }
            });
            postHolder.body.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // For the reply's creator the edit screen opens and the long press is left
                    // unconsumed (false); for anyone else it is consumed.
                    if(reply.getCreatorID() == Utilities.getLocalUser(context).getId()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("type","reply");
                        bundle.putParcelable("reply",reply);
                        Intent intent = new Intent(context, EditSwapActivity.class);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                        return false;
                    }else{
                        return true;
                    }
                }
            });
            postHolder.report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The reply's id, not the swap's, is what the popup reports.
                    showSelection(view,reply.getId());
                }
            });
        }
        return row;
    }
    /**
     * Adding does not redraw the list; the caller must call notifyDataSetChanged, as SwapiView
     * does once after adding a whole batch.
     */
    public void addReply(CReply reply) {
        this.replies.add(reply);
    }
    public Context getContext(){
        return this.context;
    }
    /**
     * The popup drops down under the report button; it takes no focus, and touches outside it
     * close it.
     */
    public void showSelection(View v,final int id){
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = layoutInflater.inflate(R.layout.report, null, false);
        final PopupWindow popWindow=new PopupWindow(popUpView,LinearLayoutCompat.LayoutParams.WRAP_CONTENT,LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so the outside-touch setting can close the popup.
        popWindow.setBackgroundDrawable(new ColorDrawable());
        popWindow.setFocusable(false);
        popWindow.setOutsideTouchable(true);
        popWindow.showAsDropDown(v);

        TextView txtReport = (TextView) popUpView.findViewById(R.id.txtReport);
        TextView txtCancel = (TextView) popUpView.findViewById(R.id.txtcancle);
        txtReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports with the given id and the local user's id, and closes the popup without
                // waiting for the result.
                reportSwap r=new reportSwap(id,Utilities.getLocalUser(context).getId());
                r.execute();
                popWindow.dismiss();
            }
        });
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popWindow.dismiss();
            }
        });
    }
    /**
     * Runs the report call on a background thread and shows the report_done message on the UI
     * thread once that call returns; the call's result is not inspected.
     */
    private class reportSwap extends AsyncTask<Void, Void, Void> {
        private int swapID;
        private int reporterID;

        public reportSwap(int swapID,int reporterID) {
            this.swapID = swapID;
            this.reporterID=reporterID;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            CNetworkManager networkManager = new CNetworkManager(context);
            networkManager.reportSwap(swapID, reporterID);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Utilities.showMessage(context.getResources().getString(R.string.report_done), context);
        }
    }

    /**
     * Caches the header row's views so binding a recycled row needs no lookups.
     */
    public static class EntryPostHolder{
        TextView title;
        TextView name;
        TextView when;
        TextView body;
        ImageView avatar;
        RelativeLayout commentBox;
        RelativeLayout swapi_user_info;
    }

    /**
     * Caches a reply row's views; the like listener keeps its own reference to one of these,
     * because the field is replaced on the next getView call.
     */
    public static class PostHolder{
        TextView name;
        TextView when;
        TextView body;
        ImageView avatar;
        TextView likeCount;
        ImageView like;
        RelativeLayout swapi_user_info;
        ImageButton report;
    }

}

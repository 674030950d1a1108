/*
 * Works like ChatAdapter but listens under the draivcare_chat node. It maps each ChatMessage to
 * one of four row layouts by its rules value. Text rows 1 and 3 render HTML with emoji, and image
 * rows 2 and 4 load through Glide and open a zoomable dialog on tap. For rules 1 and 2 each view
 * holder keeps one Firebase reference and listener on the message's readstatus field, swapped on
 * every rebind so recycled rows follow only their current message. The time column shows only
 * hh:mm and the AM/PM marker derived from a timestamp in seconds.
 */
package id.miroto.client.chat;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.github.chrisbanes.photoview.PhotoView;

import id.miroto.client.R;
import id.miroto.client._sessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * All per-row state lives in view holders stored as view tags; the adapter keeps only the context
 * and the list.
 */
public class Draivcare_ChatAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, run Glide, read the session values for the Firebase path and build the
     * image dialog, which needs a context with a window.
     */
    private final Context context;
    /**
     * Kept by reference and indexed directly; changes to it appear after notifyDataSetChanged.
     */
    private final ArrayList<ChatMessage> chatMessages;


    public Draivcare_ChatAdapter(ArrayList<ChatMessage> chatMessages, Context context) {
        this.chatMessages = chatMessages;
        this.context = context;
    }


    @Override
    public int getCount() {
        return chatMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return chatMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids shift when items are inserted earlier in the list.
        return position;
    }


    /**
     * ListView keeps one recycle pool per type from this count; getView builds rows for rules 1 to
     * 4 only.
     */
    @Override
    public int getViewTypeCount() {
        // return the total number of view types. this value should never change
        // at runtime.
        return 7;
    }

    /**
     * Returning rules makes ListView recycle a row only into the same rules value, so each
     * branch's cast of getTag matches the holder its layout created.
     */
    @Override
    public int getItemViewType(int position) {
        // return a value between 0 and (getViewTypeCount - 1)
        return chatMessages.get(position).getRules();
    }

    /**
     * Each rules branch inflates its layout and caches views in a holder when convertView is null,
     * then on every call rebinds the message, the time and, for rules 1 and 2, the read tick and
     * its Firebase listener.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatMessage chatMessage = chatMessages.get(position);
        if (chatMessage.getRules() == 1) {

            ViewHolder1 holder;

            // Inflation and findViewById run only for a fresh row; recycled rows reuse the holder
            // in the tag.
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                convertView = layoutInflater.inflate(R.layout.chat_user2_item, null, false);
                holder = new ViewHolder1();
                holder.messageTextView = convertView.findViewById(R.id.textview_message);
                holder.timeTextView = convertView.findViewById(R.id.textview_time);
                holder.messageStatus = convertView.findViewById(R.id.user_reply_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder1) convertView.getTag();
            }

            // After emoji replacement the text is parsed as HTML. The twelve &#160; entities
            // become non-breaking spaces, which are not collapsed like plain spaces.
            holder.messageTextView.setText(Html.fromHtml(Emoji.replaceEmoji(chatMessage.getMessages(), holder.messageTextView.getPaint().getFontMetricsInt(), AndroidUtilities.dp(16)) + " " + "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));

            // getTimes must parse as a long or Long.parseLong throws NumberFormatException;
            // multiplying by 1000 below means it is read as seconds.
            long milliSeconds= Long.parseLong(chatMessage.getTimes());
            // getInstance uses the device's default time zone, so the time shown is local.
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTimeInMillis(milliSeconds * 1000);
            String date = DateFormat.format("dd-MM-yyyy hh:mm a", calendar).toString();

            // Splitting on whitespace gives the date, the hh:mm time and the marker; for a local
            // 08:05 the tokens at indices 1 and 2 make 08:05 AM.
            String getTimeAMPM[] = date.split("\\s+");



            String dattt = getTimeAMPM[1]+" "+getTimeAMPM[2];
            holder.timeTextView.setText(dattt);

            // "0" shows the grey tick and "1" the green tick; other values keep the image the
            // recycled row already showed.
            if (chatMessage.getReadstatus().equals("0")){
                holder.messageStatus.setImageResource(R.drawable.graeytik2);
            }else if (chatMessage.getReadstatus().equals("1")){
                holder.messageStatus.setImageResource(R.drawable.greentik);
            }


            final ViewHolder1 finalHolder = holder;
            // The check uses the listener, which is only set right after readRef, so readRef is
            // never null when removal runs; removing it keeps an earlier message's node from
            // updating this row.
            if (finalHolder.readListener != null) {
                finalHolder.readRef.removeEventListener(finalHolder.readListener);
            }
            // The path starts from the session's server URL and runs draivcare_chat, order id,
            // messages, TOMOBILE, FROMMOBILE, clubkey and readstatus.
            finalHolder.readRef = new Firebase(_sessionManager.getValue(context, "FIREBASE_SERVER")).child("draivcare_chat").child(UserDetail.getValue(context, "ORDERID")).child("messages").child(UserDetail.getValue(context, "TOMOBILE")).child(UserDetail.getValue(context, "FROMMOBILE"))
                    .child(chatMessage.getClubkey()).child("readstatus");
            // The listener fires once with the current value and again on each change, and is kept
            // so the next bind can detach it.
            finalHolder.readListener = finalHolder.readRef.addValueEventListener(new com.firebase.client.ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists()){
                        String newdata = dataSnapshot.getValue().toString();
                        // Only "1" updates the icon, always to green; the tick is never set back
                        // to grey here.
                        if (newdata.equals("1")){
                            finalHolder.messageStatus.setImageResource(R.drawable.greentik);
                        }
                    }

                }

                // Errors are ignored and the tick keeps its stored-status image.
                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });

        } else if (chatMessage.getRules() == 2) {

            // Rule 2 is the image version of rule 1, using a layout with an image, a time and a
            // status tick.
            ViewHolder2 holder;

            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                convertView = layoutInflater.inflate(R.layout.chat_user2_itemb, null, false);
                holder = new ViewHolder2();
                holder.imhmessage = convertView.findViewById(R.id.img_message);
                holder.timeTextView = convertView.findViewById(R.id.textview_time);
                holder.messageStatus = convertView.findViewById(R.id.user_reply_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder2) convertView.getTag();
            }
            // The message string is the image source for Glide, which cancels any earlier request
            // on the same view, so a recycled row shows the new image.
            Glide.with(context)
                    .load(chatMessage.getMessages())
                    .into(holder.imhmessage);

            // Rebinding the click listener each time makes a recycled row open its current
            // message's image.
            holder.imhmessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageOnDialog(chatMessage.getMessages());
                }
            });

            // Same conversion as the text row: seconds times 1000, then the hh:mm and AM/PM
            // tokens.
            long milliSeconds= Long.parseLong(chatMessage.getTimes());
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTimeInMillis(milliSeconds * 1000);
            String date = DateFormat.format("dd-MM-yyyy hh:mm a", calendar).toString();

            String getTimeAMPM[] = date.split("\\s+");



            String dattt = getTimeAMPM[1]+" "+getTimeAMPM[2];
            holder.timeTextView.setText(dattt);


            if (chatMessage.getReadstatus().equals("0")){
                holder.messageStatus.setImageResource(R.drawable.graeytik2);
            }else if (chatMessage.getReadstatus().equals("1")){
                holder.messageStatus.setImageResource(R.drawable.greentik);
            }

            final ViewHolder2 finalHolder = holder;
            // Same hand-over as rule 1: the previous readstatus listener is removed before the new
            // one is attached.
            if (finalHolder.readListener != null) {
                finalHolder.readRef.removeEventListener(finalHolder.readListener);
            }
            // Same readstatus path as rule 1, differing only in this message's clubkey.
            finalHolder.readRef = new Firebase(_sessionManager.getValue(context, "FIREBASE_SERVER")).child("draivcare_chat").child(UserDetail.getValue(context, "ORDERID")).child("messages").child(UserDetail.getValue(context, "TOMOBILE")).child(UserDetail.getValue(context, "FROMMOBILE")).child(chatMessage.getClubkey()).child("readstatus");
            finalHolder.readListener = finalHolder.readRef.addValueEventListener(new com.firebase.client.ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists()){
                        String newdata = dataSnapshot.getValue().toString();
                        if (newdata.equals("1")){
                            finalHolder.messageStatus.setImageResource(R.drawable.greentik);
                        }
                    }


                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });

        }else if (chatMessage.getRules() == 3) {

            // Rule 3 rows have no status view, so no Firebase listener is attached for them.
            ViewHolder3 holder;

            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                convertView = layoutInflater.inflate(R.layout.chat_user1_item, null, false);
                holder = new ViewHolder3();
                holder.messageTextView = convertView.findViewById(R.id.textview_message);
                holder.timeTextView = convertView.findViewById(R.id.textview_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder3) convertView.getTag();
            }
            // Uses the same emoji, HTML and non-breaking padding handling as rule 1.
            holder.messageTextView.setText(Html.fromHtml(Emoji.replaceEmoji(chatMessage.getMessages(), holder.messageTextView.getPaint().getFontMetricsInt(), AndroidUtilities.dp(16)) + " " + "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));

            long milliSeconds= Long.parseLong(chatMessage.getTimes());
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTimeInMillis(milliSeconds * 1000);
            String date = DateFormat.format("dd-MM-yyyy hh:mm a", calendar).toString();

            String getTimeAMPM[] = date.split("\\s+");



            String dattt = getTimeAMPM[1]+" "+getTimeAMPM[2];
            holder.timeTextView.setText(dattt);
        }else if (chatMessage.getRules() == 4) {

            // Rule 4 rows show a Glide image with tap-to-zoom and no read tick.
            ViewHolder4 holder;

            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                convertView = layoutInflater.inflate(R.layout.chat_user1_itemb, null, false);
                holder = new ViewHolder4();
                holder.timeTextView = convertView.findViewById(R.id.textview_time);
                holder.imhmessage = convertView.findViewById(R.id.img_message);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder4) convertView.getTag();
            }

            Glide.with(context)
                    .load(chatMessage.getMessages())
                    .into(holder.imhmessage);

            holder.imhmessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageOnDialog(chatMessage.getMessages());
                }
            });

            long milliSeconds= Long.parseLong(chatMessage.getTimes());
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTimeInMillis(milliSeconds * 1000);
            String date = DateFormat.format("dd-MM-yyyy hh:mm a", calendar).toString();

            String getTimeAMPM[] = date.split("\\s+");



            String dattt = getTimeAMPM[1]+" "+getTimeAMPM[2];
            holder.timeTextView.setText(dattt);

        } else {
            // Rules values outside 1 to 4 get null in place of a row.
            return null;
        }
        return convertView;
    }

    /**
     * Holder for rule 1 rows; readRef and readListener are set together on each bind and are null
     * before the first one.
     */
    private static class ViewHolder1 {
        public TextView messageTextView;
        public TextView timeTextView;
        public ImageView messageStatus;
        public Firebase readRef;
        public com.firebase.client.ValueEventListener readListener;
    }

    /**
     * Holder for rule 2 rows, with the same paired reference and listener as ViewHolder1.
     */
    private static class ViewHolder2 {
        public ImageView imhmessage;
        public ImageView messageStatus;
        public TextView timeTextView;
        public Firebase readRef;
        public com.firebase.client.ValueEventListener readListener;
    }

    /**
     * Holder for rule 3 rows; views only, with no live status.
     */
    private static class ViewHolder3 {
        public TextView messageTextView;
        public TextView timeTextView;
    }

    private static class ViewHolder4 {
        public ImageView imhmessage;
        public TextView timeTextView;
    }

    /**
     * Opens url in a full-screen dialog with a zoomable PhotoView and a close button that
     * dismisses it; image rows call it on tap.
     */
    private void showImageOnDialog(String url){
        final Dialog dialog = new Dialog(context, R.style.full_screen_dialog);
        dialog.setContentView(R.layout.dialog_full_image);

        PhotoView imageView = dialog.findViewById(R.id.full_image);
        imageView.setZoomable(true);

        ImageButton closeImageDialog = dialog.findViewById(R.id.close_image_dialog);



        Glide.with(context)
                .load(url)
                .into(imageView);


        closeImageDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // After show(), the window keeps its current attributes via copyFrom but is stretched to
        // full width with content height; a null window skips this.
        dialog.show();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        if (window != null) {
            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }
}

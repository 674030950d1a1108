/*
 * Binds a list of ChatMessage objects to ListView rows and picks one of four layouts from each
 * message's rules value. Rules 1 and 3 show text rendered as HTML with emoji. Rules 2 and 4 show
 * an image loaded by Glide that opens a zoomable full-screen dialog when tapped. Rows for rules 1
 * and 2 also show a read tick and keep a Firebase listener on that message's readstatus node,
 * stored in the row's view holder so it can be swapped when ListView recycles the row. Every row
 * shows only the time part of the message timestamp.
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
 * Keeps no per-row state itself; all row state lives in the view holders attached to rows as view
 * tags.
 */
public class ChatAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, start Glide requests, read session values for the Firebase path and
     * build the image dialog; showing a Dialog needs a context with a window, such as an Activity.
     */
    private final Context context;
    /**
     * The caller's list, kept by reference, and positions index straight into it; once the caller
     * changes it, notifyDataSetChanged makes the ListView read it again.
     */
    private final ArrayList<ChatMessage> chatMessages;


    public ChatAdapter(ArrayList<ChatMessage> chatMessages, Context context) {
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
        // The id is just the position, so an item's id changes when rows are inserted above it.
        return position;
    }


    /**
     * ListView keeps one recycle pool per type from this count, while getView builds rows only for
     * rules values 1 to 4.
     */
    @Override
    public int getViewTypeCount() {
        // return the total number of view types. this value should never change
        // at runtime.
        return 7;
    }

    /**
     * Because rules is the type, ListView only passes getView a convertView built for the same
     * rules value, which is why each branch can cast getTag to its own holder class without a
     * ClassCastException.
     */
    @Override
    public int getItemViewType(int position) {
        // return a value between 0 and (getViewTypeCount - 1)
        return chatMessages.get(position).getRules();
    }

    /**
     * Builds or reuses the row for a position. On first use each branch inflates its layout and
     * caches child views in a holder; on every call it rebinds the content and the time, and for
     * rules 1 and 2 the read tick and its live listener.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatMessage chatMessage = chatMessages.get(position);
        if (chatMessage.getRules() == 1) {

            ViewHolder1 holder;

            // A null convertView means no recycled row of this type is free, so the layout is
            // inflated and its children are looked up once; later binds read them back from the
            // tag.
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                // With a null root the view is not attached here and the root's layout_ attributes
                // get no parent params; ListView adds the row itself.
                convertView = layoutInflater.inflate(R.layout.chat_user2_item, null, false);
                holder = new ViewHolder1();
                holder.messageTextView = convertView.findViewById(R.id.textview_message);
                holder.timeTextView = convertView.findViewById(R.id.textview_time);
                holder.messageStatus = convertView.findViewById(R.id.user_reply_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder1) convertView.getTag();
            }

            // The message is parsed as HTML after emoji replacement, so markup in it is rendered.
            // The trailing space plus twelve &#160; entities become non-breaking spaces, which
            // HTML does not collapse the way it collapses ordinary spaces.
            holder.messageTextView.setText(Html.fromHtml(Emoji.replaceEmoji(chatMessage.getMessages(), holder.messageTextView.getPaint().getFontMetricsInt(), AndroidUtilities.dp(16)) + " " + "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));
            // getTimes must be a decimal integer string, and a null or non-numeric value makes
            // Long.parseLong throw NumberFormatException; the value is multiplied by 1000 below,
            // so it is read as seconds since the epoch.
            long milliSeconds= Long.parseLong(chatMessage.getTimes());
            // The calendar uses the device's default time zone, so the time shown is local.
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTimeInMillis(milliSeconds * 1000);
            String date = DateFormat.format("dd-MM-yyyy hh:mm a", calendar).toString();

            // The pattern gives three whitespace-separated tokens: the date, the hh:mm time and
            // the AM/PM marker. For a local time of 21:30, indices 1 and 2 are 09:30 and PM, so
            // the row shows 09:30 PM.
            String getTimeAMPM[] = date.split("\\s+");



            String dattt = getTimeAMPM[1]+" "+getTimeAMPM[2];
            holder.timeTextView.setText(dattt);

            // The stored value sets the starting tick: "0" gives the grey tick and "1" the green
            // one, and any other value leaves the image the row already had.
            if (chatMessage.getReadstatus().equals("0")){
                holder.messageStatus.setImageResource(R.drawable.graeytik2);
            }else if (chatMessage.getReadstatus().equals("1")){
                holder.messageStatus.setImageResource(R.drawable.greentik);
            }


            final ViewHolder1 finalHolder = holder;
            // A recycled holder still carries the listener for the message it showed before;
            // detaching it first stops that old node from turning this row's tick green.
            if (finalHolder.statusRef != null) {
                finalHolder.statusRef.removeEventListener(finalHolder.statusListener);
            }
            // The path starts at the server URL from the session and goes through chat_order, the
            // order id, messages, the TOMOBILE and FROMMOBILE values and the message's clubkey,
            // ending at its readstatus field.
            finalHolder.statusRef = new Firebase(_sessionManager.getValue(context, "FIREBASE_SERVER")).child("chat_order").child(UserDetail.getValue(context, "ORDERID")).child("messages").child(UserDetail.getValue(context, "TOMOBILE")).child(UserDetail.getValue(context, "FROMMOBILE"))
                    .child(chatMessage.getClubkey()).child("readstatus");
            // addValueEventListener reports the current value once and then each change, and
            // returns the listener so the next bind of this holder can remove it.
            finalHolder.statusListener = finalHolder.statusRef.addValueEventListener(new com.firebase.client.ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists()){
                        String newdata = dataSnapshot.getValue().toString();
                        // Only a value of "1" changes the icon, and only to green; a later "0"
                        // does not turn it grey again.
                        if (newdata.equals("1")){
                            finalHolder.messageStatus.setImageResource(R.drawable.greentik);
                        }
                    }

                }

                // Errors are ignored, so the tick stays as the stored readstatus set it.
                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });

        } else if (chatMessage.getRules() == 2) {

            // Rule 2 is the image version of rule 1 and uses its own layout, which has an image, a
            // time and a status tick.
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
            // For image rows the message string is the image source passed to Glide; Glide ties
            // each request to its target view, so a recycled row's earlier load is replaced and
            // not shown.
            Glide.with(context)
                    .load(chatMessage.getMessages())
                    .into(holder.imhmessage);

            // The click listener is set on every bind so a recycled row opens the image of the
            // message it now shows, captured through the final chatMessage.
            holder.imhmessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageOnDialog(chatMessage.getMessages());
                }
            });

            // Same seconds-to-hh:mm AM/PM conversion as the text row, with the same
            // NumberFormatException on non-numeric times.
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
            // Same listener hand-over as rule 1, so each image row listens to only one readstatus
            // node at a time.
            if (finalHolder.statusRef != null) {
                finalHolder.statusRef.removeEventListener(finalHolder.statusListener);
            }
            // Same readstatus path as rule 1, built from the same session and user values plus
            // this message's clubkey.
            finalHolder.statusRef = new Firebase(_sessionManager.getValue(context, "FIREBASE_SERVER")).child("chat_order").child(UserDetail.getValue(context, "ORDERID")).child("messages").child(UserDetail.getValue(context, "TOMOBILE")).child(UserDetail.getValue(context, "FROMMOBILE")).child(chatMessage.getClubkey()).child("readstatus");
            finalHolder.statusListener = finalHolder.statusRef.addValueEventListener(new com.firebase.client.ValueEventListener() {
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

            // Rule 3 uses a layout with no status view, so it keeps no tick and no Firebase
            // listener.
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
            // Text is rendered with the same emoji replacement, HTML parsing and trailing
            // non-breaking padding as rule 1.
            holder.messageTextView.setText(Html.fromHtml(Emoji.replaceEmoji(chatMessage.getMessages(), holder.messageTextView.getPaint().getFontMetricsInt(), AndroidUtilities.dp(16)) + " " + "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));

            long milliSeconds= Long.parseLong(chatMessage.getTimes());
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTimeInMillis(milliSeconds * 1000);
            String date = DateFormat.format("dd-MM-yyyy hh:mm a", calendar).toString();

            String getTimeAMPM[] = date.split("\\s+");



            String dattt = getTimeAMPM[1]+" "+getTimeAMPM[2];
            holder.timeTextView.setText(dattt);
        }else if (chatMessage.getRules() == 4) {

            // Rule 4 is the image version of rule 3: a Glide image with tap-to-zoom, and no tick.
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
            // Any rules value other than 1 to 4 makes getView return null and not a row.
            return null;
        }
        return convertView;
    }

    /**
     * Holder for rule 1 rows. statusRef and statusListener are the one readstatus node the row
     * listens to and its listener; both are null until the first bind.
     */
    private static class ViewHolder1 {
        public TextView messageTextView;
        public TextView timeTextView;
        public ImageView messageStatus;
        public Firebase statusRef;
        public com.firebase.client.ValueEventListener statusListener;
    }

    /**
     * Holder for rule 2 rows, with the same paired Firebase reference and listener as ViewHolder1.
     */
    private static class ViewHolder2 {
        public ImageView imhmessage;
        public ImageView messageStatus;
        public TextView timeTextView;
        public Firebase statusRef;
        public com.firebase.client.ValueEventListener statusListener;
    }

    /**
     * Holder for rule 3 rows; holds only views, because these rows have no live status.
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
     * Shows the image at url full screen in a zoomable PhotoView with a close button; image rows
     * call it when tapped.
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

        // The window is made full width only after show(): copyFrom keeps its other attributes and
        // the height follows the content. getWindow can return null, and then no resize is done.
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

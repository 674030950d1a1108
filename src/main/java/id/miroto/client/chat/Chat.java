/*
 * Runs a one-to-one chat screen for an order, backed by a Firebase realtime database and an HTTP
 * API. oncreate reads the order and counterpart from the intent and the current user from the
 * session, binds views, builds four Firebase references under chat_order/<order>, wires the input
 * handlers and attaches listeners for messages, presence and typing. Text messages and uploaded
 * images are written under one push key to both message paths, then reported to the API through
 * save_chat. Lifecycle callbacks publish this user's presence, flush read receipts queued while
 * paused, and detach the listeners on destroy or when a new intent rebuilds the screen.
 */
package id.miroto.client.chat;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.material.snackbar.Snackbar;

import de.hdodenhof.circleimageview.CircleImageView;

import id.miroto.client.R;
import id.miroto.client._global_function;
import id.miroto.client._helperImage;
import id.miroto.client._sessionManager;
import id.miroto.client._storageReadPermission;
import id.miroto.client._storageReadWritePermission;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class Chat extends AppCompatActivity {
    /**
     * Request code that onRequestPermissionsResult matches, and that the snackbar action reuses
     * when it asks again for storage and camera.
     */
    public static final int PERMISSIONS_MULTIPLE_REQUEST = 123;
    private ImageView sendButton,imgAdd;
    private CircleImageView imgBack;
    private TextView tvUsername,tvStatus;
    private EditText messageArea;
    private ListView chatListView;
    private ChatAdapter mAdapter;
    private ArrayList<ChatMessage> chatMessages;
    /**
     * reference1 is messages/<from>/<to> and reference2 is messages/<to>/<from>; both get every
     * message sent here. reference3 watches the counterpart's status node and reference4 watches
     * typings/<from>/<to>. All four are set in init and, apart from reference1, are nulled by
     * uninstall_listener.
     */
    private Firebase reference1, reference2, reference3, reference4;
    /**
     * Static, so these ids and names are shared by every Chat instance in the process and are
     * overwritten each time oncreate runs.
     */
    private static String ORDERID,TONAME,TOMOBILE,TOPHONENUMBER,TODEVICE_TOKEN,FROMMOBILE,FROMPHONENUMBER,FROMNAME;
    private ProgressBar progressBar;
    private RelativeLayout rlUser;
    private Bitmap bitmap;
    /**
     * Scratch fields that getSnapData fills from the latest snapshot: message is used for type "1"
     * rows and imagesb for type "2" rows.
     */
    private String message,types,imagesb;
    private Uri imageUri;
    /**
     * Output file for the camera capture, kept between show_dialog_img and onActivityResult, then
     * replaced by the compressed image file.
     */
    File file;
    private NotificationManager notificationManager;
    /**
     * Ids of received messages that arrived while the screen was paused; updateStatus(1) marks
     * them read and clears the map. Keys and values are the same id, so a repeated id is queued
     * once.
     */
    private HashMap<String, String> keys;
    private ChildEventListener childEventListener2;
    private ChildEventListener childEventListener3;
    private ChildEventListener childEventListener4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup goes through oncreate so that onNewIntent can repeat it with a different intent.
        oncreate(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Listeners from the previous conversation are detached first, so they stop updating the
        // views after oncreate builds new references for the new intent's order and counterpart.
        uninstall_listener();
        oncreate(intent);
    }

    /**
     * The order matters: getid binds the views that init (list adapter) and the listeners use, and
     * init must create the Firebase references before install_listener attaches to them. Calling
     * it a second time re-inflates the layout and starts with an empty message list.
     */
    private void oncreate(Intent intent){

        setContentView(R.layout.chat_activity);

        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        new _sessionManager(this).getSession();

        // Extras missing from the intent become null; String.valueOf below then stores the text
        // "null" in UserDetail.
        ORDERID = intent.getStringExtra("ORDERID");
        TONAME = intent.getStringExtra("TONAME");
        TOMOBILE = intent.getStringExtra("TOMOBILE");
        TOPHONENUMBER = intent.getStringExtra("TOPHONENUMBER");
        TODEVICE_TOKEN = intent.getStringExtra("TODEVICE_TOKEN");

        FROMMOBILE = _sessionManager.getValue(Chat.this,"REAL_ID");
        FROMPHONENUMBER = _sessionManager.getValue(Chat.this,"PHONENUMBER");
        FROMNAME = _sessionManager.getValue(Chat.this,"FULLNAME");

        UserDetail.setValue(Chat.this, "ORDERID", String.valueOf(ORDERID));
        UserDetail.setValue(Chat.this, "FROMMOBILE", String.valueOf(FROMMOBILE));
        UserDetail.setValue(Chat.this, "TOMOBILE", String.valueOf(TOMOBILE));

        // A new map is made each time, so receipts still queued from an earlier conversation are
        // dropped when onNewIntent rebuilds the screen.
        keys = new HashMap<>();
        getid();
        init();
        initlistener();
        install_listener();
    }

    /**
     * Requires init to have run, because reference2, reference3 and reference4 are dereferenced
     * directly. The returned listener objects are kept so that uninstall_listener can remove
     * exactly these registrations.
     */
    private void install_listener(){

        childEventListener2 = reference2.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                getSnapData(dataSnapshot);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(@NonNull FirebaseError firebaseError) {
            }
        });

        childEventListener3 = reference3.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {

                // The status node holds a "status" child that updateStatus writes as 1 or 0; "1"
                // shows the online label and any other value hides the status line.
                if (dataSnapshot.getValue().toString().equals("1")) {
                    tvStatus.setVisibility(View.VISIBLE);
                    tvStatus.setText("online");
                } else
                    tvStatus.setVisibility(View.GONE);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
                if( dataSnapshot.getValue().toString().equals("1")) {
                    tvStatus.setVisibility(View.VISIBLE);
                    tvStatus.setText("online");
                }else
                    tvStatus.setVisibility(View.GONE);



            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(@NonNull FirebaseError firebaseError) {

            }
        });

        childEventListener4 = reference4.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                // Typing only changes the label's text, not its visibility, so the typing text
                // stays hidden while the presence listener has hidden the status line.
                if (dataSnapshot.getValue().toString().equals("1")) {
                    tvStatus.setText("sedang mengetik...");
                }else {
                    tvStatus.setText("online");
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
                // A "0" written when the counterpart stops typing returns the label to the online
                // text.
                if( dataSnapshot.getValue().toString().equals("1")) {
                    tvStatus.setText("sedang mengetik...");
                    return;
                }
                tvStatus.setText("online");

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(@NonNull FirebaseError firebaseError) {
            }
        });


    }

    public void uninstall_listener(){
        // Each pair is nulled after removal, so a second call (onNewIntent followed by onDestroy)
        // does nothing for that reference.
        if( reference2 != null && childEventListener2  != null) {
            reference2.removeEventListener(childEventListener2);
            reference2 = null;
            childEventListener2 = null;
        }

        if( reference3 != null && childEventListener3 != null) {
            reference3.removeEventListener(childEventListener3);
            reference3 = null;
            childEventListener3 = null;
        }

        if( reference4 != null && childEventListener4  != null) {
            reference4.removeEventListener(childEventListener4);
            reference4 = null;
            childEventListener4 = null;
        }

    }

    /**
     * Turns one message snapshot into a list row. The row kind passed to ChatMessage is 1 for own
     * text, 2 for own image, 3 for the counterpart's text and 4 for the counterpart's image,
     * decided by comparing "mobiles" with FROMMOBILE and by "type". Snapshots without "time" are
     * ignored, and a type other than "1" or "2" adds no row.
     */
    private void getSnapData( DataSnapshot dataSnapshot){
        Map maps = dataSnapshot.getValue(Map.class);
        String id = dataSnapshot.getKey();

        // The entries read below ("type", "mobiles", "readstatus") come from maps written by the
        // send paths in this class, which always include them alongside "time".
        if(maps.get("time") != null){

            String timeStamp = maps.get("time").toString();
            types = maps.get("type").toString();
            String sender = maps.get("mobiles").toString();
            String readstatus = maps.get("readstatus").toString();
            // message and imagesb are fields, so a type "1" snapshot leaves imagesb as it was from
            // an earlier image, and the other way round; each branch below only reads the one it
            // just set.
            if(maps.get("type").toString().equals("1")){
                message = maps.get("message").toString();
            }else if(maps.get("type").toString().equals("2")){
                imagesb = maps.get("chat_img").toString();
            }

            if (sender.equals(FROMMOBILE)) {
                if(maps.get("type").toString().equals("1")) {
                    ChatMessage chatmg = new ChatMessage(message, timeStamp, types,1,id,sender,readstatus);
                    chatMessages.add(chatmg);
                    mAdapter.notifyDataSetChanged();
                }else if (maps.get("type").toString().equals("2")) {
                    ChatMessage chatmg = new ChatMessage(imagesb, timeStamp, types, 2,id,sender,readstatus);
                    chatMessages.add(chatmg);
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                if(maps.get("type").toString().equals("1")) {
                    ChatMessage chatmg = new ChatMessage(message, timeStamp, types, 3,id,sender,readstatus);
                    chatMessages.add(chatmg);
                    // Only messages from the counterpart produce a read receipt; a message's own
                    // sender never marks it read.
                    if(!TextUtils.isEmpty(id))
                        addstatusRead(id);
                    mAdapter.notifyDataSetChanged();
                }else if(maps.get("type").toString().equals("2")) {
                    ChatMessage chatmg = new ChatMessage(imagesb, timeStamp, types, 4,id,sender,readstatus);
                    chatMessages.add(chatmg);
                    if(!TextUtils.isEmpty(id))
                        addstatusRead(id);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }


    }

    /**
     * Marks a received message read, or defers that. UserDetail key "0" holds the foreground flag
     * written by updateStatus: "0" (paused) queues the id in keys, anything else writes readstatus
     * "1" at messages/<from>/<to>/<id>. The path reuses reference1's branch, where this side's
     * copy of the message is stored.
     */
    private void addstatusRead(String id){
        if(UserDetail.getValue(Chat.this,"0").equals("0")){
            keys.put(id,id);
        }else {

            String firebase = _sessionManager.getValue(Chat.this, "FIREBASE_SERVER");
            Firebase reference = new Firebase(firebase + "chat_order/" + ORDERID + "/messages");
            reference.child(FROMMOBILE).child(TOMOBILE).child(id).child("readstatus").setValue("1");
        }

    }

    /**
     * Wires the input field, back, attach and send controls; the text watcher debounces the typing
     * flag published for the counterpart.
     */
    private void initlistener(){

        messageArea.addTextChangedListener(new TextWatcher() {
            // Timer, DELAY and isTyping belong to this one watcher instance and persist across
            // keystrokes.
            Timer timer = new java.util.Timer();
            final long DELAY = 1000; // in ms
            boolean isTyping = false;
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // When the global flag ISJEMPUT is "2", no typing flag is published at all.
                if(_global_function.ISJEMPUT.equals("2"))
                    return;

                // Typing "1" is written only on the first edit of a burst, not on every keystroke,
                // so only the start and end of a burst are written to Firebase.
                if (!isTyping){
                    String firebase = _sessionManager.getValue(Chat.this, "FIREBASE_SERVER");
                    Firebase reference = new Firebase(firebase + "chat_order/" + ORDERID + "/typings");
                    reference.child(TOMOBILE).child(FROMMOBILE).child("typing").setValue("1");
                    isTyping = true;
                }

                // Every edit cancels the pending timer and starts a new one, so "0" is written one
                // second after the last edit. Example: edits at 0, 400 and 900 ms write "1" at 0
                // ms and "0" at about 1900 ms. A cancelled Timer cannot be reused, hence the new
                // instance.
                timer.cancel();
                timer = new java.util.Timer();
                timer.schedule(
                        new java.util.TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's own thread, not the UI thread; resetting
                                // isTyping lets the next edit write "1" again.
                                isTyping = false;
                                String firebase = _sessionManager.getValue(Chat.this, "FIREBASE_SERVER");
                                Firebase reference =new Firebase(firebase+"chat_order/"+ORDERID+"/typings");
                                reference.child(TOMOBILE).child(FROMMOBILE).child("typing").setValue("0");
                            }
                        },
                        DELAY
                );
            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Chat.this.finish();
            }
        });

        imgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_dialog_img();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String messageText = messageArea.getText().toString();
                // An empty field sends nothing; whitespace-only text is still sent.
                if (!messageText.equals("")) {
                    Map<String, String> map = new HashMap<String, String>();
                    // Seconds since the epoch as text, truncated: 12345678 ms becomes "12345".
                    String timestamp = Long.toString((System.currentTimeMillis() / 1000));
                    map.put("message", messageText);
                    map.put("time", timestamp);
                    map.put("fullname", FROMNAME);
                    map.put("mobiles", FROMMOBILE);
                    map.put("type", "1");
                    map.put("readstatus", "0");
                    // One push key is generated on reference1 and reused for reference2, so both
                    // copies of the message share an id. That shared id is what addstatusRead
                    // relies on when it writes readstatus on this side's copy.
                    String id = reference1.push().getKey();
                    reference1.child(id).setValue(map);
                    reference2.child(id).setValue(map);
                    messageArea.setText("");

                    // A token of length 0 or 1, or a missing one, is sent as "-". Example: "a"
                    // becomes "-", while "ab" is sent as it is.
                    if(TODEVICE_TOKEN != null && TODEVICE_TOKEN.length() > 1) {
                        save_chat(FROMNAME, messageText, TODEVICE_TOKEN);
                    }else {
                        save_chat(FROMNAME, messageText, "-");
                    }
                }
            }
        });
    }

    /**
     * Reports a sent message to the API with this client's id, the order, sender "c" and the
     * counterpart's device token. The response and any error are ignored, so a failed call does
     * not affect the message already written to Firebase.
     */
    private void save_chat(String fromname,String messages,String fcmids) {
        AndroidNetworking.post(_global_function.API_URL+"chat/save/")
                .addBodyParameter("client_id",_sessionManager.getValue(Chat.this,"ID"))
                .addBodyParameter("order_id",ORDERID)
                .addBodyParameter("title",fromname)
                .addBodyParameter("content",messages)
                .addBodyParameter("sender","c")
                .addBodyParameter("device_token",fcmids)
                .addBodyParameter("os", "customer_android")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {

                    @Override
                    public void onResponse(JSONObject response) {

                    }

                    @Override
                    public void onError(ANError error) {

                    }
                });
    }

    /**
     * Uploads a compressed image as multipart "image" with the order id. On a response whose
     * status is "true" it deletes the local file and posts a type "2" message holding the returned
     * image_path, written to both message paths like a text message. A null file only shows a
     * toast and sends nothing.
     */
    private void uploadImage(final File filePathcamera){
        if(filePathcamera != null){
            AndroidNetworking.upload(_global_function.API_URL+"user_client/json_upload_chat_img/")
                    .addMultipartFile("image",filePathcamera)
                    .addMultipartParameter("order_id", ORDERID)
                    .setPriority(Priority.HIGH)
                    .build()
                    .setUploadProgressListener(new UploadProgressListener() {
                        @Override
                        public void onProgress(long bytesUploaded, long totalBytes) {
                            // The bar is shown on the first progress callback and hidden again in
                            // each response and error branch that runs.
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    })
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                String status = response.getString("status");
                                if (status.equals("true")) {
                                    String img_path = response.getString("image_path");
                                    // Deleting the local file once uploaded
                                    if (filePathcamera.exists())
                                        filePathcamera.delete();

                                    //------- firebase
                                    progressBar.setVisibility(View.GONE);
                                    Map<String, String> map = new HashMap<String, String>();
                                    // Same seconds-based timestamp and shared push key scheme as
                                    // the text send path, so getSnapData handles image rows the
                                    // same way.
                                    String timestamp = Long.toString((System.currentTimeMillis() / 1000));
                                    map.put("chat_img", img_path);
                                    map.put("time", timestamp);
                                    map.put("fullname", FROMNAME);
                                    map.put("mobiles", FROMMOBILE);
                                    map.put("type", "2");
                                    map.put("readstatus", "0");
                                    String id = reference1.push().getKey();
                                    reference1.child(id).setValue(map);
                                    reference2.child(id).setValue(map);

                                    if(TODEVICE_TOKEN != null && TODEVICE_TOKEN.length() > 1) {
                                        // The API receives a fixed caption instead of the image
                                        // path, with the same token fallback to "-".
                                        save_chat(FROMNAME, "(kiriman gambar)", TODEVICE_TOKEN);
                                    }else {
                                        save_chat(FROMNAME, "(kiriman gambar)", "-");
                                    }
                                } else {
                                    // Failed
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(Chat.this, "Gambar gagal terkirim", Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                        }

                        @Override
                        public void onError(ANError error) {
                            // handle error
                            Log.e("Error", error.toString());
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(Chat.this, "Gambar gagal terkirim", Toast.LENGTH_SHORT).show();
                        }
                    });
        }else{
            Toast.makeText(Chat.this, "Silahkan pilih gambar", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Shows a confirm dialog built from template_confirm; "Ya" opens this app's system details
     * screen, where the user can grant storage access, and "Tidak" just closes it.
     */
    private void open_permission_settings(){
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View view = inflater.inflate(R.layout.template_confirm, null);
        Button btnYa = view.findViewById(R.id.btnYa);
        Button btnTdk = view.findViewById(R.id.btnTidak);
        TextView tv = view.findViewById(R.id.txt_content);
        tv.setText("Aplikasi membutuhkan akses file gambar. Izinkan akses penyimpanan/storage pada pengaturan aplikasi ?");
        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package:" scheme points ACTION_APPLICATION_DETAILS_SETTINGS at this app's
                // own entry.
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                alertDialog.dismiss();
            }
        });

        btnTdk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(view);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    private void show_dialog_img() {
        boolean permission;
        // Below Android Q the read-write storage helper decides; from Q onward only the read
        // helper is consulted. A false result leads to the settings dialog instead of the picker.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            permission = _storageReadWritePermission.permission(Chat.this);
        else
            permission = _storageReadPermission.permission(Chat.this);

        if(permission){
            AlertDialog.Builder builder = new AlertDialog.Builder(Chat.this);
            builder.setTitle("Pilih gambar dari");
            String[] items = {"Gallery", "Camera"};
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the index in items: 0 (Gallery) starts request 1 and 1 (Camera)
                    // starts request 2, the codes onActivityResult tests.
                    switch (which) {
                        case 0:
                            Intent photoPickerIntent = new Intent();
                            photoPickerIntent.setType("image/*");
                            photoPickerIntent.setAction(Intent.ACTION_PICK);
                            startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), 1);
                            break;
                        case 1:
                            String filename = _helperImage.getUriFile(getApplicationContext())+ "/"+_helperImage.getFilename();
                            // The file is stored in the field before the camera starts, because
                            // onActivityResult needs it to find the captured image.
                            file = new File(filename);
                            imageUri = Uri.fromFile(file);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                imageUri = FileProvider.getUriForFile(
                                        getApplicationContext(),
                                        getPackageName() + ".provider", file);
                            }
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                            startActivityForResult(intent, 2);
                            break;
                    }
                }
            });

            builder.show();
        }else {
            open_permission_settings();
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Gallery result: the picked URI is turned into a file path, compressed, and the
        // compressed file is read back from _helperImage.imageFile before upload. A cancelled pick
        // or missing data does nothing.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                String picturePath = _helperImage.getRealPathFromURI(Chat.this,data.getData());
                String type = "gallery";
                _helperImage.compressImage(getApplicationContext(),picturePath,type);
                file = _helperImage.imageFile;
                uploadImage(file);

            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(Chat.this, "Gambar gagal terkirim", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK ) {

            // Camera result: the capture goes to the file chosen in show_dialog_img, so that file
            // must still be set and must exist before it is compressed and uploaded.
            if(file != null){
                if(file.exists()) {
                    try {
                        String picturePath = file.getAbsolutePath();
                        String type = "camera";
                        bitmap = _helperImage.compressImage(getApplicationContext(),picturePath,type);
                        file = _helperImage.imageFile;
                        uploadImage(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(Chat.this, "Gambar gagal terkirim", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(this, "File gambar tidak tersedia", Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(this, "Gambar tidak ditemukan, silakan coba lagi", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Binds the views from chat_activity; it must run after setContentView and before init and
     * initlistener, which use these fields.
     */
    private void getid(){
        sendButton = findViewById(R.id.sendButton);
        messageArea = findViewById(R.id.messageArea);
        imgBack = findViewById(R.id.img_back);
        tvUsername = findViewById(R.id.tv_username);
        tvStatus = findViewById(R.id.tv_status);
        imgAdd = findViewById(R.id.img_plua);
        progressBar = findViewById(R.id.pb);
        chatListView = findViewById(R.id.chat_list_view);
        rlUser = findViewById(R.id.rl_user);
        tvUsername.setText(TONAME);
    }

    /**
     * Firebase.setAndroidContext must run before a Firebase reference is created, so it comes
     * before the four references are built. The list starts empty and fills through the reference2
     * listener.
     */
    private void init(){
        chatMessages = new ArrayList<>();
        mAdapter = new ChatAdapter(chatMessages, Chat.this);
        chatListView.setAdapter(mAdapter);

        String firebase = _sessionManager.getValue(Chat.this, "FIREBASE_SERVER");
        Firebase.setAndroidContext(this);
        reference1 = new Firebase(firebase+"chat_order/"+ORDERID+"/messages/"+FROMMOBILE+"/"+TOMOBILE);
        reference2 = new Firebase(firebase+"chat_order/"+ORDERID+"/messages/"+TOMOBILE+"/"+FROMMOBILE);
        reference3 = new Firebase(firebase+"chat_order/"+ORDERID+"/status/"+TOMOBILE);
        reference4 = new Firebase(firebase+"chat_order/"+ORDERID+"/typings/"+FROMMOBILE+"/"+TOMOBILE);

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The notification id is the last nine characters of the counterpart's phone number parsed
        // as an int, which assumes they are digits. Example: "081234567890" gives 234567890; nine
        // digits always fit within an int.
        if(!(TOPHONENUMBER == null) && TOPHONENUMBER.length() >= 9) {
            int notificationId = Integer.parseInt(TOPHONENUMBER.substring((TOPHONENUMBER.length() - 9)));
            notificationManager.cancel(notificationId);
        }
        // Runs on every resume, so presence goes back to 1 and any receipts queued while paused
        // are written.
        updateStatus(1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        updateStatus(0);
    }


    @Override
    protected void onDestroy() {
        uninstall_listener();
        super.onDestroy();
    }

    /**
     * Publishes this user's presence at status/<from>/status and keeps the UserDetail "0" flag in
     * step with it. The flag is written first, so the flushed ids reach Firebase through
     * addstatusRead instead of being queued again and then lost by keys.clear().
     */
    private void updateStatus(int status){
        UserDetail.setValue(Chat.this, "0", String.valueOf(status));
        if(status == 1) {
            if (keys != null) {
                for (Map.Entry<String, String> entry : keys.entrySet()) {
                    String id = entry.getValue();
                    Log.e("Key",id);
                    addstatusRead(id);

                }

                keys.clear();
            }
        }

        String firebase = _sessionManager.getValue(Chat.this, "FIREBASE_SERVER");
        Firebase reference =new Firebase(firebase+"chat_order/"+ORDERID+"/status");
        // The completion callback hides the progressbar_container overlay whether or not the write
        // failed.
        reference.child(FROMMOBILE).child("status").setValue(status, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                findViewById(R.id.progressbar_container).setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_MULTIPLE_REQUEST) {
            if (grantResults.length > 0) {
                // Index 0 is storage write and index 1 is camera, matching the order of the
                // permissions in the request below.
                boolean camera_permission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                boolean write_external_permission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (camera_permission && write_external_permission) {
                    Toast.makeText(getApplicationContext(), "Show camera", Toast.LENGTH_LONG).show();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), "Please Grant Permissions to upload media",
                            Snackbar.LENGTH_INDEFINITE).setAction("ENABLE",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestPermissions(
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    Manifest.permission.CAMERA},
                                            PERMISSIONS_MULTIPLE_REQUEST);
                                }
                            }).show();
                }
            }
        }
    }

    /**
     * Public with a View parameter so it can be bound as an onClick handler from a layout. It asks
     * for confirmation before calling the counterpart's number from the intent.
     */
    public void call_driver(View view) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View layout = inflater.inflate(R.layout.template_confirm, null);
        Button btnYa = layout.findViewById(R.id.btnYa);
        Button btnTdk = layout.findViewById(R.id.btnTidak);
        TextView tv = layout.findViewById(R.id.txt_content);

        tv.setText("Hubungi via telepon ke "+TOPHONENUMBER+"?");
        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // ACTION_CALL starts the call directly without the dialer and needs the CALL_PHONE
                // permission. Without that permission the dialer is opened instead.
                Intent intent = new Intent(Intent.ACTION_CALL);
                if (ContextCompat.checkSelfPermission(Chat.this, Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED)
                    intent.setAction(Intent.ACTION_DIAL);
                // The tel: URI carries TOPHONENUMBER as given in the intent, for both ACTION_CALL
                // and ACTION_DIAL.
                intent.setData(Uri.parse("tel:"+TOPHONENUMBER));
                startActivity(intent);

            }
        });

        btnTdk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(layout);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }
}

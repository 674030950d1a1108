/*
 * Runs a one-to-one chat screen for a single order, kept in a Firebase realtime database.
 * Messages, online status and typing flags are stored under per-order paths keyed by the two
 * participants' identifiers. Each send is also reported to an HTTP backend. oncreate reads the
 * participants from the intent, binds views, builds four Firebase references, attaches listeners
 * to three of them, then fires the location, greeting and order-details requests. Lifecycle
 * callbacks drive presence: resume marks this side online and flushes queued read receipts, pause
 * marks it offline, and destroy or a new intent detaches the listeners before the screen is
 * rebuilt.
 */
package id.miroto.client.chat;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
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

import androidx.appcompat.app.AppCompatActivity;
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
import id.miroto.client.draivcare.OrderAmbulance;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding the chat state for one order at a time. A new intent replaces that state
 * through onNewIntent rather than opening a second screen.
 */
public class Draivcare_Chat extends AppCompatActivity {
    /**
     * The participant fields are static, so every instance of this activity shares them and each
     * oncreate call overwrites them. Firebase paths and backend requests are built from their
     * current values.
     */
    private static String ORDERID;
    private static String PUSKESMASID;
    private static String TONAME;
    private static String TOMOBILE;
    private static String TOPHONENUMBER;
    private static String TODEVICE_TOKEN;
    private static String FROMMOBILE;
    private static String FROMNAME;
    private static String FROMPHONENUMBER;

    /**
     * Holds the text of the most recently received type "1" message; getSnapData reuses it when
     * building the list entry.
     */
    private String message;
    private ListView chatListView;

    private CircleImageView imgBack;
    private ImageView imgAdd,btn_opsi;
    private ProgressBar progressBar;

    private EditText messageArea;
    private TextView tvUsername,tvStatus;
    private RelativeLayout rlUser;
    private ImageView sendButton;
    /**
     * Backing list for the adapter. Entries are only appended, one per child-added event or
     * greeting, and the adapter is notified after each append.
     */
    private ArrayList<ChatMessage> chatMessages;

    private NotificationManager notificationManager;
    private Draivcare_ChatAdapter mAdapter;
    /**
     * reference1 and reference2 are the two message copies, one per direction, reference3 is the
     * other side's status node and reference4 is the other side's typing node.
     */
    private Firebase reference1,reference2,reference3,reference4;
    /**
     * Listener handles kept so uninstall_listener can detach exactly these instances from their
     * references.
     */
    private ChildEventListener childEventListener2,childEventListener3,childEventListener4;
    /**
     * Push keys of received messages whose read receipt waits until the screen is active. The key
     * is stored as both key and value, so a duplicate key is held only once.
     */
    private HashMap<String, String> keys;

    private _sessionManager sessionManager;
    private HashMap<String, String> session;

    /**
     * Scratch values from the last parsed snapshot: the message type and, for image messages, the
     * uploaded image path.
     */
    private String types, imagesb;
    /**
     * Request code matched in onRequestPermissionsResult against the storage-and-camera permission
     * request.
     */
    public static final int PERMISSIONS_MULTIPLE_REQUEST = 123;

    private Bitmap bitmap;
    private Uri imageUri;
    /**
     * Image file being sent. The camera branch sets it before capture, and compression replaces it
     * with the compressed file that uploadImage later deletes.
     */
    File file;

    /**
     * Both default to "0" until load() gets a successful response, so the options dialog hides the
     * ambulance button until then.
     */
    String is_ambulance ="0", min_harga="0";
    Button btn_ambulance;
    /**
     * The session manager is created here once and reused by location_update. All other setup runs
     * through oncreate so that onNewIntent can repeat it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new _sessionManager(this);
        oncreate(getIntent());
    }

    /**
     * The listeners must be detached before oncreate runs, because init replaces the reference
     * fields. Otherwise the old listeners would stay attached to the previous order's paths and
     * keep writing into the new screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        uninstall_listener();
        oncreate(intent);
    }


    /**
     * The steps run in this order for a reason. getid binds views that init needs for the adapter.
     * init creates the references that install_listener attaches to. initlistener needs
     * messageArea bound.
     */
    private void oncreate(Intent intent){
        setContentView(R.layout.chat_activity_draivcare);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        new _sessionManager(this).getSession();
        ORDERID    = intent.getStringExtra("ORDERID");
        PUSKESMASID= intent.getStringExtra("PUSKESMASID");
        TONAME     = intent.getStringExtra("TONAME");
        TOMOBILE   = intent.getStringExtra("TOMOBILE");
        TOPHONENUMBER=intent.getStringExtra("TOPHONENUMBER");
        TODEVICE_TOKEN=intent.getStringExtra("TODEVICE_TOKEN");


        FROMMOBILE = intent.getStringExtra("ORDERID");  // the order id serves as this side's chat identity
        FROMPHONENUMBER = _sessionManager.getValue(this,"PHONENUMBER");
        FROMNAME         = _sessionManager.getValue(this,"FULLNAME");

        // The order and both participant ids are also stored through UserDetail under fixed keys,
        // next to the "0" key that updateStatus uses for the active flag.
        UserDetail.setValue(this,"ORDERID",String.valueOf(ORDERID));
        UserDetail.setValue(this,"FROMMOBILE",String.valueOf(FROMMOBILE));
        UserDetail.setValue(this,"TOMOBILE",String.valueOf(TOMOBILE));

        // A fresh map drops any read receipts queued for a previous order.
        keys = new HashMap<>();

        getid();
        init();
        initlistener();
        install_listener();
        location_update();
        load();
    }

    /**
     * Sends the stored coordinates for this order to the backend. If the backend reports the order
     * done, the screen closes. It returns at once without a network call when the intent carried
     * no ORDERID.
     */
    private void location_update() {
        if (ORDERID==null){
            return;
        }

        session = sessionManager.getSession();
        AndroidNetworking.post(_global_function.API_CARE_URL+"bidan/json_location_update/")
        .addBodyParameter("reg_id",ORDERID)
        .addBodyParameter("latitude",session.get("LATITUDE"))
        .addBodyParameter("longitude",session.get("LONGITUDE"))
        .setPriority(Priority.HIGH).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The chat closes only when both fields match: status "true" with is_done "1".
                    // Any other combination leaves the screen open.
                    if (response.getString("status").equals("true") && response.getString("is_done").equals("1")){
                        Log.e("idorder", session.get("DC_ORDERID"));
                        String msg = response.getString("done_message");
                        // A done_message of zero or one character is not shown. For example "" and
                        // "-" show no toast, while "OK" does.
                        if (msg.length() > 1) {
                            Toast.makeText(Draivcare_Chat.this, response.getString("done_message"), Toast.LENGTH_LONG).show();
                        }

                        // The draivcare session is reset to "-" placeholders before finishing, so
                        // the stored session no longer points at this order.
                        sessionManager.createDraivcareSession("-","-","-");
                        session = sessionManager.getSession();

                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    Log.e("Catch Exception",e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ANError anError) {
                Log.e("Query Exception",anError.toString());
            }
        });
    }

    /**
     * Only reference2 is watched for messages. Every send writes the same push id under both
     * direction paths, so this side's own messages also arrive here and getSnapData tells them
     * apart by sender.
     */
    private void install_listener() {
        // Only added children are handled. Each existing message is delivered once at attach time
        // and then each new one, so a later change such as an updated readstatus does not change
        // the list.
        childEventListener2 = reference2.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                getSnapData(dataSnapshot);
            }
            @Override public void onChildChanged(DataSnapshot dataSnapshot, String s) {}
            @Override public void onChildRemoved(DataSnapshot dataSnapshot) {}
            @Override public void onChildMoved(DataSnapshot dataSnapshot, String s) {}
            @Override public void onCancelled(FirebaseError firebaseError) {}
        });

        // Watches the other side's status node. That side writes an integer there, so the value
        // string is "1" while it is on screen. Any other value hides the status text.
        childEventListener3 = reference3.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                if (dataSnapshot.getValue().toString().equals("1")) {
                    tvStatus.setVisibility(View.VISIBLE);
                    tvStatus.setText("online");
                } else {
                    tvStatus.setVisibility(View.GONE);
                }

            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                if (dataSnapshot.getValue().toString().equals("1")) {
                    tvStatus.setVisibility(View.VISIBLE);
                    tvStatus.setText("online");
                } else {
                    tvStatus.setVisibility(View.GONE);
                }

            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });

        // Reads the typing flag that the other side writes under typings/FROMMOBILE/TOMOBILE. This
        // is the mirror of the path this side writes to in initlistener.
        childEventListener4 = reference4.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                // Any value other than "1", including "0" after the typing timer fires, falls back
                // to "online".
                if (dataSnapshot.getValue().toString().equals("1")) {
                    tvStatus.setText("sedang mengetik...");
                }else {
                    tvStatus.setText("online");
                }

            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                if (dataSnapshot.getValue().toString().equals("1")) {
                    tvStatus.setText("sedang mengetik...");
                } else {
                    tvStatus.setText("online");
                }

            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }
    /**
     * Each reference is nulled together with its listener, so a second call is a no-op. This makes
     * calls from both onNewIntent and onDestroy harmless.
     */
    public void uninstall_listener() {
        if (reference2 !=null && childEventListener2!=null) {
            reference2.removeEventListener(childEventListener2);
            reference2=null;
            childEventListener2=null;
        }
        if (reference3 !=null && childEventListener3!=null) {
            reference3.removeEventListener(childEventListener3);
            reference3=null;
            childEventListener3=null;
        }
        if (reference4 !=null && childEventListener4!=null) {
            reference4.removeEventListener(childEventListener4);
            reference4=null;
            childEventListener4=null;
        }

    }

    /**
     * Turns one message snapshot into a list entry. The fourth ChatMessage argument encodes
     * direction and kind: 1 is a sent text, 2 a sent image, 3 a received text and 4 a received
     * image.
     */
    private void getSnapData(DataSnapshot dataSnapshot){
        Map map = dataSnapshot.getValue(Map.class);
        String key = dataSnapshot.getKey();

        // Snapshots without a time field are skipped entirely. For those with one, the type,
        // mobiles and readstatus fields are read next.
        if (map.get("time") != null) {
            String ChatTime       = map.get("time").toString();
            types                 = map.get("type").toString();
            String From           = map.get("mobiles").toString();
            String msg_readstatus = map.get("readstatus").toString();
            // Only the field matching the type is read. Text uses message and image uses chat_img.
            // A type other than "1" or "2" adds nothing to the list.
            if (map.get("type").toString().equals("1")) {
                message = map.get("message").toString();
            }else if (map.get("type").toString().equals("2")){
                imagesb = map.get("chat_img").toString();
            }
            // A message counts as sent when its mobiles field equals FROMMOBILE, which
            // send_chat_text and uploadImage write into every message from this side.
            if(From.equals(FROMMOBILE)) {
                //SEND
                if (map.get("type").toString().equals("1")) {
                    ChatMessage chatMessage = new ChatMessage(message,ChatTime,types,1,key,From,msg_readstatus);
                    chatMessages.add(chatMessage);
                    mAdapter.notifyDataSetChanged();
                }else if (map.get("type").toString().equals("2")){
                    ChatMessage chatMessage = new ChatMessage(imagesb,ChatTime,types,2,key,From,msg_readstatus);
                    chatMessages.add(chatMessage);
                    mAdapter.notifyDataSetChanged();
                }
            }
            //GET
            else {
                if (map.get("type").toString().equals("1")) {
                    ChatMessage chatMessage = new ChatMessage(message,ChatTime,types,3,key,From,msg_readstatus);
                    chatMessages.add(chatMessage);
                    // Only received messages with a non-empty push key get a read receipt. The
                    // receipt is written at once or queued, depending on the active flag.
                    if (!TextUtils.isEmpty(key)) {
                        addstatusRead(key);
                    }
                    mAdapter.notifyDataSetChanged();
                }else if (map.get("type").toString().equals("2")){
                    ChatMessage chatMessage = new ChatMessage(imagesb,ChatTime,types,4,key,From,msg_readstatus);
                    chatMessages.add(chatMessage);
                    if (!TextUtils.isEmpty(key)) {
                        addstatusRead(key);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    //jika chat masuk pada saat halaman aktif, ubah status chat ke 'SUDAH DIBACA'
    private void addstatusRead(String pushkey) {
        // The value under key "0" is the active flag written by updateStatus: "0" after onPause
        // and "1" after onPostResume. While it is "0" the key is queued in keys. Otherwise
        // readstatus "1" is written on the copy under FROMMOBILE/TOMOBILE with the same push key,
        // which is the copy the sender listens to as its reference2.
        String status = UserDetail.getValue(this,"0");
        if (status.equals("0")){
            keys.put(pushkey,pushkey);
        }
        else {
            String url = _sessionManager.getValue(this, "FIREBASE_SERVER");
            new Firebase(url + "draivcare_chat/"+ORDERID+"/messages").child(FROMMOBILE).child(TOMOBILE).child(pushkey)
                    .child("readstatus").setValue("1");
        }
    }

    /**
     * Wires the typing indicator and the buttons. The text watcher and its Timer belong to this
     * one messageArea instance.
     */
    private void initlistener() {
        messageArea.addTextChangedListener(new TextWatcher() {
            // Debounce window for the typing flag. Example: keystrokes at 0 ms and 600 ms write
            // "1" once at 0 ms, and "0" is written 1000 ms after the last keystroke, at 1600 ms.
            final long DELAY = 1000; // 1 seconds
            Timer timer = new Timer();
            boolean isTyping = false;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // When _global_function.ISJEMPUT equals "2", no typing flags are written at all.
                if (!_global_function.ISJEMPUT.equals("2")){
                    // isTyping keeps "1" from being written on every keystroke during one burst of
                    // typing.
                    if(!isTyping){
                        String url = _sessionManager.getValue(Draivcare_Chat.this, "FIREBASE_SERVER");
                        new Firebase(url + "draivcare_chat/"+ORDERID+"/typings").child(TOMOBILE).child(FROMMOBILE).child("typing").setValue("1");
                        isTyping = true;
                    }

                    // A cancelled Timer cannot be rescheduled, so a new one is created on each
                    // change. This drops the pending reset and starts the delay again.
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(
                            new TimerTask() {
                                // Runs on the Timer's background thread. It clears isTyping and
                                // writes "0" without touching any views.
                                @Override public void run() {
                                    isTyping = false;
                                    String url = _sessionManager.getValue(Draivcare_Chat.this, "FIREBASE_SERVER");
                                    new Firebase(url + "draivcare_chat/"+ORDERID+"/typings").child(TOMOBILE).child(FROMMOBILE).child("typing").setValue("0");
                                }
                            },
                            DELAY
                    );
                }

            }

        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        imgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_dialog_img();
            }
        });
        // The field text is passed as is. send_chat_text ignores an empty string, so a blank send
        // writes nothing.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String messageText = messageArea.getText().toString();
                send_chat_text(messageText);
            }
        });
    }

    /**
     * Builds a type "1" message and writes it under one push id to both direction paths. It then
     * clears the input and reports the send to the backend. The greeting from check_chat also goes
     * through here, so it is stored as sent by this side.
     */
    private void send_chat_text(String messageText) {
        if (!messageText.equals("")) {
            Map<String,String> map = new HashMap<String, String>();
            // The timestamp is in whole seconds. For example 12345678 ms becomes "12345".
            String time = Long.toString(System.currentTimeMillis() / 1000);

            map.put("message", messageText);
            map.put("time", time);
            map.put("fullname", FROMNAME);
            map.put("mobiles", FROMMOBILE);
            map.put("type", "1");
            map.put("readstatus","0");

            // The id is generated once from reference1 and reused for reference2. Both copies
            // share a key, which addstatusRead depends on to find the sender's copy.
            String id =reference1.push().getKey();
            reference1.child(id).setValue(map);
            reference2.child(id).setValue(map);

            messageArea.setText("");

            // A token of one character or less is replaced by "-". For example "" or "x" is sent
            // as "-".
            if (TODEVICE_TOKEN.length() > 1){
                save_chat(FROMNAME, messageText, TODEVICE_TOKEN);
            }
            else {
                save_chat(FROMNAME, messageText, "-");
            }
        }
    }

    /**
     * Asks the backend for a greeting for this client and order. A non-empty greetings_text is
     * posted as an ordinary text message. Failures are ignored.
     */
    private void check_chat(){
        AndroidNetworking.post(_global_function.API_CARE_URL+"chat/check/")
        .addBodyParameter("client_id",_sessionManager.getValue(this,"ID"))
        .addBodyParameter("order_id",ORDERID)
        .setPriority(Priority.MEDIUM).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only a status of "true" is acted on. Any other status, or a missing field
                    // caught as JSONException, sends nothing.
                    if (response.getString("status").equals("true")){
                        String greetings_text = response.getString("greetings_text");
                        if (greetings_text.length() > 0){
                            send_chat_text(greetings_text);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ANError anError) {
            }
        });
    }

    /**
     * Reports a message to the backend with the title, content, order, puskesmas and target token.
     * Sender is "c" and os is "customer_android". The response and any error are ignored, so a
     * failed report never affects the chat.
     */
    private void save_chat(String title, String content, String device_token){
        AndroidNetworking.post(_global_function.API_CARE_URL+"chat/save/")
                .addBodyParameter("client_id",_sessionManager.getValue(this,"ID"))
                .addBodyParameter("order_id",ORDERID)
                .addBodyParameter("puskesmas_id",PUSKESMASID)
                .addBodyParameter("title",title)
                .addBodyParameter("content",content)
                .addBodyParameter("sender","c")
                .addBodyParameter("device_token",device_token)
                .addBodyParameter("os","customer_android")
                .setPriority(Priority.MEDIUM).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {

            }

            @Override
            public void onError(ANError anError) {

            }
        });
    }

    /**
     * Loads order details that only the options dialog uses: min_harga goes to the ambulance order
     * screen and is_ambulance controls the ambulance button.
     */
    private void load(){
        AndroidNetworking.post(_global_function.API_CARE_URL+"pasien/json_load/")
                .addBodyParameter("client_id",_sessionManager.getValue(this,"ID"))
                .addBodyParameter("order_id",ORDERID)
                .setPriority(Priority.MEDIUM).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("status").equals("true")){
                        min_harga = response.getString("min_harga");
                        is_ambulance = response.getString("is_ambulance");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ANError anError) {

            }
        });

    }

    /**
     * Uploads the image as multipart with the order id. On success it posts a type "2" message
     * holding the server's image_path through the same two-path write as text. A null file only
     * shows a toast.
     */
    private void uploadImage(File uriFile) {
        if (uriFile != null) {
           AndroidNetworking.upload(_global_function.API_CARE_URL+"chat/json_upload_chat_img/")
           .addMultipartFile("image", uriFile)
           .addMultipartParameter("order_id",ORDERID)
           .setPriority(Priority.HIGH).build().setUploadProgressListener(new UploadProgressListener() {
                    // The progress bar is shown on the first progress callback and hidden on every
                    // response or error path below.
                    @Override public void onProgress(long bytesUploaded, long totalBytes) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }).getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").equals("true")) {
                                String image_path = response.getString("image_path");
                                // The local copy is removed only after the server accepts the
                                // upload. A failed upload leaves the file on disk.
                                file.delete();
                                progressBar.setVisibility(View.GONE);

                                Map<String,String> map = new HashMap<String, String>();
                                String time = Long.toString(System.currentTimeMillis() / 1000);

                                map.put("chat_img", image_path);
                                map.put("time", time);
                                map.put("fullname", FROMNAME);
                                map.put("mobiles", FROMMOBILE);
                                map.put("type", "2");
                                map.put("readstatus","0");

                                // Same single push id for both copies as in send_chat_text, so
                                // read receipts can find the sender's copy of image messages too.
                                String id =reference1.push().getKey();
                                reference1.child(id).setValue(map);
                                reference2.child(id).setValue(map);

                                if (TODEVICE_TOKEN.length() > 1){
                                    save_chat(FROMNAME, "(kiriman gambar)", TODEVICE_TOKEN);
                                }
                                else {
                                    save_chat(FROMNAME, "(kiriman gambar)", "-");

                                }

                            } else {
                                // status other than "true" counts as failure. The message is not
                                // written to Firebase and the backend is not notified.
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(Draivcare_Chat.this, "Gambar gagal terkirim", Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("Error", anError.toString());
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(Draivcare_Chat.this, "Gambar gagal terkirim", Toast.LENGTH_SHORT).show();
                    }
                });
        } else {
            Toast.makeText(this, "Silahkan pilih gambar", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shown when storage access is missing. "Ya" opens this app's system details page so the user
     * can grant storage access there, and "Tidak" only closes the dialog.
     */
    private void open_permission_settings() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        View dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.template_confirm, null);

        Button btnYa = (Button) dialogView.findViewById(R.id.btnYa);
        Button btnTidak = (Button) dialogView.findViewById(R.id.btnTidak);

        TextView txt_content = (TextView)dialogView.findViewById(R.id.txt_content);
        txt_content.setText("Aplikasi membutuhkan akses file gambar. Izinkan akses penyimpanan/storage pada pengaturan aplikasi ?");
        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                // The package: scheme targets this app's own settings page through
                // ACTION_APPLICATION_DETAILS_SETTINGS.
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
        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        // Set the Custom layout to the alert dialog
        alertDialog.setView(dialogView);

        // Allow dialog box to be cancelable
        alertDialog.setCancelable(true);

        // Show the alert dialog
        alertDialog.show();
    }
    /**
     * Checks storage permission before offering the image source menu. Without it the user is sent
     * to app settings and no chooser is shown.
     */
    private void show_dialog_img() {

        // On Android 10 (Q) and above only read access is checked. Below that, read and write
        // access are checked.
        boolean permission=false;
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q)
        {
            permission = _storageReadPermission.permission(this);
        }else{
            permission = _storageReadWritePermission.permission(this);
        }

        if (!permission){
            open_permission_settings();
            return;
        }
        else {
            // The menu position selects the source: 0 is the gallery picker with request code 1,
            // and 1 is camera capture with request code 2. onActivityResult branches on these
            // codes.
            final CharSequence[] menuItems = new CharSequence[]{"Gallery","Camera"};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pilih gambar dari");
            builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int pos) {
                    switch (pos)
                    {
                        case 0://btnGallery
                            Intent galleryIntent = new Intent();
                            galleryIntent.setType("image/*");
                            galleryIntent.setAction(Intent.ACTION_PICK);
                            startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), 1);
                            break;
                        case 1://btnCamera
                            // The capture target is a new path in the helper's directory. The File
                            // object is only a path, and the camera app creates the file when it
                            // saves.
                            String fileName      = _helperImage.getFilename();
                            String camera_file_name=_helperImage.getUriFile(getApplicationContext())+"/"+fileName;
                            File newfile = new File(camera_file_name);
                            file = newfile;

                            imageUri = Uri.fromFile(file);
                            if (Build.VERSION.SDK_INT >= 24)
                            {
                                imageUri = FileProvider.getUriForFile(Draivcare_Chat.this.getApplicationContext(), getPackageName()+".provider", file);
                            }
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            startActivityForResult(intent, 2);
                            break;
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Both branches compress the chosen image, replace file with the helper's compressed output
     * and upload it. An IOException from compression shows the failure toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery result is used only when it is RESULT_OK and carries a content URI. The URI
        // is resolved to a file path before compression.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {

            try {
                String RealPathImage = _helperImage.getRealPathFromURI(this, data.getData());
                _helperImage.compressImage(getApplicationContext(), RealPathImage,"gallery");

                file = _helperImage.imageFile;
                uploadImage(file);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(Draivcare_Chat.this, "Gambar gagal terkirim", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 2 && file.exists()){
            try {
                bitmap = _helperImage.compressImage(getApplicationContext(), file.getAbsolutePath(),"camera");
                file = _helperImage.imageFile;
                uploadImage(file);
            } catch (IOException e) {

                e.printStackTrace();
                Toast.makeText(Draivcare_Chat.this, "Gambar gagal terkirim", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Binds the chat views and shows the other participant's name. It must run after the layout is
     * set and before init, which uses chatListView.
     */
    private void getid(){
        sendButton = findViewById(R.id.sendButton);
        messageArea = findViewById(R.id.messageArea);
        imgBack= findViewById(R.id.img_back);
        tvUsername= findViewById(R.id.tv_username);
        tvStatus= findViewById(R.id.tv_status);
        imgAdd= findViewById(R.id.img_plua);
        progressBar= findViewById(R.id.pb);
        chatListView = findViewById(R.id.chat_list_view);
        rlUser=findViewById(R.id.rl_user);

        tvUsername.setText(TONAME);
    }

    /**
     * Options dialog with back, ambulance order and exit. The ambulance button appears only when
     * load() set is_ambulance to something other than "0".
     */
    private void dialog() {
        androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();

        View dialogView = LayoutInflater.from(this).inflate(R.layout.template_opsi_draivcare, null);
        ImageView goBack = dialogView.findViewById(R.id.goback);
        Button btnAmbulance = dialogView.findViewById(R.id.btn_ambulance);
        Button btnKeluar = (Button) dialogView.findViewById(R.id.btn_keluar);

        if (is_ambulance.equals("0")){
            btnAmbulance.setVisibility(View.GONE);
        }

        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        btnAmbulance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Opens the ambulance order screen with fixed category extras and the min_harga
                // from load(). The chat itself stays open.
                Intent intent = new Intent(Draivcare_Chat.this, OrderAmbulance.class);
                intent.putExtra("category","53");
                intent.putExtra("category_desc","is_ambulance");
                intent.putExtra("vehicle_type","mobil");
                intent.putExtra("title","Ambulance Dering");
                intent.putExtra("min_harga",min_harga);
                Draivcare_Chat.this.startActivity(intent);
            }
        });
        // Exit goes through a confirmation dialog. The chat ends only after the backend confirms
        // in notify_logout.
        btnKeluar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                logout_chatdraivcare(getCurrentFocus());
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Creates the list adapter and the four Firebase references for the current order and
     * participants, then asks for the greeting. setAndroidContext is called before any Firebase
     * object is constructed here.
     */
    private void init() {
        btn_opsi = findViewById(R.id.btn_opsi);
        btn_opsi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog();
            }
        });

        chatMessages=new ArrayList<>();
        mAdapter = new Draivcare_ChatAdapter(chatMessages,this);
        chatListView.setAdapter(mAdapter);

        String url = _sessionManager.getValue(this,"FIREBASE_SERVER");
        Firebase.setAndroidContext(this);
        // reference1 is messages/FROM/TO and reference2 is messages/TO/FROM. Sends write both, and
        // only reference2 is listened to.
        reference1 = new Firebase(url+"draivcare_chat/"+ORDERID+"/messages/"+FROMMOBILE+"/"+TOMOBILE);
        reference2 = new Firebase(url+"draivcare_chat/"+ORDERID+"/messages/"+TOMOBILE+"/"+FROMMOBILE);

        // reference3 is the other side's status node. reference4 is typings/FROM/TO, where the
        // other side writes its typing flag.
        reference3 = new Firebase(url+"draivcare_chat/"+ORDERID+"/status/"+TOMOBILE);
        reference4 = new Firebase(url+"draivcare_chat/"+ORDERID+"/typings/"+FROMMOBILE+"/"+TOMOBILE);
        //greetings text
        check_chat();
    }

    /**
     * Cancels notification id 1123 and marks this side active. updateStatus(1) also flushes queued
     * read receipts.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // 1123 is the fixed notification id cleared whenever the chat comes to the foreground.
        notificationManager.cancel(1123);
        updateStatus(1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        updateStatus(0);
    }

    /**
     * Detaches the Firebase listeners so they stop calling into this activity's views after it is
     * gone.
     */
    @Override
    protected void onDestroy() {
        uninstall_listener();
        super.onDestroy();
    }

    /**
     * Sets the local active flag and the Firebase presence to arg, where 1 means on screen and 0
     * means paused. When arg is 1 it also sends the queued read receipts.
     */
    private void updateStatus(int arg) {
        // The flag is stored before the loop below. addstatusRead reads it, and with "1" already
        // stored each queued key is written to Firebase instead of being queued again.
        UserDetail.setValue(this,"0",String.valueOf(arg));

        // Queued keys are sent only when becoming active. The map is cleared afterwards, so each
        // key is marked once per flush.
        if (arg == 1 && keys != null) {
            for (Map.Entry<String, String> key : keys.entrySet()) {
                String str = key.getValue();
                Log.e("Key",str);
                addstatusRead(str);
            }
            keys.clear();
        }
        // The integer presence goes to status/FROMMOBILE/status. The other side's reference3
        // listener compares its string form with "1".
        String url = _sessionManager.getValue(this, "FIREBASE_SERVER");
        new Firebase(url + "draivcare_chat/"+ORDERID+"/status").child(FROMMOBILE).child("status")
                .setValue(arg, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                // The loading overlay is hidden when the presence write completes, whether or not
                // the write failed.
                findViewById(R.id.progressbar_container).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Handles the result of the storage-and-camera request made from the Snackbar action. The
     * order requested there puts write storage at index 0 and camera at index 1.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_MULTIPLE_REQUEST:
                if (grantResults.length > 0) {
                    // The camera result is read from index 1 and the write storage result from
                    // index 0, matching the order in requestPermissions below.
                    boolean cameraPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean writeExternalFile = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (cameraPermission && writeExternalFile) {
                        Toast.makeText(getApplicationContext(), "Show camera", Toast.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(findViewById(android.R.id.content), "Please Grant Permissions to upload media",  Snackbar.LENGTH_INDEFINITE).setAction("ENABLE", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSIONS_MULTIPLE_REQUEST);
                                }
                            }).show();
                    }
                }
                break;
        }
    }

    /**
     * Asks the user to confirm leaving this consultation. On "Ya" the draivcare session is reset
     * and the backend is notified. The view argument is not read.
     */
    public void logout_chatdraivcare(View view) {
        sessionManager = new _sessionManager(this);
        session = sessionManager.getSession();

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        View dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.template_confirm, null);

        Button btnYa = (Button) dialogView.findViewById(R.id.btnYa);
        Button btnTidak = (Button) dialogView.findViewById(R.id.btnTidak);

        TextView txt_content = (TextView)dialogView.findViewById(R.id.txt_content);
        txt_content.setText("Keluar dari konsultasi ini ?");
        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                // The session is reset to "-" placeholders before the network call, so it is
                // cleared even if the backend request fails.
                sessionManager.createDraivcareSession("-","-","-");
                session = sessionManager.getSession();
                notify_logout();
            }
        });
        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        // Set the Custom layout to the alert dialog
        alertDialog.setView(dialogView);
        // Allow dialog box to be cancelable
        alertDialog.setCancelable(true);
        // Show the alert dialog
        alertDialog.show();
    }
    /**
     * Tells the backend this client left the order's chat. The screen closes only on a "true"
     * status, and any server message is then shown as a toast.
     */
    private void notify_logout() {
        AndroidNetworking.post(_global_function.API_CARE_URL+"chat/logout/")
        .addBodyParameter("client_id",_sessionManager.getValue(this,"ID"))
        .addBodyParameter("order_id",ORDERID)
        .setPriority(Priority.MEDIUM).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("status").equals("true")) {
                        // The application context is used for the toast because finish() has just
                        // been called on this activity.
                        finish();
                        String message = response.getString("message");
                        if (message.length() > 0) {
                            Toast.makeText(getApplicationContext(),message, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ANError anError) {
            }
        });
    }
}

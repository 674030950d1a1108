/*
 * Wraps an AlertDialog showing a loading layout with a message; it starts non-cancelable and is
 * shown in a 300x300 pixel window with a transparent background. The message and cancel behaviour
 * can be changed afterward through the same object.
 */
package id.miroto.client.library;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import id.miroto.client.R;

public class _pDialog extends FragmentActivity {
    AlertDialog dialog;
    TextView txt_content;

    public _pDialog(Context context,String content){
        dialog  = new AlertDialog.Builder(context).create();
        dialog.setCancelable(false);
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.template_loading, null);
        // txt_content is kept so setText can change the message later, including while the dialog
        // is showing.
        txt_content = (TextView)promptsView.findViewById(R.id.txt_content);
        txt_content.setText(content);
        dialog.setView(promptsView);
    }

    public void show(){
        if (!dialog.isShowing()) {
            if(dialog != null){

                dialog.show();
                // The window size and background are set after show(), with setLayout taking
                // pixels, so the window is 300 pixels on each side.
                dialog.getWindow().setLayout(300, 300);

                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    public void dismiss(){
        if (dialog.isShowing()) {
            if(dialog !=null){
                dialog.dismiss();
            }
        }
    }

    public void setText(String text){
        txt_content.setText(text);
    }

    public void setCancelable(boolean isTrue){
        dialog.setCancelable(isTrue);
    }

    public void setCanceledOnTouchOutside(boolean isTrue){
        dialog.setCanceledOnTouchOutside(isTrue);
    }

    public boolean isShowing(){
       return dialog.isShowing();
    }
}

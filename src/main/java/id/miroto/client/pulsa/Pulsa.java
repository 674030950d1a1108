/*
 * Menu screen for the top-up section. It inflates the pulsa layout and, in init, gives each card
 * and the history button a click listener. Each listener starts one separate activity and passes
 * no data in the intent. The target screens are history, regular credit, data, phone, electricity
 * and three game top-ups, and each handles its own work. This class keeps no state of its own.
 */
package id.miroto.client.pulsa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import id.miroto.client.R;
import id.miroto.client.pulsa.games.cod.COD;
import id.miroto.client.pulsa.games.free_fire.FreeFire;
import id.miroto.client.pulsa.games.mobile_legends.MobileLegends;
import id.miroto.client.pulsa.pulsa_biasa.PulsaBiasa;
import id.miroto.client.pulsa.pulsa_data.PulsaData;
import id.miroto.client.pulsa.pulsa_listrik.PulsaListrik;
import id.miroto.client.pulsa.pulsa_telepon.PulsaTelepon;
import id.miroto.client.pulsa.riwayat.RiwayatPulsa;

public class Pulsa extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pulsa);
        // Listeners must be attached after setContentView, because findViewById only finds views
        // in the inflated layout. An id missing from R.layout.pulsa would return null and fail
        // here with a NullPointerException.
        init();
    }

    private void init(){
        findViewById(R.id.history_transaksi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                Pindah ke halaman ini
                Intent intent = new Intent(getApplicationContext(), RiwayatPulsa.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.cardPulsaBiasa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PulsaBiasa.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.cardPaketData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PulsaData.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.cardPaketTelepon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PulsaTelepon.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.cardPulsaListrik).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PulsaListrik.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.cardMobileLegend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MobileLegends.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.cardFreeFire).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), FreeFire.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.cardCOD).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), COD.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Only defers to the superclass; nothing on this menu is refreshed when it comes back into
     * view.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Public with a single View parameter, the form Android needs for a handler named in a
     * layout's onClick attribute. finish closes this menu and returns to the previous screen.
     */
    public void back(View view){
        finish();
    }
}

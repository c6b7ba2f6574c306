/*
 * Shows a splash screen for three seconds while an interstitial ad loads, then shows the ad if it
 * is ready, or opens MainActivity at once if not. onCreate sets up the ad and starts the timer.
 * The timer's finish calls showAdThenContinue, and every path through it ends in openMainActivity.
 * Pressing Back cancels the timer so that no ad or main screen appears after the splash is left.
 */
package com.bravovan.darktheme.apkextractor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class SplashScreen extends AppCompatActivity {

    private InterstitialAd interstitialAd;

    private CountDownTimer splashTimer;

    private void loadAd(){

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        // This listener only calls the default onAdLoaded, and showAdThenContinue replaces it.
        interstitialAd.setAdListener(new AdListener(){

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
    }

    private void showAdThenContinue() {

        if(interstitialAd!=null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            // Replacing the listener after show() means that closing the ad reloads it and then
            // opens MainActivity.
            interstitialAd.setAdListener(new AdListener(){

                // reload the ad and move on once the shown ad is done
                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    interstitialAd.loadAd(new AdRequest.Builder().build());
                    openMainActivity();
                }
            });
        }
        else {
            openMainActivity();
        }
    }

    private void openMainActivity(){
        startActivity(new Intent(SplashScreen.this,MainActivity.class));
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    @Override
    public void onBackPressed() {
        if(splashTimer != null)
            splashTimer.cancel();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobileAds.initialize(getApplicationContext(),"ca-app-pub-0000000000000000~0000000000");
        getSharedPreferences("app_pref", Context.MODE_PRIVATE);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        loadAd();
        // The timer runs 3000 ms with 1000 ms ticks, and only onFinish does any work.
        splashTimer = new CountDownTimer(3*1000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                showAdThenContinue();
            }
        };
        splashTimer.start();


    }


}

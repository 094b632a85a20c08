/*
 * Contract for a concrete game SDK: calls taking a String info receive JSON or raw text from the
 * game, and the on* methods mirror Android activity callbacks so a host activity can forward them.
 */
package com.teltenor.game.sdk.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public interface IGameSdk {
    int getSdkType();
    int GetCFChannel();
    void onCreate();
    void initSdk(String info);
    void login(String info);
    void pay(String info);
    void logout();
    void enterUI(String info);
    void exitSdk();
    void ExtraPay(String info);
    void initExtraSDK(String info);
    void startExtraSdk(String info);
    /**
     * Takes a numeric key; CFBaseGameSdk maps 101 to 103 to stored strings.
     */
    String getExtraValue(int type);

    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onNewIntent(Intent intent);
    void onStart();
    void onRestart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void onBackPressed();
    void onConfigurationChanged(Configuration newConfig);
    void onRestoreInstanceState(Bundle savedInstanceState);
    void onSaveInstanceState(Bundle outState);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    void onUserAgreed();
}

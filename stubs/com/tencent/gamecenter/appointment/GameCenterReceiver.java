// Stand-in for the main app's game-centre broadcast receiver: its broadcasts come from the main
// app, out of reach here, so registering and adding an observer only log.
package com.tencent.gamecenter.appointment;

import android.util.Log;

import java.util.Observer;

public class GameCenterReceiver {
    public static void register() {
        Log.d("GameCenterReceiver", "register");
    }

    public static void addObserver(Observer observer) {
        Log.d("GameCenterReceiver", "addObserver " + observer);
    }
}

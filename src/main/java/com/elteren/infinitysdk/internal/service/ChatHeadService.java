package com.elteren.infinitysdk.internal.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.R;

/**
 * Shows a draggable floating icon; a tap triggers a quota check.
 */
public class ChatHeadService extends Service {

    // Binder given to clients
    private final IBinder binder = new LocalBinder();
    private WindowManager windowManager;
    private ImageView chatHead;
    private WindowManager.LayoutParams params;

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        chatHead = new ImageView(this);
        chatHead.setImageResource(R.mipmap.ic_launcher);

        // TYPE_TOAST and FLAG_NOT_FOCUSABLE let the icon float above other apps without taking key
        // input.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Anchoring at top-left makes x and y offsets from that corner, matching the drag math
        // below.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 100;

        chatHead.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private long timeStart = 0;
            private long timeEnd = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        timeStart = System.currentTimeMillis();
                        //remember the initial position.
                        initialX = params.x;
                        initialY = params.y;
                        //get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_UP:
                        timeEnd = System.currentTimeMillis();

                        // Any release within 10 seconds of the press counts as a click, including
                        // the end of a drag.
                        if ((timeEnd - timeStart) < 10000) {
                            chatheadClick();
                        }
                        return true;


                    case MotionEvent.ACTION_MOVE:
                        //Calculate the X and Y coordinates of the view.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);


                        //Update the layout with new X & Y coordinate
                        windowManager.updateViewLayout(chatHead, params);
                        return true;
                }
                return false;
            }
        });
        windowManager.addView(chatHead, params);
    }

    private void chatheadClick() {
        InfinitySdk.getSdk().checkQuota();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only removes the icon if it was created and added in onCreate.
        if (chatHead != null)
            windowManager.removeView(chatHead);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        ChatHeadService getService() {
            // Return this instance of ChatHeadService so clients can call public methods
            return ChatHeadService.this;
        }
    }

}

/*
 * A flipper screen that pushes the views of bag objects onto its view stack. It ties an
 * ActivityReceiver to its lifetime, creating it in onCreate and unregistering it in onDestroy.
 */
package com.oblavan.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.oblavan.base.data.BagObject;

public class EngineFlipperActivity extends FlipperActivity implements ApplicationNotifiable {

    protected ActivityReceiver receiver;


    /**
     *
     * @param object BagObject to display via object.controller.launchActivityOrGetViewToPush()
     * @param animated whether the push is animated
     */
    public void showObject(BagObject object,boolean animated){
        // Ignored while a push or pop has not finished. When the controller returns null, nothing
        // is pushed.
        if (isStable()){
            View addView=object.controller.launchActivityOrGetViewToPush(this);
            if (addView!=null){
                push(addView,animated);
            }
        }
    }

    @Override
    public void event(String eventName, Intent intent) {    }

    /**
     * Subclasses may override this to create a different receiver or none; onDestroy unregisters
     * only when one exists.
     */
    protected void registerReceiver(){
        receiver=new ActivityReceiver(this);
    }

    @Override
    public void onDestroy() {
        if (receiver!=null){
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerReceiver();

    }

}

package com.talriza.texasbbq;

import android.content.Intent;

/** 
 * Implemented by an activity that launches child activities
 * so that the result of a child activity can be passed back
 * to it.
 */
public interface IChildActivityInvokingActivity {
    /**
     * Passes on the request code the child was started with and the result code and data it
     * finished with.
     */
    void childActivityCompleted(int requestCode, int resultCode, Intent data);
}

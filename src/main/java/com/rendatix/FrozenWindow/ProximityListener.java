package com.rendatix.FrozenWindow;

/**
 * The listener to listen to events from the proximity sensor
 */
public interface ProximityListener {
   
           /**
            * Called with the three values each time the proximity sensor reports a change.
            */
           public void onProximityChanged(float x, float y, float z);

}

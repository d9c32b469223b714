package com.rendatix.FrozenWindow;

/**
 * The listener that listen to events from the accelerometer listener.
 */
public interface AccelerometerListener {
   
           /**
            * Called with the three axis readings each time the accelerometer reports a change.
            */
           public void onAccelerationChanged(float x, float y, float z);

}

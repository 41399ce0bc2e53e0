/*
 * Builds a sipp pause element with a uniform delay between min and max; the one-argument form sets
 * both to the same value.
 */
package com.evroto.prism.tf.simulator.sipp;

public class Pause extends SippCommand {

    protected int _min = -1;

    protected int _max = -1;

    public Pause(int time) {
        this(time, time);
    }

    public Pause(int min, int max) {
        super("pause");
        _min = min;
        _max = max;
        _command = "<pause distribution=\"uniform\" min=\"" + _min + "\" max=\"" + _max + "\"/>";
    }

}

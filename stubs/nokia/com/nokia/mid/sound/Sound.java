/*
 * Stand-in for the Nokia UI sound API, which only a Nokia phone has. There is no speaker here:
 * it prints each tone that it plays, frequency and duration, on standard output, and reports the
 * tone as playing (state 0) for its duration. Only the members that the game calls.
 */
package com.nokia.mid.sound;

public class Sound {
    private final int frequency;
    private final long duration;
    private long endTime = 0;

    public Sound(int frequency, long duration) {
        this.frequency = frequency;
        this.duration = duration;
    }

    /**
     * Gain is ignored; the Nokia Sound sets volume.
     */
    public void setGain(int gain) {
    }

    public void play(int loop) {
        System.out.println("Sound: tone " + frequency + " Hz, " + duration + " ms");
        endTime = System.currentTimeMillis() + duration * loop;
    }

    /** 0 while the tone plays; 1 before and after. */
    public int getState() {
        return System.currentTimeMillis() < endTime ? 0 : 1;
    }
}

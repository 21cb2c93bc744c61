package com.nokia.mid.sound;

/**
 * A plain stand-in for the Nokia UI API device sound class (com.nokia.mid.sound.Sound), which no
 * package registry serves. It makes no sound; it only keeps what was asked of it (the data, the
 * format, the loop count, whether it is playing, and the plays of all sounds) so a test can see
 * what was played.
 */
public class Sound
{
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    public byte[] data;
    public int type;
    public int loops;
    public boolean playing;
    public static int playCount;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
        this.loops = loops;
        this.playing = true;
        this.playCount++;
    }

    public void stop() {
        this.playing = false;
    }
}

import com.nokia.mid.sound.Sound;

public class SoundPlayer extends SoundBase
{
    /**
     * Registering adds this sound to SoundBase.
     */
    public SoundPlayer(final int type, final byte[] data) {
        this.soundType = type;
        this.soundData = data;
        SoundBase.register(this);
    }
    
    public void stopSound() {
        try {
            if (SoundPlayer.player != null) {
                SoundPlayer.player.stop();
            }
        }
        catch (Exception ex) {}
    }
    
    public void playSound() {
        // The Sound object is static, one channel for all sounds. It is built again from this
        // instance's data when another instance played last; replaying the same one reuses it.
        if (SoundPlayer.owner != this) {
            SoundPlayer.owner = this;
            int fmt = 0;
            // Type 0 maps to the Nokia tone format (1) and type 1 to WAV (5). Any other type
            // passes 0.
            if (this.soundType == 0) {
                fmt = Sound.FORMAT_TONE;
            }
            else if (this.soundType == 1) {
                fmt = Sound.FORMAT_WAV;
            }
            SoundPlayer.player = new Sound(this.soundData, fmt);
        }
        try {
            // The music's loop count -1 is raised to 0, which loops until stopped, and effects (1)
            // play once.
            SoundPlayer.player.play(Math.max(this.loops, 0));
        }
        catch (Exception ex) {}
    }
    
    public void setLoops(final int v) {
        this.loops = v;
    }
    
    public int loops;
    public int soundType;
    public byte[] soundData;
    public static Sound player;
    static SoundPlayer owner;
}

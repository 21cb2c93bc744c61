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
                fmt = 1;
            }
            else if (this.soundType == 1) {
                fmt = 5;
            }
            SoundPlayer.player = new Sound(this.soundData, fmt);
        }
        try {
            // The volume setting is the loop count: the music's -1 is raised to 0, which loops
            // until stopped, and effects (1) play once.
            final int volume = Math.max(this.volume, 0);
            SoundPlayer.player.play(volume);
        }
        catch (Exception ex) {}
    }
    
    public void setVolume(final int v) {
        this.volume = v;
    }
    
    public int volume;
    public int soundType;
    public byte[] soundData;
    public static Sound player;
    static SoundPlayer owner;
}

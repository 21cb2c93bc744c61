import java.util.Vector;

/**
 * Base of one sound. Each sound registers itself here when it is built.
 */
public abstract class SoundBase
{
    static Vector all = new Vector();
    
    public static void register(final SoundBase sound) {
        SoundBase.all.addElement(sound);
    }
}

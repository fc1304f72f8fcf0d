package cat;

import org.microemu.device.j2se.J2SEDevice;

/** MicroEmulator's device, counting the vibrations the MIDlet asks for. */
public class VibratingDevice extends J2SEDevice {
    public static int vibrations = 0;

    public boolean vibrate(int duration) {
        vibrations++;
        return true;
    }
}

/*
 * Lists attached devices as hex serial numbers joined by "|", or returns null and prints a notice
 * when none is found. It asks the native library for the device at index 0, 1, 2 and so on, and
 * stops at the first call that returns 0.
 */
package kz.fentabex.jni;

import kz.obsaren.util.encoders.Hex;
import kz.fentabex.iola.exception.IOLACardException;

public class KorganSFinder {
    public static String findDevices() throws IOLACardException {
        String ret = null;
        byte[] serialInst = new byte[8];
        boolean isFound = false;
        //Get next of devices
        for (int curindex = 0; KorganSLib.getInstance().nativeFindNextDevice(serialInst, curindex) != 0; curindex++) {
            // The same 8-byte buffer is refilled on each call, so each serial is encoded before
            // the next overwrites it. Two devices give "serial0|serial1".
            ret = ret == null ? Hex.encodeStr(serialInst) : ret + "|" + Hex.encodeStr(serialInst);
            isFound = true;
        }
        if (!isFound) {
            debugOut("Device not found");
        }
        return ret;
    }

    /**
     * Debug output
     *
     * @param message
     */
    private static void debugOut(String message) {
        System.out.println("[KORGAN_S_Finder]> " + message);
    }

    /**
     * My finalize
     *
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        System.err.println("KorganSFinder is finalized.");
        super.finalize();
    }
}

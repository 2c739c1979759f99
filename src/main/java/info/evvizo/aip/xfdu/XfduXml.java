package info.evvizo.aip.xfdu;

import java.io.InputStream;

/** SKELETON: being written. */
public final class XfduXml {
    private XfduXml() {}

    public static boolean isXfdu(InputStream in) {
        return false;
    }

    public static Xfdu.Manifest read(byte[] xml) {
        throw new IllegalArgumentException("not yet");
    }
}

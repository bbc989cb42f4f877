// Stand-in for the io.kvh.media.amr AMR-NB decoder: hands on through JNA to Debian's libopencore-amrnb.
package io.kvh.media.amr;

import com.sun.jna.Pointer;

public class AmrDecoder {
    /** Returns a new decoder state. */
    public static long init() {
        return Pointer.nativeValue(AmrEncoder.OpenCoreAmrNb.LIB.Decoder_Interface_init());
    }

    /** Decodes one frame (header byte first) into 160 samples. */
    public static void decode(long state, byte[] frame, short[] pcm) {
        AmrEncoder.OpenCoreAmrNb.LIB.Decoder_Interface_Decode(new Pointer(state), frame, pcm, 0);
    }
}

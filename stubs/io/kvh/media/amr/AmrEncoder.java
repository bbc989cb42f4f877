// Stand-in for the io.kvh.media.amr AMR-NB encoder: hands on through JNA to Debian's libopencore-amrnb.
package io.kvh.media.amr;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class AmrEncoder {
    interface OpenCoreAmrNb extends Library {
        OpenCoreAmrNb LIB = Native.load("opencore-amrnb", OpenCoreAmrNb.class);

        Pointer Encoder_Interface_init(int dtx);

        void Encoder_Interface_exit(Pointer state);

        int Encoder_Interface_Encode(Pointer state, int mode, short[] speech, byte[] out, int forceSpeech);

        Pointer Decoder_Interface_init();

        void Decoder_Interface_Decode(Pointer state, byte[] in, short[] out, int bfi);
    }

    private static Pointer state;

    public static synchronized void init(int dtx) {
        if (state != null) {
            OpenCoreAmrNb.LIB.Encoder_Interface_exit(state);
        }
        state = OpenCoreAmrNb.LIB.Encoder_Interface_init(dtx);
    }

    /** Encodes 160 samples in the given mode (0..7); returns the bytes written to out, header byte included. */
    public static synchronized int encode(int mode, short[] pcm, byte[] out) {
        return OpenCoreAmrNb.LIB.Encoder_Interface_Encode(state, mode, pcm, out, 0);
    }
}

/*
 * Re-encodes an AMR file so that every frame after the first is amplified sevenfold. change copies
 * the 6-byte file header and the first frame unchanged. It then decodes each following frame to
 * 160 samples, scales and clamps them, and encodes them back into the same buffer.
 * calcAMRFrameSize sets both the frame size and the static mMode the encoder uses, so it must run
 * before the loop.
 */
package org.cocos2dx.lua;

import android.util.Log;

import io.kvh.media.amr.AmrDecoder;
import io.kvh.media.amr.AmrEncoder;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AmrUtils {
    private static final int AMR_FRAME_COUNT_PER_SECOND = 50;

    private final static int[] amrEncodeMode = new int[]{
            4750, 5150, 5900, 6700, 7400, 7950, 10200, 12200};
    /**
     * Static and shared by all calls to change. calcAMRFrameSize sets it to 7, and the encoder
     * reads it.
     */
    private static int mMode = 0;
    public static void change(String inFile, String outFile) {
        File inputFile = new File(inFile);
        File outputFile = new File(outFile);
        if (!inputFile.exists())
            return;
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            Log.d("outFile",outFile);
            outputFile.deleteOnExit();
            outputFile.createNewFile();



            in = new FileInputStream(inputFile);
            out = new FileOutputStream(outputFile);
            byte[] head = new byte[6];
            in.read(head);
            out.write(head);
            byte[] frameHead = new byte[1];
            in.read(frameHead);
            out.write(frameHead);
            int frameSize = calcAMRFrameSize(frameHead[0]);

            byte[] last = new byte[frameSize - 1];
            in.read(last);
            out.write(last);
            byte[] data = new byte[frameSize];
            short[] decodes = new short[160];
            long decoderState = AmrDecoder.init();
            AmrEncoder.init(0);

            while (in.read(data) != -1) {


                AmrDecoder.decode(decoderState, data, decodes);
                // 音量放大7倍，并限制在short范围内
                for (int j = 0; j < decodes.length; j++) {
                    // A short times 7 always fits in an int, so the clamping is exact. For
                    // example, 5000 gives 35000, which is cut to 32767, and -6000 gives -42000,
                    // which becomes -32768.
                    int tempValue = decodes[j] * 7;

                    if (tempValue <= Short.MAX_VALUE && tempValue >= Short.MIN_VALUE)
                        decodes[j] = (short) tempValue;
                    else if (tempValue > Short.MAX_VALUE)
                        decodes[j] = Short.MAX_VALUE;
                    else if (tempValue < Short.MIN_VALUE)
                        decodes[j] = Short.MIN_VALUE;
                }
                AmrEncoder.encode(mMode, decodes, data);
                out.write(data);
            }
            in.close();
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // No output file tells the caller the conversion failed, as with a missing input.
            outputFile.delete();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Accepts null and swallows close errors, so cleanup in finally cannot throw.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Rounds half up for non-negative x, for example 30.5 becomes 31.
     */
    private static int myround(double x) {
        return (int) (x + 0.5);
    }

    private static int calcAMRFrameSize(byte frameHeader) {

        Log.d("CalcAmr",frameHeader+"");
        mMode = 7;
        int mode = amrEncodeMode[mMode];
        // Shifting by 3 multiplies by 8, so the divisor is 400 and converts bits per second into
        // bytes per frame. Mode 7 gives 12200 / 400 = 30.5, which rounds to 31. The return then
        // rounds 31.5 to 32 bytes, and that count includes the header byte.
        int size = myround((double) mode / (AMR_FRAME_COUNT_PER_SECOND << 3));

        return myround(size + 0.5);
    }
}

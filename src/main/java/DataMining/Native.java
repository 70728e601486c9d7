/*
 * Loads the DataMining native library when the class first initializes and exposes its
 * signature-matching calls as static natives.
 */
package DataMining;

import Common.Helper;

import java.nio.ByteBuffer;

class Native {
    static {
        Helper.LoadNativeLibrary("DataMining");
    }

    static native void Initialize(byte[] signatureTree);

    static native int MatchSignature(ByteBuffer buffer, int offset);

    static native int MatchEncryptedVolumeSignature(ByteBuffer buffer, int lba);
}

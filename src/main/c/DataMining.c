/*
 * libDataMining, the native side of DataMining.Native.
 *
 * Signature tree, little-endian: node = int32 id (-1 where no signature ends) . uint8 childCount .
 * childCount x (uint8 byte . uint32 childLength . child node of childLength bytes).
 * A block matches the id of the deepest node with an id on the path of its bytes.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define BLOCK_SIZE 512

static unsigned char *signatureTree;
static unsigned char *blocks;

static int32_t Int32(const unsigned char *bytes)
{
    return (int32_t) (bytes[0] | bytes[1] << 8 | bytes[2] << 16 | (uint32_t) bytes[3] << 24);
}

JNIEXPORT void JNICALL Java_DataMining_Native_Initialize(JNIEnv *env, jclass cls, jbyteArray tree)
{
    jsize length = (*env)->GetArrayLength(env, tree);
    free(signatureTree);
    signatureTree = malloc(length);
    (*env)->GetByteArrayRegion(env, tree, 0, length, (jbyte *) signatureTree);
}

/* The direct buffer comes with the first block of a buffer only; later blocks use its address. */
JNIEXPORT jint JNICALL Java_DataMining_Native_MatchSignature(JNIEnv *env, jclass cls, jobject buffer, jint offset)
{
    if (buffer != NULL)
        blocks = (*env)->GetDirectBufferAddress(env, buffer);
    const unsigned char *block = blocks + offset, *node = signatureTree;
    jint found = -1;
    for (int depth = 0; node != NULL; depth++) {
        if (Int32(node) >= 0)
            found = Int32(node);
        const unsigned char *child = node + 5, *next = NULL;
        for (int i = 0; i < node[4] && depth < BLOCK_SIZE; i++, child += 5 + Int32(child + 1)) {
            if (child[0] == block[depth]) {
                next = child + 5;
                break;
            }
        }
        node = next;
    }
    return found;
}

/* BitLocker: "-FVE-FS-" at byte 3; LUKS: "LUKS" 0xBA 0xBE at byte 0. */
JNIEXPORT jint JNICALL Java_DataMining_Native_MatchEncryptedVolumeSignature(JNIEnv *env, jclass cls, jobject buffer, jint lba)
{
    jclass bufferClass = (*env)->FindClass(env, "java/nio/Buffer");
    jint position = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, bufferClass, "position", "()I"));
    jint limit = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, bufferClass, "limit", "()I"));
    const unsigned char *data = (*env)->GetDirectBufferAddress(env, buffer);
    for (jint offset = position; offset + BLOCK_SIZE <= limit; offset += BLOCK_SIZE) {
        if (memcmp(data + offset + 3, "-FVE-FS-", 8) == 0 || memcmp(data + offset, "LUKS\xba\xbe", 6) == 0)
            return lba + (offset - position) / BLOCK_SIZE;
    }
    return -1;
}

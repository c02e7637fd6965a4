/*
 * bleLibraryV1: frames for BleJniV1.
 *
 * A frame is '[' body ']'. The body is the command byte, the payload and a check byte, the XOR
 * of the command and payload bytes. Inside the body the bytes '[', '\' and ']' are written as
 * '\' followed by the byte XOR 0x20, so the delimiters stay unique.
 */
#include <jni.h>

#define FRAME_HEAD '['
#define FRAME_TAIL ']'
#define FRAME_ESCAPE '\\'
#define MAX_FRAME 256

static int is_special(unsigned char b)
{
    return b == FRAME_HEAD || b == FRAME_TAIL || b == FRAME_ESCAPE;
}

/* Appends b to out at n, escaped where needed; -1 when it does not fit in cap. */
static int put_byte(unsigned char *out, int n, int cap, unsigned char b)
{
    if (is_special(b)) {
        if (n + 2 > cap)
            return -1;
        out[n++] = FRAME_ESCAPE;
        out[n++] = b ^ 0x20;
    } else {
        if (n + 1 > cap)
            return -1;
        out[n++] = b;
    }
    return n;
}

/* Packs size bytes of in into out; returns the frame's length, 0 when it does not fit. */
JNIEXPORT jint JNICALL Java_com_welrevel_blelibraryv1_jni_BleJniV1_pack(JNIEnv *env, jobject self,
        jbyteArray in, jint size, jbyteArray out)
{
    unsigned char src[MAX_FRAME], dst[MAX_FRAME];
    int cap = (*env)->GetArrayLength(env, out);
    int n = 0, i;
    unsigned char check = 0;

    if (size < 1 || size > (*env)->GetArrayLength(env, in) || size > MAX_FRAME)
        return 0;
    if (cap > MAX_FRAME)
        cap = MAX_FRAME;
    (*env)->GetByteArrayRegion(env, in, 0, size, (jbyte *) src);

    dst[n++] = FRAME_HEAD;
    for (i = 0; i < size && n > 0; i++) {
        check ^= src[i];
        n = put_byte(dst, n, cap, src[i]);
    }
    if (n > 0)
        n = put_byte(dst, n, cap, check);
    if (n < 0 || n + 1 > cap)
        return 0;
    dst[n++] = FRAME_TAIL;
    (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) dst);
    return n;
}

/*
 * Takes the first whole frame in src and writes its command and payload to dst; returns their
 * length, or 0 when no whole frame with a right check byte is there, or it does not fit in dst.
 */
JNIEXPORT jint JNICALL Java_com_welrevel_blelibraryv1_jni_BleJniV1_unpack(JNIEnv *env, jobject self,
        jbyteArray src, jint len, jbyteArray dst)
{
    unsigned char in[MAX_FRAME], body[MAX_FRAME];
    int n = -1, i;
    unsigned char check = 0;

    if (len < 0 || len > (*env)->GetArrayLength(env, src))
        return 0;
    if (len > MAX_FRAME)
        len = MAX_FRAME;
    (*env)->GetByteArrayRegion(env, src, 0, len, (jbyte *) in);

    for (i = 0; i < len; i++) {
        if (in[i] == FRAME_HEAD) {
            n = 0;
        } else if (n < 0) {
            continue;
        } else if (in[i] == FRAME_TAIL) {
            break;
        } else if (in[i] == FRAME_ESCAPE) {
            if (++i >= len)
                return 0;
            body[n++] = in[i] ^ 0x20;
        } else {
            body[n++] = in[i];
        }
    }
    if (i >= len || n < 2 || n - 1 > (*env)->GetArrayLength(env, dst))
        return 0;
    for (i = 0; i < n - 1; i++)
        check ^= body[i];
    if (check != body[n - 1])
        return 0;
    (*env)->SetByteArrayRegion(env, dst, 0, n - 1, (jbyte *) body);
    return n - 1;
}

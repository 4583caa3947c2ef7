/* JNI library qiqi_opus_jni for com.garderex.qiqi_flutter.voice.NativeOpusDecoder, on libopus. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus/opus.h>

/* The handle points to this: the PCM length needs the decoder's channel count. */
typedef struct {
    OpusDecoder *decoder;
    int channels;
} Decoder;

JNIEXPORT jlong JNICALL
Java_com_garderex_qiqi_1flutter_voice_NativeOpusDecoder_nativeCreateDecoder(
        JNIEnv *env, jobject self, jint sampleRate, jint channels) {
    int error = OPUS_OK;
    OpusDecoder *decoder = opus_decoder_create(sampleRate, channels, &error);
    if (decoder == NULL || error != OPUS_OK) {
        return 0;
    }
    Decoder *d = malloc(sizeof(Decoder));
    if (d == NULL) {
        opus_decoder_destroy(decoder);
        return 0;
    }
    d->decoder = decoder;
    d->channels = channels;
    return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL
Java_com_garderex_qiqi_1flutter_voice_NativeOpusDecoder_nativeDestroyDecoder(
        JNIEnv *env, jobject self, jlong handle) {
    Decoder *d = (Decoder *) (intptr_t) handle;
    if (d != NULL) {
        opus_decoder_destroy(d->decoder);
        free(d);
    }
}

/* Decodes one packet into 16-bit little-endian PCM bytes, or returns null on failure. */
JNIEXPORT jbyteArray JNICALL
Java_com_garderex_qiqi_1flutter_voice_NativeOpusDecoder_nativeDecode(
        JNIEnv *env, jobject self, jlong handle, jbyteArray input, jint frameSize) {
    Decoder *d = (Decoder *) (intptr_t) handle;
    if (d == NULL || input == NULL || frameSize <= 0) {
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, input);
    if (length == 0) {
        return NULL;
    }
    jbyte *packet = (*env)->GetByteArrayElements(env, input, NULL);
    opus_int16 *pcm = malloc((size_t) frameSize * d->channels * sizeof(opus_int16));
    if (packet == NULL || pcm == NULL) {
        if (packet != NULL) {
            (*env)->ReleaseByteArrayElements(env, input, packet, JNI_ABORT);
        }
        free(pcm);
        return NULL;
    }
    int samples = opus_decode(d->decoder, (const unsigned char *) packet, length, pcm, frameSize, 0);
    (*env)->ReleaseByteArrayElements(env, input, packet, JNI_ABORT);
    if (samples < 0) {
        free(pcm);
        return NULL;
    }
    int count = samples * d->channels;
    unsigned char *bytes = malloc((size_t) count * 2 + 1);
    jbyteArray output = NULL;
    if (bytes != NULL) {
        for (int i = 0; i < count; i++) {
            bytes[2 * i] = (unsigned char) (pcm[i] & 0xff);
            bytes[2 * i + 1] = (unsigned char) ((pcm[i] >> 8) & 0xff);
        }
        output = (*env)->NewByteArray(env, count * 2);
        if (output != NULL) {
            (*env)->SetByteArrayRegion(env, output, 0, count * 2, (const jbyte *) bytes);
        }
    }
    free(bytes);
    free(pcm);
    return output;
}

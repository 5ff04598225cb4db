/*
 * Stand-in for libixsaria, the native muxer behind com.ixsaria.jni.IxsaRia (no build of it can be
 * had here). It writes what it is given as an FLV stream to a destination on this machine (a file
 * path or a file:// URL): the header, the AVC and AAC sequence headers from the extradata, then
 * one tag per packet. Built by build/android.sh with gcc.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    FILE *out;
    int width, height, bitrate, gop;
    uint8_t *video_extradata, *audio_extradata;
    int video_extradata_len, audio_extradata_len;
    int video_header_written, audio_header_written;
    int64_t first_us;
} Context;

static void put_be(uint8_t *p, uint32_t v, int n) {
    for (int i = n - 1; i >= 0; i--, v >>= 8) p[i] = (uint8_t) v;
}

/* One FLV tag: type, size, timestamp, stream id, body, then the previous tag size. */
static void write_tag(Context *c, int type, uint32_t ms, const uint8_t *head, int head_len,
                      const uint8_t *body, int body_len) {
    uint8_t h[11], tail[4];
    int size = head_len + body_len;
    h[0] = (uint8_t) type;
    put_be(h + 1, size, 3);
    put_be(h + 4, ms & 0xffffff, 3);
    h[7] = (uint8_t) (ms >> 24);
    put_be(h + 8, 0, 3);
    put_be(tail, 11 + size, 4);
    fwrite(h, 1, 11, c->out);
    fwrite(head, 1, head_len, c->out);
    if (body_len > 0) fwrite(body, 1, body_len, c->out);
    fwrite(tail, 1, 4, c->out);
}

/* Finds the next Annex-B NAL unit at or after *pos; returns its start and sets its length. */
static const uint8_t *next_nal(const uint8_t *buf, int len, int *pos, int *nal_len) {
    int i = *pos;
    while (i + 3 <= len && !(buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1)) i++;
    if (i + 3 > len) return NULL;
    int start = i + 3, end = start;
    while (end + 3 <= len && !(buf[end] == 0 && buf[end + 1] == 0 && buf[end + 2] == 1)) end++;
    if (end + 3 > len) end = len;
    *pos = end;
    while (end < len && end > start && buf[end - 1] == 0) end--;  /* a 4-byte start code */
    *nal_len = end - start;
    return buf + start;
}

static void write_video_header(Context *c) {
    const uint8_t *sps = NULL, *pps = NULL, *nal;
    int sps_len = 0, pps_len = 0, nal_len, pos = 0;
    while ((nal = next_nal(c->video_extradata, c->video_extradata_len, &pos, &nal_len)) != NULL) {
        if ((nal[0] & 0x1f) == 7) { sps = nal; sps_len = nal_len; }
        if ((nal[0] & 0x1f) == 8) { pps = nal; pps_len = nal_len; }
    }
    if (sps == NULL || pps == NULL || sps_len < 4) return;
    int len = 5 + 6 + 2 + sps_len + 1 + 2 + pps_len;
    uint8_t *rec = malloc(len), *p = rec;
    *p++ = 0x17; *p++ = 0; *p++ = 0; *p++ = 0; *p++ = 0;            /* keyframe AVC, sequence header */
    *p++ = 1; *p++ = sps[1]; *p++ = sps[2]; *p++ = sps[3]; *p++ = 0xff; *p++ = 0xe1;
    put_be(p, sps_len, 2); p += 2; memcpy(p, sps, sps_len); p += sps_len;
    *p++ = 1; put_be(p, pps_len, 2); p += 2; memcpy(p, pps, pps_len);
    write_tag(c, 9, 0, rec, len, NULL, 0);
    free(rec);
    c->video_header_written = 1;
}

static void write_audio_header(Context *c) {
    uint8_t head[2] = {0xaf, 0};                                      /* AAC, sequence header */
    write_tag(c, 8, 0, head, 2, c->audio_extradata, c->audio_extradata_len);
    c->audio_header_written = 1;
}

static void write_headers(Context *c) {
    if (c->out == NULL) return;
    if (!c->video_header_written && c->video_extradata) write_video_header(c);
    if (!c->audio_header_written && c->audio_extradata) write_audio_header(c);
}

static uint8_t *copy_bytes(JNIEnv *env, jbyteArray array, int len) {
    uint8_t *copy = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *) copy);
    return copy;
}

JNIEXPORT jlong JNICALL Java_com_ixsaria_jni_IxsaRia_Create(JNIEnv *env, jclass cls) {
    Context *c = calloc(1, sizeof(Context));
    c->first_us = -1;
    return (jlong) (intptr_t) c;
}

JNIEXPORT jboolean JNICALL Java_com_ixsaria_jni_IxsaRia_00024StreamingContext_SetStreamingSettings(
        JNIEnv *env, jobject self, jlong handle, jint width, jint height, jint bitrate, jint gop) {
    Context *c = (Context *) (intptr_t) handle;
    if (width <= 0 || height <= 0 || bitrate <= 0 || gop <= 0) return JNI_FALSE;
    c->width = width; c->height = height; c->bitrate = bitrate; c->gop = gop;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsaria_jni_IxsaRia_00024StreamingContext_StreamInit(
        JNIEnv *env, jobject self, jlong handle, jstring destination, jstring format) {
    Context *c = (Context *) (intptr_t) handle;
    const char *dest = (*env)->GetStringUTFChars(env, destination, NULL);
    const char *fmt = (*env)->GetStringUTFChars(env, format, NULL);
    const char *path = strncmp(dest, "file://", 7) == 0 ? dest + 7 : dest;
    if (strcmp(fmt, "flv") == 0 && strstr(path, "://") == NULL) c->out = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, format, fmt);
    (*env)->ReleaseStringUTFChars(env, destination, dest);
    if (c->out == NULL) return JNI_FALSE;
    static const uint8_t header[13] = {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0};
    fwrite(header, 1, sizeof header, c->out);
    write_headers(c);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ixsaria_jni_IxsaRia_00024StreamingContext_SendVideoExtradata(
        JNIEnv *env, jobject self, jlong handle, jbyteArray buffer, jint len) {
    Context *c = (Context *) (intptr_t) handle;
    free(c->video_extradata);
    c->video_extradata = copy_bytes(env, buffer, len);
    c->video_extradata_len = len;
    write_headers(c);
}

JNIEXPORT void JNICALL Java_com_ixsaria_jni_IxsaRia_00024StreamingContext_SendAudioExtradata(
        JNIEnv *env, jobject self, jlong handle, jbyteArray buffer) {
    Context *c = (Context *) (intptr_t) handle;
    int len = (*env)->GetArrayLength(env, buffer);
    free(c->audio_extradata);
    c->audio_extradata = copy_bytes(env, buffer, len);
    c->audio_extradata_len = len;
    write_headers(c);
}

JNIEXPORT void JNICALL Java_com_ixsaria_jni_IxsaRia_00024StreamingContext_SendPacket(
        JNIEnv *env, jobject self, jlong handle, jint type, jbyteArray buffer, jint len,
        jlong us, jboolean keyframe) {
    Context *c = (Context *) (intptr_t) handle;
    if (c->out == NULL || len <= 0) return;
    if (c->first_us < 0) c->first_us = us;
    uint32_t ms = (uint32_t) ((us > c->first_us ? us - c->first_us : 0) / 1000);
    uint8_t *data = copy_bytes(env, buffer, len);
    if (type == 1) {
        /* Annex-B NAL units become length-prefixed ones */
        uint8_t *body = malloc(2 * len + 8), *p = body;
        const uint8_t *nal;
        int pos = 0, nal_len, body_len = 0;
        while ((nal = next_nal(data, len, &pos, &nal_len)) != NULL) {
            put_be(p, nal_len, 4); memcpy(p + 4, nal, nal_len);
            p += 4 + nal_len; body_len += 4 + nal_len;
        }
        uint8_t head[5] = {keyframe ? 0x17 : 0x27, 1, 0, 0, 0};
        if (body_len > 0) write_tag(c, 9, ms, head, 5, body, body_len);
        free(body);
    } else {
        uint8_t head[2] = {0xaf, 1};
        write_tag(c, 8, ms, head, 2, data, len);
    }
    free(data);
}

JNIEXPORT void JNICALL Java_com_ixsaria_jni_IxsaRia_00024StreamingContext_StreamStop(
        JNIEnv *env, jobject self, jlong handle) {
    Context *c = (Context *) (intptr_t) handle;
    if (c->out != NULL) {
        fclose(c->out);
        c->out = NULL;
    }
}

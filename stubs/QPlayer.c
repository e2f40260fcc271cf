/*
 * Stand-in for the native engine libQPlayer, which can't be had here. It lets MediaPlayer's own
 * code run from a file that a caller names: it plays uncompressed media only, RIFF/WAVE files with
 * 16-bit PCM and YUV4MPEG2 files with 4:2:0 frames, at the media's pace on a thread of its own.
 * It decodes no codec, draws nothing on the surface and reaches no network. Each call it receives
 * is printed as one line on standard error.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define KEY_BUILD 272
#define BUILD_NUMBER 16842814
#define KEY_LOOP 285213504
#define KEY_VIDEO_TO_JAVA 285213488
#define KEY_CAPTURE 285213456

#define EVENT_OPENED 369098753
#define EVENT_OPEN_FAILED 369098754
#define EVENT_SEEK_DONE 369098757
#define EVENT_SEEK_FAILED 369098758
#define EVENT_END 369098759
#define EVENT_METADATA 285278214
#define EVENT_AUDIO_FORMAT 353370115
#define EVENT_AUDIO_START 353370113
#define EVENT_VIDEO_SIZE 354418691
#define EVENT_VIDEO_START 354418689
#define OPEN_TIMED_OUT (-2147483632)

enum { MEDIA_NONE, MEDIA_WAV, MEDIA_Y4M };

typedef struct Param {
    int key;
    int val;
    struct Param *next;
} Param;

typedef struct {
    JavaVM *vm;
    jobject weak;
    jclass cls;
    jmethodID post, video, audio;
    jobject surface;
    pthread_t thread;
    pthread_mutex_t lock;
    pthread_cond_t cond;
    Param *params;
    int quit, detached;
    char *open_url;
    /* the media: units are frames of a Y4M or 20 ms chunks of a WAV */
    FILE *file;
    int kind, width, height, rate, channels;
    long data_offset, unit_bytes, unit_stride, units, data_bytes, byte_rate;
    int64_t unit_us, duration_ms;
    long index;
    int playing, looping, video_to_java, capture, first_unit_sent;
    /* an open or a seek lands one unit after it is asked for, as an engine's would once it has
       buffered: the event that it posts then, or 0 */
    int pending_event;
    int64_t deadline, pending_due;
} Player;

static int64_t now_us(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

/* Handle 0 is no player: a released MediaPlayer passes it, and the calls that it still makes then
   do nothing. */
static Player *player_of(jlong handle) {
    return (Player *) (intptr_t) handle;
}

static void wake(Player *p) {
    pthread_cond_signal(&p->cond);
}

static void post(JNIEnv *env, Player *p, int what, int arg1, int arg2, const char *text) {
    jstring obj = text ? (*env)->NewStringUTF(env, text) : NULL;
    (*env)->CallStaticVoidMethod(env, p->cls, p->post, p->weak, what, arg1, arg2, obj);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    if (obj) {
        (*env)->DeleteLocalRef(env, obj);
    }
}

static void deliver(JNIEnv *env, Player *p, const unsigned char *buf, long size, int64_t pts, int flag) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize) size);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) size, (const jbyte *) buf);
    if (p->kind == MEDIA_WAV) {
        (*env)->CallStaticVoidMethod(env, p->cls, p->audio, p->weak, array, (jint) size, (jlong) pts);
    } else {
        (*env)->CallStaticVoidMethod(env, p->cls, p->video, p->weak, array, (jint) size, (jlong) pts, flag);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, array);
}

static uint32_t le32(const unsigned char *b) {
    return b[0] | (b[1] << 8) | (b[2] << 16) | ((uint32_t) b[3] << 24);
}

static int open_wav(Player *p, FILE *f, char *meta, size_t meta_size) {
    unsigned char h[12], chunk[8], fmt[16] = {0};
    int have_fmt = 0;

    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) {
        return -1;
    }
    while (fread(chunk, 1, 8, f) == 8) {
        long size = le32(chunk + 4);
        if (!memcmp(chunk, "fmt ", 4) && size >= 16) {
            if (fread(fmt, 1, 16, f) != 16 || fseek(f, size - 16 + (size & 1), SEEK_CUR)) {
                return -1;
            }
            have_fmt = 1;
        } else if (!memcmp(chunk, "data", 4)) {
            int format = fmt[0] | (fmt[1] << 8), bits = fmt[14] | (fmt[15] << 8);
            int block = fmt[12] | (fmt[13] << 8);
            if (!have_fmt || format != 1 || bits != 16 || block == 0) {
                return -1;
            }
            p->channels = fmt[2] | (fmt[3] << 8);
            p->rate = (int) le32(fmt + 4);
            if (p->channels <= 0 || p->rate <= 0) {
                return -1;
            }
            p->byte_rate = (long) p->rate * block;
            p->data_offset = ftell(f);
            p->data_bytes = size;
            p->unit_bytes = p->unit_stride = (long) (p->rate / 50) * block;
            p->units = (size + p->unit_bytes - 1) / p->unit_bytes;
            p->unit_us = 20000;
            p->duration_ms = (int64_t) size * 1000 / p->byte_rate;
            snprintf(meta, meta_size, "{\"format\":\"wav\",\"sample_rate\":%d,\"channels\":%d,\"bits\":16}",
                     p->rate, p->channels);
            return MEDIA_WAV;
        } else if (fseek(f, size + (size & 1), SEEK_CUR)) {
            return -1;
        }
    }
    return -1;
}

static int open_y4m(Player *p, FILE *f, char *meta, size_t meta_size) {
    char line[256];
    int num = 25, den = 1;
    long file_size;
    char *tok;

    if (!fgets(line, sizeof(line), f) || strncmp(line, "YUV4MPEG2 ", 10)) {
        return -1;
    }
    p->width = p->height = 0;
    for (tok = strtok(line + 10, " \n"); tok; tok = strtok(NULL, " \n")) {
        if (tok[0] == 'W') {
            p->width = atoi(tok + 1);
        } else if (tok[0] == 'H') {
            p->height = atoi(tok + 1);
        } else if (tok[0] == 'F') {
            sscanf(tok + 1, "%d:%d", &num, &den);
        } else if (tok[0] == 'C' && strncmp(tok + 1, "420", 3)) {
            return -1;
        }
    }
    if (p->width <= 0 || p->height <= 0 || num <= 0 || den <= 0) {
        return -1;
    }
    p->data_offset = ftell(f);
    fseek(f, 0, SEEK_END);
    file_size = ftell(f);
    p->unit_bytes = (long) p->width * p->height * 3 / 2;
    p->unit_stride = p->unit_bytes + 6; /* "FRAME\n" */
    p->units = (file_size - p->data_offset) / p->unit_stride;
    p->unit_us = (int64_t) 1000000 * den / num;
    p->duration_ms = p->units * p->unit_us / 1000;
    snprintf(meta, meta_size, "{\"format\":\"y4m\",\"width\":%d,\"height\":%d,\"frame_rate\":\"%d:%d\"}",
             p->width, p->height, num, den);
    return MEDIA_Y4M;
}

/* Runs on the engine's thread, with the lock not held; it reads the header under the lock. */
static void do_open(JNIEnv *env, Player *p, char *url) {
    char meta[256];
    const char *path = url;
    FILE *f;
    int kind = -1;

    if (!strncmp(url, "file://", 7)) {
        path = url + 7;
    } else if (strstr(url, "://")) {
        post(env, p, EVENT_OPEN_FAILED, OPEN_TIMED_OUT, 0, NULL);
        return;
    }
    pthread_mutex_lock(&p->lock);
    f = fopen(path, "rb");
    if (f) {
        kind = open_wav(p, f, meta, sizeof(meta));
        if (kind < 0) {
            rewind(f);
            kind = open_y4m(p, f, meta, sizeof(meta));
        }
    }
    if (kind < 0) {
        pthread_mutex_unlock(&p->lock);
        if (f) {
            fclose(f);
        }
        post(env, p, EVENT_OPEN_FAILED, -1, 0, NULL);
        return;
    }
    p->file = f;
    p->kind = kind;
    p->pending_event = EVENT_OPENED;
    p->pending_due = now_us() + p->unit_us;
    pthread_mutex_unlock(&p->lock);
    if (kind == MEDIA_WAV) {
        post(env, p, EVENT_AUDIO_FORMAT, p->rate, p->channels, NULL);
    } else {
        post(env, p, EVENT_VIDEO_SIZE, p->width, p->height, NULL);
    }
    post(env, p, EVENT_METADATA, 0, 0, meta);
}

/* Reads unit i into buf; returns its size. */
static long read_unit(Player *p, long i, unsigned char *buf) {
    long size = p->unit_bytes;
    long offset = p->data_offset + i * p->unit_stride + (p->kind == MEDIA_Y4M ? 6 : 0);

    if (p->kind == MEDIA_WAV && (i + 1) * p->unit_bytes > p->data_bytes) {
        size = p->data_bytes - i * p->unit_bytes;
    }
    if (fseek(p->file, offset, SEEK_SET)) {
        return 0;
    }
    return (long) fread(buf, 1, size, p->file);
}

static void cleanup(JNIEnv *env, Player *p) {
    Param *param = p->params;

    while (param) {
        Param *next = param->next;
        free(param);
        param = next;
    }
    if (p->file) {
        fclose(p->file);
    }
    if (p->surface) {
        (*env)->DeleteGlobalRef(env, p->surface);
    }
    (*env)->DeleteGlobalRef(env, p->weak);
    (*env)->DeleteGlobalRef(env, p->cls);
    free(p->open_url);
    pthread_mutex_destroy(&p->lock);
    pthread_cond_destroy(&p->cond);
    free(p);
}

static void *engine(void *arg) {
    Player *p = arg;
    JNIEnv *env;
    unsigned char *buf = NULL;
    size_t buf_size = 0;

    (*p->vm)->AttachCurrentThread(p->vm, (void **) &env, NULL);
    pthread_mutex_lock(&p->lock);
    while (!p->quit) {
        int64_t now = now_us(), wake_at = INT64_MAX;

        if (p->open_url) {
            char *url = p->open_url;
            p->open_url = NULL;
            if (p->file) {
                fclose(p->file);
                p->file = NULL;
            }
            p->kind = MEDIA_NONE;
            p->units = p->index = p->duration_ms = 0;
            p->playing = p->first_unit_sent = p->pending_event = p->capture = 0;
            pthread_mutex_unlock(&p->lock);
            do_open(env, p, url);
            free(url);
            pthread_mutex_lock(&p->lock);
            continue;
        }
        if ((size_t) p->unit_bytes > buf_size) {
            buf_size = p->unit_bytes;
            buf = realloc(buf, buf_size);
        }
        if (p->pending_event && now >= p->pending_due) {
            int event = p->pending_event;
            p->pending_event = 0;
            pthread_mutex_unlock(&p->lock);
            post(env, p, event, 0, 0, NULL);
            pthread_mutex_lock(&p->lock);
            continue;
        }
        if (p->capture && !p->playing && p->kind == MEDIA_Y4M && p->units > 0) {
            long i = p->index > 0 ? p->index - 1 : 0;
            long size = read_unit(p, i < p->units ? i : p->units - 1, buf);
            int64_t pts = i * p->unit_us / 1000;
            p->capture = 0;
            pthread_mutex_unlock(&p->lock);
            deliver(env, p, buf, size, pts, 16);
            pthread_mutex_lock(&p->lock);
            continue;
        }
        if (p->playing && !p->pending_event && p->kind != MEDIA_NONE) {
            if (now >= p->deadline) {
                p->deadline += p->unit_us;
                if (p->index >= p->units) {
                    int looping = p->looping;
                    if (looping) {
                        p->index = 0;
                    } else {
                        p->playing = 0;
                    }
                    pthread_mutex_unlock(&p->lock);
                    post(env, p, EVENT_END, looping, 0, NULL);
                } else {
                    long i = p->index++;
                    long size = read_unit(p, i, buf);
                    int64_t pts = i * p->unit_us / 1000;
                    int first = !p->first_unit_sent, to_java = p->video_to_java;
                    int captured = p->capture && p->kind == MEDIA_Y4M;
                    p->first_unit_sent = 1;
                    p->capture = 0;
                    pthread_mutex_unlock(&p->lock);
                    if (first) {
                        post(env, p, p->kind == MEDIA_WAV ? EVENT_AUDIO_START : EVENT_VIDEO_START, 0, 0, NULL);
                    }
                    if (p->kind == MEDIA_WAV || to_java) {
                        deliver(env, p, buf, size, pts, 0);
                    }
                    if (captured) {
                        deliver(env, p, buf, size, pts, 16);
                    }
                }
                pthread_mutex_lock(&p->lock);
                continue;
            }
            wake_at = p->deadline;
        }
        if (p->pending_event && p->pending_due < wake_at) {
            wake_at = p->pending_due;
        }
        if (wake_at == INT64_MAX) {
            pthread_cond_wait(&p->cond, &p->lock);
        } else {
            struct timespec ts;
            int64_t wait = wake_at - now;
            clock_gettime(CLOCK_REALTIME, &ts);
            ts.tv_sec += wait / 1000000;
            ts.tv_nsec += (wait % 1000000) * 1000;
            if (ts.tv_nsec >= 1000000000) {
                ts.tv_sec++;
                ts.tv_nsec -= 1000000000;
            }
            pthread_cond_timedwait(&p->cond, &p->lock, &ts);
        }
    }
    pthread_mutex_unlock(&p->lock);
    free(buf);
    if (p->detached) {
        cleanup(env, p);
    }
    (*p->vm)->DetachCurrentThread(p->vm);
    return NULL;
}

/* Prints an argument of nativeSetParam: a String in full, a Long, an int[] or a byte[]'s length. */
static void describe(JNIEnv *env, jobject obj) {
    if (!obj) {
        fprintf(stderr, "null");
    } else if ((*env)->IsInstanceOf(env, obj, (*env)->FindClass(env, "java/lang/String"))) {
        const char *s = (*env)->GetStringUTFChars(env, obj, NULL);
        fprintf(stderr, "\"%s\"", s);
        (*env)->ReleaseStringUTFChars(env, obj, s);
    } else if ((*env)->IsInstanceOf(env, obj, (*env)->FindClass(env, "java/lang/Long"))) {
        jclass cls = (*env)->FindClass(env, "java/lang/Long");
        jlong v = (*env)->CallLongMethod(env, obj, (*env)->GetMethodID(env, cls, "longValue", "()J"));
        fprintf(stderr, "%lld", (long long) v);
    } else if ((*env)->IsInstanceOf(env, obj, (*env)->FindClass(env, "[I"))) {
        jsize n = (*env)->GetArrayLength(env, obj), i;
        jint *v = (*env)->GetIntArrayElements(env, obj, NULL);
        fprintf(stderr, "[");
        for (i = 0; i < n; i++) {
            fprintf(stderr, i ? ", %d" : "%d", v[i]);
        }
        fprintf(stderr, "]");
        (*env)->ReleaseIntArrayElements(env, obj, v, JNI_ABORT);
    } else if ((*env)->IsInstanceOf(env, obj, (*env)->FindClass(env, "[B"))) {
        fprintf(stderr, "byte[%d]", (int) (*env)->GetArrayLength(env, obj));
    } else {
        fprintf(stderr, "object");
    }
}

#define JNI(name) Java_com_qiniu_qplayer_mediaEngine_MediaPlayer_##name

JNIEXPORT jlong JNICALL JNI(nativeInit)(JNIEnv *env, jobject thiz, jobject weak, jstring libPath, jint format) {
    Player *p = calloc(1, sizeof(Player));
    const char *lib = libPath ? (*env)->GetStringUTFChars(env, libPath, NULL) : NULL;
    jclass cls = (*env)->GetObjectClass(env, thiz);

    fprintf(stderr, "QPlayer: nativeInit(%s, %d)\n", lib ? lib : "null", format);
    if (lib) {
        (*env)->ReleaseStringUTFChars(env, libPath, lib);
    }
    (*env)->GetJavaVM(env, &p->vm);
    p->weak = (*env)->NewGlobalRef(env, weak);
    p->cls = (*env)->NewGlobalRef(env, cls);
    p->post = (*env)->GetStaticMethodID(env, cls, "postEventFromNative", "(Ljava/lang/Object;IIILjava/lang/Object;)V");
    p->video = (*env)->GetStaticMethodID(env, cls, "videoDataFromNative", "(Ljava/lang/Object;[BIJI)V");
    p->audio = (*env)->GetStaticMethodID(env, cls, "audioDataFromNative", "(Ljava/lang/Object;[BIJ)V");
    pthread_mutex_init(&p->lock, NULL);
    pthread_cond_init(&p->cond, NULL);
    pthread_create(&p->thread, NULL, engine, p);
    return (jlong) (intptr_t) p;
}

JNIEXPORT jint JNICALL JNI(nativeUninit)(JNIEnv *env, jobject thiz, jlong handle) {
    Player *p = player_of(handle);

    fprintf(stderr, "QPlayer: nativeUninit()\n");
    pthread_mutex_lock(&p->lock);
    p->quit = 1;
    p->detached = pthread_equal(pthread_self(), p->thread);
    wake(p);
    pthread_mutex_unlock(&p->lock);
    if (p->detached) {
        pthread_detach(p->thread);
    } else {
        pthread_join(p->thread, NULL);
        cleanup(env, p);
    }
    return 0;
}

JNIEXPORT jint JNICALL JNI(nativeSetView)(JNIEnv *env, jobject thiz, jlong handle, jobject surface) {
    Player *p = player_of(handle);

    fprintf(stderr, "QPlayer: nativeSetView(%s)\n", surface ? "surface" : "null");
    pthread_mutex_lock(&p->lock);
    if (p->surface) {
        (*env)->DeleteGlobalRef(env, p->surface);
    }
    p->surface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
    pthread_mutex_unlock(&p->lock);
    return 0;
}

JNIEXPORT jint JNICALL JNI(nativeOpen)(JNIEnv *env, jobject thiz, jlong handle, jstring url, jint flag) {
    Player *p = player_of(handle);
    const char *s = url ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
    int ret = -1;

    fprintf(stderr, "QPlayer: nativeOpen(%s, %d)\n", s ? s : "null", flag);
    if (s && *s) {
        pthread_mutex_lock(&p->lock);
        free(p->open_url);
        p->open_url = strdup(s);
        wake(p);
        pthread_mutex_unlock(&p->lock);
        ret = 0;
    }
    if (s) {
        (*env)->ReleaseStringUTFChars(env, url, s);
    }
    return ret;
}

JNIEXPORT jint JNICALL JNI(nativePlay)(JNIEnv *env, jobject thiz, jlong handle) {
    Player *p = player_of(handle);

    fprintf(stderr, "QPlayer: nativePlay()\n");
    pthread_mutex_lock(&p->lock);
    if (!p->playing) {
        p->playing = 1;
        p->deadline = now_us();
    }
    wake(p);
    pthread_mutex_unlock(&p->lock);
    return 0;
}

JNIEXPORT jint JNICALL JNI(nativePause)(JNIEnv *env, jobject thiz, jlong handle) {
    Player *p = player_of(handle);

    fprintf(stderr, "QPlayer: nativePause()\n");
    pthread_mutex_lock(&p->lock);
    p->playing = 0;
    pthread_mutex_unlock(&p->lock);
    return 0;
}

JNIEXPORT jint JNICALL JNI(nativeStop)(JNIEnv *env, jobject thiz, jlong handle) {
    Player *p = player_of(handle);

    fprintf(stderr, "QPlayer: nativeStop()\n");
    pthread_mutex_lock(&p->lock);
    p->playing = 0;
    p->index = 0;
    pthread_mutex_unlock(&p->lock);
    return 0;
}

JNIEXPORT jlong JNICALL JNI(nativeGetPos)(JNIEnv *env, jobject thiz, jlong handle) {
    Player *p = player_of(handle);
    int64_t pos;

    if (!p) {
        return 0;
    }

    pthread_mutex_lock(&p->lock);
    pos = p->index * p->unit_us / 1000;
    if (pos > p->duration_ms) {
        pos = p->duration_ms;
    }
    pthread_mutex_unlock(&p->lock);
    fprintf(stderr, "QPlayer: nativeGetPos() = %lld\n", (long long) pos);
    return pos;
}

JNIEXPORT jint JNICALL JNI(nativeSetPos)(JNIEnv *env, jobject thiz, jlong handle, jlong pos) {
    Player *p = player_of(handle);
    int inside;

    fprintf(stderr, "QPlayer: nativeSetPos(%lld)\n", (long long) pos);
    pthread_mutex_lock(&p->lock);
    inside = pos >= 0 && pos <= p->duration_ms;
    if (inside) {
        p->index = p->unit_us ? (long) (pos * 1000 / p->unit_us) : 0;
        p->pending_event = EVENT_SEEK_DONE;
        p->pending_due = now_us() + p->unit_us;
        p->deadline = p->pending_due;
        wake(p);
    }
    pthread_mutex_unlock(&p->lock);
    if (!inside) {
        post(env, p, EVENT_SEEK_FAILED, 0, 0, NULL);
    }
    return inside ? 0 : -1;
}

JNIEXPORT jlong JNICALL JNI(nativeGetDuration)(JNIEnv *env, jobject thiz, jlong handle) {
    Player *p = player_of(handle);
    int64_t duration;

    if (!p) {
        return 0;
    }

    pthread_mutex_lock(&p->lock);
    duration = p->duration_ms;
    pthread_mutex_unlock(&p->lock);
    fprintf(stderr, "QPlayer: nativeGetDuration() = %lld\n", (long long) duration);
    return duration;
}

JNIEXPORT jint JNICALL JNI(nativeGetParam)(JNIEnv *env, jobject thiz, jlong handle, jint key, jint def, jobject obj) {
    Player *p = player_of(handle);
    Param *param;
    int val = def;

    if (!p) {
        return def;
    }

    pthread_mutex_lock(&p->lock);
    for (param = p->params; param; param = param->next) {
        if (param->key == key) {
            val = param->val;
            break;
        }
    }
    pthread_mutex_unlock(&p->lock);
    if (key == KEY_BUILD) {
        val = BUILD_NUMBER;
    }
    fprintf(stderr, "QPlayer: nativeGetParam(%d, %d) = %d\n", key, def, val);
    return val;
}

JNIEXPORT jint JNICALL JNI(nativeSetParam)(JNIEnv *env, jobject thiz, jlong handle, jint key, jint val, jobject obj) {
    Player *p = player_of(handle);
    Param *param;

    if (!p) {
        return 0;
    }

    fprintf(stderr, "QPlayer: nativeSetParam(%d, %d, ", key, val);
    describe(env, obj);
    fprintf(stderr, ")\n");
    pthread_mutex_lock(&p->lock);
    for (param = p->params; param && param->key != key; param = param->next) {
    }
    if (!param) {
        param = calloc(1, sizeof(Param));
        param->key = key;
        param->next = p->params;
        p->params = param;
    }
    param->val = val;
    if (key == KEY_LOOP) {
        p->looping = val == 1;
    } else if (key == KEY_VIDEO_TO_JAVA) {
        p->video_to_java = 1;
    } else if (key == KEY_CAPTURE) {
        p->capture = 1;
        wake(p);
    }
    pthread_mutex_unlock(&p->lock);
    return 0;
}

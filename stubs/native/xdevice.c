/*
 * Stand-in for the device plug-in libxdevice (the native library that
 * com.beldetia.sdk.NativeXDeviceApi and com.beldetia.hardware.DeviceConnection load).
 * The real plug-in is not available here and is not rebuilt; this plain C version only
 * keeps int/float/bool fields per handle (handle -1 is the context, device handles
 * 0..MAX_DEV-1), hands out one handle per device name, accepts input buffers, messages
 * and controller updates and answers 0. Each call that hands it input is recorded as a
 * text line in a bounded per-handle log that tests read and clear through
 * com.beldetia.sdk.PluginProbe.takeLog(int).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_DEV    16          /* device handles 0..15 (also the size of the name table) */
#define NSLOT      (MAX_DEV + 1) /* slot 0 is the context (handle -1) */
#define NFIELD     16          /* fields 0..15 per type */
#define LOG_CAP    8192        /* log bytes per handle; the oldest lines are dropped */

typedef struct {
    jint i[NFIELD]; jfloat f[NFIELD]; jboolean b[NFIELD];
    char iset[NFIELD], fset[NFIELD], bset[NFIELD];
    char log[LOG_CAP]; size_t len;
} slot_t;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static slot_t slots[NSLOT];
static char *names[MAX_DEV];
static int nnames;
static jlong context;

/* The slot of a handle, or NULL for handles outside the table. */
static slot_t *slot_of(jint handle) {
    return (handle >= -1 && handle < MAX_DEV) ? &slots[handle + 1] : NULL;
}
static int field_ok(jint field) { return field >= 0 && field < NFIELD; }

/* Appends one line (without '\n') to a log, dropping the oldest lines to make room;
 * a single line longer than the whole log is cut to fit. Caller holds mu. */
static void log_put(slot_t *s, const char *line) {
    size_t n = strlen(line);
    if (n > LOG_CAP - 1) n = LOG_CAP - 1;
    while (s->len + n + 1 > LOG_CAP) {
        char *nl = memchr(s->log, '\n', s->len);
        size_t drop = nl ? (size_t)(nl - s->log) + 1 : s->len;
        memmove(s->log, s->log + drop, s->len - drop);
        s->len -= drop;
    }
    memcpy(s->log + s->len, line, n);
    s->len += n;
    s->log[s->len++] = '\n';
}

/* printf-style log line for a handle; ignored for handles outside the table. */
static jint log_line(jint handle, const char *fmt, ...) {
    char line[256];
    va_list ap;
    slot_t *s = slot_of(handle);
    if (!s) return 0;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    pthread_mutex_lock(&mu);
    log_put(s, line);
    pthread_mutex_unlock(&mu);
    return 0;
}

#define NX(name) Java_com_beldetia_sdk_NativeXDeviceApi_##name
#define DC(name) Java_com_beldetia_hardware_DeviceConnection_##name

/* ---- context and fields ---- */
JNIEXPORT jlong JNICALL NX(internalGetContext)(JNIEnv *e, jclass c, jboolean create) {
    jlong r;
    pthread_mutex_lock(&mu);
    if (create) context = 1;
    r = context;
    pthread_mutex_unlock(&mu);
    return r;
}

#define FIELD_FUNCS(T, jt, arr, set)                                                            \
    JNIEXPORT jt JNICALL NX(internalGet##T)(JNIEnv *e, jclass c, jint h, jint fld, jt def) {    \
        slot_t *s = slot_of(h); jt r = def;                                                     \
        if (!s || !field_ok(fld)) return def;                                                   \
        pthread_mutex_lock(&mu);                                                                \
        if (s->set[fld]) r = s->arr[fld];                                                       \
        pthread_mutex_unlock(&mu);                                                              \
        return r;                                                                               \
    }                                                                                           \
    JNIEXPORT void JNICALL NX(internalSet##T)(JNIEnv *e, jclass c, jint h, jint fld, jt v) {    \
        slot_t *s = slot_of(h);                                                                 \
        if (!s || !field_ok(fld)) return;                                                       \
        pthread_mutex_lock(&mu);                                                                \
        s->arr[fld] = v; s->set[fld] = 1;                                                       \
        pthread_mutex_unlock(&mu);                                                              \
    }
FIELD_FUNCS(Int, jint, i, iset)
FIELD_FUNCS(Float, jfloat, f, fset)
FIELD_FUNCS(Bool, jboolean, b, bset)

/* init/exit only log on the context; exit keeps handles and fields. */
JNIEXPORT jint JNICALL NX(internalInit)(JNIEnv *e, jclass c) { return log_line(-1, "init"); }
JNIEXPORT jint JNICALL NX(internalExit)(JNIEnv *e, jclass c) { return log_line(-1, "exit"); }

/* ---- devices ---- */
JNIEXPORT jint JNICALL NX(internalGetInputDeviceHandle)(JNIEnv *e, jclass c, jstring jname) {
    const char *name;
    jint r = -1;
    int k;
    if (!jname || !(name = (*e)->GetStringUTFChars(e, jname, NULL))) return -1;
    pthread_mutex_lock(&mu);
    for (k = 0; k < nnames; ++k)
        if (strcmp(names[k], name) == 0) { r = k; break; }
    if (r < 0 && nnames < MAX_DEV && (names[nnames] = strdup(name)) != NULL) r = nnames++;
    pthread_mutex_unlock(&mu);
    (*e)->ReleaseStringUTFChars(e, jname, name);
    return r;
}

JNIEXPORT jint JNICALL NX(internalGetInputState)(JNIEnv *e, jclass c, jint h, jobject state) { return 0; }
JNIEXPORT jint JNICALL NX(internalGetInputState1)(JNIEnv *e, jclass c, jint h, jobject state) { return 0; }

JNIEXPORT jint JNICALL NX(internalSendMessage)(JNIEnv *e, jclass c, jint h, jint msg, jint w, jint l) {
    return log_line(h, "message %d,%d,%d", (int)msg, (int)w, (int)l);
}

JNIEXPORT jint JNICALL NX(internalUpdateInputBuffer)(JNIEnv *e, jclass c, jint h, jbyteArray buf, jint off, jint size) {
    slot_t *s = slot_of(h);
    jbyte *b;
    char *line;
    size_t n = 0;
    jint k;
    /* An invalid slice is accepted and ignored, like an unknown handle. */
    if (!s || !buf || off < 0 || size < 0 || off > (*e)->GetArrayLength(e, buf) - size) return 0;
    if (!(b = malloc((size_t)size + 1)) || !(line = malloc(8 + 4 * (size_t)size))) { free(b); return 0; }
    (*e)->GetByteArrayRegion(e, buf, off, size, b);
    n += sprintf(line, "input ");
    for (k = 0; k < size; ++k) n += sprintf(line + n, k ? ",%u" : "%u", (unsigned)(unsigned char)b[k]);
    pthread_mutex_lock(&mu);
    log_put(s, line);
    pthread_mutex_unlock(&mu);
    free(line);
    free(b);
    return 0;
}

JNIEXPORT jint JNICALL NX(internalUpdateInputState)(JNIEnv *e, jclass c, jint h) { return log_line(h, "updateState"); }

/* ---- DeviceConnection's controller updates ---- */
JNIEXPORT jint JNICALL DC(internalUpdateControllerGyroscope)(JNIEnv *e, jclass c, jint h, jfloat x, jfloat y, jfloat z) {
    return log_line(h, "gyro %g,%g,%g", x, y, z);
}
JNIEXPORT jint JNICALL DC(internalUpdateControllerTouchpad)(JNIEnv *e, jclass c, jint h, jint finger, jboolean down, jfloat x, jfloat y) {
    return log_line(h, "touch %d,%d,%g,%g", (int)finger, down ? 1 : 0, x, y);
}
JNIEXPORT jint JNICALL DC(internalUpdateControllerRotation)(JNIEnv *e, jclass c, jint h, jfloat x, jfloat y, jfloat z, jfloat w) {
    return log_line(h, "rotation %g,%g,%g,%g", x, y, z, w);
}
JNIEXPORT jint JNICALL DC(internalUpdateControllerAccelerometer)(JNIEnv *e, jclass c, jint h, jfloat x, jfloat y, jfloat z) {
    return log_line(h, "accel %g,%g,%g", x, y, z);
}
JNIEXPORT jint JNICALL DC(internalUpdateControllerButton)(JNIEnv *e, jclass c, jint h, jint key, jint state) {
    return log_line(h, "button %d,%d", (int)key, (int)state);
}
JNIEXPORT jint JNICALL DC(internalUpdateControllerState)(JNIEnv *e, jclass c, jint h) { return log_line(h, "controllerState"); }
JNIEXPORT jint JNICALL DC(internalUpdateImu)(JNIEnv *e, jclass c, jint h, jfloat x, jfloat y, jfloat z, jfloat w) {
    return log_line(h, "imu %g,%g,%g,%g", x, y, z, w);
}

/* "tracking num|id0,id1,...|x0,y0,z0,x1,..." with num*3 floats (clipped to the arrays given). */
JNIEXPORT jint JNICALL DC(internalUpdateTrackingResult)(JNIEnv *e, jclass c, jint h, jint num, jintArray ids, jfloatArray data) {
    slot_t *s = slot_of(h);
    jint ni, nf, k;
    jint *iv = NULL;
    jfloat *fv = NULL;
    char *line;
    size_t n;
    if (!s) return 0;
    ni = ids ? (*e)->GetArrayLength(e, ids) : 0;
    nf = data ? (*e)->GetArrayLength(e, data) : 0;
    if (num < 0) num = 0;
    if (ni > num) ni = num;
    if (num <= nf / 3) nf = num * 3;
    iv = malloc(sizeof(jint) * ((size_t)ni + 1));
    fv = malloc(sizeof(jfloat) * ((size_t)nf + 1));
    line = malloc(32 + 12 * (size_t)ni + 16 * (size_t)nf);
    if (iv && fv && line) {
        if (ni) (*e)->GetIntArrayRegion(e, ids, 0, ni, iv);
        if (nf) (*e)->GetFloatArrayRegion(e, data, 0, nf, fv);
        n = sprintf(line, "tracking %d|", (int)num);
        for (k = 0; k < ni; ++k) n += sprintf(line + n, k ? ",%d" : "%d", (int)iv[k]);
        n += sprintf(line + n, "|");
        for (k = 0; k < nf; ++k) n += sprintf(line + n, k ? ",%g" : "%g", fv[k]);
        pthread_mutex_lock(&mu);
        log_put(s, line);
        pthread_mutex_unlock(&mu);
    }
    free(iv); free(fv); free(line);
    return 0;
}

/* ---- test probe: com.beldetia.sdk.PluginProbe.takeLog(int) ---- */
JNIEXPORT jstring JNICALL Java_com_beldetia_sdk_PluginProbe_takeLog(JNIEnv *e, jclass c, jint handle) {
    slot_t *s = slot_of(handle);
    char text[LOG_CAP];
    size_t n = 0;
    if (s) {
        pthread_mutex_lock(&mu);
        n = s->len ? s->len - 1 : 0; /* without the last '\n' */
        memcpy(text, s->log, n);
        s->len = 0;
        pthread_mutex_unlock(&mu);
    }
    text[n] = '\0';
    return (*e)->NewStringUTF(e, text);
}

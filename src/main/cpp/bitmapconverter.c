/*
 * Native side of com.selvaria.go4v.BitmapConverter. Pixels are read and written through the
 * Bitmap's own Java methods (getWidth, getHeight, getPixels, setPixels), so the same code runs on a
 * device and on a JVM host. A disparity map is gray: R = G = B in [0, 255], alpha 255.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define JNI_METHOD(name) Java_com_selvaria_go4v_BitmapConverter_##name

/* Greatest shift calculateReconvergence tries, as a fraction of the width. */
#define MAX_RECONVERGENCE 0.25f

typedef struct {
    jint width;
    jint height;
    jintArray array;
    jint *argb;
} Pixels;

static jint callIntMethod(JNIEnv *env, jobject bitmap, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID method = (*env)->GetMethodID(env, cls, name, "()I");
    return (*env)->CallIntMethod(env, bitmap, method);
}

/* getPixels or setPixels over the whole bitmap. */
static void transferPixels(JNIEnv *env, jobject bitmap, const char *name, Pixels *p) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID method = (*env)->GetMethodID(env, cls, name, "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, method, p->array, 0, p->width, 0, 0, p->width, p->height);
}

/* Reads the bitmap's ARGB pixels, rows from the top; 0 when a Java exception is pending. */
static int lockPixels(JNIEnv *env, jobject bitmap, Pixels *p) {
    p->width = callIntMethod(env, bitmap, "getWidth");
    p->height = callIntMethod(env, bitmap, "getHeight");
    p->array = (*env)->NewIntArray(env, p->width * p->height);
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    transferPixels(env, bitmap, "getPixels", p);
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    p->argb = (*env)->GetIntArrayElements(env, p->array, NULL);
    return p->argb != NULL;
}

/* Writes the pixels back into the bitmap when write is set, and frees them. */
static void unlockPixels(JNIEnv *env, jobject bitmap, Pixels *p, int write) {
    (*env)->ReleaseIntArrayElements(env, p->array, p->argb, write ? 0 : JNI_ABORT);
    if (write) {
        transferPixels(env, bitmap, "setPixels", p);
    }
    (*env)->DeleteLocalRef(env, p->array);
}

/* Reads the pixels of two bitmaps; 0, holding neither, when a Java exception is pending. */
static int lockTwo(JNIEnv *env, jobject a, Pixels *pa, jobject b, Pixels *pb) {
    if (!lockPixels(env, a, pa)) {
        return 0;
    }
    if (!lockPixels(env, b, pb)) {
        unlockPixels(env, a, pa, 0);
        return 0;
    }
    return 1;
}

static int channel(jint argb, int shift) {
    return (argb >> shift) & 0xff;
}

static jint gray(int value) {
    value = value < 0 ? 0 : value > 255 ? 255 : value;
    return (jint) (0xff000000u | (unsigned) value << 16 | (unsigned) value << 8 | (unsigned) value);
}

/* The mean of the three color channels. */
static float level(jint argb) {
    return (channel(argb, 16) + channel(argb, 8) + channel(argb, 0)) / 3.0f;
}

JNIEXPORT void JNICALL JNI_METHOD(convertBitmapToFloatArray)(JNIEnv *env, jclass cls, jobject src,
        jfloatArray dst) {
    Pixels p;
    if (!lockPixels(env, src, &p)) {
        return;
    }
    const jsize count = p.width * p.height;
    float *rgb = malloc(sizeof(float) * 3 * (size_t) count);
    for (jsize i = 0; i < count; i++) {
        rgb[i * 3] = channel(p.argb[i], 16) / 255.0f;
        rgb[i * 3 + 1] = channel(p.argb[i], 8) / 255.0f;
        rgb[i * 3 + 2] = channel(p.argb[i], 0) / 255.0f;
    }
    (*env)->SetFloatArrayRegion(env, dst, 0, count * 3, rgb);
    free(rgb);
    unlockPixels(env, src, &p, 0);
}

JNIEXPORT void JNICALL JNI_METHOD(convertFloatArrayToBitmap)(JNIEnv *env, jclass cls,
        jfloatArray src, jobject dst) {
    Pixels p;
    if (!lockPixels(env, dst, &p)) {
        return;
    }
    jfloat *values = (*env)->GetFloatArrayElements(env, src, NULL);
    for (jsize i = 0; i < p.width * p.height; i++) {
        p.argb[i] = gray((int) lroundf(values[i] * 255.0f));
    }
    (*env)->ReleaseFloatArrayElements(env, src, values, JNI_ABORT);
    unlockPixels(env, dst, &p, 1);
}

JNIEXPORT void JNICALL JNI_METHOD(decayDisparityMap)(JNIEnv *env, jclass cls, jobject map,
        jfloat rate) {
    Pixels p;
    if (!lockPixels(env, map, &p)) {
        return;
    }
    for (jsize i = 0; i < p.width * p.height; i++) {
        p.argb[i] = gray((int) lroundf(level(p.argb[i]) * (1.0f - rate)));
    }
    unlockPixels(env, map, &p, 1);
}

/* Combines dst and src channel by channel into dst: their sum clamped to 255, or their mean. */
static void combine(JNIEnv *env, jobject dst, jobject src, int average) {
    Pixels d, s;
    if (!lockTwo(env, dst, &d, src, &s)) {
        return;
    }
    for (jsize i = 0; i < d.width * d.height; i++) {
        unsigned result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int value = channel(d.argb[i], shift) + channel(s.argb[i], shift);
            value = average ? value / 2 : value > 255 ? 255 : value;
            result |= (unsigned) value << shift;
        }
        d.argb[i] = (jint) result;
    }
    unlockPixels(env, src, &s, 0);
    unlockPixels(env, dst, &d, 1);
}

JNIEXPORT void JNICALL JNI_METHOD(addDisparityMaps)(JNIEnv *env, jclass cls, jobject dst,
        jobject src) {
    combine(env, dst, src, 0);
}

JNIEXPORT void JNICALL JNI_METHOD(averageBitmaps)(JNIEnv *env, jclass cls, jobject dst,
        jobject src) {
    combine(env, dst, src, 1);
}

JNIEXPORT jfloat JNICALL JNI_METHOD(calculateStdDeviation)(JNIEnv *env, jclass cls, jobject map) {
    Pixels p;
    if (!lockPixels(env, map, &p)) {
        return 0.0f;
    }
    const jsize count = p.width * p.height;
    double sum = 0.0, squares = 0.0;
    for (jsize i = 0; i < count; i++) {
        const double value = level(p.argb[i]);
        sum += value;
        squares += value * value;
    }
    unlockPixels(env, map, &p, 0);
    if (count == 0) {
        return 0.0f;
    }
    const double mean = sum / count;
    const double variance = squares / count - mean * mean;
    return (jfloat) sqrt(variance > 0.0 ? variance : 0.0);
}

/*
 * The shift d, in pixels, for which right(x) best matches left(x + d): the least mean absolute
 * difference over the overlap, trying |d| up to MAX_RECONVERGENCE of the width, smallest first.
 * Returned as a fraction of the width.
 */
JNIEXPORT jfloat JNICALL JNI_METHOD(calculateReconvergence)(JNIEnv *env, jclass cls, jobject left,
        jobject right) {
    Pixels l, r;
    if (!lockTwo(env, left, &l, right, &r)) {
        return 0.0f;
    }
    const int width = l.width < r.width ? l.width : r.width;
    const int height = l.height < r.height ? l.height : r.height;
    const int maxShift = (int) (width * MAX_RECONVERGENCE);
    int best = 0;
    double bestCost = INFINITY;
    for (int i = 0; i <= 2 * maxShift; i++) {
        const int d = (i + 1) / 2 * (i % 2 ? 1 : -1); /* 0, 1, -1, 2, -2, ... */
        double cost = 0.0;
        long count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = d < 0 ? -d : 0; x < width && x + d < width; x++) {
                cost += fabsf(level(l.argb[y * l.width + x + d]) - level(r.argb[y * r.width + x]));
                count++;
            }
        }
        if (count > 0 && cost / count < bestCost) {
            bestCost = cost / count;
            best = d;
        }
    }
    unlockPixels(env, right, &r, 0);
    unlockPixels(env, left, &l, 0);
    return width > 0 ? (jfloat) best / width : 0.0f;
}

JNIEXPORT void JNICALL JNI_METHOD(nativeApplyDisparity)(JNIEnv *env, jclass cls, jobject video,
        jobject disparity, jfloat shift) {
    Pixels v, m;
    if (!lockTwo(env, video, &v, disparity, &m)) {
        return;
    }
    jint *row = malloc(sizeof(jint) * (size_t) (v.width > 0 ? v.width : 1));
    for (int y = 0; y < v.height; y++) {
        jint *line = v.argb + (size_t) y * v.width;
        for (int x = 0; x < v.width; x++) {
            row[x] = line[x];
        }
        /* Output pixel x takes the pixel s to its left, s from the disparity at x, so a flat map
         * moves the whole row right by s (left for a negative shift). */
        for (int x = 0; x < v.width; x++) {
            const int s = (int) lroundf(shift * level(m.argb[y * m.width + x]) / 255.0f);
            int from = x - s;
            from = from < 0 ? 0 : from >= v.width ? v.width - 1 : from;
            line[x] = row[from];
        }
    }
    free(row);
    unlockPixels(env, disparity, &m, 0);
    unlockPixels(env, video, &v, 1);
}

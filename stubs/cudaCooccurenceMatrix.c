/*
 * STAND-IN for the CUDA co-occurrence library (bin/cudaCooccurenceMatrix.so) that
 * QuariTo.ImageProcessing.CooccurenceMatrix loads on Linux. The real library needs a CUDA device;
 * this one computes the same kind of result on the CPU, with no CUDA, so the Java code runs on any
 * Linux machine.
 *
 * What it computes, from the arguments of CooccurenceMatrix.compute:
 *   image                    numberOfImages images of imageWidth x imageHeight grey values, one after
 *                            the other, each row by row;
 *   numberOfGreyLevels       grey values run from 0 to numberOfGreyLevels-1;
 *   cooccurenceMatrixWidth/Height  size of each co-occurrence matrix; grey value g falls into bin
 *                            g*size/numberOfGreyLevels (equal sizes and levels give the usual
 *                            one bin per grey level).
 * For each image, every pixel is paired with its right-hand neighbour (offset dx=1, dy=0): the pixel's
 * bin picks the matrix row, the neighbour's bin the column. Pairs with a grey value outside the range
 * are skipped. Each matrix is divided by the number of pairs counted, so it sums to 1 (all zeros if
 * none was counted). The result is float[numberOfImages][height*width], each matrix row by row.
 * Bad sizes or a too short image throw IllegalArgumentException.
 *
 * Build (from the repository root):
 *   JDK=$(dirname "$(dirname "$(readlink -f "$(which javac)")")"); mkdir -p bin && gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" -o bin/cudaCooccurenceMatrix.so stubs/cudaCooccurenceMatrix.c
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jobjectArray fail(JNIEnv *env, const char *message)
{
    jclass iae = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (iae != NULL)
        (*env)->ThrowNew(env, iae, message);
    return NULL;
}

JNIEXPORT jobjectArray JNICALL
Java_QuariTo_ImageProcessing_CooccurenceMatrix_nativeCudaCooccurenceMatrix(JNIEnv *env, jclass cls,
        jintArray image, jint imageWidth, jint imageHeight, jint numberOfImages,
        jint cooccurenceMatrixWidth, jint cooccurenceMatrixHeight, jint numberOfGreyLevels)
{
    (void)cls;
    if (image == NULL)
        return fail(env, "image is null");
    if (imageWidth <= 0 || imageHeight <= 0 || numberOfImages <= 0
            || cooccurenceMatrixWidth <= 0 || cooccurenceMatrixHeight <= 0 || numberOfGreyLevels <= 0)
        return fail(env, "sizes and the number of grey levels must be positive");
    long pixels = (long)imageWidth * imageHeight;
    long cells = (long)cooccurenceMatrixWidth * cooccurenceMatrixHeight;
    if ((*env)->GetArrayLength(env, image) < pixels * numberOfImages)
        return fail(env, "image holds fewer than imageWidth*imageHeight*numberOfImages values");
    if (cells > 0x7fffffffL)
        return fail(env, "co-occurrence matrix too large");

    jclass floatArray = (*env)->FindClass(env, "[F");
    if (floatArray == NULL)
        return NULL;
    jobjectArray result = (*env)->NewObjectArray(env, numberOfImages, floatArray, NULL);
    float *matrix = malloc(cells * sizeof(float));
    jint *grey = (*env)->GetIntArrayElements(env, image, NULL);
    if (result == NULL || matrix == NULL || grey == NULL) {
        free(matrix);
        if (grey != NULL)
            (*env)->ReleaseIntArrayElements(env, image, grey, JNI_ABORT);
        if (!(*env)->ExceptionCheck(env))
            (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "co-occurrence matrix");
        return NULL;
    }

    for (jint n = 0; n < numberOfImages; n++) {
        const jint *img = grey + pixels * n;
        long pairs = 0;
        memset(matrix, 0, cells * sizeof(float));
        for (jint y = 0; y < imageHeight; y++) {
            for (jint x = 0; x + 1 < imageWidth; x++) {
                jint a = img[(long)y * imageWidth + x], b = img[(long)y * imageWidth + x + 1];
                if (a < 0 || a >= numberOfGreyLevels || b < 0 || b >= numberOfGreyLevels)
                    continue;
                long row = (long)a * cooccurenceMatrixHeight / numberOfGreyLevels;
                long column = (long)b * cooccurenceMatrixWidth / numberOfGreyLevels;
                matrix[row * cooccurenceMatrixWidth + column] += 1.0f;
                pairs++;
            }
        }
        if (pairs > 0)
            for (long i = 0; i < cells; i++)
                matrix[i] /= (float)pairs;
        jfloatArray out = (*env)->NewFloatArray(env, (jsize)cells);
        if (out == NULL)
            break;
        (*env)->SetFloatArrayRegion(env, out, 0, (jsize)cells, matrix);
        (*env)->SetObjectArrayElement(env, result, n, out);
        (*env)->DeleteLocalRef(env, out);
    }
    (*env)->ReleaseIntArrayElements(env, image, grey, JNI_ABORT);
    free(matrix);
    return (*env)->ExceptionCheck(env) ? NULL : result;
}

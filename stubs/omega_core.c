/* Stand-in for the app's Rust core, which can't be had here: a JNI library with only the core's event
 * outbox. Events come from the file named by the environment variable OMEGA_EVENTS, one JSON object
 * a line; each call returns the next whole line not yet returned, or null when none is pending. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static long offset; /* bytes of the event file already returned */

JNIEXPORT jstring JNICALL
Java_pro_normevik_app_OmegaForegroundService_nativePollEvent(JNIEnv *env, jobject self) {
    const char *path = getenv("OMEGA_EVENTS");
    FILE *f = path ? fopen(path, "r") : NULL;
    if (f == NULL) return NULL;
    char *line = NULL;
    size_t cap = 0;
    ssize_t n;
    jstring event = NULL;
    if (fseek(f, offset, SEEK_SET) == 0 && (n = getline(&line, &cap, f)) > 0 && line[n - 1] == '\n') {
        offset += n;
        line[n - 1] = '\0';
        event = (*env)->NewStringUTF(env, line);
    }
    free(line);
    fclose(f);
    return event;
}

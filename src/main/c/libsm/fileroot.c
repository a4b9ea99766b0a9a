/*
 * FilerootFile.initFileroot: the "ls -l -d PATH" line of one path, made in the app's own process
 * so most files need no daemon round trip. The line comes from the daemon's own ls code (included
 * below), so both always write the same format.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

#include "../smd/ls.c"

/* ls.c's directory listing writes through the daemon's reply writer; the library never lists */
void out_line(const char *fmt, ...)
{
}

/* ls.c caches user and group names without locking */
static pthread_mutex_t ls_lock = PTHREAD_MUTEX_INITIALIZER;

static int root_mode(JNIEnv *env)
{
	jclass c = (*env)->FindClass(env, "os/tools/utils/SMDaemon");
	jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "getRootMode", "()Z") : NULL;
	jboolean r = m ? (*env)->CallStaticBooleanMethod(env, c, m) : JNI_FALSE;
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return 1;
	}
	return r;
}

/* a Java String decoded with the default charset, as the daemon's lines are */
static jstring new_string(JNIEnv *env, const char *s)
{
	jsize n = strlen(s);
	jbyteArray bytes = (*env)->NewByteArray(env, n);
	if (bytes == NULL)
		return NULL;
	(*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *)s);
	jclass c = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = c ? (*env)->GetMethodID(env, c, "<init>", "([B)V") : NULL;
	jstring r = init ? (*env)->NewObject(env, c, init, bytes) : NULL;
	(*env)->DeleteLocalRef(env, bytes);
	return r;
}

/*
 * Returns the line, "" when the path does not exist, or null when the app cannot tell (the
 * caller then asks the daemon). In root mode every error gives null, since the root shell may
 * see what the app cannot.
 */
JNIEXPORT jstring JNICALL Java_os_tools_fileroottypes_FilerootFile_initFileroot(JNIEnv *env, jobject self, jstring jpath, jstring unused)
{
	if (jpath == NULL)
		return NULL;
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	if (path == NULL)
		return NULL;
	char *line = NULL;
	pthread_mutex_lock(&ls_lock);
	int err = ls_line(path, base_of(path), 1, &line);
	pthread_mutex_unlock(&ls_lock);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (err == 0) {
		jstring r = new_string(env, line);
		free(line);
		return r;
	}
	if ((err == ENOENT || err == ENOTDIR) && !root_mode(env))
		return (*env)->NewStringUTF(env, "");
	return NULL;
}

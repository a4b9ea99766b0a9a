/*
 * libsm: the app's JNI library. This file holds os.tools.utils.Exec (unix sockets, descriptors,
 * the stream copy loop, chmod), SMDaemon.startnormaldaemon and the licence flag of
 * os.tools.main.launcherActivityReal. Everything is exported under its Java_ name.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <limits.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>

#define SM_LIB_VERSION 3
#define ACCEPT_TIMEOUT_MS 30000
#define COPY_CHUNK 65536

/* ---------------------------------------------------------------- unix sockets */

/*
 * Socket paths live in the app's data folder, which can be longer than sun_path (108 bytes, e.g.
 * under a test host); smd's unix_listen and unix_connect reach such a path through its folder.
 */
#include "../smd/sockaddr.c"

/* copies the Java path into full (fullsize bytes); 0, or -1 when absent or too long */
static int get_path(JNIEnv *env, jstring jpath, char *full, size_t fullsize)
{
	if (jpath == NULL)
		return -1;
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	if (path == NULL)
		return -1;
	int ok = strlen(path) < fullsize;
	if (ok)
		strcpy(full, path);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return ok ? 0 : -1;
}

/* the file each listening socket made here is bound to, for removing it later */
static pthread_mutex_t listeners_lock = PTHREAD_MUTEX_INITIALIZER;
static struct listener { int fd; char *path; } *listeners;
static int nlisteners;

static void remember_listener(int fd, const char *path)
{
	pthread_mutex_lock(&listeners_lock);
	/* an entry for this number is left from a listener closed some other way */
	int i;
	for (i = 0; i < nlisteners && listeners[i].fd != fd; i++)
		;
	if (i == nlisteners) {
		struct listener *l = realloc(listeners, (nlisteners + 1) * sizeof(*l));
		if (l != NULL) {
			listeners = l;
			listeners[nlisteners].path = NULL;
			nlisteners++;
		}
	}
	if (i < nlisteners) {
		free(listeners[i].path);
		listeners[i].fd = fd;
		listeners[i].path = strdup(path);
	}
	pthread_mutex_unlock(&listeners_lock);
}

/* removes the file a listening socket is bound to */
static void unlink_bound(int fd)
{
	pthread_mutex_lock(&listeners_lock);
	for (int i = 0; i < nlisteners; i++) {
		if (listeners[i].fd == fd) {
			if (listeners[i].path != NULL)
				unlink(listeners[i].path);
			free(listeners[i].path);
			listeners[i] = listeners[--nlisteners];
			break;
		}
	}
	pthread_mutex_unlock(&listeners_lock);
}

JNIEXPORT jint JNICALL Java_os_tools_utils_Exec_version(JNIEnv *env, jclass cls)
{
	return SM_LIB_VERSION;
}

/* GUI requests come over the script's gui connection; this old entry has no use left */
JNIEXPORT jint JNICALL Java_os_tools_utils_Exec_openguisocket(JNIEnv *env, jclass cls, jint pid)
{
	return -1;
}

/* A listening socket at path, open to every uid (a root daemon connects to the app's socket). */
JNIEXPORT jint JNICALL Java_os_tools_utils_Exec_openfilesocket(JNIEnv *env, jclass cls, jstring jpath)
{
	char path[PATH_MAX];
	if (get_path(env, jpath, path, sizeof(path)) < 0)
		return -1;
	int fd = unix_listen(path, 16);
	if (fd >= 0)
		remember_listener(fd, path);
	return fd;
}

JNIEXPORT jint JNICALL Java_os_tools_utils_Exec_connectfilesocket(JNIEnv *env, jclass cls, jstring jpath)
{
	char path[PATH_MAX];
	if (get_path(env, jpath, path, sizeof(path)) < 0)
		return -1;
	return unix_connect(path);
}

/*
 * Waits (at most ACCEPT_TIMEOUT_MS) for one connection. flags bit 0: one shot, the listener is
 * closed and its file removed afterwards, also on failure.
 */
JNIEXPORT jint JNICALL Java_os_tools_utils_Exec_acceptfilesocket(JNIEnv *env, jclass cls, jint fd, jint flags)
{
	int conn = -1;
	struct pollfd p = { .fd = fd, .events = POLLIN };
	int r;
	do
		r = poll(&p, 1, ACCEPT_TIMEOUT_MS);
	while (r < 0 && errno == EINTR);
	if (r > 0) {
		do
			conn = accept4(fd, NULL, NULL, SOCK_CLOEXEC);
		while (conn < 0 && errno == EINTR);
	}
	if (flags & 1) {
		unlink_bound(fd);
		close(fd);
	}
	return conn;
}

JNIEXPORT jint JNICALL Java_os_tools_utils_Exec_closefilesocket(JNIEnv *env, jclass cls, jint fd)
{
	unlink_bound(fd);
	return close(fd) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_os_tools_utils_Exec_socketpair(JNIEnv *env, jclass cls, jintArray jfds)
{
	int fds[2];
	if (jfds == NULL || (*env)->GetArrayLength(env, jfds) < 2)
		return -1;
	if (socketpair(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0, fds) < 0)
		return -1;
	jint out[2] = { fds[0], fds[1] };
	(*env)->SetIntArrayRegion(env, jfds, 0, 2, out);
	return 0;
}

/* ---------------------------------------------------------------- java.io.FileDescriptor */

/* the int field is "descriptor" on Android and "fd" on other JVMs */
static jfieldID fd_field(JNIEnv *env)
{
	static jfieldID field;
	if (field == NULL) {
		jclass c = (*env)->FindClass(env, "java/io/FileDescriptor");
		if (c == NULL)
			return NULL;
		field = (*env)->GetFieldID(env, c, "descriptor", "I");
		if (field == NULL) {
			(*env)->ExceptionClear(env);
			field = (*env)->GetFieldID(env, c, "fd", "I");
		}
		(*env)->DeleteLocalRef(env, c);
	}
	return field;
}

JNIEXPORT jobject JNICALL Java_os_tools_utils_Exec_createFd(JNIEnv *env, jclass cls, jint fd)
{
	jfieldID field = fd_field(env);
	if (field == NULL)
		return NULL;
	jclass c = (*env)->FindClass(env, "java/io/FileDescriptor");
	if (c == NULL)
		return NULL;
	jmethodID init = (*env)->GetMethodID(env, c, "<init>", "()V");
	jobject obj = init ? (*env)->NewObject(env, c, init) : NULL;
	if (obj != NULL)
		(*env)->SetIntField(env, obj, field, fd);
	(*env)->DeleteLocalRef(env, c);
	return obj;
}

JNIEXPORT jint JNICALL Java_os_tools_utils_Exec_getFd(JNIEnv *env, jclass cls, jobject jfd)
{
	jfieldID field = fd_field(env);
	if (jfd == NULL || field == NULL)
		return -1;
	return (*env)->GetIntField(env, jfd, field);
}

/* Closes the descriptor and marks the object closed (-1), so a second close does nothing. */
JNIEXPORT jint JNICALL Java_os_tools_utils_Exec_close__Ljava_io_FileDescriptor_2(JNIEnv *env, jclass cls, jobject jfd)
{
	jfieldID field = fd_field(env);
	if (jfd == NULL || field == NULL)
		return -1;
	int fd = (*env)->GetIntField(env, jfd, field);
	if (fd < 0)
		return -1;
	(*env)->SetIntField(env, jfd, field, -1);
	return close(fd) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_os_tools_utils_Exec_close__I(JNIEnv *env, jclass cls, jint fd)
{
	return close(fd) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_os_tools_utils_Exec_chmod(JNIEnv *env, jclass cls, jstring jpath, jint mode)
{
	if (jpath == NULL)
		return EINVAL;
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	if (path == NULL)
		return ENOMEM;
	int r = chmod(path, mode) == 0 ? 0 : errno;
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return r;
}

/* ---------------------------------------------------------------- stream copy */

/*
 * Copies in to out in chunks until in ends (0), reporting each chunk to ps. Before every chunk
 * the browser's cancel flag (Fileroot.isCancelledIO) is asked: a cancel returns 1. A Java
 * exception from any call returns at once (-1) and reaches the caller as thrown.
 */
JNIEXPORT jint JNICALL Java_os_tools_utils_Exec_copyStreams(JNIEnv *env, jclass cls, jobject in, jobject out, jobject ps)
{
	if (in == NULL || out == NULL)
		return -1;
	jclass fileroot = (*env)->FindClass(env, "os/tools/browser/Fileroot");
	if (fileroot == NULL)
		return -1;
	jmethodID cancelled = (*env)->GetStaticMethodID(env, fileroot, "isCancelledIO", "()Z");
	jclass inCls = (*env)->GetObjectClass(env, in);
	jclass outCls = (*env)->GetObjectClass(env, out);
	jmethodID read = cancelled ? (*env)->GetMethodID(env, inCls, "read", "([BII)I") : NULL;
	jmethodID write = read ? (*env)->GetMethodID(env, outCls, "write", "([BII)V") : NULL;
	jmethodID progress = NULL;
	if (write && ps != NULL) {
		jclass psCls = (*env)->GetObjectClass(env, ps);
		progress = (*env)->GetMethodID(env, psCls, "incDataCopied", "(J)V");
	}
	if (write == NULL || (ps != NULL && progress == NULL))
		return -1;
	jbyteArray buf = (*env)->NewByteArray(env, COPY_CHUNK);
	if (buf == NULL)
		return -1;
	jint ret = -1;
	for (;;) {
		jboolean stop = (*env)->CallStaticBooleanMethod(env, fileroot, cancelled);
		if ((*env)->ExceptionCheck(env))
			break;
		if (stop) {
			ret = 1;
			break;
		}
		jint n = (*env)->CallIntMethod(env, in, read, buf, 0, COPY_CHUNK);
		if ((*env)->ExceptionCheck(env))
			break;
		if (n < 0) {
			ret = 0;
			break;
		}
		if (n == 0)
			continue;
		(*env)->CallVoidMethod(env, out, write, buf, 0, n);
		if ((*env)->ExceptionCheck(env))
			break;
		if (progress != NULL) {
			(*env)->CallVoidMethod(env, ps, progress, (jlong)n);
			if ((*env)->ExceptionCheck(env))
				break;
		}
	}
	(*env)->DeleteLocalRef(env, buf);
	return ret;
}

/* ---------------------------------------------------------------- SMDaemon */

/* The daemon is started through a shell (SMDaemon$SMDaemonBase.start); nothing calls this. */
JNIEXPORT jint JNICALL Java_os_tools_utils_SMDaemon_startnormaldaemon(JNIEnv *env, jclass cls, jint pid, jstring name)
{
	return -1;
}

/* ---------------------------------------------------------------- licence flag */

static pthread_mutex_t licence_lock = PTHREAD_MUTEX_INITIALIZER;
static int licence_state = -1;	/* -1 not asked yet, else 0 or 1 */
static jint initialitation_status;

/*
 * Whether the app is licensed: LicenseManager.isLicensed(SManagerApp.getContext()), asked once.
 * The activity argument may be null and is not used.
 */
JNIEXPORT jboolean JNICALL Java_os_tools_main_launcherActivityReal_isInited(JNIEnv *env, jclass cls, jobject activity)
{
	pthread_mutex_lock(&licence_lock);
	int state = licence_state;
	pthread_mutex_unlock(&licence_lock);
	if (state >= 0)
		return state ? JNI_TRUE : JNI_FALSE;

	jclass app = (*env)->FindClass(env, "os/tools/main/SManagerApp");
	jmethodID getContext = app ? (*env)->GetStaticMethodID(env, app, "getContext", "()Landroid/content/Context;") : NULL;
	jobject ctx = getContext ? (*env)->CallStaticObjectMethod(env, app, getContext) : NULL;
	if ((*env)->ExceptionCheck(env) || ctx == NULL) {
		/* no application yet: unlicensed for now, asked again later */
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	jclass lm = (*env)->FindClass(env, "os/tools/scriptmanager/LicenseManager");
	jmethodID isLicensed = lm ? (*env)->GetStaticMethodID(env, lm, "isLicensed", "(Landroid/content/Context;)Z") : NULL;
	jboolean licensed = isLicensed ? (*env)->CallStaticBooleanMethod(env, lm, isLicensed, ctx) : JNI_FALSE;
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	pthread_mutex_lock(&licence_lock);
	licence_state = licensed ? 1 : 0;
	pthread_mutex_unlock(&licence_lock);
	return licensed;
}

JNIEXPORT void JNICALL Java_os_tools_main_launcherActivityReal_setInitialitation(JNIEnv *env, jclass cls, jint status)
{
	pthread_mutex_lock(&licence_lock);
	initialitation_status = status;
	pthread_mutex_unlock(&licence_lock);
}

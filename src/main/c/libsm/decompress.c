/*
 * GZipInputStreamNative and BZip2InputStreamNative (os.tools.fileroottypes.randominputstream):
 * gzip (zlib) and bzip2 (libbz2) decoders reading their compressed input from a Java
 * RandomInputStream. Java holds a decoder by its index in a table, never by a pointer.
 */
#include <bzlib.h>
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

#define IN_CHUNK 65536
#define OUT_CHUNK 65536

enum kind { GZIP, BZIP2 };

struct decoder {
	enum kind kind;
	jobject input;		/* global ref to the RandomInputStream */
	jbyteArray jbuf;	/* global ref, the Java side of in */
	unsigned char in[IN_CHUNK];
	unsigned char out[OUT_CHUNK];
	unsigned avail;		/* unread bytes at in[pos] */
	unsigned pos;
	int input_end;		/* the compressed input is exhausted */
	int end;		/* the last member has been decoded */
	z_stream z;
	bz_stream bz;
};

static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static struct decoder **table;
static int table_size;

static struct decoder *get(jint id)
{
	pthread_mutex_lock(&table_lock);
	struct decoder *d = id >= 0 && id < table_size ? table[id] : NULL;
	pthread_mutex_unlock(&table_lock);
	return d;
}

static void throw_io(JNIEnv *env, const char *msg)
{
	if ((*env)->ExceptionCheck(env))
		return;
	jclass c = (*env)->FindClass(env, "java/io/IOException");
	if (c)
		(*env)->ThrowNew(env, c, msg);
}

static int decoder_start(struct decoder *d)
{
	if (d->kind == GZIP) {
		memset(&d->z, 0, sizeof(d->z));
		/* 32: accept a gzip or a zlib header */
		return inflateInit2(&d->z, 15 + 32) == Z_OK ? 0 : -1;
	}
	memset(&d->bz, 0, sizeof(d->bz));
	return BZ2_bzDecompressInit(&d->bz, 0, 0) == BZ_OK ? 0 : -1;
}

static void decoder_end(struct decoder *d)
{
	if (d->kind == GZIP)
		inflateEnd(&d->z);
	else
		BZ2_bzDecompressEnd(&d->bz);
}

/* Reads more compressed input from Java. 0 ok, 1 end of input, -1 Java exception. */
static int refill(JNIEnv *env, struct decoder *d)
{
	jclass c = (*env)->GetObjectClass(env, d->input);
	jmethodID readId = (*env)->GetMethodID(env, c, "read", "([BII)I");
	(*env)->DeleteLocalRef(env, c);
	if (readId == NULL)
		return -1;
	jint n = (*env)->CallIntMethod(env, d->input, readId, d->jbuf, 0, IN_CHUNK);
	if ((*env)->ExceptionCheck(env))
		return -1;
	if (n <= 0) {
		d->input_end = 1;
		return 1;
	}
	(*env)->GetByteArrayRegion(env, d->jbuf, 0, n, (jbyte *)d->in);
	d->pos = 0;
	d->avail = n;
	return 0;
}

/*
 * After the end of one member: another member follows only if the next bytes open one (gzip
 * 1f 8b, bzip2 "BZh"); anything else, such as padding, ends the stream.
 */
static int next_member(JNIEnv *env, struct decoder *d)
{
	if (d->avail == 0 && !d->input_end && refill(env, d) < 0)
		return -1;
	int more;
	if (d->avail == 0)
		more = 0;
	else if (d->kind == GZIP)
		more = d->in[d->pos] == 0x1f && (d->avail < 2 || d->in[d->pos + 1] == 0x8b);
	else
		more = d->in[d->pos] == 'B' && (d->avail < 2 || d->in[d->pos + 1] == 'Z');
	if (!more) {
		d->end = 1;
		return 0;
	}
	decoder_end(d);
	if (decoder_start(d) < 0) {
		throw_io(env, "decoder restart failed");
		return -1;
	}
	return 0;
}

/*
 * Decodes up to len bytes into d->out. Returns the count (0 only at the end), or -1 with a Java
 * exception pending.
 */
static int decode(JNIEnv *env, struct decoder *d, unsigned len)
{
	if (len > OUT_CHUNK)
		len = OUT_CHUNK;
	unsigned produced = 0;
	while (produced == 0 && !d->end) {
		if (d->avail == 0 && !d->input_end && refill(env, d) < 0)
			return -1;
		unsigned before = d->avail;
		int member_end, error;
		if (d->kind == GZIP) {
			d->z.next_in = d->in + d->pos;
			d->z.avail_in = d->avail;
			d->z.next_out = d->out;
			d->z.avail_out = len;
			int r = inflate(&d->z, Z_NO_FLUSH);
			produced = len - d->z.avail_out;
			d->avail = d->z.avail_in;
			member_end = r == Z_STREAM_END;
			error = r != Z_OK && r != Z_STREAM_END && r != Z_BUF_ERROR;
		} else {
			d->bz.next_in = (char *)d->in + d->pos;
			d->bz.avail_in = d->avail;
			d->bz.next_out = (char *)d->out;
			d->bz.avail_out = len;
			int r = BZ2_bzDecompress(&d->bz);
			produced = len - d->bz.avail_out;
			d->avail = d->bz.avail_in;
			member_end = r == BZ_STREAM_END;
			error = r != BZ_OK && r != BZ_STREAM_END;
		}
		d->pos += before - d->avail;
		if (error) {
			throw_io(env, d->kind == GZIP ? "corrupt gzip data" : "corrupt bzip2 data");
			return -1;
		}
		if (member_end) {
			if (next_member(env, d) < 0)
				return -1;
		} else if (produced == 0 && d->avail == 0 && d->input_end) {
			throw_io(env, "unexpected end of compressed data");
			return -1;
		}
	}
	return produced;
}

static void decoder_free(JNIEnv *env, struct decoder *d)
{
	decoder_end(d);
	(*env)->DeleteGlobalRef(env, d->jbuf);
	(*env)->DeleteGlobalRef(env, d->input);
	free(d);
}

static jint dec_init(JNIEnv *env, jobject input, enum kind kind)
{
	struct decoder *d = calloc(1, sizeof(*d));
	if (d == NULL) {
		throw_io(env, "out of memory");
		return -1;
	}
	d->kind = kind;
	jbyteArray jbuf = (*env)->NewByteArray(env, IN_CHUNK);
	if (jbuf == NULL || decoder_start(d) < 0) {
		free(d);
		throw_io(env, "decoder init failed");
		return -1;
	}
	d->jbuf = (*env)->NewGlobalRef(env, jbuf);
	d->input = (*env)->NewGlobalRef(env, input);
	(*env)->DeleteLocalRef(env, jbuf);

	pthread_mutex_lock(&table_lock);
	int id;
	for (id = 0; id < table_size && table[id] != NULL; id++)
		;
	if (id == table_size) {
		struct decoder **t = realloc(table, (table_size + 16) * sizeof(*t));
		if (t != NULL) {
			memset(t + table_size, 0, 16 * sizeof(*t));
			table = t;
			table_size += 16;
		}
	}
	if (id < table_size)
		table[id] = d;
	else
		id = -1;
	pthread_mutex_unlock(&table_lock);
	if (id < 0) {
		decoder_free(env, d);
		throw_io(env, "out of memory");
	}
	return id;
}

static jint dec_read(JNIEnv *env, jint id, jbyteArray buffer, jint offset, jint count)
{
	struct decoder *d = get(id);
	if (d == NULL) {
		throw_io(env, "closed");
		return -1;
	}
	if (count <= 0)
		return 0;
	int n = decode(env, d, count);
	if (n <= 0)
		return -1;
	(*env)->SetByteArrayRegion(env, buffer, offset, n, (jbyte *)d->out);
	return n;
}

static jlong dec_skip(JNIEnv *env, jint id, jlong count)
{
	struct decoder *d = get(id);
	if (d == NULL) {
		throw_io(env, "closed");
		return 0;
	}
	jlong done = 0;
	while (done < count) {
		jlong want = count - done;
		int n = decode(env, d, want > OUT_CHUNK ? OUT_CHUNK : (unsigned)want);
		if (n <= 0)
			break;
		done += n;
	}
	return done;
}

/* Back to the start: the input is sought to 0 and decoding begins anew. */
static void dec_reset(JNIEnv *env, jint id)
{
	struct decoder *d = get(id);
	if (d == NULL) {
		throw_io(env, "closed");
		return;
	}
	jclass c = (*env)->GetObjectClass(env, d->input);
	jmethodID seek = (*env)->GetMethodID(env, c, "seek", "(J)V");
	(*env)->DeleteLocalRef(env, c);
	if (seek == NULL)
		return;
	(*env)->CallVoidMethod(env, d->input, seek, (jlong)0);
	if ((*env)->ExceptionCheck(env))
		return;
	decoder_end(d);
	d->avail = d->pos = 0;
	d->input_end = d->end = 0;
	if (decoder_start(d) < 0)
		throw_io(env, "decoder restart failed");
}

static void dec_release(JNIEnv *env, jint id)
{
	pthread_mutex_lock(&table_lock);
	struct decoder *d = id >= 0 && id < table_size ? table[id] : NULL;
	if (d != NULL)
		table[id] = NULL;
	pthread_mutex_unlock(&table_lock);
	if (d == NULL)
		return;
	decoder_free(env, d);
}

#define EXPORTS(CLASS, KIND) \
JNIEXPORT jint JNICALL Java_os_tools_fileroottypes_randominputstream_##CLASS##_init(JNIEnv *env, jclass cls, jobject input) \
{ \
	return dec_init(env, input, KIND); \
} \
JNIEXPORT jint JNICALL Java_os_tools_fileroottypes_randominputstream_##CLASS##_read(JNIEnv *env, jclass cls, jint id, jbyteArray buffer, jint offset, jint count) \
{ \
	return dec_read(env, id, buffer, offset, count); \
} \
JNIEXPORT jlong JNICALL Java_os_tools_fileroottypes_randominputstream_##CLASS##_skip(JNIEnv *env, jclass cls, jint id, jlong count) \
{ \
	return dec_skip(env, id, count); \
} \
JNIEXPORT void JNICALL Java_os_tools_fileroottypes_randominputstream_##CLASS##_reset(JNIEnv *env, jclass cls, jint id) \
{ \
	dec_reset(env, id); \
} \
JNIEXPORT void JNICALL Java_os_tools_fileroottypes_randominputstream_##CLASS##_finalize(JNIEnv *env, jclass cls, jint id) \
{ \
	dec_release(env, id); \
}

EXPORTS(GZipInputStreamNative, GZIP)
EXPORTS(BZip2InputStreamNative, BZIP2)

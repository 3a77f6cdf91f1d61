/*
 * JNI glue between papi.j.PAPI_J and the PAPI C library.
 */
#include <pthread.h>
#include <papi.h>
#include "papi_j_PAPI_J.h"

#define J(name) Java_papi_j_PAPI_1J_PAPI_1##name

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID id = (*env)->GetFieldID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	return id;
}

static void set_int(JNIEnv *env, jobject obj, const char *name, jint value)
{
	(*env)->SetIntField(env, obj, field(env, obj, name, "I"), value);
}

static int handle(JNIEnv *env, jobject set)
{
	return (*env)->GetIntField(env, set, field(env, set, "set", "I"));
}

/* PAPI_read and PAPI_stop write the counts straight into the Java array. */
static int counts(JNIEnv *env, jobject set, jlongArray values, int (*call)(int, long long *))
{
	jlong *v = (*env)->GetLongArrayElements(env, values, NULL);
	int ret = call(handle(env, set), (long long *) v);
	(*env)->ReleaseLongArrayElements(env, values, v, 0);
	return ret;
}

/* CacheMonitor.init calls PAPI_thread_init without PAPI_library_init, so the library is set up here. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	PAPI_library_init(PAPI_VER_CURRENT);
	return JNI_VERSION_1_8;
}

JNIEXPORT jint JNICALL J(library_1init)(JNIEnv *env, jclass cls)
{
	int ret = PAPI_library_init(PAPI_VER_CURRENT);
	return ret == PAPI_VER_CURRENT ? PAPI_OK : ret;
}

JNIEXPORT jint JNICALL J(thread_1init)(JNIEnv *env, jclass cls)
{
	return PAPI_thread_init((unsigned long (*)(void)) pthread_self);
}

JNIEXPORT jint JNICALL J(create_1eventset)(JNIEnv *env, jclass cls, jobject set)
{
	int s = handle(env, set);
	int ret = PAPI_create_eventset(&s);
	set_int(env, set, "set", s);
	return ret;
}

JNIEXPORT jint JNICALL J(add_1event)(JNIEnv *env, jclass cls, jobject set, jint event)
{
	return PAPI_add_event(handle(env, set), event);
}

JNIEXPORT jint JNICALL J(remove_1event)(JNIEnv *env, jclass cls, jobject set, jint event)
{
	return PAPI_remove_event(handle(env, set), event);
}

JNIEXPORT jint JNICALL J(start)(JNIEnv *env, jclass cls, jobject set)
{
	return PAPI_start(handle(env, set));
}

JNIEXPORT jint JNICALL J(reset)(JNIEnv *env, jclass cls, jobject set)
{
	return PAPI_reset(handle(env, set));
}

JNIEXPORT jint JNICALL J(read)(JNIEnv *env, jclass cls, jobject set, jlongArray values)
{
	return counts(env, set, values, PAPI_read);
}

JNIEXPORT jint JNICALL J(stop)(JNIEnv *env, jclass cls, jobject set, jlongArray values)
{
	return counts(env, set, values, PAPI_stop);
}

/* The C library destroys only an empty set, so the set is emptied first. */
JNIEXPORT jint JNICALL J(destroy_1eventset)(JNIEnv *env, jclass cls, jobject set)
{
	int s = handle(env, set);
	int ret = PAPI_cleanup_eventset(s);
	if (ret == PAPI_OK)
		ret = PAPI_destroy_eventset(&s);
	set_int(env, set, "set", s);
	return ret;
}

JNIEXPORT void JNICALL J(shutdown)(JNIEnv *env, jclass cls)
{
	PAPI_shutdown();
}

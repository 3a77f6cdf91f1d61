/*
 * JNI glue between papi.j.PAPI_J and the PAPI C library.
 */
#include <pthread.h>
#include <stdio.h>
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

static void set_string(JNIEnv *env, jobject obj, const char *name, const char *value)
{
	(*env)->SetObjectField(env, obj, field(env, obj, name, "Ljava/lang/String;"), (*env)->NewStringUTF(env, value));
}

static void set_ints(JNIEnv *env, jobject obj, const char *name, const int *values, int n)
{
	jintArray array = (*env)->NewIntArray(env, n);
	(*env)->SetIntArrayRegion(env, array, 0, n, values);
	(*env)->SetObjectField(env, obj, field(env, obj, name, "[I"), array);
}

static jobject new_object(JNIEnv *env, jclass cls)
{
	return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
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

JNIEXPORT jint JNICALL J(get_1event_1info)(JNIEnv *env, jclass cls, jint event, jobject info)
{
	PAPI_event_info_t e;
	int ret = PAPI_get_event_info(event, &e);
	if (ret != PAPI_OK)
		return ret;
	set_int(env, info, "event_code", e.event_code);
	set_int(env, info, "event_type", e.event_type);
	set_int(env, info, "count", e.count);
	set_string(env, info, "symbol", e.symbol);
	set_string(env, info, "short_descr", e.short_descr);
	set_string(env, info, "long_descr", e.long_descr);
	set_string(env, info, "derived", e.derived);
	set_string(env, info, "postfix", e.postfix);
	set_string(env, info, "note", e.note);
	set_ints(env, info, "code", (const int *) e.code, e.count);
	jobjectArray names = (*env)->NewObjectArray(env, e.count, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (unsigned int i = 0; i < e.count; i++)
		(*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, e.name[i]));
	(*env)->SetObjectField(env, info, field(env, info, "name", "[Ljava/lang/String;"), names);
	return ret;
}

/* Fills a level's tlb or cache array, leaving out the C array's empty slots. */
static void set_entries(JNIEnv *env, jobject level, const char *name, const char *cls_name,
		const int *entries, const char **fields, int ints)
{
	char sig[64];
	jclass cls = (*env)->FindClass(env, cls_name);
	int n = 0;
	for (int i = 0; i < PAPI_MH_MAX_LEVELS; i++)
		n += entries[i * ints] != PAPI_MH_TYPE_EMPTY;
	jobjectArray array = (*env)->NewObjectArray(env, n, cls, NULL);
	for (int i = 0, j = 0; i < PAPI_MH_MAX_LEVELS; i++, entries += ints) {
		if (entries[0] == PAPI_MH_TYPE_EMPTY)
			continue;
		jobject entry = new_object(env, cls);
		for (int k = 0; k < ints; k++)
			set_int(env, entry, fields[k], entries[k]);
		(*env)->SetObjectArrayElement(env, array, j++, entry);
		(*env)->DeleteLocalRef(env, entry);
	}
	snprintf(sig, sizeof sig, "[L%s;", cls_name);
	(*env)->SetObjectField(env, level, field(env, level, name, sig), array);
}

/* PAPI_mh_tlb_info_t and PAPI_mh_cache_info_t hold only ints, in the order these names give. */
static const char *tlb_fields[] = {"type", "num_entries", "page_size", "associativity"};
static const char *cache_fields[] = {"type", "size", "line_size", "num_lines", "associativity"};

JNIEXPORT jobject JNICALL J(get_1hardware_1info)(JNIEnv *env, jclass cls)
{
	const PAPI_hw_info_t *h = PAPI_get_hardware_info();
	if (h == NULL)
		return NULL;
	jobject hw = new_object(env, (*env)->FindClass(env, "papi/j/PAPI_J$PAPI_hw_info_t"));
	set_int(env, hw, "ncpu", h->ncpu);
	set_int(env, hw, "threads", h->threads);
	set_int(env, hw, "cores", h->cores);
	set_int(env, hw, "sockets", h->sockets);
	set_int(env, hw, "nnodes", h->nnodes);
	set_int(env, hw, "totalcpus", h->totalcpus);
	set_int(env, hw, "vendor", h->vendor);
	set_string(env, hw, "vendor_string", h->vendor_string);
	set_int(env, hw, "model", h->model);
	set_string(env, hw, "model_string", h->model_string);
	(*env)->SetFloatField(env, hw, field(env, hw, "revision", "F"), h->revision);
	set_int(env, hw, "cpuid_family", h->cpuid_family);
	set_int(env, hw, "cpuid_model", h->cpuid_model);
	set_int(env, hw, "cpuid_stepping", h->cpuid_stepping);
	/* papi.h leaves the legacy mhz and clock_mhz at 0; cpu_max_mhz took their place. */
	(*env)->SetFloatField(env, hw, field(env, hw, "mhz", "F"), h->cpu_max_mhz);
	set_int(env, hw, "clock_mhz", h->cpu_max_mhz);

	jobject mh = new_object(env, (*env)->FindClass(env, "papi/j/PAPI_J$PAPI_mh_info_t"));
	int levels = h->mem_hierarchy.levels;
	set_int(env, mh, "levels", levels);
	jclass level_cls = (*env)->FindClass(env, "papi/j/PAPI_J$PAPI_mh_level_t");
	jobjectArray level_array = (*env)->NewObjectArray(env, levels, level_cls, NULL);
	for (int i = 0; i < levels; i++) {
		const PAPI_mh_level_t *l = &h->mem_hierarchy.level[i];
		jobject level = new_object(env, level_cls);
		set_entries(env, level, "tlb", "papi/j/PAPI_J$PAPI_mh_tlb_info_t", (const int *) l->tlb, tlb_fields, 4);
		set_entries(env, level, "cache", "papi/j/PAPI_J$PAPI_mh_cache_info_t", (const int *) l->cache, cache_fields, 5);
		(*env)->SetObjectArrayElement(env, level_array, i, level);
	}
	(*env)->SetObjectField(env, mh, field(env, mh, "level", "[Lpapi/j/PAPI_J$PAPI_mh_level_t;"), level_array);
	(*env)->SetObjectField(env, hw, field(env, hw, "mem_hierarchy", "Lpapi/j/PAPI_J$PAPI_mh_info_t;"), mh);
	return hw;
}

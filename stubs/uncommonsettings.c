/*
 * Stand-in for the native library "uncommonsettings", which drives the panel's hardware on a device.
 * This plain stand-in panel keeps its values in memory for the life of the process: one per setting
 * name, and one per (name, port) for per-port values. A value never set reads 0, the panel's default.
 * It has 3 ports of type "HDMI" and none of any other type.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define CLASS(method) Java_com_norletor_uncommonsettings_service_IUncommonSettingsServiceImpl_##method

struct value {
  char *name;
  int perPort;
  int port;
  int value;
  struct value *next;
};

static struct value *values;

/* The stored value of name (on port, for a per-port one), made when create is set; NULL if none. */
static struct value *find(JNIEnv *env, jstring name, int perPort, int port, int create) {
  if (name == NULL) {
    return NULL;
  }
  const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
  struct value *v = values;
  while (v != NULL && (strcmp(v->name, chars) != 0 || v->perPort != perPort || v->port != port)) {
    v = v->next;
  }
  if (v == NULL && create) {
    v = calloc(1, sizeof(*v));
    v->name = strdup(chars);
    v->perPort = perPort;
    v->port = port;
    v->next = values;
    values = v;
  }
  (*env)->ReleaseStringUTFChars(env, name, chars);
  return v;
}

/* Brings name back to the default: on port, or on every port when port is -1. */
static jint reset(JNIEnv *env, jstring name, int perPort, int port) {
  if (name == NULL) {
    return 0;
  }
  const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
  for (struct value *v = values; v != NULL; v = v->next) {
    if (strcmp(v->name, chars) == 0 && v->perPort == perPort && (port == -1 || v->port == port)) {
      v->value = 0;
    }
  }
  (*env)->ReleaseStringUTFChars(env, name, chars);
  return 0;
}

JNIEXPORT jint JNICALL CLASS(openNative)(JNIEnv *env, jclass clazz) {
  return 0;
}

JNIEXPORT void JNICALL CLASS(closeNative)(JNIEnv *env, jclass clazz) {
  /* The stand-in panel holds no hardware, so ending the session frees nothing; the values stay. */
}

JNIEXPORT jint JNICALL CLASS(getValueNative)(JNIEnv *env, jclass clazz, jstring name) {
  struct value *v = find(env, name, 0, 0, 0);
  return v != NULL ? v->value : 0;
}

JNIEXPORT void JNICALL CLASS(setValueNative)(JNIEnv *env, jclass clazz, jstring name, jint value) {
  struct value *v = find(env, name, 0, 0, 1);
  if (v != NULL) {
    v->value = value;
  }
}

JNIEXPORT jint JNICALL CLASS(getPerPortValueNative)(JNIEnv *env, jclass clazz, jstring name, jint port) {
  struct value *v = find(env, name, 1, port, 0);
  return v != NULL ? v->value : 0;
}

JNIEXPORT void JNICALL CLASS(setPerPortValueNative)(JNIEnv *env, jclass clazz, jstring name, jint port,
                                                    jint value) {
  struct value *v = find(env, name, 1, port, 1);
  if (v != NULL) {
    v->value = value;
  }
}

JNIEXPORT jint JNICALL CLASS(resetValueNative)(JNIEnv *env, jclass clazz, jstring name) {
  return reset(env, name, 0, 0);
}

JNIEXPORT jint JNICALL CLASS(resetPerPortValueNative)(JNIEnv *env, jclass clazz, jstring name, jint port) {
  return reset(env, name, 1, port);
}

JNIEXPORT jint JNICALL CLASS(getPortCountNative)(JNIEnv *env, jclass clazz, jstring type) {
  if (type == NULL) {
    return 0;
  }
  const char *chars = (*env)->GetStringUTFChars(env, type, NULL);
  jint count = strcmp(chars, "HDMI") == 0 ? 3 : 0;
  (*env)->ReleaseStringUTFChars(env, type, chars);
  return count;
}

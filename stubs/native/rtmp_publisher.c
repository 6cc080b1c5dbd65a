/*
 * Stand-in for the native RTMP publisher library librtmp-publisher-lib.so behind
 * com.naver.vapp.broadcast.publisher.RTMPPublisher and RTMPListener.Destroy.
 * Start opens a plain TCP connection to the rtmp:// URL's host and port (1935 by default), with
 * no RTMP handshake; PushBuffer counts the audio and video bytes, and the estimated bandwidth is
 * those bytes over the span of their timestamps (ms). Events go to RTMPListener's static methods
 * on the calling thread.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

typedef struct Session {
	int serial, fd, bitrate;
	jweak publisher;
	long long bytes, firstTs, lastTs;
	struct Session *next;
} Session;

static Session *sessions;
static int lastSerial;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jclass listener;
static jmethodID onInfo, onError, onStart, onStop;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
	jclass c = (*env)->FindClass(env, "com/naver/vapp/broadcast/publisher/RTMPListener");
	if (c == NULL) return JNI_ERR;
	listener = (*env)->NewGlobalRef(env, c);
	onInfo = (*env)->GetStaticMethodID(env, c, "onInfo", "(III)V");
	onError = (*env)->GetStaticMethodID(env, c, "onError", "(II)V");
	onStart = (*env)->GetStaticMethodID(env, c, "onStart", "(I)V");
	onStop = (*env)->GetStaticMethodID(env, c, "onStop", "(I)V");
	return JNI_VERSION_1_6;
}

static long long nowMs(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static int intField(JNIEnv *env, jobject options, const char *name) {
	jclass c = (*env)->GetObjectClass(env, options);
	return (*env)->GetIntField(env, options, (*env)->GetFieldID(env, c, name, "I"));
}

/* Locks the session list and gives the publisher's latest session, or NULL. */
static Session *find(JNIEnv *env, jobject publisher) {
	Session *s;
	pthread_mutex_lock(&lock);
	for (s = sessions; s != NULL; s = s->next)
		if ((*env)->IsSameObject(env, s->publisher, publisher)) break;
	return s;
}

/* Connects to rtmp://host[:port]/..., giving the socket or -1. */
static int connectTo(const char *url, int timeoutMs) {
	char host[256], port[8] = "1935";
	if (strncmp(url, "rtmp://", 7) != 0) return -1;
	const char *p = url + 7, *end = p + strcspn(p, ":/");
	if (end == p || end - p >= (long) sizeof host) return -1;
	memcpy(host, p, end - p);
	host[end - p] = 0;
	if (*end == ':') snprintf(port, sizeof port, "%.*s", (int) strcspn(end + 1, "/"), end + 1);
	struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *ai;
	if (getaddrinfo(host, port, &hints, &ai) != 0) return -1;
	int fd = socket(ai->ai_family, SOCK_STREAM, 0);
	struct timeval tv = { timeoutMs / 1000, timeoutMs % 1000 * 1000 };
	if (fd >= 0 && (setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv) != 0
			|| connect(fd, ai->ai_addr, ai->ai_addrlen) != 0)) {
		close(fd);
		fd = -1;
	}
	freeaddrinfo(ai);
	return fd;
}

JNIEXPORT void JNICALL Java_com_naver_vapp_broadcast_publisher_RTMPPublisher_Start(JNIEnv *env, jobject thiz,
		jobject options, jstring url, jstring streamName, jstring reconnectDomain, jbyteArray clientBW2,
		jbyteArray lastKnownBW) {
	long long start = nowMs();
	Session *s = calloc(1, sizeof *s);
	s->publisher = (*env)->NewWeakGlobalRef(env, thiz);
	s->bitrate = intField(env, options, "v_bitrate");
	s->serial = __atomic_add_fetch(&lastSerial, 1, __ATOMIC_SEQ_CST);
	(*env)->CallStaticVoidMethod(env, listener, onInfo, s->serial, 0 /* RTMP_INFO_CONNECTING */, 0);
	const char *u = (*env)->GetStringUTFChars(env, url, NULL);
	s->fd = connectTo(u, intField(env, options, "p_sendTimeoutMS"));
	(*env)->ReleaseStringUTFChars(env, url, u);
	pthread_mutex_lock(&lock);
	s->next = sessions;
	sessions = s;
	pthread_mutex_unlock(&lock);
	if (s->fd < 0) {
		(*env)->CallStaticVoidMethod(env, listener, onError, s->serial, 0 /* RTMP_ERROR_FAILED_CONNECT */);
		return;
	}
	(*env)->CallStaticVoidMethod(env, listener, onInfo, s->serial, 1 /* RTMP_INFO_CONNECTED */,
			(jint) (nowMs() - start));
	(*env)->CallStaticVoidMethod(env, listener, onStart, s->serial);
}

JNIEXPORT void JNICALL Java_com_naver_vapp_broadcast_publisher_RTMPPublisher_PushBuffer(JNIEnv *env, jobject thiz,
		jint type, jobject buff, jint buffSize, jlong timestamp, jboolean typeVideoConfig) {
	Session *s = find(env, thiz);
	if (s != NULL && s->fd >= 0 && (type == 0x8 || type == 0x9)) {
		if (s->bytes == 0) s->firstTs = timestamp;
		s->bytes += buffSize;
		s->lastTs = timestamp;
	}
	pthread_mutex_unlock(&lock);
}

/* Drops what was pushed; until more comes, the estimate is the configured video bitrate. */
JNIEXPORT void JNICALL Java_com_naver_vapp_broadcast_publisher_RTMPPublisher_EmptyBuffer(JNIEnv *env, jobject thiz) {
	Session *s = find(env, thiz);
	if (s != NULL) s->bytes = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_naver_vapp_broadcast_publisher_RTMPPublisher_GetEstimatedBandwidthKbps(JNIEnv *env,
		jobject thiz) {
	Session *s = find(env, thiz);
	jint kbps = 0;
	if (s != NULL && s->bytes > 0 && s->lastTs > s->firstTs) kbps = (jint) (s->bytes * 8 / (s->lastTs - s->firstTs));
	else if (s != NULL) kbps = s->bitrate / 1000;
	pthread_mutex_unlock(&lock);
	return kbps;
}

JNIEXPORT void JNICALL Java_com_naver_vapp_broadcast_publisher_RTMPPublisher_Stop(JNIEnv *env, jobject thiz) {
	Session *s = find(env, thiz);
	int serial = 0;
	if (s != NULL) {
		if (s->fd >= 0) close(s->fd);
		s->fd = -1;
		serial = s->serial;
	}
	pthread_mutex_unlock(&lock);
	if (serial != 0) (*env)->CallStaticVoidMethod(env, listener, onStop, serial);
}

JNIEXPORT void JNICALL Java_com_naver_vapp_broadcast_publisher_RTMPListener_Destroy(JNIEnv *env, jclass clazz,
		jint reqSerial) {
	pthread_mutex_lock(&lock);
	for (Session **p = &sessions; *p != NULL; p = &(*p)->next) {
		if ((*p)->serial != reqSerial) continue;
		Session *s = *p;
		*p = s->next;
		if (s->fd >= 0) close(s->fd);
		(*env)->DeleteWeakGlobalRef(env, s->publisher);
		free(s);
		break;
	}
	pthread_mutex_unlock(&lock);
}

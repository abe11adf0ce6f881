/* Stand-in for the native engine: libm4dplayer. The maker's player engine is not rebuilt; this plain
 * replacement answers the natives the Java code calls and calls the engine's Java callbacks.
 *
 * Start (Util.runPlayer("")): M4DPlayerRender.setNativePointers(1, 1, 2) and
 * playerInstanceInitialized(), then the first .asx of Data/Media Sequences by name (other than
 * M4DNoPlanning.asx, else that one) is read: each <ref href="..."/> is one zone, handed to
 * M4DPlayerRender.addSource(zone, 0, slide width, slide height, zone), and the item is started with
 * M4DPlayerRender.play(""), each source's play() then running on a thread of its own. The sequence
 * plays as one item of index 0.
 * Handles are small ints: player 1, item status 1 (current) and 2 (pending), zones 1..n. */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#define RENDER "com/almevel/m4dplayer/M4DPlayerRender"
#define UTIL "com/almevel/m4dplayer/util/Util"
#define ENUM(e) "com/almevel/m4dplayer/Constants$" e
#define MAXZ 32
#define PLEN 4096
#define DURATION 10000
#define LOADING 1
#define RUNNING 5
#define COMPLETE 7
#define BLACK ((jint)0xFF000000)

typedef struct {
	const char *type;   /* a Constants$EMediaType name */
	int status, external, labelDrawn;
	char path[PLEN];
	char *text;         /* a text zone's label */
	jobject source;     /* its JRenderSource (global reference) */
} zone_t;

static const char *STATUS[] = { "None", "Loading", "Ready", "Delayed", "Starting", "Running", "Transition", "Complete" };
static const char *TYPES[][2] = { { "png", "Image" }, { "jpg", "Image" }, { "jpeg", "Image" }, { "bmp", "Image" },
		{ "gif", "Image" }, { "mp4", "Video" }, { "mkv", "Video" }, { "avi", "Video" }, { "mov", "Video" },
		{ "mp3", "Audio" }, { "wav", "Audio" }, { "ogg", "Audio" }, { "txt", "Text" } };

static zone_t zones[MAXZ], noZone = { "UnknownMedia" };
static int nzones, newItem, rendered, slideW, slideH, handles;
static jlong startTick, transitionTick;
static JavaVM *vm;
static char sequence[PLEN];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER, renderLock = PTHREAD_MUTEX_INITIALIZER,
		bannerLock = PTHREAD_MUTEX_INITIALIZER;

static jlong now(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return (jlong)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static char *slurp(const char *path) {
	FILE *f = fopen(path, "rb");
	long n = 0;
	char *b;
	if (f && fseek(f, 0, SEEK_END) == 0 && (n = ftell(f)) < 0) n = 0;
	b = calloc(1, n + 1);
	if (f) {
		fseek(f, 0, SEEK_SET);
		b[fread(b, 1, n, f)] = 0;
		fclose(f);
	}
	return b;
}

static void say(JNIEnv *env, const char *level, const char *func, const char *fmt, ...) {
	char msg[PLEN + 256];
	va_list a;
	jclass c = (*env)->FindClass(env, "com/almevel/m4dplayer/util/LogUtil");
	va_start(a, fmt);
	vsnprintf(msg, sizeof msg, fmt, a);
	va_end(a);
	(*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, level, "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"),
			(*env)->NewStringUTF(env, "M4DPlayer"), (*env)->NewStringUTF(env, func), (*env)->NewStringUTF(env, msg));
}

static void callStatic(JNIEnv *env, const char *cls, const char *name, const char *sig, ...) {
	va_list a;
	jclass c = (*env)->FindClass(env, cls);
	va_start(a, sig);
	(*env)->CallStaticVoidMethodV(env, c, (*env)->GetStaticMethodID(env, c, name, sig), a);
	va_end(a);
}

static void callVoid(JNIEnv *env, jobject o, const char *name, const char *sig, const jvalue *args) {
	(*env)->CallVoidMethodA(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig), args);
}

static jobject enumValue(JNIEnv *env, const char *cls, const char *name) {
	char sig[256];
	jclass c = (*env)->FindClass(env, cls);
	snprintf(sig, sizeof sig, "L%s;", cls);
	return (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, name, sig));
}

/* A String answer of Util, such as one of its folders. */
static void utilPath(JNIEnv *env, const char *method, char *out) {
	jclass c = (*env)->FindClass(env, UTIL);
	jstring s = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, method, "()Ljava/lang/String;"));
	const char *u = (*env)->GetStringUTFChars(env, s, 0);
	snprintf(out, PLEN, "%s", u);
	(*env)->ReleaseStringUTFChars(env, s, u);
}

static int handle(JNIEnv *env, jobject o) {
	return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "mNativePointer", "I"));
}

static zone_t *zone(JNIEnv *env, jobject thiz) {
	int h = handle(env, thiz);
	return h > 0 && h <= nzones ? &zones[h - 1] : &noZone;
}

/* The first sequence by name other than M4DNoPlanning.asx, else M4DNoPlanning.asx. */
static void findSequence(JNIEnv *env, char *out) {
	char dir[PLEN], best[256] = "";
	struct dirent *d;
	DIR *D;
	size_t n;
	utilPath(env, "getM4DSequencesFolder", dir);
	if ((D = opendir(dir))) {
		while ((d = readdir(D))) {
			n = strlen(d->d_name);
			if (n > 4 && !strcasecmp(d->d_name + n - 4, ".asx") && strcasecmp(d->d_name, "M4DNoPlanning.asx")
					&& (!best[0] || strcmp(d->d_name, best) < 0))
				snprintf(best, sizeof best, "%s", d->d_name);
		}
		closedir(D);
	}
	snprintf(out, PLEN, "%s/%s", dir, best[0] ? best : "M4DNoPlanning.asx");
}

/* One zone per <ref href="..."/>, relative to Data/Library unless absolute or a URL. */
static void readSequence(JNIEnv *env, const char *file) {
	char lib[PLEN], href[PLEN], *buf = slurp(file), *p = buf, *end, *h, *q, *e, *ext;
	zone_t *z;
	size_t i;
	utilPath(env, "getM4DLibraryFolder", lib);
	while ((p = strcasestr(p, "<ref")) && nzones < MAXZ) {
		p += 4;
		end = strchr(p, '>');
		h = strcasestr(p, "href");
		if (!end || !h || h > end || !(q = strpbrk(h, "\"'")) || q > end || !(e = strchr(q + 1, *q)))
			continue;
		snprintf(href, sizeof href, "%.*s", (int)(e - q - 1), q + 1);
		z = &zones[nzones];
		memset(z, 0, sizeof *z);
		z->status = LOADING;
		z->type = "UnknownMedia";
		if (href[0] == '/' || strstr(href, "://")) snprintf(z->path, PLEN, "%s", href);
		else snprintf(z->path, PLEN, "%s/%s", lib, href);
		ext = strrchr(z->path, '.');
		if (!strncasecmp(href, "http://", 7) || !strncasecmp(href, "https://", 8))
			z->type = "Web";
		else for (i = 0; ext && i < sizeof TYPES / sizeof *TYPES; i++)
			if (!strcasecmp(ext + 1, TYPES[i][0])) z->type = TYPES[i][1];
		if (!strcmp(z->type, "UnknownMedia")) {
			say(env, "error", "runPlayer", "Unsupported media %s", href);
			continue;
		}
		if (!strcmp(z->type, "Text")) z->text = slurp(z->path);
		nzones++;
	}
	free(buf);
}

/* Drops the sources and then the zones; -stop first stops and releases each source. */
static void dropSources(JNIEnv *env, int stop) {
	jobject src[MAXZ];
	int i, n;
	pthread_mutex_lock(&lock);
	for (n = 0; n < nzones; n++) {
		src[n] = zones[n].source;
		zones[n].source = 0;
	}
	newItem = 0;
	pthread_mutex_unlock(&lock);
	for (i = 0; i < n; i++) {
		if (src[i] && stop) {
			callVoid(env, src[i], "stop", "()V", 0);
			callVoid(env, src[i], "release", "()V", 0);
		}
		if (src[i]) (*env)->DeleteGlobalRef(env, src[i]);
	}
	pthread_mutex_lock(&lock);
	for (i = 0; i < n; i++) free(zones[i].text);
	nzones = 0;
	pthread_mutex_unlock(&lock);
}

/* The engine plays each source on a thread of its own, as play() may wait for the media; an image
 * or a text zone runs once played. Threads are attached to the VM: no FindClass here. */
static void *playSource(void *arg) {
	int i = (int)(long)arg;
	JNIEnv *env;
	jobject s = 0;
	(*vm)->AttachCurrentThread(vm, (void **)&env, 0);
	pthread_mutex_lock(&lock);
	if (i < nzones && zones[i].source) s = (*env)->NewGlobalRef(env, zones[i].source);
	pthread_mutex_unlock(&lock);
	if (s) {
		callVoid(env, s, "play", "()V", 0);
		if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
		pthread_mutex_lock(&lock);
		if (i < nzones && zones[i].status < RUNNING && (!strcmp(zones[i].type, "Image") || !strcmp(zones[i].type, "Text")))
			zones[i].status = RUNNING;
		pthread_mutex_unlock(&lock);
		(*env)->DeleteGlobalRef(env, s);
	}
	(*vm)->DetachCurrentThread(vm);
	return 0;
}

static jint start(JNIEnv *env) {
	jclass r = (*env)->FindClass(env, RENDER);
	jmethodID add = (*env)->GetStaticMethodID(env, r, "addSource", "(IIIII)Lcom/almevel/m4dplayer/objects/JRenderSource;");
	jobject s;
	int i;
	dropSources(env, 0);
	slideW = (*env)->GetStaticIntField(env, r, (*env)->GetStaticFieldID(env, r, "mSlideWidth", "I"));
	slideH = (*env)->GetStaticIntField(env, r, (*env)->GetStaticFieldID(env, r, "mSlideHeight", "I"));
	if (slideW <= 0 || slideH <= 0) { slideW = 1920; slideH = 1080; } /* no surface size yet */
	callStatic(env, RENDER, "setNativePointers", "(III)V", 1, 1, 2);
	callStatic(env, RENDER, "playerInstanceInitialized", "()V");
	if ((*env)->ExceptionCheck(env)) return -1;
	findSequence(env, sequence);
	say(env, "info", "runPlayer", "Play sequence %s", sequence);
	readSequence(env, sequence);
	for (i = 0; i < nzones; i++) {
		s = (*env)->CallStaticObjectMethod(env, r, add, i + 1, 0, slideW, slideH, i + 1);
		if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
		if (s) zones[i].source = (*env)->NewGlobalRef(env, s);
		else say(env, "error", "runPlayer", "No source for %s", zones[i].path);
	}
	startTick = now();
	newItem = 1;
	callStatic(env, RENDER, "play", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, ""));
	/* The item starts: the engine runs the on-media-start command. */
	r = (*env)->FindClass(env, "com/almevel/m4dplayer/command/CommandInvoker");
	callVoid(env, (*env)->NewObject(env, r, (*env)->GetMethodID(env, r, "<init>", "()V")), "executeOnMediaStartCommand", "()V", 0);
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
	(*env)->GetJavaVM(env, &vm);
	for (i = 0; i < nzones; i++) {
		pthread_t t;
		if (zones[i].source && !pthread_create(&t, 0, playSource, (void *)(long)i)) pthread_detach(t);
	}
	return 0;
}

/* -consolidate and -initInfos leave their file in the Media4Display root. */
static void writeInfo(JNIEnv *env, const char *name, const char *what) {
	char root[PLEN], path[PLEN + 32], date[32];
	time_t t = time(0);
	FILE *f;
	utilPath(env, "getM4DRootFolder", root);
	snprintf(path, sizeof path, "%s/%s", root, name);
	strftime(date, sizeof date, "%Y-%m-%d %H:%M:%S", localtime(&t));
	if (!(f = fopen(path, "a"))) {
		say(env, "error", "runPlayer", "Unable to write %s", path);
		return;
	}
	fprintf(f, "%s\t%s\tsequence=%s\tzones=%d\n", date, what, sequence, nzones);
	fclose(f);
}

JNIEXPORT jint JNICALL Java_com_almevel_m4dplayer_util_Util_runPlayer(JNIEnv *env, jclass c, jstring jcl) {
	const char *cl = jcl ? (*env)->GetStringUTFChars(env, jcl, 0) : "";
	jint ret = 0;
	if (!cl[0]) {
		ret = start(env);
	} else if (!strcmp(cl, "-stop")) {
		callStatic(env, RENDER, "stop", "()V");
		dropSources(env, 1);
		callStatic(env, RENDER, "playerInstanceTerminated", "()V");
	} else if (!strcmp(cl, "-consolidate")) {
		writeInfo(env, "M4DLog.txt", "Consolidate");
	} else if (!strcmp(cl, "-initInfos")) {
		writeInfo(env, "usersinfos.txt", "InitInfos");
	} else {
		say(env, "info", "runPlayer", "Command %s", cl);
	}
	if (jcl) (*env)->ReleaseStringUTFChars(env, jcl, cl);
	return ret;
}

JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_util_Util_checkPlanning(JNIEnv *env, jclass c) {
	say(env, "info", "checkPlanning", "Planning checked");
}

JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_util_Util_reportEventPowerOff(JNIEnv *env, jclass c) {
	say(env, "info", "reportEventPowerOff", "Power off");
}

JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_util_Util_reportSystemError(JNIEnv *env, jclass c, jstring src,
		jstring msg, jint level, jstring formatted, jstring extended) {
	const char *s = (*env)->GetStringUTFChars(env, formatted, 0);
	say(env, "error", "reportSystemError", "%s", s);
	(*env)->ReleaseStringUTFChars(env, formatted, s);
}

JNIEXPORT jstring JNICALL Java_com_almevel_m4dplayer_command_CommandInvoker_resolveCommandWithDictionary(JNIEnv *env, jclass c, jstring s) {
	return s ? s : (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_M4DWatchdogService_readPlanning(JNIEnv *env, jobject thiz) {
	say(env, "info", "readPlanning", "Planning read");
}

/* M4DPlayerRender */
JNIEXPORT jobjectArray JNICALL Java_com_almevel_m4dplayer_M4DPlayerRender_getRenderSources(JNIEnv *env, jobject thiz) {
	jclass c = (*env)->FindClass(env, "com/almevel/m4dplayer/objects/JRenderSource");
	jobjectArray a;
	int i, n = 0;
	pthread_mutex_lock(&lock);
	for (i = 0; i < nzones; i++) n += zones[i].source != 0;
	a = (*env)->NewObjectArray(env, n, c, 0);
	for (i = 0, n = 0; i < nzones; i++)
		if (zones[i].source) (*env)->SetObjectArrayElement(env, a, n++, zones[i].source);
	pthread_mutex_unlock(&lock);
	return a;
}

JNIEXPORT jboolean JNICALL Java_com_almevel_m4dplayer_M4DPlayerRender_checkNewItem(JNIEnv *env, jobject thiz) {
	int n;
	pthread_mutex_lock(&lock);
	n = newItem;
	newItem = 0;
	pthread_mutex_unlock(&lock);
	return n ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_M4DPlayerRender_checkSlideState(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_M4DPlayerRender_lockRender(JNIEnv *env, jobject thiz) { pthread_mutex_lock(&renderLock); }
JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_M4DPlayerRender_unlockRender(JNIEnv *env, jobject thiz) { pthread_mutex_unlock(&renderLock); }
JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_M4DPlayerRender_lockBannerLabel(JNIEnv *env, jobject thiz) { pthread_mutex_lock(&bannerLock); }
JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_M4DPlayerRender_unlockBannerLabel(JNIEnv *env, jobject thiz) { pthread_mutex_unlock(&bannerLock); }
JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_M4DPlayerRender_setRendered(JNIEnv *env, jobject thiz, jboolean r) { rendered = r; }
JNIEXPORT jlong JNICALL Java_com_almevel_m4dplayer_M4DPlayerRender_getRunningDuration(JNIEnv *env, jobject thiz) {
	return nzones ? now() - startTick : 0;
}
JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_M4DPlayerRender_signalMediaEvent(JNIEnv *env, jobject thiz) {}

/* JRenderSource: every source is in the one item */
JNIEXPORT jlong JNICALL Java_com_almevel_m4dplayer_objects_JRenderSource_getItemIndex(JNIEnv *env, jobject thiz) { return 0; }

/* JSequenceItemStatus: the current item (the pending one answers the same) */
JNIEXPORT jlong JNICALL Java_com_almevel_m4dplayer_JSequenceItemStatus_getIndex(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jlong JNICALL Java_com_almevel_m4dplayer_JSequenceItemStatus_getSlideDuration(JNIEnv *env, jobject thiz) { return DURATION; }
JNIEXPORT jlong JNICALL Java_com_almevel_m4dplayer_JSequenceItemStatus_getStartTickCount(JNIEnv *env, jobject thiz) { return startTick; }
JNIEXPORT jlong JNICALL Java_com_almevel_m4dplayer_JSequenceItemStatus_getTransitionStartTickCount(JNIEnv *env, jobject thiz) { return transitionTick; }
JNIEXPORT jint JNICALL Java_com_almevel_m4dplayer_JSequenceItemStatus_getTransitionStatus(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_JSequenceItemStatus_setTransitionStartTickCount(JNIEnv *env, jobject thiz, jlong t) { transitionTick = t; }

/* JZone: answers for its zone from the sequence entry */
#define ZONE(T, name) JNIEXPORT T JNICALL Java_com_almevel_m4dplayer_JZone_##name
ZONE(jstring, getMediaPath)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, zone(env, thiz)->path); }
ZONE(jstring, getMediaUrl)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, zone(env, thiz)->path); }
ZONE(jstring, getBrowserUrl)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, zone(env, thiz)->path); }
ZONE(jobject, getMediaType)(JNIEnv *env, jobject thiz) { return enumValue(env, ENUM("EMediaType"), zone(env, thiz)->type); }
ZONE(jobject, getStatus)(JNIEnv *env, jobject thiz) { return enumValue(env, ENUM("EStatus"), STATUS[zone(env, thiz)->status]); }
ZONE(void, setRunning)(JNIEnv *env, jobject thiz) { zone(env, thiz)->status = RUNNING; }
ZONE(void, ensureAtLeastRunning)(JNIEnv *env, jobject thiz) {
	zone_t *z = zone(env, thiz);
	if (z->status < RUNNING) z->status = RUNNING;
}
ZONE(void, setCompleted)(JNIEnv *env, jobject thiz) { zone(env, thiz)->status = COMPLETE; }
ZONE(void, setExternal)(JNIEnv *env, jobject thiz) { zone(env, thiz)->external = 1; }
ZONE(jboolean, isExternal)(JNIEnv *env, jobject thiz) { return zone(env, thiz)->external; }
ZONE(void, switchDurationType)(JNIEnv *env, jobject thiz, jboolean media) {}
ZONE(jint, getDuration)(JNIEnv *env, jobject thiz) { return DURATION; }
ZONE(jint, getStartTickCount)(JNIEnv *env, jobject thiz) { return (jint)startTick; }
ZONE(jobject, getLayout)(JNIEnv *env, jobject thiz) { return enumValue(env, ENUM("ELayout"), "STRETCH"); }
ZONE(jobject, getLabelType)(JNIEnv *env, jobject thiz) { return enumValue(env, ENUM("ELabelType"), "eStatic"); }

static jobject rect(JNIEnv *env, float l, float t, float r, float b) {
	jclass c = (*env)->FindClass(env, "com/almevel/m4dplayer/SNormalizedRect");
	jvalue v[4];
	v[0].f = l; v[1].f = t; v[2].f = r; v[3].f = b;
	return (*env)->NewObjectA(env, c, (*env)->GetMethodID(env, c, "<init>", "(FFFF)V"), v);
}
ZONE(jobject, getOutputRect)(JNIEnv *env, jobject thiz) { return rect(env, 0, 0, 1, 1); }
ZONE(jobject, getTextureRect)(JNIEnv *env, jobject thiz) { return rect(env, 0, 0, 1, 1); }
ZONE(jobject, getCropping)(JNIEnv *env, jobject thiz) {
	jclass c = (*env)->FindClass(env, "android/graphics/Rect");
	return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}
ZONE(jint, getResolutionWidth)(JNIEnv *env, jobject thiz) { return slideW; }
ZONE(jint, getResolutionHeight)(JNIEnv *env, jobject thiz) { return slideH; }
ZONE(jint, getLabelWidth)(JNIEnv *env, jobject thiz) { return slideW; }
ZONE(jint, getLabelHeight)(JNIEnv *env, jobject thiz) { return slideH; }
ZONE(jint, getLabelPeriod)(JNIEnv *env, jobject thiz) { return DURATION; }
ZONE(jint, getLabelBackgroundColor)(JNIEnv *env, jobject thiz) { return BLACK; }
ZONE(jint, getImageBackgroundColor)(JNIEnv *env, jobject thiz) { return BLACK; }
ZONE(jfloat, getAlpha)(JNIEnv *env, jobject thiz) { return 1; }
ZONE(jboolean, isScrollingToLeft)(JNIEnv *env, jobject thiz) { return JNI_TRUE; }
ZONE(jstring, getHttpAuthUser)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, ""); }
ZONE(jstring, getHttpAuthPassword)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, ""); }
ZONE(jstring, getScriptJS)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, ""); }
ZONE(jstring, getTransition)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, ""); }
/* No animation, transition, border, delay, widget, data source or sequential record. */
ZONE(jboolean, isSequential)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
ZONE(jboolean, needTexturesRedrawing)(JNIEnv *env, jobject thiz) { return !zone(env, thiz)->labelDrawn; }
ZONE(jint, getSequenceZonePointer)(JNIEnv *env, jobject thiz) { return 0; }
ZONE(void, playAnimation)(JNIEnv *env, jobject thiz, jlong s, jlong c) {}
ZONE(jboolean, isResponsive)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
ZONE(jboolean, isBrowserSetByMedia)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
ZONE(jboolean, getTypeWidget)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
ZONE(jboolean, getAudioVideoMuted)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
ZONE(jboolean, checkDataSourceHasChanged)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
ZONE(jboolean, isAnimated)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
ZONE(jint, getDelay)(JNIEnv *env, jobject thiz) { return 0; }
ZONE(jint, getShowingDelay)(JNIEnv *env, jobject thiz) { return 0; }
ZONE(jboolean, isCropped)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
ZONE(jboolean, needScriptJS)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
ZONE(jboolean, hasTransition)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
ZONE(jint, getLabelTickCountOffset)(JNIEnv *env, jobject thiz) { return 0; }
ZONE(jdouble, getRecordStartRenderTime)(JNIEnv *env, jobject thiz, jdouble t) { return 0; }

/* The engine draws a label through LabelRender: white text on the label's background. */
ZONE(void, drawLabel)(JNIEnv *env, jobject thiz, jobject buffer, jint width, jint offset, jboolean redraw) {
	jclass c = (*env)->FindClass(env, "com/almevel/m4dplayer/objects/LabelRender");
	jobject label = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	zone_t *z = zone(env, thiz);
	char *text, *p;
	jvalue v[5];
	int size = slideH / 4;
	pthread_mutex_lock(&lock);
	text = strdup(z->text ? z->text : "");
	pthread_mutex_unlock(&lock);
	for (p = text; *p; p++) if (*p == '\r' || *p == '\n' || *p == '\t') *p = ' ';
	v[0].i = width; v[1].i = slideH;
	callVoid(env, label, "setDimension", "(II)V", v);
	v[0].l = (*env)->NewStringUTF(env, "Arial"); v[1].i = size; v[2].i = 0;
	callVoid(env, label, "loadFont", "(Ljava/lang/String;II)V", v);
	v[0].i = BLACK; v[1].f = 0; v[2].f = 0; v[3].f = width; v[4].f = slideH;
	callVoid(env, label, "fillRectangle", "(IFFFF)V", v);
	v[0].l = (*env)->NewStringUTF(env, text); v[1].f = size / 4; v[2].f = (slideH - size) / 2; v[3].i = -1; v[4].z = JNI_FALSE;
	callVoid(env, label, "drawString", "(Ljava/lang/String;FFIZ)V", v);
	v[0].l = buffer;
	(*env)->CallBooleanMethodA(env, label, (*env)->GetMethodID(env, c, "readPixels", "(Ljava/nio/ByteBuffer;)Z"), v);
	(*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/nio/Buffer"), "rewind", "()Ljava/nio/Buffer;"));
	callVoid(env, label, "release", "()V", 0);
	free(text);
	z->labelDrawn = 1;
}

/* JAdminPlayer: an admin profile that asks for nothing */
static int wellFormed(const char *s) {
	char stack[64][128];
	const char *e, *n;
	int depth = 0, roots = 0, close;
	size_t len;
	while ((s = strchr(s, '<'))) {
		if (!strncmp(s, "<!--", 4)) e = strstr(s, "-->");
		else if (!strncmp(s, "<![CDATA[", 9)) e = strstr(s, "]]>");
		else e = strchr(s, '>');
		if (!e) return 0;
		close = s[1] == '/';
		n = s + 1 + close;
		len = strcspn(n, " \t\r\n/>");
		if (s[1] == '!' || s[1] == '?') {
			s = e + 1;
			continue;
		}
		s = e + 1;
		if (!len || len > 127) return 0;
		if (close) {
			if (!depth || strncmp(stack[depth - 1], n, len) || stack[depth - 1][len]) return 0;
			depth--;
		} else {
			roots += !depth;
			if (e[-1] != '/') {
				if (depth == 64) return 0;
				memcpy(stack[depth], n, len);
				stack[depth++][len] = 0;
			}
		}
	}
	return depth == 0 && roots == 1;
}

JNIEXPORT jint JNICALL Java_com_almevel_m4dplayer_JAdminPlayer_initNativeAdminPlayerClass(JNIEnv *env, jobject thiz) { return ++handles; }
JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_JAdminPlayer_destroyNativeAdminPlayerClass(JNIEnv *env, jobject thiz) {}
JNIEXPORT jboolean JNICALL Java_com_almevel_m4dplayer_JAdminPlayer_ParseXml(JNIEnv *env, jobject thiz, jstring jpath) {
	const char *path = (*env)->GetStringUTFChars(env, jpath, 0);
	char *xml = slurp(path);
	int ok = wellFormed(xml);
	free(xml);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return ok ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT jboolean JNICALL Java_com_almevel_m4dplayer_JAdminPlayer_CheckReboot(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
JNIEXPORT jobject JNICALL Java_com_almevel_m4dplayer_JAdminPlayer_CheckScreenState(JNIEnv *env, jobject thiz) {
	return enumValue(env, "com/almevel/m4dplayer/JAdminPlayer$EScreenState", "None");
}
JNIEXPORT jboolean JNICALL Java_com_almevel_m4dplayer_JAdminPlayer_isAdminScreenControlAllowed(JNIEnv *env, jobject thiz, jlong t) { return JNI_TRUE; }

/* JConditions and JDataSourceConditions: handles only */
JNIEXPORT jint JNICALL Java_com_almevel_m4dplayer_JConditions_createNativeConditionsClass(JNIEnv *env, jobject thiz) { return ++handles; }
JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_JConditions_destroyNativeConditionsClass(JNIEnv *env, jobject thiz) {}
JNIEXPORT jint JNICALL Java_com_almevel_m4dplayer_JDataSourceConditions_createNativeDataSourceConditionsClass(JNIEnv *env, jobject thiz) { return ++handles; }
JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_JDataSourceConditions_destroyNativeDataSourceConditionsClass(JNIEnv *env, jobject thiz) {}

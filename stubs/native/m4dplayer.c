/* Stand-in for the native engine: libm4dplayer. The maker's player engine is not rebuilt; this plain
 * replacement answers the natives the Java code calls and calls the engine's Java callbacks.
 *
 * Start (Util.runPlayer("")) reads the first .asx of Data/Media Sequences by name (other than
 * M4DNoPlanning.asx, else that one):
 * - each <entry> is one item and its <ref href="..."/>s are that item's zones (refs outside any
 *   entry make one item); an entry's <duration value="hh:mm:ss"/> is its time (10 s without one),
 *   <param name="transition" value="NAME"/> its slide transition and
 *   <param name="zonetransition" value="NAME"/> the transition of each of its zones from the
 *   previous item's zone at the same position;
 * - a <banner href="file.txt"/> is a text zone on a band at the bottom of the slide: it is created
 *   and initialized (M4DPlayerRender.createBanner, initializeBanner) before
 *   M4DPlayerRender.setNativePointers(1, 1, 2) and playerInstanceInitialized(); -stop deletes it.
 * An item starts with M4DPlayerRender.addSource(zone, 0, slide width, slide height, zone) for each
 * of its zones, M4DPlayerRender.play(its transition or ""), the on-media-start command, and each
 * source's play() on a thread of its own. Items play in order, then loop: when checkSlideState
 * finds the item's time up, a thread of the stand-in's own starts the next item, completes the
 * previous item's zones and, once the new item has been drawn, stops, releases and drops their
 * sources.
 * Handles are small ints: player 1, item status 1 (current) and 2 (pending), zones from 1 on,
 * unique across items. JAdminPlayer.ParseXml keeps what the profile's root element asks:
 * reboot="1", screen="on" or screen="off". */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>

#define RENDER "com/almevel/m4dplayer/M4DPlayerRender"
#define UTIL "com/almevel/m4dplayer/util/Util"
#define ENUM(e) "com/almevel/m4dplayer/Constants$" e
#define MAXZ 64
#define MAXI 32
#define MAXR 64
#define PLEN 4096
#define DURATION 10000
#define LOADING 1
#define READY 2
#define RUNNING 5
#define COMPLETE 7
#define BLACK ((jint)0xFF000000)

typedef struct {
	int item;           /* its item */
	const char *type;   /* a Constants$EMediaType name */
	char path[PLEN];
} ref_t;

typedef struct {
	jlong duration;
	char transition[64], zoneTransition[64];
} item_t;

typedef struct {
	int handle, item, pos, prev, banner; /* handle 0: a free slot; prev: the previous item's zone at pos */
	const char *type;
	int status, external, labelDrawn, labelHeight;
	char path[PLEN];
	char *text;         /* a text zone's label */
	jobject source;     /* its JRenderSource (global reference) */
} zone_t;

static const char *STATUS[] = { "None", "Loading", "Ready", "Delayed", "Starting", "Running", "Transition", "Complete" };
static const char *TYPES[][2] = { { "png", "Image" }, { "jpg", "Image" }, { "jpeg", "Image" }, { "bmp", "Image" },
		{ "gif", "Image" }, { "mp4", "Video" }, { "mkv", "Video" }, { "avi", "Video" }, { "mov", "Video" },
		{ "mp3", "Audio" }, { "wav", "Audio" }, { "ogg", "Audio" }, { "txt", "Text" } };

static zone_t zones[MAXZ], noZone = { .item = -1, .type = "UnknownMedia" };
static item_t items[MAXI], noItem = { DURATION };
static ref_t refs[MAXR], bannerRef;
static int nitems, nrefs, curItem = -1, lastZone, rendered, slideW, slideH, handles, transitionStatus;
static volatile int newItem, switching, generation;
static jlong startTick, transitionTick;
static JavaVM *vm;
/* Threads the stand-in starts find no class of the app: the ones they use are kept at start. */
static jclass renderClass, logClass, invokerClass;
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
	jclass c = logClass ? logClass : (*env)->FindClass(env, "com/almevel/m4dplayer/util/LogUtil");
	va_start(a, fmt);
	vsnprintf(msg, sizeof msg, fmt, a);
	va_end(a);
	(*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, level, "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"),
			(*env)->NewStringUTF(env, "M4DPlayer"), (*env)->NewStringUTF(env, func), (*env)->NewStringUTF(env, msg));
}

static void callStatic(JNIEnv *env, jclass c, const char *name, const char *sig, ...) {
	va_list a;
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

static jclass keep(JNIEnv *env, jclass old, const char *name) {
	if (old) (*env)->DeleteGlobalRef(env, old);
	return (*env)->NewGlobalRef(env, (*env)->FindClass(env, name));
}

static int handle(JNIEnv *env, jobject o) {
	return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "mNativePointer", "I"));
}

static zone_t *byHandle(int h) {
	int i;
	for (i = 0; h && i < MAXZ; i++)
		if (zones[i].handle == h) return &zones[i];
	return &noZone;
}

static zone_t *zoneOf(JNIEnv *env, jobject thiz) {
	return byHandle(handle(env, thiz));
}

static item_t *itemOf(int i) {
	return i >= 0 && i < nitems ? &items[i] : &noItem;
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

/* Whether the tag at p is <name (or </name with close). */
static int isTag(const char *p, const char *name, int close) {
	size_t n = strlen(name);
	p += 1 + close;
	return (!close || p[-1] == '/') && !strncasecmp(p, name, n) && !isalnum((unsigned char)p[n]);
}

/* The value of the attribute name of the tag [p, end). */
static int attr(const char *p, const char *end, const char *name, char *out, size_t size) {
	size_t n = strlen(name);
	const char *q, *e;
	for (; (p = strcasestr(p + 1, name)) && p < end; ) {
		q = p + n;
		if (!isspace((unsigned char)p[-1]) || *q != '=' || (q[1] != '"' && q[1] != '\'') || !(e = strchr(q + 2, q[1])) || e > end)
			continue;
		snprintf(out, size, "%.*s", (int)(e - q - 2), q + 2);
		return 1;
	}
	return 0;
}

static int addItem(void) {
	memset(&items[nitems], 0, sizeof *items);
	items[nitems].duration = DURATION;
	return nitems++;
}

/* The items, their references and the banner, relative to Data/Library unless absolute or a URL. */
static void readSequence(JNIEnv *env, const char *file) {
	char lib[PLEN], href[PLEN], name[64], value[64], *buf = slurp(file), *p = buf, *end, *ext;
	int entry = -1, outside = -1, h, m, sec, banner;
	ref_t *r;
	size_t i;
	utilPath(env, "getM4DLibraryFolder", lib);
	nitems = nrefs = 0;
	bannerRef.type = 0;
	for (; (p = strchr(p, '<')) && (end = strchr(p, '>')); p = end) {
		if (isTag(p, "entry", 0) && nitems < MAXI) {
			entry = addItem();
		} else if (isTag(p, "entry", 1)) {
			entry = -1;
		} else if (isTag(p, "duration", 0) && entry >= 0 && attr(p, end, "value", value, sizeof value)
				&& sscanf(value, "%d:%d:%d", &h, &m, &sec) == 3) {
			items[entry].duration = ((h * 60 + m) * 60 + sec) * 1000LL;
		} else if (isTag(p, "param", 0) && entry >= 0 && attr(p, end, "name", name, sizeof name) && attr(p, end, "value", value, sizeof value)) {
			if (!strcasecmp(name, "transition")) snprintf(items[entry].transition, 64, "%s", value);
			if (!strcasecmp(name, "zonetransition")) snprintf(items[entry].zoneTransition, 64, "%s", value);
		} else if (((banner = isTag(p, "banner", 0)) || isTag(p, "ref", 0)) && attr(p, end, "href", href, sizeof href)
				&& (banner || nrefs < MAXR)) {
			r = banner ? &bannerRef : &refs[nrefs];
			r->type = "UnknownMedia";
			if (href[0] == '/' || strstr(href, "://")) snprintf(r->path, PLEN, "%s", href);
			else snprintf(r->path, PLEN, "%s/%s", lib, href);
			ext = strrchr(r->path, '.');
			if (banner)
				r->type = "Text";
			else if (!strncasecmp(href, "http://", 7) || !strncasecmp(href, "https://", 8))
				r->type = "Web";
			else for (i = 0; ext && i < sizeof TYPES / sizeof *TYPES; i++)
				if (!strcasecmp(ext + 1, TYPES[i][0])) r->type = TYPES[i][1];
			if (!strcmp(r->type, "UnknownMedia")) {
				say(env, "error", "runPlayer", "Unsupported media %s", href);
			} else if (!banner && (entry >= 0 || outside >= 0 || nitems < MAXI)) {
				if (entry < 0 && outside < 0)
					outside = addItem();
				r->item = entry >= 0 ? entry : outside;
				nrefs++;
			}
		}
	}
	free(buf);
}

/* A zone of the reference in a free slot, or 0. */
static zone_t *newZone(const ref_t *r, int item, int pos) {
	zone_t *zone = 0;
	int i;
	pthread_mutex_lock(&lock);
	for (i = 0; i < MAXZ && !zone; i++)
		if (!zones[i].handle) zone = &zones[i];
	if (zone) {
		memset(zone, 0, sizeof *zone);
		zone->handle = ++lastZone;
		zone->item = item;
		zone->pos = pos;
		zone->type = r->type;
		zone->status = LOADING;
		zone->labelHeight = slideH;
		snprintf(zone->path, PLEN, "%s", r->path);
		if (!strcmp(zone->type, "Text")) zone->text = slurp(zone->path);
		for (i = 0; i < MAXZ && itemOf(item)->zoneTransition[0]; i++)
			if (zones[i].handle && zones[i].item == curItem && zones[i].pos == pos && !zones[i].banner && &zones[i] != zone)
				zone->prev = zones[i].handle;
	}
	pthread_mutex_unlock(&lock);
	return zone;
}

/* Drops the zones of the items other than the current one (all: every zone, the banner's too) and
 * their sources; stop first stops and releases each source. */
static void dropSources(JNIEnv *env, int stop, int all) {
	jobject src[MAXZ];
	char *text[MAXZ];
	int i, n = 0;
	pthread_mutex_lock(&lock);
	for (i = 0; i < MAXZ; i++) {
		if (!zones[i].handle || (!all && (zones[i].item == curItem || zones[i].banner)))
			continue;
		src[n] = zones[i].source;
		text[n++] = zones[i].text;
		zones[i].handle = 0;
		zones[i].source = 0;
		zones[i].text = 0;
	}
	if (all) newItem = 0;
	pthread_mutex_unlock(&lock);
	for (i = 0; i < n; i++) {
		if (src[i] && stop) {
			callVoid(env, src[i], "stop", "()V", 0);
			callVoid(env, src[i], "release", "()V", 0);
		}
		if (src[i]) (*env)->DeleteGlobalRef(env, src[i]);
		free(text[i]);
	}
}

/* The engine plays each source on a thread of its own, as play() may wait for the media; an image
 * or a text zone runs once played. Threads are attached to the VM: no FindClass here. */
static void *playSource(void *arg) {
	int h = (int)(long)arg;
	JNIEnv *env;
	jobject s = 0;
	zone_t *zone;
	(*vm)->AttachCurrentThread(vm, (void **)&env, 0);
	pthread_mutex_lock(&lock);
	if (byHandle(h)->source) s = (*env)->NewGlobalRef(env, byHandle(h)->source);
	pthread_mutex_unlock(&lock);
	if (s) {
		callVoid(env, s, "play", "()V", 0);
		if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
		pthread_mutex_lock(&lock);
		zone = byHandle(h);
		if (zone != &noZone && zone->status < RUNNING && (!strcmp(zone->type, "Image") || !strcmp(zone->type, "Text")))
			zone->status = RUNNING;
		pthread_mutex_unlock(&lock);
		(*env)->DeleteGlobalRef(env, s);
	}
	(*vm)->DetachCurrentThread(vm);
	return 0;
}

/* Gives item i's zones their sources, then makes it the current item, the previous one's zones
 * completed; 0 when -stop came first. */
static int startItem(JNIEnv *env, int i, int gen) {
	jmethodID add = (*env)->GetStaticMethodID(env, renderClass, "addSource", "(IIIII)Lcom/almevel/m4dplayer/objects/JRenderSource;");
	jobject s;
	zone_t *zone;
	int added[MAXZ], n = 0, k, pos = 0;
	pthread_t t;
	for (k = 0; k < nrefs && gen == generation; k++) {
		if (refs[k].item != i || !(zone = newZone(&refs[k], i, pos++)))
			continue;
		s = (*env)->CallStaticObjectMethod(env, renderClass, add, zone->handle, 0, slideW, slideH, zone->handle);
		if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
		if (s) zone->source = (*env)->NewGlobalRef(env, s);
		else say(env, "error", "runPlayer", "No source for %s", zone->path);
		added[n++] = zone->handle;
	}
	if (gen != generation)
		return 0;
	callStatic(env, renderClass, "play", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, items[i].transition));
	pthread_mutex_lock(&renderLock); /* between two frames */
	pthread_mutex_lock(&lock);
	for (k = 0; k < MAXZ; k++)
		if (zones[k].handle && zones[k].item == curItem && !zones[k].banner) zones[k].status = COMPLETE;
	curItem = i;
	startTick = now();
	transitionStatus = items[i].transition[0] ? READY : 0;
	transitionTick = 0xFFFFFFFFLL;
	newItem = 1;
	pthread_mutex_unlock(&lock);
	pthread_mutex_unlock(&renderLock);
	/* The item starts: the engine runs the on-media-start command. */
	callVoid(env, (*env)->NewObject(env, invokerClass, (*env)->GetMethodID(env, invokerClass, "<init>", "()V")), "executeOnMediaStartCommand", "()V", 0);
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
	for (k = 0; k < n; k++)
		if (byHandle(added[k])->source && !pthread_create(&t, 0, playSource, (void *)(long)added[k])) pthread_detach(t);
	return 1;
}

/* Starts the next item, then drops the previous one's sources once the new item was drawn. */
static void *nextItem(void *arg) {
	int gen = (int)(long)arg;
	JNIEnv *env;
	(*vm)->AttachCurrentThread(vm, (void **)&env, 0);
	if (startItem(env, (curItem + 1) % nitems, gen)) {
		while (newItem && gen == generation) usleep(10000);
		pthread_mutex_lock(&renderLock); /* the frame that drew it is over */
		pthread_mutex_unlock(&renderLock);
		if (gen == generation) dropSources(env, 1, 0);
	}
	switching = 0;
	(*vm)->DetachCurrentThread(vm);
	return 0;
}

static jint start(JNIEnv *env) {
	jclass r = renderClass = keep(env, renderClass, RENDER);
	zone_t *zone;
	logClass = keep(env, logClass, "com/almevel/m4dplayer/util/LogUtil");
	invokerClass = keep(env, invokerClass, "com/almevel/m4dplayer/command/CommandInvoker");
	(*env)->GetJavaVM(env, &vm);
	generation++;
	while (switching) usleep(10000);
	dropSources(env, 0, 1);
	curItem = -1;
	slideW = (*env)->GetStaticIntField(env, r, (*env)->GetStaticFieldID(env, r, "mSlideWidth", "I"));
	slideH = (*env)->GetStaticIntField(env, r, (*env)->GetStaticFieldID(env, r, "mSlideHeight", "I"));
	if (slideW <= 0 || slideH <= 0) { slideW = 1920; slideH = 1080; } /* no surface size yet */
	findSequence(env, sequence);
	say(env, "info", "runPlayer", "Play sequence %s", sequence);
	readSequence(env, sequence);
	/* onDrawFrame draws the banner once set: it is ready before the player's pointers are. */
	if (bannerRef.type && (zone = newZone(&bannerRef, -1, 0))) {
		zone->banner = 1;
		zone->labelHeight = slideH / 10;
		callStatic(env, r, "createBanner", "(I)V", zone->handle);
		(*env)->CallStaticBooleanMethod(env, r, (*env)->GetStaticMethodID(env, r, "initializeBanner", "(II)Z"), slideW, slideH);
	}
	callStatic(env, r, "setNativePointers", "(III)V", 1, 1, 2);
	callStatic(env, r, "playerInstanceInitialized", "()V");
	if ((*env)->ExceptionCheck(env)) return -1;
	if (nitems) startItem(env, 0, generation);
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
	fprintf(f, "%s\t%s\tsequence=%s\tzones=%d\n", date, what, sequence, nrefs);
	fclose(f);
}

JNIEXPORT jint JNICALL Java_com_almevel_m4dplayer_util_Util_runPlayer(JNIEnv *env, jclass c, jstring jcl) {
	const char *cl = jcl ? (*env)->GetStringUTFChars(env, jcl, 0) : "";
	jint ret = 0;
	if (!cl[0]) {
		ret = start(env);
	} else if (!strcmp(cl, "-stop")) {
		jclass r = (*env)->FindClass(env, RENDER);
		generation++;
		callStatic(env, r, "stop", "()V");
		while (switching) usleep(10000);
		pthread_mutex_lock(&bannerLock);
		callStatic(env, r, "deleteBanner", "()V");
		pthread_mutex_unlock(&bannerLock);
		dropSources(env, 1, 1);
		nitems = 0;
		callStatic(env, r, "playerInstanceTerminated", "()V");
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
	for (i = 0; i < MAXZ; i++) n += zones[i].source != 0;
	a = (*env)->NewObjectArray(env, n, c, 0);
	for (i = 0, n = 0; i < MAXZ; i++)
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

/* Called each frame on the GL thread, render lock held: the switch to the next item, which waits for
 * GL-thread tasks, runs on a thread of its own. */
JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_M4DPlayerRender_checkSlideState(JNIEnv *env, jobject thiz) {
	pthread_t t;
	pthread_mutex_lock(&lock);
	if (!switching && nitems > 1 && curItem >= 0 && now() - startTick >= items[curItem].duration) {
		switching = 1;
		if (pthread_create(&t, 0, nextItem, (void *)(long)generation)) switching = 0;
		else pthread_detach(t);
	}
	pthread_mutex_unlock(&lock);
}
JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_M4DPlayerRender_lockRender(JNIEnv *env, jobject thiz) { pthread_mutex_lock(&renderLock); }
JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_M4DPlayerRender_unlockRender(JNIEnv *env, jobject thiz) { pthread_mutex_unlock(&renderLock); }
JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_M4DPlayerRender_lockBannerLabel(JNIEnv *env, jobject thiz) { pthread_mutex_lock(&bannerLock); }
JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_M4DPlayerRender_unlockBannerLabel(JNIEnv *env, jobject thiz) { pthread_mutex_unlock(&bannerLock); }
JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_M4DPlayerRender_setRendered(JNIEnv *env, jobject thiz, jboolean r) { rendered = r; }
JNIEXPORT jlong JNICALL Java_com_almevel_m4dplayer_M4DPlayerRender_getRunningDuration(JNIEnv *env, jobject thiz) {
	return nitems ? now() - startTick : 0;
}
JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_M4DPlayerRender_signalMediaEvent(JNIEnv *env, jobject thiz) {}

/* JRenderSource: the item of its zone (the source's handle is its zone's) */
JNIEXPORT jlong JNICALL Java_com_almevel_m4dplayer_objects_JRenderSource_getItemIndex(JNIEnv *env, jobject thiz) { return zoneOf(env, thiz)->item; }

/* JSequenceItemStatus: the current item (the pending one answers the same) */
JNIEXPORT jlong JNICALL Java_com_almevel_m4dplayer_JSequenceItemStatus_getIndex(JNIEnv *env, jobject thiz) { return curItem < 0 ? 0 : curItem; }
JNIEXPORT jlong JNICALL Java_com_almevel_m4dplayer_JSequenceItemStatus_getSlideDuration(JNIEnv *env, jobject thiz) { return itemOf(curItem)->duration; }
JNIEXPORT jlong JNICALL Java_com_almevel_m4dplayer_JSequenceItemStatus_getStartTickCount(JNIEnv *env, jobject thiz) { return startTick; }
JNIEXPORT jlong JNICALL Java_com_almevel_m4dplayer_JSequenceItemStatus_getTransitionStartTickCount(JNIEnv *env, jobject thiz) { return transitionTick; }
JNIEXPORT jint JNICALL Java_com_almevel_m4dplayer_JSequenceItemStatus_getTransitionStatus(JNIEnv *env, jobject thiz) { return transitionStatus; }
JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_JSequenceItemStatus_setTransitionStartTickCount(JNIEnv *env, jobject thiz, jlong t) { transitionTick = t; }

/* JZone: answers for its zone from the sequence entry */
#define ZONE(T, name) JNIEXPORT T JNICALL Java_com_almevel_m4dplayer_JZone_##name
ZONE(jstring, getMediaPath)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, zoneOf(env, thiz)->path); }
ZONE(jstring, getMediaUrl)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, zoneOf(env, thiz)->path); }
ZONE(jstring, getBrowserUrl)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, zoneOf(env, thiz)->path); }
ZONE(jobject, getMediaType)(JNIEnv *env, jobject thiz) { return enumValue(env, ENUM("EMediaType"), zoneOf(env, thiz)->type); }
ZONE(jobject, getStatus)(JNIEnv *env, jobject thiz) { return enumValue(env, ENUM("EStatus"), STATUS[zoneOf(env, thiz)->status]); }
ZONE(void, setRunning)(JNIEnv *env, jobject thiz) { zoneOf(env, thiz)->status = RUNNING; }
ZONE(void, ensureAtLeastRunning)(JNIEnv *env, jobject thiz) {
	zone_t *zone = zoneOf(env, thiz);
	if (zone->status < RUNNING) zone->status = RUNNING;
}
ZONE(void, setCompleted)(JNIEnv *env, jobject thiz) { zoneOf(env, thiz)->status = COMPLETE; }
ZONE(void, setExternal)(JNIEnv *env, jobject thiz) { zoneOf(env, thiz)->external = 1; }
ZONE(jboolean, isExternal)(JNIEnv *env, jobject thiz) { return zoneOf(env, thiz)->external; }
ZONE(void, switchDurationType)(JNIEnv *env, jobject thiz, jboolean media) {}
ZONE(jint, getDuration)(JNIEnv *env, jobject thiz) { return (jint)itemOf(zoneOf(env, thiz)->item)->duration; }
ZONE(jint, getStartTickCount)(JNIEnv *env, jobject thiz) { return (jint)startTick; }
ZONE(jobject, getLayout)(JNIEnv *env, jobject thiz) { return enumValue(env, ENUM("ELayout"), "STRETCH"); }
ZONE(jobject, getLabelType)(JNIEnv *env, jobject thiz) { return enumValue(env, ENUM("ELabelType"), "eStatic"); }

static jobject rect(JNIEnv *env, float l, float t, float r, float b) {
	jclass c = (*env)->FindClass(env, "com/almevel/m4dplayer/SNormalizedRect");
	jvalue v[4];
	v[0].f = l; v[1].f = t; v[2].f = r; v[3].f = b;
	return (*env)->NewObjectA(env, c, (*env)->GetMethodID(env, c, "<init>", "(FFFF)V"), v);
}
ZONE(jobject, getOutputRect)(JNIEnv *env, jobject thiz) { return zoneOf(env, thiz)->banner ? rect(env, 0, 0.9f, 1, 1) : rect(env, 0, 0, 1, 1); }
ZONE(jobject, getTextureRect)(JNIEnv *env, jobject thiz) { return rect(env, 0, 0, 1, 1); }
ZONE(jobject, getCropping)(JNIEnv *env, jobject thiz) {
	jclass c = (*env)->FindClass(env, "android/graphics/Rect");
	return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}
ZONE(jint, getResolutionWidth)(JNIEnv *env, jobject thiz) { return slideW; }
ZONE(jint, getResolutionHeight)(JNIEnv *env, jobject thiz) { return slideH; }
ZONE(jint, getLabelWidth)(JNIEnv *env, jobject thiz) { return slideW; }
ZONE(jint, getLabelHeight)(JNIEnv *env, jobject thiz) { return zoneOf(env, thiz)->labelHeight; }
ZONE(jint, getLabelPeriod)(JNIEnv *env, jobject thiz) { return DURATION; }
ZONE(jint, getLabelBackgroundColor)(JNIEnv *env, jobject thiz) { return BLACK; }
ZONE(jint, getImageBackgroundColor)(JNIEnv *env, jobject thiz) { return BLACK; }
ZONE(jfloat, getAlpha)(JNIEnv *env, jobject thiz) { return 1; }
ZONE(jboolean, isScrollingToLeft)(JNIEnv *env, jobject thiz) { return JNI_TRUE; }
ZONE(jstring, getHttpAuthUser)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, ""); }
ZONE(jstring, getHttpAuthPassword)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, ""); }
ZONE(jstring, getScriptJS)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, ""); }
ZONE(jstring, getTransition)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, itemOf(zoneOf(env, thiz)->item)->zoneTransition); }
ZONE(jboolean, hasTransition)(JNIEnv *env, jobject thiz) { return itemOf(zoneOf(env, thiz)->item)->zoneTransition[0] != 0; }
ZONE(jint, getSequenceZonePointer)(JNIEnv *env, jobject thiz) { return zoneOf(env, thiz)->prev; }
/* No animation, border, delay, widget, data source or sequential record. */
ZONE(jboolean, isSequential)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
ZONE(jboolean, needTexturesRedrawing)(JNIEnv *env, jobject thiz) { return !zoneOf(env, thiz)->labelDrawn; }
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
ZONE(jint, getLabelTickCountOffset)(JNIEnv *env, jobject thiz) { return 0; }
ZONE(jdouble, getRecordStartRenderTime)(JNIEnv *env, jobject thiz, jdouble t) { return 0; }

/* The engine draws a label through LabelRender: white text on the label's background. */
ZONE(void, drawLabel)(JNIEnv *env, jobject thiz, jobject buffer, jint width, jint offset, jboolean redraw) {
	jclass c = (*env)->FindClass(env, "com/almevel/m4dplayer/objects/LabelRender");
	jobject label = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	zone_t *zone = zoneOf(env, thiz);
	char *text, *p;
	jvalue v[5];
	int height = zone->labelHeight, size = height < slideH ? height * 3 / 4 : slideH / 4;
	pthread_mutex_lock(&lock);
	text = strdup(zone->text ? zone->text : "");
	pthread_mutex_unlock(&lock);
	for (p = text; *p; p++) if (*p == '\r' || *p == '\n' || *p == '\t') *p = ' ';
	v[0].i = width; v[1].i = height;
	callVoid(env, label, "setDimension", "(II)V", v);
	v[0].l = (*env)->NewStringUTF(env, "Arial"); v[1].i = size; v[2].i = 0;
	callVoid(env, label, "loadFont", "(Ljava/lang/String;II)V", v);
	v[0].i = BLACK; v[1].f = 0; v[2].f = 0; v[3].f = width; v[4].f = height;
	callVoid(env, label, "fillRectangle", "(IFFFF)V", v);
	v[0].l = (*env)->NewStringUTF(env, text); v[1].f = size / 4; v[2].f = (height - size) / 2; v[3].i = -1; v[4].z = JNI_FALSE;
	callVoid(env, label, "drawString", "(Ljava/lang/String;FFIZ)V", v);
	v[0].l = buffer;
	(*env)->CallBooleanMethodA(env, label, (*env)->GetMethodID(env, c, "readPixels", "(Ljava/nio/ByteBuffer;)Z"), v);
	(*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/nio/Buffer"), "rewind", "()Ljava/nio/Buffer;"));
	callVoid(env, label, "release", "()V", 0);
	free(text);
	zone->labelDrawn = 1;
}

/* JAdminPlayer: the reboot and screen power that the parsed profile's root element asks, by handle */
static char adminReboot[64];
static const char *adminScreen[64];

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
	char *xml = slurp(path), *p = xml, value[16];
	int ok = wellFormed(xml), h = handle(env, thiz) & 63;
	/* the root element: the first tag that is no declaration, comment or processing instruction */
	while (ok && (p = strchr(p, '<')) && (p[1] == '?' || p[1] == '!'))
		p = strstr(p, strncmp(p, "<!--", 4) ? ">" : "-->");
	adminReboot[h] = ok && p && attr(p, strchr(p, '>'), "reboot", value, sizeof value) && !strcmp(value, "1");
	adminScreen[h] = "None";
	if (ok && p && attr(p, strchr(p, '>'), "screen", value, sizeof value))
		adminScreen[h] = !strcasecmp(value, "on") ? "ScreenOn" : !strcasecmp(value, "off") ? "ScreenOff" : "None";
	free(xml);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return ok ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT jboolean JNICALL Java_com_almevel_m4dplayer_JAdminPlayer_CheckReboot(JNIEnv *env, jobject thiz) { return adminReboot[handle(env, thiz) & 63]; }
JNIEXPORT jobject JNICALL Java_com_almevel_m4dplayer_JAdminPlayer_CheckScreenState(JNIEnv *env, jobject thiz) {
	const char *state = adminScreen[handle(env, thiz) & 63];
	return enumValue(env, "com/almevel/m4dplayer/JAdminPlayer$EScreenState", state ? state : "None");
}
JNIEXPORT jboolean JNICALL Java_com_almevel_m4dplayer_JAdminPlayer_isAdminScreenControlAllowed(JNIEnv *env, jobject thiz, jlong t) { return JNI_TRUE; }

/* JConditions and JDataSourceConditions: handles only */
JNIEXPORT jint JNICALL Java_com_almevel_m4dplayer_JConditions_createNativeConditionsClass(JNIEnv *env, jobject thiz) { return ++handles; }
JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_JConditions_destroyNativeConditionsClass(JNIEnv *env, jobject thiz) {}
JNIEXPORT jint JNICALL Java_com_almevel_m4dplayer_JDataSourceConditions_createNativeDataSourceConditionsClass(JNIEnv *env, jobject thiz) { return ++handles; }
JNIEXPORT void JNICALL Java_com_almevel_m4dplayer_JDataSourceConditions_destroyNativeDataSourceConditionsClass(JNIEnv *env, jobject thiz) {}

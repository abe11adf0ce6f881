/* Stand-in for the native engine: libmediacontact-shared-files. It holds Storage's INI read and
 * write: section, key and value in the file at the given path, the default when absent. Section
 * and key names match without regard to case; values are trimmed. */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

/* Whole file, NUL-terminated ("" when it can't be read); the caller frees it. */
static char *slurp(const char *path) {
	FILE *f = fopen(path, "rb");
	long n = 0;
	char *b;
	if (f && fseek(f, 0, SEEK_END) == 0 && (n = ftell(f)) < 0) n = 0;
	b = calloc(1, n + 1);
	if (f) {
		fseek(f, 0, SEEK_SET);
		n = fread(b, 1, n, f);
		b[n] = 0;
		fclose(f);
	}
	return b;
}

/* Copies the bytes [s, e) without surrounding blanks into out (size 1024). */
static char *trim(const char *s, const char *e, char *out) {
	size_t n;
	while (s < e && isspace((unsigned char)*s)) s++;
	while (e > s && isspace((unsigned char)e[-1])) e--;
	n = e - s < 1023 ? e - s : 1023;
	memcpy(out, s, n);
	out[n] = 0;
	return out;
}

typedef struct {
	int found;               /* section found */
	const char *ins;         /* end of the section's last line */
	const char *ks, *ke;     /* the key's line */
	char val[1024];
} ini_t;

static void ini_find(const char *buf, const char *sec, const char *key, ini_t *r) {
	const char *p = buf, *e, *eq;
	char l[1024], k[1024];
	int in = 0;
	memset(r, 0, sizeof *r);
	while (*p) {
		e = strchr(p, '\n');
		e = e ? e + 1 : p + strlen(p);
		trim(p, e, l);
		if (l[0] == '[' && strchr(l, ']')) {
			*strchr(l, ']') = 0;
			in = !strcasecmp(trim(l + 1, l + strlen(l), k), sec);
			if (in) { r->found = 1; r->ins = e; }
		} else if (in && l[0]) {
			r->ins = e;
			eq = memchr(p, '=', e - p);
			if (eq && !r->ks && !strcasecmp(trim(p, eq, k), key)) {
				r->ks = p; r->ke = e;
				trim(eq + 1, e, r->val);
			}
		}
		p = e;
	}
}

JNIEXPORT jstring JNICALL Java_com_almevel_util_Storage_MyGetPrivateProfileString(JNIEnv *env, jclass c,
		jstring jsec, jstring jkey, jstring jdef, jstring jpath) {
	const char *sec, *key, *path;
	char *buf;
	ini_t r;
	jstring res;
	if (!jsec || !jkey || !jpath) return jdef ? jdef : (*env)->NewStringUTF(env, "");
	sec = (*env)->GetStringUTFChars(env, jsec, 0);
	key = (*env)->GetStringUTFChars(env, jkey, 0);
	path = (*env)->GetStringUTFChars(env, jpath, 0);
	buf = slurp(path);
	ini_find(buf, sec, key, &r);
	res = r.ks ? (*env)->NewStringUTF(env, r.val) : jdef ? jdef : (*env)->NewStringUTF(env, "");
	free(buf);
	(*env)->ReleaseStringUTFChars(env, jsec, sec);
	(*env)->ReleaseStringUTFChars(env, jkey, key);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return res;
}

JNIEXPORT jint JNICALL Java_com_almevel_util_Storage_MyWritePrivateProfileString(JNIEnv *env, jclass c,
		jstring jsec, jstring jkey, jstring jval, jstring jpath) {
	const char *sec, *key, *val, *path;
	char *buf;
	const char *cut, *rest;
	size_t n;
	ini_t r;
	FILE *f;
	if (!jsec || !jkey || !jval || !jpath) return 0;
	sec = (*env)->GetStringUTFChars(env, jsec, 0);
	key = (*env)->GetStringUTFChars(env, jkey, 0);
	val = (*env)->GetStringUTFChars(env, jval, 0);
	path = (*env)->GetStringUTFChars(env, jpath, 0);
	buf = slurp(path);
	n = strlen(buf);
	ini_find(buf, sec, key, &r);
	/* The key's line is replaced, else the line goes at the end of its section, else a new
	 * section ends the file. */
	cut = r.ks ? r.ks : r.found ? r.ins : buf + n;
	rest = r.ks ? r.ke : cut;
	f = fopen(path, "wb");
	if (f) {
		fwrite(buf, 1, cut - buf, f);
		if (cut > buf && cut[-1] != '\n') fputc('\n', f);
		if (!r.found) fprintf(f, "[%s]\n", sec);
		fprintf(f, "%s=%s\n", key, val);
		fputs(rest, f);
		if (fclose(f)) f = 0;
	}
	free(buf);
	(*env)->ReleaseStringUTFChars(env, jsec, sec);
	(*env)->ReleaseStringUTFChars(env, jkey, key);
	(*env)->ReleaseStringUTFChars(env, jval, val);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return f ? 1 : 0;
}

/* Stand-in for the native engine: libmediacontact-shared-files. It holds Storage's INI read:
 * the value of a section's key in the file at the given path, the default when absent. Section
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

/* The trimmed value of the section's first line for the key, into val (size 1024); 0 when absent. */
static int ini_find(const char *buf, const char *sec, const char *key, char *val) {
	const char *p = buf, *e, *eq;
	char l[1024], k[1024];
	int in = 0;
	while (*p) {
		e = strchr(p, '\n');
		e = e ? e + 1 : p + strlen(p);
		trim(p, e, l);
		if (l[0] == '[' && strchr(l, ']')) {
			*strchr(l, ']') = 0;
			in = !strcasecmp(trim(l + 1, l + strlen(l), k), sec);
		} else if (in && l[0]) {
			eq = memchr(p, '=', e - p);
			if (eq && !strcasecmp(trim(p, eq, k), key)) {
				trim(eq + 1, e, val);
				return 1;
			}
		}
		p = e;
	}
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_almevel_util_Storage_MyGetPrivateProfileString(JNIEnv *env, jclass c,
		jstring jsec, jstring jkey, jstring jdef, jstring jpath) {
	const char *sec, *key, *path;
	char *buf;
	char val[1024];
	jstring res;
	if (!jsec || !jkey || !jpath) return jdef ? jdef : (*env)->NewStringUTF(env, "");
	sec = (*env)->GetStringUTFChars(env, jsec, 0);
	key = (*env)->GetStringUTFChars(env, jkey, 0);
	path = (*env)->GetStringUTFChars(env, jpath, 0);
	buf = slurp(path);
	res = ini_find(buf, sec, key, val) ? (*env)->NewStringUTF(env, val) : jdef ? jdef : (*env)->NewStringUTF(env, "");
	free(buf);
	(*env)->ReleaseStringUTFChars(env, jsec, sec);
	(*env)->ReleaseStringUTFChars(env, jkey, key);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return res;
}

/* Stand-in for the native engine: libmediacontact-shared-files (Storage's INI read and write). */
#include <jni.h>

/* Stand-in for the native engine: libm4dapi (the API service's engine side). */
#include <jni.h>

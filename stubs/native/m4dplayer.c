/* Stand-in for the native engine: libm4dplayer (the player engine behind the JNI calls). */
#include <jni.h>

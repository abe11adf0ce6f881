/* Stand-in for the native engine: libscew, the XML library the engine links. It has no JNI entry point. */

/*
 * Stand-in for the native part of the FMOD sound library (libfmod.so), which is not served here.
 * It is empty: the app only loads a library of this name.
 */

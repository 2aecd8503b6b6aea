/*
 * Stand-in for the media library libffmpeg.so, which MobileAPI loads before libRSIOSNet.
 * The stand-in client (rsiosnet.c and standin.NativeRecorder) decodes nothing, so this library
 * only has to exist: it holds one dummy symbol and no code anyone calls.
 */
int standin_ffmpeg_placeholder = 0;

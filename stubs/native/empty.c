/* Stand-in for the live player's native libraries (audioels, glrender, ffmpeg, liveplayer): the
 * build compiles this empty file into each of them, so that PlayActivity's loadLibrary calls
 * succeed. The player stand-in (stubs/java) does its work in Java. */
void baiducam_native_stub(void) {
}

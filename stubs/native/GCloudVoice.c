/* Stand-in for Tencent GCloudVoice's native library: an empty shared object, so that
 * System.loadLibrary("GCloudVoice") in QYApplicationAcitiviy finds something to load. */
void GCloudVoice_stub(void) {}

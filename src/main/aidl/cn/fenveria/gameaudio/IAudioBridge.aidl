package cn.fenveria.gameaudio;

// The binder of the Shizuku user services (ShizukuAudioService, ShizukuGraphicsService): the app
// registers its owner binder, reads the fixed diagnostics (ReadCommand ordinal) and a layer's
// frame latency, and sends the helper's JSON requests. destroy has the id the Shizuku server calls
// when it removes a user service.
interface IAudioBridge {
    void registerOwner(IBinder owner) = 1;
    String read(int which) = 2;
    String readSurface(String layer) = 3;
    String request(String json) = 4;
    void destroy() = 16777114;
}

package cz.dorvezo.cloudsoftphone;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Pointer;

public class ThemeDownloader extends Pointer implements CertificateExceptionHandler {
    protected DownloadCompleteListener completeListener = null;
    protected DownloadProgressListener progressListener = null;
    protected CertificateVerificationListener certificateListener;

    /**
     * Listener for download progress
     */
    public interface DownloadProgressListener {
        /**
         * Receive information about progress of the download
         * @param progress Current progress of the download
         */
        void onProgress(int progress);
    }

    /**
     * Listener for download completion
     */
    public interface DownloadCompleteListener {
        /**
         * Called when current download operation was finished with some result
         * @param success whether the download succeeded
         */
        void onComplete(boolean success);
    }

    public ThemeDownloader() {
        // Native state is created here, before any other native method can be called on this
        // object.
        construct();
    }

    @JNI
    private native void construct();

    @JNI
    public native void downloadTheme(String baseUrl, int themeVersion);

    @JNI
    public native void cancel();

    @JNI
    @Override
    public native void addCertificateException(String certificate, String host);

    @JNI
    public void onCertificateVerificationFailed(String host, String reason) {
        // With no certificate listener set, the failure is ignored here.
        if (certificateListener == null)
            return;
        certificateListener.onCertificateVerificationFailed(this, host, reason);
    }

    /**
     * Progress and completion events that arrive with no listener set are dropped, not queued.
     */
    @JNI
    private void onDownloadProgress(int progress) {
        if (progressListener != null)
            progressListener.onProgress(progress);
    }

    @JNI
    private void onDownloadComplete(boolean success) {
        if (completeListener != null)
            completeListener.onComplete(success);
    }
}

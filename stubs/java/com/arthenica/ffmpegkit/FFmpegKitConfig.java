// Stand-in for FFmpegKit's FFmpegKitConfig (com.arthenica:ffmpeg-kit-*, no longer served): only the
// member that this project calls.
package com.arthenica.ffmpegkit;

public class FFmpegKitConfig {

    /** Joins the arguments with a space, each as given. */
    public static String argumentsToString(String[] arguments) {
        return String.join(" ", arguments);
    }
}

// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit-*, no longer served): runs the machine's ffmpeg
// with the command's arguments.
package com.arthenica.ffmpegkit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FFmpegKit {

    /** Runs ffmpeg with the command's arguments to its end, on the calling thread. */
    public static FFmpegSession execute(String command) {
        List<String> arguments = splitArguments(command);
        arguments.add(0, "ffmpeg");
        try {
            new ProcessBuilder(arguments).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("ffmpeg did not run: " + command, e);
        }
        return new FFmpegSession(command, new Date());
    }

    /** Whitespace separates the arguments; single or double quotes group a part with spaces and are dropped. */
    private static List<String> splitArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = null;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0 && c == quote) {
                quote = 0;
            } else if (quote == 0 && Character.isWhitespace(c)) {
                if (current != null) {
                    arguments.add(current.toString());
                    current = null;
                }
            } else {
                if (current == null) {
                    current = new StringBuilder();
                }
                if (quote == 0 && (c == '\'' || c == '"')) {
                    quote = c;
                } else {
                    current.append(c);
                }
            }
        }
        if (current != null) {
            arguments.add(current.toString());
        }
        return arguments;
    }
}

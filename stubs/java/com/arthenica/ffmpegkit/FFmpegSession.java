// Stand-in for FFmpegKit's FFmpegSession (com.arthenica:ffmpeg-kit-*, no longer served): the command
// that FFmpegKit.execute ran and when it ended.
package com.arthenica.ffmpegkit;

import java.util.Date;

public class FFmpegSession {

    private final String command;
    private final Date endTime;

    FFmpegSession(String command, Date endTime) {
        this.command = command;
        this.endTime = endTime;
    }

    public String getCommand() {
        return command;
    }

    public Date getEndTime() {
        return endTime;
    }
}

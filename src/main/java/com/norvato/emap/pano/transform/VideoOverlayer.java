package com.norvato.emap.pano.transform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoOverlayer
{
	final static boolean debug = true;

	/**
	 * args[0] is the video file and args[1] the frames directory; missing arguments throw.
	 */
	public static void main(String[] args) throws IOException,
			InterruptedException
	{
		String videoFile = args[0];
		String framesDir = args[1];
		String framePrefix = "per";
		String frameSuffix = ".svg";

		int videoLength = 300;
		int startFrameIndex = 10;
		int endFrameIndex = 20;
		// Frames 10 to 20 inclusive give 11 frames.
		int numFrames = endFrameIndex - startFrameIndex + 1;
		// 300 / 11 gives about 27.27 seconds of video per frame.
		double durationPerFrame = videoLength * 1.0 / numFrames;

		List<Process> svgToGifProcesses = new ArrayList<Process>(numFrames);
		List<Process> cutVideoProcesses = new ArrayList<Process>(numFrames);
		List<Process> mergeProcesses = new ArrayList<Process>(numFrames);

		Runtime runtime = Runtime.getRuntime();
		for (int i = startFrameIndex; i <= endFrameIndex; ++i)
		{
			String svgFile = framesDir + "/" + framePrefix + i + frameSuffix;
			String gifFile = framesDir + "/" + framePrefix + i + ".gif";
			String cmd = "convert " + svgFile + " -transparent white "
					+ gifFile;
			// exec splits the command on whitespace, so paths containing spaces break the call;
			// processes are started but never waited on.
			Process svgToGifProcess = runtime.exec(cmd);
			svgToGifProcesses.add(svgToGifProcess);
		}

		for (int i = startFrameIndex; i <= endFrameIndex; ++i)
		{
			// Frame i starts (i - 10) * 27.27 seconds in, so frame 12 starts at about 54.5.
			double start = durationPerFrame * (i - startFrameIndex);
			String gifFile = framesDir + "/" + framePrefix + i + ".gif";
			String cutVideoFile = framesDir + "/cut" + i + ".mp4";

			String cmd = "ffmpeg -sameq -ss " + start + " -t " + durationPerFrame +
					" -i " + videoFile + " " + cutVideoFile;

			System.out.println(cmd);
			Process cutVideoProcess = runtime.exec(cmd);
			cutVideoProcesses.add(cutVideoProcess);
		}

	}

}

/*
 * Turns frames per10.svg to per20.svg in the frames directory into GIFs with white made
 * transparent. It cuts the video into equal consecutive clips, one per frame, using ffmpeg.
 * args[0] is the video path and args[1] the frames directory. Every conversion starts first, then
 * every cut, all running at once, and main returns after all have exited.
 */
package com.norvato.emap.pano.transform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoOverlayer
{
	final static boolean debug = true;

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
		int numFrames = endFrameIndex - startFrameIndex + 1;
		// 300 spread over 11 frames gives about 27.27 per clip.
		double durationPerFrame = videoLength * 1.0 / numFrames;

		List<Process> svgToGifProcesses = new ArrayList<Process>(numFrames);
		List<Process> cutVideoProcesses = new ArrayList<Process>(numFrames);
		List<Process> mergeProcesses = new ArrayList<Process>(numFrames);

		for (int i = startFrameIndex; i <= endFrameIndex; ++i)
		{
			String svgFile = framesDir + "/" + framePrefix + i + frameSuffix;
			String gifFile = framesDir + "/" + framePrefix + i + ".gif";
			String[] cmd = { "convert", svgFile, "-transparent", "white", gifFile };
			// The child writes to this program's own output, so it never blocks on a full pipe.
			Process svgToGifProcess = new ProcessBuilder(cmd).inheritIO().start();
			svgToGifProcesses.add(svgToGifProcess);
		}

		for (int i = startFrameIndex; i <= endFrameIndex; ++i)
		{
			// Frame 12 starts at 2 * 27.27, about 54.55.
			double start = durationPerFrame * (i - startFrameIndex);
			String gifFile = framesDir + "/" + framePrefix + i + ".gif";
			String cutVideoFile = framesDir + "/cut" + i + ".mp4";

			String[] cmd = { "ffmpeg", "-sameq", "-ss", String.valueOf(start), "-t", String.valueOf(durationPerFrame),
					"-i", videoFile, cutVideoFile };

			System.out.println(String.join(" ", cmd));
			Process cutVideoProcess = new ProcessBuilder(cmd).inheritIO().start();
			cutVideoProcesses.add(cutVideoProcess);
		}

		// Waiting order does not matter because every process is already running.
		for (Process process : svgToGifProcesses)
			process.waitFor();
		for (Process process : cutVideoProcesses)
			process.waitFor();

	}

}

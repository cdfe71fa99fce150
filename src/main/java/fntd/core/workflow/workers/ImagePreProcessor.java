/*
 * Prepares a working copy of an image for the later workflow steps. The constructor duplicates the
 * image so the caller's copy stays unchanged. doInBackground converts it to 32-bit float if needed
 * and can drop the first slice. getProcessedImage returns the result once the worker has finished.
 */
package fntd.core.workflow.workers;

import fntd.core.misc.FirstSliceRemover;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;

import ij.ImagePlus;
import ij.process.ImageConverter;

/**
 *
 * Class prepares a copy of the image for processing,
 * e.g. converting it to 32bit gray scale and removing the first slice.
 */
public class ImagePreProcessor  extends FNTDswingWorker{
	ImagePlus img;
	final FNTDoptions options;

	public ImagePreProcessor(ImagePlus img, FNTDoptions options) {
		this.img=img.duplicate();
		this.options=options;
	}

	@Override
	protected Integer doInBackground() throws Exception {
		publish(new FNTDworkerPublish(1,
				"Preprocess image..."));
		publish(new
				FNTDworkerPublish(64));
		setProgress(0);
		// convert image to 32bit gray scale if neccessary
		if (img.getType() != ImagePlus.GRAY32) {
			publish(new FNTDworkerPublish(1,
					"Convert image to 32bit gray scale"));
			FNTDoutput.message("Convert image to 32bit gray scale", 1);
			ImageConverter ic = new ImageConverter(img);
			ic.convertToGray32();
		}

		if (options.processingOptions.removeFirstSlice) {
			FNTDoutput.message("Remove first slice", 1);
			// img is reassigned to the image returned by remove.
			img = FirstSliceRemover.remove(img);
		}

		if (options.correctionOptions.correctSaturation) {
			FNTDoutput.error("Saturation correction not yet implemented.");
		}

		if (options.correctionOptions.useAdjustedCountRate) {
			FNTDoutput.error("Adjusted countrate not yet implemented.");
		}

		FNTDoutput.finishMessage(false);

		return FNTDworkerReturn.ALL_OK;
	}
	public ImagePlus getProcessedImage() {
		return img;
	}
}

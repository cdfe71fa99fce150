/*
 * Estimates and removes a smoothly varying background from every plane of a hyperstack, running as
 * a SwingWorker task. With the "Mosaic" correction setting, doInBackground creates one
 * BackgroundSubtractorUnit per channel, frame and slice and runs them on a fixed thread pool. It
 * waits on a shared CountDownLatch, which also drives the progress thread, then reassembles the
 * corrected planes and the background planes into two hyperstacks. Each unit works on its own
 * duplicated plane. Any other setting copies the input unchanged and pairs it with an all-zero
 * background. Both results are read through the getters once the worker has finished.
 */
package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Duplicator;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * This class takes care about the background correction.
 * With the "Mosaic" option the background is estimated from the most frequent intensity on a grid of points,
 * interpolated linearly between them and smoothed with a gauss filter before it is subtracted.
 * Otherwise the background image is all zeros and the image is left unchanged.
 *
 */
public final class BackgroundSubtractor extends FNTDswingWorker{

	private ImagePlus pimg = null;
	private final FNTDoptions fo;
	/**
	 * Background stack and corrected stack; both stay null until doInBackground completes, so the
	 * getters must only be called after the worker is done.
	 */
	private ImagePlus bimg;
	private ImagePlus nimg;

/**
 *
 * @return the image from the stack that contains the background images
 */
	public ImagePlus getBackgroundImage() {
		return bimg;
	}

	/**
	 *
	 * @return the image that was processed and functions as input to the following algorithms
	 */
	public ImagePlus getProcessedImage() {
		return nimg;
	}

	/**
	 * Only stores references; all the work happens later in doInBackground on the worker thread.
	 */
	public BackgroundSubtractor(ImagePlus pimg,FNTDoptions options) throws InterruptedException {

		this.pimg = pimg;
		this.fo = options;

	}

	@Override
	protected Integer doInBackground() throws Exception {
		FNTDoutput.startMessage("Subtracting background...");
		publish(new
					FNTDworkerPublish(32));
		setProgress(0);
		publish(new FNTDworkerPublish(1,
				"Subtracting background..."));



			// Exact, case-sensitive string match; any other value takes the pass-through branch
			// below.
			if (fo.correctionOptions.correctionBackground.equals("Mosaic")) {

				int nSlices = pimg.getNSlices();
				int nFrames = pimg.getNFrames();
				int nChannels = pimg.getNChannels();

				ImageStack resIms = new ImageStack(pimg.getWidth(), pimg.getHeight());
				ImageStack bkgIms = new ImageStack(pimg.getWidth(), pimg.getHeight());
				int slice = pimg.getSlice();
				int frame = pimg.getFrame();
				int channel = pimg.getChannel();

				// add the threads to parallelize
				int total = nSlices * nFrames * nChannels;
				double prog = 0;
				// Leaves one core free but always uses at least one thread; stored in the
				// inherited exec so that a cancel can shut it down.
				exec = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
				// One count per plane; each unit counts down after finishing, so the await below
				// returns only when every plane is done.
				final CountDownLatch latch = new CountDownLatch(total);
				BackgroundSubtractorUnit[] runnables = new BackgroundSubtractorUnit[total];
				int rIndex = 0;
				// Units are made in ImageJ's stack order: channel fastest, then slice, then frame.
				for (int j = 0; j < nFrames; ++j) {
					for (int k = 0; k < nSlices; ++k) {
						for (int i = 0; i < nChannels; ++i) {
							// Units are built one after another on this thread, so each plane is
							// duplicated from pimg before any concurrent work starts.
							runnables[rIndex++] = new BackgroundSubtractorUnit(i, j, k, pimg, fo);
						}
					}
				}
				fp = new FNTDoutput();
				// The progress thread watches the same latch; kept in the inherited fp so that a
				// cancel can stop it.
				fp.startProgressThread(latch, total, this);

				for (BackgroundSubtractorUnit r: runnables) {
					r.setLatch(latch);
					exec.execute(r);
				}
				// wait for all units, then shut down the executor
				latch.await();

				exec.shutdown();
				fp.stopProgressThread();

				rIndex = 0;
				// Uses the same nesting as the creation loop, so each runnables index pairs with
				// the plane it was built from.
				for (int j = 0; j < nFrames; ++j) {
					for (int k = 0; k < nSlices; ++k) {
						for (int i = 0; i < nChannels; ++i) {
							resIms.addSlice(runnables[rIndex].getResultingImage());
							bkgIms.addSlice(runnables[rIndex++].getBackgroundImage());
						}
					}
				}
			bimg = new ImagePlus();
			bimg.setStack(bkgIms, pimg.getNChannels(), pimg.getNSlices(), pimg.getNFrames());
			bimg.setOpenAsHyperStack(true);

			nimg = new ImagePlus();
			nimg.setStack(resIms, pimg.getNChannels(), pimg.getNSlices(), pimg.getNFrames());
			nimg.setOpenAsHyperStack(true);
		} else {
			// Pass-through: the processed image is a plain copy of the input.
			nimg = pimg.duplicate();
			ImageStack is = new ImageStack(pimg.getWidth(), pimg.getHeight());
			// One zero-filled float plane per channel × slice × frame, e.g. 2 × 5 × 1 = 10 planes,
			// so the layout matches nimg.
			for (int i = 0; i < nimg.getNChannels() * nimg.getNSlices() * nimg.getNFrames(); ++i) {
				FloatProcessor fp = new FloatProcessor(pimg.getWidth(), pimg.getHeight());
				fp.setValue(0.0);
				fp.fill();
				is.addSlice(fp);
			}
			bimg = new ImagePlus("", is);
			bimg.setDimensions(nimg.getNChannels(), nimg.getNSlices(), nimg.getNFrames());
			bimg.setOpenAsHyperStack(true);

		}
		bimg.setTitle("Background - " + pimg.getTitle());
		nimg.setTitle("Processed net - " + pimg.getTitle());

		setProgress(100);
		FNTDoutput.finishMessage(true);
		publish(new FNTDworkerPublish(64));
		return FNTDworkerReturn.ALL_OK;
	}

	/**
	 * Corrects a single plane; getResultingImage and getBackgroundImage are only meaningful after
	 * run has completed.
	 */
	public class BackgroundSubtractorUnit implements Runnable {

		private final int channelNo;
		private final int frameNo;
		private final int sliceNo;

		private CountDownLatch latch;

		private final FNTDoptions fo;

		/**
		 * Untouched copy of the plane; vImageProcessor is a second copy that has the background
		 * subtracted in place.
		 */
		private final FloatProcessor vOrigImageProcessor;
		private FloatProcessor vImageProcessor;
		private FloatProcessor vBackgroundProcessor;

		/**
		 * Defaults only; the constructor replaces the window size, step and blur radius from the
		 * options.
		 */
		private int mLength = 20;
		/* number of intensity bins */
		private final int mBins = 255;

		/* background generation parameters */
		private int mStepSize = mLength / 2; // distance between grid points
		private float mBinSize = 0;
		private float mGaussBlurRadius = mStepSize;

		private final int mWidth, mHeight;



		public BackgroundSubtractorUnit(int channelNo, int frameNo, int sliceNo, ImagePlus theImage,FNTDoptions fo) {
			this.channelNo = channelNo;
			this.frameNo = frameNo;
			this.sliceNo = sliceNo;
			this.fo = fo;
			Duplicator dp = new Duplicator();
			// Duplicator counts channels, slices and frames from 1, hence the +1; the cast
			// requires a 32-bit float image, otherwise it throws ClassCastException.
			vOrigImageProcessor = (FloatProcessor) dp.run(theImage, channelNo + 1, channelNo + 1, sliceNo + 1, sliceNo + 1, frameNo + 1,
					frameNo + 1).getProcessor();
			vImageProcessor = (FloatProcessor) dp.run(theImage, channelNo + 1, channelNo + 1, sliceNo + 1, sliceNo + 1, frameNo + 1,
					frameNo + 1).getProcessor();

			mHeight=vOrigImageProcessor.getHeight();
			mWidth=vOrigImageProcessor.getWidth();
			mLength = this.fo.correctionOptions.backgroundWindowSize;
			// Grid spacing is half the window, e.g. window 20 gives grid points every 10 px and a
			// blur radius of 10; the window must be at least 2, otherwise the step is zero.
			mStepSize = mLength / 2; // distance between grid points
			mGaussBlurRadius = mStepSize;
		}

		public FloatProcessor getOriginalImage() {
			return vOrigImageProcessor;
		}
		public FloatProcessor getResultingImage() {
			return vImageProcessor;
		}
		public FloatProcessor getBackgroundImage() {
			return vBackgroundProcessor;
		}
		public void setLatch(CountDownLatch latch) {
			this.latch = latch;
		}


		@Override
		public void run() {
			// The count-down comes after the work, so the outer latch.await cannot return before
			// this plane is finished.
			runFromBackgroundSubtractor2_();
			latch.countDown();
		}


		public void runFromBackgroundSubtractor2_() {
			int vWidth = vImageProcessor.getWidth(), vHeight = vImageProcessor.getHeight();

			vBackgroundProcessor = new FloatProcessor(vWidth, vHeight);

			// find the histogram parameters of the image
			vImageProcessor.resetMinAndMax();
			// Example: min 0 and max 510 give a bin size of 2.
			mBinSize = (float)(vImageProcessor.getMax() - vImageProcessor.getMin()) / mBins;
			// On a flat image every value falls into bin 0, and the background equals that value.
			if (mBinSize == 0.0f)
				mBinSize = 1.0f;

			// Samples the modal intensity at every grid point; the other pixels are filled in
			// below.
			for (int vY = 0; vY < vHeight; vY += mStepSize) {
				for (int vX = 0; vX < vWidth; vX += mStepSize) {
					vBackgroundProcessor.setf(vX, vY, GetBackgroundIntensityAt(vX, vY, vImageProcessor));
				}
			}

			// Extra samples on the last row and column give the interpolation an endpoint at the
			// edges when the size is not a multiple of the step.
			for (int vX = 0; vX < vWidth; vX += mStepSize) {
				vBackgroundProcessor.setf(vX, mHeight - 1, GetBackgroundIntensityAt(vX, mHeight - 1, vImageProcessor));
			}
			for (int vY = 0; vY < mHeight; vY += mStepSize) {
				vBackgroundProcessor.setf(mWidth - 1, vY, GetBackgroundIntensityAt(mWidth - 1, vY, vImageProcessor));
			}
			vBackgroundProcessor.setf(mWidth - 1, mHeight - 1, GetBackgroundIntensityAt(mWidth - 1, mHeight - 1, vImageProcessor));

			// interpolate in x dimension
			for (int vY = 0; vY < vHeight + mStepSize - 1; vY += mStepSize) {
				if (vY >= vHeight)
					vY = vHeight - 1;
				for (int vX = 0; vX < vWidth; vX++) {
					int vA = vX % mStepSize;
					if (vA == 0)
						continue;
					// Example with step 10: vX=13 gives vA=3 and weights 0.7 and 0.3 for columns
					// 10 and 20; near the edge the right column is clamped (width 105, vX=103 →
					// 100 and 104) and the weights use that shorter span (0.25 and 0.75).
					int vRightPixelIndex = (vX - vA + mStepSize) < vWidth ? (vX - vA + mStepSize) : vWidth - 1;
					int vSpan = vRightPixelIndex - (vX - vA);
					float vShadedIntensity = (float)(vSpan - vA) / vSpan * vBackgroundProcessor.getPixelValue(vX - vA, vY) + (float)vA / vSpan
							* vBackgroundProcessor.getPixelValue(vRightPixelIndex, vY);
					vBackgroundProcessor.setf(vX, vY, vShadedIntensity);
				}
			}


			// interpolate in y dimension
			for (int vY = 0; vY < vHeight; vY++) {
				// Fills only the grid columns, reading only sampled points, so this pass does not
				// depend on the x pass.
				int vB = vY % mStepSize;
				if (vB == 0)
					continue;
				int vBottomPixelIndex = (vY - vB + mStepSize) < vHeight ? (vY - vB + mStepSize) : vHeight - 1;
				int vSpanY = vBottomPixelIndex - (vY - vB);
				// Same bound-and-clamp pattern as the x pass, so the last column is included.
				for (int vX = 0; vX < vWidth + mStepSize - 1; vX += mStepSize) {
					if (vX >= mWidth)
						vX = mWidth - 1;
					float vShadedIntensity = (float)(vSpanY - vB) / vSpanY * vBackgroundProcessor.getPixelValue(vX, vY - vB) + (float)vB / vSpanY
							* vBackgroundProcessor.getPixelValue(vX, vBottomPixelIndex);
					vBackgroundProcessor.setf(vX, vY, vShadedIntensity);
				}
			}

			// calculate the mean values
			for (int vY = 0; vY < vHeight; vY++) {
				// Pixels off both grid lines get the mean of the x and y interpolation. This needs
				// both passes above, and because it reads only grid rows and columns, writing in
				// raster order does not affect later pixels.
				int vB = vY % mStepSize;
				if (vB == 0)
					continue;
				int vBottomPixelIndex = (vY - vB + mStepSize) < vHeight ? (vY - vB + mStepSize) : vHeight - 1;
				int vSpanY = vBottomPixelIndex - (vY - vB);
				for (int vX = 0; vX < vWidth; vX++) {
					int vA = vX % mStepSize;
					if (vA == 0)
						continue;
					int vRightPixelIndex = (vX - vA + mStepSize) < vWidth ? (vX - vA + mStepSize) : vWidth - 1;
					int vSpan = vRightPixelIndex - (vX - vA);

					float vShadedIntensityInX = (float)(vSpan - vA) / vSpan * vBackgroundProcessor.getPixelValue(vX - vA, vY) + (float)vA / vSpan
							* vBackgroundProcessor.getPixelValue(vRightPixelIndex, vY);
					float vShadedIntensityInY = (float)(vSpanY - vB) / vSpanY * vBackgroundProcessor.getPixelValue(vX, vY - vB) + (float)vB / vSpanY
							* vBackgroundProcessor.getPixelValue(vX, vBottomPixelIndex);

					vBackgroundProcessor.setf(vX, vY, (vShadedIntensityInX + vShadedIntensityInY) / 2);
				}
			}

			// Separable blur, horizontal and then vertical, that smooths the piecewise-linear
			// mosaic before it is subtracted.
			float[] vKernel = GenerateGaussKernel(mGaussBlurRadius);
			vBackgroundProcessor.convolve(vKernel, vKernel.length, 1);
			vBackgroundProcessor.convolve(vKernel, 1, vKernel.length);

			// Both arrays have the same width × height layout, so index vI is the same pixel in
			// each.
			float[] vPixels = (float[])vImageProcessor.getPixels();
			float[] vBackgroundPixels = (float[])vBackgroundProcessor.getPixels();
			for (int vI = 0; vI < vPixels.length; vI++) {
				vPixels[vI] -= vBackgroundPixels[vI];
			}
		}

		/**
		 * Calculates the most frequent intensity value in a mask at the location <code>aX, aY</code>.
		 *
		 * @param aX
		 * @param aY
		 * @param aImageProcessor
		 * @return background intensity estimation
		 */
		private float GetBackgroundIntensityAt(int aX, int aY, ImageProcessor aImageProcessor) {
			// 256 slots, one more than mBins, so a value equal to the maximum still has a slot.
			int[] vHistogramm = new int[256];
			int vPointerOnMax = 0;

			float vHistoStartIntensity = (float)aImageProcessor.getMin();

			// Scans a (2·mLength+1)² window, e.g. 41 × 41 for mLength 20; coordinates outside the
			// image take the nearest edge pixel.
			for (int vSliderIndY = aY - mLength; vSliderIndY <= aY + mLength; vSliderIndY++) {
				for (int vSliderIndX = aX - mLength; vSliderIndX <= aX + mLength; vSliderIndX++) {
					int vPX = vSliderIndX;
					int vPY = vSliderIndY;
					if (vSliderIndX < 0)
						vPX = 0;
					if (vSliderIndY < 0)
						vPY = 0;
					if (vSliderIndX >= mWidth)
						vPX = mWidth - 1;
					if (vSliderIndY >= mHeight)
						vPY = mHeight - 1;
					float vV = aImageProcessor.getPixelValue(vPX, vPY);

					if (vPointerOnMax == 334)
						System.out.println("Stop");

					// Bin indices rely on getMin and mBinSize set in
					// runFromBackgroundSubtractor2_. The pointer moves only when a bin strictly
					// exceeds the current maximum, so in a tie the bin that reached that count
					// first wins.
					if (++vHistogramm[(int)(((vV - vHistoStartIntensity) / mBinSize))] > vHistogramm[vPointerOnMax]) {
						vPointerOnMax = (int)((vV - vHistoStartIntensity) / mBinSize);
					}
				}
			}

			// Returns the lower edge of the modal bin, e.g. bin 3 with size 2 and min 0 gives 6.
			return vPointerOnMax * mBinSize + vHistoStartIntensity;
		}

		/**
		 * Generate a gauss kernel for convolution.
		 *
		 * @param aRadius
		 * @return gauss convolution kernel
		 */
		private float[] GenerateGaussKernel(float aRadius) {
			// Length 6·radius+1 covers ±3 radii, e.g. radius 10 gives 61 entries with the center
			// at 30; a fractional radius is truncated when sizing.
			float[] vKernel = new float[3 * (int)aRadius * 2 + 1];
			int vM = vKernel.length / 2;
			for (int vI = 0; vI < vM; vI++) {
				vKernel[vI] = (float)(1 / (2.0 * Math.PI * aRadius * aRadius) * Math.exp(-(float)((vM - vI) * (vM - vI)) / (2 * aRadius * aRadius)));
				vKernel[vKernel.length - vI - 1] = vKernel[vI];
			}
			// The center entry uses exp(0) = 1, so only the constant factor remains.
			vKernel[vM] = (float)(1 / (2.0 * Math.PI * aRadius * aRadius));
			return vKernel;
		}


	}
}

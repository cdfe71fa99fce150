/*
 * Turns a hyperstack into one with a single slice per channel and frame, each the mean of that
 * channel and frame's z slices. The static getImage averages a duplicate and returns it, leaving
 * the input unchanged; the instance getImage replaces its own image's stack in place.
 */
package fntd.core.misc;

import fntd.core.output.FNTDoutput;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.ZProjector;

public class ImageIntensityAverager 
{
	private ImagePlus img;
	
	public ImageIntensityAverager()
	{	
	}
	
	public ImageIntensityAverager(ImagePlus img)	
	{
		this.img = img;
	}

	public static ImagePlus getImage(ImagePlus orgImg)
	{
		FNTDoutput.startMessage("Creating average intensity image...");
		ImageIntensityAverager avi = new ImageIntensityAverager(orgImg.duplicate());
		avi.getImage();
		FNTDoutput.finishMessage(false);
		return avi.img;
	}
	
	public void getImage()
	{
		int nFrames = img.getNFrames();

		int nChannels = img.getNChannels();
		int nSlices = img.getNSlices();
		int nImages = nFrames * nChannels;

		ImageStack oldStack = img.getStack();
		ImageStack stack = new ImageStack(img.getWidth(),img.getHeight());
		
		for (int i=0;i<nImages;i++) {	
			ImageStack tmpStack = new ImageStack(img.getWidth(),img.getHeight());
			// i runs channel-fastest: with 2 channels, i=3 maps to channel 2, frame 2, the order
			// setStack expects below.
			for (int j=0;j<nSlices;j++) tmpStack.addSlice(oldStack.getProcessor(img.getStackIndex(i%nChannels+1,j+1,i/nChannels+1)));
			ZProjector zp = new ZProjector(new ImagePlus("tmp",tmpStack));
			zp.setMethod(ZProjector.AVG_METHOD);
			zp.doProjection();
			stack.addSlice(zp.getProjection().getProcessor());
		}
		img.setTitle("Avg Int of " + img.getTitle());
		img.setStack(stack,nChannels,1,nFrames);
	}
}

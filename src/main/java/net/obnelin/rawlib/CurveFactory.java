package net.obnelin.rawlib;

import java.awt.Point;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class generates various curves
 */
public class CurveFactory {

	/**
	 * Curves built here have 0xFFFF entries, and each entry is scaled to 0..GENERIC_MAX, which is
	 * 255.
	 */
	private static int GENERIC_SIZE=0xFFFF;
	private static int GENERIC_MIN=0;
	private static int GENERIC_MAX=0xFF;
	
	private static Curve defaultCurve=null;
	
	/**
	 * Generic method signature, generates a gamma based curve and then
	 * applies a hollywood curve using the contrast scaler. To fall back to
	 * plain gamma calculations, pass this method a contrast of 0 and you
	 * get a generic gamma curve
	 * 
	 * @param gamma
	 * @param contrast
	 * @param brightness
	 * @return generated curve of customized form
	 */
	public static Curve createCurve(double gamma, double contrast, double brightness) {
		return createCurve(gamma,contrast,brightness,GENERIC_SIZE);
	}
	
	/**
	 * Generates a spline curve from a set of points. Not implemented yet,
	 * always returns null.
	 * 
	 * @param gamma
	 * @param points
	 * @return generated curve
	 */
	public static Curve createCurve(double gamma, Point[] points) {
		// This ends in the points-based overload, so it always returns null.
		return createCurve(gamma, points, GENERIC_SIZE);
	}
	
	/**
	 * Generates a curve with a given amount of points, otherwise much like the
	 * generic method signatures described above
	 * 
	 * @param gamma
	 * @param contrast
	 * @param brightness
	 * @param size
	 * @return generated curve with n points
	 */
	public static Curve createCurve(double gamma, double contrast, double brightness, int size) {
		Curve curve=new Curve(size);
		
		double[] working=new double[size];
		
		// Contrast 0 gives epsilon 1, which leaves values unchanged; 25 gives log(0.25)/log(0.5) =
		// 2, which steepens the S around 0.5. The log is defined only for contrast below 50.
		double epsilon=Math.log(1.0-(contrast+50.0)/100.0)/Math.log(0.5);
		
		//first calulate the gamma curve
		for (int i=0;i<size;i++) {
			// Divides by size rather than size-1, so val runs from 0 up to (size-1)/size and never
			// reaches 1.
			double val=1.0*i/size;
			
			if (val>1.0) val=1.0;
			
			val=Math.pow(val,1.0/gamma);
			
			if (val<0) val=0;
			if (val>1) val=1;
			
			working[i]=val;
		}
		
		//now scale curve to fit desired contrast (hollywood curve)
		for (int i=0;i<size;i++) {
			double val=working[i];
			
			if (val>1.0) val=1.0;
			
			// The two halves mirror each other around 0.5, so 0.5 maps to itself for any epsilon.
			if (val<0.5) {
				val=Math.pow(2.0*val,epsilon)/2.0;
			} else {
				val=1.0-Math.pow(2.0*(1.0-val),epsilon)/2.0;
			}
			
			// At i=0 working[0] is 0, so 0/0 gives NaN and the int cast below stores 0.
			val=1.0*val/working[i]*working[i];
			// Truncates rather than rounds; an input just below 1.0 becomes 254, not 255.
			curve.getCurve()[i]=(int)(val*GENERIC_MAX);
			
		}
		
		return curve;
	}
	
	/**
	 * Generic call to modifying an existing curve to enhance contrast and
	 * brightness, according to the numbers specified. This can be useful
	 * for enhancing existing curves
	 * 
	 * @param curve
	 * @param contrast
	 * @param brightness
	 * @return new curve
	 */
	public static Curve createCurve(Curve curve, double contrast, double brightness) {
		return createCurve(curve, contrast, brightness, -1, -1);
	}
	
	/**
	 * Generates a new curve by modifying an existing one according to a few 
	 * parameters
	 * 
	 * @param curve
	 * @param contrast
	 * @param brightness
	 * @param shadowBoost amount of extra shadow boost
	 * @param shadowDepth set to -1 to have shadowBoost be ignored
	 * @return new curve
	 */
	public static Curve createCurve(Curve curve, double contrast, double brightness, double shadowBoost, double shadowDepth) {
		double epsilon=Math.log(1.0-(contrast+50.0)/100.0)/Math.log(0.5);
		int size=curve.size();
		
		Curve newc=new Curve(size);
		for (int i=0;i<size;i++) {
			// Brings the stored entry back to 0..1; entries above GENERIC_MAX are clamped to 1
			// only for the contrast step.
			double a=1.0*curve.getCurve()[i]/GENERIC_MAX;
			
			if (a>1.0) a=1.0;
			
			double val;
			if (a<0.5) {
				val=Math.pow(2.0*a,epsilon)/2.0;
			} else {
				val=1.0-Math.pow(2.0*(1.0-a),epsilon)/2.0;
			}
			
			//apply shadow gamma compensation
			if (shadowDepth>0 && shadowBoost>0) {
				double boost=shadowBoost;
				double shadow=shadowDepth;
				
				// At a=1 the factor is exactly 1, so highlights are untouched. At a=0 it is
				// (1+boost)/(1+boost*e^(-1/shadow)); with boost 1 and shadow 0.1 that is about 2,
				// which doubles the deepest shadows.
				double factor=(1+boost*Math.exp(-a/shadow));
				factor/=(1+boost*Math.exp(-1.0/shadow));
				
				val=val*factor;
			}
			
			// Applies the gain val/a to the original entry. For entries up to GENERIC_MAX this
			// equals val*GENERIC_MAX, while larger entries keep their magnitude.
			val=1.0*val/a*curve.getCurve()[i];
			newc.getCurve()[i]=(int)val;
			
		}
		
		return newc;
	}
	
	/**
	 * Curve from a given points set; currently always returns null
	 * 
	 * @param gamma
	 * @param points
	 * @param size
	 * @return null
	 */
	public static Curve createCurve(double gamma, Point[] points, int size) {
		return null;
	}
	
	/**
	 * Skips a 28-byte header and takes the next 4096 bytes as entries of 0..255. Any I/O error is
	 * printed and null is returned.
	 */
	public static Curve loadCurve(File curveFile) {
		Curve crv=null;
		
		try {
			FileIO io=new FileIO(curveFile.getAbsolutePath());
			
			crv=new Curve(4096);
			int[] data=crv.getCurve();
			io.seek(0x1c);
			for (int i=0;i<4096;i++) {
				data[i]=io.get8()&0xFF;
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return crv;
	}
	
	public static Curve loadCurve(String resource) {
		Curve crv=null;
		
		try {
			int size=4096;
			
			int data=0;
			int pos=0;
			ClassLoader cl=ClassLoader.getSystemClassLoader();
			// A missing resource gives a null stream; the NullPointerException is caught below and
			// null is returned.
			InputStream in=cl.getResourceAsStream(resource);
			
			in.skip(0x1c);
			crv=new Curve(4096);
			int[] da=crv.getCurve();
			// At end of stream read() gives -1, which the mask stores as 255.
			for (int i=0;i<4096;i++) {
				da[i]=in.read()&0xFF;
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return crv;
	}

	private static final String DEFAULTRESOURCE="net/obnelin/rawlib/default.crv";
	public static Curve loadLibraryDefaultCurve() {
		
		// Only a successful load is cached. After a failure, null is returned and the next call
		// tries again.
		if (defaultCurve!=null) return defaultCurve;
		
		Curve crv=null;
		
		try {
			int size=4096;
			
			int data=0;
			int pos=0;
			ClassLoader cl=ClassLoader.getSystemClassLoader();
			InputStream in=cl.getResourceAsStream(DEFAULTRESOURCE);
			
			in.skip(0x1c);
			crv=new Curve(4096);
			int[] da=crv.getCurve();
			for (int i=0;i<4096;i++) {
				da[i]=in.read()&0xFF;
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		defaultCurve=crv;
		return crv;
	}
}

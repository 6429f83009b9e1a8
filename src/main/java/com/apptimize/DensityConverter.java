/*
 * Converts integer values with one scale factor taken from Android display metrics: unwrap
 * multiplies by the factor and wrap divides by it, each rounding to an int.
 */
package com.apptimize;

import android.content.res.Resources;

public class DensityConverter implements UnitConverter<Number, Number>
{
	private float scale;
	
	public DensityConverter(float scale) {
		this.scale = scale;
	}
	
	public static DensityConverter forDensity(Resources resources) {
		return new DensityConverter(resources.getDisplayMetrics().density);
	}
	
	public static DensityConverter forScaledDensity(Resources resources) {
		return new DensityConverter(resources.getDisplayMetrics().scaledDensity);
	}

	@Override
	public Number wrap(Number value) 
	{
		// The input is first truncated by intValue; adding 0.5f before the int cast then rounds
		// half up for non-negative results, so with scale 2.0 wrap(15) gives (int)(7.5 + 0.5) = 8.
		return (int) (value.intValue() / this.scale + 0.5f);
	}

	@Override
	public Number unwrap(Number value) 
	{
		return (int) (value.intValue() * this.scale + 0.5f);
	}

	@Override
	public Class<Number> valueClass() 
	{
		return Number.class;
	}

	@Override
	public Class<Number> wrapperClass() 
	{
		return Number.class;
	}
}

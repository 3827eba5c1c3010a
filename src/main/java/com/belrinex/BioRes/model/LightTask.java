/*
 * Pairs a PHLight with a duration and prints as the light's unique ID, a '#' and the duration.
 */
package com.belrinex.BioRes.model;

import com.philips.lighting.model.PHLight;

public class LightTask {
	public PHLight light;
	public short duration;

	public LightTask(PHLight light, short duration) {
		this.light = light;
		this.duration = duration;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(light.getUniqueId()).append("#").append(duration).toString();
	}
}

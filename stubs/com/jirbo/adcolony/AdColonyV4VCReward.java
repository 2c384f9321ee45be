// Stand-in for the AdColony SDK's AdColonyV4VCReward: a viewer's reward, whether it was given and its name.
package com.jirbo.adcolony;

public class AdColonyV4VCReward {
	private final boolean success;
	private final String name;

	AdColonyV4VCReward(boolean success, String name) {
		this.success = success;
		this.name = name;
	}

	public boolean success() {
		return success;
	}

	public String name() {
		return name;
	}
}

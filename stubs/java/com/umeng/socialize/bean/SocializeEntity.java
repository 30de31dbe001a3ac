// Stand-in for the share service's SDK, which can't be had here: what is shared, named by
// the descriptor the app passes; with no service behind it, it never becomes initialized.
package com.umeng.socialize.bean;

public class SocializeEntity {
	public final String descriptor;
	public boolean initialized;

	public SocializeEntity(String descriptor) {
		this.descriptor = descriptor;
	}
}

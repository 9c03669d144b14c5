/*
 * Describes a resource file by local path, optional URL and whether it is OFFLINE or ONLINE,
 * defaulting to OFFLINE; it can be serialized and cloned.
 */
package de.seltatec.android.model.resources;

import java.io.Serializable;

public class File implements Serializable, Cloneable {
	
	private String path; 
	
	private Location location = Location.OFFLINE;
	
	private String url;
	
	/**
	 * Object.clone makes a shallow copy; the fields are Strings and an enum, which are immutable,
	 * so the copy shares nothing it could change. The catch is only there to drop the checked
	 * exception from the signature, since the class implements Cloneable.
	 */
	@Override
	public File clone() {
		try {
			return (File) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}		
	}

	public String getPath() {
		return path;
	}

	public Location getLocation() {
		return location;
	}

	public String getUrl() {
		return url;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public static enum Location {
		OFFLINE, ONLINE
	}
	
	
}

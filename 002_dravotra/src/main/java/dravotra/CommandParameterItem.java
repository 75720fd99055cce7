/*
 * Represents a single command parameter as plain text, a path to a script, or an image with its
 * file path and pixels. The checks exclude each other: isImage wins whenever filepath is set, and
 * isScript needs text that looks like a file path. isText covers the rest, including when both
 * text and path are null.
 */
package dravotra;

import java.awt.image.BufferedImage;

public class CommandParameterItem {
	private String commandParameter = null;
	private BufferedImage image = null;
	private String filepath = null;

	
	public CommandParameterItem(String commandParameter) {
		this.commandParameter = commandParameter;
	}
	
	public CommandParameterItem(String commandParameter, String filepath, BufferedImage image) {
		this.commandParameter = commandParameter;
		this.filepath = filepath;
		this.image = image;
	}
	
	public String getCommandParameter() {
		return commandParameter;
	}

	public void setCommandParameter(String commandParameter) {
		this.commandParameter = commandParameter;
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}
	
	/**
	 * Falls back to the path for image parameters, and returns null when both are null.
	 */
	public String toString() {
		if (commandParameter != null) {
			return commandParameter;
		}
		else {
			return filepath;
		}
	}
	
	public boolean isText() {
		if (isScript()) {
			return false;
		}
		if (filepath == null) {
			return true;
		}
		return false;
	}
	
	public boolean isImage() {
		if (filepath != null) {
			return true;
		}
		return false;
	}
	
	public boolean isScript() {
		if (isImage()) {
			return false;
		}
		else if (commandParameter == null) {
			return false;
		}
		else if (commandParameter.toLowerCase().startsWith("http:") || commandParameter.toLowerCase().startsWith("www.")) {
			return false;
		}
		else {
			boolean containsSlash = commandParameter.indexOf('/') >= 0;
			boolean containsBackslash = commandParameter.indexOf('\\') >= 0;
			boolean containsDot = commandParameter.indexOf('.') >= 0;
			if ((containsSlash || containsBackslash) && containsDot) {
				return true;
			}
			else {
				return false;
			}
		}
	}
}

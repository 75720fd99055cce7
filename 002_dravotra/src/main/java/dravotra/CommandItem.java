/*
 * Holds one command's text, its parameters in the order they were added, and four line numbers
 * that stay 0 until set. getCommandParameters returns the internal list itself, so additions made
 * through it show up here.
 */
package dravotra;

import java.util.ArrayList;
import java.util.List;

public class CommandItem {
	/**
	 * Starts empty rather than null, so callers can loop over it before any parameter is added.
	 */
	private List<CommandParameterItem> commandParameters = new ArrayList<CommandParameterItem>();
	/**
	 * Each line number is stored on its own; nothing here checks that a start comes before its
	 * end.
	 */
	private int startLine = 0;
	private int endLine = 0;
	private int startCommandLine = 0;
	private int endCommandLine = 0;
	private String commandLine = null;

	public CommandItem(String commandLine) {
		this.commandLine = commandLine;
	}
	
	public void addCommandParameter(CommandParameterItem item) {
		this.commandParameters.add(item);
	}
	
	public List<CommandParameterItem> getCommandParameters() {
		return commandParameters;
	}
	
	
	public int getStartLine() {
		return startLine;
	}
	public void setStartLine(int startLine) {
		this.startLine = startLine;
	}
	public int getEndLine() {
		return endLine;
	}
	public void setEndLine(int endLine) {
		this.endLine = endLine;
	}
	public String getCommandLine() {
		return commandLine;
	}

	public void setCommandLine(String commandLine) {
		this.commandLine = commandLine;
	}

	public int getStartCommandLine() {
		return startCommandLine;
	}

	public void setStartCommandLine(int startCommandLine) {
		this.startCommandLine = startCommandLine;
	}

	public int getEndCommandLine() {
		return endCommandLine;
	}

	public void setEndCommandLine(int endCommandLine) {
		this.endCommandLine = endCommandLine;
	}
	
}

package veldavik;

/**
 * One finished run of a script, as a row of the test history.
 */
public class TestStat {
	private String scriptPath;
	private String scriptFilename;
	private String date;
	private String time;
	private int noPassed;
	private int noFailed;

	public TestStat(String scriptPath, String scriptFilename, String date, String time, int noPassed, int noFailed){
		this.scriptPath = scriptPath;
		this.scriptFilename = scriptFilename;
		this.date = date;
		this.time = time;
		this.noPassed = noPassed;
		this.noFailed = noFailed;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	public int getNoFailed() {
		return noFailed;
	}
}

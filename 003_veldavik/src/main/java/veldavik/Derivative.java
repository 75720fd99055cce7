/*
 * Holds a step from one pixel to another with an integer delta, and orders steps by delta
 * ascending, so sorting puts the smallest change first; for deltas 3 and 7, compareTo returns 3 -
 * 7 = -4, placing 3 before 7.
 */
package veldavik;

public class Derivative implements Comparable{
	protected Pixel fromPixel;
	protected Pixel toPixel;
	protected int delta;
	
	public Derivative(Pixel fromPixel, Pixel toPixel, int delta){
		this.fromPixel = fromPixel;
		this.toPixel = toPixel;
		this.delta = delta;
	}

	public int compareTo(Object o) {
		Derivative other = (Derivative) o;
		return getDelta() - other.getDelta();	
	}

	public int getDelta() {
		return delta;
	}
	public void setDelta(int delta) {
		this.delta = delta;
	}
	public Pixel getFromPixel() {
		return fromPixel;
	}
	public void setFromPixel(Pixel fromPixel) {
		this.fromPixel = fromPixel;
	}
	public Pixel getToPixel() {
		return toPixel;
	}
	public void setToPixel(Pixel toPixel) {
		this.toPixel = toPixel;
	}
}

import java.util.Random;

/**
 * extended <code>Random</code> class
 * 
 * @see java.util.Random
 */
class BoundedRandom extends Random {

	public BoundedRandom() {
		super();
	}
	
	public int nextPercent(){
		int percent;
		// next(5) yields 0..31, so the first draw always ends the loop.
		for (percent = -1; (percent > 99) || (percent < 0); percent = super.next(5)) {
		};
		
		return percent;
	}
}

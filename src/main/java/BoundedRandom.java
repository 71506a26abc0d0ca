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
		// next(7) yields 0..127; draws above 99 are thrown away.
		for (percent = -1; (percent > 99) || (percent < 0); percent = super.next(7)) {
		}
		
		return percent;
	}
}

/*
 * Registers as a rank-0 symbol while holding one sync value per argument of the given rank.
 */
package terms;

public class synchronizedSymbol extends symbol {
    private int[] syncInfo;

    public synchronizedSymbol(String s, int rank) {
        super(s,0); // superclass keeps rank = 0

	this.syncInfo = new int[rank];
        
    }

    public void setSync(int place, int value) {
	this.syncInfo[place] = value;
    }

    /**
     * Returns a copy, so callers cannot change the stored array.
     */
    public int[] getSync() {
	return syncInfo.clone();
    }

    public void setSync(int[] syncInfo) {
	this.syncInfo = syncInfo;
    }
}

/*
 * Gives each node of a term tree the bookkeeping needed for stepwise rewriting: a link to the
 * current result term, a step counter, a bit set of solvable state indices, bit-set lists keyed by
 * an index below mtTransducer.stateSize, a safe-parameter bit set and a bottom-most flag. The
 * constructors rebuild every subterm as an extendedTerm, so the casts in extendedSubterm and the
 * copy constructor hold. getCurrentResultTree follows result links through the whole tree to build
 * a fresh copy of the latest rewritten form.
 */
package terms;

import generators.mtTransducer;

import java.util.BitSet;
import java.util.Vector;

public class extendedTerm extends term {
    /**
     * Null until first set; get treats null as an empty set, so it returns false.
     */
    private BitSet solvableStates =null;

    // bitset for holding safe parameter sets
    private BitSet safeParameters=null;

    private extendedTerm result=null;      // the current result term of this
    /**
     * -1 means unstarted; 0 and above count steps, and getStepwiseResult only returns result once
     * counter is at least 0.
     */
    private int counter= -1;   // the number of transitions performed on this result
    // -1 indicates rewriting has not been started yet

    private boolean bottomMostState=false; 

    /**
     * Wraps every node of a plain term recursively; all annotation fields keep their defaults.
     */
    public extendedTerm(term t) {
	super(t.topSymbol());
	int rank = t.topSymbol().rank();
	for(int i=0;i<rank;i++)
	    defineSubterm(i,new extendedTerm(t.subterm(i)));
    }

    public extendedTerm(symbol s) {
	super(s);
    } 

    /**
     * Every subterm of t must be an extendedTerm or the cast throws; the result chain, bit sets
     * and lists are copied, so changing the copy leaves t unchanged.
     */
    public extendedTerm(extendedTerm t) {   // deep clone
	super(t.topSymbol());
	if( t.getResult() != null ) 
	    result = new extendedTerm(t.getResult());
	counter = t.getCounter();
	bottomMostState = t.bottomMostState;
	if( t.solvableStates != null)
	    solvableStates = (BitSet) t.solvableStates.clone();
	bList = t.bListClone();
	safeParameters = t.safeParametersClone();
	int rank = t.topSymbol().rank();
	for(int i=0;i<rank;i++)
	    defineSubterm(i,new extendedTerm((extendedTerm)t.subterm(i)));
    }

    public extendedTerm extendedSubterm(int i) {
	return (extendedTerm) super.subterm(i);
    }

    public void resetCounter() {
	counter = -1;
    }

    public void increaseCounter() {
	counter = counter + 1;
    }

    /**
     * Never goes below -1: 2 becomes 1, while 0 or a negative value becomes -1, the unstarted
     * state.
     */
    public void decreaseCounter() {
	if( counter > 0 )
	    counter = counter - 1;
	else
	    counter = -1;
    }

    public int getCounter() {
	return counter;
    }

    public extendedTerm getStepwiseResult() {
	if( counter >= 0 && result != null )
	    return result;
	return this;
    }

    public void setResult(extendedTerm et) {
	result = et;
    } 

    public extendedTerm getResult() {
	return result;
    }

    public void defineSolvableStates(BitSet bs) {
	solvableStates = bs;
    }

    public void set(int pos) {
	if( solvableStates == null )
	    solvableStates = new BitSet();
	solvableStates.set(pos);
    }

    public boolean get(int pos) {
	if( solvableStates == null )
	    return false;
	return solvableStates.get(pos);
    }

    /**
     * Builds a new tree: a node without result is copied, otherwise its result's current tree is
     * taken, and then each child is replaced by its own current tree. For example, node a with
     * result b, where b has no result, yields a copy of b with resolved children.
     */
    public extendedTerm getCurrentResultTree() {
	extendedTerm et;
	if( result == null )
	    et = new extendedTerm(this);
	else
	    et = result.getCurrentResultTree();
	int rank = et.topSymbol().rank();
	for(int i=0;i<rank;i++)
	    et.defineSubterm(i,((extendedTerm)et.subterm(i)).getCurrentResultTree());
	return et;
    }

    /**
     * One Vector of BitSets per index, created lazily by initB on first access through getBSize,
     * getB or addB.
     */
    private Vector[] bList=null;

    private void initB() {
	bList= new Vector[mtTransducer.stateSize];
	for(int i = 0; i<bList.length;i++) 
	    bList[i]= new Vector();
    }

    /**
     * Returns -1 for an index at or past the array length; a negative index throws.
     */
    public int getBSize(int transducer) {
	if (bList == null)
	    initB();
	if(transducer >= bList.length)
	    return -1;
	return bList[transducer].size();
    }

    /**
     * Returns null for an out-of-range list index, but index out of range throws from Vector.get.
     */
    public BitSet getB(int transducer, int index) {
	if (bList == null)
	    initB();
	if(transducer >= bList.length)
	    return null;
	return (BitSet) bList[transducer].get(index);
    }

    /**
     * A set equal in content to one already present is not added again; there is no bound check,
     * so an index at or past stateSize throws.
     */
    public void addB(int transducer, BitSet fr) {
	if (bList == null)
	    initB();
	if(!bList[transducer].contains(fr))
	    bList[transducer].add(fr);
    }

    /**
     * Does not call initB, so it returns "empty" before any other list access; two sets {1} and
     * {0,2} print as " {1}  {0,2} ".
     */
    public String printOI(int transducer) {
	if (bList == null)
	    return("empty");
	Vector b= bList[transducer];
	String s= new String();
	for(int i=0; i<b.size();i++) {
	    BitSet fr = (BitSet) b.get(i);	      		  
	    s= s.concat(" "+fr.toString()+" ");
	}	
	return s;
    }

    public String toString() {
	return super.toString();
    }

    /**
     * Clones every BitSet, so the copy shares no mutable state; null if the lists were never
     * created.
     */
    public Vector[] bListClone() {
	if( bList == null )
	    return null;
	Vector[] retbList = new Vector[bList.length];
	for(int i = 0; i<bList.length;i++) {
	    Vector b= bList[i];
	    retbList[i] = new Vector();
	    for(int i2=0; i2<b.size();i2++) {
		BitSet fr = (BitSet) ((BitSet)b.get(i2)).clone();
		retbList[i].add(fr);
	    }
	}
	return retbList;
    }

    /**
     * Stored by reference, so later changes to bs show through getSafeParameters.
     */
    public void setSafeParameters(BitSet bs) {
	safeParameters = bs;
    }
    public BitSet getSafeParameters() {
	return safeParameters;
    }

    public BitSet safeParametersClone() {
	if( safeParameters == null )
	    return null;
	return (BitSet)safeParameters.clone();
    }

    public void setBottomMostState() {
	bottomMostState=true;
    }

    public boolean bottomMostState() {
	return bottomMostState;
    }


}

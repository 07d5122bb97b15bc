package com.zenvenix.imp;

/** Internal interface for hash buckets.
 *
 */
public interface HashBucket
{
	Object getKey();
	Object getElement();

	// high level code
	HashBucket getNext();
	void setNext(HashBucket next);

	/**
	 * A second next-link, separate from getNext and from the prev/next chain links below.
	 */
	HashBucket getNext2();
	void setNext2(HashBucket next);

	// low level code
	void makeWritable(HashBucket next);
	void makeReadable(HashBucket next);
	void makeCached(HashBucket next);
	void makeHollow();

	void unchain();

	HashBucket getNextInChain();
	void setNextInChain(HashBucket next);

	HashBucket getPrevInChain();
	void setPrevInChain(HashBucket prev);


	// Clears the bucket's reference object
	void clearReferenceObject();
}

package com.zenvenix.imp;

/**
 * Prime sizes for hash tables.
 */
public final class Primes {
    private Primes() {}

    /**
     * Returns the smallest prime that is not less than n (2 for n below 2).
     */
    public static int nextPrime(int n) {
	if (n <= 2)
	    return 2;
	int p = (n % 2 == 0) ? n + 1 : n;
	while (!isPrime(p))
	    p += 2;
	return p;
    }

    private static boolean isPrime(int p) {
	for (int d = 3; (long) d * d <= p; d += 2) {
	    if (p % d == 0)
		return false;
	}
	return true;
    }
}

package com.zenvenix;

/**
 * Names the persistent classes of a library and the summaries of the libraries it includes.
 */
public class PersistentTypeSummary {
    private final String[] persistentClasses;
    private final String[] includedLibrarySummaries;

    public PersistentTypeSummary(String[] persistentClasses, String[] includedLibrarySummaries) {
	this.persistentClasses = persistentClasses;
	this.includedLibrarySummaries = includedLibrarySummaries;
    }

    public String[] getPersistentClasses() {
	return persistentClasses;
    }

    public String[] getIncludedLibrarySummaries() {
	return includedLibrarySummaries;
    }
}

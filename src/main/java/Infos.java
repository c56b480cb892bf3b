/**
 * A holder for values parsed from one tool output file. Each parser fills only its own group of
 * fields: alignment log counts, duplicate metrics, or peak-file header values. The summary writers
 * then read those fields back out as one table row.
 */
class Infos {
	public long nbInputReads;
	public int averageReadLength;
	public long uniquelyMappedReads;
	public long multiplelociMappedReads;
	public long tooManyMappedReads;
	public double tooManyMismatches;
	public double tooShort;
	public double others;
	
	public String library;
	public long unpaired_reads_examined;
	public long read_pairs_examined;
	public long secondary_or_supplementary_rds;
	public long unmapped_reads;
	public long unpaired_read_duplicates;
	public long read_pair_duplicates;
	public long read_pair_optical_duplicates;
	public double percent_duplication;
	public long estimated_library_size;
	
	public int nbPeaks;
	public String version ;
	public String file ;
	public String control;
	public boolean broad;
	public boolean paired;
	public int tagSize;
	public int totalTags;
	public int keptTags;
	/**
	 * Control tag counts start at -1, so a peak file without control lines prints -1 rather than
	 * 0.
	 */
	public int totalTagsControl = -1;
	public int keptTagsControl = -1;
	public int d;
	public double q;
}

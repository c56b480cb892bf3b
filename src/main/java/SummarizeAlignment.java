/*
 * Walks the results directory given as the first argument and writes tab-separated summary tables
 * into it. The tables cover alignment logs, duplicate metrics, peak-file headers and gene body
 * coverage, plus a merged count matrix when a second argument names a count file. main runs these
 * steps in a fixed order. Each step collects files with a directory scan, parses each file into an
 * Infos or copies its lines, and writes one row per file. The alignment and count steps look only
 * one and two directory levels down, while the other scans descend the whole tree. Parsing a peak
 * file also writes a BED file beside it.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class SummarizeAlignment {

	/**
	 * args[0] is required. The tables written by earlier steps land in the same folder, but none
	 * ends with a suffix the later scans match.
	 */
	public static void main(String[] args) throws IOException {
		summaryAlignment(args[0]);
		summaryDedupMetrics(args[0]);
		summaryPeakCalling(args[0]);
		summaryCoverage(args[0]);
		if (args.length > 1) summaryCount(args[0], args[1]);
	}
	
	/**
	 * Writes one row per sample directory and one per subdirectory, named sample_subdir.
	 * Subdirectory rows come before the parent's row. Any directory without Log.final.out is
	 * skipped, because parseInfos returns null.
	 */
	private static void summaryAlignment(String folderPath) throws IOException {
		ArrayList<File> folders = new ArrayList<File>();
		listdirs(folderPath, folders);
		System.out.println(folders.size() + " samples (directories) found in given directory.");
		BufferedWriter bw = new BufferedWriter(new FileWriter(folderPath+"/Summary.Alignment.txt"));
		bw.write("sample\tinput.reads\tave.read.len\tuniquely.mapped\tmultiple.mapped\ttoo.many.mapped\ttoo.many.mismatches\ttoo.short\tothers\n");
		for (File sample: folders) {
			ArrayList<File> subfolders = new ArrayList<File>();
			listdirs(sample.getAbsolutePath(), subfolders);
			if (subfolders.size() > 0) {
				System.out.println("\t" + subfolders.size() + " subfolder found in " + sample.getName());
				for (File subsample: subfolders) {
					Infos i = parseInfos(subsample.getAbsoluteFile()+"/Log.final.out");
					if (i == null) continue;
					bw.write(sample.getName()+"_"+subsample.getName()+"\t"+i.nbInputReads+"\t"+i.averageReadLength+"\t"+i.uniquelyMappedReads+"\t"+i.multiplelociMappedReads+"\t"+i.tooManyMappedReads+"\t"+i.tooManyMismatches+"\t"+i.tooShort+"\t"+i.others+"\n");
				}
			}
			// This null check only drops the parent's row; rows already written for its
			// subdirectories stay.
			Infos i = parseInfos(sample.getAbsoluteFile()+"/Log.final.out");
			if (i == null) continue;
			bw.write(sample.getName()+"\t"+i.nbInputReads+"\t"+i.averageReadLength+"\t"+i.uniquelyMappedReads+"\t"+i.multiplelociMappedReads+"\t"+i.tooManyMappedReads+"\t"+i.tooManyMismatches+"\t"+i.tooShort+"\t"+i.others+"\n");
		}
		bw.close();
	}
	
	/**
	 * Every file found yields a row, because parsePeaks returns null only for a missing path.
	 * Boolean flags are printed as YES or NO.
	 */
	private static void summaryPeakCalling(String folderPath) throws IOException {
		ArrayList<File> files = new ArrayList<File>();
		listMACSfiles(folderPath, files);
		System.out.println(files.size() + " 'MACS peak files' found in given directory.");
		BufferedWriter bw = new BufferedWriter(new FileWriter(folderPath+"/Summary.MACS.txt"));
		bw.write("sample\tnbPeaks\tversion\tfile\tcontrol\tbroad\tpaired\ttagSize\ttotalTags\tkeptTags\ttotalTagsControl\tkeptTagsControl\td\tq\n");
		for (File sample: files) {
			Infos i = parsePeaks(sample.getAbsolutePath());
			if (i == null) continue;
			bw.write(sample.getName()+"\t"+i.nbPeaks+"\t"+i.version+"\t"+i.file+"\t"+i.control+"\t"+(i.broad? "YES":"NO")+"\t"+(i.paired? "YES":"NO")+"\t"+i.tagSize+"\t"+i.totalTags+"\t"+i.keptTags+"\t"+i.totalTagsControl+"\t"+i.keptTagsControl+"\t"+i.d+"\t"+i.q+"\n");
		}
		bw.close();
	}
	
	/**
	 * The header lists percentiles 1 to 100. Data lines are copied unchanged, so they must already
	 * be one label followed by 100 tab-separated values to line up with it.
	 */
	private static void summaryCoverage(String folderPath) throws IOException {
		ArrayList<File> files = new ArrayList<File>();
		listCoverageFiles(folderPath, files);
		System.out.println(files.size() + " 'Coverage files' found in given directory.");
		BufferedWriter bw = new BufferedWriter(new FileWriter(folderPath+"/Summary.Coverage.txt"));
		String firstLine = "Percentile"; 
		for (int i = 1; i <= 100; i++) {
			firstLine += "\t"+i;
		}
		bw.write(firstLine+"\n");
		for (File sample: files) {
			if (!sample.exists())
				System.err.println("File " + sample.getAbsolutePath() + " does not exist!");
			BufferedReader br = new BufferedReader(new FileReader(sample.getAbsolutePath()));
			String line = br.readLine();
			while (line != null) {
				// Drops each file's own Percentile header and blank lines, so the combined table
				// has a single header.
				if (line.startsWith("Percentile") || line.trim().equals("")) {
					line = br.readLine();
					continue;
				}
				bw.write(line+"\n");
				line = br.readLine();
			}
			br.close();
		}
		bw.close();
	}

	/**
	 * Recursive search for names ending in peaks.xls. directoryName must be a readable directory,
	 * otherwise listFiles returns null and the loop throws a NullPointerException.
	 */
	private static void listMACSfiles(String directoryName, ArrayList<File> files) {
	    File directory = new File(directoryName);
	    File[] children = directory.listFiles();
	    for (File file : children) {
	        if (file.isFile() && file.getName().endsWith("peaks.xls")) {
	            files.add(file);
	        } else if (file.isDirectory()) {
	        	listMACSfiles(file.getAbsolutePath(), files);
	        }	
	    }
	}

	/**
	 * Same recursive pattern as listMACSfiles, matching names that end in dedup.metrics.txt.
	 */
	private static void listDedupfiles(String directoryName, ArrayList<File> files) {
		File directory = new File(directoryName);
		File[] children = directory.listFiles();
		for (File file : children) {
			if (file.isFile() && file.getName().endsWith("dedup.metrics.txt")) {
				files.add(file);
			} else if (file.isDirectory()) {
				listDedupfiles(file.getAbsolutePath(), files);
			}
		}
	}

	/**
	 * Same recursive pattern, matching names that end in geneBodyCoverage.txt.
	 */
	private static void listCoverageFiles(String directoryName, ArrayList<File> files) {
		File directory = new File(directoryName);
		File[] children = directory.listFiles();
		for (File file : children) {
			if (file.isFile() && file.getName().endsWith("geneBodyCoverage.txt")) {
				files.add(file);
			} else if (file.isDirectory()) {
				listCoverageFiles(file.getAbsolutePath(), files);
			}
		}
	}

	private static void summaryDedupMetrics(String folderPath) throws IOException {
		ArrayList<File> files = new ArrayList<File>();
		listDedupfiles(folderPath, files);
		System.out.println(files.size() + " 'dedup files' found in given directory.");
		BufferedWriter bw = new BufferedWriter(new FileWriter(folderPath+"/Summary.Dedup.txt"));
		bw.write("sample\tlibrary\tunpaired_reads_examined\tread_pairs_examined\ttotal_nb_reads\tsecondary_or_supplementary_rds\tunmapped_reads\tunpaired_read_duplicates\tread_pair_duplicates\tread_pair_optical_duplicates\tpercent_duplication\testimated_library_size\tduplicates\n");
		for (File sample: files) {
			Infos i = parseDups(sample.getAbsolutePath());
			if (i == null) continue;
			// Two columns are derived here. Total reads counts each pair as two reads: for
			// example, 100 unpaired reads and 50 pairs give 200. Duplicates likewise add unpaired
			// duplicates to twice the pair duplicates. The 2l literal keeps the product in long
			// arithmetic.
			bw.write(sample.getName()+"\t"+i.library+"\t"+i.unpaired_reads_examined+"\t"+i.read_pairs_examined+"\t"+(i.unpaired_reads_examined+i.read_pairs_examined*2l)+"\t"+i.secondary_or_supplementary_rds+"\t"+i.unmapped_reads+"\t"+i.unpaired_read_duplicates+"\t"+i.read_pair_duplicates+"\t"+i.read_pair_optical_duplicates+"\t"+i.percent_duplication+"\t"+i.estimated_library_size+"\t"+(i.unpaired_read_duplicates+2*i.read_pair_duplicates)+"\n");
		}
		bw.close();
	}
	
	/**
	 * Builds a gene-by-sample matrix. The header row opens with a tab and then names one column
	 * per count file found, in scan order, visiting subdirectories before their parent. Each gene
	 * row lists its counts in that same order. The rows line up with the header only when every
	 * file lists the same genes. A gene missing from the first file is collected but never
	 * printed.
	 */
	private static void summaryCount(String folderPath, String filename) throws IOException {
		ArrayList<File> folders = new ArrayList<File>();
		listdirs(folderPath, folders);
		BufferedWriter bw = new BufferedWriter(new FileWriter(folderPath+"/Summary.Count.txt"));
		HashMap<String, ArrayList<Integer>> counts = new HashMap<String, ArrayList<Integer>>();
		ArrayList<String> genesOrder = new ArrayList<String>();
		// the gene order is taken from the first count file read
		boolean firstPass = true;
		for (File sample: folders) {
			ArrayList<File> subfolders = new ArrayList<File>();
			listdirs(sample.getAbsolutePath(), subfolders);
			for (File subsample: subfolders) {
				// Directories without the named count file add no column.
				if (!new File(subsample.getAbsoluteFile()+"/"+filename).exists()) continue;
				bw.write("\t" + sample.getName() + "_" + subsample.getName());
				BufferedReader br = new BufferedReader(new FileReader(subsample.getAbsoluteFile()+"/"+filename));
				String line = br.readLine();
				while (line != null) {
					String[] values = line.split("\t");
					String probe = values[0].trim();
					// firstPass is true only while the first file found is read, so only that
					// file's gene order is recorded.
					if (firstPass) genesOrder.add(probe);
					// Each line must be gene, tab, integer count, such as "GeneA\t12". A
					// non-integer count throws NumberFormatException.
					int cnt = Integer.parseInt(values[1].trim());
					ArrayList<Integer> list = counts.get(probe);
					if (list == null) list = new ArrayList<Integer>();
					list.add(cnt);
					counts.put(probe, list);
					line = br.readLine();
				}
				br.close();
				// Set after the first file, so later files only append counts and never repeat
				// genes in genesOrder.
				firstPass = false;
			}
			if (!new File(sample.getAbsoluteFile()+"/"+filename).exists()) continue;
			bw.write("\t" + sample.getName());
			BufferedReader br = new BufferedReader(new FileReader(sample.getAbsoluteFile()+"/"+filename));
			String line = br.readLine();
			while (line != null) {
				String[] values = line.split("\t");
				String probe = values[0].trim();
				if (firstPass) genesOrder.add(probe);
				int cnt = Integer.parseInt(values[1].trim());
				ArrayList<Integer> list = counts.get(probe);
				if (list == null) list = new ArrayList<Integer>();
				list.add(cnt);
				counts.put(probe, list);
				line = br.readLine();
			}
			br.close();
			firstPass = false;
		}
		// Ends the header row, which was written one column at a time as files were found.
		bw.write("\n");
		for (String probe: genesOrder) {
			bw.write(probe);
			// Each list holds one count per file that contained this gene, in reading order,
			// matching the header columns.
			for (Integer cnt: counts.get(probe)) {
				bw.write("\t"+cnt);
			}
			bw.write("\n");
		}
		bw.close();
	}
	
	/**
	 * Each line is split at '|' into a label and a value. A field is filled when its label text
	 * appears. Fields whose label never appears keep their default of 0. Returns null only when
	 * the file does not exist.
	 */
	private static Infos parseInfos(String f) throws IOException {
		if (!new File(f).exists()) return null;
		Infos i = new Infos();
		BufferedReader br = new BufferedReader(new FileReader(f));
		String line = br.readLine();
		while (line != null) {
			String[] values = line.split("\\|");
			if (values[0].contains("Number of input reads")) i.nbInputReads = Long.parseLong(values[1].trim());
			if (values[0].contains("Average input read length")) i.averageReadLength = Integer.parseInt(values[1].trim());
			if (values[0].contains("Uniquely mapped reads number")) i.uniquelyMappedReads = Long.parseLong(values[1].trim());
			if (values[0].contains("Number of reads mapped to multiple loci")) i.multiplelociMappedReads = Long.parseLong(values[1].trim());
			if (values[0].contains("Number of reads mapped to too many loci")) i.tooManyMappedReads = Long.parseLong(values[1].trim());
			// Percentage values end with '%', which is removed by dropping the last character:
			// "1.25%" becomes 1.25.
			if (values[0].contains("% of reads unmapped: too many mismatches")) i.tooManyMismatches = Double.parseDouble(values[1].trim().substring(0, values[1].trim().length()-1));
			if (values[0].contains("% of reads unmapped: too short")) i.tooShort = Double.parseDouble(values[1].trim().substring(0, values[1].trim().length()-1));
			if (values[0].contains("% of reads unmapped: other")) i.others = Double.parseDouble(values[1].trim().substring(0, values[1].trim().length()-1));
			line = br.readLine();
		}
		br.close();
		return i;
	}
	
	/**
	 * Skips lines until the first one starting with "## METRICS CLASS". It then requires the exact
	 * column header line and reads the single data row below it, stopping after that row. A file
	 * with no such marker returns an Infos with all defaults.
	 */
	private static Infos parseDups(String f) throws IOException {
		if (!new File(f).exists()) return null;
		Infos i = new Infos();
		BufferedReader br = new BufferedReader(new FileReader(f));
		String line = br.readLine();
		while (line != null) {
			if (!line.startsWith("## METRICS CLASS")) {
				line = br.readLine();
				continue;
			}
			line = br.readLine();
			// A header that differs in any column stops the whole program with exit status -1,
			// leaving the summary files partly written.
			if (!line.equals("LIBRARY\tUNPAIRED_READS_EXAMINED\tREAD_PAIRS_EXAMINED\tSECONDARY_OR_SUPPLEMENTARY_RDS\tUNMAPPED_READS\tUNPAIRED_READ_DUPLICATES\tREAD_PAIR_DUPLICATES\tREAD_PAIR_OPTICAL_DUPLICATES\tPERCENT_DUPLICATION\tESTIMATED_LIBRARY_SIZE")) {
				System.err.println("This is weird guys");
				System.exit(-1);
			}
			line = br.readLine();
			String[] values = line.split("\t");
			i.library = values[0];
			i.unpaired_reads_examined = Long.parseLong(values[1]);
			i.read_pairs_examined = Long.parseLong(values[2]);
			i.secondary_or_supplementary_rds = Long.parseLong(values[3]);
			i.unmapped_reads = Long.parseLong(values[4]);
			i.unpaired_read_duplicates = Long.parseLong(values[5]);
			i.read_pair_duplicates = Long.parseLong(values[6]);
			i.read_pair_optical_duplicates = Long.parseLong(values[7]);
			i.percent_duplication = Double.parseDouble(values[8]);
			// String.split drops trailing empty fields, so a blank final column gives nine values
			// and the size is recorded as -1.
			if (values.length > 9) i.estimated_library_size = Long.parseLong(values[9]);
			else i.estimated_library_size = -1;
			break;
		}
		br.close();
		return i;
	}
	
	/**
	 * Reads the comment header lines into fields until the column header starting with "chr".
	 * Every later line counts as a peak and is written as a BED row. The BED path replaces the
	 * last extension, so x_peaks.xls becomes x_peaks.bed.
	 */
	private static Infos parsePeaks(String f) throws IOException {
		if (!new File(f).exists()) return null;
		Infos i = new Infos();
		BufferedReader br = new BufferedReader(new FileReader(f));
		// Opened before reading, so the BED file is created or truncated even when no peak rows
		// follow.
		BufferedWriter bw = new BufferedWriter(new FileWriter(f.substring(0, f.lastIndexOf("."))+".bed"));
		String line = br.readLine();
		i.nbPeaks = 0;
		while (line != null) {
			if (line.startsWith("# This file is generated by MACS version ")) {
				// Each substring offset equals the length of the matched prefix. For example, "#
				// This file is generated by MACS version " is 41 characters, so the rest of the
				// line is the version.
				i.version = line.substring(41, line.length());
			} else if (line.startsWith("# ChIP-seq file = ['")) {
				// Keeps only the part after the last slash; with no slash, the whole quoted name
				// is kept.
				i.file = line.substring(Math.max(line.lastIndexOf("/")+1, 20), line.lastIndexOf("']"));
			} else if (line.startsWith("# control file = ['")) {
				// 19 is the length of "# control file = ['"; the same slash rule as the ChIP-seq
				// line applies.
				i.control = line.substring(Math.max(line.lastIndexOf("/")+1, 19), line.lastIndexOf("']"));
			} else if (line.startsWith("# qvalue cutoff = ")) {
				// Both q-value line forms fill q, so whichever appears later in the file wins.
				i.q = Double.parseDouble(line.substring(18, line.length()));
			} else if (line.startsWith("# qvalue cutoff for narrow/strong regions = ")) {
				i.q = Double.parseDouble(line.substring(44, line.length()));
			} else if (line.startsWith("# Broad region calling is ")) {
				// Any value other than exactly "off" counts as on.
				i.broad = !line.substring(26, line.length()).equals("off");
			} else if (line.startsWith("# Paired-End mode is ")) {
				i.paired = !line.substring(21, line.length()).equals("off");
			} else if (line.startsWith("# tag size is determined as ")) {
				// Takes the text between the prefix and " bps": "# tag size is determined as 50
				// bps" gives 50.
				i.tagSize = Integer.parseInt(line.substring(28, line.lastIndexOf(" bps")));
			} else if (line.startsWith("# total tags in treatment: ")) {
				i.totalTags = Integer.parseInt(line.substring(27, line.length()));
			} else if (line.startsWith("# tags after filtering in treatment: ")) {
				i.keptTags = Integer.parseInt(line.substring(37, line.length()));
			} else if (line.startsWith("# total tags in control: ")) {
				i.totalTagsControl = Integer.parseInt(line.substring(25, line.length()));
			} else if (line.startsWith("# tags after filtering in control: ")) {
				i.keptTagsControl = Integer.parseInt(line.substring(35, line.length()));
			} else if (line.startsWith("# d = ")) {
				i.d = Integer.parseInt(line.substring(6, line.length()));
			} else if (line.startsWith("chr")) break; // column header line; peak rows follow
			line = br.readLine();
 		}
		// Moves past the column header to the first peak row. If the header was never found, this
		// just reads null again and no peaks are counted.
		line = br.readLine();
		while (line != null) {
			i.nbPeaks++;
			String[] tokens = line.split("\t");
			// The last column, the peak name, supplies the BED name field, trimmed to the text
			// after its last slash.
			String peak = tokens[tokens.length-1];
			// BED rows keep chromosome, start and end from the first three columns.
			bw.write(tokens[0]+"\t"+tokens[1]+"\t"+tokens[2]+"\t"+peak.substring(peak.lastIndexOf("/")+1, peak.length())+"\n");
			line = br.readLine();
 		}
		br.close();
		bw.close();
		return i;
	}
	
	/**
	 * Collects only immediate subdirectories, without recursion. Their order is whatever listFiles
	 * returns, which is not sorted, so table row order can differ between systems.
	 */
	private static void listdirs(String directoryName, ArrayList<File> files) {
	    File directory = new File(directoryName);
	    File[] children = directory.listFiles();
	    for (File file : children) {
	        if (file.isDirectory()) {
	            files.add(file);
	        }	
	    }
	}

}

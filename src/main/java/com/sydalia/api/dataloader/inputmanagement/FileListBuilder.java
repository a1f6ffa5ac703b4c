/*
 * Rescans the directory on every getFiles call and caches nothing; the path and extension must be
 * set by the constructor or init first.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

/**
 * Lists the input files ready in a directory: those ending with the signature extension, oldest
 * first (then by name).
 * <pre>
 * &lt;file-list-builder class="...FileListBuilder"&gt;
 *   &lt;file-dir-path&gt;in&lt;/file-dir-path&gt;
 *   &lt;signature-file-ext&gt;tok&lt;/signature-file-ext&gt;
 * &lt;/file-list-builder&gt;
 * </pre>
 */
public class FileListBuilder implements Configurable {
	protected String m_fileDirPath;
	protected String m_signatureFileExt;

	public FileListBuilder() {
	}

	public FileListBuilder(String fileDirPath, String signatureFileExt) {
		m_fileDirPath = fileDirPath;
		m_signatureFileExt = signatureFileExt;
	}

	public void init(Conf conf) {
		m_fileDirPath = conf.getString("file-dir-path");
		m_signatureFileExt = conf.getString("signature-file-ext");
	}

	public Collection<File> getFiles() {
		File[] files = new File(m_fileDirPath).listFiles(new FileFilter() {
			public boolean accept(File file) {
				// The match is a plain suffix: extension tok also accepts a file named a.xtok, and
				// directories never pass.
				return file.isFile() && file.getName().endsWith(m_signatureFileExt);
			}
		});
		// listFiles gives null when the path is not a directory or cannot be read; an empty list
		// is returned then.
		if (files == null)
			return new ArrayList<File>();
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2) {
				// Ties on modification time fall back to the name, so b.tok and a.tok with equal
				// times sort a.tok first.
				int res = Long.compare(f1.lastModified(), f2.lastModified());
				return res != 0 ? res : f1.getName().compareTo(f2.getName());
			}
		});
		// A fresh, changeable list.
		return new ArrayList<File>(Arrays.asList(files));
	}
}
